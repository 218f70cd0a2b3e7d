package com.evnolia.ars.crs;

import java.util.StringTokenizer;

/**
 * Stand-in for the host server's routing URL (the host is not part of this project):
 * "&lt;protocol&gt;:&lt;rest&gt;", with arguments "oid=value" after a '?', separated by '&amp;'.
 * An argument's OID arc "x" matches any arc.
 */
public class ArsURL
{
	private String m_protocol = "";
	private String[] m_arguments = new String[0];

	public ArsURL(String url)
	{
		int colon = url.indexOf(':');
		if (colon > 0)
			m_protocol = url.substring(0, colon);
		int query = url.indexOf('?');
		if (query >= 0)
		{
			StringTokenizer tok = new StringTokenizer(url.substring(query + 1), "&");
			m_arguments = new String[tok.countTokens()];
			for (int i = 0; i < m_arguments.length; i++)
				m_arguments[i] = tok.nextToken().trim();
		}
	}

	public String getProtocol()
	{
		return m_protocol;
	}

	public String[] getArguments()
	{
		return m_arguments;
	}

	public int getArgumentCount()
	{
		return m_arguments.length;
	}

	/**
	 * @param varbinds "oid=value"; null entries are skipped
	 * @return the index of the first argument that a varbind matches (OID and value); -2 when
	 *         none does but a varbind has an argument's OID with another value; else -1
	 */
	public int getFirstArgMatch(String[] varbinds)
	{
		int rval = -1;
		for (int i = 0; i < m_arguments.length; i++)
		{
			int eq = m_arguments[i].indexOf('=');
			for (String varbind : varbinds)
			{
				int veq;
				if (varbind == null || (veq = varbind.indexOf('=')) < 0
					|| !oidMatch(m_arguments[i].substring(0, eq), varbind.substring(0, veq)))
					continue;
				if (varbind.substring(veq + 1).equals(m_arguments[i].substring(eq + 1)))
					return i;
				rval = -2;
			}
		}
		return rval;
	}

	private static boolean oidMatch(String pattern, String oid)
	{
		String[] p = pattern.split("\\.");
		String[] o = oid.split("\\.");
		if (p.length != o.length)
			return false;
		for (int i = 0; i < p.length; i++)
			if (!p[i].equals("x") && !p[i].equals(o[i]))
				return false;
		return true;
	}
}
