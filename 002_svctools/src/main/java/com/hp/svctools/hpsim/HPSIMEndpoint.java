/*
 * Wraps one SOAP client session with an HPSIM server, logging on with a private key file, a
 * certificate or a user name and password, then forwarding node, event, event type and command
 * calls. Endpoints share a static table of connections keyed by "host:port". Each connection keeps
 * its own table of logon tokens keyed by the credential bytes, so endpoints that use the same
 * host, port and credential share one server token, counted by reference. Every public operation
 * first calls logon(), which reuses the cached token while the server still accepts it and logs on
 * again when it does not. Logoff decrements the shared count and ends the server session only when
 * the last endpoint releases it.
 */
package com.hp.svctools.hpsim;

import com.hp.mx.soap.v5_1.client.MxpiAttribute;
import com.hp.mx.soap.v5_1.client.MxpiCredential;
import com.hp.mx.soap.v5_1.client.MxpiEZNode;
import com.hp.mx.soap.v5_1.client.MxpiEvent;
import com.hp.mx.soap.v5_1.client.MxpiEventType;
import com.hp.mx.soap.v5_1.client.MxpiFilter;
import com.hp.mx.soap.v5_1.client.MxpiFilterOperation;
import com.hp.mx.soap.v5_1.client.MxpiFilterOperationEquals;
import com.hp.mx.soap.v5_1.client.MxpiGetNodesResults;
import com.hp.mx.soap.v5_1.client.MxpiMain;
import com.hp.mx.soap.v5_1.client.MxpiMainServiceLocator;
import com.hp.svctools.LoggerRegistry;
import com.hp.svctools.managedentities.HPSIMManagedEntity;
import com.hp.svctools.util.Networking;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.rpc.ServiceException;

public class HPSIMEndpoint
{
    /**
     * Default ports used to build the SOAP URL; getConnection falls back to the SSL port when
     * m_port is still zero.
     */
    private static final int HPSIMSSLPORT = 50001;
    private static final int HPSIMCERTPORT = 50002;
    /**
     * Logon modes stored in m_connectionType; logon() switches on them to pick the server call.
     */
    private static final int CERTCONNECTION = 1;
    private static final int RCONFIGCONNECTION = 2;
    private static final int UNPWCONNECTION = 3;

    /*
     * NOTE: EventStates - inProgress == 1 - active == 2 - completed == 3
     */
    public static final int INPROGRESSEVENTSTATE = 1;
    public static final int ACTIVEEVENTSTATE = 2;
    public static final int COMPLETEDEVENTSTATE = 3;

    /**
     * Shared by every endpoint and also used as the lock for logon, logoff and connect, so token
     * counting and token table changes happen one thread at a time across all instances.
     */
    private static final Hashtable<String, HPSIMConnection> s_hpsimConnections = new Hashtable<String, HPSIMConnection>();
    
    private static Logger s_logger = LoggerRegistry.getLogger(LoggerRegistry.HPSIM);
    private final MxpiMainServiceLocator m_mmsl = new MxpiMainServiceLocator();
    /**
     * Connection for this endpoint's host and port, taken from the shared table by init().
     */
    private HPSIMConnection m_connection = null;
    /**
     * Entry from the connection's token table that this endpoint holds a reference on; null means
     * no reference is held and the next logon() will look it up again.
     */
    private HPSIMLogonToken m_hpsimLogonToken = null;
    private int m_connectionType = 0;
    private MxpiMain m_mxpiMain = null;
    /**
     * Credential bytes that identify this endpoint's token inside the connection's token table;
     * for the key file mode they are also sent as the logon credential.
     */
    private ByteKey m_keyBytes = null;
    private String m_un = null;
    private String m_pw = null;
    private String m_hostfqdn = null;
    /**
     * Host name as given to the callback constructors; m_hostfqdn is derived from it and is the
     * part used in the connection key.
     */
    private String m_host = null;
    private File m_certFile = null;
    private File m_rconfig = null;
    private int m_port = 0;
    private HPSIMConnectedCallback m_callback = null;
    /**
     * Per endpoint flag; it becomes true after the first successful logon and controls whether the
     * callback runs and whether isConnected retries.
     */
    private boolean m_logonSuccess = false;
    /**
     * Static despite its prefix, so it reports whether any endpoint in the process has ever logged
     * on; the shown code only ever sets it to true.
     */
    private static boolean m_beenConnected = false;
    

    /**
     * Sets the global logger for HPSIM use.
     * @param logger This logger replaces the HPSIM logger.
     * If null, the HPSIM logger will remain the same.
     * @param handler This log handler is added as an additional log handler for
     * all HPSIM logging. If null, no handler will be added. 
     */
    public static void 
    setLogger(Logger logger, Handler handler)
    {
    	// A null logger keeps the current one, so a non-null handler is then added to the logger
    	// already in use.
    	if (logger != null)
    	{
    		HPSIMEndpoint.s_logger = logger;
    	}
    	if (handler != null)
    	{
    		s_logger.addHandler(handler);
    	}
    	
    	// The same arguments, including nulls, are passed on to the event and managed entity
    	// classes so that they log the same way.
    	HPSIMEventDelivery.setLogger(logger, handler);
    		HPSIMServiceEvent.setLogger(logger, handler);
    		HPSIMManagedEntity.setLogger(logger, handler);
    }

    /**
     * One server logon token plus the number of endpoints sharing it; m_count starts at 1 because
     * the endpoint that creates the entry already holds it.
     */
    private class HPSIMLogonToken 
    {
        int m_count = 1;
        String m_token = null;
        
        HPSIMLogonToken()
        {
        } 
        
        HPSIMLogonToken(String token)
        {
            this.m_token = token;
        } 
    }
    
    /**
     * Holds a SOAP stub for one host and port together with the tokens obtained through it; it
     * lives in s_hpsimConnections and outlives the endpoint that created it.
     */
    private class HPSIMConnection
    {
        private final Hashtable<ByteKey, HPSIMLogonToken> logonTokens = new Hashtable<ByteKey, HPSIMLogonToken>();
        MxpiMain mxpiMain = null;
            
        HPSIMConnection(MxpiMain main)
        {
            this.mxpiMain = main;
        }
    }
    
    /**
     * Wraps a byte array so that Hashtable lookups compare contents, not array identity; two
     * endpoints with identical credential bytes map to the same token.
     */
    private class ByteKey
    {
        byte[] m_key;
        int length;
        int hash = 0;
        
        
        ByteKey(byte[] key)
        {
            m_key = key;
            length = key.length;
        }

