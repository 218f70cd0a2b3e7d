package com.evnolia.ars.crs.ih.cim;

import com.evnolia.ars.plugins.Plugin;

/**
 * Stand-in for the host server's CIM inbound-handler plug-in (the host and its plug-ins are not
 * part of this project). It is never loaded here, so PluginManager.getPlugin answers null for it.
 */
public abstract class CimIH
implements Plugin
{
	/** @return whether the CIM handler takes the traps instead of the SNMP detector */
	public abstract boolean isCimEnabled();
}
