package com.evnolia.ars.settings;

import com.evnolia.ars.ARSException;

/**
 * Stand-in for the host server's number setting (the host is not part of this project): a
 * setting with a default and a range, read from the settings each time its value is asked for.
 */
public class DWORDSetting
{
	private String m_name;
	private boolean m_required;
	private int m_default;
	private int m_min;
	private int m_max;

	/**
	 * @param required whether a missing setting is an error rather than the default
	 */
	public DWORDSetting(String name, boolean required, int defaultValue, int min, int max)
	{
		m_name = name;
		m_required = required;
		m_default = defaultValue;
		m_min = min;
		m_max = max;
	}

	/**
	 * @throws ARSException when the value is missing but required, not a number, or out of range
	 */
	public int getIntValue() throws ARSException
	{
		Settings setting = null;
		try
		{
			setting = Settings.get(m_name);
		}
		catch (ARSException e)
		{
			if (m_required)
				throw e;
		}
		int value = setting == null ? m_default : setting.getIntValue();
		if (value < m_min || value > m_max)
			throw new ARSException("setting " + m_name + " is out of range: " + value);
		return value;
	}
}