        /**
         * The hash is computed once and cached, with 0 meaning not yet computed; for the bytes {1,
         * 2} it is 7*0+1 = 1, then 7*1+2 = 9.
         */
        @Override
		public int hashCode()
        {
            if (hash == 0)
            {
                for (int i = 0; i < length; i++)
                {
                    hash = 7 * hash + m_key[i];
                }
            }
            return hash;
        }
        
        byte[] getKey()
        {
        	return m_key;
        }
        
        /**
         * Equal only when both keys have the same length and every byte matches.
         */
        @Override
		public boolean equals(Object anObject) 
        {
            if (this == anObject)
            {
                return true;
            }
            if (anObject instanceof ByteKey == false)
            {
                return false;
            }
            ByteKey bk = (ByteKey) anObject;
            if (length != bk.length)
            {
                return false;
            }
            for(int i = 0; i < length; i++)
            {
                if (m_key[i] != bk.m_key[i])
                {
                    return false;
                }
            }
            return true;
        }

    
    }
    
    /**
     * Returns the shared connection for the current host and port, creating it
     * (and fetching the HPSIM certificate into the truststore, if one was given)
     * if none exists or refresh is set.
     * @param refresh Force creation of a new connection
     * @return connection
     * @throws Exception
     */
    private HPSIMConnection getConnection(boolean refresh) throws Exception
    {
        String alias;
        // A null host makes the connection key use "localhost", while the certificate alias comes
        // from the local machine's canonical name.
        if (m_hostfqdn == null)
        {
            m_hostfqdn = "localhost";
            alias = InetAddress.getLocalHost().getCanonicalHostName();
            alias = Networking.parseHostName(alias);
        }
        else
        {
            alias = Networking.parseHostName(m_hostfqdn);
        }
        // An unset port falls back to the SSL port; for example, with no host and no port the key
        // becomes "localhost:50001".
        if (m_port == 0)
        {
            m_port = HPSIMSSLPORT;
        }
        String connectionKey = m_hostfqdn + ":" + m_port;
        HPSIMConnection hpsimConnection = s_hpsimConnections.get(connectionKey);
        MxpiMain mxpiMain = null;
        // A new stub is built only when no connection is cached for this key or refresh is set;
        // otherwise every endpoint for the same host and port reuses the cached stub.
        if (hpsimConnection == null || refresh)
        {
            s_logger.finest("Creating new hpsim connection " + connectionKey);
            mxpiMain = m_mmsl.getMxpiMain5_1(new URL("https://" + connectionKey + "/mxsoap/services/MxpiMain5_1"));
            if (mxpiMain == null)
            {
                throw new ServiceException();
            }
            hpsimConnection = new HPSIMConnection(mxpiMain);
            // The certificate import runs before the connection is cached, so if it throws, no
            // entry is added and the exception reaches the constructor.
            if (m_certFile != null)
                getCert(m_hostfqdn, alias, m_certFile, "changeit");
            // Replacing an entry on refresh discards the old connection together with its token
            // table.
            s_hpsimConnections.put(connectionKey, hpsimConnection);
        }
        // Clearing the held token forces the next logon() to look up the token table of the
        // connection just returned.
        m_hpsimLogonToken = null;
        return hpsimConnection;
    }
    
    /**
     * HPSIMEndpoint constructor
     * @param certFile Truststore containing HPSIM cert
     * @param host HPSIM host
     * @param port HPSIM port
     * @param un Username
     * @param pw Password
     * @throws Exception
     */
    private HPSIMEndpoint(File certFile, InetAddress host, int port, String un, String pw) 
        throws Exception
    {
        // Logs on with user name and password, and the key for sharing the token is the user name
        // and password concatenated.
        m_hostfqdn = host.getCanonicalHostName();
        m_port = port;
        m_un = un;
        m_pw = pw;
        m_certFile = certFile;
        
        init(UNPWCONNECTION, (un + pw).getBytes());
    }
    
    /**
     * HPSIMEndpoint constructor. Uses default HPSIM certificate port.
     * @param certFile Truststore containing HPSIM cert
     * @param host HPSIM host
     * @param un Username
     * @param pw Password
     * @throws Exception
     */
    public HPSIMEndpoint(File certFile, InetAddress host, String un, String pw) 
        throws Exception
    {
        // Passes the certificate port while still logging on with user name and password.
        this(certFile, host, HPSIMCERTPORT, un, pw);
    }
    
    /**
     * HPSIMEndpoint constructor. Uses default HPSIM HTTPS port.
     * Assumes localhost as HPSIM server.
     * @param certFile Truststore containing HPSIM cert
     * @param un Username
     * @param pw Password
     * @throws Exception
     */
    public HPSIMEndpoint(File certFile, String un, String pw) 
        throws Exception
    {
        // Targets the local machine on the SSL port, logging on with user name and password.
        m_hostfqdn = InetAddress.getLocalHost().getCanonicalHostName(); 
        m_un = un;
        m_pw = pw;
        m_certFile = certFile;
        m_port = HPSIMSSLPORT;
        init(UNPWCONNECTION, (un + pw).getBytes());
    }

    /**
     * The whole key file is read and used both as the token table key and as the credential for
     * logonAsRoot; any read or logon failure is thrown to the caller.
     */
    public HPSIMEndpoint(File certFile, File rconfig, String un) 
        throws Exception
    {
        m_hostfqdn = InetAddress.getLocalHost().getCanonicalHostName(); 
        m_port = HPSIMSSLPORT;
        m_un = un;
        m_certFile = certFile;
        m_rconfig = rconfig;
        
        // The file length is cast to int, so the file must fit in one array; readFully throws if
        // the file is shorter than the length read here.
        byte[] keyBytes = new byte[(int)rconfig.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(rconfig));
        try {
            in.readFully(keyBytes);
        } finally {
            in.close();
        }
        init(RCONFIGCONNECTION, keyBytes);
    }
    
    
    /**
     * Unlike the throwing constructors, this one never throws; logon failures are only logged, so
     * callers check isConnected() or wait for the callback.
     */
    public HPSIMEndpoint(File certFile, File rconfig, String host, String un, String pw, HPSIMConnectedCallback cb) 
    {
        m_certFile = certFile;
        m_rconfig = rconfig;
        m_callback = cb;
        m_host = host;
        m_un = un;
        m_pw = pw;
        // Tries the key file, then the certificate, then user name and password, stopping at the
        // first success.
        HPSIMConnect();
    }
    
