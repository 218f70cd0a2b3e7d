package com.hp.svctools.WCCProxyClient;

import com.hp.svctools.LoggerRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Part of the WCCProxyService stand-in: the SNMP trap service (1300) that SNMPPrivInterface and
 * WCCAgent talk to. On 1301 it receives SNMPv1 traps with SNMP4J on the UDP port of the TrapPort
 * setting (162 when unset) and hands each on as command 1303, in the layout that
 * SNMPPrivInterface.waitForTrap reads; 1302 stops receiving and bye ends the channel.
 */
class SNMPTrapService implements CommandResponder
{
	private static Logger s_logger = LoggerRegistry.getLogger("com.hp.svctools.WCCPROXY");

	private PrivInterface m_pi;
	private Snmp m_snmp = null;

	private SNMPTrapService(PrivInterface pi)
	{
		m_pi = pi;
	}

	/**
	 * Serve a connection whose first command is 1300. With a data length of 0 (WCCAgent) the
	 * answer is an agent port, and the traps go over the connection made to it; otherwise
	 * (SNMPPrivInterface) they go over this connection, after the reverse handshake.
	 */
	static void serve(PrivInterface pi, PckHdr ph) throws PrivException
	{
		if (ph.m_ldataLen == 0)
		{
			PrivInterface listener = new PrivInterface(PrivInterface.KListener, 0, null, null);
			pi.SendPckAndIntData(new PckHdr(1, ph.m_Cmd, (short)0, 4), new int[] { listener.m_ss.getLocalPort() });
			PrivInterface agent = listener.Listen();
			listener.close();
			try
			{
				new SNMPTrapService(agent).channel();
			}
			finally
			{
				agent.close();
			}
		}
		else
		{
			pi.clientHandshake();
			new SNMPTrapService(pi).channel();
		}
	}

	private void channel() throws PrivException
	{
		try
		{
			while (true)
			{
				PckHdr ph = m_pi.getHeaderPck();
				switch (ph.m_Cmd)
				{
				case SNMPPrivInterface.KstartListening:
					int port = Integer.parseInt(WCCProxyService.s_settings.getProperty("TrapPort", "162"));
					m_snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(port)));
					m_snmp.addCommandResponder(this);
					m_snmp.listen();
					break;
				case SNMPPrivInterface.KreleaseListener:
					stop();
					break;
				case PrivInterface.KBye:
					s_logger.info("WCCProxyService: bye from " + m_pi.getPeerHostname());
					return;
				default:
					s_logger.warning("WCCProxyService: unknown trap channel command " + ph.m_Cmd);
					break;
				}
			}
		}
		catch (IOException e)
		{
			throw new PrivException("trap port: " + e, PrivInterface.KErrorMsg);
		}
		finally
		{
			stop();
		}
	}

	private void stop()
	{
		try
		{
			if (m_snmp != null)
				m_snmp.close();
		}
		catch (IOException e)
		{
			s_logger.warning("WCCProxyService: closing the trap port: " + e);
		}
		m_snmp = null;
	}

	/**
	 * Hand a received v1 trap on as command 1303: agent name, agent address, source address,
	 * enterprise, generic, specific, community, timestamp and one "oid=TYPE:value" text per
	 * varbind, each behind an int block, the varbinds ended by an int block of 0.
	 */
	public <A extends Address> void processPdu(CommandResponderEvent<A> event)
	{
		if (event.getPDU().getType() != PDU.V1TRAP)
			return;
		PDUv1 trap = (PDUv1)event.getPDU();
		String agent = trap.getAgentAddress().toString();
		try
		{
			synchronized (m_pi)
			{
				List<Object> fields = new ArrayList<Object>(Arrays.asList(agent, agent,
					((UdpAddress)event.getPeerAddress()).getInetAddress().getHostAddress(), trap.getEnterprise().toDottedString(),
					trap.getGenericTrap(), trap.getSpecificTrap(), new String(event.getSecurityName()), (int)trap.getTimestamp()));
				for (VariableBinding vb : trap.getVariableBindings())
					fields.add(vb.getOid().toDottedString() + "=" + text(vb.getVariable()));
				m_pi.SendPckHdr(new PckHdr(1, SNMPPrivInterface.KtrapData, (short)0, 4));
				for (Object field : fields)
				{
					WCCProxyService.send(m_pi, 1);
					if (field instanceof Integer)
						WCCProxyService.send(m_pi, (Integer)field);
					else
						WCCProxyService.send(m_pi, (String)field);
				}
				WCCProxyService.send(m_pi, 0);
			}
			event.setProcessed(true);
		}
		catch (PrivException e)
		{
			s_logger.warning("WCCProxyService: trap not handed on: " + e.getMessage());
		}
	}

	/**
	 * @return "TYPE:value" with the type names that SNMPPrivInterface knows
	 */
	private static String text(Variable v)
	{
		switch (v.getSyntax())
		{
		case SMIConstants.SYNTAX_INTEGER:
			return "INTEGER:" + v;
		case SMIConstants.SYNTAX_COUNTER32:
			return "COUNTER32:" + v;
		case SMIConstants.SYNTAX_COUNTER64:
			return "COUNTER64:" + v;
		case SMIConstants.SYNTAX_GAUGE32:
			return "GAUGE32:" + v;
		case SMIConstants.SYNTAX_TIMETICKS:
			return "TIMETICKS:" + v.toLong();
		case SMIConstants.SYNTAX_IPADDRESS:
			return "IPADDRESS:" + v;
		case SMIConstants.SYNTAX_OBJECT_IDENTIFIER:
			return "OBJECTIDENTIFIER:" + ((OID)v).toDottedString();
		default:
			return "OCTETSTRING:" + v;
		}
	}
}
