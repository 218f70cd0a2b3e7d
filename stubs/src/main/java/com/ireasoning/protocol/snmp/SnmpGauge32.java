package com.ireasoning.protocol.snmp;

import org.snmp4j.smi.Gauge32;

/**
 * Replaces SnmpGauge32 of the commercial com.ireasoning SNMP library, which no registry serves:
 * a Gauge32 value over SNMP4J's Gauge32.
 */
public class SnmpGauge32 extends SnmpDataType
{
	public SnmpGauge32(long value)
	{
		super(new Gauge32(value));
	}
}
