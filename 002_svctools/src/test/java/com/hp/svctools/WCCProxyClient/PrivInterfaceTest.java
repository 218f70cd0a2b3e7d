/*
 * Exercises PrivInterface, a socket protocol in which a listener accepts connections, both sides
 * exchange PI version and type in a handshake, and each packet is a PckHdr followed by int or byte
 * blocks that open with a data leader. Listen blocks, so the tests run it in a CompletableFuture,
 * connect a consumer from the test thread and only then wait for the accepted connection. The peer
 * and handshake helpers play the other side step by step, so a test can send exactly what makes
 * the listener's handshake or header read fail. Each test closes the consumer, the accepted
 * connection and the listener it opened.
 */
package com.hp.svctools.WCCProxyClient;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

public class PrivInterfaceTest
{
	@Test
	public void mainTransfersEverySizeAndSaysBye() throws Exception
	{
		StandIn.ensure(9745);
		final String[] out = new String[1];
		// StandIn.log collects log output until "bye from" appears while main runs; main's stdout
		// goes into out[0], a one-element array because the lambda cannot assign a local.
		String log = StandIn.log(() -> out[0] = StandIn.stdout(() -> PrivInterface.main(new String[0])), "bye from");
		// Sizes double from 1024 to 1048576, eleven in all, and each needs its own line.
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
		// Waiting at most ten seconds keeps the test from hanging if Listen never accepts.
		PrivInterface source = accepted.get(10, TimeUnit.SECONDS);
		try
		{
			assertTrue(consumer.isHandshakeOK());
			assertEquals(PrivInterface.KPIVersion, consumer.getPeerPIVersion());
			assertEquals("WEBES_PI", consumer.getPeerPIType());
			assertEquals(PrivInterface.KPIVersion, source.getPeerPIVersion());
			assertEquals("WEBES_PI", source.getPeerPIType());

			// Command 42 from the header arrives in m_rph and the five bytes "hello" in m_rbbuf.
			consumer.SendPckAndByteData(new PckHdr(5, (short)42, (short)0, 4), "hello".getBytes());
			assertTrue(source.GetPckAndByteData());
			assertEquals(42, source.m_rph.m_Cmd);
			assertEquals("hello", new String(source.m_rbbuf));

			// Ints keep their sign, so -8 arrives as -8, and KAck comes back in m_CmdStatus.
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
		// Against port 7920 the consumer reads the warning and info messages and an agent list
		// equal to WCCProxyService.s_agents.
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
		// After a bare header GetByteData expects a data leader; the message reports the value it
		// read instead.
		PrivException e = assertThrows(PrivException.class, () -> consumer.GetByteData());
		assertTrue(e.getMessage().contains("chkDataLeader Miss-match:12121212"), e.getMessage());
		consumer.close();
		source.close();
		listener.close();
	}

	/** Listen on the listener in the background. */
	static CompletableFuture<PrivInterface> listen(PrivInterface listener)
	{
		return CompletableFuture.supplyAsync(() -> {
			try { return listener.Listen(); } catch (PrivException e) { throw new RuntimeException(e); }
		});
	}

	/** A peer of the listener that sends only what the test makes it send. */
	static PrivInterface peer(PrivInterface listener) throws Exception
	{
		// A KSource peer wrapped round a socket already connected to the listener's bound port, so
		// this side runs no handshake of its own.
		return new PrivInterface(PrivInterface.KSource, 0, new Socket("localhost", listener.m_ss.getLocalPort()), null);
	}

	/**
	 * A peer's side of the handshake, with its OS version, and its PI type as an int block.
	 *
	 * @return the handshaken peer
	 */
	static PrivInterface handshake(PrivInterface peer, String os, boolean typeAsInt) throws Exception
	{
		// The order matches the listener's: a consumer-handshake header, then the listener's
		// header, int block and two byte blocks are read, then version, OS text and PI type are
		// sent back; any other order would leave the stream out of step.
		peer.SendPckHdr(new PckHdr(0, PrivInterface.KConsumerHandShake, (short)0, 4));
		peer.getHeaderPck();
		peer.GetIntData();
		peer.GetByteData();
		peer.GetByteData();
		peer.SendIntData(new int[] { PrivInterface.KPIVersion }, 1, true, true);
		peer.SendByteData(os.getBytes(), os.length(), true, true);
		// With typeAsInt the PI type goes as an int block where a byte block is expected.
		if (typeAsInt)
			peer.SendIntData(new int[] { 1 }, 1, true, true);
		else
			peer.SendByteData("WEBES_PI".getBytes(), 8, true, true);
		return peer;
	}

	@Test
	public void listenerHandshakesWithPeersThatFail() throws Exception
	{
		PrivInterface listener = new PrivInterface(PrivInterface.KListener, 0, null, null);
		try
		{
			// a Windows peer: the connection is upgraded to TLS
			CompletableFuture<PrivInterface> accepted = listen(listener);
			PrivInterface peer = handshake(peer(listener), "Windows NT 5.1 Win32", false);
			PrivInterface source = accepted.get(10, TimeUnit.SECONDS);
			// An OS text starting with Windows makes the accepted socket an SSLSocket, whose
			// enabled protocols include TLSv1.2.
			assertTrue(Arrays.asList(((SSLSocket)source.m_cs).getEnabledProtocols()).contains("TLSv1.2"));
			source.close();
			peer.close();

			// a PI type that is no byte block fails the new connection's handshake, not the listener's
			accepted = listen(listener);
			peer = handshake(peer(listener), "Linux", true);
			source = accepted.get(10, TimeUnit.SECONDS);
			// The failed handshake belongs to the accepted connection only; the listener keeps its
			// own state and accepts the next peer.
			assertFalse(source.isHandshakeOK());
			assertTrue(listener.isHandshakeOK());
			source.close();
			peer.close();

			// a peer that says bye without a handshake, and so no OS version
			accepted = listen(listener);
			peer = peer(listener);
			peer.SendBye();
			// A bye without a handshake still yields an accepted connection, which is closed here.
			accepted.get(10, TimeUnit.SECONDS).close();
			peer.close();

			// a bad header: Listen fails and closes the accepted socket
			CompletableFuture<PrivInterface> failed = listen(listener);
			Socket s = new Socket("localhost", listener.m_ss.getLocalPort());
			s.setSoTimeout(5000);
			// A header of KpckHdrSize zero bytes makes Listen throw; the future wraps the
			// RuntimeException from listen in an ExecutionException, so the PrivException is two
			// causes deep, and the read of -1 shows the socket was closed.
			s.getOutputStream().write(new byte[PckHdr.KpckHdrSize]);
			ExecutionException e = assertThrows(ExecutionException.class, () -> failed.get(10, TimeUnit.SECONDS));
			assertTrue(e.getCause().getCause() instanceof PrivException, String.valueOf(e.getCause()));
			assertEquals(-1, s.getInputStream().read());
			s.close();
		}
		finally
		{
			listener.close();
		}
	}

	@Test
	public void aHugeDataLengthAllocatesOnlyWhatArrives() throws Exception
	{
		// Type 0 is read back as int data and type 1 as byte data.
		for (int type = 0; type <= 1; type++)
		{
			PrivInterface listener = new PrivInterface(PrivInterface.KListener, 0, null, null);
			CompletableFuture<PrivInterface> accepted = listen(listener);
			PrivInterface consumer = new PrivInterface(PrivInterface.KConsumer, listener.m_ss.getLocalPort(), null, "localhost");
			PrivInterface source = accepted.get(10, TimeUnit.SECONDS);
			// a data leader with the largest length, and the connection ends
			source.SendIntData(new int[] { PckHdr.DataLeader, type, Integer.MAX_VALUE }, 3, false, true);
			source.close();
			try
			{
				assertThrows(PrivException.class, type == 0 ? consumer::GetIntData : consumer::GetByteData);
			}
			catch (OutOfMemoryError e)
			{
				fail(e.toString());
			}
			consumer.close();
			listener.close();
		}
	}
}
