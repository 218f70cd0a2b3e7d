/*
 * Talks to a remote agent over a socket using a request/response exchange. Each operation sends a
 * packet header carrying a numeric command code, then a fixed sequence of string, byte and int
 * blocks. It then reads an int status followed by result blocks, which checkIncidentResponse,
 * checkDataResponse and getResults decode. The static getISEE factory picks either a LocalISEE for
 * this host or an agent obtained through getAgent with the shared s_clients table. Most network
 * methods hold the object's monitor for the whole send-and-receive exchange, so concurrent callers
 * cannot interleave blocks on one connection. A test mode prints the outgoing content instead of
 * sending it, and main drives each command from the command line.
 */
package com.hp.svctools.WCCProxyClient;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Level;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class DefaultISEE extends AbstractISEE
{
    /**
     * Passed to getAgent together with the shared client table whenever getISEE falls through to a
     * remote connection.
     */
    public final static int MIN_PROXY_VERSION = 130;

    //
    // This hashtable contains all clients that are connected to WCCProxy servers.
    // It is indexed by a String name representing the host they are connected to.
    //
    private static Hashtable s_clients = new Hashtable();
    /**
     * Static switch that applies to every caller of getISEE; when false, the local-host check is
     * skipped and a remote agent is always requested.
     */
    private static boolean   s_tryLocal = true;
    /**
     * When true, getISEE returns a LocalISEE for this host even if LocalISEE.isWCCProxyInstalled()
     * reports true; when false, an installed proxy wins and the remote path is taken.
     */
    private static boolean   s_useV3 = false;

    public DefaultISEE(String node, int port, int maxTry)
    {
        // The superclass receives port before node, which is the reverse of this constructor's
        // parameter order.
        super(port, node, maxTry);
        m_refs = 0;
        // Non-test mode, so the submit methods write to the connection instead of printing.
        m_testing = false;
    }

    /**
     * Creates a DefaultISEE in test mode
     */
    public DefaultISEE()
    {
        m_refs = 0;
        // No connection is set up by this constructor; with m_testing true, submitIncident and the
        // proxied incident/installation/entitlement methods only print what they would send.
        m_testing = true;
    }

    public DefaultISEE(Socket sock) {
    	// Wraps a socket that is already open, so no node, port or retry count is needed.
    	super(sock);
        m_refs = 0;
        m_testing = false;
	}

    //**********************************
    //         Static methods
    //**********************************

	/**
     * Get an ISEE object for the agent on the given node, using the default port
     *
     * @param node
     * @return the ISEE object
     */
    public static ISEE getISEE(String node)
    {
    	// Delegates with the default port KDefPort7920 and the retry limit PrivInterface.KmaxTry.
    	return getISEE(node, KDefPort7920, PrivInterface.KmaxTry);
    }

	/**
     * Get an ISEE object for a remote agent
     *
     * @param node
     * @param port
     * @return the ISEE object
     */
    public static ISEE getISEE(String node, int port)
    {
    	// Same as the three-argument form, with the default retry limit.
    	return getISEE(node, port, PrivInterface.KmaxTry);
    }

	/**
     * Get an ISEE object for a remote agent
     *
     * @param node
     * @param port
     * @param maxTry
     * @return the ISEE object
     */
    public static ISEE getISEE(String node, int port, int maxTry)
    {
        // Stays null unless the local checks succeed, which is what routes control to getAgent
        // below.
        ISEE ret = null;

        // If the node is this host, ISEE is installed locally and isTryLocal is true
        // then we return the LocalISEE object
        if (isTryLocal()) {
            try {
                // Name resolution can throw for an unknown host; the catch below turns that into
                // the remote path instead of failing the call.
                InetAddress addr = InetAddress.getByName(node);
                if (isMyIP(addr) && LocalISEE.isInstalled()) {
                	// Example: with s_useV3 false and LocalISEE.isWCCProxyInstalled() true, ret
                	// stays null, so even a local node is reached through getAgent.
                	if (s_useV3 || !LocalISEE.isWCCProxyInstalled()) {
                		ret = new LocalISEE();
                	}
                }
            } catch (Exception e) {
            	// Any failure while checking the local case is treated as "not local", never as an
            	// error returned to the caller.
            	ret = null;
            }
        }

        // If we didn't create the Object, continue
        if (ret == null) {
            // Passes this class, command code 1200, the target, the shared s_clients table, the
            // version constant and the retry limit; the result is cast to ISEE, so getAgent must
            // return an ISEE-compatible object for this class.
            ret = (ISEE)getAgent(DefaultISEE.class,
                                 (short)1200,
                                 node,
                                 port,
                                 s_clients,
                                 MIN_PROXY_VERSION,
                                 maxTry);
        }

        return ret;
    }

    /**
     * Compares the address against every address of every network interface on this host,
     * including loopback ones the platform reports.
     */
    public static boolean isMyIP(InetAddress ip) {
        boolean rval = false;
		try {
			// The loop does not stop at the first match, so its cost grows with the total number
			// of interface addresses, but the result is the same.
			for (Enumeration interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();){
			    NetworkInterface ni = (NetworkInterface)interfaces.nextElement();
			    for (Enumeration ia = ni.getInetAddresses(); ia.hasMoreElements();){
			    	InetAddress me = (InetAddress)ia.nextElement();
			    	if (ip.equals(me)) {
			    		rval = true;
			    	}
			    }
			}
		} catch (SocketException e) {
			// An interface enumeration failure is logged and the method returns false, which makes
			// getISEE use the remote path.
			s_logger.log(Level.SEVERE, "isMyIp encountered an error", e);
		}

		return rval;
	}

    //**********************************
    //         Local methods
    //**********************************

    /**
     * This returns the reference count
     * @return int
     */
    public int getRefCount()
    {
        // m_refs is set to zero in each constructor here and not changed elsewhere in this class.
        return m_refs;
    }

    /**
     * This closes an ISEE connection
     */
    @Override
    public void close()
    {
        // Hands the shared s_clients table to the inherited close(Hashtable), so the connection
        // and the table entry are handled in one place.
        super.close(s_clients);
    }

    /**
     * Submits an incident to ISEE
     * @param propertyFile        incident xml attributes
     * @param problemArea         incident xml element
     * @param problemDescription  incident xml element
     * @param dataFile            data associated with the incident -- only
     *                            the data is kept. The file name is not used
     * @param dataType            type of data incident xml attribute
     */
    public String submitIncident(Hashtable propertyFile,
                               String problemArea,
                               String problemDescription,
                               byte[] dataFile,
                               String dataType)
    {
        // Result is the incident number text, or null on any failure, in test mode, or when echo
        // debugging (m_debugLevel 2) skips reading the reply.
        String ret=null;
        try
        {
            if (!m_testing)
            {
                // The lock spans both sending and reading the status, so another thread cannot
                // start a command between this request and its reply.
                synchronized (this)
                {
                    // Command code 1201; the four blocks that follow must keep this order because
                    // the peer reads them positionally.
                    PckHdr cmdPck = new PckHdr(0, (short)1201,
                            (short)0, 4);
                    SendPckHdr(cmdPck);
                    // Properties go first as one string built by buildPropString; the two
                    // free-text fields are passed through removeControlChars, but dataType is sent
                    // unchanged.
                    sendString(buildPropString(propertyFile));
                    sendString(removeControlChars(problemArea));
                    sendString(removeControlChars(problemDescription));
                    sendString(dataType);
                    // A null dataFile throws here, and the catch below turns that into a null
                    // result.
                    SendByteData(dataFile, dataFile.length, true, true);
                    
                    // false selects extractIncidentNumber rather than the extended parser used by
                    // submitExtended.
                    ret = checkIncidentResponse("submitIncident", false);
                } // end synchronize
            } // else TEST mode
            else
            {
                // Test mode only prints the fields in send order; ret stays null because no
                // incident is created.
                System.out.println("Submit Incident TEST Mode");
                System.out.println("======================== Properties =================");
                System.out.println(buildPropString(propertyFile));
                System.out.println("======================== Problem Area =================");
                System.out.println(problemArea);
                System.out.println("==================== Problem Description ==============");
                System.out.println(problemDescription);
                System.out.println("======================= Data Type =================");
                System.out.println(dataType);
                System.out.println("======================= Data =================");
                System.out.println(new String(dataFile));
                System.out.println("======================= End of Data =================");
            }
        } // end try
        catch (Exception e)
        {
            // Any exception, including a connection failure, ends in null after logging the
            // problem description.
            ret = null;
            s_logger.log(Level.SEVERE, "Exception while submitting proxied ISEE incident: "+ problemDescription, e);
        } // end Exception
        return ret;
    } // end submitIncident

    /**
     * Reads one reply payload into an array of strings, one entry per byte block. The first
     * GetData result is either a single byte[] holding the whole answer or an int[] continuation
     * flag. Example: int[]{1}, bytes "a", int[]{1}, bytes "b", int[]{0} gives {"a","b"}. A null
     * byte block is skipped. If no strings are collected, the result is null rather than an empty
     * array, which is why callers check output != null before reading output[0].
     */
    protected String[] getResults() throws PrivException
    {
        LinkedList lines = new LinkedList();
        String [] ret = null;
        // results can be simple -- a byte array containing this sole result
        // or a series of intData/byteData blocks, each containing a portion of the result
        Object thisData = GetData();
        int more[];
        if (!(thisData instanceof byte[])) {
            // Any non-byte[] payload is taken to be an int[] flag; a 1 means another byte block
            // follows.
            more = (int[])thisData;
            while (more[0] == 1)
            {
                byte[] tmp = GetByteData();
                if (tmp != null) {
                    lines.add(new String(tmp));
                }

                // The flag after each byte block decides whether to read another; any value other
                // than 1 ends the loop.
                more = GetIntData();
            }
        } else {
            lines.add(new String((byte[])thisData));
        }
        if (!lines.isEmpty())
        {   // if there are results
            // Copies the collected strings in the order received, so index 0 is the first block
            // from the peer.
            ret = new String[lines.size()];
            for (int i = 0; i < ret.length; i++)
            {
                ret[i] = (String) lines.removeFirst();
            }
        }
        return ret;
    }

    /**
     * Submit data to ISEE
     * @param propertyFile    data selection attributes
     * @param dataFile        data to submit -- only the data is kept. The file
     *                        name is not used
     * @param dataType        type of data selection attribute
     * @return status of data submission (success or failure)
     */
    public boolean submitData(Hashtable propertyFile,
                              byte[] dataFile,
                              String dataType)
    {
        // False is returned on failure, on exception, and whenever checkDataResponse skips reading
        // because m_debugLevel is 2.
        boolean ret=false;
        try
        {
            synchronized (this)
            {
                // Command code 1202 carries only properties, data type and data, with no
                // problem-area or description blocks. Unlike submitIncident, there is no m_testing
                // branch here.
                PckHdr cmdPck = new PckHdr(0, (short)1202,
                        (short)0, 4);
                SendPckHdr(cmdPck);
                sendString(buildPropString(propertyFile));
                sendString(dataType);
                SendByteData(dataFile, dataFile.length, true, true);
                
                // Reads the int status and any result blocks; see checkDataResponse for how an
                // empty success reply maps to true.
                ret = checkDataResponse("submitData");
            } // end synchronize
        } // end try
        catch (Exception e)
        {
            // The data type is included in the log line to tell submissions apart; the result
            // stays false.
            s_logger.log(Level.SEVERE, "Exception while submitting ISEE data: "+dataType, e);
        }
        return ret;
    }
    
    /**
     * Output the returned information from WCCProxy
     * @param deviceInfo
     * @param contactInfo
     */
    public void dumpEcho(boolean deviceInfo, boolean contactInfo)
    {
        // Reads back blocks that the peer returns in echo mode (after setDebug(2)). It reads
        // command, properties, optional device and contact blocks, then data, each through GetData
        // and printed as text. The two flags must match what the preceding submit actually sent;
        // otherwise later reads land on the wrong block. Each read is cast to byte[], so an int[]
        // payload raises ClassCastException, which is caught and printed.
        Object thisObject = null;
        try
        {
            System.out.println("======  Command ====  ");
            thisObject = GetData();
            System.out.println(new String((byte[]) thisObject));

            System.out.println("======  Properties ====  ");
            thisObject = GetData();
            System.out.println(new String((byte[]) thisObject));
            
            if (deviceInfo) {
            	System.out.println("======  Device Information ====  ");
            	thisObject = GetData();
            	System.out.println(new String((byte[]) thisObject));
            }
            
            if (contactInfo) {
            	System.out.println("======  Contact Information ====  ");
            	thisObject = GetData();
            	System.out.println(new String((byte[]) thisObject));
            }

            System.out.println("======  Data ====  ");
            thisObject = GetData();
            System.out.println(new String((byte[]) thisObject));

        } // end try
        catch (Exception e)
        {
            // Errors go to standard error as a stack trace, not to the class logger.
            e.printStackTrace();
        } // end Exception
    }

    /**
     * This method sends a data to ISEE
     * @param propertyFile    data selection attributes
     * @param deviceInfo      xml devices element
     * @param contactInfo     xml contact element
     * @param dataFile        data to submit -- only the data is kept.
     * @param dataType        type of data selection attribute
     */

    public boolean submitProxiedData(Hashtable propertyFile,
                                          Hashtable deviceInfo,
                                          Hashtable contactInfo,
                                          byte[] dataFile,
                                          String dataType)
    {
        // True only when the command is sent and checkDataResponse accepts the reply; in test mode
        // sendProxiedCmd prints and returns false.
        boolean ret = false;
        String [] output = null;
        StringBuffer strBuf = null;

        try
        {
            synchronized (this)
            {
            	// Command code 1211, always with localTrack false, since this method takes no
            	// tracking argument.
            	ret = sendProxiedCmd((short)1211, 
            			propertyFile, deviceInfo, contactInfo, false, dataFile, dataType );
            	// The reply is read only when something was actually sent; otherwise there would
            	// be no status to read and the read could block.
            	if (ret)
            	{
                    // Data responses return a boolean rather than an incident number, unlike the
                    // other proxied submits.
                    ret = checkDataResponse("submitProxiedData");
            	}

            } // end synchronize
        } // end try
        catch (Exception e)
        {
	    // Any exception counts as a failed submission.
	    ret = false;
	    s_logger.log(Level.SEVERE, "Exception while submitting proxied ISEE data.", e);
	} // end Exception

        return ret;
    } // end submitProxiedData

    public String submitProxiedNewInstallation(Hashtable propertyFile,
    		Hashtable deviceInfo,
    		Hashtable contactInfo,
    		boolean localTrack,
    		byte[] dataFile,
    		String dataType)
    {
    	// Returns the incident number from the reply, or null if the command was not sent, the
    	// reply was rejected, or an exception occurred.
    	String ret=null;
    	String [] output = null;
    	StringBuffer strBuf = null;

    	try
    	{
    		// The test check happens here before sendProxiedCmd, so sendProxiedCmd's own test
    		// branch is never reached from this method.
    		if (!m_testing)
    		{
    			synchronized (this)
    			{
    				// Command code 1212 with the shared proxied block layout from sendProxiedCmd.
    				boolean stat = sendProxiedCmd((short)1212, 
    						propertyFile, deviceInfo, contactInfo, localTrack, dataFile, dataType );
    				if (stat)
    				{
    					// false selects the standard incident-number parser.
    					ret = checkIncidentResponse("submitProxiedNewInstallation", false);
    				}
    			}
    		} // else TEST mode
    		else
    		{
    			// Test output prints Device Info and Contact Info headings even when the tables
    			// are null; only the contents are skipped.
    			System.out.println("Submit ProxiedNewInstallation Incident TEST Mode");
    			System.out.println("======================== Properties =================");
    			System.out.println(buildPropString(propertyFile));
    			System.out.println("==================== Device Info ==============");
    			if (deviceInfo != null) {
    				System.out.println(buildPropString(deviceInfo));
    			}
    			System.out.println("==================== Contact Info ==============");
    			if (contactInfo != null) {
    				System.out.println(buildPropString(contactInfo));
    			}
    			System.out.println("==================== Local Track ==============");
    			System.out.println(localTrack);
    			System.out.println("======================= Data Type =================");
    			System.out.println(dataType);
    			System.out.println("======================= Data =================");
    			System.out.println(new String(dataFile));
    			System.out.println("======================= End of Data =================");
    		}
    	} // end try
    	catch (Exception e)
    	{
    		// Exceptions give null, the same as a rejected submission.
    		ret = null;
    		s_logger.log(Level.SEVERE, "Exception while submitting proxied ISEE new installation.", e);
    	} // end Exception

    	return ret;
    } // end submitProxiedNewInstallation

    public String submitProxiedEntitlementIncident(Hashtable propertyFile,
    		Hashtable deviceInfo,
    		Hashtable contactInfo,
    		boolean localTrack,
    		byte[] dataFile,
    		String dataType)
    {
    	// Same flow as submitProxiedNewInstallation but with command code 1213 and its own log
    	// text.
    	String ret=null;
    	String [] output = null;
    	StringBuffer strBuf = null;

    	try
    	{
    		if (!m_testing)
    		{
    			synchronized (this)
    			{
    				// Command code 1213; the block layout is shared with the other proxied
    				// submits.
    				boolean stat = sendProxiedCmd((short)1213,
    						propertyFile, deviceInfo, contactInfo, localTrack, dataFile, dataType );
    				if (stat)
    				{
    					// The response is parsed the same way as other incidents, returning the
    					// incident number or null.
    					ret = checkIncidentResponse("submitProxiedEntitlementIncident", false);
    				}
    			}
    		} // else TEST mode
    		else
    		{
    			// Prints the fields in send order without touching the connection.
    			System.out.println("Submit ProxiedEntitlement Incident TEST Mode");
    			System.out.println("======================== Properties =================");
    			System.out.println(buildPropString(propertyFile));
    			System.out.println("==================== Device Info ==============");
    			if (deviceInfo != null) {
    				System.out.println(buildPropString(deviceInfo));
    			}
    			System.out.println("==================== Contact Info ==============");
    			if (contactInfo != null) {
    				System.out.println(buildPropString(contactInfo));
    			}
    			System.out.println("==================== Local Track ==============");
    			System.out.println(localTrack);
    			System.out.println("======================= Data Type =================");
    			System.out.println(dataType);
    			System.out.println("======================= Data =================");
    			System.out.println(new String(dataFile));
    			System.out.println("======================= End of Data =================");
    		}
    	} // end try
    	catch (Exception e)
    	{
    		ret = null;
    		s_logger.log(Level.SEVERE, "Exception while submitting proxied ISEE Entitlement Incident.", e);
    	} // end Exception

    	return ret;
    } // end submitProxiedEntitlementIncident

    /**
     * Send the proxied command
     * @param cmd
     * @param propertyFile
     * @param deviceInfo
     * @param contactInfo
     * @param localTrack
     * @param dataFile
     * @param dataType
     * @return true if no errors
     * @throws PrivException
     */
	private boolean sendProxiedCmd(short cmd, Hashtable propertyFile,
			Hashtable deviceInfo, Hashtable contactInfo, boolean localTrack,
			byte[] dataFile, String dataType) throws PrivException {
		// Writes one proxied command and reports whether it was sent; it does not read the reply.
		// There are three outcomes: non-test with peer version at least 120 sends and returns
		// true; non-test with an older peer logs and returns false; test mode prints and returns
		// false.
		boolean ret = false;
		if (!m_testing && getPeerPIVersion() >= 120)
		{
            PckHdr cmdPck = new PckHdr(0, cmd,
					(short)0, 4);
			// Block order is properties, device info, contact info, data type, data, then an
			// optional tracking int; the peer reads them positionally.
			SendPckHdr(cmdPck);
			sendString(buildPropString(propertyFile));
			if (deviceInfo != null) {
				sendString(buildPropString(deviceInfo));
			} else {
				// An empty string stands in for a missing table, so the peer always receives the
				// same number of string blocks before the data type.
				sendString("");
			}
			if (contactInfo != null) {
				sendString(buildPropString(contactInfo));
			} else {
				sendString("");
			}
			sendString(dataType);
			SendByteData(dataFile, dataFile.length, true, true);
			// The tracking flag is appended only for peers at version 131 or later. Example: a
			// peer reporting 125 gets five blocks, while one reporting 131 gets six.
			if (getPeerPIVersion() >= 131) {
				int []track = new int[1];
				// The boolean is encoded as 1 or 0 in a one-element int array.
				track[0] = localTrack?1:0;
				SendIntData(track, 1, true, true);
			}
			// Reaching here means every block was written without exception.
			ret = true;
		} // else TEST mode
		else if (!m_testing){
			// peer version < 120
			ret = false;
			s_logger.severe("Cannot send ISEE Proxied commands to version "+getPeerPIVersion()+" WCCProxy.");
		} else {
		    // Only the heading depends on the command code; a value other than the three listed
		    // prints no heading.
		    switch (cmd) {
		        case 1211:
		            System.out.println("Submit Proxied Data TEST Mode");
		            break;
		        case 1212:
		            System.out.println("Submit Proxied New Installation TEST Mode");
		            break;
		        case 1213:
		            System.out.println("Submit Proxied Entitlement TEST Mode");
		            break;
		    }
			System.out.println("======================== Properties =================");
			System.out.println(buildPropString(propertyFile));
			// Unlike the contact section, the device table is printed without a heading of its
			// own.
			if (deviceInfo != null) {
				System.out.println(buildPropString(deviceInfo));
			}
			System.out.println("==================== Contact Info ==============");
			if (contactInfo != null) {
				System.out.println(buildPropString(contactInfo));
			}
			System.out.println("======================= Data Type =================");
			System.out.println(dataType);
			System.out.println("======================= Data =================");
			System.out.println(new String(dataFile));
			System.out.println("======================= End of Data =================");
		}
		return ret;
	}

    /**
     * This method sends an incident to ISEE
     * @param propertyFile        incident xml attributes
     * @param problemArea         incident xml element
     * @param problemDescription  incident xml element
     * @param deviceInfo          xml devices element
     * @param contactInfo         xml contact element
     * @param localTrack          flag
     * @param dataFile            data associated with the incident -- only
     *                            the data is kept. The file name is not used
     * @param dataType            type of data incident xml attribute
     */

    public String submitProxiedIncident(Hashtable propertyFile,
                                          String problemArea,
                                          String problemDescription,
                                          Hashtable deviceInfo,
                                          Hashtable contactInfo,
                                          boolean localTrack,
                                          byte[] dataFile,
                                          String dataType)
    {
        // Null is returned on failure, for peers older than 120, in test mode, and when echo
        // debugging skips the reply.
        String ret=null;
        String [] output = null;
        StringBuffer strBuf = null;



        try
        {
            // Version 120 is the minimum peer version for proxied commands here, matching
            // sendProxiedCmd.
            if (!m_testing && getPeerPIVersion() >= 120)
            {
                synchronized (this)
                {
                    // Command code 1210. In this layout the tracking int follows the contact block
                    // and comes before the data type, and it is sent for every peer at 120 or
                    // later, unlike sendProxiedCmd, where it is last and needs 131.
                    PckHdr cmdPck = new PckHdr(0,
                            (short)1210,
                            (short)0, 4);
                    SendPckHdr(cmdPck);
                    sendString(buildPropString(propertyFile));
                    sendString(removeControlChars(problemArea));
                    sendString(removeControlChars(problemDescription));
                    if (deviceInfo != null) {
                       sendString(buildPropString(deviceInfo));
                    }
                    else
                    {
                       // An empty string keeps the block count fixed when no device table is
                       // given.
                       sendString("");
                    }
                    if (contactInfo != null) {
                        sendString(buildPropString(contactInfo));
                    }
                    else
                    {
                        sendString("");
                    }
                    int []track = new int[1];
                    track[0] = localTrack?1:0;
                    // localTrack is sent as 1 or 0 in a one-element int array.
                    SendIntData(track, 1, true, true);

                    sendString(dataType);
                    SendByteData(dataFile, dataFile.length, true, true);
                    
                    // The reply goes through the standard incident parser, as with the other
                    // proxied incident submits.
                    ret = checkIncidentResponse("submitProxiedIncident", false);
                } // end synchronize
            } // else TEST mode
            else if (!m_testing){
                // peer version < 120
                ret = null;
                // The method returns null here without having sent anything.
                s_logger.severe("Cannot send ISEE Proxied commands to version "+getPeerPIVersion()+" WCCProxy.");
            } else {
                // Test output follows the same field order as the real send.
                System.out.println("Submit Proxied Incident TEST Mode");
                System.out.println("======================== Properties =================");
                System.out.println(buildPropString(propertyFile));
                System.out.println("======================== Problem Area =================");
                System.out.println(problemArea);
                System.out.println("==================== Problem Description ==============");
                System.out.println(problemDescription);
                System.out.println("==================== Device Info ==============");
                if (deviceInfo != null) {
                    System.out.println(buildPropString(deviceInfo));
                }
                System.out.println("==================== Contact Info ==============");
                if (contactInfo != null) {
                    System.out.println(buildPropString(contactInfo));
                }
                System.out.println("==================== Local Track ==============");
                System.out.println(localTrack);
                System.out.println("======================= Data Type =================");
                System.out.println(dataType);
                System.out.println("======================= Data =================");
                System.out.println(new String(dataFile));
                System.out.println("======================= End of Data =================");
            }
        } // end try
        catch (Exception e)
        {
            // The exception is logged with the problem description to identify which incident
            // failed.
            ret = null;
            s_logger.log(Level.SEVERE, "Exception while submitting ISEE incident: "+ problemDescription, e);
        } // end Exception
        return ret;
    } // end submitProxiedIncident

    /**
     * Get ISEE partner specific settings
     * @param key   key to the setting
     * @return  value of the key or null if not found
     */
    public String getPartnerValue(String key)
    {
        // Returns the first result string for the key, or null on any status other than 0, an
        // empty reply, or an exception.
        String ret=null;
        // Command code 1203. The header is built outside the lock because building it touches no
        // shared state.
        PckHdr cmdPck = new PckHdr(0, (short)1203,
                (short)0, 4);
        try
        {
            synchronized (this)
            {
                SendPckHdr(cmdPck);
                sendString(key);
                // The status int arrives before any result blocks, so it must be read first.
                int[] status = GetIntData();
                // On -1 the remaining blocks are still read with getResults, which keeps the
                // connection in step for the next command.
                if (status[0] == -1)
                {   // getPartnerValue failed
                    StringBuffer strBuf;
                    String [] output = getResults();
                    strBuf = new StringBuffer("ISEE getPartnerValue: failure status").append(endl);
                    strBuf.append("  Status: ").append(status[0]).append(endl);
                    strBuf.append("  Remote OS: ").append(getPeerOSVersion()).append(endl);
                    strBuf.append("  Error Msg: ").append(endl).append(responseToString(output));                    
                    s_logger.severe(strBuf.toString());
                } // end if -- getPartnerValue failed
                else if (status[0] == 0) {
                    // On status 0 only the first result string is used as the value; any further
                    // strings appear only in the INFO log.
                    String [] output = getResults();
                    if (output != null && output.length > 0) {
                        ret = output[0];
                        if (s_logger.isLoggable(Level.INFO))
                        {
                            StringBuffer strBuf = new StringBuffer("ISEE getPartnerValue:").append(endl);
                            strBuf.append("  Status: ").append(status[0]).append(endl);
                            strBuf.append("  Remote OS: ").append(getPeerOSVersion()).append(endl);
                            strBuf.append("  Response String: ").append(endl).append(responseToString(output));                    
                            s_logger.info(strBuf.toString());
                        } // end if
                    } else {
                        StringBuffer strBuf = new StringBuffer("ISEE getPartnerValue: null response from server").append(endl);
                        strBuf.append("  Remote OS: ").append(getPeerOSVersion()).append(endl);
                        s_logger.severe(strBuf.toString());
                    }
                } else {
                    StringBuffer strBuf;
                    // Unknown status values also consume the result blocks and include the key in
                    // the log.
                    String [] output = getResults();
                    strBuf = new StringBuffer("ISEE getPartnerValue: unexpected status for key=")
                            .append(key).append(endl);
                    strBuf.append("  Status: ").append(status[0]).append(endl);
                    strBuf.append("  Remote OS: ").append(getPeerOSVersion()).append(endl);
                    strBuf.append("  Response string: ").append(endl).append(responseToString(output));                    
                    s_logger.severe(strBuf.toString());
                }
            } // end synchronize
        } // end try
        catch (Exception e)
        {
            // The log text mentions a core value although this call reads a partner value.
            s_logger.log(Level.SEVERE, "Error getting ISEE Core Value: " + key, e);
        } // end catch
        return ret;
    } // end getPartnerValue

    public boolean replacePartnerValue(String key, String value)
    {
        // Returns true only on status 0; -1 and any other status give false.
        boolean ret=false;
        // Command code 1204 sends the key, then the value, as separate byte blocks.
        PckHdr cmdPck = new PckHdr(0, 
        		(short)1204, (short)0, 4);
        try
        {
            synchronized (this)
            {
                SendPckHdr(cmdPck);
                sendString(key);
                sendString(value);
                int[] status = GetIntData();
                if (status[0] == -1)
                {   // replacePartnerValue failed
                    // On -1 a single byte block with the error text is expected, rather than the
                    // multi-block form read by getResults.
                    byte[] msg = GetByteData();
                    String ErrMsg = new String (msg);
                    s_logger.severe("Error returned from ISEE: "+ErrMsg);
                    ret = false;
                }
                else   // replacePartnerValue did not report a failure
                {
                    // Status 0 means the value was replaced.
                    if (status[0] == 0)
                    {
                        ret = true;
                    }
                    else // if not error and not success
                    {
                    	ret = false;
                        // Positive and other non-(-1) codes are turned into text by
                        // reportGetSetError and logged at WARNING, which is a higher level than
                        // the INFO used by setPartnerValue.
                        reportGetSetError("replacePartnerValue( " +
                        		key + ", " + value + ")", status[0], Level.WARNING);
                    } // end if
                } // end if
            } // end synchronize
        } // end try
        catch (Exception e)
        {
            s_logger.log(Level.SEVERE, "Error getting ISEE Core Value: " + key, e);
        } // end catch
        return ret;
    } // end replacePartnerValue

    public boolean setPartnerValue(String key, String value)
    {
        // Same exchange as replacePartnerValue, using command code 1205.
        boolean ret=false;
        PckHdr cmdPck = new PckHdr(0, 
        		(short)1205, (short)0, 4);
        try
        {
            synchronized (this)
            {
                SendPckHdr(cmdPck);
                sendString(key);
                sendString(value);
                int[] status = GetIntData();
                // -1 carries one error-text block that must be read to keep the stream in step.
                if (status[0] == -1)
                {   // setPartnerValue failed
                    byte[] msg = GetByteData();
                    String ErrMsg = new String (msg);
                    s_logger.severe("Error returned from ISEE: "+ErrMsg);
                    ret = false;
                }
                else   // setPartnerValue did not report a failure
                {
                    if (status[0] == 0)
                    {
                        ret = true;
                    }
                    else // if not error and not success
                    {
                    	ret = false;
                        // Non-zero statuses are logged only at INFO, so a failure here may not
                        // appear at default logging levels.
                        reportGetSetError("setPartnerValue( " +
                        		key + ", " + value + ")", status[0], Level.INFO);
                    } // end if
                } // end if
            } // end synchronize
        } // end try
        catch (Exception e)
        {
            // Exceptions are logged and the result stays false.
            s_logger.log(Level.SEVERE, "Error getting ISEE Core Value: " + key, e);
        } // end catch
        return ret;
    } // end setPartnerValue

    /**
     * Get ISEE core settings
     * @param key   key to the setting
     * @return  value of the key or null if not found
     */
    public String getCoreValue(String key)
    {
        // Same status handling as getPartnerValue, using command code 1206; returns the first
        // result string or null.
        String ret=null;
        StringBuffer strBuf = null;
        PckHdr cmdPck = new PckHdr(0, (short)1206,
                (short)0, 4);
        try
        {
            synchronized (this)
            {
                SendPckHdr(cmdPck);
                sendString(key);
                // -1, 0 and any other status are all followed by result blocks, which getResults
                // consumes in each branch.
                int[] status = GetIntData();
                if (status[0] == -1)
                {   // getCoreValue failed
                    String [] output = getResults();
                    strBuf = new StringBuffer("ISEE getCoreValue: failure status").append(endl);
                    strBuf.append("  Status: ").append(status[0]).append(endl);
                    strBuf.append("  Remote OS: ").append(getPeerOSVersion()).append(endl);
                    strBuf.append("  Error Msg: ").append(endl).append(responseToString(output));    
                    s_logger.severe(strBuf.toString());
                } // end if -- getCoreValue failed
                else if (status[0] == 0) {
                    // The value is output[0]; the INFO log shows the full reply.
                    String [] output = getResults();
                    if (output != null && output.length > 0) {
                        ret = output[0];
                        if (s_logger.isLoggable(Level.INFO))
                        {
                            strBuf = new StringBuffer("ISEE getCoreValue:").append(endl);
                            strBuf.append("  Status: ").append(status[0]).append(endl);
                            strBuf.append("  Remote OS: ").append(getPeerOSVersion()).append(endl);
                            strBuf.append("  Response String: ").append(endl).append(responseToString(output));
                            s_logger.info(strBuf.toString());
                        } // end if
                    } else {
                        // Status 0 with no result strings is logged as an error and null is
                        // returned.
                        strBuf = new StringBuffer("ISEE getCoreValue: null response from server").append(endl);
                        strBuf.append("  Remote OS: ").append(getPeerOSVersion()).append(endl);
                        s_logger.severe(strBuf.toString());
                    }
                } else {
                    // Unexpected statuses still drain the reply so the next command starts
                    // cleanly.
                    String [] output = getResults();
                    strBuf = new StringBuffer("ISEE getCoreValue: unexpected status for key=").append(key).append(endl);
                    strBuf.append("  Status: ").append(status[0]).append(endl);
                    strBuf.append("  Remote OS: ").append(getPeerOSVersion()).append(endl);
                    strBuf.append("  Response string: ").append(endl).append(responseToString(output));    
                    s_logger.severe(strBuf.toString());
                }
            } // end synchronize
        } // end try
        catch (Exception e)
        {
            s_logger.log(Level.SEVERE, "Error getting ISEE Core Value for key="+key, e);
        } // end catch
        return ret;
    } // end getCoreValue

    /**
     * Sends one string as a single byte block. String.getBytes uses the platform default charset,
     * so non-ASCII text depends on the JVM's settings, and a null argument throws
     * NullPointerException.
     */
    private void sendString(String val) throws PrivException
    {
        byte [] tmp = val.getBytes();
        SendByteData(tmp, tmp.length, true, true);
    }

    public boolean replaceCoreValue(String key, String value)
    {
        // Command code 1207; same request and reply shape as replacePartnerValue.
        boolean ret=false;
        PckHdr cmdPck = new PckHdr(0,
        		(short)1207, (short)0, 4);
        try
        {
            synchronized (this)
            {
                SendPckHdr(cmdPck);
                sendString(key);
                sendString(value);
                int[] status = GetIntData();
                if (status[0] == -1)
                {   // replaceCoreValue failed
                    // On -1 a single error-text block follows.
                    byte[] msg = GetByteData();
                    String ErrMsg = new String (msg);
                    s_logger.severe("Error returned from ISEE: "+ErrMsg);
                    ret = false;
                }
                else   // replaceCoreValue did not report a failure
                {
                    if (status[0] == 0)
                    {
                        ret = true;
                    }
                    else // if not error and not success
                    {
                    	ret = false;
                        // Non-zero statuses are logged at INFO through reportGetSetError.
                        reportGetSetError("replaceCoreValue( " +
                        		key + ", " + value + ")", status[0], Level.INFO);
                    } // end if
                } // end if
            } // end synchronize
        } // end try
        catch (Exception e)
        {
            s_logger.log(Level.SEVERE, "Error getting ISEE Core Value: " + key, e);
        } // end catch
        return ret;
    } // end replaceCoreValue

    public boolean setCoreValue(String key, String value)
    {
        // Command code 1208; key then value, followed by the int status.
        boolean ret=false;
        PckHdr cmdPck = new PckHdr(0, 
        		(short)1208, (short)0, 4);
        try
        {
            synchronized (this)
            {
                SendPckHdr(cmdPck);
                sendString(key);
                sendString(value);
                int[] status = GetIntData();
                if (status[0] == -1)
                {   // setCoreValue failed
                    // The error block must be read even though only its text is logged.
                    byte[] msg = GetByteData();
                    String ErrMsg = new String (msg);
                    s_logger.severe("Error returned from ISEE: "+ErrMsg);
                    ret = false;
                }
                else   // setCoreValue did not report a failure
                {
                    if (status[0] == 0)
                    {
                        ret = true;
                    }
                    else // if not error and not success
                    {
                    	ret = false;
                        // Other statuses are mapped to a message and logged at INFO.
                        reportGetSetError("setCoreValue( " + 
                        		key + ", " + value + ")", status[0], Level.INFO);
                    } // end if
                } // end if
            } // end synchronize
        } // end try
        catch (Exception e)
        {
            s_logger.log(Level.SEVERE, "Error getting ISEE Core Value: " + key, e);
        } // end catch
        return ret;
    } // end setCoreValue

    /**
     * Turns a status code from a set or replace command into text and logs it at the caller's
     * level. Example: status 2 gives "key not found (usually from the -g option)". Any value
     * outside 0 to 6, including negatives, gives "Other error".
     */
    private void reportGetSetError(String meth, int status, Level sev)
    {
        String msg = null;
        switch (status)
        {
            case 0:
                msg = "command executed successfully";
                break;
            case 1:
                msg = "key already exists (usually from the -s option)";
                break;
            case 2:
                msg = "key not found (usually from the -g option)";
                break;
            case 3:
                msg = "illegal characters in key or value";
                break;
            case 4:
                msg = "Unable to read motprefs file";
                break;
            case 5:
                msg = "Unable to write to motprefs file";
                break;
            case 6:
                msg = "Unable to restart daemon";
                break;
            default:
                msg = "Other error";
                break;
        }
        // meth carries the key and value, so the log line shows exactly which setting failed.
        s_logger.log(sev, 
        		"Error from returned from ISSE " + meth + ": " + msg);
    }

    public void setDebug(int debugVal)
    {
        try
        {
            // Peers older than 120 do not get the command; the call only logs, and m_debugLevel is
            // left unchanged.
            if (getPeerPIVersion() >= 120)
            {
                synchronized (this)
                {
                    // Command code 1209, followed by one int holding the requested level.
                    PckHdr cmdPck = new PckHdr(0, 
                    		(short)1209,(short)0, 4);
                    SendPckHdr(cmdPck);
                    int[] debugArr = new int[1];
                    debugArr[0] = debugVal;
                    SendIntData(debugArr, 1, true, true);
                    
                    int[] status = GetIntData();
                    // The peer is expected to echo the requested level back; any other value is
                    // logged and the local level stays as it was.
                    if (status[0] != debugVal)
                    {
                    	s_logger.severe("Error status returned from ISEE::setDebug: " +
                    			status[0] + " != " + debugVal);
                    }
                    else
                    {
                    	// Only a confirmed level is stored, because checkIncidentResponse and
                    	// checkDataResponse skip reading replies when m_debugLevel is 2; storing
                    	// an unconfirmed 2 would leave reply blocks unread.
                    	m_debugLevel = debugVal;	// remember the new debug setting
                    }
                } // end synchronize
            }
            else
            { // peer version < 120
                s_logger.severe("Cannot send ISEE debug commands to version "+getPeerPIVersion()+" WCCProxy.");
            }
        } // end try
        catch (Exception e)
        {
            s_logger.log(Level.SEVERE, "Exception while changing ISEE debug level", e);
        } // end catch
    } // end setDebug

    /**
     * Thrown by main when -cmd is missing; its message lists the accepted commands and options.
     */
    static class UsageException extends Exception {
        private static final long serialVersionUID = 1L;

        public UsageException() {
            super("usage: " +
            "-cmd getcore|setcore|repcore|subinc|procinc|subdat|procdat|procnew|procent " +
            "[-node n] [-test] [-echo] [-dt type] [-notrack]"
            );
        }
    }

    /**
     * Command-line driver. It parses options, builds sample property, device and contact tables,
     * connects with getISEE, runs one command and closes. Exceptions, including UsageException,
     * are printed as stack traces rather than ending with a non-zero exit code.
     */
    public static void main(String[] args)
    {
        try
        {
            String cmd   = null;
            String node  = "testhost.example";
            int port = KDefPort7920;
            String dt    = "txt";
            boolean track = true;
            String incident = null;
            DefaultISEE test = null;
            boolean echo = false;
            // The timestamp is added to the description and data so each run submits distinct
            // content.
            String timestamp = DateFormat.getDateTimeInstance (
                                DateFormat.LONG, DateFormat.LONG).format(new Date());

            // Unknown arguments are ignored, and an option that needs a value is ignored when it
            // is the last argument.
            for(int i = 0; i<args.length; i++)
            {
                // Options that take values advance i past their argument so it is not parsed as
                // another option.
                if(args[i].equals("-cmd") && i+1<args.length)
                    cmd = args[++i];
                else if(args[i].equals("-node") && i+1<args.length)
                    node = args[++i];
                else if(args[i].equals("-test"))
                    port = 0;
                else if(args[i].equals("-echo"))
                    echo = true;
                else if(args[i].equals("-dt") && i+1<args.length)
                    dt = args[++i];
                else if(args[i].equals("-notrack"))
                    track = false;
            }

            Hashtable props = new Hashtable();
            props.put("business"       ,"TEST");
            props.put("eventGenerator" ,"WEBESISEETestCode");
            props.put("severity"       ,"informational");
            props.put("monitorName"    ,"WEBESISEETestCode");
            props.put("monitorVersion" ,"0.0");

            Hashtable dataProps = new Hashtable();
            dataProps.put("business"       ,"TEST");
            dataProps.put("eventGenerator" ,"WEBESISEETestCode");
            dataProps.put("severity"       ,"informational");
            dataProps.put("monitorName"    ,"WEBESISEETestCode");
            dataProps.put("monitorVersion" ,"0.0");
            dataProps.put("collectionDate" ,"1745132123");
            dataProps.put("configTypeCode" ,"200001");
            dataProps.put("incidentType"   ,"config");

            Hashtable dev = new Hashtable();
            dev.put("buildNo", "1892709");
            dev.put("deviceName","theDevice");
            dev.put("OS_Release","V1.0.0.1.4.199");

            Hashtable cont = new Hashtable();
            cont.put("firstName", "Test");
            cont.put("lastName", "User");
            cont.put("emailAddress", "test.user@example.com");
            cont.put("companyName", "ExampleCo");
            cont.put("officePhone", "555-0100");
            cont.put("street", "100 Example Street");
            cont.put("city", "Exampletown");
            cont.put("country", "US");

            String data = "Test data is current time: "+timestamp;

            if (cmd == null)
            {
                throw new UsageException();
            }

            // getISEE may return a LocalISEE; the cast to DefaultISEE then throws, and the catch
            // prints it.
            test = (DefaultISEE)getISEE(node, port);

            if (echo) {
                // Level 2 makes the response checks skip reading, so the blocks returned
                // afterwards are read by dumpEcho instead.
                test.setDebug(2);
            }

            if (cmd.equals("getcore")) {
                System.out.println("getcore results: "+test.getCoreValue("SystemHandle"));
            } else if (cmd.equals("setcore")) {
                System.out.println("getcore results: "+test.getCoreValue("SystemHandle"));
                System.out.println("setcore results: "+test.setCoreValue("SystemHandle","TestSystemHandle"));
                System.out.println("getcore results: "+test.getCoreValue("SystemHandle"));
                // A hexadecimal timestamp makes a key unlikely to exist already, to exercise
                // setting a new key.
                String key = Long.toHexString(System.currentTimeMillis());
                System.out.println("setcore " + key + " results:" + test.setCoreValue(key,"testvalue"));
            } else if (cmd.equals("repcore")) {
                System.out.println("getcore results    : "+test.getCoreValue("SystemHandle"));
                System.out.println("replacecore results: "+test.replaceCoreValue("SystemHandle","TestSystemHandle"));
                System.out.println("getcore results    : "+test.getCoreValue("SystemHandle"));            	
            } else if (cmd.equals("subinc")) {
                incident = test.submitIncident(props,
                                          "This is the Problem Area",
                                          "Problem Description is current time: "+timestamp,
                                          data.getBytes(),
                                          dt );
                if (!echo) {
                    System.out.println("submitIncident results ("+test.getPeerOSVersion()+"): "+incident);
                } else {
                    // The plain submitIncident sends no device or contact blocks, so both flags
                    // are false here.
                    test.dumpEcho(false, false);
                }
            } else if (cmd.equals("procinc")) {
                incident = test.submitProxiedIncident(
                                          props,
                                          "This is the Problem Area",
                                          "Problem Description is current time: "+timestamp,
                                          dev,
                                          cont,
                                          track,
                                          data.getBytes(),
                                          dt );
                if (!echo) {
                    System.out.println("submitProxiedIncident results ("+test.getPeerOSVersion()+"): "+incident);
                } else {
                    // Proxied commands always send device and contact blocks, possibly as empty
                    // strings, so both flags are true.
                    test.dumpEcho(true, true);
                }
            } else if (cmd.equals("subdat")) {
                boolean result = test.submitData(dataProps,
                                          data.getBytes(),
                                          "txt");
                if (!echo) {
                    System.out.println("submitData results ("+test.getPeerOSVersion()+"): "+result);
                } else {
                    // submitData sends no device or contact blocks, matching the false flags.
                    test.dumpEcho(false, false);
                }
            } else if (cmd.equals("procdat")) {
                boolean result = test.submitProxiedData(dataProps,
                                          dev,
                                          cont,
                                          data.getBytes(),
                                          dt );
                if (!echo) {
                    System.out.println("submitProxiedData results ("+test.getPeerOSVersion()+"): "+result);
                } else {
                    test.dumpEcho(true, true);
                }
            } else if (cmd.equals("procnew")) {
                incident = test.submitProxiedNewInstallation(
                		props,
                		dev,
                		cont,
                		track,
                		data.getBytes(),
                		dt );
                if (!echo) {
                    System.out.println("submitProxiedNewInstallation results ("+test.getPeerOSVersion()+"): "+incident);
                } else {
                    test.dumpEcho(true, true);
                }
            } else if (cmd.equals("procent")) {
            	incident = test.submitProxiedEntitlementIncident(
            			props,
            			dev,
            			cont,
            			track,
            			data.getBytes(),
            			dt );
            	if (!echo) {
            		System.out.println("submitProxiedEntitlementIncident results ("+test.getPeerOSVersion()+"): "+incident);
            	} else {
            		test.dumpEcho(true, true);
            	}
            }
            
            // Also reached when the command name is not recognised, in which case nothing is sent
            // before closing.
            test.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    } // end main

	/**
	 * This method checks to see if the other partner is v5 (or greater) version
	 * @return true if we are talking to a v5 proxy client
	 */
	public boolean isV5Client() {
		// Stays false for peers at 134 or lower and when an exception occurs.
		boolean ret = false;
        try
        {
            // The check is strictly greater than 134, so a peer reporting exactly 134 is not
            // queried.
            if (getPeerPIVersion() > 134)
            {
                synchronized (this)
                {
                    // Command code 1214 has no arguments; only a status int comes back.
                    PckHdr cmdPck = new PckHdr(0, (short)1214,
                            (short)0, 4);
                    SendPckHdr(cmdPck);
                    int[] status = GetIntData();

                    // A status of 0 means not a v5 client, and any other value, including -1,
                    // counts as v5.
                    if (status[0] == 0) {
                    	ret = false;
                    }  else {
                    	ret = true;
                    }
                } // end synchronize
            }
            else
            { // peer version <= 134
                s_logger.severe("Cannot send ISEE isV5Client commands to version "+getPeerPIVersion()+" WCCProxy.");
            }
        } // end try
        catch (Exception e)
        {
            s_logger.log(Level.SEVERE, "Exception while isV5Client", e);
        } // end catch
		return ret;
	}

	/**
	 * This method submits a new incident to the Partner client
	 * @param business
	 * @param problemArea
	 * @param description
	 * @param xmlFile
	 * @param data files  (byte[]s and corresponding Strings indicating the type
	 * @return the incident number
	 */
	public String submitIncidentExt(String business, String problemArea,
			String description, Document xmlFile, Object... dataFiles)
	{
		// dataFiles is a flat list of (byte[] contents, String type) pairs; for example, (bytesA,
		// "txt", bytesB, "xml") means two files.
		return submitExtended(false, business, problemArea, description, xmlFile, dataFiles);
	}

	/**
	 * This method submits an extended incident to the Partner Client
	 * @param proxied  true to send the proxied extended incident command
	 * @param business
	 * @param problemArea
	 * @param description
	 * @param xmlFile
	 * @param dataFiles
	 * @return the incident number
	 */
    private String submitExtended(boolean proxied, String business, String problemArea,
            String description, Document xmlFile,
            Object... dataFiles)
    {
        // Returns the incident number, or null when validation fails, the reply is rejected, or an
        // exception occurs.
        String ret=null;

        try
        {
            synchronized (this)
            {
            	// Validation runs before anything is written, so a malformed pair list sends
            	// nothing and leaves the connection in a clean state.
            	if (checkExtOptionalParams("submitIncidentExt",
					dataFiles)) {
            		// Command code 1216 for the proxied variant, otherwise 1215; the block layout
            		// is the same for both.
            		short cmd = proxied ? (short)1216 
            				: (short)1215;
            		PckHdr cmdPck = new PckHdr(0, 
            				cmd,
            				(short)0, 4);
            		SendPckHdr(cmdPck);
            		sendString(business);
            		sendString(removeControlChars(problemArea));
            		sendString(removeControlChars(description));
            		// JDOM's compact format keeps the XML document on one line in a single string
            		// block.
            		XMLOutputter formatter = new XMLOutputter(Format.getCompactFormat());
            		sendString(formatter.outputString(xmlFile));
            		// A varargs call with no extra arguments passes an empty array, not null, so a
            		// count of 0 is still sent. The count block is left out only when an explicit
            		// null array is passed.
            		if (dataFiles != null) {
            			if (dataFiles.length % 2 == 0) {
            				// The pair count comes first. Example: four arguments give a count of
            				// 2, followed by two type/data pairs.
            				SendIntData(new int[]{dataFiles.length/2}, 1, true, true);
            				for (int i = 0; i < dataFiles.length; i+=2) {
            					// Within each pair the type string is sent before the data bytes,
            					// which is the reverse of the argument order.
            					sendString((String)dataFiles[i+1]);
            					byte [] data = (byte[])dataFiles[i];
            					SendByteData(data, data.length, true, true);
            				}
            			} else {
            				// Checked already by checkExtOptionalParams, so an odd count cannot
            				// reach this point from submitExtended.
            				s_logger.severe("The datafiles to submitIncidentExt are incorrect.  Byte[] and String not matched.");
            			}
            		}
            		
            		// true selects extractIncidentNumberExt for the extended reply format.
            		ret = checkIncidentResponse("submitIncidentExt", true);
            	}
            } // end synchronize
        } // end try
        catch (Exception e)
        {
            // Exceptions, such as a failure to serialise the XML or a connection error, give null
            // after logging.
            ret = null;
            s_logger.log(Level.SEVERE, 
            		"Exception while submitting extended ISEE incident: "+ 
            		description, e);
        } // end Exception
        return ret;
    }

	/**
	 * This method checks the optional params to ensure it is in the correct form
	 * @param method
	 * @param dataFiles
	 * @return true if the parmas are OK
	 */
	private boolean checkExtOptionalParams(String method, Object [] dataFiles) {
		// Returns true for a null array or for a well-formed list of (byte[], String) pairs,
		// logging the reason on the first problem found. Example: (bytes, "txt", "oops", "xml")
		// fails at index 2 because "oops" is not a byte[].
		boolean ret = true;
		if (dataFiles != null) {
			// An odd length cannot form complete pairs.
			if (dataFiles.length % 2 != 0) {
				s_logger.severe("Optional Parameter count for "+method+" is incorrect: "+dataFiles.length);
				ret = false;
			} else {
				// The loop stops at the first bad element because ret is part of the loop
				// condition.
				for (int i = 0; ret && i < dataFiles.length; i+=2) {
					if (!(dataFiles[i] instanceof byte[])) {
						ret = false;
						s_logger.severe("Optional data file contents not byte[] for "+method+
								": "+dataFiles[i]);
					}
					// The type check is skipped once the contents check has already failed, so
					// only one problem is logged.
					if (ret && !(dataFiles[i+1] instanceof String)) {
						ret = false;
						s_logger.severe("Optional data file type not String for "+method+
							": "+dataFiles[i+1]);
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * This method submits an extended proxied incident to the proxied client
	 */
	public String submitProxiedIncidentExt(String business, String problemArea,
			String description, Document xmlFile,
			Object... dataFiles) {
		// Same as submitIncidentExt, but sends the proxied command code.
		return submitExtended(true, business, problemArea, description, xmlFile, dataFiles);
	}

	/**
	 * this method handles the express response for an incident
	 * @param command
	 * @param v5IseeClient if we are talking to V5 isee client
	 * @return incident number
	 * @throws PrivException
	 */
	protected String checkIncidentResponse(String command, boolean v5IseeClient) throws PrivException {
		// Reads the status and result blocks for an incident command and returns the incident
		// number. Statuses: -1 is a failure, -2 is logged at INFO, 0 is a success, and anything
		// else is unexpected. Null is returned in every case except a successful parse.
		String ret = null;
		String [] output = null;
		StringBuffer strBuf = null;
		
		// in echo debug mode no response is read here
		if (m_debugLevel == 2) {
			// Echo debugging returns before reading anything, leaving the peer's blocks for
			// dumpEcho.
			return null;
		}
		
        int[] status = GetIntData();
        if (status[0] == -1)
        {   
            // Every status branch calls getResults so the reply is fully consumed before the next
            // command.
            output = getResults();
            strBuf = new StringBuffer("ISEE " + command + 
            		" failure status:").append(endl);
            strBuf.append("  Remote OS: ").append(getPeerOSVersion()).append(endl);
            strBuf.append("  Error msg: ").append(responseToString(output));
            s_logger.severe(strBuf.toString());
        } // end Incident submission failed
        else if (status[0] == -2)
        {   // ISEE is not installed
            output = getResults();
            strBuf = new StringBuffer("ISEE " + command + " not Installed:").append(endl);
            strBuf.append("  Remote OS: ").append(getPeerOSVersion()).append(endl);
            strBuf.append("  Error msg: ").append(responseToString(output));
            // Logged at INFO rather than as an error; the result is still null.
            s_logger.info(strBuf.toString());
        } // end ISEE not installed
        else if (status[0] == 0) {
            output = getResults();
            if (output != null && output.length > 0) {
            	// The flag only chooses the parser; both receive the full array of result strings.
            	if (!v5IseeClient) {
            		ret = extractIncidentNumber(output);
            	} else {
            		ret = extractIncidentNumberExt(output);
            	}
                // A successful status with text that cannot be parsed is treated as an invalid
                // response.
                if (ret == null) {
                    strBuf = new StringBuffer("ISEE " + command + ": invalid response").
                                    append(endl);
                    strBuf.append("  Remote OS: ").append(getPeerOSVersion()).append(endl);
                    strBuf.append("  Response string: ").append(endl).append(responseToString(output));
                    s_logger.severe(strBuf.toString());
                } else if (s_logger.isLoggable(Level.INFO))
                {
                    strBuf = new StringBuffer("ISEE " + command + " response:").append(endl);
                    strBuf.append("  Remote OS: ").append(getPeerOSVersion()).append(endl);
                    strBuf.append("  Incident number: ").append(ret).append(endl);
                    strBuf.append("  Response string: ").append(endl).append(responseToString(output));
                    s_logger.info(strBuf.toString());
                } // end if
            } else {
                // Status 0 with no result blocks is logged as an error and null is returned.
                s_logger.severe("ISEE " + command + ": null response from server"+endl+
                		"  Remote OS: "+getPeerOSVersion());
            }
        } // end incident submitted successfully
        else // unknown error occurred
        {
            output = getResults();
            strBuf = new StringBuffer("ISEE " + command + ": unexpected status")
                            .append(endl);
            strBuf.append("  Status: ").append(status[0]).append(endl);
            strBuf.append("  Remote OS: ").append(getPeerOSVersion()).append(endl);
            strBuf.append("  Response string: ").append(endl).append(responseToString(output));
            s_logger.severe(strBuf.toString());
        } // end unknown error occurred
	
		return ret;
    }

	/**
	 * this method handles the express response for a data submission
	 * @param command
	 * @return true if no errors
	 * @throws PrivException
	 */
	protected boolean checkDataResponse(String command) throws PrivException {
		// Reads the reply to a data submission and returns true for an accepted response. Status
		// -1 and unknown statuses give false; status 0 gives true when no result text is returned,
		// otherwise whatever extractSubmitDataResponse decides.
		boolean ret = false;
		String [] output = null;
		StringBuffer strBuf = null;
		
		// in echo debug mode no response is read here
		if (m_debugLevel == 2) {
			// Echo debugging returns false without reading, leaving the blocks for dumpEcho.
			return false;
		}
		
        int[] status = GetIntData();
        if (status[0] == -1)
        {   // Data submission failed
            // The failure text is read so the connection stays in step, then it is logged.
            output = getResults();
            strBuf = new StringBuffer("ISEE " + command + ": failure status").append(endl);
            strBuf.append("  Remote OS: ").append(getPeerOSVersion()).append(endl);
            strBuf.append("  Error msg: ").append(responseToString(output));
            s_logger.severe(strBuf.toString());            
        }
        else if (status[0] == 0) {
        	// an empty response is a simple success
            output = getResults();
            if (output != null && output.length > 0) {
            	// The outcome of a non-empty success reply depends entirely on
            	// extractSubmitDataResponse.
            	ret = extractSubmitDataResponse(output);
            	if (!ret) {
            		strBuf = new StringBuffer("ISEE " + command + ": invalid response").append(endl);
            		strBuf.append("  Remote OS: ").append(getPeerOSVersion()).append(endl);
            		strBuf.append("  Response string: ").append(endl).append(responseToString(output));
            		s_logger.severe(strBuf.toString());
            	} else if (s_logger.isLoggable(Level.INFO)) 
            	{
            		// ret is already true on this branch; the INFO log only adds detail.
            		ret = true;
            		strBuf = new StringBuffer("ISEE " + command + " response:").append(endl);
            		strBuf.append("  Remote OS: ").append(getPeerOSVersion()).append(endl);
            		strBuf.append("  Response string: ").append(endl).append(responseToString(output));
            		s_logger.info(strBuf.toString());            	        		
            	}
            } else {
            	// A success status with no result blocks counts as accepted.
            	ret = true;
            }
        } // end data submitted successfully
        else // unknown error occurred
        {
            // Unknown statuses drain the reply and log the status code.
            output = getResults();
            strBuf = new StringBuffer("ISEE " + command + ": unexpected status").append(endl);
            strBuf.append("  Status: ").append(status[0]).append(endl);
            strBuf.append("  Remote OS: ").append(getPeerOSVersion()).append(endl);
            strBuf.append("  Response string: ").append(endl).append(responseToString(output));
            s_logger.severe(strBuf.toString());
        } // end unknown error occurred
	
		return ret;
	}
	
	public boolean isKeepTemp() {
		// Tests bit 0 of the debug level. Example: level 3 gives true, while level 2 (echo) gives
		// false.
		if ((m_debugLevel & 1) == 1) {
			return true;
		}
		return false;
	}

	public void setKeepTemp(boolean keepTemp) {
		// Sends 1 or 0 through setDebug, which replaces the whole level, so calling this also
		// clears echo level 2. The local level changes only if the peer confirms it.
		setDebug(keepTemp ? 1 : 0);  // only keepTemp is allowed
	}

	public static boolean isTryLocal() {
		// Read by getISEE before each lookup.
		return s_tryLocal;
	}

	public static void setTryLocal(boolean tryLocal) {
		// Affects only later getISEE calls; existing objects are unchanged.
		s_tryLocal = tryLocal;
	}

	public static boolean isUseV3() {
		// Checked by getISEE only after the node is found to be local.
		return s_useV3;
	}

	public static void setUseV3(boolean useV3) {
		// Affects which object later getISEE calls return for the local host.
		s_useV3 = useV3;
	}
} // end class DefaultISEE
