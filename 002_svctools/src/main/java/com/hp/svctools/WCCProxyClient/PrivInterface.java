package com.hp.svctools.WCCProxyClient;

import com.hp.svctools.LoggerRegistry;
import com.hp.svctools.security.SvctoolsTrustManager;
import com.hp.svctools.util.DRI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * This class is used to implement a private message passing protocol across a socket.
* 
*/

public class PrivInterface
{

public static final int KPIVersion		= 140;		// Current PI version

public final static int KCSRecvTimeout   = 120000;	// 2 Minutes in milliseconds

public final static int KConnectAttemptInterval = 2000; // How often to attempt a connect (millisec).

public final static short KAck        		= 1;
public final static short KNak        		= 2;
public final static short KBye        		= 3;
public final static short KConsumerHandShake= 4;
public final static short KSourceHandShake  = 5; 
public final static short KMore       		= 6;
public final static short KGetMore    		= 7;
public final static short KNoMore     		= 8;
public final static short KFatalMsg   		= 9;
public final static short KErrorMsg   		= 10;
public final static short KWarningMsg 		= 11;
public final static short KInfoMsg    		= 12;
public final static short KAllMsg     		= 13;
public final static short KClearMsg   		= 14;
public final static short KBindMsg    		= 15;
public final static short KCallMsg    		= 16;
public final static short KShutdown   		= 17;
public final static short KNxt        		= 18;

public final static short KPrivLaunch		= -50;
public final static short KPrivEvtReader	= 51;
public final static short KPrivDSMI		    = 52;
public final static short KPrivIndict		= 53;

public final static short KListener   		= 0;
public final static short KSource     		= 1;
public final static short KConsumer   		= 2;

public final static int KDefPort7920 		= 7920;

protected final static  int KDefEvtReaderPort = 7931;
protected final static  int KDefDSMIPort = 7932;
protected final static  int KDefIndictmentPort = 7933;
protected final static  int KDefLaunchPort  = 7934;

public static int getLauncherPort() {return KDefLaunchPort;}
public static int getEvtReaderPort() {return KDefEvtReaderPort;}
public static int getDSMIPort() {return KDefDSMIPort;}
public static int getIndictmentPort() {return KDefIndictmentPort;}

protected ServerSocket m_ss                 = null;
protected Socket       m_cs                 = null;
protected int          m_port               = KDefPort7920;
protected String       m_host               = null;
protected short        m_interfaceType      = KListener;
protected int          m_lastSeqSent;
protected int          m_lastSeqRecv;
protected boolean      m_active;
protected final static int   KsockSize      = 16384;
public static int      KmaxTry              = 130;

protected boolean      m_more               = false;
public    byte[]       m_rbbuf              = null;
public    int[]        m_ribuf              = null;
public    PckHdr       m_rph                = null;
public    int          m_dataType           = PckHdr.UnknownData;
public    int          m_dataLen            = 0;
private   boolean      m_useSSL             = true;

private   BufferedInputStream  m_buffIn       = null;
private   BufferedOutputStream m_buffOut      = null;
private   DataInputStream      m_dataIn       = null;
private   DataOutputStream     m_dataOut      = null;

private static Logger s_logger = LoggerRegistry.getLogger(LoggerRegistry.WCCPROXY);

/**
 * Query to see if the connection is valid.
 *
 * @return true if the connection was established.
 */
public boolean IsConnected()
{
	return m_active;
}

private int    m_peerPIVersion        = -1;
private String m_peerPIType           = null;
private String m_peerOSVersion        = null;
private static final String m_myOSVersion = System.getProperty("os.name") + " " + 
												System.getProperty("os.version");
private static final String m_MyPIType    = "WEBES_PI";
private int    m_maxTry               = KmaxTry;
private int    m_CSRcvTimeout         = 0;
		  protected boolean  m_handshakeOK          = true;
/**
 *  Simple constructor:<br>
 *  This constructor is used when creating a source interface.
 */
protected PrivInterface()
{
}

public PrivInterface(short type,int iport,Socket ics,String node)
{
this(type,iport,ics,node,KmaxTry);
// Default behavior is to use SSL.
}