    public HPSIMEndpoint(File certFile, File rconfig, String host, String un, String pw, HPSIMConnectedCallback cb, Logger logger, Handler handler) 
    {
        m_certFile = certFile;
        m_rconfig = rconfig;
        m_callback = cb;
        m_host = host;
        m_un = un;
        m_pw = pw;
        // The logger is installed before connecting so that the connection attempts log through
        // it.
        setLogger(logger, handler);
        HPSIMConnect();
    }
    
    private void
    HPSIMConnect()
    {
    	// Holding the shared lock makes the whole fallback sequence atomic with respect to logon
    	// and logoff by other endpoints.
    	synchronized(s_hpsimConnections)
    	{
    	
	        // The raw host name is used as given here; a null value becomes "localhost" inside
	        // getConnection.
	        m_hostfqdn = m_host;
			try {
				// Without a key file the first attempt is skipped by throwing straight into the
				// certificate attempt.
				if (m_rconfig == null)
					throw new Exception();
				
				s_logger.log(Level.INFO, "Attempt HPSIMLogon AsRoot ");
		        // The port must be set before init because getConnection builds the connection key
		        // from it.
		        m_port = HPSIMSSLPORT;
	            byte[] keyBytes = new byte[(int)m_rconfig.length()];
	            DataInputStream in = new DataInputStream(new FileInputStream(m_rconfig));
	            try {
	                in.readFully(keyBytes);
	            } finally {
	                in.close();
	            }
	            
	            if (s_logger.isLoggable(Level.FINEST))
	            {
	                s_logger.finest("HPSIM private key length = " + keyBytes.length);
	            }
	            
	            init(RCONFIGCONNECTION, keyBytes);
			} catch (Throwable e) {
				// Non-Exception throwables such as Errors are logged as SEVERE; ordinary failures
				// are expected during the fallback and are logged only at FINEST.
				if (e instanceof Exception == false)
					s_logger.log(Level.SEVERE,"HPSIM logon", e);
				else if (s_logger.isLoggable(Level.FINEST))
					s_logger.log(Level.FINEST,"HPSIM logon", e);
				
			    try {
					s_logger.log(Level.INFO, "Attempt HPSIMLogon cert ");
			    	// The certificate attempt resolves the host to its canonical name, falling
			    	// back to the local machine when no host was given.
			    	if (m_host != null)
			            m_hostfqdn = InetAddress.getByName(m_host).getCanonicalHostName();
			    	else
			    		m_hostfqdn = InetAddress.getLocalHost().getCanonicalHostName();
			    	m_port = HPSIMCERTPORT;
					// In this path the user name bytes are the token key, which differs from the
					// fixed key used by the InetAddress-only constructor.
					init(CERTCONNECTION, m_un.getBytes());
					
				} catch (Throwable ee) {
					if (ee instanceof Exception == false)
						s_logger.log(Level.SEVERE,"HPSIM logon", ee);
					else if (s_logger.isLoggable(Level.FINEST))
						s_logger.log(Level.FINEST,"HPSIM logon", ee);
					
					try {
						s_logger.log(Level.INFO, "Attempt HPSIMLogon user " + m_un);
				        // The last attempt goes back to the SSL port but keeps the host name
				        // resolved by the certificate attempt.
				        m_port = HPSIMSSLPORT;
						init(UNPWCONNECTION, (m_un + m_pw).getBytes());
						
					} catch (Throwable eee) {
						if (eee instanceof Exception == false)
							s_logger.log(Level.SEVERE, "HPSIM logon", eee);
						else if (s_logger.isLoggable(Level.FINEST))
							s_logger.log(Level.FINEST, "HPSIM logon", eee);
						
						// Reaching this point leaves m_logonSuccess false; a later isConnected()
						// call repeats the whole sequence.
						s_logger.log(Level.INFO, "HPSIMLogon failed");
					}
				}
			}
    	}
	        
	   
    }

    
    /**
     * Takes every connection parameter from the user object and delegates to the constructor that
     * does the fallback logon.
     */
    public HPSIMEndpoint(HPSIMUser hpsimUser, HPSIMConnectedCallback cb) 
    {
    	this(hpsimUser.m_certsFile, hpsimUser.m_HPSIMCert, hpsimUser.m_HPSIMHost, hpsimUser.m_u, hpsimUser.m_p, cb);
    	
     }
    
    public HPSIMEndpoint(HPSIMUser hpsimUser, HPSIMConnectedCallback cb, Logger logger, Handler handler) 
    {
    	this(hpsimUser.m_certsFile, hpsimUser.m_HPSIMCert, hpsimUser.m_HPSIMHost, hpsimUser.m_u, hpsimUser.m_p, cb, logger, handler);
    	
     }
    
    /**
     * This constructor logs on with the HPSIM certificate.
     * @param host HPSIM host. If null, uses local machine.
     * @param un Username
     * @throws Exception If host is null and exception occurs getting local machine name.
     */
    public HPSIMEndpoint(InetAddress host, String un)
    	throws Exception
    {
        // A null host means the local machine; the logon always uses the certificate port.
        if (host == null)
            host = InetAddress.getLocalHost();
        m_hostfqdn = host.getCanonicalHostName();
        
        m_port = HPSIMCERTPORT;
        m_un = un;
        // Every endpoint built this way uses the same fixed key bytes, so all such endpoints on
        // one host share a single token.
        init(CERTCONNECTION, "certificate".getBytes());
    }

    /**
     * The connection type and key must be set before logon(), which reads both; getConnection also
     * clears any held token, so calling init again does not release the old reference.
     */
    private void init(int connectionType, byte[] key) throws Exception
    {   
        this.m_connectionType = connectionType;   
        // Refresh is false, so an existing connection for the same host and port is reused.
        this.m_connection = getConnection(false);
        this.m_mxpiMain = m_connection.mxpiMain;
        // The wrapper is created after the connection because logon() uses it to find or create
        // the entry in that connection's token table.
        this.m_keyBytes = new ByteKey(key);
        logon();  
    }

