package com.evnolia.ars;

/**
 * Stand-in for the exception of the plug-in host server (package com.evnolia.ars, not part of this
 * project): a failure the host reports to a plug-in, such as a missing setting.
 */
public class ARSException
extends Exception
{
	private static final long serialVersionUID = 1L;
	private static LocalizedString s_handler = null;

	public ARSException(String msg)
	{
		super(msg);
	}

	/**
	 * @return the translator of the host's messages file (messages.properties in the root folder),
	 *         loaded on first use
	 */
	public static synchronized LocalizedString getLocalizedHandler()
	{
		if (s_handler == null)
			s_handler = new LocalizedString(EnvironmentInfo.root + "/messages.properties");
		return s_handler;
	}
}
