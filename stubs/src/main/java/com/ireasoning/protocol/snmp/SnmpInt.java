package com.ireasoning.protocol.snmp;

import org.snmp4j.smi.Integer32;

/**
 * Replaces SnmpInt of the commercial com.ireasoning SNMP library, which no registry serves:
 * an INTEGER value over SNMP4J's Integer32.
 */
public class SnmpInt extends SnmpDataType
{
	public SnmpInt(int value)
	{
		super(new Integer32(value));
	}
}