    /** 
     * @return logonToken
     */
    private String logon() throws Exception
    {
        // Returns a token the server accepts, after logging on if needed, and throws when no logon
        // succeeds.
        String logonToken = null;
        
        synchronized(s_hpsimConnections)
        {	
	    	// A reference is taken only when this endpoint holds none, so repeated calls from one
	    	// endpoint do not raise the shared count.
	    	if (m_hpsimLogonToken == null)
	        {
	            s_logger.fine("Getting hpsim logontoken " + m_hostfqdn);
	            m_hpsimLogonToken = m_connection.logonTokens.get(m_keyBytes);
	
	            if (m_hpsimLogonToken != null)
	            {
	            	logonToken = m_hpsimLogonToken.m_token;
	                // An existing entry gains one more sharer; logoff() undoes this increment.
	                m_hpsimLogonToken.m_count++;
	            }
	            else
	            {
	                s_logger.fine("Creating new hpsim logontoken " + m_hostfqdn );         
	                // The new entry starts with count 1 and no token, so the check below logs on
	                // to fill it.
	                m_connection.logonTokens.put(m_keyBytes, m_hpsimLogonToken = new HPSIMLogonToken());
	            }
	        }
	        logonToken = m_hpsimLogonToken.m_token;
	
	        // Every call asks the server whether the cached token is still valid, so a token that
	        // expired on the server is replaced here without the caller noticing.
	        if (logonToken == null || m_mxpiMain.isValidLogonToken(logonToken) == false)
	        {
	            m_hpsimLogonToken.m_token = null;
	            
	            try
	            {
		            // An unknown connection type produces a null token, which is treated below as
		            // a failed logon.
		            switch (m_connectionType)
		            {
			            case CERTCONNECTION:
			            	s_logger.fine("hpsim logonAsRootWithCert " + m_hostfqdn);     
				            // Certificate logon sends no explicit credential; the server
				            // identifies the client from the connection.
				            logonToken = m_mxpiMain.logonAsRootWithCertificate(null);
			                break;
			                
			            case RCONFIGCONNECTION:
			            	s_logger.fine("hpsim logonAsRoot " + m_hostfqdn);     
				            // The key file contents are sent as the root credential, with an empty
				            // second argument.
				            logonToken = m_mxpiMain.logonAsRoot(m_keyBytes.getKey(), "");
				            s_logger.fine("hpsim logonAsRoot success" + m_hostfqdn);     
			                break;
			                
			            case UNPWCONNECTION:
			            	s_logger.fine("hpsim logon " + m_hostfqdn);     
			                logonToken = m_mxpiMain.logon(m_un, m_pw);
			                break;
		            
		            
		                default:
		                	logonToken = null;
		            }
	            }
	            catch(Exception e)
	            {
	                // Remote failures are swallowed here, and the null-token check below turns
	                // them into one uniform exception.
	                if (s_logger.isLoggable(Level.FINEST))
	                {
	                	s_logger.log(Level.SEVERE, "Logon failure", e);
	                }
	            }
	            
	            // An empty token counts as a failure just like null.
	            if (logonToken == null || logonToken.length() == 0)
	            {
	            	m_logonSuccess = false;
	            	// Releases the reference taken above, so a failed logon does not leave the
	            	// count raised or leave an entry in the token table.
	            	logoff();
	            	throw new Exception("HPSIMEndpoint logon failure");
	            }
	            // The token is stored in the shared entry, so other endpoints using the same key
	            // see it without logging on themselves.
	            m_hpsimLogonToken.m_token = logonToken;
	        }
	        
	        // The callback runs once per endpoint, on its first success, while the shared lock is
	        // still held.
	        if (m_logonSuccess == false)
	        {
	        	s_logger.info("HPSIMLogon Success");
	        	m_logonSuccess = true;
	        	m_beenConnected = true;
	        	if (m_callback != null)
	        	{
	        		m_callback.HPSIMConnected();
	        	}
	        }
        }
        
        return logonToken;
    }

    
    /**
     * Retries the full fallback logon until one succeeds; HPSIMConnect catches its own failures,
     * so the result is simply the flag.
     */
    public boolean isConnected()
    {
    	if (m_logonSuccess == false)
    	{
	    	try {
				HPSIMConnect();
			} catch (Exception e) { }
    	}
    	
    	return m_logonSuccess;
    }
   
    /**
     * Releases this endpoint's reference on the shared token; only the last holder logs off on the
     * server and removes the table entry.
     */
    public void logoff()
    {
        synchronized (s_hpsimConnections)
	    { 
	        try{
		        if (m_hpsimLogonToken != null)
		        {
		            synchronized (m_hpsimLogonToken)
		            {
		                String logonToken = m_hpsimLogonToken.m_token;
		                // The count is decremented before the comparison; for example, with two
		                // sharers the first logoff leaves 1 and keeps the session, and the second
		                // reaches 0.
		                if (--m_hpsimLogonToken.m_count <= 0)
		                {
		                    // The server is told to log off only when the token is still valid,
		                    // which avoids a remote call for a token that has already expired.
		                    if (logonToken != null && m_mxpiMain.isValidLogonToken(logonToken))
		                    {
		                        m_mxpiMain.logoff(logonToken);
		                    }
		                    // Removing the entry means the next logon with the same key creates a
		                    // fresh entry with count 1.
		                    m_connection.logonTokens.remove(m_keyBytes); 
		                }
		            }
		        }
		        // Cleared whether or not the count reached zero, so this endpoint no longer holds
		        // a reference.
		        m_hpsimLogonToken = null;
	        } catch(RemoteException e)	{ e.printStackTrace(); }
	    }
    }

    /** 
     * Creates a new node in hpsim.
     * @param mxpiNode
     * @return hpsim node name
     */
    public String createNode(MxpiEZNode mxpiNode) 
        throws Exception
    {
        // The single node is wrapped in a one-element array for the batch call, and the first name
        // in the result is returned.
        MxpiEZNode[] mxpiNodes = new MxpiEZNode[1];
        mxpiNodes[0] = mxpiNode; 
        String[] results = m_mxpiMain.setNodes(logon(), mxpiNodes, true, true);
        return results[0];
    }
    
    /**
     * Adds an event to hpsim.
     * @param event
     * @return
     * @throws Exception
     */
    public int addEvent(MxpiEvent event)
    	throws Exception
    {
    	// Returns the server's result for the added event, using a token refreshed by logon().
    	return m_mxpiMain.addEvent(logon(), event);
    }
    
    /**
     * 
     * @param eventID
     * @return
     * @throws Exception
     */
    public MxpiEvent getEvent(int eventID)
    	throws Exception
    {
    	return m_mxpiMain.getEvent(logon(), eventID);
    }
    
