package com.evnolia.ars.plugins;

import java.util.Hashtable;

/**
 * Stand-in for the host server's plug-in registry (the host is not part of this project).
 */
public class PluginManager
{
	/** factories by plug-in class name; guard with the map's lock */
	public static final Hashtable<String, PluginFactory> pluginFactories = new Hashtable<String, PluginFactory>();

	/** the inserted plug-ins by class name */
	public static final Hashtable<String, Plugin> plugins = new Hashtable<String, Plugin>();

	/**
	 * @return the inserted plug-in of that class, or null
	 */
	public static Plugin getPlugin(String className)
	{
		return plugins.get(className);
	}
}
