package com.ireasoning.protocol.snmp;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

/**
 * Replaces SnmpDataType of the commercial com.ireasoning SNMP library, which no registry serves:
 * an SNMP value, held as the SNMP4J variable that does the work.
 */
public class SnmpDataType
{
	protected Variable m_value;

	protected SnmpDataType(Variable value)
	{
		m_value = value;
	}

	/**
	 * Integers print as plain decimals, an IpAddress as a dotted quad, an OID dotted, a printable
	 * OctetString as its text and a binary one as its bytes, "0x00 0x1A ...".
	 */
	public String toString()
	{
		if (m_value instanceof TimeTicks)
			return String.valueOf(m_value.toLong());
		if (m_value instanceof OID)
			return ((OID)m_value).toDottedString();
		if (m_value instanceof OctetString && !((OctetString)m_value).isPrintable())
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : ((OctetString)m_value).getValue())
				hex.append(hex.length() > 0 ? " " : "").append(String.format("0x%02X", b & 0xff));
			return hex.toString();
		}
		return m_value.toString();
	}
}
