/*
 * Turns one SNMP trap message into a problem ticket. processSnmpMessage screens the trap (source
 * versus agent address, URL protocol, duplicates, argument match), then builds one ordered list of
 * get OIDs: filter rule gets, local gets, the custom gets from m_miscGets, and finally an
 * interface-index get for the agent address. It runs that list as a single order and renders the
 * trap with the results added to its varbinds. Every method works on shared static state
 * (m_getOIDs, m_getResults, m_gets, m_community, m_t, s_messageId), so one message must be
 * processed to the end before another starts. deliverGet and getOrderOid both address that state
 * by order position, which equals the position in m_getOIDs.
 */
package com.evnolia.ars.crs.ih.snmp;

import com.evnolia.ars.Util;
import com.evnolia.ars.crs.ArsURL;
import com.evnolia.ars.crs.CRSmain;
import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.ProblemTable;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * All processing is static; the constructor does nothing, and m_filters and m_miscGets must be
 * assigned before processSnmpMessage runs, since both are dereferenced without a null check.
 */
public class SnmpProblem extends SNMPBase {

public SnmpProblem ()	throws	SNMPProblemException
	{
	}

//*************************************************************	
	
/**
 * Take the SNMP problem data and morph into a problem ticket.
 * 
 * <p>Duplicate problems are first identified then dropped
 *
 * @param message an object to be processed
 * @param burstOnly if set, only the duplicate screening is done
 * @return true if the problem is to be delivered
 * @throws Exception
 */

protected static boolean processSnmpMessage (Message message, boolean burstOnly)
										throws Exception
	{
	
	// initial processing of the SNMP problem report	
	m_getFailure = false;
	// The payload must be an SnmpProblemTable; any other type fails this cast with
	// ClassCastException.
	SnmpProblemTable t = (SnmpProblemTable)message.getPayload();
	
	String srcip = t.gets ("SOURCE_IP");
	String ip = t.gets ("SYSTEM_IP");		
	String cdips = (String) t.get ("SYSTEM_IPS");
	// ips holds the one SYSTEM_IP unless SYSTEM_IPS carries a comma-separated list; it is only
	// used by the duplicate check below.
	String [] ips = new String [1];
	String vendor	= t.gets("VENDOR_ID");
	// These flags test only whether the key is present, whatever its value, so SNMP_RETRY set to
	// "0" still counts as a retry.
	boolean hpsim = (null != t.get ("HPSIM_NOTICE_ID"));
	boolean SNMPretry = (null != t.get ("SNMP_RETRY"));
	boolean userRetry = (null != t.get ("SORT_NAME"));
	sysName = t.gets("SYSTEM_NAME");
	s_messageId = t.gets ("MESSAGE_ID");

	if (cdips != null)
		ips = cdips.split (",");
	else
		ips[0] = ip;
	
	System.out.println ("hpsim=" + hpsim + " SNMPretry=" + SNMPretry + " userRetry=" + userRetry);
   
	// Only a retry takes the community from the message; otherwise the empty string goes to
	// placeSnmpOrder, which makes sameMachine repeat its probe with "public".
	if (SNMPretry)
		m_community = t.gets ("SNMP_TRAP_COMMUNITY");
	else
	   m_community = "";

	// Kept for getOrderOid, which names OIDs with this message's vendor and event id while the
	// order runs.
	m_t = t;	

	// When the source address answers a get on the agent address's row, the agent IP is replaced
	// by the source IP and SOURCE_IP is blanked. sameMachine also resets m_getOIDs, m_gets and
	// m_getResults as a side effect.
	if (sameMachine (srcip, ip))
		{
		infoLog ("Replaced agent IP "+ip+" with source ip "+srcip);
		ip = srcip;
		t.put ("SYSTEM_IP", srcip);
		t.put ("SOURCE_IP", "");
		t.addHostID (srcip);
		}

	// delivery screening			
	
	String key = t.gets("SNMP_EVENT_ID");
	// Index suffixes are stripped so the key matches the filter entries that getFilterData and
	// getFilter look up.
	key = restoreKey (key);	
	
	// collect information for the ticket
		
	String [] varBindBase = t.getVarbinds();
	String filterData = m_filters.getFilterData (key);
	ArsURL url = new ArsURL (filterData.trim());
	
	// Only a "crsm" URL is accepted; any other protocol is logged as Undelivered with no varbinds.
	if (!url.getProtocol().equalsIgnoreCase ("crsm"))
		{
		logNotificationFailure (t, url, new String [0], "invalid protocol", "Undelivered");
		return false;
		}
	
	// Messages flagged by SNMP_RETRY or SORT_NAME skip the duplicate screen; others are compared
	// on event time, filter, the hpsim flag, key, addresses and trap varbinds.
	if ( (!SNMPretry) && (!userRetry) &&
			m_filters.isDuplicateEvent (new Long (t.getTime ("EVENT_DATE_TIME")),
					m_filters.getFilter (key), hpsim, key, ips, varBindBase) )
		{
		logNotificationFailure (t, url, varBindBase, "duplicate", "Undelivered");		
		return false;
		}
		
	// A burst-only pass ends here, after screening and before any SNMP get is placed.
	if (burstOnly)
		return true;

	// Only -2 stops here; -1 continues because the gets may add the varbind that matches, and it
	// is tested again after executeGets.
	if (-2 == url.getFirstArgMatch (varBindBase))
		{
		logNotificationFailure (t, url, varBindBase, "no match", "Informational");		
		return false;
		}
	
	// Both doSNMPGets calls append to the same list and return its total size, so the counts are
	// cumulative: two rule gets then three local gets give 2 and 5.
	m_getOIDs.clear();
	int callCenterGets = doSNMPGets (vendor, ip, m_filters.getFilter (key), t.getOIDs(), varBindBase);
	int localGets = doSNMPGets (vendor, ip, m_filters.getFilter (key), t.getOIDsld(), varBindBase);
	// Appends the custom gets and always the interface-index get last, which getMacAddress reads
	// later.
	miscGets (t, ip, key);
	// Sizes m_getResults to the whole list and places one order; answers arrive by position
	// through deliverGet.
	executeGets (ip);

	if (m_getFailure)
		{
		// A failed retry is marked with "0" and still built into a ticket; a failed first attempt
		// ends processing with SNMPProblemException.
		if (SNMPretry)
			t.put ("SNMP_RETRY", "0");
		else
			throw new SNMPProblemException ("getFailure SNMP");
		}	
	else
		{
		// A successful order drops the retry marker so the table carries no stale flag.
		t.remove ("SNMP_RETRY");
		}
	// Slots past the trap varbinds stay null until results are copied in; unanswered gets leave
	// null entries.
	String [] varBinds = new String [varBindBase.length + callCenterGets + localGets];
			
	for (int index=0; index<varBindBase.length; index++)
		{
		varBinds [index] = varBindBase [index];
		}			
		
	 // Adding VARBINDS to the problemTable
	if (m_getResults != null)
		{
		for (int index=0; index<callCenterGets; index++)
			{
			String getOID;
			// A missing answer leaves the varBinds slot null, while the table receives
			// "<oid>=null" built from the same list position.
			varBinds [varBindBase.length + index] = getOID = m_getResults [index];
			if (getOID == null)
				{
				getOID = m_getOIDs.elementAt (index) + "=null";
				}			
			t.addVarbind (getOID);
			}
		}

	// The URL arguments are matched again, now against the trap varbinds plus the call-center
	// results.
	int match = url.getFirstArgMatch (varBinds);
	int arguments = url.getArgumentCount();

	/*
	 * The URL arguments are cycled through until there is a match.  This
	 * is allowed to fall through when arguments are zero because some
	 * traps have enough gets defined to get everything necessary to
	 * build a tkt.
	 */

	if ( (match<=-1) && (arguments!=0) && ( (m_gets!=0)||(varBindBase.length!=0) ) )
		{
		// Rejection needs no match, at least one argument, and either gets placed or trap varbinds
		// present; a trap with neither also continues.
		logNotificationFailure (t, url, varBinds, "no match", "Informational");		
		return false;
		}
			
	// The matched argument becomes part of the message key only when an argument actually matched.
	if ( (arguments>0) && (match>-1) )
		t.addVarBindToMessageKey (url.getArguments()[match]);

	if (m_getResults != null)
		{
		for (int index=callCenterGets; index<localGets; index++)
			varBinds [varBindBase.length + index] = m_getResults [index];
		}

	String supportingData = null;
	Hashtable calloutData = null;
	
	try
		{
		// Rendering rejections are recognised by "TrapRejected" in the exception text and logged
		// as Informational; any other SNMPProblemException propagates to the caller.
		supportingData = SNMPRenderer.renderTrap (vendor, t.gets("SNMP_EVENT_ID"), varBinds);
		}
	catch (SNMPProblemException e)
		{
		if (-1 != e.toString().indexOf ("TrapRejected"))
			{
			logNotificationFailure (t, url, varBinds, "Lookup trap rejection", "Informational");
			return false;
			}

		throw e;
		}

	// do some adjustments just for the trap
	int startOfCaseTitle = "Title: ".length();
	// The title is the text from after the seven-character "Title: " prefix up to the first
	// carriage return; "Title: Fan failed\r..." gives "Fan failed". With no carriage return past
	// index 7 the title stays empty.
	int endOfCaseTitle = supportingData.indexOf (0x0d);
	String caseTitle = "";
	
	if (endOfCaseTitle > startOfCaseTitle)
			{
			caseTitle = supportingData.substring (startOfCaseTitle, endOfCaseTitle);
			t.put ("CASE_TITLE", caseTitle);		
			}

	// Copies custom get results into the table, then fetches the MAC address; that fetch rewrites
	// m_getOIDs, so it must come after all list-position lookups.
	addMiscGetInfo (t, localGets, ip);
	
	try
	{	
		// Any exception from rendering or adding callout data is swallowed, so the ticket still
		// carries its supporting data.
		calloutData = SNMPRenderer.renderTrapCalloutData (vendor, t.gets("SNMP_EVENT_ID"), varBinds);
		t.addCalloutData (calloutData, caseTitle);
	}
	catch (Exception e)
	{
	}
	
	t.addSupportingData (supportingData);
	return true;
	}

/*
 * Turns the writeUTF bytes of a string (skipping the two byte length
 * prefix) into a dotted OID index, prefixed by the string length.
 */
private static String getStringOid (byte [] data)
	{
	// Each byte after the two-byte header becomes "." plus its unsigned decimal value without
	// leading zeros. "ab" is written as 0,2,97,98 and yields ".2.97.98"; a byte of 105 yields
	// ".105", and a byte of 5 yields ".5".
	int d;
	byte di;
	int dIndex = -1;		
	byte modulus;		
	char [] decData = new char [] {'0','1','2','3','4','5','6','7','8','9'};
	// Four chars per byte cover a dot and at most three digits.
	char [] cdata = new char [data.length << 2];

	try
		{
		for (int dataIndex = 2; dataIndex < (data.length); dataIndex++)
			{
			cdata [++dIndex] ='.';
			d=data[dataIndex] & 0xff;
			
			modulus = 100;
			
			while (modulus > 1)
				{
				if ( ( (di=(byte)(d/modulus)) != 0) ||
				 (cdata [dIndex]!='.') ) 													
					cdata [++dIndex] = decData [di]; 
				d %= modulus;					
				modulus /=10;
				}
			cdata [++dIndex] = decData [d];
			}
		}
	catch (Exception e)
		{
		errorLog (s_messageId, "", e);
		// On any exception a NUL char is appended and included in the returned text.
		cdata [++dIndex] = 0x00;
		}
	// The length prefix is the encoded byte count (array length minus the header), which differs
	// from the char count for non-ASCII data.
	return new StringBuilder (".").append (data.length-2).append (String.copyValueOf (cdata, 0, ++dIndex)).toString();	
	}

/*
 * Strips the varbind index values that may have been appended
 * to the event key.
 */

static String restoreKey (String key)
{
	
	int i;
	
	// The key is cut at the third "_" found from position 10 on, and only when it carries ".x_".
	// With underscores at 14, 17 and 20, the first 20 characters remain.
	if ( (key.length() > 10) && (key.contains (".x_")) &&
		 (-1!=(i=key.indexOf ('_', 10))) &&
		 (-1!=(i=key.indexOf ('_', i + 1))) &&		 
		 (-1!= (i = key.indexOf ('_', i + 1))) )	 	
		key = key.substring (0, i);

	// Keys with fewer than three underscores from position 10 on are returned whole.
	return key;
}

/*
 * Returns the data as a dotted numeric OID suffix, or null
 * if it is not made of numbers.
 */
private static String oidFixup (String data)
	{
	int i;
	String rval = data;

	// data must be non-empty; the only caller checks its length first.
	if (data.charAt(0) != '.')
		rval = new StringBuilder (".").append (rval).toString();

	// Only the first space is removed: "1 2.3" becomes ".12.3".
	if (-1 != (i = rval.indexOf (' ')))
		rval = new StringBuilder (rval.substring (0,i)).append (rval.substring(i+1)).toString();
	
	// Each dot-separated token must parse as an int, so a value beyond int range gives null;
	// StringTokenizer yields no empty tokens, so consecutive dots still pass.
	StringTokenizer st = new StringTokenizer (rval.substring (1), ".");

	while (st.hasMoreTokens())
		{
		try
			{
			Integer.parseInt (st.nextToken());
			}
		catch (Exception e)
			{
			rval = null;
			break;
			}		
		}	
	
	return rval;
	}


/**
 * Builds the get by appending data to oid as a numeric suffix when oidFixup accepts it, else as
 * the length-prefixed byte index. Oid "1.2.3" with "7.8" gives "1.2.3.7.8"; with "ab" it gives
 * "1.2.3.2.97.98". A null oid or empty data returns null.
 */
private static String createStringIndexedGet (String oid, String data)
	{
	String rval = null;
		
	if ( (oid != null) )
		{				
		if ( (data == null) || (data.length() <= 0) )
			{
			errorLog (s_messageId, new StringBuilder ( "Ignoring get " ).append ( oid ).append ( " no SNMP data" ).toString () );
			}
		else
			{
			StringBuffer sb = new StringBuffer (oid);
			String oiddata = oidFixup (data);
			System.out.println ("MacroIndexs=" + oiddata);
			
			if ( oiddata != null )
				{
				sb.append (oiddata);
				rval = sb.toString ();
				}
			else
				{
			try
				{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream (baos);

				dos.writeUTF (data);
				sb.append (getStringOid (baos.toByteArray()));
				rval = sb.toString ();
				}
			catch (Exception e)
				{
				errorLog (s_messageId, new StringBuilder ( "Ignoring get " ).append (oid).append (" ").toString (), e );
				}
			}
		}
	}				

	return rval;
	}	

/**
 * Only "get" elements count. The name attribute gives the base OID, and the element's children are
 * rendered against the trap varbinds into the index text. Each resulting get is appended to
 * m_getOIDs in document order.
 */
private static void renderXMLGets (String vendor, NodeList macroNodes, String [] oids)
	{
	String oid = null;
	String getIndex = null;

	for (int index=0; index<macroNodes.getLength(); index++)
		try
			{
			String name = macroNodes.item(index).getNodeName();
			if (name.compareTo ("get")==0)
				{
				// Neither the name nor the index of an earlier get carries over.
				oid = getIndex = null;
				NamedNodeMap attributes = macroNodes.item (index).getAttributes();
				Node nameNode = attributes.getNamedItem ("name");
				if (nameNode!=null)
					oid = nameNode.getNodeValue();
				NodeList children = macroNodes.item(index).getChildNodes();
				if (children.getLength () > 0)	
					getIndex = SNMPRenderer.renderXML (vendor, children, oids);
				if ( (oid = createStringIndexedGet (oid, getIndex)) != null)
					{
					traceLog ("Data/index association adding get " + oid);	
					m_getOIDs.addElement (oid);
					}
				}			
			}
		catch (SNMPProblemException e)
			{
			// A "noData" failure is logged only when the get's name is known; any other
			// SNMPProblemException drops that get silently.
			if ( (-1 != e.toString().indexOf ("noData")) && (oid != null) )
				errorLog (s_messageId, new StringBuilder ( "Ignoring get " ).append (oid).append (" no SNMP data").toString ());
			}
	}

/**
 * The fragment is wrapped in a GETS root so several get elements form one document. Parsing holds
 * CRSmain.DOMParserLock; a parse failure is logged and adds no gets.
 */
private static void doXMLGets (String vendor, String ip, Filter filter, String XMLgets, String [] getVarbinds)
	{
	Document doc = null;
	
	synchronized (CRSmain.DOMParserLock)
		{
		DOMParser parser = new DOMParser ();
		StringReader sr = new StringReader (new StringBuilder ("<?xml version=\"1.0\"?><GETS>").append (XMLgets).append ("</GETS>").toString ());		
		System.out.println (XMLgets);
		try
			{
			while (!sr.ready())
				;
			InputSource is = new InputSource (sr);
			parser.parse (is);
			doc = parser.getDocument ();
			}
		catch (Exception e)
			{
			errorLog ( s_messageId, "", e);
			sr.close ();			
			}
		}	
	if (doc != null)
		{
		NodeList rootMacroNodes = doc.getElementsByTagName ("GETS");
		// item(0) is the GETS wrapper itself, whose children are the get elements.
		renderXMLGets (vendor, rootMacroNodes.item (0).getChildNodes (), getVarbinds);
		}
	}

/**
 * Returns the text after the first '=', or "" when there is none: "1.3.6=7" gives "7".
 */
private static String getResult (String oidAndValue)  {
	String rval = "";
	int li;
	if ( -1 != (li = oidAndValue.indexOf ('=')) )
		rval = oidAndValue.substring (li + 1);

	return rval;
	}

/**
 * Reads the last result, which miscGets appended, as the index for a second single get; the array
 * is never empty here because miscGets always adds that get. The new order replaces m_getOIDs and
 * m_gets and writes its answer into result slot 0.
 */
private static String getMacAddress (String ip, boolean sixtyfourBit)
	{
	String mac = null;
	String Oid;
	String result;
	Oid = "1.3.6.1.2.1.4.20.1.2." + ip;

	// Only the last slot is checked; it must start with this exact OID plus '=' to be used.
	int index = m_getResults.length - 1;
	
	if ( (m_getResults [index] != null) &&
	    (m_getResults [index].startsWith (Oid + "=")) )
		{
		result = getResult (m_getResults [index]);
		System.out.println ("getMacAddress 1.3.6.1.2.1.4.20.1.2." + ip + " = " + result);			
		if (result.length() > 0)
		{
			m_gets = 1;
			String [] getQueries = new String [m_gets];
			getQueries [0] = "1.3.6.1.2.1.2.2.1.6."+result;
			m_getOIDs.clear();
			m_getOIDs.addElement (getQueries[0]);
			try
				{
				// A false return from placeSnmpOrder means the order succeeded; the answer is then
				// read from slot 0.
				if (!SNMPBase.getInstance().placeSnmpOrder (ip, getQueries, m_community, false))
					{
					// ISO-8859-1 maps each char back to one byte before Util.getString formats the
					// value.
					mac = Util.getString (getResult (m_getResults[0]).getBytes(StandardCharsets.ISO_8859_1), false);
					// A 12-char value gets "FFFE" inserted in the middle: "001122334455" becomes
					// "001122FFFE334455". The one caller passes false, so this branch is not
					// reached from here.
					if ( (mac.length() == 12) && sixtyfourBit)
						{
						mac = mac.substring (0, 6)+"FFFE"+mac.substring (6);
						System.out.println ("getMacAddress to 64 bit 1.3.6.1.2.1.2.2.1.6." + result + " = " + mac);			
						}
					else
						System.out.println ("getMacAddress 1.3.6.1.2.1.2.2.1.6." + result + " = " + mac);			
					}
				}
			catch (SNMPProblemException e)
				{
				errorLog ( s_messageId, "", e);
				}
			}
		}
	return mac;
	}
	
/**
 * Each entry is handled in one of three ways: an XML fragment (leading '<'), an expression with +
 * - * operators resolved against the trap varbinds, or a plain OID whose last char selects a rule
 * letter or a numeric get. It returns the size of the shared list, not the number added by this
 * call.
 */
private static int doSNMPGets (String vendor, String ip, Filter filter, String [] OIDs, String [] getVarbinds)
	throws SNMPProblemException
	{
	int indexOfLastOctet;

	m_filterName = filter.getfilterName();	
	
	if (OIDs != null)
		for (int i=0; i<OIDs.length; i++)
			{
			String oid;
			String oidStart;
			String get = OIDs [i];
			traceLog ("GET" + i + " " + get);

			if (get.charAt (0) == '<')
				{
				doXMLGets (vendor, ip, filter, get, getVarbinds);
				}
			else
				{
				// Operators come back as tokens, so tokens alternate base OID, operator, operand.
				StringTokenizer tok = new StringTokenizer (get, "+-*", true);
				String getOid = tok.nextToken();
	
				if (tok.hasMoreTokens())
					{	
					while (tok.hasMoreTokens())
						{
						String operator = tok.nextToken();
						oid = tok.nextToken();
						oid = Util.translateVendorOid(oid) ;
						int firstOctet = 0;
						int lastOctet = 0;

						if (operator.equals ("-"))
							{
							// need to parse the oid and get start and end
							// COMPAQ_FMB_SISM_MIB.meterableDevicesEntry:3=d4:1-2
							StringTokenizer itok = new StringTokenizer (oid, "=");
							oid = itok.nextToken ();			
							firstOctet = Integer.parseInt(itok.nextToken("=:"));
							lastOctet = Integer.parseInt(itok.nextToken());	

							// now drop the index part from the oid
							int pos = oid.lastIndexOf ('.');			
							oid = oid.substring (0, pos);
							}

						traceLog ("Data index searching varbinds for " + oid);
						//////////////////////////
						// MATCH THE VARBINDDATA
						/////////////////////////
						
						String match = findMatchingVarbind (oid, getVarbinds);
						// No varbind with this prefix drops the whole get.
						if (match == null)
							{
							getOid = null;
							break;
							}
						
						StringTokenizer vbTok = new StringTokenizer (match, "=");
						String varBindPrefix = vbTok.nextToken();
						traceLog ("Data index found "+match);
						
						if (operator.equals ("*"))
							{
							if (vbTok.hasMoreTokens())
								getOid = createStringIndexedGet (getOid, vbTok.nextToken());
							else
								{
								getOid = null;
								break;
								}
							}
						else 
							{
							if (operator.equals ("+"))
								{
								if (vbTok.hasMoreTokens())
									{
									String data = vbTok.nextToken();
									try
									{
										Long.parseLong (data);
										getOid = getOid + "." +  data ;
									}
									catch (Exception e)
										{
										errorLog ( s_messageId, "Error forming get index ");
										getOid = null ;									
										break;
										}
									}
								else
									{
									getOid = null;
									break;
									}
								}						
							else
								{
								traceLog ("Data index getting index octets " + firstOctet + " " + lastOctet); 
								// theIndex is the matched varbind name past oid. With oid "1.2.3",
								// name "1.2.3.4.5.6.7", first 0 and last 1, theIndex is ".4.5.6.7"
								// and ".5.6" is appended.
								String theIndex = varBindPrefix.substring (oid.length(), varBindPrefix.length());
								int pos = theIndex.indexOf ('.', 1);
								// Running out of dots zeroes a counter, and the test below then
								// drops the get; a complete scan leaves both counters at -1.
								while (firstOctet-- != 0)
									{
									if ( (pos = theIndex.indexOf ('.', pos+1) ) <0)
										{
										firstOctet = 0;
										break;
										}
									lastOctet --;
									}

								int lpos = pos;
								do
									{
									if( (lpos = theIndex.indexOf ('.', lpos+1) ) < 0)
										{
										if (lastOctet != 0)
											{
											lastOctet = 0;
											break;
											}
										lpos = theIndex.length();
										}
									} while (lastOctet-- != 0);			
								if ( ((lastOctet & firstOctet) == 0) || (lpos <= pos))  // lpos == pos just to be sure!
									{
									getOid = null;
									break;
									}
								theIndex = theIndex.substring (pos, lpos);
				
								if (theIndex != null)
									{
									traceLog ("Data index adding index " + theIndex);					
									getOid += theIndex;
									}
								}
							}
						}
					if (getOid != null)
						{
						traceLog ("Data/index association adding get " + getOid);													
						m_getOIDs.addElement (getOid);
						}
					}
				else
					{
					// oidStart is everything before the last dot: "1.2.3.a" selects rule a (case
					// ignored) with "1.2.3".
					indexOfLastOctet = getOid.lastIndexOf ('.');
					oidStart  = "";			
					
					if (indexOfLastOctet >= 0)
						oidStart = getOid.substring (0, indexOfLastOctet);
	
					boolean parse = true;
	
					switch (Character.toLowerCase (getOid.charAt(getOid.length()-1)))
						{
						case 'a':		
							processARule (getVarbinds, filter, oidStart);
							break;
							
						case 'b':
							processBRule (getVarbinds, filter, oidStart);
							break;
							
						case 'c':
							processCRule (getVarbinds, filter, oidStart);
							break;

						case 's':
							processSRule (getVarbinds, oidStart);
							break;
							
						case 'x':
							processXRule (getVarbinds, oidStart);
							break;
	
						default:
							try
								{
								// Any other last octet must be a decimal int, or the get is logged
								// and skipped.
								Integer.parseInt (getOid.substring (indexOfLastOctet+1),10);
								}
							catch (Exception e)
								{
								errorLog ( s_messageId, "Invalid GET OID");
								parse = false;

								}
							if (parse)
								m_getOIDs.addElement (getOid);
						} // end switch
					} // end else
				} // end else
			}
	return m_getOIDs.size();
	}
	