	/**
	 *  Constructor with some paramaters:<br>
	 *  This constructor is used when creating a listener interface.
	 * @param type the type of interface. KListener, KSource, KConsumer
	 * @param useSSL Setting to disable SSL even if it would ordinarily be used...
	 */
	public PrivInterface(short type, int iport, Socket ics, String node, int maxTry, boolean useSSL) {
		this(type, iport, ics, node, maxTry);
		
		m_useSSL = useSSL;
		
	}

public PrivInterface(short type,int iport,Socket ics,String node, int maxTry)
{
	m_port = iport;
	m_interfaceType = type;
	m_active = false;
	m_cs = null;
	m_ss = null;
	m_lastSeqSent = 0;
	m_lastSeqRecv = -1;
	m_maxTry = maxTry;
	try
	{
		m_CSRcvTimeout = Integer.parseInt(DRI.getProperty("wccproxy.socketReadTimeout"));
	}
	catch (Exception e)
	{
		m_CSRcvTimeout = KCSRecvTimeout;
	}
	

		if (node == null)
		{
			node = "127.0.0.1";
		}
		m_host = node;
		try
		{
			switch(m_interfaceType)
			{
			case KListener:
				m_ss = new ServerSocket(m_port);
				m_active = true;
				break;
			case KSource:
				m_cs = ics;
				SocketResources();
				break;
			case KConsumer:
				NewConsumer(node);
				break;
			default:
				break;
			}
		}
		catch(Exception e)
		{
			
			if (e instanceof PrivException && 
					e.toString().indexOf("failed to connect after")>= 0)
			{
				if (maxTry>0)
				    s_logger.warning("Connect failing for WCCProxy to node: " + 
							    node + " faild to connect after: " + maxTry +
					            " trys");
			}
			else
			{
			   e.printStackTrace();
			   System.out.println(e.toString());
			}
		}
}

/**
 * Close an interface and clear its resources.
 *
 * @param nothing
 * @return nothing
 *
 */
public void close()
{
	try
	{
		switch(m_interfaceType)
		{
		case KListener:
			m_ss.close();
			m_ss = null;
			m_active = false;
			break;
		case KSource:
		case KConsumer:
			m_dataIn.close();
			m_buffIn.close();
			m_dataOut.close();
			m_buffOut.close();
			m_cs.close();
			m_cs = null;
			break;
		default:
			break;
		}
		
		m_active = false;
		m_dataIn = null;
		m_dataOut = null;
		m_buffIn = null;
		m_buffOut = null;
	}
	catch(Exception e)
	{
	    e.printStackTrace();
		System.out.println(e.toString());
	}
}

/**
 * Interanl method to determine if another data buffer is expected.
 *
 * @param nothing
 * @return true if another data buffer was requested. 
 * 
 */
public boolean askForMore()
						throws PrivException
{
	boolean rval = false;
	PckHdr ph = new PckHdr(0,KGetMore,(short)0,4);

	if (m_more)
	{
		rval = SendPckHdr(ph);
	}
	return(rval);
}

/**
 * Internal method to determine current status of m_more
 *
 * @param nothing
 * @return m_more
 * 
 */
public boolean isMore()
{
	return m_more;
}

/**
 * Internal method to clear m_more
 *
 * @param nothing
 * @return true if taken off the wire.
 * 
 */
public boolean askForNoMore()
					throws PrivException
{
	boolean rval = false;
	PckHdr ph = new PckHdr(0,KNoMore,(short)0,4);

	if (m_more)
	{
		rval = SendPckHdr(ph);
		m_more = false;
	}
	return(rval);
}

/**
 * Query the interface to determine the remote address
 *
 * @param nothing
 * @return InetAddress of remote machine
 */

public InetAddress getConnAddr()
{
	return m_cs == null ? null : m_cs.getInetAddress();
}

/**
 * Create a source interface from a listener interface.
 *
 * @param nothing
 * @return new source interface
 *
 */
public PrivInterface Listen()
					throws PrivException
{
	PrivInterface newSource=null;
	try
	{
		Socket s = m_ss.accept();
		newSource = new PrivInterface(KSource,0,s,null);
	}
	catch(IOException e)
	{
		m_active = false;
		String x = "PI.accept failed: " + e.toString();
		throw new PrivException(x,KErrorMsg);
	}
	
	if (newSource != null)
	{
		try
		{
			serverHandshake(newSource);
		}
		catch(PrivException e)
		{
			newSource.close();
			throw e;
		}
	}

	return(newSource);
}

/**
 * Complete initialization for a new connection into a source mode connection operation<br>
 * and/or consumer connect operation.
 *
 * @param nothing
 * @return nothing. A java exception will be thrown on error.
 */
public void SocketResources()
						throws PrivException
{
	try
	{
		m_cs.setReceiveBufferSize(65536);
		m_cs.setSendBufferSize(KsockSize);
                m_buffIn = new BufferedInputStream(m_cs.getInputStream());
		m_dataIn = new DataInputStream(m_buffIn);
                m_buffOut = new BufferedOutputStream(m_cs.getOutputStream());
		m_dataOut = new DataOutputStream(m_buffOut);
		m_active = true;
	}
	catch(Exception e)
	{
			String x = "PI.SocketResources failed: " + e.toString();
			throw new PrivException(x,KFatalMsg);
	}
}

/**
 * Create a consumer mode connection operation(this implies a FWSLibS Consumer is on the other<br>
 * end of the connection.
 *
 * @param nothing
 * @return nothing. A java exception will be thrown on error.
 */
public void NewConsumer(String host)
						throws  PrivException
{
	boolean connected = false;
	int conTry=0;
	do
	{
		try
		{
			if (host == null)
			{
				host = "localhost";
			}
			m_cs = new Socket(host, m_port);
			SocketResources();
			connected = true;
		}	
	    catch(Exception e)
		{
		        try //Close socket...
			{
				if (m_cs != null)
					m_cs.close();
			}
			catch(Exception e1)
			{
			    e1.printStackTrace();
			    System.out.println(e1.toString());
		            s_logger.warning("connection attempt, close socket failed: " +
				Integer.toString(conTry) + ", node:" + host + 
					" port:" + m_port + "error:  " + e);
			}
			conTry++;
			if (conTry >= m_maxTry)
			{
			   throw new PrivException("failed to connect after: " + conTry + " trys", PrivInterface.KFatalMsg);
			}
			if ((conTry == 1) || ((conTry % 25) == 0)) {
					s_logger.warning("connection attempt: " +
					   Integer.toString(conTry) + ", node:" + host + 
					   " port:" + m_port + "error:  " + e);
			}
			try
			{
				Thread.sleep(KConnectAttemptInterval);
			}
			catch(Exception e1)
			{
			    	e1.printStackTrace();
			   	System.out.println(e1.toString());
			   	s_logger.warning("Attempt to sleep failed.");
			}
		}
	}
	while (!connected);
	if (connected) clientHandshake();
}

/**
 * Get the name of the host on the other end of the socket.
 *
 * @param nothing
 * @return hostname
 * 
 */
public String getPeerHostname()
{
	if (m_cs != null)
		return m_cs.getInetAddress().getHostName();
	else
		return null;
}

/**
 * Exchange handshaking information with the client connection to obtain the version of the<br>
 * private interface protocol, to obtain the OS version and to obtain the PI type.
 *
 * @param nothing
 * @return nothing
 * 
 */
protected void serverHandshake(PrivInterface pi)
                        throws PrivException
{
	PckHdr pack;
	int[]  data;
	int oldTimeout = 0;

	oldTimeout = pi.getCSRcvTimeout();
	pi.setCSRcvTimeout();
	pack = pi.getHeaderPck();
	if (pack == null)
	{
		s_logger.log(Level.SEVERE, "PrivInterface.serverHandshake failed to get Header Packet");
		pi.m_handshakeOK = false;
	}
	else
	{
		if (pack.m_Cmd == KConsumerHandShake)
		{
			PckHdr cmdPck = new PckHdr(0, KSourceHandShake, (short)0, 4);
			
			try
			{
				pi.SendPckHdr(cmdPck);
			}
			catch (Exception e)
			{
				s_logger.log(Level.SEVERE, "PrivInterface.serverHandshake failed to send Handshake Packet Header", e);
			}

			data = new int[1];
			data[0] = KPIVersion;
			if (!pi.SendIntData(data, 1, true, true))
				s_logger.log(Level.SEVERE, "PrivInterface.serverHandshake failed to send PI Version");
			if (!pi.SendByteData(m_myOSVersion.getBytes(), 
					m_myOSVersion.getBytes().length, true, true))
				s_logger.log(Level.SEVERE, "PrivInterface.serverHandshake failed to send OS Version");
			if (!pi.SendByteData(m_MyPIType.getBytes(), 
					m_MyPIType.getBytes().length, true, true))
				s_logger.log(Level.SEVERE, "PrivInterface.serverHandshake failed to send PI Type");

			data = null;
			data  = pi.GetIntData();
			if (data != null)
				pi.m_peerPIVersion = data[0];
			else
			{
				s_logger.log(Level.SEVERE, "PrivInterface.serverHandshake failed to get PI Version");
				pi.m_handshakeOK = false;
			}

			byte[] tmp = pi.GetByteData();
			if (tmp != null)
				pi.m_peerOSVersion = new String(tmp);
			else
			{
				s_logger.log(Level.SEVERE, "PrivInterface.serverHandshake failed to get OS Version");
				pi.m_handshakeOK = false;
			}

			tmp = pi.GetByteData();
			if (tmp != null)
				pi.m_peerPIType = new String(tmp);
			else
			{
				s_logger.log(Level.SEVERE, "PrivInterface.serverHandshake failed to get PI Type");
				pi.m_handshakeOK = false;
			}
		}
	}
	
	pi.setCSRcvTimeout(oldTimeout);
	// look for SSL request
	if (pi.getPeerOSVersion() != null &&
		pi.isPeerWindows32() &&
		pi.getPeerPIVersion() >= KPIVersion &&
		m_useSSL) {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			X509TrustManager[] TrustManagers = new X509TrustManager[] { new SvctoolsTrustManager() };
			sc.init(null, TrustManagers, new SecureRandom());
			pi.m_cs = sc.getSocketFactory().createSocket(pi.m_cs, pi.m_host, pi.m_port, true);
			pi.SocketResources();
		}
		catch (Exception e) {
			s_logger.severe("Failed to create SSL socket " + e);
			e.printStackTrace();
		}
	}
}

