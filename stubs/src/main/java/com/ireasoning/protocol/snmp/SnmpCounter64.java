package com.ireasoning.protocol.snmp;

import org.snmp4j.smi.Counter64;

/**
 * Replaces SnmpCounter64 of the commercial com.ireasoning SNMP library, which no registry serves:
 * a Counter64 value over SNMP4J's Counter64.
 */
public class SnmpCounter64 extends SnmpDataType
{
	public SnmpCounter64(long value)
	{
		super(new Counter64(value));
	}
}
