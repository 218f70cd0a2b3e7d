/*
 * Checks that SNMP traps sent to the service's trap port reach SNMPPrivInterface over the service
 * connection, whether opened directly or through WCCAgent, and that failed handshakes and error
 * replies close the connection and keep failed agents out of the client pool. whileSendingTraps
 * keeps sending the same v1 trap until the receiver returns, because the trap port listens only
 * after the start command. Local PrivInterface listeners play a service that answers the trap
 * request or the agent-port request badly.
 */
package com.hp.svctools.WCCProxyClient;

import static org.junit.jupiter.api.Assertions.*;

import com.hp.svctools.SnmpTraps;
import com.hp.svctools.util.Networking;
import com.ireasoning.protocol.snmp.SnmpV1Trap;
import com.ireasoning.protocol.snmp.SnmpVarBind;

import java.time.Duration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

public class SNMPPrivInterfaceTest
{
	static final String ENTERPRISE = "1.3.6.1.4.1.99999.1";

	@BeforeAll
	public static void standIn()
	{
		StandIn.ensure(7920);
	}

	/**
	 * Run a receiver while sending traps to the stand-in's trap port, until it returns (the port is
	 * bound only once the stand-in has read the start command).
	 */
	static <T> T whileSendingTraps(Callable<T> receiver) throws Exception
	{
		CompletableFuture<T> received = CompletableFuture.supplyAsync(() -> {
			try { return receiver.call(); } catch (Exception e) { throw new RuntimeException(e); }
		});
		// The trap port comes from WCCProxyService.s_settings, the same settings the service uses.
		int port = Integer.parseInt(WCCProxyService.s_settings.getProperty("TrapPort"));
		// At most 100 traps, 100 ms apart, about ten seconds in all, stopping once the receiver is
		// done; the one-second get then fails if it still is not.
		for (int i = 0; i < 100 && !received.isDone(); i++)
		{
			SnmpTraps.sendV1(port, "public", "127.0.0.2", ENTERPRISE, 6, 42,
				new VariableBinding(new OID(ENTERPRISE + ".1"), new Integer32(7)),
				new VariableBinding(new OID(ENTERPRISE + ".2"), new OctetString("disk full")));
			Thread.sleep(100);
		}
		return received.get(1, TimeUnit.SECONDS);
	}

	static void checkTrapAndStop(SNMPPrivInterface spi) throws Exception
	{
		// Start comes before any trap, and stop, bye and close come before any check, so a failed
		// check does not leave the connection open.
		spi.sendStartListening();
		SnmpV1Trap trap = whileSendingTraps(spi::waitForTrap);
		spi.sendStopListening();
		spi.SendBye();
		spi.close();
		assertEquals(ENTERPRISE, trap.getEnterprise().toString());
		assertEquals("127.0.0.2", trap.getIpAddress());
		assertEquals("public", trap.getCommunity());
		assertEquals(6, trap.getGeneric());
		assertEquals(42, trap.getSpecific());
		// 4242 is the timestamp SnmpTraps.sendV1 puts in every trap.
		assertEquals(4242, trap.getTimestamp());
		List<SnmpVarBind> vbs = trap.getVarBinds();
		assertEquals(2, vbs.size());
		assertEquals(ENTERPRISE + ".1", vbs.get(0).getName().toString());
		// Integer32(7) reads back as the text "7".
		assertEquals("7", vbs.get(0).getValue().toString());
		assertEquals("disk full", vbs.get(1).getValue().toString());
	}

	@Test
	public void trapsComeOverTheServiceConnection() throws Exception
	{
		checkTrapAndStop(SNMPPrivInterface.getSNMPPrivInterface("localhost"));
	}

	@Test
	public void trapsComeOverTheAgentPortOfWCCAgent() throws Exception
	{
		// A WCCAgent on port 7920 must hand over an SNMPPrivInterface that delivers the same trap.
		checkTrapAndStop(new WCCAgent(7920, "localhost").getSNMPPrivInterface("localhost"));
	}

	@Test
	public void mainReturnsAfterOneTrap() throws Exception
	{
		// main returns after one trap, so the test passes once it ends within the sending loop's
		// time.
		whileSendingTraps(() -> { SNMPPrivInterface.main(new String[0]); return null; });
	}

