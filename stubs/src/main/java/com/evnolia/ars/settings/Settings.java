package com.evnolia.ars.settings;

import com.evnolia.ars.ARSException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Stand-in for the host server's settings (the host is not part of this project): the
 * NAME=value lines of the settings file that CRSmain loads.
 */
public class Settings
{
	private static Properties s_settings = new Properties();
	private String m_name;
	private String m_value;

	private Settings(String name, String value)
	{
		m_name = name;
		m_value = value;
	}

	public static void load(String fileName) throws IOException
	{
		FileInputStream in = new FileInputStream(fileName);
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
	 * @throws ARSException when the settings file has no such setting
	 */
	public static Settings get(String name) throws ARSException
	{
		String value = s_settings.getProperty(name);
		if (value == null)
			throw new ARSException("setting " + name + " not found");
		return new Settings(name, value.trim());
	}

	public String getStringValue()
	{
		return m_value;
	}

	/**
	 * @throws ARSException when the value is not a number
	 */
	public int getIntValue() throws ARSException
	{
		try
		{
			return Integer.parseInt(m_value);
		}
		catch (NumberFormatException e)
		{
			throw new ARSException("setting " + m_name + " is not a number: " + m_value);
		}
	}
}
