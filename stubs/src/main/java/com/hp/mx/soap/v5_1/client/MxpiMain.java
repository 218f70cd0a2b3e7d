package com.hp.mx.soap.v5_1.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Stand-in for MxpiMain of the management server's generated SOAP client, which no registry
 * serves: the calls the service tools make, served in-process from a data directory that stands
 * for what the server holds, read again on every call:
 * <ul>
 * <li><code>mxpi.properties</code>: <code>user.NAME=PASSWORD</code> for each user that may log
 * on; <code>logonAsRoot=true</code> and <code>logonAsRootWithCertificate=true</code> allow those
 * logons, which are refused otherwise.</li>
 * <li><code>nodes/NAME.properties</code>, one per node: <code>guid</code>, <code>hostname</code>,
 * <code>credential.PROTOCOL</code> (the user name of that credential) and every other entry an
 * attribute (SerialNumber, CustSerialNo, ProductNumber, IPAddress, ...).</li>
 * </ul>
 * Logon tokens, events and event types are kept in memory. Files uploaded go to their path under
 * the data directory, and each command run is appended to <code>hpsimExec.log</code> there.
 */
public class MxpiMain
{
	private static final String GUID = "guid";
	private static final String HOSTNAME = "hostname";
	private static final String CREDENTIAL = "credential.";

	private File m_dir;
	private Hashtable<String, String> m_tokens = new Hashtable<String, String>();
	private TreeMap<Integer, MxpiEvent> m_events = new TreeMap<Integer, MxpiEvent>();
	private int m_lastEventId = 0;
	private Hashtable<String, MxpiEventType> m_eventTypes = new Hashtable<String, MxpiEventType>();

	MxpiMain(File dir)
	{
		m_dir = dir;
	}

