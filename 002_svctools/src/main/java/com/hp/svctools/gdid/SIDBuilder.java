package com.hp.svctools.gdid;

import com.hp.svctools.LoggerRegistry;
import com.hp.svctools.WCCProxyClient.DefaultMC3;
import com.hp.svctools.WCCProxyClient.MC3;
import com.hp.svctools.WCCProxyClient.PrivInterface;
import com.ireasoning.protocol.snmp.SnmpOID;
import com.ireasoning.protocol.snmp.SnmpPdu;
import com.ireasoning.protocol.snmp.SnmpSession;
import com.ireasoning.protocol.snmp.SnmpTarget;
import com.ireasoning.protocol.snmp.SnmpVarBind;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class SIDBuilder
{
	/**
	 * Property name in CSID that holds the serial number detected by the WebES
	 * application or related collector.
	 **/
	public static final String AUTODETECTEDSYSTEMSERIALNUMBER = "AutoDetectedSystemSerialNumber";
	
	/**
	 * Property name in CSID that holds the serial number imputed by the user,
	 * such as by using the WebES UI. This value supersedes the autodetected serial 
	 * number.
	 **/	
	public static final String USERAPPROVEDSYSTEMSERIALNUMBER = "UserApprovedSystemSerialNumber";
	
	/**
	 * Property name in CSID that holds the product id.
	 **/
	public static final String PRODUCTID = "ProductId";
	
	/**
	 * Property name in CSID that holds the product id provided by the user.
	 * If this value is provided, it supersedes the autodetected value, ProductId.
	 **/	
	public static final String USERAPPROVEDPRODUCTID = "UserApprovedProductId";
	
	/**
	 * Property name in CSID that holds the system model, such as ProLiant DL360.
	 **/	
	public static final String CORESYSTEMMODEL = "CoreSystemModel";
	
	/**
	 * Property name in CSID that holds the system model, such as ProLiant DL360 G5.
	 **/	
	public static final String SYSTEMMODEL = "SystemModel";
	
	/**
	 * Property name in CSID that identifies the operating system name only.
	 **/	
	public static final String OSNAME = "OS name";
	
	/**
	 * Property name in CSID that identifies the operating system version.
	 **/	
	public static final String OSVERSION = "OS version";

	/**
	 * Property name in CSID that holds the operating system name and version.
	 **/		
	public static final String OSNAMEANDVERSION = "OSNameAndVersionString";
	
	/**
	 * Property name in CSID that holds the host name of the server.
	 **/		
	public static final String HOSTNAME = "Hostname";

	/**
	 * Property name in CSID that holds the FQDN of the server.
	 **/		
	public static final String FQDN = "FQDN";
	
	/**
	 * Property name in CSID that holds the IP address of the server.
	 **/		
	public static final String IPADDRESS = "IpAddress";
	
	/**
	 * Property name in CSID that holds the MAC address of the server.
	 **/			
	public static final String MACADDRESS = "MacAddress";

	public static final String PROPERTY_TAG = "Property";
	public static final String SECTION_TAG = "Section";
	public static final String SYSTEM_IDENTIFIERS = "SYSTEM_IDENTIFIERS";
	public static final String NETWORK_IDENTIFIERS = "NETWORK_INTERFACE_IDENTIFIERS";
	public static final String FRAG_ROOT_TAG = "HP_OOSIdentifiers";
	
	private static final Logger s_logger = LoggerRegistry.getLogger(LoggerRegistry.SIDLOGGER);  
	private static SimpleDateFormat s_dateFmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
	
	public static Element getXMLFragment(String nodename) {
		return getXMLFragment(nodename,null,null,null);
	}
	
	public static Element getXMLFragment(String nodename, String communityName) {
		return getXMLFragment(nodename,null,null,communityName);
	}

	public static Element getXMLFragment(String nodename, String nodeip,Hashtable<String,String> enterpriseOIDS,String communityName) {
		Element ret = null;
				
		//first we try WCC
		ret = getWCCXmlFragment(nodename, nodeip);
		//if that didn't work, try building it with SNMP
		if (ret == null) {
			ret = getSNMPXmlFragment(nodename, nodeip, enterpriseOIDS, communityName);
		}
		return ret;
	}
	
	/**
	 * 
	 * @param inFile - SSID XML file
	 * @return Document object containing the copied CSID and OSID tags
	 */
	public static Document getXMLFragment(File inFile) {
		Element root = new Element(FRAG_ROOT_TAG);
		Document ret = new Document(root);
		
		try {
			SAXBuilder parser = new SAXBuilder();
			// do not resolve external entities or DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = parser.build(inFile);
			Iterator children = doc.getRootElement().getChildren().iterator();
			boolean osid = false;
			boolean csid = false;
			// Only the first csid and the first osid children are copied, matched
			// case-insensitively and renamed to upper case. Scanning stops once both are found.
			while (children.hasNext() && (!osid || !csid)) {
				Element thisElement = (Element) children.next();
				
				if ("csid".equalsIgnoreCase(thisElement.getName())) {
					Element csidTag = new Element("CSID");
					root.addContent(csidTag);
					csidTag.addContent(thisElement.cloneContent());
					csid = true;
				} else if ("osid".equalsIgnoreCase(thisElement.getName())) {
					Element osidTag = new Element("OSID");
					root.addContent(osidTag);
					osidTag.addContent(thisElement.cloneContent());
					osid = true;
				}
			}
		} catch (Exception e) {
			s_logger.log(Level.SEVERE,"Error extracting SID data from file: "+inFile.getAbsolutePath(),e);
		}

		return ret;
	}
	
	public static Element getWCCXmlFragment(String nodename, String nodeip) {
		Element ret = null;
		
		String node = (nodeip != null) ? nodeip : nodename;
		
		try {
			MC3 mc3 =  DefaultMC3.getMC3(node, PrivInterface.KDefPort7920, 0);
	        if (mc3 != null) {
	        	// res[0] is converted to CSID and res[1] to OSID. OSID is added to the fragment
	        	// first.
	        	String[] res = mc3.ssidgen();
	            if (res != null) {
	            	ret = new Element(FRAG_ROOT_TAG);
	            	Element osid = DefaultMC3.convertCfg("OSID", res[1]);
	            	ret.addContent(osid);
	            	Element csid = DefaultMC3.convertCfg("CSID", res[0]);
	            	ret.addContent(csid);
	            } else {
	            	s_logger.warning("Could not get MC3 data from "+node);
	            }
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	protected static Element toSIDFrag(String tagname, Hashtable<String,String> props) {
        Element ret = new Element(tagname);

        // Property order follows the Hashtable's enumeration order, not insertion order.
        Enumeration keys = props.keys();
        while (keys.hasMoreElements()) {
            String thisKey = (String) keys.nextElement();
            String value = props.get(thisKey);
            addSSIDGenProp(ret,thisKey,value);
        }

        return ret;
    }
	
	static String getCommunityName(String host) {
        // always the default community
        return "public";
    }
	
	public static Element getSNMPXmlFragment(String nodename, String nodeip, Hashtable<String,String> enterpriseData,String communityName) {
		Element ret = null;
		String readCommunity = communityName;
		
		// default OIDs for serial number, product id, system model and OS name/version
		Hashtable<String,String> results = new Hashtable<String,String>();
		
		String node = (nodeip != null) ? nodeip : nodename;
		
		String [] OIDs = new String[] {		"1.3.6.1.4.1.232.2.2.2.1.0",
											"1.3.6.1.4.1.232.2.2.2.6.0",
											"1.3.6.1.4.1.232.2.2.4.2.0",
											"1.3.6.1.4.1.232.11.2.2.1.0",
											"1.3.6.1.4.1.232.11.2.2.2.0" };
		String [] names = new String[]{		AUTODETECTEDSYSTEMSERIALNUMBER,
											PRODUCTID,
											CORESYSTEMMODEL,
											OSNAME,
											OSVERSION };

		if (readCommunity == null) {
			readCommunity = getCommunityName(node);
		}
		
		if (enterpriseData != null) {
			Iterator<String> enterpriseData_i = enterpriseData.keySet().iterator();
			
			String [] wOIDs = new String[enterpriseData.size()];
			String [] wnames = new String[enterpriseData.size()];
			int acqIndex = 0;
			
			for (int i = 0; i < enterpriseData.size(); i++) {
				String key = enterpriseData_i.next();
				String oid = enterpriseData.get(key);
				String value = null;
				// An entry whose value holds '=' is not queried; the text after the first '=' is
				// stored as the property itself. For example, "Serial" -> "1.2.3=ABC" stores
				// Serial=ABC. Only entries without '=' are sent as OIDs.
				int offset = oid.indexOf("=");
				if (offset != -1) {
					value = oid.substring(offset+1);
					oid = oid.substring(0,offset);
					results.put(key, value);
				} else {
					wnames[acqIndex] = key;
					wOIDs[acqIndex++] = oid;
				}
			}
			// When enterpriseData is given, it fully replaces the default OID list. If every entry
			// held '=', both arrays end up empty and no SNMP query is made, but a session is still
			// opened.
			OIDs = new String[acqIndex];
			names = new String[acqIndex];
			if (acqIndex > 0) {
				System.arraycopy(wOIDs, 0, OIDs, 0, acqIndex);
				System.arraycopy(wnames, 0, names, 0, acqIndex);
			}
		}
		
		SnmpSession session = null;
		try {
			session = openSession(node, readCommunity);
			SnmpVarBind [] vals;
			
			if (OIDs.length > 0) {
				vals = querySNMP(session, node, OIDs, names);
				for (int i = 0; i < names.length; i++) {
					if (vals[i] != null)
						results.put(names[i], vals[i].getValue().toString().trim());
				}
			}
			//only build a fragment when more than two properties were found
			if (results.size() > 2) {
				ret = buildXMLFromVals(results, session, nodename, nodeip);
			}
		} catch (Exception e) {
			s_logger.log(Level.SEVERE,"Error building SNMPRequest",e);
		} finally {
			if (session != null)
				session.close();
		}
		return ret;
	}
	
	protected static Element buildXMLFromVals(Hashtable<String, String> results,
			SnmpSession session, String nodeName, String nodeip) throws IOException {
		Element ret = new Element(FRAG_ROOT_TAG);
		Element root = new Element("CSID");
		ret.addContent(root);
		Element sectionRoot = addSSIDGenSection(root, SYSTEM_IDENTIFIERS);
		addSSIDGenProp(sectionRoot, "CollectorType", "WEBES");
		addSSIDGenProp(sectionRoot, "CollectorVersion", "0.1");

		// The shared formatter is reset to GMT on every call, so timestamps are always in GMT.
		// It is not thread-safe, so one thread at a time uses it.
		synchronized (s_dateFmt) {
			s_dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			addSSIDGenProp(sectionRoot, "TimestampGenerated", s_dateFmt.format(new Date()));
		}

		if (results.containsKey(OSNAME)) {
			String name = results.get(OSNAME);
			String version = results.get(OSVERSION);
			
			// Name and version are joined into one property, e.g. "Windows" and "2003" give
			// "Windows 2003". They are then removed so the generic loop below does not write them
			// a second time.
			addSSIDGenProp(sectionRoot, OSNAMEANDVERSION, name.trim()+" "+(version != null ? version.trim() : ""));
	
			results.remove(OSNAME);
			results.remove(OSVERSION);
		}
		
		Iterator<String> results_i = results.keySet().iterator();
		while (results_i.hasNext()) {
			String name = results_i.next();
			addSSIDGenProp(sectionRoot, name, results.get(name).trim());
		}

		InetAddress myaddr = null;
		// If nodeName does not resolve, nodeip is tried instead. A failure there propagates as an
		// exception.
		try {
			myaddr = InetAddress.getByName(nodeName);
		} catch (Exception e) {
			myaddr = InetAddress.getByName(nodeip);
		}
		
		//MacAddress & NetAddress
		addAddress(session, sectionRoot, myaddr, nodeName);
		
		SnmpPdu nres = session.snmpGetNextRequest(new SnmpOID(
				"1.3.6.1.2.1.4.20.1.1"));
		Vector<String> ips = new Vector<String>();
		while (nres.getVarBind(0).getName().startsWith("1.3.6.1.2.1.4.20.1.1")) {
			String ip = nres.getVarBind(0).getValue().toString();
			if (!ip.equals("127.0.0.1"))
				ips.add(ip);
			nres = session.snmpGetNextRequest(nres.getVarBind(0).getName()
					.toString());
		}

		InetAddress[] addrs = new InetAddress[ips.size()];
		for (int i = 0; i < ips.size(); i++)
			addrs[i] = InetAddress.getByName(ips.elementAt(i));

		
		
		for (int i = 0; addrs != null && i < addrs.length; i++) {
			InetAddress addr = addrs[i];
			sectionRoot = addSSIDGenSection(root, NETWORK_IDENTIFIERS);
			addNetInterfaceAddress(session, sectionRoot, addr);
		}
		return ret;
	}

	private static void addAddress(SnmpSession session, Element root,
			InetAddress addr, String nodefqdn) throws IOException {
		// The value from the first request is used as the interface index for the MAC lookup in
		// the second. An address the agent does not list adds no FQDN, IP or MAC address.
		SnmpPdu res = session.snmpGetRequest(new SnmpOID("1.3.6.1.2.1.4.20.1.2."
				+ addr.getHostAddress()));
		if (res.getErrorStatus() > 0) {
			s_logger.warning("Error during MacAddress step 1: " + res.getErrorStatusString());
			return;
		}
		res = session.snmpGetRequest(new SnmpOID("1.3.6.1.2.1.2.2.1.6."
				+ res.getVarBind(0).getValue().toString()));
		if (res.getErrorStatus() > 0) {
			s_logger.warning("Error during MacAddress step 2: " + res.getErrorStatusString());
		} else {
			String tmp = res.getVarBind(0).getValue().toString();
			String fqdn = addr.getCanonicalHostName();
			String ip = addr.getHostAddress();
			// getCanonicalHostName returns the bare IP text when reverse lookup fails. In that
			// case the caller's node name is used as the FQDN, if one was given.
			if (!ip.equals(fqdn))
				addSSIDGenProp(root, FQDN, fqdn);
			else if (nodefqdn != null)
				addSSIDGenProp(root, FQDN, nodefqdn);

			addSSIDGenProp(root, IPADDRESS, ip);
			if (tmp.length() > 6) {
				// This turns a value like "0x00 0x1A 0x2B" into "0x001A2B" and then drops the
				// leading "0x", giving "001A2B". Values of six characters or fewer are skipped, so
				// no MacAddress property is written for them.
				tmp = tmp.replace(" 0x", "").substring(2);
				addSSIDGenProp(root, MACADDRESS, tmp);
			}
		}	
	}

	private static void addNetInterfaceAddress(SnmpSession session,
			Element root, InetAddress addr) throws IOException {
		// MacAddress & NetworkInterface Description
		SnmpPdu res = session.snmpGetRequest(new SnmpOID("1.3.6.1.2.1.4.20.1.2."
				+ addr.getHostAddress()));

		String[] interfaceTypes = new String[] {
				"undefined", "other", "regular1822", "hdh1822", "ddn-x25", "rfc877-x25",
				"ethernet-csmacd", "iso88023-csmacd", "iso88024-tokenBus", "iso88025-tokenRing", "iso88026-man",
				"starLan", "proteon-10Mbit", "proteon-80Mbit", "hyperchannel", "fddi", 
				"lapb", "sdlc", "ds1", "e1",
				"basicISDN", "primaryISDN", "propPointToPointSerial", "ppp", "softwareLoopback",
				"eon", "ethernet-3Mbit", "nsip", "slip", "ultra", "ds3", "sip", "frame-relay"
		};
		
		if (res.getErrorStatus() > 0) {
			s_logger.warning("Error during MacAddress step 1: " + res.getErrorStatusString());
		} else {
			String index = res.getVarBind(0).getValue().toString();
			res = session.snmpGetRequest(new SnmpOID("1.3.6.1.2.1.2.2.1.6."
					+ index));
			if (res.getErrorStatus() > 0) {
				s_logger.warning("Error during MacAddress step 2: " + res.getErrorStatusString());
			} else {
				String tmp = res.getVarBind(0).getValue().toString();
				
				String ip = addr.getHostAddress();
	
				addSSIDGenProp(root, "InterfaceIPAddress", ip);
				if (tmp.length() > 6) {
					tmp = tmp.replace(" 0x", "").substring(2);
					addSSIDGenProp(root, "InterfaceMacAddress", tmp);
				}
				
				//go back for NIC Description
				res = session.snmpGetRequest(new SnmpOID("1.3.6.1.2.1.2.2.1.3."
						+ index));
				if (res.getErrorStatus() > 0) {
					s_logger.warning("Error during description step 3: " + res.getErrorStatusString());
				} else {
					// The reported type is used as an index into interfaceTypes, so types of 33
					// and above get no description. A non-numeric value throws here and ends the
					// whole build, so the caller returns null.
					int type = Integer.parseInt(res.getVarBind(0).getValue().toString());
					if (type < interfaceTypes.length)
						addSSIDGenProp(root,"InterfaceDescription",interfaceTypes[type]);
				}
				
				//go back for descrname
				res = session.snmpGetRequest(new SnmpOID("1.3.6.1.2.1.2.2.1.2."
						+ index));
				if (res.getErrorStatus() > 0) {
					s_logger.warning("Error during description step 4: " + res.getErrorStatusString());
				} else {
					String name = res.getVarBind(0).getValue().toString();
					// Text from "Driver," onward is cut. For example, "Acme NIC Driver, v2"
					// becomes "Acme NIC ".
					int i = name.indexOf("Driver,");
					if (i != -1) {
						name = name.substring(0, i);
					}
					
					addSSIDGenProp(root,"InterfaceName",name);
				}	
			}
		}
	}

	private static SnmpVarBind[] querySNMP(SnmpSession session, String node,
			String[] OIDs, String[] names) throws IOException 
	{
		SnmpVarBind [] ret = null;
		SnmpPdu res;
		SnmpOID[] gets = new SnmpOID[OIDs.length];
		
		for (int i = 0; i < OIDs.length ; i++) {
			gets[i] = new SnmpOID(OIDs[i]);
		}
		res = session.snmpGetRequest(gets);
		String failNames = "";
		
		// If any OID fails, the batched request is redone one OID at a time. Failed OIDs become
		// null entries, so the returned array stays index-aligned with names.
		if (res.getErrorStatus() > 0) {
			// one of the OIDs failed
			ret = new SnmpVarBind[OIDs.length];
			for (int i = 0; i < OIDs.length ; i++) {
				// query each OID on its own so a single unsupported OID doesn't lose the others
				res = session.snmpGetRequest(new SnmpOID(OIDs[i]));
				if (res.getErrorStatus() > 0) {
					failNames += "\n   " + names[i] + " --> " + res.getErrorStatusString();
					ret[i] = null;
				} else {
					ret[i] = res.getFirstVarBind();
				}
			}
		} else {
			//all OIDS returned.
			ret = res.getVarBinds();
		}

		return ret;
	}

	public static SnmpSession openSession(String host,String readCommunity) throws IOException {
		SnmpSession ret = null;
		String writeCommunity = "public";
		
		// Port 161 is the standard SNMP agent port. Each request waits up to 6000 ms and is
		// retried 3 times.
		SnmpTarget target = new SnmpTarget(host, 161, readCommunity, writeCommunity);
		
		ret = new SnmpSession(target);
		ret.setTimeout(6000);
		ret.setRetries(3);
		
		return ret;
	}

	private static void addSSIDGenProp(Element root, String propTag,
			String value) {
		Element prop = new Element(PROPERTY_TAG);
		root.addContent(prop);
		prop.setAttribute("name", propTag);
		prop.setAttribute("value", value);
	}
	
	private static Element addSSIDGenSection(Element root, String sectionName) {
		Element sectionElement = new Element(SECTION_TAG);
		sectionElement.setAttribute("name",sectionName);
		root.addContent(sectionElement);
		return sectionElement;
	}
	
	/**
	 * returns true if the CSID of this document contains a MC3Version property
	 * @param doc
	 * @return
	 */
	public static boolean isMC3(Document doc) {
		return isMC3(doc.getRootElement());
	}
	
	public static boolean isMC3(Element root) {
		boolean ret = false;
		
		if (root != null) {
			Element csid = root.getChild("CSID");
			if (csid != null) {
				Iterator children = csid.getChildren().iterator();
				// Only direct children of CSID are checked, so properties nested inside a Section
				// are not found. A null root or a missing CSID gives false.
				while (!ret && children.hasNext()) {
					Element element = (Element) children.next();
					ret = "MC3Version".equalsIgnoreCase(element.getAttributeValue("name"));
				}
			}
		}

		return ret;
	}
	 
	/**
	 * objectName is placed between double quotes exactly as given. For example, "Hostname" yields
	 * /HP_OOSIdentifiers/CSID/Section[attribute::name =
	 * "SYSTEM_IDENTIFIERS"]/Property[attribute::name = "Hostname"]/attribute::value.
	 */
	public static String buildXpath(String objectName) {
		return "/"+FRAG_ROOT_TAG+
			"/CSID/"+SECTION_TAG+"[attribute::name = \""+SYSTEM_IDENTIFIERS+"\"]"+
			"/"+PROPERTY_TAG+"[attribute::name = \""+objectName+"\"]"+
			"/attribute::value";
	}
}
