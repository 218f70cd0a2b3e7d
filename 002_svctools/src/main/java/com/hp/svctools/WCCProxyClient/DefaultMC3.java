/*
 * Client for the MC3 commands of a remote proxy, built on the socket protocol inherited from
 * WCCProxyAgent. Instances come from the getMC3 factories, which pass the shared s_clients table
 * and MIN_PROXY_VERSION to getAgent. Each command locks the instance, sends a PckHdr with its
 * command code, reads an int status, and then pulls reply payloads through getResults or GetData;
 * setDebug, ssidgen and getLocale catch and log their exceptions. getEntitlement chains ssidgen,
 * convertCfg and getLocale, and main exposes the commands as a command-line tool.
 */
package com.hp.svctools.WCCProxyClient;

import com.hp.svctools.LoggerRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

/**
 * Class to interface with the MC3 commands of the WCC proxy.
 * <i>Reponsibilities</i>
 * <li> Connect to the remote host and establish a connection.
 * <li> Supply the commands for MC3. At this time:
 * <li>  ssidgen()
 * 		<ul>
 * 		Returns two strings from ssidgen, the CSID and OSID buffers. 
 * 		</ul>
 * <li>  getLocale()
 * <li>  setDebug()
 */
public class DefaultMC3 extends WCCProxyAgent implements MC3
{	

	/**
	 * Client cache data.
	 */
	private static Hashtable<String, String> s_clients = new Hashtable<String, String>();

	/**
	 * Are we logging debugging data?
	 */
	private int m_debugLevel = 0;

	/**
	 * Minimum required version of WCC Proxy for MC3.
	 */
	public static final int MIN_PROXY_VERSION = 132;

	/**
	 * Logger
	 */
	private static Logger s_logger = LoggerRegistry.getLogger( LoggerRegistry.MC3) ;


	/**
	 * Fills in the default port constant and the PrivInterface.KmaxTry retry count.
	 */
	public static MC3 getMC3(String node) {
		return getMC3(node, KDefPort7920, PrivInterface.KmaxTry);
	}

	public static MC3 getMC3(String node, int port) {
		return getMC3(node, port, PrivInterface.KmaxTry);
	}

	/**
	 * getAgent receives command code 1700 and the shared s_clients table; main treats a null
	 * result as a failed connection.
	 */
	public static MC3 getMC3(String node, int port, int maxTry){
		return (MC3)getAgent(DefaultMC3.class,
				(short) 1700, node, port, 
				s_clients, MIN_PROXY_VERSION, maxTry);
	}

	@Override
	public void close() {
		// Passes the class-wide s_clients table so the inherited close works on the same table the
		// factories used.
		close(s_clients);
	}

	public DefaultMC3(String node, int port, int maxTry) {
		super( port, node, maxTry);
	}
	
	public DefaultMC3(){
		super();
		// Of the constructors here, only this one sets the inherited m_testing flag.
		m_testing = true;
	}

	protected DefaultMC3(Socket sock) {
		super(sock);
	}

	@Override
	public boolean unitTest(String[] args) {
		return false;
	}
	
	// status -2 is not reported
	private void handleError(String functionName, int errorVal)
	throws PrivException {
		// Logs at info level and never throws; status -2 is neither logged nor read, while any
		// other status makes getResults consume the reply text from the connection.
		StringBuffer strBuf = null ;
		if (errorVal != -2) {
			strBuf = new StringBuffer("MC3 " + functionName +
					": failure status " + errorVal + "\n") ;
			strBuf.append( "  Remote OS: " + this.getPeerOSVersion() + "\n") ;
			strBuf.append( "  Error msg: " + this.getResults()) ;
			s_logger.info(strBuf.toString());
		}
	}

	/**
	 * collects the output of the remote command, which may be several messages
	 * @return results of the MC3 operation
	 * @throws PrivException
	 */
	private String getResults() throws PrivException

