package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.logging.SystemLog;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Stand-in for the host server's native SNMP trap detector (the host and its JNI library are not
 * part of this project): it receives SNMPv1 traps on a UDP port of this machine through SNMP4J
 * and hands each to its subscriber.
 */
public class SnmpJNI
implements CommandResponder
{
	private int m_port;
	private Snmp m_snmp = null;
	private SnmpTrapReceiver m_receiver = null;
	private Vector<String> m_registeredTraps = new Vector<String>();

	public SnmpJNI(int port)
	{
		m_port = port;
	}

	/**
	 * Starts receiving traps for the receiver.
	 */
	public synchronized void subscribe(SnmpTrapReceiver receiver) throws ARSException
	{
		m_receiver = receiver;
		try
		{
			m_snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(m_port)));
			m_snmp.addCommandResponder(this);
			m_snmp.listen();
			SystemLog.info("SNMP detector listening on UDP port " + m_port);
		}
		catch (IOException e)
		{
			throw new ARSException("SNMP detector cannot listen on UDP port " + m_port + ": " + e);
		}
	}

	/**
	 * Keeps the trap OID registered: the traps the subscriber takes.
	 */
	public void registerTrap(String oid)
	{
		m_registeredTraps.add(oid);
		SystemLog.info("SNMP detector registered trap " + oid);
	}

	/**
	 * Stops receiving and tells the subscriber.
	 */
	public synchronized void stop() throws IOException
	{
		if (m_snmp != null)
		{
			m_snmp.close();
			m_snmp = null;
			m_receiver.listenerStopped();
		}
	}

	public void processPdu(CommandResponderEvent event)
	{
		PDU pdu = event.getPDU();
		if (pdu == null || pdu.getType() != PDU.V1TRAP)
			return;
		PDUv1 trap = (PDUv1) pdu;
		InetAddress sender = ((IpAddress) event.getPeerAddress()).getInetAddress();
		String host = sender.getCanonicalHostName();
		if (host.equals(sender.getHostAddress()))
			host = "unknown host";
		String[] varbinds = new String[trap.size()];
		for (int i = 0; i < varbinds.length; i++)
		{
			VariableBinding vb = trap.get(i);
			Variable v = vb.getVariable();
			String value;
			if (v instanceof OctetString)
				value = new String(((OctetString) v).getValue(), java.nio.charset.StandardCharsets.ISO_8859_1);
			else if (v instanceof TimeTicks)
				value = String.valueOf(v.toLong());
			else
				value = v.toString();
			varbinds[i] = vb.getOid().toDottedString() + "=" + value;
		}
		try
		{
			m_receiver.receiveTrap(sender.getHostAddress(), host, trap.getAgentAddress().toString(),
				new String(event.getSecurityName()), "." + trap.getEnterprise().toDottedString(),
				trap.getGenericTrap(), trap.getSpecificTrap(), (int) trap.getTimestamp(), varbinds);
		}
		catch (Exception e)
		{
			SystemLog.error(e);
		}
	}
}