	/*
	 * Tests whether the octet at the given zero based position
	 * of the oid equals the given octet.
	 */
	private static boolean octetMatch (String oid, int octetNumber,
									   String octet)
		{
		// Walks dot-separated fields to the zero-based octetNumber. For "1.3.6.1.4.1.232.1" with 6
		// it compares "232"; the same works when that field is the last. An OID with too few
		// fields returns false.
		boolean rval = false;
		int ti	= -1;
		int li;
		do
			{
			ti++;
			li = ti;
			ti = oid.indexOf ('.', ti);
			}
		while ( (ti > 0) && (octetNumber-- != 0) );

		// we have now scanned from the left to the octet we want to test
		
		if (octetNumber <= 0)
			{
			if (ti < li)
				rval = octet.equals (oid.substring (li));
			else
				rval = octet.equals (oid.substring (li, ti));
			}
				
		return rval;
		}

	/*
	 * This method is to decide whether we consider this Oid
	 * to be ours or not.  Oids in the vendor space are considered when
	 * their enterprise number matches the enterpriseID (232 also counts
	 * for enterprise 11), Oids in 1.3.6.1.3 only for enterpriseID 0,
	 * all others always.
	 */
	private static boolean considerOid(String Oid, String enterpriseID )
		{
		boolean rval = true;

		if (Oid.startsWith("1.3.6.1.4.1"))
			{		
			if ( (!octetMatch (Oid, 6, enterpriseID)) &&
				 (!( (octetMatch (Oid, 6, "232")) && (enterpriseID.equals ("11"))) ) )
				rval = false; 
			}
		else if (Oid.startsWith("1.3.6.1.3"))
			{
			// 1.3.6.1.3
			if (!enterpriseID.equals("0"))
				rval = false; 
			}
		return rval;
		}
	/*
	 * This method probes for the custom configured GET list.
	 * This method picks the members of the list which apply
	 * to this vendor and adds them to the SNMP Get Oids list,
	 * followed by the interface index get for the ip.
	 *
	 * The Get Oids list now has entries added from...
	 * 1) The lookup table to match a specific subset of a trap
	 * 2) A local list used for correlation triggered on local condition
	 * 3) A custom list to add desired oids to the ticket
	 *
	 *
	 */
	private static int miscGets (ProblemTable t, String ip, String trigger) throws SNMPProblemException
		{
		// The enterprise id runs from position 10 of the trigger up to the next '_', cut at a dot:
		// "ABCDEFGHIJ232.1_7" gives "232". The trigger needs an '_' at or after position 10, or
		// substring throws.
		int indexOfEnterprize = 10;
		int indexOf_2 = trigger.indexOf ('_', indexOfEnterprize);
		String enterpriseID = trigger.substring(indexOfEnterprize, indexOf_2);
		int indexOfDot = enterpriseID.indexOf('.');
		if (indexOfDot > 0) enterpriseID = enterpriseID.substring (0, indexOfDot);
		traceLog ("enterpriseID = " + enterpriseID);
				
		if (!m_miscGets.isEmpty())
			{
			for (Enumeration names = m_miscGets.propertyNames(); names.hasMoreElements();)
				{	
				String name = (String) names.nextElement();
				String Oid = (String) m_miscGets.get (name);
	
				if (Oid.charAt(0) == '.') 
					Oid = Oid.substring (1);
			if (considerOid(Oid, enterpriseID))
					{
					traceLog ("Found "+name+" "+Oid);
					String cValue = (String) t.get (name);
					// A custom get is only placed when the table lacks a value for that name, and
					// an OID already in the list is not added twice.
					if (cValue == null || cValue.length() == 0)
						{		
						if( m_getOIDs.contains(Oid)==false )
							m_getOIDs.addElement (Oid);
						else
							{
							System.out.println ("MiscGets ignoring " + Oid);
							}
						}		
					}
				}
			}	
		// Always appended last and never deduplicated; getMacAddress depends on finding its answer
		// in the last result slot.
		m_getOIDs.addElement ("1.3.6.1.2.1.4.20.1.2." + ip);
		return m_getOIDs.size();
		}