	{
		// The first reply item decides the format: a byte array is a single line, while an int
		// array with first element 1 means a byte line follows, and each line is followed by a
		// fresh int flag. For example 1, "a", 1, "b", 0 gives "a\nb\n". Returns null when no line
		// was read, as when the first flag is not 1.
		LinkedList<String> lines = new LinkedList<String>() ;
		String ret = null ;
		Object thisData ;
		thisData = GetData() ;
		if( ! (thisData instanceof byte[])) {
			int[] more = (int[])thisData  ; 
			while( more[0] == 1) {
				byte[] tmp  = GetByteData() ;
				lines.add( new String( tmp)) ;
				more = GetIntData() ;
			}
		} else {
			lines.add( new String((byte [])thisData)) ;
		}    
		if( ! lines.isEmpty()) {
			StringBuffer tmp = new StringBuffer() ;
			while( lines.size() > 0) {
				tmp.append( lines.removeFirst()).append("\n") ;
			}
			ret =  tmp.toString() ;
		}
		return ret ;
	}

	public int setDebug(int debugValue)            
	{
		int ret = 0 ;
		try {
			// Locking the instance keeps this header, argument and status exchange from
			// interleaving with another command on the same connection.
			synchronized( this) {
				// send header
				PckHdr cmdPck = new PckHdr(/*size*/ 0, 
						/*cmd*/  (short) 1702, /*cmdStatus*/ (short) 0, /*eCtrl*/ 
						PckHdr.comPck); 
				this.SendPckHdr(cmdPck);	
				int[] debugArr = new int[1];
				debugArr[0] = debugValue;
				this.SendIntData(debugArr, 1, true, true) ;
				int[] status = this.GetIntData();
				ret = status[0];
				// A negative status leaves m_debugLevel unchanged; otherwise the new value is
				// kept, and ssidgen checks its bit 1.
				if( ret < 0) {
					handleError("MC3::setDebug", ret) ;
				} else {
					this.m_debugLevel = debugValue;
				}
			}
		} catch( Exception e) {
			s_logger.log( Level.SEVERE, "Exception while changing MC3 debug level", e) ;
		}

		return ret;
	}
	
	public String[] ssidgen()            
	{
		String[] ret= null ;
		try {
			synchronized( this) {

				// send header
				PckHdr cmdPck = new PckHdr(/*size*/ 0, 
						/*cmd*/  (short) 1701, /*cmdStatus*/ (short) 0, /*eCtrl*/ 
						PckHdr.comPck); 
				this.SendPckHdr(cmdPck);	
				int[] status = this.GetIntData();
				int retStatus = status[0];
				if( retStatus < 0) {
					handleError("ssidgen", retStatus);
				} else {
					// With bit 1 set, as after setDebug(1), the reply text goes to standard error
					// and null is returned without reading the two buffers.
					if ((this.m_debugLevel & 1) == 1)
					{
						System.err.println("Cmd for ssidgen: " + this.getResults());
						ret = null;
					} else
					{
						// The array exists before the reads, so if one throws, the catch logs it
						// and the partly filled array is returned. The reply text comes first,
						// then the CSID and OSID buffers as two separate byte items, so these
						// reads must stay in this order.
						ret = new String[2];
						String results = this.getResults();
						s_logger.info( "MC3 Results: " + results);
						ret[0]= new String((byte[])this.GetData());
						ret[1] = new String((byte[])this.GetData());
					}
				}
			}
		} catch( Exception e) {
			s_logger.log( Level.SEVERE, "Exception while calling MC3 ssidgen", e) ;
		}

		return ret;
	}
	
