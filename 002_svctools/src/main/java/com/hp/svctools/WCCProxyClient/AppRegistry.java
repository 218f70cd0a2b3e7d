package com.hp.svctools.WCCProxyClient;

import com.hp.svctools.LoggerRegistry;

import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The application registry over java.util.prefs: a registry path such as
 * "SOFTWARE\\Vendor\\Key" is the node "/SOFTWARE/Vendor/Key" of the system preferences, and its
 * values are that node's entries.
 */
public class AppRegistry implements AppRegistryInterface
{
	private static Logger s_logger = LoggerRegistry.getLogger(LoggerRegistry.ISEE);

	private String m_path = null;

	/**
	 * The registry itself, from which getAppRegistry opens keys.
	 */
	public AppRegistry()
	{
	}

	protected AppRegistry(String path)
	{
		m_path = "/" + path.replace('\\', '/');
	}

	public AppRegistryInterface getAppRegistry(String root, String subkey, String name)
	{
		return getAppRegistry((root == null || root.length() == 0) ? subkey : root + "\\" + subkey);
	}

	public AppRegistryInterface getAppRegistry(String path)
	{
		return new AppRegistry(path);
	}

	/**
	 * Writes what was changed under this key to the backing store.
	 */
	public void closeAppRegistry()
	{
		try
		{
			if (exists())
				Preferences.systemRoot().node(m_path).flush();
		}
		catch (BackingStoreException e)
		{
			s_logger.warning("AppRegistry: could not write " + m_path + ": " + e);
		}
	}

	public boolean exists()
	{
		try
		{
			return Preferences.systemRoot().nodeExists(m_path);
		}
		catch (BackingStoreException e)
		{
			return false;
		}
	}

	public void writeRegistry(String name, String value)
	{
		Preferences.systemRoot().node(m_path).put(name, value);
	}

	/**
	 * @return the value, or null when the key or the value does not exist.
	 */
	public String readRegistry(String name)
	{
		return readRegistry(name, null);
	}

	public String readRegistry(String name, String defaultValue)
	{
		return exists() ? Preferences.systemRoot().node(m_path).get(name, defaultValue) : defaultValue;
	}
}
