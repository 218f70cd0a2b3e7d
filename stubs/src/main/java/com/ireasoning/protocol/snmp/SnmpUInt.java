package com.ireasoning.protocol.snmp;

import org.snmp4j.smi.UnsignedInteger32;

/**
 * Replaces SnmpUInt of the commercial com.ireasoning SNMP library, which no registry serves:
 * an Unsigned32 value over SNMP4J's UnsignedInteger32.
 */
public class SnmpUInt extends SnmpDataType
{
	public SnmpUInt(long value)
	{
		super(new UnsignedInteger32(value));
	}
}