	/**
	 * Turns INI-style text into a JDOM tree: a line containing [name] starts a Section under the
	 * root, and later lines add Property elements to the latest section, or to the root before any
	 * section. For example "[Sys]", "Model = DL(1)" and "flag" give Section Sys holding Property
	 * Model with value DL(1) and Property flag with an empty value.
	 */
	public static Element convertCfg(String rootTagName, String cfg) {
		Element ret = new Element(rootTagName);
		BufferedReader in = new BufferedReader( new StringReader( cfg)) ;
		try {
			String line ;
			Element parent = ret;
			Pattern sectionPat = Pattern.compile("\\[(.*)\\]") ;
			Pattern propPat = Pattern.compile("(.*)=(.*)") ;
			while( (line = in.readLine()) != null) {
				Matcher sectionMatcher = sectionPat.matcher(line);
				Matcher propMatcher = propPat.matcher(line);
				// The section test runs first and uses find, so a line such as "a=[b]" becomes a
				// section named b.
				if( sectionMatcher.find()) {
					String sectionName = sectionMatcher.group(1);
					parent = new Element("Section");
					parent.setAttribute("name", sectionName);
					ret.addContent(parent);
				} else if (propMatcher.find()) {
				        // Both groups are greedy, so the split is at the last =: "a=b=c" gives key
				        // "a=b" and value "c".
				        String key = propMatcher.group(1).trim();
				        String value = propMatcher.group(2).trim();
					Element propElement = new Element("Property");
					propElement.setAttribute("name", key);
					if (value!=null) {
					    propElement.setAttribute("value", value);
					}
					
					parent.addContent(propElement);
				}
			    else {
                                    // Non-blank lines without = become properties named by the
                                    // whole trimmed line; blank lines are dropped.
                                    if (!("".equals(line.trim()))) {
                                        Element propElement = new Element("Property");
                                        propElement.setAttribute("name", line.trim());
                                        propElement.setAttribute("value", "");
                                        parent.addContent(propElement);
                                    }
                                }
			}
			in.close();
		} catch (IOException e) {
			s_logger.log( Level.SEVERE, "Error converting config data", e);
		}

		return ret;
	}

	/**
	 * execute ssidgen command and use the data to get entitlement info
	 */
	public String[] getEntitlement()
	{
		// Slots hold serial number, model, locale and warranty address; the whole result is null
		// when ssidgen returns null.
		String[] ret = null;
		String[] retVal = this.ssidgen();
		if (retVal != null)
		{
			ret = new String[4];
			// get serialnumber
			Element csid = DefaultMC3.convertCfg("CSID",retVal[0]);
			Iterator<Element> properties = csid.getDescendants(new ElementFilter("Property"));
			while (properties.hasNext()) {
			    Element thisElement = properties.next();
			    String name = thisElement.getAttributeValue("name");
			    String value = thisElement.getAttributeValue("value");
				// A user-approved serial always overwrites the slot, while an auto-detected one
				// fills it only when empty, so the user-approved value wins in either order.
				if ("UserApprovedSystemSerialNumber".equals(name)) {
					ret[0] = value;
				} else if ("AutoDetectedSystemSerialNumber".equals(name) && ret[0]==null)
				{
				    ret[0] = value;
				} else if ("SystemModel".equals(name))
				{
					String tmp = value;
					// if the value has a part in parenthesis, like
					// cpq_DL360G2(1234), only the part inside is used
					int pos;
					// The test is > 0, so a value starting with ( stays whole, and one with ( but
					// no later ) keeps everything after the (.
					if ((pos=tmp.indexOf("(")) > 0)
					{
						tmp = tmp.substring(pos+1);
						if ((pos=tmp.indexOf(")")) > 0)
						{
							tmp = tmp.substring(0,pos);
						}
					}
					ret[1] = tmp;
				}
			}
			ret[2] = this.getLocale(); // get locale stamp
			if (ret[0]!=null && ret[1]!=null)
			{
				// Serial and model go through the one-argument URLEncoder.encode, which uses the
				// platform default charset; the locale is appended as returned.
				ret[3] = new StringBuilder("http://h20000.www2.hp.com/bizsupport/TechSupport/WarrantyResults.jsp?sn=")
				.append(URLEncoder.encode(ret[0]))
				.append("&pn=")
				.append(URLEncoder.encode(ret[1]))
				.append("&country=")
				.append(ret[2]).toString();
			}
			else
			{
				ret[3] = null;
			}

		}
		return ret;
	}

	/**
	 * get local countrycode.  
	 * Status 1 or 0 is success; with status 0 a locale of "C" gives null.
	 */