/**
 * Exchange intialization data with a server connection. This procedure lets the server<br>
 * computer obtain the version of the private interface protocol in use by the client<br>
 * computer. This procedure is initiated after the connection has been established<br>
 * and the client, in this usage is the side that created the connection.
 *
 * @param nothing
 * @return nothing
 * 
 */
public void clientHandshake()
						throws PrivException
{
	PckHdr pack;
	int[]  data;
	int    oldTimeout = 0;


	oldTimeout = getCSRcvTimeout();
	setCSRcvTimeout();

	PckHdr cmdPck = new PckHdr(0, KConsumerHandShake, (short) 0, 4);

	try
	{
		SendPckHdr(cmdPck);
	}
	catch(Exception e)
	{
		s_logger.log(Level.SEVERE, "PrivInterface.clientHandshake: Error sending handshake packet header", e);
	}

	pack = getHeaderPck();

	if (pack == null)
	{
		s_logger.log(Level.SEVERE, "PrivInterface.clientHandshake failed to get handshake packet header");
		m_handshakeOK = false;
	}
	else
	{
		if (pack.m_Cmd == KSourceHandShake)
		{
			data = null;
			data  = GetIntData();
			if (data != null)
				m_peerPIVersion = data[0];
			else
			{
				s_logger.log(Level.SEVERE, "PrivInterface.clientHandshake failed to get PI Version");
				m_handshakeOK = false;
			}

			byte[] tmp = GetByteData();
			if (tmp != null)
				m_peerOSVersion = new String(tmp);
			else
			{
				s_logger.log(Level.SEVERE, "PrivInterface.clientHandshake failed to get OS Version");
				m_handshakeOK = false;
			}

			tmp = GetByteData();
			if (tmp != null)
				m_peerPIType = new String(tmp);
			else
			{
				s_logger.log(Level.SEVERE, "PrivInterface.clientHandshake failed to get PI Type");
				m_handshakeOK = false;
			}

			data = new int[1];
			data[0] = KPIVersion;
			if (!SendIntData(data,1, true, true))
				s_logger.log(Level.SEVERE, "PrivInterface.clientHandshake failed to send PI Version");
			if (!SendByteData(m_myOSVersion.getBytes(), 
					m_myOSVersion.getBytes().length, true, true))
				s_logger.log(Level.SEVERE, "PrivInterface.clientHandshake failed to send Os Version");
			if (!SendByteData(m_MyPIType.getBytes(), 
					m_MyPIType.getBytes().length, true, true))
				s_logger.log(Level.SEVERE, "PrivInterface.clientHandshake failed to send PI Type");
		}
		else
			s_logger.log(Level.SEVERE, "PrivInterface.clientHandshake bad handshake (Cmd != KSourceHandShake)");
	}

	setCSRcvTimeout(oldTimeout);
}

