package com.evnolia.ars.crs.ih.snmp;

import com.evnolia.ars.crs.ProblemTable;
import com.hp.svctools.LocalSnmpd;
import com.hp.svctools.SnmpTraps;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * The plug-in's host for a test, started as the README starts it: CRSmain in a process of its own,
 * in a folder of its own under target/hosts (the root folder and working directory) that holds
 * the shipped 001_snmp/conf files, the test's files and settings. Its tickets are read from its
 * outbox, and what it prints is kept.
 */
class Host
implements AutoCloseable
{
	final File m_dir;
	private int m_port;
	private Process m_process;
	private final StringBuffer m_log = new StringBuffer();
	private final Set<String> m_tickets = new HashSet<String>();

	Host(String name) throws Exception
	{
		m_dir = new File("target/hosts/" + name).getAbsoluteFile();
		if (m_dir.exists())
			Files.walk(m_dir.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		m_dir.mkdirs();
		for (File f : new File("001_snmp/conf").listFiles())
			Files.copy(f.toPath(), new File(m_dir, f.getName()).toPath());
	}

	/** writes a file into the root folder; text null copies the test resource snmphost/name */
	Host file(String name, String text) throws Exception
	{
		if (text == null)
			Files.copy(Host.class.getResourceAsStream("/snmphost/" + name), new File(m_dir, name).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		else
			Files.write(new File(m_dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	/**
	 * Starts the host with the shipped settings and these NAME=value lines (-Dname=value ones are
	 * for its JVM); waits for the plug-in.
	 */
	Host start(int port, String... settings) throws Exception
	{
		LocalSnmpd.ensure();
		m_port = port;
		StringBuffer sb = new StringBuffer("\nSNMP_TRAP_PORT=" + port + "\nOUTBOX=outbox\n");
		java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList(
			System.getProperty("java.home") + "/bin/java", "--add-exports", "java.xml/com.sun.org.apache.xerces.internal.parsers=ALL-UNNAMED",
			"-Djava.util.logging.config.file=logging.properties", "-cp", System.getProperty("java.class.path")));
		for (String s : settings)
			if (s.startsWith("-D"))
				command.add(s);
			else
				sb.append(s).append('\n');
		command.add("com.evnolia.ars.crs.CRSmain");
		command.add("crsm.properties");
		Files.write(new File(m_dir, "crsm.properties").toPath(), sb.toString().getBytes(), java.nio.file.StandardOpenOption.APPEND);
		m_process = new ProcessBuilder(command).directory(m_dir).redirectErrorStream(true).start();
		final InputStream out = m_process.getInputStream();
		new Thread()
		{
			public void run()
			{
				try
				{
					Reader in = new InputStreamReader(out);
					for (int c; (c = in.read()) >= 0; )
						m_log.append((char) c);
				}
				catch (Exception e)
				{
				}
			}
		}.start();
		awaitLog("inserted", 20000);
		return this;
	}

	/** sends a v1 trap of enterprise 232, generic 6, to the detector */
	void trap(String community, String agent, int specific, String... varbinds) throws Exception
	{
		VariableBinding[] vbs = new VariableBinding[varbinds.length];
		for (int i = 0; i < vbs.length; i++)
		{
			String[] ov = varbinds[i].split("=", 2);
			Variable v = ov[1].matches("-?[0-9]+") ? new org.snmp4j.smi.Integer32(Integer.parseInt(ov[1])) : new OctetString(ov[1]);
			vbs[i] = new VariableBinding(new OID(ov[0]), v);
		}
		SnmpTraps.sendV1(m_port, community, agent, "1.3.6.1.4.1.232", 6, specific, vbs);
	}

	/** @return the next ticket of the outbox, read back as the host reads it */
	ProblemTable ticket(long timeoutMs) throws Exception
	{
		ProblemTable t = new ProblemTable();
		t.createMessageFromXML(ticketXML(timeoutMs), null, null);
		return t;
	}

	/** @return the next ticket of the outbox */
	String ticketXML(long timeoutMs) throws Exception
	{
		File outbox = new File(m_dir, "outbox");
		for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; Thread.sleep(50))
		{
			String[] names = outbox.list();
			java.util.Arrays.sort(names);
			for (String name : names)
				if (name.endsWith(".xml") && m_tickets.add(name))
					return new String(Files.readAllBytes(new File(outbox, name).toPath()), StandardCharsets.UTF_8);
		}
		throw new AssertionError("no ticket within " + timeoutMs + " ms; log:\n" + m_log);
	}

	/** @return what a program of the project prints, run in a process of its own */
	static String run(String mainClass) throws Exception
	{
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"--add-exports", "java.xml/com.sun.org.apache.xerces.internal.parsers=ALL-UNNAMED",
			"-cp", System.getProperty("java.class.path"), mainClass).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	/** @return what the host printed so far */
	String log()
	{
		return m_log.toString();
	}

	/** waits until the host printed the text */
	void awaitLog(String text, long timeoutMs) throws Exception
	{
		for (long end = System.currentTimeMillis() + timeoutMs; !m_log.toString().contains(text); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("\"" + text + "\" not logged within " + timeoutMs + " ms; log:\n" + m_log);
	}

	/** stops the host as its user does: "stop" on its input; waits for it to end */
	public void close() throws Exception
	{
		OutputStream in = m_process.getOutputStream();
		in.write("stop\n".getBytes());
		in.close();
		if (!m_process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS))
			m_process.destroyForcibly();
		Thread.sleep(100);
	}
}
