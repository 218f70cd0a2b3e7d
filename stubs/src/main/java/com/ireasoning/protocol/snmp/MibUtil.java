package com.ireasoning.protocol.snmp;

/**
 * Replaces MibUtil of the commercial com.ireasoning SNMP library, which no registry serves.
 * This replacement keeps no MIB modules (none ship here): OIDs are given and printed as dotted
 * numbers, and no OID has a MIB name.
 */
public class MibUtil
{
	/**
	 * Loads MIB-II; with no MIB modules kept there is nothing to read.
	 */
	public static void loadMib2()
	{
	}

	/**
	 * @param oid a dotted numeric OID
	 */
	public static SnmpOID lookupOID(String oid)
	{
		return new SnmpOID(oid);
	}

	/**
	 * @return the MIB name and value of an OID, or null for an OID whose name is not known, which
	 * here is every OID.
	 */
	public static NameValue translate(SnmpOID oid, String value, boolean withIndex)
	{
		return null;
	}
}