	/*
	 * Copies the results of the custom configured gets into the
	 * problem table and adds the MAC address of the system.
	 */
	private static void addMiscGetInfo (ProblemTable t, int bIndex, String ip)
		{
		String OID, data;
		int i, j;
		
		if (m_getResults != null)
			{
			// Each non-empty result is matched against the custom property OIDs with any leading
			// dot removed; the first name whose "OID=" starts the result receives the value.
			for (j=0; j<m_getResults.length; j++)
				{	
				// for each OID from SNMP
				i = 0;
				Enumeration names = m_miscGets.propertyNames();					
							
				String name = null;																				
				if (m_getResults [j] != null && m_getResults [j].length() != 0)
					{

					// for each name of a trap
					while (names.hasMoreElements())
						{
						// get a name and OID
						name = (String) names.nextElement();
						OID = (String) m_miscGets.get (name);
						
						if (OID.charAt(0) == '.') 
							OID = OID.substring (1);
						if (m_getResults[j].startsWith (OID + "="))
							break;
						name = null;
						i++;
						}
				
					if (name != null)
						{
								
						data = m_getResults [j].substring (m_getResults [j].indexOf ('=')+1);
						// The raw value after '=' is converted by SnmpProblemTable.toVisible
						// before it is stored.
						data = SnmpProblemTable.toVisible (data);			
						traceLog ("Adding to ProblemTable "+name + "="+ data);
						if (name.equalsIgnoreCase("ALT_HARDWARE_TYPE"))
							{
							altHardwareType (t, data);
							}
						else
							{
							t.put (name, data);
							}
						}
					}
				}		
			
			String mac = getMacAddress (ip, false);				
			if (mac != null)
				{					
				traceLog ("Adding to ProblemTable MAC_ADDRESS=" + mac);
				t.put ("MAC_ADDRESS", mac);			
				}
			}
		} // end of addMiscGetInfo routine

