package com.hp.svctools.WCCProxyClient;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class PrivInterfaceTest
{
	@Test
	public void mainTransfersEverySizeAndSaysBye() throws Exception
	{
		StandIn.ensure(9745);
		final String[] out = new String[1];
		String log = StandIn.log(() -> out[0] = StandIn.stdout(() -> PrivInterface.main(new String[0])), "bye from");
		for (int size = 1024; size <= 1048576; size *= 2)
			assertTrue(out[0].contains("transfers with ack at size of :" + size + "\n"), out[0]);
		assertTrue(log.contains("bye from"), log);
	}

	@Test
	public void listenerAndConsumerHandshakeAndExchangeData() throws Exception
	{
		PrivInterface listener = new PrivInterface(PrivInterface.KListener, 9746, null, null);
		CompletableFuture<PrivInterface> accepted = CompletableFuture.supplyAsync(() -> {
			try { return listener.Listen(); } catch (PrivException e) { throw new RuntimeException(e); }
		});
		PrivInterface consumer = new PrivInterface(PrivInterface.KConsumer, 9746, null, "localhost");
		PrivInterface source = accepted.get(10, TimeUnit.SECONDS);
		try
		{
			assertTrue(consumer.isHandshakeOK());
			assertEquals(PrivInterface.KPIVersion, consumer.getPeerPIVersion());
			assertEquals("WEBES_PI", consumer.getPeerPIType());
			assertEquals(PrivInterface.KPIVersion, source.getPeerPIVersion());
			assertEquals("WEBES_PI", source.getPeerPIType());

			consumer.SendPckAndByteData(new PckHdr(5, (short)42, (short)0, 4), "hello".getBytes());
			assertTrue(source.GetPckAndByteData());
			assertEquals(42, source.m_rph.m_Cmd);
			assertEquals("hello", new String(source.m_rbbuf));

			source.SendPckAndIntData(new PckHdr(2, (short)43, PrivInterface.KAck, 4), new int[] { 7, -8 });
			assertTrue(consumer.GetPckAndIntData());
			assertEquals(PrivInterface.KAck, consumer.m_rph.m_CmdStatus);
			assertArrayEquals(new int[] { 7, -8 }, consumer.m_ribuf);
		}
		finally
		{
			consumer.close();
			source.close();
			listener.close();
		}
	}

	@Test
	public void messagesFromTheServiceAndAWrongDataLeader() throws Exception
	{
		StandIn.ensure(7920);
		PrivInterface pi = new PrivInterface(PrivInterface.KConsumer, 7920, null, "localhost");
		assertEquals("No Warnings", pi.retrieveWarningPE());
		assertEquals("No Informational messages", pi.retrieveInfoPE());
		assertArrayEquals(WCCProxyService.s_agents, pi.getPeerAgents());
		pi.SendBye();
		pi.close();

		PrivInterface listener = new PrivInterface(PrivInterface.KListener, 9747, null, null);
		CompletableFuture<PrivInterface> accepted = CompletableFuture.supplyAsync(() -> {
			try { return listener.Listen(); } catch (PrivException e) { throw new RuntimeException(e); }
		});
		PrivInterface consumer = new PrivInterface(PrivInterface.KConsumer, 9747, null, "localhost");
		PrivInterface source = accepted.get(10, TimeUnit.SECONDS);
		source.SendPckHdr(new PckHdr(0, PrivInterface.KAck, (short)0, 4));
		PrivException e = assertThrows(PrivException.class, () -> consumer.GetByteData());
		assertTrue(e.getMessage().contains("chkDataLeader Miss-match:12121212"), e.getMessage());
		consumer.close();
		source.close();
		listener.close();
	}
}
