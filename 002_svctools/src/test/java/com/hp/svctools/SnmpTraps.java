package com.hp.svctools;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Sends SNMPv1 traps to a UDP port of this machine, as an agent would.
 */
public class SnmpTraps
{
	/**
	 * @param port the receiver's UDP port on 127.0.0.1
	 * @param agent the agent address the trap carries
	 * @param enterprise the enterprise OID, dotted, without a leading dot
	 */
	public static void sendV1(int port, String community, String agent, String enterprise, int generic, int specific,
		VariableBinding... varbinds) throws Exception
	{
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		try
		{
			PDUv1 pdu = new PDUv1();
			pdu.setType(PDUv1.V1TRAP);
			pdu.setEnterprise(new OID(enterprise));
			pdu.setAgentAddress(new IpAddress(agent));
			pdu.setGenericTrap(generic);
			pdu.setSpecificTrap(specific);
			pdu.setTimestamp(4242);
			for (VariableBinding vb : varbinds)
				pdu.add(vb);
			CommunityTarget<?> target = new CommunityTarget<>(GenericAddress.parse("udp:127.0.0.1/" + port), new OctetString(community));
			target.setVersion(SnmpConstants.version1);
			snmp.send(pdu, target);
		}
		finally
		{
			snmp.close();
		}
	}
}
