package com.outbackinc.services.protocol.snmp;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Replaces SnmpService of the commercial com.outbackinc SNMP library, which no registry serves:
 * it takes orders for SNMP requests, sends them by SNMP4J (SNMPv2c) and calls the customer back
 * once for each OID as the answers come in.
 */
public class SnmpService
{
	private Snmp m_snmp;

	SnmpService() throws IOException
	{
		m_snmp = new Snmp(new DefaultUdpTransportMapping());
		m_snmp.listen();
	}

	/**
	 * Sends the OIDs to the agent in requests of at most perRequest OIDs each, and returns; the
	 * customer hears of OID i as order number base + i.
	 *
	 * @param retries how often a request is sent again when no answer comes
	 * @param timeout milliseconds to wait for each answer
	 * @param pduType the request's PDU type, 0xA0 for a get
	 */
	public void placeInspectionOrder(String ip, int port, int retries, int perRequest, long timeout, byte pduType,
		String community, String[] oids, final SnmpCustomer customer, final int base)
	{
		for (int first = 0; first < oids.length; first += perRequest)
		{
			final int start = first;
			final String[] names = new String[Math.min(perRequest, oids.length - first)];
			System.arraycopy(oids, first, names, 0, names.length);
			try
			{
				CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
					new UdpAddress(InetAddress.getByName(ip), port), new OctetString(community));
				target.setVersion(org.snmp4j.mp.SnmpConstants.version2c);
				target.setRetries(retries);
				target.setTimeout(timeout);
				PDU pdu = new PDU();
				pdu.setType(pduType & 0xFF);
				for (String name : names)
					pdu.add(new VariableBinding(new OID(name)));
				send(pdu, target, names, customer, base + start);
			}
			catch (IOException e)
			{
				for (int i = 0; i < names.length; i++)
					customer.deliverFailedOrder(base + start + i, PDU.genErr);
			}
		}
	}

	private void send(PDU pdu, CommunityTarget<UdpAddress> target, final String[] names, final SnmpCustomer customer,
		final int base) throws IOException
	{
		m_snmp.send(pdu, target, null, new ResponseListener()
		{
			public <A extends org.snmp4j.smi.Address> void onResponse(ResponseEvent<A> event)
			{
				((Snmp) event.getSource()).cancel(event.getRequest(), this);
				PDU answer = event.getResponse();
				for (int i = 0; i < names.length; i++)
				{
					int order = base + i;
					if (answer == null)
						customer.deliverFailedOrder(order, SnmpConstants.TIMEOUT);
					else if (answer.getErrorStatus() != 0 || answer.size() <= i)
						customer.deliverFailedOrder(order, answer.getErrorStatus());
					else if (answer.get(i).isException())
						customer.deliverFailedOrder(order, answer.get(i).getSyntax());
					else
						deliver(customer, order, names[i], answer.get(i).getVariable());
				}
			}
		});
	}

	private static void deliver(SnmpCustomer customer, int order, String name, Variable v)
	{
		Object value;
		if (v instanceof Integer32)
			value = Integer.valueOf(v.toInt());
		else if (v instanceof Counter32 || v instanceof Gauge32 || v instanceof TimeTicks || v instanceof Counter64)
			value = Long.valueOf(v.toLong());
		else if (v instanceof OctetString)
			value = ((OctetString) v).getValue();
		else if (v instanceof OID)
			value = ((OID) v).toDottedString();
		else if (v instanceof IpAddress)
			value = ((IpAddress) v).getInetAddress();
		else
			value = v.toString();
		customer.deliverSuccessfulOrder(order, new SnmpVarBind(name, v.getSyntax(), value));
	}
}
