package com.evnolia.ars.crs.ih.snmp;

import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.ProblemTable;
import com.evnolia.ars.crs.XMLreceiver;
import com.evnolia.ars.logging.SystemLog;

import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Problem table for SNMP traps.
 */
public class SnmpProblemTable
		extends
			ProblemTable
{

	private static final long	serialVersionUID	= -6243263099869519661L;
	protected Vector<String>	m_varbinds			= new Vector<String>();
	protected String[]			m_oids				= new String[0];
	protected String[]			m_oidsld			= new String[0];

	/**
	 * Fills in the trap fields from the filter map entry of the trigger and
	 * creates the problem message.
	 * 
	 * @param eventid
	 * @param timeTick
	 * @param trigger
	 * @param map
	 * @return the message of the problem table
	 * @throws Exception
	 */
	public Message createSnmpProblemMsg (String eventid, String timeTick,
										 String trigger, FilterMap map)
			throws Exception
	{
		Date now = new Date ();

		put ("TRAP_TIMETICK", timeTick);
		put ("EVENT_REPORT_GENERATOR", "IM agent");
		put ("SNMP_EVENT_ID", trigger);
		put ("VENDOR_ID", map.getVendor (trigger));

		// The GET OID lists and the severity both come from the filter entry for trigger.
		m_oids = map.getGETOIDs (trigger);
		m_oidsld = map.getGETOIDsld (trigger);

		String severity = map.getSeverity (trigger);
		return createNewProblemMsg (eventid, now, severity);
	}

	/**
	 * Appends the varbind to the SNMP_EVENT_ID field.
	 */
	public void addVarBindToMessageKey (String varBind)
	{
		// "1.3.6.1.4.1.232.18=5" becomes "232.18=5" and appends "_232.18_5". "1.3.6.1.3.1=x"
		// becomes "0.1=x" and appends "_0.1_x".
		if (varBind.startsWith ("1.3.6.1.4.1."))
		{
			int postfixStart = ("1.3.6.1.4.1.").length ();
			varBind = varBind.substring (postfixStart);
		}
		else if (varBind.startsWith ("1.3.6.1.3"))
		{
			int postfixStart = ("1.3.6.1.3").length ();
			varBind = "0" + varBind.substring (postfixStart);
		}

		put("SNMP_EVENT_ID", ((String)get("SNMP_EVENT_ID")) + "_" + varBind.replace('=', '_'));

		return;
	} // end addVarBindToMessageKey method

	/**
	 * Maps a string holding non-printable characters to a hex representation,
	 * since raw ones would prevent reparsing of the records.
	 * 
	 * @param arg
	 * @return the string converted to printable (and hence searchable
	 *         characters)
	 */
	public static String toVisible (String arg)
	{
		String nString = arg;
		int slen = arg.length (), i;
		char sc[] = new char[slen], c;

		// 1. initialize
		arg.getChars (0, slen, sc, 0);

		// 2. find the first non-printable character
		for (i = 0;
			i < slen
					&& ((((c = sc[i]) >= 32) && (c <= 126)) || (c == 13)
							|| (c == 10) || (c == 9));
			i++)
			;

		// 3. if one was found, convert the whole string to hex
		if (i < slen)
		{
			if (sc[0] == '=')
			{
				nString = "=0x";
				i = 1; // skip the leading '='
			}
			else
			{
				nString = "0x";
				i = 0;
			}
			for (; i < slen; i++)
			{

				/* pad single hex digits with a leading zero */
				if ((c = sc[i]) < 16)
				{
					nString = nString.concat ("0" + Integer.toHexString (c));
				}
				else
				{
					nString = nString.concat (Integer.toHexString (c));
				}
			}
		}
		return nString;
	}

	/**
	 * Adds one "oid=value" varbind to the varbind list and the SNMP_OIDS field.
	 * 
	 * @param s
	 */
	public void addVarbind (String s)
	{
		SystemLog.logger.finest (s + " Length=" + s.length ());

		// remove surrounding whitespace
		s = s.trim ();

		// Empty tokens are skipped, and only the first two tokens are used. So "a=b=c" gives name
		// "a" and value "b", and "=x" gives name "x" with no value.
		StringTokenizer tok = new StringTokenizer (s, "=");
		String oidName;
		String oidValue = null;
		String snmpOIDS;

		if (tok.countTokens () > 0)
		{
			// The whole trimmed string is kept as the varbind, not just the first two tokens.
			m_varbinds.addElement (s);

			oidName = tok.nextToken ();
			// createMessageFromXML parses this exact OID element layout back, so both must change
			// together.
			snmpOIDS = "\t\t<OID name=\"" + XMLencode (oidName) + "\">";

			if (tok.hasMoreTokens ())
			{
				// make binary values printable
				oidValue = toVisible (tok.nextToken ());
				promoteOID (oidName, oidValue);
				snmpOIDS += XMLencode (oidValue);
			}

			snmpOIDS += "</OID>\r\n";

			put("SNMP_OIDS", ((String)get("SNMP_OIDS")) + snmpOIDS);
		}
		else
		{
			System.out.println ("addVarbind empty object");
		}

		return;
	}

	public void addVarbinds (String[] s)
	{
		// This resets SNMP_OIDS, so a second call discards the earlier OIDs in that field.
		// m_varbinds still keeps them.
		put("SNMP_OIDS", "\r\n");

		for (int index = 0; index < s.length; index++)
		{
			addVarbind (s[index]);
		}//for
		return;
	}//end of addVarbinds method

	public String[] getOIDs ()
	{
		return m_oids;
	}

	public String[] getOIDsld ()
	{
		return m_oidsld;
	}

	public String[] getVarbinds ()
	{
		// Callers get a copy and cannot change the internal vector.
		String[] s = new String[m_varbinds.size ()];
		m_varbinds.copyInto (s);
		return s;
	}

	/**
	 * Get the name of the problem area.
	 */
	public String getProblemArea ()
	{
		return "SNMP trap";
	}

	/**
	 * Get the event code (i.e. the part of the problem area that further
	 * defines the area).
	 */
	public String getEventCode ()
	{
		return gets("SNMP_EVENT_ID");
	}

	// Map of OIDs and the table entry they map to.

	protected void promoteOID (String oidNumber, String oidValue)
	{
		// The literal text "null" counts as no value and promotes nothing.
		if (oidValue != null && !oidValue.equals ("null"))
		{
			// trim surrounding whitespace
			oidValue = oidValue.trim ();

			if (oidNumber.equals ("1.3.6.1.4.1.232.2.2.2.1.0"))
			{
				save("SYSTEM_NUMBER", oidValue);
				save("DETECTED_SYSTEM_NUMBER", oidValue);
			}
			else if (oidNumber.equals ("1.3.6.1.2.1.1.1.0"))
			{
				int swindx;

				// sysDescr sets the OS type only if none is known yet, using the text after
				// "software:" in any case. "Hardware: x Software: Windows" gives "Windows".
				if ((get("HOST_OS_TYPE") == null)
						&& (-1 != (swindx = oidValue.toLowerCase ().indexOf (
								"software:"))))
				{
					save("HOST_OS_TYPE", oidValue.substring (
							swindx + "software:".length ()).trim ());
				}
			}
			else if (oidNumber.equals ("1.3.6.1.4.1.232.11.2.2.1.0"))
			{
				save("HOST_OS_TYPE", oidValue);
				setOsVersion();
			}
			else if (oidNumber.equals ("1.3.6.1.4.1.232.11.2.2.2.0"))
			{
				save("HOST_OS_VERSION", oidValue);
				setOsVersion();
			}
			else if (oidNumber.equals ("1.3.6.1.4.1.232.11.2.2.3.0"))
			{
				save("HOST_OS_DESC", oidValue);
				setOsVersion();
			}
			else if (oidNumber.equals ("1.3.6.1.4.1.232.2.2.2.6.0"))
			{
				save("PRODUCTID", oidValue);
				save("DETECTED_PRODUCTID", oidValue);
			}
			else if (oidNumber.startsWith ("1.3.6.1.4.1.232.22.2.3.1.1.1.7"))
			{
				save("DEVICE_SERIAL_NUMBER", oidValue);
			}
			else if (oidNumber.startsWith ("1.3.6.1.2.1.1.4"))
			{
				setContactData (oidValue, "", "", "", "");
			}
			else if (oidNumber.startsWith ("1.3.6.1.2.1.1.6"))
			{
				save("LOCATION", oidValue);
			}
			else if (oidNumber.startsWith ("1.3.6.1.2.1.1.5"))
			{
				save("NETBIOS_NAME", oidValue);
			}
			else if (oidNumber.startsWith ("1.3.6.1.4.1.11.2.23.35.1"))
			{
				save("co_event_FailingFRULocation", oidValue);
			}
		}//if           
		return;
	} //promoteOID  

	private void setOsVersion ()
	{
		String osType = (String)get("HOST_OS_TYPE");
		String osVersion = (String)get("HOST_OS_VERSION");
		String osDesc = (String)get("HOST_OS_DESC");

		// Once type, version and description are all present, and neither type nor version
		// mentions "Service Pack", the description moves into the version. Version "5.2" with
		// description "SP1" gives "5.2 SP1" and an empty description.
		if (osType!=null && osVersion!=null && osDesc!=null
			&& !osType.contains ("Service Pack")
			&& !osVersion.contains ("Service Pack"))
		{
			osVersion += " " + osDesc;
			put ("HOST_OS_VERSION", osVersion);
			put ("HOST_OS_DESC", "");
		}
	}

	@Override
	public Message createMessageFromXML (String xml, String destinationURL,
			XMLreceiver consumer) throws Exception
	{
		// Super class decodes XML into the table and produces the message. Here
		// we have to turn the varbinds in the SNMP_OIDS field into the m_varbinds
		// vector.
		Message m = super.createMessageFromXML (xml, destinationURL, consumer);

		FilterMap map = SnmpIH.getFilterMap ();
		// The filter is kept under the trigger without the suffixes of addVarBindToMessageKey.
		String trigger = SnmpProblem.restoreKey ((String)get("SNMP_EVENT_ID"));

		m_oids = map.getGETOIDs (trigger);
		m_oidsld = map.getGETOIDsld (trigger);

		String oids = (String)get("SNMP_OIDS");
		StringTokenizer tok = new StringTokenizer (oids, "<");
		String token, name, value;
		while (tok.hasMoreTokens ())
		{
			token = tok.nextToken ();
			// Splitting on '<' also yields the closing "/OID>" pieces, which fail this test and
			// are skipped.
			if (token.startsWith ("OID name=\""))
			{
				// name is all the characters between the 1st quote and before the 2nd
				name = token.substring ("OID name=\"".length (), token
						.indexOf ('"', "OID name=\"".length () + 1));
				value = token.substring (token.indexOf ('>') + 1);

				// A "null" value is dropped; the OIDs after it are kept.
				if (value.equals ("null"))
					continue; // skip a "null" value

				m_varbinds.add (XMLdecode (name) + "=" + XMLdecode (value));
			}
		}
		return m;
	}

} // end SnmpProblemTable class
