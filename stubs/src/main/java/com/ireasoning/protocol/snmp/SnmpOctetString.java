package com.ireasoning.protocol.snmp;

import org.snmp4j.smi.OctetString;

/**
 * Replaces SnmpOctetString of the commercial com.ireasoning SNMP library, which no registry serves:
 * an OCTET STRING value over SNMP4J's OctetString.
 */
public class SnmpOctetString extends SnmpDataType
{
	public SnmpOctetString(String value)
	{
		super(new OctetString(value));
	}
}
