/*
 * Connects to a trap-forwarding agent over the PrivInterface packet protocol and turns each trap
 * it sends into an SnmpV1Trap. The getSNMPPrivInterface factories resolve the node, check the
 * handshake, send a header carrying service number 1300 and finish with serverHandshake. Callers
 * then send the start-listening command, block in waitForTrap, and send the release-listener
 * command before Bye and close, as main does. waitForTrap reads a fixed sequence of int and byte
 * fields whose layout depends on the peer's protocol version. It feeds each varbind text through
 * the small character parser at the end of the file. That parser keeps its reader, its
 * one-character lookahead and its result array in instance fields, so one instance parses one
 * stream at a time.
 */
package com.hp.svctools.WCCProxyClient;

import com.hp.svctools.LoggerRegistry;
import com.ireasoning.protocol.snmp.MibUtil;
import com.ireasoning.protocol.snmp.NameValue;
import com.ireasoning.protocol.snmp.SnmpCounter32;
import com.ireasoning.protocol.snmp.SnmpCounter64;
import com.ireasoning.protocol.snmp.SnmpDataType;
import com.ireasoning.protocol.snmp.SnmpGauge32;
import com.ireasoning.protocol.snmp.SnmpInt;
import com.ireasoning.protocol.snmp.SnmpIpAddress;
import com.ireasoning.protocol.snmp.SnmpOID;
import com.ireasoning.protocol.snmp.SnmpOctetString;
import com.ireasoning.protocol.snmp.SnmpTimeTicks;
import com.ireasoning.protocol.snmp.SnmpUInt;
import com.ireasoning.protocol.snmp.SnmpV1Trap;
import com.ireasoning.protocol.snmp.SnmpVarBind;
import com.ireasoning.protocol.snmp.SnmpVarBindList;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SNMPPrivInterface extends PrivInterface implements WCCServiceNumbers{
	private static Logger s_logger = LoggerRegistry.getLogger(LoggerRegistry.SNMP);
	
 	/* command integer  */
    public static final short KstartListening = 	1301;
    public static final short KreleaseListener = 	1302;
    public static final short KtrapData = 			1303;
    
    /**
     * Parser state: the reader being consumed and the lookahead character, which is -1 once the
     * reader is exhausted.
     */
    private Reader _stream;
    private int _nextCharacter;
    public String oid;
    public String type;
    public String value;
    /**
     * Result buffer reused by every parse: [0] holds the OID text, [1] the type name and [2] the
     * value. Each parseOID call overwrites it and returns this same array.
     */
    public String[] oidArray = new String[3];
    
    /**
     * Runs once when the class loads, so the MibUtil lookups and translations below have the
     * MIB-II definitions available.
     */
    static 
    {
    	MibUtil.loadMib2();
    }

	/**
	 * 
	 * @param ics
	 * @param args, args contains agentName, e.g. node name or ip.
	 */
    protected SNMPPrivInterface(short PI, int port, Socket ics, String[] args)
    {
        // c_PI is the connection mode, 1 = listen mode, 2 = initiative mode.
        // make the last argument false because agents do not use secret.
        super(PI, port, ics, args[0], KmaxTry, false);
    }
    
    /**
     * Connects to the default port on this machine's host name. Returns null if the local host
     * can't be resolved or the connection fails.
     */
    public static SNMPPrivInterface getSNMPPrivInterface()
    {
        java.net.InetAddress localhost = null;
        SNMPPrivInterface ret = null;
    	try{
    		localhost = java.net.InetAddress.getLocalHost();
    	} catch (Exception e){
            s_logger.log(Level.SEVERE, "Could not get local host name", e);    		
        }
        
    	if (localhost != null){
    	    ret = SNMPPrivInterface.getSNMPPrivInterface(localhost.getHostName(), KDefPort7920, PrivInterface.KmaxTry);
    	}
    	return ret;
    }
    
    /**
     * These overloads fill in the default port and retry count and delegate to the full factory.
     */
    public static SNMPPrivInterface getSNMPPrivInterface(String node)
    {
        return SNMPPrivInterface.getSNMPPrivInterface(node, KDefPort7920, PrivInterface.KmaxTry);
    }

    public static SNMPPrivInterface getSNMPPrivInterface(String node, int port)
    {
        return SNMPPrivInterface.getSNMPPrivInterface(node, port, PrivInterface.KmaxTry);
    }
    
    /**
     * The node is resolved first so that an unknown host fails before any connection attempt: the
     * exception is logged, rethrown, caught below, and the result is null.
     */
    public static SNMPPrivInterface getSNMPPrivInterface(String node, int port, int maxTry)
    {
        SNMPPrivInterface ret = null;
        try
        {
        	InetAddress ia = null;
        	try{
        		ia = InetAddress.getByName(node);
        	} catch (UnknownHostException uhe){
        		s_logger.log(Level.SEVERE, "SNMPPrivInterface:  UnknownHostException.", uhe);
        		throw uhe;
        	}
     
            String args[] = new String[1];
            args[0] = node;
            ret = new SNMPPrivInterface(KConsumer, port, null, args);
            if (ret.isHandshakeOK() && ret.IsConnected())
            {
                // Service request header; 1300 is the same service number WCCAgent sends when it
                // asks the proxy for an agent port.
                PckHdr ph = new PckHdr(4, (short)1300, (short)0, 4);
                ret.SendPckHdr(ph);
                ret.serverHandshake(ret);
            }
            else
            {
                // A failed handshake or a lost connection yields null, after closing any socket
                // that was opened.
                if (ret.m_cs != null)
                    ret.close();
                ret = null;
            }
        }
        catch (Exception e)
        {
        	// Any failure, including one from SendPckHdr or serverHandshake, closes a partly made
        	// connection and returns null instead of an exception.
        	if (ret != null)
        		ret.close();
        	ret = null;
            s_logger.log(Level.SEVERE, "Error obtaining a connection to SNMPPrivInterface Source Agent to node " + node, e);
        }
        return ret;
    }

    public boolean unitTest(String[] Args)
    {
        return true;
    }

    public void sendStartListening()
    {
        // Errors are only logged, so the caller can't tell whether the command reached the peer.
        PckHdr cmdPck = new PckHdr(0, KstartListening, (short)0, 4);
        try
        {
            SendPckHdr(cmdPck);
        }
        catch (Exception e)
        {
        	s_logger.log(Level.SEVERE, "Error", e);
        }
    }

    public void sendStopListening()
    {
        PckHdr cmdPck = new PckHdr(0, KreleaseListener, (short)0, 4);
        try
        {
            SendPckHdr(cmdPck);
        }
        catch (Exception e)
        {
        	s_logger.log(Level.SEVERE, "Error", e);
        }        
    }

    /** wait for a trap to arrive, this may block for a long time off. */
    public SnmpV1Trap waitForTrap() throws java.io.IOException
    {
    
        SnmpV1Trap newTrap = null;
    	try{
            // The version is read first because peers at version 140 or newer insert a source-IP
            // field and a community field that older peers omit.
            int peerVersion = getPeerPIVersion(); 
    		m_rph = this.getHeaderPck();
            if (m_rph != null)
			{
				// Bye and Shutdown carry no trap, so they break out and the method returns null.
				// Any other command is parsed as a trap.
				switch (m_rph.m_Cmd)
				{
                    case KBye:
                        break;
                    case KShutdown:
                        break;

                    default:

						// AgentIPName
                        int[] more = this.GetIntData();
                        // Each field is preceded by an int read whose content is discarded, except
                        // where element 0 flags another varbind. The agent host name read here is
                        // discarded.
                        String tmp = new String(this.GetByteData());   // never mind.
						
                        // agentIP address
						more = this.GetIntData();
                        String agentIpVar = new String(this.GetByteData());

						// source system ip address
						more = this.GetIntData();
                        String sourceIpVar = null;
                        // Only newer peers send the source IP. It is used below to replace a
                        // loopback agent address.
                        if(peerVersion >= 140)
						{
                           sourceIpVar = new String(this.GetByteData());
						   more = this.GetIntData();
                        }

						// enterprise OID
						String enterpriseVar = new String(this.GetByteData());
						// The enterprise string is resolved through the loaded MIB and becomes the
						// trap's enterprise OID.
						SnmpOID enterpriseOID = MibUtil.lookupOID(enterpriseVar);
						
						
                        // GenericID
						more = this.GetIntData();
                        int[] data = this.GetIntData();
                        // The generic and the specific trap numbers are each the first element of
                        // their own int array.
                        int genericVar = data[0];
						
						// specific ID
						more = this.GetIntData();
						data = this.GetIntData();
						int specificVar = data[0];
						
						// community name
						String community = null;
                        more = this.GetIntData();
                        if(peerVersion >= 140)
                        {
							community = new String(this.GetByteData());
						   more = this.GetIntData();
						}
						
						// timestamp
						data = this.GetIntData();
						// The int timestamp is widened to long for setTimestamp.
						long timestampVar = (long) data[0];

						// Element 0 of this array starts the loop: 1 means a varbind follows, and
						// any other value means none.
						more = this.GetIntData();              

						// loop here until the behemouth is unwrapped.
						int index = 0;
						Vector vars = new Vector();
                        String[] trapVars = new String[10];
                        
                        while(more[0] == 1)
                        {
                            // The array grows by doubling: the 11th varbind copies the array into
                            // 20 slots, and the 21st into 40.
                            if (index == trapVars.length)
                                trapVars = java.util.Arrays.copyOf(trapVars, index * 2);
                            // The appended newline ends the value field when parseOID reads up to
                            // '\n'.
                            trapVars[index] = new String(this.GetByteData()) + "\n";
                            vars.addElement(trapVars[index]);
                            index++;
                            more = this.GetIntData();
                        }
                        newTrap = new SnmpV1Trap(enterpriseOID);
                        newTrap.setIpAddress(agentIpVar);

                        // If the agent running on SIM system, the trap was
                        // redirect to localhost, and therefore the agent IP in
                        // the trap is 127.0.0.1, we should change it to thr 
                        // real external ip of the SIM system.
                        if(sourceIpVar != null && "127.0.0.1".equals(agentIpVar))
                                newTrap.setIpAddress(sourceIpVar);

                        if(community != null)
                                newTrap.setCommunity(community);
                        newTrap.setGeneric(genericVar);
                        newTrap.setSpecific(specificVar);
                                                
                        newTrap.setTimestamp(timestampVar);
						SnmpVarBindList _vblist = new SnmpVarBindList();
						SnmpDataType t = null;
                        
                        //Parse trap varbind(s) one by one
                        for(int i=0; i<index; i++)
                        {
								// Each text has the form oid=TYPE:value. For example,
								// "1.3.6.1.2.1.1.3.0=TIMETICKS:1234\n" splits into OID
								// 1.3.6.1.2.1.1.3.0, type TIMETICKS and value 1234.
								Reader _reader = new StringReader(trapVars[i]);
								String[] varbind = OIDStringParser(_reader);
								// Copied out at once, because the next parse overwrites the shared
								// array.
								String oid = varbind[0];     //oid
								String type = varbind[1];    //type
								String value = varbind[2];   //value
				
								SnmpOID _oid = MibUtil.lookupOID(oid);
								
								// Type names must match exactly and are case-sensitive. An unknown
								// type throws a RuntimeException, and a bad number throws
								// NumberFormatException; neither is a PrivException, so both
								// escape this method.
								if( type.equals("INTEGER")) 
								{
										t = new SnmpInt(Integer.parseInt(value));
								}
								else if( type.equals("COUNTER32"))
								{
										t = new SnmpCounter32(Long.parseLong(value));
								}
								else if( type.equals("COUNTER64"))
								{
										// Built from a long, so a counter above Long.MAX_VALUE
										// fails in parseLong.
										t = new SnmpCounter64(Long.parseLong(value));
								}
								else if( type.equals("GAUGE32"))
								{
										t = new SnmpGauge32(Long.parseLong(value));
								}
								else if( type.equals("UNSIGNED32"))
								{
										t = new SnmpUInt(Long.parseLong(value));
								}
								else if( type.equals("TIMETICKS"))
								{
										t = new SnmpTimeTicks(Long.parseLong(value));
								}
								else if( type.equals("IPADDRESS"))
								{
										t = new SnmpIpAddress(value);
								}
								else if( type.equals("OBJECTIDENTIFIER"))
								{
										t = new SnmpOID(value);
								} 
								else if( type.equals("OCTETSTRING"))
								{
										t = new SnmpOctetString(value);
								}
								else
								{
										throw new RuntimeException("Unknown data type");                    
								}
								
								//add this var bind to varbind list
								SnmpVarBind _vb = new SnmpVarBind(_oid, t);
								_vblist.add(_vb);

                        }
                        newTrap.setVarBinds(_vblist);
						return newTrap;
				}
			}
		} catch(PrivException pe){
            // A PrivException whose message mentions java.net.SocketException is rethrown as
            // SocketException, an IOException, so callers see a dropped link. Other PrivExceptions
            // are printed, and the result is whatever was built so far, normally null.
            if (pe.getMessage().indexOf("java.net.SocketException") > -1)
                throw new SocketException(pe.getMessage());
            pe.printStackTrace();
        }
		return newTrap;
    }

    /**
     * Prints each varbind as a MIB name and value when MibUtil.translate finds one, or else as the
     * raw OID and value.
     */
    private void printVarBinds(SnmpVarBind[] vbs) {
        for (int i = 0; i < vbs.length; i++) {
            SnmpVarBind vb = vbs[i];
        	NameValue nv = MibUtil.translate(vb.getName(), vb.getValue().toString(), false);
            if (nv != null)
                System.out.println(nv.getName()+": "+nv.getValue());
            else
                System.out.println(vb.getName()+": "+vb.getValue());
        }
        System.out.println();
    }

    /**
     * Manual exercise against the local host: connect, start listening, block for one trap, stop,
     * send Bye, close.
     */
    public static void main(String[] args)
    {
        try
        {
        	SNMPPrivInterface test = SNMPPrivInterface.getSNMPPrivInterface();
            test.sendStartListening();
            test.waitForTrap();
            test.sendStopListening();
            test.SendBye();
            test.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
	
    /** Parser part **/
    public String[] OIDStringParser(Reader stream) throws IOException {
    // Parses until the reader is exhausted. With several lines of input, only the last line's
    // fields remain in the returned array.
    _stream = stream;
    // Primes the lookahead before any readUpTo call.
    _nextCharacter = stream.read();
    while (hasAnotherCharacter())  {
			parseOID();
    }
      return oidArray;
    }
   

    public String[] parseOID() throws IOException{
        // readUpTo consumes the boundary, so the input splits at the first '=', then at the next
        // ':', then at '\n'. A ':' inside the value is kept. A missing boundary leaves the rest of
        // the input in that field and empty strings in the later fields.
        String oid = readUpTo('=');
        String type = readUpTo(':');
        String value = readUpTo('\n');
        oidArray[0] = oid;
        oidArray[1] = type;
        oidArray[2] = value;
        return oidArray;
    }



    /////////////////////////////////////////////////////////
    // Private
    // ---------------------------------------------------------------
    private String readUpTo (char boundaryCharacter) throws IOException{
        // If the input ends before the boundary, returns whatever was read, possibly "".
        String word = "";
        
        while (hasAnotherCharacter()) {

            char character = readCharacter();
  
            if (character == boundaryCharacter) {
		return word;
            }
            word += character;
        }
        return word;
    }

  
  
    private boolean hasAnotherCharacter () {
        // Reader.read returns -1 at the end of the stream.
        if (_nextCharacter < 0) {
            return false;
        }
        return true;
    }
  
  
    private char readCharacter () throws IOException {
	// Callers check hasAnotherCharacter first, so this only throws if that order is broken.
	if (!hasAnotherCharacter ()) {
	    throw new IllegalStateException ("assertion failed");
	}

        char result = (char) _nextCharacter;
        // The current character is taken before the lookahead advances.
        _nextCharacter = _stream.read ();
        return result;
    }
}