/**
 * Retrieve a data buffer of bytes with a new PckHdr obtained from the ovms side.
 *
 * @return true if retrieved from the stream
 */
public boolean GetPckAndByteData()
						throws PrivException
{
	boolean rval = true;

	m_rph = getHeaderPck();
	if (m_rph != null && 
	    !m_rph.isFatal() &&
	    !m_rph.isError())
	{
		if (m_rph.m_ldataLen > 0)
		{
			m_rbbuf = GetByteData();
		}
	}
	else
	{
		rval = false;
	}
	return(rval);
}

/**
 * Retrieve a data buffer of integers with a new PckHdr obtained from the ovms side.<br>
 *
 * @return true when data is retrieved from the stream.
 * 
 */
public boolean GetPckAndIntData()
						throws PrivException
{
	boolean rval = true;

	m_rph = getHeaderPck();
	if (m_rph != null && 
	    !m_rph.isFatal() &&
	    !m_rph.isError())
	{
		if (m_rph.m_ldataLen > 0)
		{
			m_ribuf = GetIntData();
		}
	}
	else
	{
		rval = false;
	}

	return(rval);
}

/**
 * Write a pre-built PckHdr to the ovms side.
 *
 * @param ph the PckHdr to send
 * @return true on success.
 *
 */
public boolean SendPckHdr(PckHdr ph)
						throws PrivException
{
	boolean rval = true;

	try
	{
		ph.m_seq = m_lastSeqSent;
		m_lastSeqSent++;
		m_dataOut.writeInt(ph.m_l);
		m_dataOut.writeInt(ph.m_eCtrl);
		m_dataOut.writeShort(ph.m_Cmd);
		m_dataOut.writeShort(ph.m_CmdStatus);
		m_dataOut.writeInt(ph.m_ldataLen);
		m_dataOut.writeInt(ph.m_nhdrLen);
		m_dataOut.writeInt(ph.m_seq);
		m_dataOut.writeInt(ph.m_t);
		m_dataOut.flush();
	}
	catch(Exception e)
	{
		rval = false;
		m_active = false;
		throw new PrivException(e.toString(), KFatalMsg);
	}
	return(rval);
}

/**
 * Send a pre-built data buffer of bytes to the ovms side.<br>
 *
 * @return true when data is sent. Exceptions will be thrown on failure.
* 
 */
public boolean SendPckAndByteData(PckHdr ph, byte[] data)
							throws PrivException
{
	boolean rVal = true;

	if (!SendPckHdr(ph))
		rVal = false;
	else
		rVal = SendByteData(data, data.length, true, true);

	return(rVal);
}

/**
 * Send a pre-built data buffer of integers to the ovms side.<br>
 *
 * @return true when data is sent. Exceptions will be thrown on failure.
 * 
 */
public boolean SendPckAndIntData(PckHdr ph, int[] data)
							throws PrivException
{
	boolean rVal = true;

	if (!SendPckHdr(ph))
		rVal = false;
	else
		rVal = SendIntData(data, data.length, true, true);

	return(rVal);
}

/**
 * Build a Bye PckHdr and send it.
 *
 * @return true when sent. Exceptions will be thrown on failure.
 */
public boolean SendBye()
				throws PrivException
{
	PckHdr ph = new PckHdr(0,KBye,(short)0,4);

	return SendPckHdr(ph);
}

/**
 * Build a Shutdown PckHdr and send it.
 *
 * @return true when sent. Exceptions will be thrown on failure.
 */
public boolean SendShutdown()
					throws PrivException
{
	PckHdr ph = new PckHdr(0,KShutdown,(short)0,4);

	return SendPckHdr(ph);
}

/**
 * Test a given pcckHdr to see if it is a fatal or error and retrieve the exception<br>
 * text if either are true.
 * 
 * @param ph the packet to test
 * @return nothing directly. Java exception thrown when required.
 */	
protected void chkFatalError(PckHdr ph)
							throws PrivException
{
	if (ph.isFatal())
	{
		retrieveAndThrowFatalPE();
	}
	else if (ph.isError())
	{
		retrieveAndThrowErrorPE();
	}
}

/**
 * Retrieve the last fatal error message on the ovms side and throw it as a java exception. 
 * 
 * @param nothing
 * @return nothing. A java exception will be thrown.
 */
protected void retrieveAndThrowFatalPE()
							throws PrivException
{
	retrieveAndThrowPE(KFatalMsg);
}

/**
 * Retrieve the last error message on the ovms side and throw it as a java exception. 
 * 
 * @param nothing
 * @return nothing. A java exception will be thrown.
 */
protected void retrieveAndThrowErrorPE()
							throws PrivException
{
	retrieveAndThrowPE(KErrorMsg);
}

/**
 * Retrieve the last warning message on the ovms side. 
 * 
 * @param nothing
 * @return the warning text, or "No Warnings" if there is none.
 */
public String retrieveWarningPE()
						throws PrivException
{
	String x = null;
	PrivException pe = retrieveAndThrowPE(KWarningMsg);
	if (pe == null)
	{
		x = "No Warnings";
	}
	else
	{
		x = pe.toString();
	}
		
	return x;
}

/**
 * Retrieve the last informational message on the ovms side. 
 * 
 * @param nothing
 * @return the message text, or "No Informational messages" if there is none.
 */
