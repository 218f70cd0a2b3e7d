package com.hp.svctools.WCCProxyClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Starts the proxy-service stand-in once per port for the tests of this JVM, with the settings of
 * the test data's wccproxy.properties, and captures what a program prints.
 */
public class StandIn
{
	private static final Set<Integer> s_ports = new HashSet<Integer>();

	static
	{
		try
		{
			WCCProxyService.settings(new File(StandIn.class.getResource("/wccproxy.properties").toURI()).getPath());
		}
		catch (Exception e)
		{
			throw new IllegalStateException("stand-in settings", e);
		}
	}

	public static synchronized void ensure(int port)
	{
		if (s_ports.add(port))
			WCCProxyService.start(port);
	}

	/**
	 * Hand back every reference to the MC3 connection pooled for a node: DefaultMC3.main and
	 * SIDBuilder keep theirs, and a later getMC3 for that node would get it.
	 */
	public static void releaseMC3(String node)
	{
		WCCProxyAgent mc3 = (WCCProxyAgent)DefaultMC3.getMC3(node);
		for (int refs = mc3.m_refs; refs > 0; refs--)
			((MC3)mc3).close();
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

	/**
	 * Run a program and wait up to 5 s for the stand-in to log a message that holds the text.
	 *
	 * @return the stand-in's log messages meanwhile
	 */
	public static String log(Run run, String text) throws Exception
	{
		final List<String> log = new ArrayList<String>();
		Handler h = new Handler()
		{
			public void publish(LogRecord r) { synchronized (log) { log.add(r.getMessage()); } }
			public void flush() {}
			public void close() {}
		};
		Logger.getLogger("com.hp.svctools.WCCPROXY").addHandler(h);
		try
		{
			run.run();
			long end = System.currentTimeMillis() + 5000;
			while (System.currentTimeMillis() < end && !String.valueOf(log).contains(text))
				Thread.sleep(50);
			synchronized (log)
			{
				return String.valueOf(log);
			}
		}
		finally
		{
			Logger.getLogger("com.hp.svctools.WCCPROXY").removeHandler(h);
		}
	}
}
