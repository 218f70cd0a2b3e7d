package com.evnolia.ars.crs;

/**
 * Stand-in for the host server's event detector (the host is not part of this project); it holds
 * the SNMP trap detector.
 */
public class Detector
{
	public SnmpJNI m_snmpJNI;

	public Detector(int trapPort)
	{
		m_snmpJNI = new SnmpJNI(trapPort);
	}
}
