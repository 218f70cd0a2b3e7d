package com.ireasoning.protocol.snmp;

import org.snmp4j.smi.IpAddress;

/**
 * Replaces SnmpIpAddress of the commercial com.ireasoning SNMP library, which no registry serves:
 * an IpAddress value over SNMP4J's IpAddress.
 */
public class SnmpIpAddress extends SnmpDataType
{
	public SnmpIpAddress(String value)
	{
		super(new IpAddress(value));
	}
}