public String retrieveInfoPE()
					throws PrivException
{
	String x = null;
	PrivException pe = retrieveAndThrowPE(KInfoMsg);
	if (pe == null)
	{
		x = "No Informational messages";
	}
	else
	{
		x = pe.toString();
	}
	return x;
}

/**
 * Send command PckHdr to delete the last exception recorded on the ovms side for all severities.
 * 
 * @param nothing
 * @return true if the command was sent properly.
 */
public boolean clearPrivExceptions()
								throws PrivException
{
	PckHdr ph = new PckHdr(0,KClearMsg,(short)0,4);
	return SendPckHdr(ph);
}

/**
 * Retrieve all the messages on the ovms side. 
 * 
 * @param severity ignored
 * @return the messages as a PrivException, or null if there are none.
 */
protected PrivException retAllPE(short severity)
					throws PrivException
{
	return retrieveAndThrowPE(KAllMsg);
}

/**
 * Retrieve the last message on the ovms side for the severity given and throw it as a java<br>
 * exception if it is a FATAL or ERROR severity. 
 *
 * @param Severity the severity to retrieve.
 * @return It only returns a PrivException if info or warning. Fatal and Error message cause<br>
 *         an exception to be thrown.
 */
protected PrivException retrieveAndThrowPE(short Severity)
					throws PrivException
{
	String defFail=null;

	// *
	// Get a default failure message.
	// *
	switch(Severity)
	{
	case KFatalMsg:
		defFail = "PI.retrieveAndThrowPE Fatal failed get errors";
		break;
	case KErrorMsg:
		defFail = "PI.retrieveAndThrowPE Error failed get errors";
		break;
	case KWarningMsg:
		defFail = "PI.getWarning failed get errors";
		break;
	case KInfoMsg:
		defFail = "PI.getInfo failed get errors";
		break;
	case KAllMsg:
		defFail = "PI.getAll failed get errors";
		break;
	default:
		break;
	}
	PrivException pe=null;

	PckHdr ph = new PckHdr(0,Severity,(short)0,4);

	if (SendPckHdr(ph))
	{
		byte[] ermsg = GetByteData();
		if (ermsg == null)
		{
			pe = new PrivException(defFail,KFatalMsg);
			throw pe;
		}
		String msg = new String(ermsg);
		if (msg.equals("No Errors"))
		{
			return null;
		}
		else if (Severity != KFatalMsg && Severity != KErrorMsg)
		{
			pe = new PrivException(msg, Severity);
			return pe;
		}
		else
		{
			pe = new PrivException(msg,Severity);
			throw pe;
		}
	}
	else
	{
		throw new PrivException(defFail,KFatalMsg);
	}
}

/**
 * Retrieve the PckHdr information from the stream. If this returns without throwing an<br>
 * exception, the information has been retrieved and error free. There is no need to<br>
 * check for an error. This will throw a private interface exception on any error.
 *
 * @param none
 * @return a new PckHdr 
 */
public PckHdr getHeaderPck()
					throws PrivException
{
	m_rph = null;
	PckHdr ph = new PckHdr();
	ph.m_l = 0;
	ph.m_t = 0;
	
	try
	{
		ph.m_l = m_dataIn.readInt();
		ph.m_eCtrl = m_dataIn.readInt();
		ph.m_Cmd = m_dataIn.readShort();
		ph.m_CmdStatus = m_dataIn.readShort();
		ph.m_ldataLen = m_dataIn.readInt();
		ph.m_nhdrLen = m_dataIn.readInt();
		ph.m_seq = m_dataIn.readInt();
		ph.m_t = m_dataIn.readInt();

		// header leader and trailer markers
		if (ph.m_l != PckHdr.Leader ||
			ph.m_t != PckHdr.Trailer)
		{
			String x = "leader:" + Integer.toHexString(ph.m_l) + 
					  " trailer:" + Integer.toHexString(ph.m_t);
			ph = null;
			throw new PrivException(x, PrivInterface.KErrorMsg);
		}
		m_lastSeqRecv = ph.m_seq;
	}
	catch(Exception e)
	{
		ph = null;
		m_active = false;
		throw new PrivException(e.toString(), KFatalMsg);
	}
	return ph;
}

/**
 * Read the 4 bytes out of the stream and see if it is the text representation of the head<br>
 * that is exactly what is expected.
 *
 * @param nothing
 * @return true, if the data leader reads back from the stream as expected. Exceptions will<br>
 *         be thrown on any error or test failure.
 */
boolean chkDataLeader()
					throws PrivException
{
	boolean rVal = true;

	try
	{
		int dl = m_dataIn.readInt();
		if (dl != PckHdr.DataLeader)
		{
			String x = "chkDataLeader Miss-match:" + Integer.toHexString(dl);
			throw new PrivException(x,KErrorMsg);
		}
		else
		{
			m_dataType = m_dataIn.readInt();
			m_dataLen  = m_dataIn.readInt();
		}
	}
	catch(PrivException pe)
	{
		throw pe;
	}
	catch(Exception e)
	{
		String x = "PI.chkDataLeader " + e.toString();
		throw new PrivException(x,KFatalMsg);
	}

	return(rVal);
}

/**
 * Read the 4 bytes out of the stream and see if it is the text representation of the tail<br>
 * that is exactly what is expected.
 *
 * @param nothing
 * @return true, if the data trailer reads back from the stream as expected. Exceptions will<br>
 *         be thrown on any error or test failure.
 */
boolean chkDataTrailer()
					throws PrivException
{
	boolean rVal = true;

	try
	{
		int dt = m_dataIn.readInt();
		if (dt != PckHdr.DataTrailer)
		{
			String x = "chkDataTrailer Miss-match:" + Integer.toHexString(dt);
			throw new PrivException(x, KErrorMsg);
		}
	}
	catch(Exception e)
	{
		throw new PrivException(e.toString(), KFatalMsg);
	}

	return(rVal);
}

