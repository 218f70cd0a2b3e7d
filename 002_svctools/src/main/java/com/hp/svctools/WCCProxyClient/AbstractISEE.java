package com.hp.svctools.WCCProxyClient;

import com.hp.svctools.LoggerRegistry;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractISEE extends WCCProxyAgent
        implements ISEE
{
	/**
	 * This class supplies the methods common to legacy and iSEE interface objects.  
	 */

	/**
	 * Utilities
	 */
	
	protected static Logger s_logger = LoggerRegistry.getLogger( LoggerRegistry.ISEE) ;
	

	/**
	 * Drops every char that Character.isISOControl accepts, including tab, CR and LF. Null in
	 * gives null out, and empty in gives empty out.
	 */
	public static String removeControlChars( String in) {
		StringBuffer ret = null;
		if (in != null)
		{
			ret = new StringBuffer(in.length());
			for (int i =0; i < in.length(); i++)
			{
				char c = in.charAt(i);
				if (!Character.isISOControl(c))
				{
					ret.append(c);
				}
			}
		}
		return (ret!=null)?ret.toString():null;
	}
	
	/**
	 * Join the response lines into one string
	 * @param rsp Array of response lines
	 * @return a printable string.
	 */
	protected static String responseToString(String[] rsp)
	{
		// Each line is preceded by a newline, so {"a","b"} gives "\na\nb" and an empty array gives
		// "".
		StringBuffer dump = new StringBuffer();
		for (int ii=0; ii< rsp.length; ii++)
		{
			dump.append("\n");
			dump.append(rsp[ii]);
		}
		return dump.toString();
	}
	
	/**
	 * Build a properties string, used as parameter for some WCCProxy calls
	 * @param in Hashtable of properties
	 * @return a properties string
	 */
	public static String buildPropString( Hashtable in)
	{
		// Pairs come out in Hashtable enumeration order, not insertion order, and each ends with
		// "\n", e.g. {a=1} gives "a=1\n". Keys and values must be Strings or the casts throw
		// ClassCastException.
		StringBuffer ret = new StringBuffer();
		
		Enumeration keys = in.keys();
		while( keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			String value = (String) in.get( key);
			ret.append( key);
			ret.append( "=");
			ret.append( value);
			ret.append( "\n");
		}
		
		return ret.toString();
	}
	
	/**
	 * Are we logging debugging data?
	 */
	protected int m_debugLevel = 0;
    
	public AbstractISEE() {
		super() ;
	}
	public AbstractISEE(int port, String node, int maxTry) {
		super( port, node, maxTry) ;
	}
	
	/**
	 * Only the five listed peer types can match, so any other peer gets false. Windows, Linux,
	 * HP-UX and OpenVMS are matched case-insensitively, but Tru64 needs the exact capitalisation.
	 */
	protected boolean extractSubmitDataResponse(String[] txt) {
		// The string we're looking for is "successfully submitted".
		boolean result = false;	
		for (int ii= 0; ii< txt.length; ii++)
		{
			if (result)
			{
				break;
			}
			if (this.isPeerWindows() || this.isPeerLinux()
					|| this.isPeerHPUX() || this.isPeerOpenVMS()) {
				if ((txt[ii].toLowerCase()).indexOf("successfully submitted") >= 0)
				{
					result = true;
					break;
				}
			} else if (this.isPeerTru64()) {
				if (txt[ii].indexOf("Successfully submitted") >= 0) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
    
	/**
	 * Extract the incident number from the response text.
	 * @param txt response lines
	 * @return the IncidentNumber, or null if none was found.
	 */
	// style/camelcasefields-off
	protected String extractIncidentNumber(String[] txt) {
		String IncidentNum = null;
		try {
            // . is part of the set of allowed chars
			Pattern pat = Pattern.compile("\\b[0-9_\\.]+[@!$]{1}[a-zA-Z0-9\\-\\.]+");
			Matcher m;
			for (int ii = 0; ii < txt.length && IncidentNum==null; ii++) {
				m = pat.matcher(txt[ii]);
				if (m.find()) {
					IncidentNum = m.group();
				}
			}
		} catch (Exception e) {
			// shouldn't happen
			s_logger.log(Level.SEVERE, "Error Extracting Incident Number", e);
		}

		return IncidentNum;
	}
	
	protected String extractIncidentNumberExt(String[] txt) {
		String IncidentNum = null;
		try {
			// Five hex groups joined by single hyphens, with no limit on group length, e.g.
			// "1a-2b-3c-4d-5e". The first match in the earliest line wins.
			Pattern pat = Pattern.compile("\\b[0-9a-fA-F]+[-]{1}[a-fA-F0-9]+[-]{1}[a-fA-F0-9]+[-]{1}[a-fA-F0-9]+[-]{1}[a-fA-F0-9]+");
			Matcher m;
			for (int ii = 0; ii < txt.length && IncidentNum==null; ii++) {
				m = pat.matcher(txt[ii]);
				if (m.find()) {
					IncidentNum = m.group();
				}
			}
		} catch (Exception e) {
			// shouldn't happen
			s_logger.log(Level.SEVERE, "Error Extracting Incident Number", e);
		}

		return IncidentNum;
	}
	// style/camelcasefields-on
	

	
	/*
	 * Set up.
	 */
	
	/**
	 * Construct with a new socket.
	 * @param port Port to connect.
	 * @param node host to connect.
	 */
	public AbstractISEE(int port, String node) {
		super( port, node);
	}

	/**
	 * Construct with a spawned socket.
	 * @param sock Socket passed as the constructor "message".
	 */
	public AbstractISEE(Socket sock) {
		super(sock);
	}

	/**
	 * Run the unit test.
	 * @param args Command line arguments.
	 */
	@Override
	public boolean unitTest(String[] args) {
		return false;
	}

}
