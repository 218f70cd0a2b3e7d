/*
 * Base for clients of proxy services; it creates connections by reflection and pools them per
 * resolved host name in a caller-supplied Hashtable, with a reference count. getAgent resolves the
 * node, reuses or creates a connection and increments m_refs. close(Hashtable) decrements the
 * count, and at zero removes the pool entry and, unless testing, sends Bye and closes the socket.
 * Both take the table's lock, so counting and removal can't interleave. A static mock, when set,
 * is returned by getAgent in place of any connection.
 */
package com.hp.svctools.WCCProxyClient;

import com.hp.svctools.LoggerRegistry;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WCCProxyAgent extends PrivInterface implements WCCServiceNumbers 
{	
    /**
     * Set only when the constructor receives a non-null node.
     */
    protected String m_node=null;

	public static final short KChildDone=	101;
	public static final short KGetAgents=	102;

	/**
	 * Returned by getAgent for every request while set, with no reference counted.
	 */
	protected static WCCProxyAgent s_mock = null;
	/**
	 * When true, close skips Bye and the socket close.
	 */
	protected boolean m_testing = false;
    
    /**
     * Number of getAgent callers currently sharing this connection.
     */
    protected int m_refs = 0;
    /**
     * Pool key: the resolved host name, set by createConnection on success and on the test path.
     */
    private String m_key = null;
	
	private static Logger s_logger = LoggerRegistry.getLogger(LoggerRegistry.WCCPROXY);

    
    /**
     * Needed by the port-0 test path, which instantiates subclasses through their no-argument
     * constructor.
     */
    protected WCCProxyAgent() {}
    
	// Query constructor...
	// this constructor is for clients that need access to a single WCCProxyService on a given machine.
    public WCCProxyAgent(int port, String node, int maxTry)
    {
        super(KConsumer, port, null, node, maxTry);
		if (node != null)
		{
			m_node=node;
		}
       
    }

    public WCCProxyAgent(int port, String node)
    {
    	super(KConsumer, port, null, node);
		if (node != null)
			m_node=node;
    }

	// Service constructor... do not let clients make this...
    protected WCCProxyAgent(Socket sock)
    {
        // Service side: wraps an already accepted socket as the KSource end.
        super(KSource, KDefPort7920, sock, "localhost");
    }
    
    /**
     * Returns element 0 of the next packet's int data, or -1 when no packet arrives, the buffer is
     * null or anything throws.
     */
    protected int getAgentPort()
    {
    	int rval = -1;
    	try
    	{
	        if (GetPckAndIntData() && m_ribuf != null)
	        {
	            rval = m_ribuf[0];
	        }
    	} catch (Exception e)
    	{
    		System.out.println(e.toString());
    	}
    	return rval;
    }
        
    
    protected static WCCProxyAgent getAgent( Class theClass, short serviceNum, String node, int port, Hashtable clients,
    								int minVer, int maxTry)
    {
        WCCProxyAgent ret=null;
        
        if (s_mock != null) return s_mock;
        
        try
        {
        	InetAddress ia = null;
        	try{
        		ia = InetAddress.getByName(node);
        	} catch (UnknownHostException uhe){
        		s_logger.log(Level.SEVERE, "WCCProxyAgent:  UnknownHostException.", uhe);
        		throw uhe;
        	}
   
        	// Keyed by ia.getHostName(), not by the raw node text.
        	String key = ia.getHostName();
        	
        	if (clients != null){
            	// Lookup, creation and table insertion happen under the table's lock; a connection
            	// already pooled for the key is shared. Only pooled connections with a socket (not
            	// the port-0 test instance) get the 60*60*1000 = 3,600,000 ms (one hour) receive
            	// timeout.
            	synchronized(clients){
            		ret = (WCCProxyAgent) clients.get(key);
            		if (ret == null)
            			ret = createConnection(theClass, key, port, serviceNum, clients, minVer, maxTry);
            		if (ret != null && ret.m_cs != null)
            			ret.setCSRcvTimeout(60*60*1000);
            		// Counted under the lock that close takes, so a close of the last other
            		// reference can't drop the entry between the lookup and the count.
            		if (ret != null) ret.m_refs++; 
            	}          		
        	} else {
       			// Without a table, each call makes a fresh connection with its own count.
       			ret = createConnection(theClass, key, port, serviceNum, clients, minVer, maxTry);
        		if (ret != null) ret.m_refs++; 
        	}
        	
        } catch (Exception e)
        {
        	// Every failure yields null, logged rather than thrown.
        	ret = null;
            s_logger.log(Level.SEVERE, "Error obtaining a connection to WCCProxy Agent "+serviceNum+" to node " + node, e);
        }
        return ret;
    }
    
    @SuppressWarnings("unchecked")
	private static WCCProxyAgent createConnection(Class theClass, String key, int port, short serviceNum, Hashtable clients, int minVer, int maxTry)
        throws PrivException, SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
    	WCCProxyAgent ret;
    	// getConstructor finds only public constructors, so each subclass must publicly declare
    	// (String host, int port, int maxTry).
    	if (port != 0){
    		Class[] sig = {String.class,int.class,int.class};   		
    		Constructor theConst = theClass.getConstructor(sig);
            Object[] args = {key, port, maxTry};
            WCCProxyAgent defRet = (WCCProxyAgent) theConst.newInstance(args);
            ret = defRet;
            if (defRet.isHandshakeOK() && defRet.IsConnected())
            {
            	synchronized(ret){
	                // A peer older than minVer is sent a header with command 1000 and closed, so
	                // getAgent returns null.
	                if (defRet.getPeerPIVersion() >= minVer)
	                {
	                    PckHdr ph = new PckHdr(4, serviceNum, (short)0, 4);
	                    defRet.SendPckHdr(ph);
	                    // The key is set and the entry pooled before serverHandshake. If the
	                    // handshake fails, the entry is removed and the connection closed before
	                    // the exception propagates.
	                    defRet.m_key = key;
	                    if (clients != null){
	                    	clients.put(key, ret);
	                    }
	
	                    try
	                    {
	                        defRet.serverHandshake(defRet);
	                    }
	                    catch (PrivException pe)
	                    {
	                        if (clients != null)
	                            clients.remove(key);
	                        defRet.close();
	                        throw pe;
	                    }
	                }
	                else
	                {
	                    PckHdr ph = new PckHdr(4, (short)1000, (short)0, 4);
	                    defRet.SendPckHdr(ph);
	                    defRet.close();
	                    ret = null;
	                }
				}
            }
            else
            {
                if (defRet.m_cs != null)
                    defRet.close();
                ret = null;
            }
 
    	} else{	// test connection (use loopback link).
    		// Port 0 builds a socketless instance with the no-argument constructor and pools it
    		// without a handshake.
    		ret = (WCCProxyAgent) theClass.newInstance();
    		ret.m_key = key;
            if (clients != null){
            	clients.put(key, ret);
            }
    	}
    	return ret;
    }

    public void close(Hashtable clients)
    {
    	synchronized(clients){
    		m_refs--;
    		// "<= 0" also covers a close with no matching getAgent: a count of 0 drops to -1 and
    		// still releases.
    		if (m_refs <= 0){
		        if (clients != null && m_key != null){
		        	clients.remove(m_key);
		        }
		        if (!m_testing){
			        try 
			        {
			            // A Bye failure is only logged, and the socket is still closed.
			            SendBye();
			        } catch (Exception e) 
			        {
			            s_logger.log(Level.SEVERE, "Error Closing "+getClass().getName()+" Agent connection for "+m_key, e);
			        }
			        
			        super.close();
		        }
    		}
    	}
    }
    
    /** entry point to test this class */
    public abstract boolean unitTest( String[] Args);
    
	public static WCCProxyAgent getMock()
	{
		return s_mock;
	}

	/**
	 * Affects every later getAgent call in this JVM until it is reset to null.
	 */
	public static void setMock(WCCProxyAgent mock)
	{
		s_mock = mock;
	}
}
