package com.evnolia.ars.plugins;

import com.evnolia.ars.ARSException;

/**
 * Stand-in for the host server's plug-in interface (the host is not part of this project): what
 * the host calls on a plug-in it loads.
 */
public interface Plugin
{
	public void insertPlugin() throws ARSException;

	/** registers the plug-in's traps with the detector */
	public void initJNIFilter();

	public void removePlugin() throws ARSException;

	public Object getInfo(Object o) throws ARSException;

	/** @return how many of the plug-in's threads are alive */
	public int getThreadCount();
}