/**
 * Test a full byte read in raw mode to see if the data is expected.<br>
 * This is only called in a testing program.
 *
 * @param data the data read in raw form
 * @param size the size of the data read in raw form.
 * @return true if the data passed and false if not.
 */
boolean chkDataPck(byte[] data, int size)
					throws PrivException
{
	boolean rval = true;
	ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, size+4);
	DataInputStream dis = new DataInputStream(bais);

	try
	{
		int dl = dis.readInt();	
		dis.skipBytes(size);
		int dt = dis.readInt();	
		if (dl != PckHdr.DataLeader ||
			dt != PckHdr.DataTrailer)
		{
			String x = "chkDataPck l:" + Integer.toHexString(dl) +
					   "  t:"  + Integer.toHexString(dt);
			throw new PrivException(x,KErrorMsg);
		}
	}
	catch(Exception e)
	{
		throw new PrivException(e.toString(),KFatalMsg);
	}
	bais = null;
	dis = null;
	return(rval);
}

/**
 * Read in a byte data buffer from the stream.
 *
 * @param nothing
 * @return byte buffer read from the stream.
 * 
 */
public byte[] readRawByteData()
					throws PrivException
{
	byte[] data=null;

	try
	{
            	int len = m_dataLen;
		// the buffer grows as the data arrives, so the peer's length alone allocates at most a block
		data = new byte[Math.min(len, KsockSize)];
		int fullread = len/KsockSize;
		int partialread = len%KsockSize;
		int readSize = KsockSize;
		for (int cnt=0;cnt<fullread;cnt++)
		{
			if (data.length < (cnt+1)*KsockSize)
				data = java.util.Arrays.copyOf(data, Math.min(len, 2*data.length));
			for(int x=0;x<readSize;x++)
			{
				data[cnt*KsockSize+x] = m_dataIn.readByte();
			}
		}
		if (partialread > 0)
		{
			data = java.util.Arrays.copyOf(data, len);
			for(int x=0;x<partialread;x++)
			{
		    		data[fullread*KsockSize+x] = m_dataIn.readByte();
			}
		}

		if (!chkDataTrailer())
			data = null;
	}
	catch(Exception e)
	{
		throw new PrivException(e.toString(), KFatalMsg);
	}

	return data;
}

/**
 * Read in a byte data buffer from the stream. Test the data leader and trailer before<br>
 * reading it.
 *
 * @param nothing
 * @return byte buffer read from the stream.
 * 
 */
public byte[] GetByteData()
					throws PrivException
{
	// data type 1 is byte data
	if (chkDataLeader() && m_dataType == PckHdr.ByteData)
	{
		return(readRawByteData());
	}
	else
		return(null);
}

/**
 *  there will be a return of either byte[] int[] or null. null for no data<br>
 *  or error in transmission.
 */
public Object GetData()
				throws   PrivException
{
	Object ret=null;

	if (!chkDataLeader())
		return null;

	switch(m_dataType)
	{
	case PckHdr.IntData: // int data
		ret = readRawIntData();
		break;
	case PckHdr.ByteData: // byte data
		ret = readRawByteData();
		break;
	default:
		break;
	}

	return ret;
}


/**
 * Read in a integer data buffer from the stream.
 *
 * @param nothing
 * @return int buffer read from the stream.
 * 
 */
public int[] readRawIntData()
					throws PrivException
{
	int[] data = null;

	try
	{
		int len = m_dataLen;
		// the buffer grows as the data arrives, so the peer's length alone allocates at most a block
		data = new int[Math.min(len, KsockSize/4)];
		int fullread = len/(KsockSize/4);
		int partialread = len%(KsockSize/4);
		int idx = 0;
		for (int cnt=0;cnt<fullread;cnt++)
		{
			if (data.length < idx+(KsockSize/4))
				data = java.util.Arrays.copyOf(data, Math.min(len, 2*data.length));
			for(int icnt=0;icnt<(KsockSize/4);icnt++)
			{
				data[idx] = m_dataIn.readInt();
				idx++;
			}
		}
		if (partialread > 0)
		{
			data = java.util.Arrays.copyOf(data, len);
			for(int icnt=0;icnt<partialread;icnt++)
			{
				data[idx] = m_dataIn.readInt();
				idx++;
			}
		}
		if (!chkDataTrailer())
		{
		    data = null;
		}	

	}
	catch(Exception e)
	{
		throw new PrivException(e.toString(), KFatalMsg);
	}

	return data;
}

/**
 * Read in a integer data buffer from the stream. Test the leader and trailer before picking<br>
 * up supposed data.
 *
 * @param nothing
 * @return int buffer read from the stream.
 * 
 */
public int[] GetIntData()
					throws PrivException
{
	if (!chkDataLeader())
		return null;

	// data type 0 is int data
	if (m_dataType != PckHdr.IntData)
		return null;

	return(readRawIntData());
}

/**
 * Send a given data buffer to the stream preceeding it and following it with the appropriate<br>
 * leader and trailer to allow error checking.
 *
 * @param data buffer data to write to the stream.
 * @param datalen the length of the given data buffer.
 * @param sendDataHeader true if the data leader should be written before the buffer.
 * @param sendDataTrailer true if the data trailer should be written after the buffer.
 * @return true if successful. Java exception will be thrown on error.
 * 
 */