	/**
	 * "Hardware: x86 - Software: Windows" gives hardware "x86" and OS "Windows". Text containing
	 * "Linux " takes the OS from after the first space at or past index 6 through eleven chars
	 * beyond the last colon, and the hardware from the rest; any other text is all hardware.
	 */
	private static void altHardwareType (ProblemTable t, String data)
		{
		String hardwareType = null;
		String osType = null;
		int i = data.indexOf (" - Software:");
		int j = data.indexOf ("Hardware: ");
		if ( (j >= 0) && (j < i) )
			{
			hardwareType = data.substring (j+10, i).trim();
			osType = data.substring (i+12).trim();
			}
		else if (data.indexOf ("Linux ") != -1)
			{
			StringBuffer st = new StringBuffer ();
			st.append ("Linux ");
			j = data.indexOf (' ', 6);
			i = data.lastIndexOf (':');
			if ( (i != -1) && (j != -1) )
				{
				st.append (data.substring (j+1, i+12));
				hardwareType = data.substring (i+13).trim();
				osType = st.toString().trim();
				}
			}
		else
			{
			hardwareType = data.trim();
			}

		// Values already in the table are kept; only absent keys are filled.
		if (t.get ("HOST_HARDWARE_TYPE") == null && hardwareType != null)
			{			
			t.put ("HOST_HARDWARE_TYPE", hardwareType);
			}
			
		if (t.get ("HOST_OS_TYPE") == null && osType!= null)
			{
			t.put ("HOST_OS_TYPE", osType);
			}			

		}


