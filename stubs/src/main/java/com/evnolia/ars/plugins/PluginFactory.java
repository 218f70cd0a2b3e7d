package com.evnolia.ars.plugins;

/**
 * Stand-in for the host server's plug-in factory (the host is not part of this project): a
 * plug-in class registers one in PluginManager.pluginFactories when it loads.
 */
public abstract class PluginFactory
{
	public abstract Plugin create() throws Exception;
}