    /**
     * 
     * @param event
     * @throws Exception
     */
    public void modifyEvent(MxpiEvent event)
	throws Exception
	{
		m_mxpiMain.modifyEvent(this.logon(), event);
	}
    
    
    public String getConnectionHost()
    {
        return m_hostfqdn;
    }

    /**
     * Number of distinct host and port connections cached in this process.
     */
    protected static int getConnectionCount()
    {
        return s_hpsimConnections.size();
    }

    /**
     * Adds up the reference counts of every token on every connection, which gives the number of
     * endpoint references currently held.
     */
    protected static int getUserCount()
    {
        int rval = 0;
    	Enumeration<HPSIMConnection> connections = s_hpsimConnections.elements();
        while (connections.hasMoreElements())
        {
            Enumeration<HPSIMLogonToken> endpoints = connections.nextElement().logonTokens.elements();
        	while(endpoints.hasMoreElements())
        	{
        	    rval += endpoints.nextElement().m_count;
        	}
        }
        return rval;
    }
    
    /**
     * Reports the static flag, so it stays true once any endpoint has logged on.
     */
    public static boolean isActive()
    {
    	return m_beenConnected;
    }
    
    /**
     * Counts the token entries across all connections, one for each distinct credential key per
     * host and port.
     */
    protected static int getLogonCount()
    {
        int rval = 0;
        Enumeration<String> connections = s_hpsimConnections.keys();
        while (connections.hasMoreElements())
        {
            String key=connections.nextElement();
            rval += s_hpsimConnections.get(key).logonTokens.size();
        }
        return rval;
    }
    
	/**
     * 
     * @return
     * @throws Exception
     */
    public String getUserName()
    	throws Exception
    {
    	return m_mxpiMain.getUserName(this.logon());
    }

    /**
     * 
     * @throws Exception
     */
    protected void getEvents() 
		throws Exception
	{
		/* Use since time = 0 to get all events */
		MxpiEvent[] events = m_mxpiMain.getEventsSinceTime(logon(), 0);
		
		// Time zero asks the server for every event; each one with a non-blank description is
		// printed with its time and device.
		System.out.println("EventList length="+events.length);
				
		for (int i = 0; i < events.length; i++)
		{
			// The event time is passed to Date.setTime, so it is read as milliseconds since the
			// epoch.
			String desc = events[i].getShortDescription().trim();
			if (desc != null && desc.length() > 0)
			{
				Date date = new Date();
				date.setTime(events[i].getEventTime());
				System.out.println(date.toString() + " " + events[i].getDeviceName() + " " + desc);
			}
		}
	}

    /**
     * 
     * @param hostNameorIp
     * @return
     * @throws Exception
     */
    public MxpiEZNode getNode(String hostNameorIp) 
    	throws Exception
    {
    	// Looks up one host and returns the first node in the result, or null when the server
    	// returns no result or no nodes.
    	MxpiEZNode rval = null;
    	String[] names = new String[1];
    	names[0] = hostNameorIp;
    	MxpiGetNodesResults hosts = this.getNodes(names);
    	if (hosts != null)
		{
		    MxpiEZNode[] nodes = hosts.getNodes();
		    if (nodes != null && nodes.length > 0)
		    	rval = nodes[0];
		}
    	
    	return rval;
    }
    
    
    /**
     * 
     * @param hostNameorIp
     * @param extendedAttributes
     * @return
     * @throws Exception
     */
    public MxpiEZNode getNode(String hostNameorIp, String[] extendedAttributes) 
    	throws Exception
    {
    	MxpiEZNode rval = null;
    	String[] names = new String[1];
    	names[0] = hostNameorIp;
    	MxpiGetNodesResults hosts = this.getNodes(names, extendedAttributes);
    	if (hosts != null)
    	{
		    MxpiEZNode[] nodes = hosts.getNodes();
		    if (nodes != null && nodes.length > 0)
		    	rval = nodes[0];
    	}
    	
    	return rval;
    }

    
    /**
     * 
     * @param sn
     * @param pn
     * @return
     * @throws Exception
     */
    public MxpiEZNode getNodeBySPN(String sn, String pn)
    	throws Exception
    {
    	// The customer serial number is tried first; only if that gives no node is the plain
    	// serial number field searched.
    	MxpiEZNode rval;
    	
    	rval = findNode(getNodesByAttribute("CustSerialNo", sn), "ProductNumber", pn);
    	if (rval == null)
    			rval = findNode(getNodesByAttribute("SerialNumber", sn), "ProductNumber", pn);
    	
    	return rval;
    }

    /**
     * 
     * @param sn
     * @param pn
     * @param extendedAttributes
     * @return
     * @throws Exception
     */
    public MxpiEZNode getNodeBySPN(String sn, String pn, String[] extendedAttributes)
    	throws Exception
    {
    	MxpiEZNode rval;
    	
    	// Same two-step lookup as above, but the server is also asked for the listed extended
    	// attributes.
    	rval = findNode(getNodesByAttribute("CustSerialNo", sn, extendedAttributes), "ProductNumber", pn);
    	if (rval == null)
    			rval = findNode(getNodesByAttribute("SerialNumber", sn, extendedAttributes), "ProductNumber", pn);
    	
    	return rval;
    }

    /**
     * Find a specific node by attribute.
     * @param nodes
     * @param name
     * @param value
     * @return
     */
    private MxpiEZNode findNode(MxpiEZNode[] nodes, String name, String value)
    {
    	// Returns null for a null or empty array, and also when several nodes match but value is
    	// null.
    	MxpiEZNode rval = null;
    	
    	if (nodes != null && nodes.length != 0)
        {
    		// A single node is returned without checking the attribute, since the serial number
    		// search already found only one candidate.
    		if (nodes.length == 1)
    			rval = nodes[0];
    		else if (value != null)
        	{
    			// The name is compared ignoring case and the value exactly; the break ends only
    			// the attribute scan, so the outer loop goes on and a later matching node replaces
    			// an earlier one.
    			for (MxpiEZNode node : nodes)
	    		{
    				MxpiAttribute[] attributes = node.getAttributes();
    				for (MxpiAttribute attribute : attributes)
					{
    					if (attribute.getName().equalsIgnoreCase(name) && attribute.getValue().equals(value))
    					{
    						rval = node;
    		            	break;
    					}
					}
	    		}
        	}
        }
    	
    	return rval;
    }