	/**
	 * An empty or null source address returns false without any get. The probe first uses the
	 * current community and, when that fails and the community is not "public", repeats with
	 * "public". A false return from placeSnmpOrder counts as an answer.
	 */
	private static boolean sameMachine (String srcip, String ip) throws SNMPProblemException
	{
	    boolean status = false;
	    if ( (srcip != null) && (srcip.length() > 0) )
	    {
		m_gets = 1;
		String [] getQueries = new String [m_gets];
		m_getResults = new String [m_gets];
		getQueries [0] = "1.3.6.1.2.1.4.20.1.1." + ip;
		m_getOIDs.clear();
		m_getOIDs.addElement (getQueries[0]);
		if (!SNMPBase.getInstance().placeSnmpOrder (srcip, getQueries, m_community, false))
		{
			status = true;
		}
		else
		{
		    if (!m_community.equalsIgnoreCase("public"))
		    {
			if (!SNMPBase.getInstance().placeSnmpOrder (srcip, getQueries, "public", false))
			{
			    status = true;
			}

		    }
		}

	    }
		return status;
	}
	
	private static void executeGets (String ip) throws SNMPProblemException
	{
		m_gets = m_getOIDs.size();
		m_getResults = new String [m_gets];
		m_getFailure = false;
		// A missing or "unknown" address places no order; the failure flag stays false and every
		// result slot stays null.
		if ( (ip == null) || (ip.length() == 0) ||
				ip.equalsIgnoreCase ("unknown"))
			warnLog ("INVALID_SNMP_IP", ip);
		else
		{
			if (m_gets > 0)
			{
				traceLog ("Doing "+ m_gets + " SNMP gets");
				String [] getQueries = new String [m_gets];
				m_getOIDs.copyInto (getQueries);
				// doing regular gets
				m_getFailure = SNMPBase.getInstance().placeSnmpOrder (ip, getQueries, m_community, true);
				traceLog ("Awakened after SNMP get order complete");   
			}
		}

	}

	
	private static void processXRule (String [] getVarbinds, String tableIndex)
		{
		String lastElement = null;
		int lastDot = tableIndex.lastIndexOf (".");
		
		if (lastDot >=0)
			{
			lastElement = tableIndex.substring (lastDot+1, tableIndex.length());
			tableIndex = tableIndex.substring (0, lastDot);
			}

		String match = findMatchingVarbind (tableIndex, getVarbinds);
		if (match != null)
			{
			String varBindPrefix = getVarbindPrefix (match);
			m_getOIDs.addElement (tableIndex + "." + lastElement + varBindPrefix.substring (tableIndex.length(), varBindPrefix.length()));
			}
		}
	private static void processSRule (String [] getVarbinds, String TheOid)
		{
		int lastOctetPos = TheOid.lastIndexOf ('.');
	
		if ( lastOctetPos < 0)
			return;
		
		String MatchOid = TheOid.substring(0, lastOctetPos);
		String match = findMatchingVarbind (MatchOid, getVarbinds);
				
		if (match != null)
			{
			String varbind = getVarbindPrefix (match);
			String suffix = varbind.substring (MatchOid.length() + 1, varbind.length());
			int firstOctetPos = suffix.indexOf ('.');
			if (firstOctetPos < 0)	
				return ; 
			suffix = suffix.substring (firstOctetPos, suffix.length());
			
			String TgtOid = TheOid + suffix;
			m_getOIDs.addElement (TgtOid);			
			}
		}