	@Test
	public void wccAgentStopSaysBye() throws Exception
	{
		// With -stop, WCCAgent says bye to the service at this machine's host name; the log is
		// collected until "bye from".
		String log = StandIn.log(() -> WCCAgent.main(new String[] { "-stop", "x", "-ip",
			Networking.getNetworkingInstance().getThisMachineHostName() }), "bye from");
		assertTrue(log.contains("bye from"), log);
	}

	@Test
	public void aFailedReverseHandshakeClosesTheConnection() throws Exception
	{
		// a service that answers the trap request with a bad header
		PrivInterface service = new PrivInterface(PrivInterface.KListener, 0, null, null);
		CompletableFuture<Integer> served = PrivInterfaceTest.listen(service).thenApply(pi -> {
			try
			{
				pi.getHeaderPck();
				// An int block of KpckHdrSize/4 zeros is sent in place of a proper reply; the
				// service then waits up to five seconds on a read, where -1 shows the client
				// closed the connection.
				pi.SendIntData(new int[PckHdr.KpckHdrSize / 4], PckHdr.KpckHdrSize / 4, false, true);
				pi.setCSRcvTimeout(5000);
				return pi.m_cs.getInputStream().read();
			}
			catch (Exception e) { throw new RuntimeException(e); }
		});
		// The failed reverse handshake makes getSNMPPrivInterface answer null.
		assertNull(SNMPPrivInterface.getSNMPPrivInterface("localhost", service.m_ss.getLocalPort(), 1));
		assertEquals(-1, served.get(10, TimeUnit.SECONDS));
		service.close();
	}

	@Test
	public void wccAgentWithoutAnAgentPortFails() throws Exception
	{
		// a service that answers the agent port request with an error
		PrivInterface service = new PrivInterface(PrivInterface.KListener, 0, null, null);
		CompletableFuture<PrivInterface> served = PrivInterfaceTest.listen(service).thenApply(pi -> {
			// The reply header carries PckHdr.errorMsg; WCCAgent must throw PrivException, and the
			// ten-second preemptive timeout fails the test if it waits forever instead.
			try { pi.getHeaderPck(); pi.SendPckHdr(new PckHdr(0, (short)1300, (short)0, PckHdr.errorMsg)); }
			catch (PrivException e) { throw new RuntimeException(e); }
			return pi;
		});
		WCCAgent agent = new WCCAgent(service.m_ss.getLocalPort(), "localhost");
		assertTimeoutPreemptively(Duration.ofSeconds(10),
			() -> assertThrows(PrivException.class, () -> agent.getSNMPPrivInterface("localhost")));
		served.get(10, TimeUnit.SECONDS).close();
		service.close();
	}

	/** An agent with the constructor that WCCProxyAgent.getAgent makes it with. */
	public static class Agent extends WCCProxyAgent
	{
		/**
		 * Arguments come as node, port, maxTry and are passed to super as port, node, maxTry.
		 */
		public Agent(String node, int port, int maxTry) { super(port, node, maxTry); }
		public boolean unitTest(String[] args) { return true; }
	}

	@Test
	public void agentsThatFailAreClosedAndNotPooled() throws Exception
	{
		Hashtable clients = new Hashtable();
		// a service older than asked for
		String log = StandIn.log(() -> assertNull(WCCProxyAgent.getAgent(Agent.class, (short)1700, "localhost", 7920,
			clients, PrivInterface.KPIVersion + 1, 1)), "ended");
		assertTrue(log.contains("ended"), log);

		// a service that goes away instead of the reverse handshake
		PrivInterface service = new PrivInterface(PrivInterface.KListener, 0, null, null);
		CompletableFuture<PrivInterface> served = PrivInterfaceTest.listen(service).thenApply(pi -> {
			try { pi.getHeaderPck(); } catch (PrivException e) { throw new RuntimeException(e); }
			// The service closes after reading one header, so the reverse handshake fails, and
			// clients staying empty shows the failed agent was not pooled.
			pi.close();
			return pi;
		});
		assertNull(WCCProxyAgent.getAgent(Agent.class, (short)1700, "localhost", service.m_ss.getLocalPort(), clients, 0, 1));
		assertTrue(clients.isEmpty(), String.valueOf(clients));
		served.get(10, TimeUnit.SECONDS);
		service.close();
	}
}