    /**
     * Get hpsim node(s) by specific attribute/value(s) that uniquely identify the node, such as the serial/product numbers.
     * @param name
     * @param value
     * @return
     * @throws Exception
     */
    protected MxpiEZNode[] getNodesByAttribute(String name, String value)
				    	throws Exception
    {
    	// Builds one filter holding one equality test, which the server applies to its node list.
    	MxpiFilterOperation[] ops = new MxpiFilterOperation[1];
    	
    	System.out.println("name=" + name + " value=" + value);
        ops[0] = new MxpiFilterOperationEquals(name,value);
        MxpiFilter[] filters = new MxpiFilter[1];
        filters[0] = new MxpiFilter(ops);
		
        return getFilteredNodes(filters);
    }
    
    /**
     * Get hpsim node(s) by specific attribute/value(s) that uniquely identify the node, such as the serial/product numbers.
     * @param name
     * @param value
     * @param extendedAttributes
     * @return
     * @throws Exception
     */
    protected MxpiEZNode[] getNodesByAttribute(String name, String value, String[] extendedAttributes)
				    	throws Exception
    {
    	MxpiFilterOperation[] ops = new MxpiFilterOperation[1];
    	
    	System.out.println("name=" + name + " value=" + value);
        ops[0] = new MxpiFilterOperationEquals(name,value);
        MxpiFilter[] filters = new MxpiFilter[1];
        filters[0] = new MxpiFilter(ops);
		
        return getFilteredNodes(filters, extendedAttributes);
    }
    
    /** 
     * @param filters
     * @return
     * @throws Exception
     */
    protected  MxpiEZNode[] getFilteredNodes(MxpiFilter[] filters) 
        throws Exception
    {
    	// The null final argument asks for no extended attributes.
    	return m_mxpiMain.getFilteredNodeList(this.logon(), filters, true, null);
    }

    
    /** 
     * @param filters
     * @param extendedAttributes
     * @return
     * @throws Exception
     */
    protected  MxpiEZNode[] getFilteredNodes(MxpiFilter[] filters, String[] extendedAttributes) 
        throws Exception
    {
    	return m_mxpiMain.getFilteredNodeList(this.logon(), filters, true, extendedAttributes);
    }


    
    /** 
     * @param hostNamesOrIps
     * @return
     * @throws Exception
     */
    protected  MxpiGetNodesResults getNodes(String[] hostNamesOrIps) 
        throws Exception
    {
    	// Looks up nodes by host name or IP address, without extended attributes.
    	return m_mxpiMain.getNodes(this.logon(), hostNamesOrIps, true, null);
    }
    
    /** 
     * @param hostNamesOrIps
     * @param extendedAttributes
     * @return
     * @throws Exception
     */
    protected  MxpiGetNodesResults getNodes(String[] hostNamesOrIps, String[] extendedAttributes) 
        throws Exception
    {
    	return m_mxpiMain.getNodes(this.logon(), hostNamesOrIps, true, extendedAttributes);
    }


    /**
     * Return events by type string.
     * @param type
     * @return
     */
    protected List<MxpiEvent> getEventsByTypeString(String type)
	    	throws Exception
	{
		// Fetches every event since time zero and keeps only those whose type string equals type
		// exactly, case included.
		List<MxpiEvent> rval = new Vector<MxpiEvent>();
		MxpiEvent[] events = m_mxpiMain.getEventsSinceTime(logon(), 0);
		for (MxpiEvent event : events)
		{
			if (event.getEventTypeString().equals(type))
			{
				rval.add(event);
			}
		}
		
		return rval;
	}
    
    /**
     * Utility to convert events list to array.
     * @param events
     * @return
     */
    protected MxpiEvent[] listToArray(List<MxpiEvent> events)
    {
    	// Copies the list in iteration order into an array sized to the list, the form the clear
    	// and remove calls take.
    	MxpiEvent[] rval = new MxpiEvent[events.size()];
		int i=0;
		for (MxpiEvent event : events)
		{
			rval[i++] = event;
		}
		return rval;
    }
    
    /**
     * Clear events for specified type
     * @param type to clear
     */
    protected void clearEventsByTypeString(String type)
    {
    	try
    	{
    	    // Failures are logged and not thrown, so callers cannot tell whether the events were
    	    // cleared.
    	    List<MxpiEvent> events = getEventsByTypeString(type);
    		if (events.size() > 0)
    		{
	    		System.out.println("Clearing " + events.size() + " " + type);
	    		m_mxpiMain.clearEvents(logon(), listToArray(events));
    		}
    	}
		catch (Exception e)
		{
			s_logger.log(Level.SEVERE, "", e);
		}
    }

    /**
     * Remove events for specified type
     * @param type to remove
     */
    protected void removeEventsByTypeString(String type)
    {
    	try
    	{
    		List<MxpiEvent> eventsList = getEventsByTypeString(type);
    		if (eventsList.size() > 0)
    		{
	    		System.out.println("Removing " + eventsList.size() + " " + type);
	    		MxpiEvent[] events = listToArray(eventsList);
	    		// The events are cleared before they are removed; both calls reuse the token that
	    		// logon() keeps cached.
	    		m_mxpiMain.clearEvents(logon(), events);
	    		m_mxpiMain.removeEvents(logon(), events);
    		}
    	}
		catch (Exception e)
		{
			s_logger.log(Level.SEVERE, "", e);
		}
    }
    
	/**
        * Gets a hpsim defined event type.
        * @param eventType (String representation of the event type to get.)
        * @return loaded MxpiEventType
        * @throws Exception
        */
    public MxpiEventType getEventType(String eventType) 
        throws Exception
    {
        // Logs on if needed, then delegates to the overload that takes a token.
        return getEventType(this.logon(), eventType);
    }
    
    public MxpiEventType getEventType(String logonToken, String eventType) throws RemoteException,
            MalformedURLException, ServiceException {
        MxpiEventType mxpiEventType = null;
        String[] eventTypeStrings = new String[1];
        eventTypeStrings[0] = eventType;
        MxpiEventType[] eventTypes = m_mxpiMain.getEventTypes(logonToken, eventTypeStrings);
        // Returns null unless the server returns exactly one type for the requested name.
        if(eventTypes.length == 1){
            mxpiEventType = eventTypes[0];
                    }
        return mxpiEventType;
    }
    