	/**
	 * Rules a, b and c differ only in which filter table index they pass to processLetterIndex.
	 */
	private static void processARule (String [] getVarbinds, Filter filter, String tableIndex)
	{
		traceLog ("Processing A rule " + tableIndex);
		String index = filter.getTableIndexA();			
		processLetterIndex (getVarbinds, tableIndex, index);
	}

	private static void processBRule (String [] getVarbinds, Filter filter, String tableIndex)
	{
		traceLog ("Processing B rule " + tableIndex);
		String index = filter.getTableIndexB();		
		processLetterIndex (getVarbinds, tableIndex, index);
	}

	private static void processCRule (String [] getVarbinds, Filter filter, String tableIndex)
	{
		traceLog ("Processing C rule " + tableIndex);
		String index = filter.getTableIndexC();		
		processLetterIndex (getVarbinds, tableIndex, index);
	}
	
	private static void processLetterIndex (String [] getVarbinds, String TheOid, String index)
	{

		int lastOctetPos = TheOid.lastIndexOf ('.');
		if ( lastOctetPos < 0)
			return;
		
		int commaPos = index.indexOf (',');
		if (commaPos < 0)
			return;
	
		String Altidx = index.substring(0, commaPos);
		
		lastOctetPos = Altidx.lastIndexOf ('.');				
		if ( lastOctetPos < 0)
			return;

		Altidx = Altidx.substring (0, lastOctetPos);
		
		traceLog ("Finding matching varbind " + Altidx);

		String match = findMatchingVarbind(Altidx, getVarbinds);
			
		if (match != null)
		{
			String varbind = getVarbindPrefix (match);
			String suffix = varbind.substring(Altidx.length() + 1, varbind.length());
			int firstOctetPos = suffix.indexOf('.');
			if (firstOctetPos < 0)
				return;
			
			suffix = suffix.substring(firstOctetPos, suffix.length());
			String TgtOid = TheOid + suffix;
			traceLog ("get " + TgtOid);
			m_getOIDs.addElement (TgtOid);
		}
	}
	
