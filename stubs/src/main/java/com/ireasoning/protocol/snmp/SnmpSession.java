package com.ireasoning.protocol.snmp;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Replaces SnmpSession of the commercial com.ireasoning SNMP library, which no registry serves:
 * SNMPv1 get and get-next requests to one target, sent by SNMP4J. A missing OID answers error
 * status 2 (noSuchName), as SNMPv1 does; no answer within the timeout and retries is an
 * IOException.
 */
public class SnmpSession
{
	private SnmpTarget m_target;
	private int m_timeout = 5000;
	private int m_retries = 0;

	public SnmpSession(SnmpTarget target)
	{
		m_target = target;
	}

	/** @param timeout milliseconds to wait for each try */
	public void setTimeout(int timeout)
	{
		m_timeout = timeout;
	}

	public void setRetries(int retries)
	{
		m_retries = retries;
	}

	/**
	 * Ends the session, as the library's close does; each request here opens and closes its own
	 * socket, so none is left open to release.
	 */
	public void close()
	{
	}

	public SnmpPdu snmpGetRequest(SnmpOID oid) throws IOException
	{
		return request(PDU.GET, new SnmpOID[] { oid });
	}

	public SnmpPdu snmpGetRequest(SnmpOID[] oids) throws IOException
	{
		return request(PDU.GET, oids);
	}

	public SnmpPdu snmpGetNextRequest(SnmpOID oid) throws IOException
	{
		return request(PDU.GETNEXT, new SnmpOID[] { oid });
	}

	public SnmpPdu snmpGetNextRequest(String oid) throws IOException
	{
		return snmpGetNextRequest(new SnmpOID(oid));
	}

	private SnmpPdu request(int type, SnmpOID[] oids) throws IOException
	{
		CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
			new UdpAddress(InetAddress.getByName(m_target.m_host), m_target.m_port), new OctetString(m_target.m_readCommunity));
		target.setVersion(SnmpConstants.version1);
		target.setTimeout(m_timeout);
		target.setRetries(m_retries);
		PDU pdu = new PDU();
		pdu.setType(type);
		for (SnmpOID oid : oids)
			pdu.add(new VariableBinding((OID)oid.m_value));
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		try
		{
			snmp.listen();
			ResponseEvent<UdpAddress> ev = snmp.send(pdu, target);
			if (ev.getResponse() == null)
				throw new IOException("no answer from " + m_target.m_host + ":" + m_target.m_port
					+ (ev.getError() != null ? ": " + ev.getError() : " (timed out)"));
			return new SnmpPdu(ev.getResponse());
		}
		finally
		{
			snmp.close();
		}
	}
}
