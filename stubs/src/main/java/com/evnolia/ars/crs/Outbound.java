package com.evnolia.ars.crs;

import com.evnolia.ars.logging.SystemLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.TreeSet;

/**
 * Stand-in for the host server's outbound side (the host is not part of this project), which
 * sends problem tickets on: here each ticket is written as XML, &lt;MESSAGE_ID&gt;.xml, into the
 * outbox directory, and logged in one line.
 */
public class Outbound
{
	private static File s_outbox = null;

	/**
	 * Marks Outbound running, writing into the directory (made when missing).
	 */
	public static void start(String outbox)
	{
		s_outbox = new File(outbox);
		s_outbox.mkdirs();
	}

	public static void stop()
	{
		s_outbox = null;
	}

	public static boolean isRunning()
	{
		return s_outbox != null;
	}

	public static void forward(Message m)
	{
		write(m, "forwarded ticket ");
	}

	/** forwards a ticket's STATUS */
	public static void forwardStatus(Message m)
	{
		write(m, "forwarded status " + m.getValue("STATUS") + " of ticket ");
	}

	private static void write(Message m, String what)
	{
		ProblemTable t = m.getPayload();
		File file = new File(s_outbox, t.gets("MESSAGE_ID") + ".xml");
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ticket localOnly=\"")
			.append(m.isLocalOnly()).append("\">\n");
		for (String key : new TreeSet<String>(t.keySet()))
			sb.append("<field name=\"").append(ProblemTable.XMLencode(key)).append("\">")
				.append(ProblemTable.XMLencode(t.get(key))).append("</field>\n");
		sb.append("</ticket>\n");
		try
		{
			File part = new File(s_outbox, file.getName() + ".part");
			Writer out = new OutputStreamWriter(new FileOutputStream(part), "UTF-8");
			try
			{
				out.write(sb.toString());
			}
			finally
			{
				out.close();
			}
			part.renameTo(file);
			SystemLog.info(what + file + ": " + t.getProblemArea() + " " + t.getEventCode() + ", " + t.gets("CASE_TITLE"));
		}
		catch (IOException e)
		{
			SystemLog.error(e);
		}
	}
}