	/**
	 * Returns the name part of a "name=value" varbind.
	 */
	private static String getVarbindPrefix (String varBind)
	{
		StringTokenizer vbTok = new StringTokenizer (varBind, "=");
		return vbTok.nextToken();
	}
	
	/**
	 * Returns the first varbind in array order whose name part starts with OID as text, or null.
	 */
	private static String findMatchingVarbind (String OID, String [] varbinds)
	{
		String varBind;
			
		for (int varbindIndex=0; varbindIndex<varbinds.length; varbindIndex++)
			{
			varBind = varbinds [varbindIndex];
			
			StringTokenizer vbTok = new StringTokenizer (varBind, "=");
			
			if ( (vbTok.hasMoreTokens()) && 
			vbTok.nextToken().startsWith (OID) )
				{
				return varBind;
				}
			}
	
	return null;
	}

/**
 * Synchronized so concurrent answers store safely; iOrderNum is the position the OID had in
 * m_getOIDs when the order was placed.
 */
protected synchronized static void deliverGet (int iOrderNum, String name, String value)
	{
	m_getResults [iOrderNum] = name + "=" + value;	
	}

protected static String getFilterName()	
	{
	return m_filterName;
	}
	
/**
 * Pairs the OID at that order position with the name the renderer gives for the current message's
 * vendor and event.
 */
protected static String getOrderOid (int iOrderNum)
	{
	String oid = m_getOIDs.elementAt (iOrderNum);
	return oid + " " + SNMPRenderer.getOidName (m_t.gets ("VENDOR_ID"), m_t.gets ("SNMP_EVENT_ID"), oid);
	}
/**
 * Filter table looked up by the restored event key for URL data, filters and duplicate screening.
 */
protected static FilterMap m_filters = null;
/**
 * Maps problem table names to OIDs; the names double as keys for the values copied back by
 * addMiscGetInfo.
 */
protected static Properties m_miscGets = null;
private	static String s_messageId = null;	

/**
 * Holds "oid=value" strings by order position; null where no answer arrived.
 */
private static String [] m_getResults = new String [0];

private static boolean m_getFailure = false;

private static String m_filterName = null;

private static int m_gets;

/**
 * The ordered get list; an entry's position is the index of its answer in m_getResults.
 */
private static Vector<String> m_getOIDs = new Vector<String>();

private static SnmpProblemTable m_t = null; 

/**
 * Community for every order; empty unless the message is an SNMP retry.
 */
private static String m_community = null;
}