	private static Properties read(File file) throws RemoteException
	{
		Properties props = new Properties();
		try
		{
			InputStream in = new FileInputStream(file);
			try
			{
				props.load(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new RemoteException("cannot read " + file, e);
		}
		return props;
	}

	private String newToken(String user)
	{
		String token = java.util.UUID.randomUUID().toString();
		m_tokens.put(token, user);
		return token;
	}

	private String user(String token) throws RemoteException
	{
		String user = (token == null) ? null : m_tokens.get(token);
		if (user == null)
			throw new RemoteException("invalid logon token");
		return user;
	}

	private boolean allowed(String logon) throws RemoteException
	{
		return "true".equals(read(new File(m_dir, "mxpi.properties")).getProperty(logon));
	}

	public String logon(String user, String password) throws RemoteException
	{
		String expected = read(new File(m_dir, "mxpi.properties")).getProperty("user." + user);
		if (expected == null || !expected.equals(password))
			throw new RemoteException("logon refused for " + user);
		return newToken(user);
	}

	public String logonAsRoot(byte[] key, String user) throws RemoteException
	{
		if (!allowed("logonAsRoot"))
			throw new RemoteException("logonAsRoot refused");
		return newToken("root");
	}

	public String logonAsRootWithCertificate(String certificate) throws RemoteException
	{
		if (!allowed("logonAsRootWithCertificate"))
			throw new RemoteException("logonAsRootWithCertificate refused");
		return newToken("root");
	}

	public boolean isValidLogonToken(String token) throws RemoteException
	{
		return m_tokens.containsKey(token);
	}

	public void logoff(String token) throws RemoteException
	{
		m_tokens.remove(token);
	}

	public String getUserName(String token) throws RemoteException
	{
		return user(token);
	}

	/** @return the nodes of the data directory */
	private Vector<MxpiEZNode> nodes() throws RemoteException
	{
		Vector<MxpiEZNode> nodes = new Vector<MxpiEZNode>();
		File[] files = new File(m_dir, "nodes").listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			String name = files[i].getName();
			if (!name.endsWith(".properties"))
				continue;
			Properties props = read(files[i]);
			MxpiEZNode node = new MxpiEZNode();
			node.setName(name.substring(0, name.length() - ".properties".length()));
			node.setGuid(props.getProperty(GUID));
			node.setHostname(props.getProperty(HOSTNAME));
			Vector<MxpiAttribute> attributes = new Vector<MxpiAttribute>();
			for (String key : props.stringPropertyNames())
				if (!key.equals(GUID) && !key.equals(HOSTNAME) && !key.startsWith(CREDENTIAL))
					attributes.add(new MxpiAttribute(key, props.getProperty(key)));
			node.setAttributes(attributes.toArray(new MxpiAttribute[0]));
			nodes.add(node);
		}
		return nodes;
	}

	private static String attribute(MxpiEZNode node, String name)
	{
		for (MxpiAttribute attribute : node.getAttributes())
			if (attribute.getName().equals(name))
				return attribute.getValue();
		return null;
	}

	/** @return the nodes named, by node name, host name or IP address */
	public MxpiGetNodesResults getNodes(String token, String[] namesOrIps, boolean full, String[] extendedAttributes)
		throws RemoteException
	{
		user(token);
		Vector<MxpiEZNode> found = new Vector<MxpiEZNode>();
		for (MxpiEZNode node : nodes())
			for (String name : namesOrIps)
				if (name.equalsIgnoreCase(node.getName()) || name.equalsIgnoreCase(node.getHostname())
						|| name.equals(attribute(node, "IPAddress")))
				{
					found.add(node);
					break;
				}
		return new MxpiGetNodesResults(found.toArray(new MxpiEZNode[0]));
	}

	/** @return the nodes that pass every filter */
	public MxpiEZNode[] getFilteredNodeList(String token, MxpiFilter[] filters, boolean full, String[] extendedAttributes)
		throws RemoteException
	{
		user(token);
		Vector<MxpiEZNode> found = new Vector<MxpiEZNode>();
		for (MxpiEZNode node : nodes())
		{
			boolean matches = true;
			for (MxpiFilter filter : filters)
				matches &= filter.matches(node);
			if (matches)
				found.add(node);
		}
		return found.toArray(new MxpiEZNode[0]);
	}

	/** @return the node's credential for the protocol, none when the node has none */
	public MxpiCredential[] getNodeCredentials(String token, String node, String protocol) throws RemoteException
	{
		user(token);
		File file = new File(new File(m_dir, "nodes"), node + ".properties");
		String username = file.exists() ? read(file).getProperty(CREDENTIAL + protocol) : null;
		return (username == null) ? new MxpiCredential[0] : new MxpiCredential[] { new MxpiCredential(username) };
	}

	/**
	 * Writes each node to the data directory.
	 * @return the node names
	 */
	public String[] setNodes(String token, MxpiEZNode[] nodes, boolean overwrite, boolean full) throws RemoteException
	{
		user(token);
		String[] names = new String[nodes.length];
		for (int i = 0; i < nodes.length; i++)
		{
			Properties props = new Properties();
			for (MxpiAttribute attribute : nodes[i].getAttributes())
				props.setProperty(attribute.getName(), attribute.getValue());
			props.setProperty(GUID, (nodes[i].getGuid() != null) ? nodes[i].getGuid() : java.util.UUID.randomUUID().toString());
			if (nodes[i].getHostname() != null)
				props.setProperty(HOSTNAME, nodes[i].getHostname());
			File file = new File(new File(m_dir, "nodes"), nodes[i].getName() + ".properties");
			file.getParentFile().mkdirs();
			try
			{
				OutputStream out = new FileOutputStream(file);
				try
				{
					props.store(out, null);
				}
				finally
				{
					out.close();
				}
			}
			catch (IOException e)
			{
				throw new RemoteException("cannot write " + file, e);
			}
			names[i] = nodes[i].getName();
		}
		return names;
	}

	/** @return the id given to the event, counting from 1 */
	public synchronized int addEvent(String token, MxpiEvent event) throws RemoteException
	{
		user(token);
		MxpiEvent held = event.copy();
		held.setNoticeID(++m_lastEventId);
		if (held.getEventTime() == 0)
			held.setEventTime(System.currentTimeMillis());
		m_events.put(held.getNoticeID(), held);
		return held.getNoticeID();
	}

	public synchronized MxpiEvent getEvent(String token, int eventId) throws RemoteException
	{
		user(token);
		MxpiEvent held = m_events.get(eventId);
		if (held == null)
			throw new RemoteException("no event " + eventId);
		return held.copy();
	}

	/** Replaces the event held under the event's notice id. */
	public synchronized void modifyEvent(String token, MxpiEvent event) throws RemoteException
	{
		getEvent(token, event.getNoticeID());
		m_events.put(event.getNoticeID(), event.copy());
	}

	public synchronized MxpiEvent[] getEventsSinceTime(String token, long time) throws RemoteException
	{
		user(token);
		Vector<MxpiEvent> found = new Vector<MxpiEvent>();
		for (MxpiEvent held : m_events.values())
			if (held.getEventTime() >= time)
				found.add(held.copy());
		return found.toArray(new MxpiEvent[0]);
	}

	/** Marks the events completed (3). */
	public synchronized void clearEvents(String token, MxpiEvent[] events) throws RemoteException
	{
		user(token);
		for (MxpiEvent event : events)
		{
			MxpiEvent held = m_events.get(event.getNoticeID());
			if (held != null)
				held.setEventState(3);
		}
	}

	public synchronized void removeEvents(String token, MxpiEvent[] events) throws RemoteException
	{
		user(token);
		for (MxpiEvent event : events)
			m_events.remove(event.getNoticeID());
	}

	public synchronized void removeEvent(String token, int eventId) throws RemoteException
	{
		user(token);
		m_events.remove(eventId);
	}

	/** @return one type per id asked; an unknown id gives a type with empty descriptions */
	public MxpiEventType[] getEventTypes(String token, String[] eventTypeIds) throws RemoteException
	{
		user(token);
		MxpiEventType[] types = new MxpiEventType[eventTypeIds.length];
		for (int i = 0; i < types.length; i++)
		{
			types[i] = m_eventTypes.get(eventTypeIds[i]);
			if (types[i] == null)
			{
				types[i] = new MxpiEventType();
				types[i].setEventTypeID(eventTypeIds[i]);
				types[i].setCategory("");
				types[i].setShortDescription("");
				types[i].setLongDescription("");
			}
		}
		return types;
	}

	public void addEventType(String token, MxpiEventType eventType, boolean overwrite) throws RemoteException
	{
		user(token);
		if (overwrite || !m_eventTypes.containsKey(eventType.getEventTypeID()))
			m_eventTypes.put(eventType.getEventTypeID(), eventType);
	}

	public void removeEventType(String token, String eventTypeId) throws RemoteException
	{
		user(token);
		m_eventTypes.remove(eventTypeId);
	}

	/** @return the file the path names under the data directory ("\" taken as a separator) */
	private File file(String path)
	{
		File file = new File(path.replace('\\', '/'));
		if (!file.getAbsolutePath().startsWith(m_dir.getAbsolutePath() + File.separator))
			file = new File(m_dir, file.getPath());
		return file;
	}

	/**
	 * Writes the lines to the path under the data directory.
	 * @return the file written
	 */
	public String uploadText(String token, String path, String[] lines) throws RemoteException
	{
		user(token);
		File file = file(path);
		file.getParentFile().mkdirs();
		try
		{
			PrintWriter out = new PrintWriter(new FileWriter(file));
			for (String line : lines)
				out.println(line);
			out.close();
		}
		catch (IOException e)
		{
			throw new RemoteException("cannot write " + file, e);
		}
		return file.getPath();
	}

	/** @return the directory of that name in the data directory */
	public String getPath(String pathAlias) throws RemoteException
	{
		File dir = new File(m_dir, pathAlias);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * Records the command in hpsimExec.log; nothing is run.
	 * @return the result in the server's form: stdout, stderr and exit code 0.
	 */
	public String[] hpsimExec(String token, String command) throws RemoteException
	{
		user(token);
		try
		{
			FileWriter log = new FileWriter(new File(m_dir, "hpsimExec.log"), true);
			log.write(command + "\n");
			log.close();
		}
		catch (IOException e)
		{
			throw new RemoteException("cannot record " + command, e);
		}
		return new String[] { "<stdout>stdout=</stdout><stderr>stderr=</stderr><exitcode>exitcode=0</exitcode>" };
	}
}
