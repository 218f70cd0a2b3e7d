package com.ireasoning.protocol.snmp;

import org.snmp4j.smi.Counter32;

/**
 * Replaces SnmpCounter32 of the commercial com.ireasoning SNMP library, which no registry serves:
 * a Counter32 value over SNMP4J's Counter32.
 */
public class SnmpCounter32 extends SnmpDataType
{
	public SnmpCounter32(long value)
	{
		super(new Counter32(value));
	}
}