    /**
     * Get HPSIM certificate from host and import it into the truststore.
     * @param host HPSIM host
     * @param alias Host name used for the certificate alias
     * @param certFile Truststore
     * @param pw Truststore password
     * @return false if the certificate could not be obtained
     * @throws Exception
     */
    private boolean getCert(String host, String alias, File certFile, String pw) 
	    	throws Exception
	{
		// Returns false when the host refuses the connection or an I/O error occurs; certificate
		// and keystore errors from importCert are thrown instead.
		boolean rval = true;
		
	    URL url = null;
	    URLConnection connect = null;
	    InputStream in = null;
	    PrintWriter out = null;
	    try
	    {
	        // The certificate is requested over plain HTTP on a fixed port, separately from the
	        // SOAP port.
	        url = new URL("http://" + host + ":280/GetCertificate");
	        connect = url.openConnection();
	        connect.setDoInput(true);
	        connect.setAllowUserInteraction(false);
	        connect.setDoOutput(true);

	        // get CA output writer
	        out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(connect.getOutputStream() )), true);
	        // send CA certificate request
	        out.write("Get"); 
	        // The request body has to be closed before the input stream is read, so that the
	        // request is sent in full.
	        out.close();
	        out = null;

	        // The response body is parsed as one X.509 certificate and stored under the alias
	        // "hpsim-" plus the host alias.
	        importCert(certFile, pw.toCharArray(), in = connect.getInputStream(), "hpsim-" + alias);
	        