protected boolean SendByteData(byte[] data,
							int datalen,
							boolean sendDataHeader,
							boolean sendDataTrailer)
					throws PrivException
{
	boolean rval = true;

	try
	{
		m_dataType = PckHdr.ByteData;
		m_dataLen  = datalen;

		if (sendDataHeader)
		{
			m_dataOut.writeInt(PckHdr.DataLeader);
			m_dataOut.writeInt(m_dataType);
			m_dataOut.writeInt(m_dataLen);
		}

		if (datalen > 0)
		{
			int fullwrite = datalen/KsockSize;
			int partialwrite = datalen%KsockSize;
			int cnt=0;
			for (cnt=0;cnt<fullwrite;cnt++)
			{
				m_dataOut.write(data, cnt*KsockSize, KsockSize);
				m_dataOut.flush();
			}
			if (partialwrite > 0)
			{
				m_dataOut.write(data, cnt*KsockSize, partialwrite);
			}
		}

		if (sendDataTrailer)
		{
			m_dataOut.writeInt(PckHdr.DataTrailer);
			m_dataOut.flush();
		}
	}
	catch(Exception e)
	{
		throw new PrivException(e.toString(), KFatalMsg);
	}
	return(rval);
}

/**
 * Send a given data buffer to the stream preceeding it and following it with the appropriate<br>
 * leader and trailer to allow error checking.
 *
 * @param data buffer data to write to the stream.
 * @param datalen the length of the given data buffer.
 * @param sendDataHeader true if the data leader should be written before the buffer.
 * @param sendDataTrailer true if the data trailer should be written after the buffer.
 * @return true if successful. Java exception will be thrown on error.
 * 
 */
protected boolean SendIntData(int[] data,
							int datalen,
							boolean sendDataHeader,
							boolean sendDataTrailer)
					throws PrivException
{
	boolean rval = true;

	try
	{
		if (sendDataHeader)
		{
			m_dataType = PckHdr.IntData;
			m_dataLen  = datalen;

			m_dataOut.writeInt(PckHdr.DataLeader);
			m_dataOut.writeInt(m_dataType);
			m_dataOut.writeInt(datalen);
		}

		if (datalen > 0)
		{
			int fullwrite = datalen/(KsockSize/4);
			int partialwrite = datalen%(KsockSize/4);
			int idx = 0;
			int icnt = 0;
			for (int cnt=0;cnt<fullwrite;cnt++)
			{
				for(icnt=0;icnt<(KsockSize/4);icnt++)
				{
					m_dataOut.writeInt(data[idx]);
					idx++;
				}
				m_dataOut.flush();
			}
			if (partialwrite > 0)
			{
				for(icnt=0;icnt<partialwrite;icnt++)
				{
					m_dataOut.writeInt(data[idx]);
					idx++;
				}
			}
		}

		if (sendDataTrailer)
		{
			m_dataOut.writeInt(PckHdr.DataTrailer);
			m_dataOut.flush();
		}
	}
	catch(Exception e)
	{
		throw new PrivException(e.toString(), KFatalMsg);
	}
	return(rval);
}

/**
 * Send a given data buffer to the stream preceeding it and following it with the appropriate<br>
 * leader and trailer to allow error checking. This can be used to send 8 byte integers.
 *
 * @param data buffer data to write to the stream.
 * @param datalen the length of the given data buffer.
 * @param sendDataHeader true if the data leader should be written before the buffer.
 * @param sendDataTrailer true if the data trailer should be written after the buffer.
 * @return true if successful. Java exception will be thrown on error.
 * 
 */
protected boolean SendLongData(long[] data,
							int datalen,
							boolean sendDataHeader,
							boolean sendDataTrailer)
					throws PrivException
{
	boolean rval = true;

	try
	{
		if (sendDataHeader)
		{
			m_dataType = PckHdr.LongData;
			m_dataLen  = datalen;

			m_dataOut.writeInt(PckHdr.DataLeader);
			m_dataOut.writeInt(m_dataType);
			m_dataOut.writeInt(datalen);
		}

		if (datalen > 0)
		{
			int fullwrite = datalen/(KsockSize/8);
			int partialwrite = datalen%(KsockSize/8);
			int idx = 0;
			int icnt = 0;
			for (int cnt=0;cnt<fullwrite;cnt++)
			{
				for(icnt=0;icnt<(KsockSize/8);icnt++)
				{
					m_dataOut.writeLong(data[idx]);
					idx++;
				}
				m_dataOut.flush();
			}
			if (partialwrite > 0)
			{
				for(icnt=0;icnt<partialwrite;icnt++)
				{
					m_dataOut.writeLong(data[idx]);
					idx++;
				}
			}
		}

		if (sendDataTrailer)
		{
			m_dataOut.writeInt(PckHdr.DataTrailer);
			m_dataOut.flush();
		}
	}
	catch(Exception e)
	{
		throw new PrivException(e.toString(), KFatalMsg);
	}
	return(rval);
}

/**
 * Simple consumer greater than 32k buffer test routine. It starts from 1k<br>
 * writes that to a source and sees if it get back properly from 1k to 1m<br>
 * and 10 times per block size.
 *
 * @param args ignored
 * @return always true
 */
public static boolean test(String[] args)
{
	PrivInterface pi = new PrivInterface(KConsumer, 9745, null, null);
	int size = 1024;
	PckHdr ph = new PckHdr(size,KPrivLaunch,(short)0,4);
	
	try
	{
		for(;size<=1048576;size*=2)
		{
			byte[] data = new byte[size];
			int i=0;
			for(i=0;i<size;i++)
			{
				data[i] = (byte)0x23;
			}
			ph.m_ldataLen = size;
			for(i=0;i<10;i++)
			{
				if (pi.SendPckAndByteData(ph, data))
				{
					if (!pi.GetPckAndByteData())
					{
						break;
					}
					else
					{
						// Get it after the interface has completed.
						for(int chk=0;chk<size;chk++)
						{
							if (data[chk] != pi.m_rbbuf[chk])
							{
								System.out.println("different at:" + chk +
								" a:" + data[chk] +
								" b:" + pi.m_rbbuf[chk] + "\n");
							}
						}
						if (pi.m_rph.m_CmdStatus != KAck)
						{
							i = 200; // force a break.
						}
					}
				}
				else
				{
					break;
				}
				if (pi.m_rbbuf != null)
				{
					pi.m_rbbuf = null;
				}
			}
			System.out.println("completed " + Integer.toString(i -1) +
			                   "transfers with ack at size of :" + size);
		}
		ph.m_Cmd = KBye;
		ph.m_ldataLen = 0;
		pi.SendPckHdr(ph);
	}
	catch(Exception e)
	{
		System.out.println(e.toString());
		return(true);
	}
	return(true);
}

