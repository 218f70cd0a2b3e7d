package com.ireasoning.protocol.snmp;

import org.snmp4j.smi.TimeTicks;

/**
 * Replaces SnmpTimeTicks of the commercial com.ireasoning SNMP library, which no registry serves:
 * a TimeTicks value over SNMP4J's TimeTicks.
 */
public class SnmpTimeTicks extends SnmpDataType
{
	public SnmpTimeTicks(long value)
	{
		super(new TimeTicks(value));
	}
}