	        in.close();
	        
	    }
        catch (ConnectException e)
        {
        	// A refused connection is treated as no certificate available and is not logged.
        	rval = false;
        }
	    catch (MalformedURLException e)
	    {
            s_logger.log(Level.SEVERE, "Internal error", e);
        	rval = false;
	    }
		catch(IOException e)
	    {
			s_logger.log(Level.SEVERE, "Internal error certFile " + certFile.getCanonicalFile(), e);
        	rval = false;
	    }
	    finally
	    {
	        if(out != null ) out.close();         
	        if(in != null) in.close();
	    }
		return rval;
	}
    
    private static void
    importCert(File certsFile, char[] pw, InputStream in, String alias) 
    	throws Exception
	{
		String filename = certsFile.getName();
		File path = new File(certsFile.getParent());
		// The backup file sits next to the truststore, named after it with ".org" added.
		File orgfile = new File(path, filename + ".org");
		
		KeyStore keyStore = getKeyStore(certsFile, pw);
		
		// The backup is written only once, so it keeps the truststore as it was before the first
		// import.
		if (!orgfile.exists())
		{
			setKeyStore(keyStore, orgfile, pw);
		}
		
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
	
		// An existing entry under the same alias is replaced, so importing again updates the
		// host's certificate.
		keyStore.setCertificateEntry(alias, cert);

		// The whole keystore is written back over the original file with the same password.
		setKeyStore(keyStore, certsFile, pw);
		
        s_logger.info("Acquired HPSIM cert" );
	}
    
    private static void setKeyStore(KeyStore keyStore, File file, char[] pw) 
    	throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		// Overwrites the target file and closes the stream even when storing fails.
		OutputStream out = new FileOutputStream(file);
		try {
			keyStore.store(out, pw);
		} finally {
			out.close();
		}
	}
    
    private static KeyStore getKeyStore(File file, char[] pw) 
    	throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		// Reads the truststore in JKS format; the file must exist and the password must match, or
		// the load throws.
		KeyStore rval = KeyStore.getInstance("JKS");
   
		InputStream in = new FileInputStream(file);
		try {
			rval.load(in, pw);
		} finally {
			in.close();
		}
		
		return rval;
	}
    
    /**
     * 
     * @param eventType
     * @param overWrite
     * @return
     * @throws Exception
     */
    public MxpiEventType addEventType(MxpiEventType eventType, boolean overWrite) 
    	throws Exception
	{
		// The ID is read before the add call so that the type can be fetched back by ID
		// afterwards.
		String eventTypeName = eventType.getEventTypeID();
		m_mxpiMain.addEventType(this.logon(), eventType, overWrite);
		// Returns the type as the server now holds it, or null if the lookup does not give exactly
		// one match.
		return getEventType(this.logon(), eventTypeName);
	}
    
    
    /**
     * 
     * @param eventId
     * @throws Exception
     */
    public void removeEventType(String eventId) 
    	throws Exception
	{
		m_mxpiMain.removeEventType(this.logon(), eventId);
	}
    
    public void removeEvent(int eventID) 
	    	throws Exception
	{
		m_mxpiMain.removeEvent(this.logon(), eventID);
	}

    
    public String uploadText(String filePath, String[] fileContent) 
    	throws Exception
	{
		return m_mxpiMain.uploadText(this.logon(), filePath, fileContent);
	}

    /**
     * Obtains the physical directory identified by or with specified name.
     * @param pathAlias The name which identifies the physical directory such as ROMPAQ.
     * @return The physical directory name.
     * @throws RemoteException
     */
    public String getPath(String pathAlias) 
    	throws RemoteException
	{
		// This is the only server call in this class that sends no logon token.
		return m_mxpiMain.getPath(pathAlias);
	}
    
    public String getLogonToken() 
    	throws Exception
    {
        // Exposes the current token, logging on first if needed, so callers can make their own
        // calls with the same session.
        return logon();
    }


    public String[] hpsimExec(String command) 
    	throws Exception
	{
		return m_mxpiMain.hpsimExec(this.logon(), command);
	}
    
    public String getNodeCredential(String node, String protocol)
    	throws Exception
    {
    	String rval = null;
    	
        // Only the first credential's user name is returned; null means the server returned none
        // for that node and protocol.
        MxpiCredential[] credentials = m_mxpiMain.getNodeCredentials(this.logon(), node, protocol);
        if (credentials.length > 0)
        {
        	rval = credentials[0].getUsername();
            System.out.println(protocol + " username=" + credentials[0].getUsername()); 
        }
        else
        {
    		System.out.println("Credential request for " + node + " " + protocol + " failed");
        }
   
        return rval;
    }

    /**
     * Lists all HPSIM events.
     * @throws Exception
     */
    protected void listAllEvents() 
    	throws Exception
	{
		/* Use since time = 0 to get all events */
		MxpiEvent[] events = m_mxpiMain.getEventsSinceTime(this.logon(), 0);
		
		System.out.println("EventList length="+events.length);
				
		for (int i = 0; i < events.length; i++)
		{
			String desc = events[i].getShortDescription().trim();
			Date date = new Date();
			date.setTime(events[i].getEventTime());
			System.out.println(date.toString() + " " + events[i].getDeviceName() + " " + desc);
			System.out.println("NoticeId=" + events[i].getNoticeID()); 
			System.out.println("EventState=" + events[i].getEventState()); 
			System.out.println("EventSeverity=" + events[i].getEventSeverity()); 
			System.out.println("EventType=" + events[i].getEventType()); 
			System.out.println("EventTypeString=" + events[i].getEventTypeString()); 
			System.out.println("DeviceName=" + events[i].getDeviceName()); 
			System.out.println("FullDNSName=" + events[i].getFullDNSName()); 
			System.out.println("ShortDescription=" + events[i].getShortDescription()); 
			System.out.println("RemoteIdentifier=" + events[i].getRemoteIdentifier());
			System.out.println("RemoteStatus=" + events[i].getRemoteStatus());
			System.out.println("RemoteSource=" + events[i].getRemoteSource());
			System.out.println("ExtendedXMLData=" + events[i].getExtendedXMLData());
		}
	}
    
    protected void listEventTypes() 
	    	throws Exception
	{
		String[] eventTypeStrings = new String[1];
		
		// Type IDs are queried as "0", "1" and so on, printing each one until a type comes back
		// with an empty short description.
		for (int i=0; ; i++)
		{
			eventTypeStrings[0] = String.valueOf(i);
			MxpiEventType[] eventTypes = m_mxpiMain.getEventTypes(this.logon(), eventTypeStrings);
			// Assumes the server returns one element for every ID queried, including IDs past the
			// last defined type.
			if (eventTypes[0].getShortDescription().length() != 0)
			{
				System.out.println("EventType " + i + " " + eventTypes[0].getShortDescription());
			}
			else break;
		}
	}
    
    
    /**
     * Lists all events, printing details for those whose description contains shortDescription.
     * @throws Exception
     */
    protected void listEvents(String shortDescription) 
		throws Exception
	{
		/* Use since time = 0 to get all events */
		MxpiEvent[] events = m_mxpiMain.getEventsSinceTime(this.logon(), 0);
		
		System.out.println("EventList length="+events.length);
		Date date;
				
		// Events whose description contains the text are printed in full, other described events
		// show only their index and description, and blank ones show the index, time, device and
		// type string.
		for (int i = 0; i < events.length; i++)
		{
			String desc = events[i].getShortDescription().trim();
			date = new Date();
			if (desc != null && desc.length() > 0)
			{
				// The match is case-sensitive and looks for a substring anywhere in the trimmed
				// description.
				if (desc.contains(shortDescription))
				{
					date.setTime(events[i].getEventTime());
					System.out.println(date.toString() + " " + events[i].getDeviceName() + " " + desc);
					System.out.println("NoticeId=" + events[i].getNoticeID()); 
					System.out.println("EventState=" + events[i].getEventState()); 
					System.out.println("EventSeverity=" + events[i].getEventSeverity()); 
					System.out.println("EventType=" + events[i].getEventType()); 
					System.out.println("EventTypeString=" + events[i].getEventTypeString()); 
					System.out.println("DeviceName=" + events[i].getDeviceName()); 
					System.out.println("FullDNSName=" + events[i].getFullDNSName()); 
					System.out.println("ShortDescription=" + events[i].getShortDescription()); 
					System.out.println("RemoteIdentifier=" + events[i].getRemoteIdentifier());
					System.out.println("RemoteStatus=" + events[i].getRemoteStatus());
					System.out.println("RemoteSource=" + events[i].getRemoteSource());
					System.out.println("ExtendedXMLData=" + events[i].getExtendedXMLData());
				}
				else
				{
					System.out.println(i + ": " + desc);
				}
			}
			else {
				// A fresh Date is built so the event time can be shown for events that have no
				// description.
				date = new Date();
				date.setTime(events[i].getEventTime());
				System.out.println(i + ": " + date.toString() + " " + events[i].getDeviceName() + " " + events[i].getEventTypeString());
			}
		}
	}

    public static String
	getString(byte[] data, boolean littleEndian)
	{
		int dIndex=0;
		int hex;
		char[] hexdata = new char[]
		                	  {
		    					'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
		    				};
		// Two hex digits per byte; for example, {0x1A, 0x2B} gives "1A2B" in normal order and
		// "2B1A" when littleEndian walks the bytes from last to first.
		int len = data.length << 1;
		char[] cdata = new char[len];
		
		
		if (littleEndian)
		{
		   if (data.length >= 1)
		   {
			  for (int i=data.length-1; i >= 0; i--)
			  {
				 // Masking after the shift removes sign extension; the byte 0xF0 is -16, shifting
				 // it gives -1, and the mask leaves 15, which maps to 'F'.
				 hex = (data[i] >> 4) & 0x0f;
				 
				 cdata[dIndex++] = hexdata[hex];
				 hex = data[i] & 0x0f;
				 cdata[dIndex++] = hexdata[hex];
			  }
		   }
		}
		else
		{
			// Normal order walks the bytes from first to last; an empty array gives an empty
			// string in either mode.
			for (int i=0; i < data.length; i++)
			{
				hex = (data[i] >> 4) & 0x0f;
				cdata[dIndex++] = hexdata[hex];
				hex = data[i] & 0x0f;
				cdata[dIndex++] = hexdata[hex];
			}
		}
		
		return String.copyValueOf(cdata);
	}
    
    public static String
    getXMLData(String xml, String tag)
    {
    	String rval = "";
    	
    	// Returns the text between the first opening tag and its closing tag, or "" when either is
    	// missing; for example, "<a x='1'>v</a>" with tag "a" gives "v".
    	int tb = xml.indexOf("<"+tag);
    	if (tb >= 0)
    	{
	    	// The search skips past any attributes to the first '>' after the tag start.
	    	tb = xml.indexOf(">", tb);
	    	if (tb > 0)
	    	{
		    	// The closing tag is searched from the start of the string, not from the opening
		    	// tag's position.
		    	int te = xml.indexOf("</"+tag);
		    	if (te > 0)
		    	{
		    		// The content begins just after the '>' and ends just before the '</'; in the
		    		// example the '>' is at 8 and the '</' at 10, which gives substring(9, 10).
		    		rval = xml.substring(tb + 1, te);
		    	}
	    	}
    	}
    	
    	return rval;
    }
}