	public String getLocale()
	{
		String ret = null;
		try {
			synchronized( this) {

				// send header
				PckHdr cmdPck = new PckHdr(/*size*/ 0, 
						/*cmd*/  (short) 1703, /*cmdStatus*/ (short) 0, /*eCtrl*/ 
						PckHdr.comPck); 
				this.SendPckHdr(cmdPck);	
				int[] status = this.GetIntData();
				int retStatus = status[0];
				// Both 0 and 1 count as success; any other status goes to handleError and the
				// result stays null.
				if( (retStatus != 1 ) &&
						(retStatus != 0) ) {
					handleError("getLocale", retStatus);

				} 
				else
				{
					ret = this.getResults();
					ret = (ret != null) ? ret.trim() : null;
					// Only with status 0 is the first whitespace-separated token compared with C;
					// a match returns null, while status 1 returns the trimmed text unchanged.
					if (retStatus ==  0 && ret !=null) {
					StringTokenizer toker = new StringTokenizer(ret);
					String locale = toker.nextToken();
					if (locale.equals("C"))
							{ret = null;}   // this will be our sentinel.
					}
				}
			}
		} catch( Exception e) {
			s_logger.log( Level.SEVERE, "Exception while calling MC3 getLocale", e) ;
		}

		return ret;

	}

	static class UsageException extends Exception {
		private static final long serialVersionUID = 1L;

		public UsageException() {
			super("usage: " + 
			"[-node <nodename>] " +
			"[-echo] " +
			"[-test] " +
			"[-port <portnumber>]\n" + 
			"        -cmd ssidgen\n" +
			"        -cmd entitle\n"+
			"        -cmd locale" 
			);
		}
	}
	public static void main(String [] args) {
		String cmd = null;
		String node = "localhost";
		int port = KDefPort7920;
		DefaultMC3 test = null;
		boolean echo = false;

		try {
			// Options needing a value are taken only when another argument follows; unknown
			// arguments are ignored and a repeated option overrides the earlier one.
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-cmd") && i + 1 < args.length) {
					cmd = args[++i];
				} else if (args[i].equals("-node") && i + 1 < args.length) {
					node = args[++i];
				} else if (args[i].equals("-test")) {
					port = 0;
				} else if (args[i].equals("-echo")) {
					echo = true;
				} else if (args[i].equals("-port") && i + 1 < args.length) {
					port = Integer.parseInt(args[++i]);
				} 
			}
			if (cmd == null) {
				throw new DefaultMC3.UsageException();
			}

			test = (DefaultMC3) DefaultMC3.getMC3(node, port);
			if( test == null) {
				System.out.println("Could not connect to node " + node);
				return;
			} else if (echo) {
			    // Setting bit 1 means that with -echo, the ssidgen and entitle commands print the
			    // reply to standard error and nothing to standard out.
			    test.setDebug(1);
			}
			if ("ssidgen".equals(cmd)) {
                String[] retVal = test.ssidgen(); 
                if (retVal != null) {
                     
                    System.out.println("===== CSID FILE ====");
                    System.out.println(retVal[0]);
                    System.out.println("====================");
                    System.out.println("");
                    System.out.println("===== OSID FILE ====");
                    System.out.println(retVal[1]);
                    System.out.println("====================");
                }
            } else if ("entitle".equals(cmd)) {
                String[] retVal = test.getEntitlement(); 
                if (retVal != null) {
                    System.out.println("SerialNumber:  " + retVal[0]);
                    System.out.println("ProductNumber: " + retVal[1]);
                    System.out.println("Country:       " + retVal[2]);
                    if (retVal[3] != null) {
                        System.out.println("Warranty URL:  " + retVal[3]);
                    }
                }
            }
			else if ("locale".equals(cmd)){
			    System.out.println("locale: " + test.getLocale());
			}
			
			else {
				throw new DefaultMC3.UsageException();
			}

			System.out.flush();
		} catch( Exception e) {
			e.printStackTrace();
		}
	}
}
