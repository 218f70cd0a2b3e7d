package com.evnolia.ars;

import com.evnolia.ars.logging.SystemLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Stand-in for the host server's message translator (the host is not part of this project): the
 * texts of a messages file (key=text, with {0}, {1}, {2} for the arguments). A key the file lacks
 * comes out as the key and its arguments.
 */
public class LocalizedString
{
	private Properties m_messages = new Properties();

	public LocalizedString(String fileName)
	{
		try
		{
			FileInputStream in = new FileInputStream(fileName);
			try
			{
				m_messages.load(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			SystemLog.error(e);
		}
	}

	public String localize(String key)
	{
		return format(key);
	}

	public String localize1(String key, String arg)
	{
		return format(key, arg);
	}

	public String localize3(String key, String arg1, String arg2, String arg3)
	{
		return format(key, arg1, arg2, arg3);
	}

	private String format(String key, Object... args)
	{
		String text = m_messages.getProperty(key);
		if (text == null)
		{
			StringBuffer sb = new StringBuffer(key);
			for (Object arg : args)
				sb.append(' ').append(arg);
			return sb.toString();
		}
		return MessageFormat.format(text, args);
	}
}
