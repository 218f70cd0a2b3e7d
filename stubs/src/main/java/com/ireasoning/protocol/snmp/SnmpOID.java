package com.ireasoning.protocol.snmp;

import org.snmp4j.smi.OID;

/**
 * Replaces SnmpOID of the commercial com.ireasoning SNMP library, which no registry serves:
 * an OBJECT IDENTIFIER over SNMP4J's OID, given and printed dotted.
 */
public class SnmpOID extends SnmpDataType
{
	public SnmpOID(String oid)
	{
		super(new OID(oid));
	}

	SnmpOID(OID oid)
	{
		super(oid);
	}

	/**
	 * @return true when the dotted text of this OID begins with the given text.
	 */
	public boolean startsWith(String prefix)
	{
		return toString().startsWith(prefix);
	}
}
