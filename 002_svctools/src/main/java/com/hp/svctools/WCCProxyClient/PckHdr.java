package com.hp.svctools.WCCProxyClient;

/**
 *  Packet header exchanged with the proxy.
 */


public class PckHdr 
{
	public static final int Leader = 0x12121212;
	public static final int Trailer = 0x21212121;
	public static final int DataLeader = 0x34343434;
	public static final int DataTrailer = 0x43434343;
	/** is the data type unknown to this implementation ? */  
	public static final int UnknownData = -1;

	/** the data is int data */  
	public static final int IntData = 0;
	/** is the data type is byte data ? */  
	public static final int ByteData = 1;
	/** the data is CmdLong data */  
	public static final int LongData = 2;
	
	/** the data is compressed */  
	public static final int compressed = 0x01;
	/** the pckHdr contains size in bytes of the source package */  
	public static final int srcPck =    0x02;
	/** the pckHdr contains size in bytes of the compressed package package */  
	public static final int comPck = 0x04;  
	
	// message data	
	/** the message is a fatal msg */  
	public static final int fatalMsg = 0x08;
	/** the message is a error msg */  
	public static final int errorMsg = 0x10;
	/** the message is a warning msg */  
	public static final int warningMsg = 0x20;
	/** the message is a informational msg */  
	public static final int infoMsg = 0x40;
	/** a mask to clear all msg flags */  
	public static final int clearMsgs = 0x78; 


	// cmd data	
	/** process data needs the offset for file processing */  
	public static final int fileOff = 0x80;
	/** required for the system events */  
	public static final int eventNum = 0x100;
	/** the server should reset all its counters if applicable */  
	public static final int evtlogReset = 0x200;

 	// set the version in case we need to change it  
	public static final int pckVer = 0x8000;

	// NOTE: SIZE should evenly divide by 4 regardless of the data types used below.
	public static final int KpckHdrSize = 28;

	/**
	 * Field sizes are 4+4+2+2+4+4+4+4 = 28 bytes, which matches KpckHdrSize and is a multiple of
	 * 4. Adding or resizing a field must keep both true.
	 */
	public int m_l = PckHdr.Leader; // leader tag
	public int m_eCtrl;				// control word
	public short m_Cmd;					// command to be ececuted  
	public short m_CmdStatus;			// exit code of command  
	public int m_ldataLen; 			// length of data (=partition size)
	/**
	 * Both constructors set this to KpckHdrSize.
	 */
	public int m_nhdrLen; 			// network forms nh size reverse of ld
	public int m_seq;      // event number
	public int m_t = PckHdr.Trailer;// trailer tag

	public String toString()
	{
		return "leader:" + Integer.toHexString(m_l) +
				              "ctrl:" + Integer.toHexString(m_eCtrl) +
				              "cmd:" + Integer.toString(m_Cmd) +
				              "cmdStatus:" + Integer.toString(m_CmdStatus) +
				              "dataLen:" + Integer.toString(m_ldataLen) + 
				              "hdrLen:"+ Integer.toString(m_nhdrLen) + 
				              "seq:" + Integer.toString(m_seq) +
				              Integer.toHexString(m_t);

	}

	/**
	 * The control word holds only the version bit, and no command is set.
	 */
	public PckHdr(){
		m_eCtrl = pckVer;
		m_Cmd = 0;
		m_CmdStatus = 0;
		m_ldataLen = 0;
		m_nhdrLen = KpckHdrSize;
		m_seq = 0;
		m_t = Trailer;

	}
	
	public PckHdr( int size, 
				   short cmd, 
				   short status, int ctrl) 
	{
		// pckVer is always ORed in, so ctrl = comPck gives 0x8004.
		m_eCtrl = pckVer | ctrl;
		m_Cmd = cmd;
		m_CmdStatus = status;
		m_ldataLen = size;
		m_nhdrLen = KpckHdrSize;
		m_seq = 0;
		m_t = Trailer;
	}

	
	/**
	 * Each flag test checks one bit of m_eCtrl on its own, so several can be true at once.
	 */
	public boolean needsFileOff() 
		{
			if((m_eCtrl & fileOff) == fileOff)
			{
					return true;
			} else 
			{
					return false;
			}
		}

	public boolean needsEventNumber() 
	{
		if((m_eCtrl & eventNum) == eventNum)
		{
				return true;
		} else 
		{
				return false;
		}
	}

	/**
	 * The fatal, error, warning and info bits are 0x08, 0x10, 0x20 and 0x40. Together they form
	 * clearMsgs, 0x78.
	 */
	public boolean isFatal() 
	{
		if((m_eCtrl & fatalMsg) == fatalMsg)
		{
				return true;
		} else 
		{
				return false;
		}
	}

	public boolean isError() 
	{
		if((m_eCtrl & errorMsg) == errorMsg)
		{
				return true;
		} else 
		{
				return false;
		}
	}

	public boolean isWarning() 
	{
		if((m_eCtrl & warningMsg) == warningMsg)
		{
				return true;
		} else 
		{
				return false;
		}
	}
	public boolean isInfo() 
	{
		if((m_eCtrl & infoMsg) == infoMsg)
		{
				return true;
		} else 
		{
				return false;
		}
	}
	public boolean fileReset() 
	{
		if((m_eCtrl & evtlogReset) == evtlogReset)
		{
				return true;
		} else 
		{
				return false;
		}
	}
}
