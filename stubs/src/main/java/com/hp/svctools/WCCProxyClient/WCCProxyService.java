package com.hp.svctools.WCCProxyClient;

import com.hp.svctools.LoggerRegistry;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the WCCProxyService, the proxy service on a managed machine that the service tools
 * connect to (port 7920). The real service is not part of this project; this plain stand-in lets
 * the clients run. It is built on PrivInterface's own listener side: each port given on the
 * command line is listened on, each connection is handshaken by Listen(), and its first command
 * picks what it serves: the buffer transfer test (-50), or the ordinary commands, among them the
 * services ISEE (1200, ISEEService), MC3 (1700, MC3Service) and SNMP traps (1300, SNMPTrapService).
 * The settings file (Java properties) gives what this machine can't tell: the
 * AutoDetectedSystemSerialNumber, ProductId and SystemModel that MC3 reports, and the TrapPort
 * (UDP) on which traps are received.
 *
 * Usage: java com.hp.svctools.WCCProxyClient.WCCProxyService [-settings file] port [port ...]
 */
public class WCCProxyService
{
	private static Logger s_logger = LoggerRegistry.getLogger("com.hp.svctools.WCCPROXY");

	/** the names answered to getPeerAgents (102) */
	static final String[] s_agents = { "PrivLaunch", "ISEE", "MC3", "SNMP" };

	/** the settings file's values */
	static final Properties s_settings = new Properties();

	public static void main(String[] args) throws Exception
	{
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("-settings") && i + 1 < args.length)
				settings(args[++i]);
			else
				start(Integer.parseInt(args[i]));
		}
		// the listeners are daemon threads: serve until the program is stopped
		Thread.currentThread().join();
	}

	/**
	 * Read the settings file.
	 */
	public static void settings(String file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			s_settings.load(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Listen on a port in a thread of its own.
	 *
	 * @return the listener, already bound to the port.
	 */
	public static PrivInterface start(int port)
	{
		final PrivInterface listener = new PrivInterface(PrivInterface.KListener, port, null, null);
		Thread t = new Thread("WCCProxyService:" + port)
		{
			public void run()
			{
				while (listener.IsConnected())
				{
					try
					{
						final PrivInterface pi = listener.Listen();
						new Thread("WCCProxyService connection")
						{
							public void run()
							{
								serve(pi);
							}
						}.start();
					}
					catch (PrivException e)
					{
						s_logger.info("WCCProxyService: listener on port " + port + " stopped: " + e.getMessage());
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return listener;
	}

	/**
	 * Serve one handshaken connection until bye or until the peer goes away.
	 */
	static void serve(PrivInterface pi)
	{
		try
		{
			PckHdr ph = pi.getHeaderPck();
			if (ph.m_Cmd == PrivInterface.KPrivLaunch)
				echo(pi, ph);
			else
				commands(pi, ph);
		}
		catch (PrivException e)
		{
			s_logger.log(Level.INFO, "WCCProxyService: connection from " + pi.getPeerHostname() + " ended: " + e.getMessage());
		}
		pi.close();
	}

	/**
	 * KPrivLaunch, what PrivInterface.test sends: every byte block is acknowledged with the same
	 * bytes, until bye.
	 */
	static void echo(PrivInterface pi, PckHdr ph) throws PrivException
	{
		while (ph.m_Cmd != PrivInterface.KBye)
		{
			if (ph.m_ldataLen > 0)
			{
				byte[] data = pi.GetByteData();
				PckHdr ack = new PckHdr(data.length, ph.m_Cmd, PrivInterface.KAck, 4);
				ack.m_CmdStatus = PrivInterface.KAck;
				pi.SendPckAndByteData(ack, data);
			}
			ph = pi.getHeaderPck();
		}
		s_logger.info("WCCProxyService: bye from " + pi.getPeerHostname());
	}

	/**
	 * The commands every connection takes, until bye.
	 */
	static void commands(PrivInterface pi, PckHdr ph) throws PrivException
	{
		ISEEService isee = new ISEEService(pi);
		MC3Service mc3 = new MC3Service(pi);
		while (true)
		{
			switch (ph.m_Cmd)
			{
			case PrivInterface.KBye:
				s_logger.info("WCCProxyService: bye from " + pi.getPeerHostname());
				return;
			case PrivInterface.KFatalMsg:
			case PrivInterface.KErrorMsg:
			case PrivInterface.KWarningMsg:
			case PrivInterface.KInfoMsg:
			case PrivInterface.KAllMsg:
				byte[] none = "No Errors".getBytes();
				pi.SendByteData(none, none.length, true, true);
				break;
			case PrivInterface.KClearMsg:
				break;
			case WCCProxyAgent.KGetAgents:
				pi.SendIntData(new int[] { s_agents.length }, 1, true, true);
				for (String agent : s_agents)
					pi.SendByteData(agent.getBytes(), agent.length(), true, true);
				break;
			case 1200:	// ISEE
			case 1700:	// MC3
				// the client then runs the server side of a handshake on its own connection
				pi.clientHandshake();
				break;
			case 1300:	// SNMP traps
				SNMPTrapService.serve(pi, ph);
				return;
			default:
				if (!isee.serve(ph.m_Cmd) && !mc3.serve(ph.m_Cmd))
					s_logger.warning("WCCProxyService: unknown command " + ph.m_Cmd + " from " + pi.getPeerHostname());
				break;
			}
			ph = pi.getHeaderPck();
		}
	}

	/**
	 * Send a text as a byte block.
	 */
	static void send(PrivInterface pi, String text) throws PrivException
	{
		byte[] b = text.getBytes();
		pi.SendByteData(b, b.length, true, true);
	}

	/**
	 * Send a status or number as an int block.
	 */
	static void send(PrivInterface pi, int value) throws PrivException
	{
		pi.SendIntData(new int[] { value }, 1, true, true);
	}

	/**
	 * Send result lines as the clients' getResults read them: int {1} and a byte block per line,
	 * then int {0}.
	 */
	static void results(PrivInterface pi, String... lines) throws PrivException
	{
		for (String line : lines)
		{
			send(pi, 1);
			send(pi, line);
		}
		send(pi, 0);
	}
}