/**
 * Entry point for the buffer transfer test.
 */
public static void main(String[] args)
{
	test(args);
}

/**
 * Get the OS version of the peer where the other side of this connection is
 */
public String getPeerOSVersion()
{
	return m_peerOSVersion;
}

/**
 * Is the peer an OpenVMS host?
 */
public boolean isPeerOpenVMS()
{
	return (m_peerOSVersion.toLowerCase().indexOf("vms") >= 0);
}

/**
 * Is the peer a Tru64 host?
 */
public boolean isPeerTru64()
{
	String lowerCaseOS = m_peerOSVersion.toLowerCase();

	if (lowerCaseOS.indexOf("tru64") >= 0)
		return true;

	if (lowerCaseOS.indexOf("digital unix") >= 0)
		return true;

	return false;
}

/**
 * Is the peer an hpux host?
 */
public boolean isPeerHPUX()
{
	return (m_peerOSVersion.toLowerCase().indexOf("hp-ux") >= 0);
}

/**
 * Is the peer a Linux host?
 */
public boolean isPeerLinux()
{
	return (m_peerOSVersion.toLowerCase().indexOf("linux") >= 0);
}

/**
 * Is the peer a Windows host (32 or 64 bit)?
 */
public boolean isPeerWindows()
{
	return (m_peerOSVersion.toLowerCase().indexOf("windows") >= 0);
}

/**
 * Is the peer a 32-bit Windows host?
 */
public boolean isPeerWindows32()
{
	// note: Note this is not perfect; if Microsoft changes "Windows" or releases "Windows64",
	// this will probably break.
	return (m_peerOSVersion.toLowerCase().indexOf("windows") >= 0 &&
		m_peerOSVersion.toLowerCase().indexOf("win32") >= 0);
}

/**
 * Is the peer a 64-bit Windows host?
 */
public boolean isPeerWindows64()
{
	// note: Note this is not perfect; if Microsoft changes "Windows" or releases "Windows64",
	// this will probably break.
	return (m_peerOSVersion.toLowerCase().indexOf("windows") >= 0 &&
		m_peerOSVersion.toLowerCase().indexOf("ia64") >= 0);
}

/**
 * Get the PI version of the peer where the other side of this connection is.
 */
public int getPeerPIVersion()
{
	return m_peerPIVersion;
}

/**
 * Get the PI_Type of the peer at the other side of this connection.
 */
public String getPeerPIType()
{
	return m_peerPIType;
}

/**
 * Get running agents from peer.
 */
public String[] getPeerAgents()
{
	String[] ret = null;
	PckHdr ph = new PckHdr(4,WCCProxyAgent.KGetAgents,(short)0,4);
	try
	{
		SendPckHdr(ph);
		int[] agents = GetIntData();
		if (agents != null && agents[0] > 0)
		{
			ret = new String[agents[0]];
			for (int x=0;x<agents[0];x++)
			{
				ret[x] = new String(GetByteData());
			}
			return ret;
		}
	}
	catch (PrivException e)
	{
		e.printStackTrace();
	}
	return ret;
}

/**
 * Get the configured socket read timeout (milliseconds).
 */
public int getNoBlockSockReadTimeout()
{
	return m_CSRcvTimeout;
}

/**
 * Get the streaming socket connection's receive
 * timeout (SO_TIMEOUT in milliseconds).
 */
public int getCSRcvTimeout()
{
	int ret = 0;

	try
	{
		ret = m_cs.getSoTimeout();
	}
	catch (SocketException e)
	{
		s_logger.log(Level.SEVERE, "PrivInterface.getCSRcvTimeout: Error getting socket option", e);
	}

	return ret;
}

/**
 * Set the streaming socket connection's receive timeout (SO_TIMEOUT in milliseconds).
 */
public boolean setCSRcvTimeout(int to)
{
	boolean ret = false;

	try
	{
		m_cs.setSoTimeout(to);
		ret = true;
	}
	catch (SocketException e)
	{
		s_logger.log(Level.SEVERE, "PrivInterface.setCSRcvTimeout: Error setting socket option", e);
	}

	return ret;
}

/**
 * Set the timeout value to m_CSRcvTimeout
 */
public boolean setCSRcvTimeout()
{
	boolean ret = false;

	try
	{
		m_cs.setSoTimeout(m_CSRcvTimeout);
		ret = true;
	}
	catch (SocketException e)
	{
		s_logger.log(Level.SEVERE, "PrivInterface.setCSRcvTimeout: Error setting socket option", e);
	}

	return ret;
}


public boolean isHandshakeOK()
{
	return m_handshakeOK;
}

protected void setPeerOSVersion(String peerOSVersion)
{
	m_peerOSVersion = peerOSVersion;
}

protected void setPeerPIType(String peerPIType)
{
	m_peerPIType = peerPIType;
}

protected void setPeerPIVersion(int peerPIVersion)
{
	m_peerPIVersion = peerPIVersion;
}

}
