package com.hp.svctools;

import java.io.File;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The local SNMP agent of the tests: Debian's snmpd on 127.0.0.1:161 with the test data's
 * snmpd.conf. It is started when no agent with that configuration answers, and left running.
 * After a change to snmpd.conf, stop the running one (pkill snmpd).
 */
public class LocalSnmpd
{
	public static final String CONTACT = "svctools tests";

	public static synchronized void ensure() throws Exception
	{
		if (answers())
			return;
		File conf = new File(LocalSnmpd.class.getResource("/snmpd.conf").toURI());
		File dir = conf.getParentFile();
		ProcessBuilder pb = new ProcessBuilder("snmpd", "-Lf", new File(dir, "snmpd.log").getPath(), "-C", "-c",
			conf.getPath(), "-p", new File(dir, "snmpd.pid").getPath(), "udp:127.0.0.1:161");
		pb.environment().put("MIBS", "");
		pb.inheritIO().start().waitFor();
		for (int i = 0; i < 50 && !answers(); i++)
			Thread.sleep(200);
		if (!answers())
			throw new IllegalStateException("snmpd with " + conf + " does not answer on 127.0.0.1:161");
	}

	/** @return true when the agent on 127.0.0.1:161 answers sysContact.0 with this configuration's */
	static boolean answers() throws Exception
	{
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		try
		{
			snmp.listen();
			CommunityTarget<?> target = new CommunityTarget<>(GenericAddress.parse("udp:127.0.0.1/161"), new OctetString("public"));
			target.setVersion(SnmpConstants.version1);
			target.setTimeout(500);
			target.setRetries(0);
			PDU pdu = new PDU();
			pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.1.4.0")));
			ResponseEvent<?> ev = snmp.get(pdu, target);
			return ev.getResponse() != null && ev.getResponse().getErrorStatus() == 0
				&& CONTACT.equals(ev.getResponse().get(0).getVariable().toString());
		}
		finally
		{
			snmp.close();
		}
	}
}
