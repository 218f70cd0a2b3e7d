package com.hp.svctools.WCCProxyClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Starts the proxy-service stand-in once per port for the tests of this JVM, and captures what
 * a program prints.
 */
public class StandIn
{
	private static final Set<Integer> s_ports = new HashSet<Integer>();

	public static synchronized void ensure(int port)
	{
		if (s_ports.add(port))
			WCCProxyService.start(port);
	}

	public interface Run
	{
		void run() throws Exception;
	}

	/** @return what the run printed on System.out */
	public static synchronized String stdout(Run run) throws Exception
	{
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			run.run();
		}
		finally
		{
			System.setOut(old);
		}
		return out.toString();
	}
}
