package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.LocalizedString;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.plugins.Plugin;
import com.evnolia.ars.plugins.PluginManager;
import com.evnolia.ars.settings.Settings;
import com.hp.svctools.hpsim.HPSIMEndpoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Stand-in for the plug-in host server (package com.evnolia.ars, not part of this project): its
 * main does the host's part for one plug-in and no more. It reads the settings file given on the
 * command line (its folder is the root folder), marks Inbound and Outbound running, loads the
 * plug-in class named by the setting PLUGIN, creates it through the factory that the class
 * registers, inserts it and registers its traps, and runs until its input ends or reads "stop";
 * then it stops the detector, removes the plug-in and waits for the plug-in's threads to end.
 *
 * Settings: PLUGIN, SNMP_TRAP_PORT (the detector's UDP port), OUTBOX (the directory the tickets
 * are written to), COMMUNITY_&lt;ip&gt; (see CommunityFile); HPSIM_HOST, HPSIM_USER,
 * HPSIM_PASSWORD and HPSIM_CERT_FILE name a management server, whose endpoint is then made.
 *
 * Usage: java com.evnolia.ars.crs.CRSmain settings-file
 */
public class CRSmain
{
	/** whether the detector's native bridge is loaded */
	public static boolean m_loadcrsmJNI = false;
	public static Detector detector = null;
	public static LocalizedString translator = null;
	public static CommunityFile communityFile = null;
	/** serializes the parses of the plug-ins' XML */
	public static final Object DOMParserLock = new Object();
	/** the management server's endpoint, or null when the settings name none */
	public static HPSIMEndpoint s_hpsimEndpoint = null;

	public static void main(String[] args) throws Exception
	{
		Settings.load(args[0]);
		EnvironmentInfo.root = new File(args[0]).getAbsoluteFile().getParent();
		translator = ARSException.getLocalizedHandler();
		communityFile = new CommunityFile();
		detector = new Detector(Settings.get("SNMP_TRAP_PORT").getIntValue());
		m_loadcrsmJNI = true;
		try
		{
			String host = Settings.get("HPSIM_HOST").getStringValue();
			s_hpsimEndpoint = new HPSIMEndpoint(new File(Settings.get("HPSIM_CERT_FILE").getStringValue()), null, host,
				Settings.get("HPSIM_USER").getStringValue(), Settings.get("HPSIM_PASSWORD").getStringValue(), null);
		}
		catch (ARSException e)
		{
			SystemLog.info("No management server: " + e.getMessage());
		}
		Inbound.m_running = true;
		Outbound.start(Settings.get("OUTBOX").getStringValue());

		String className = Settings.get("PLUGIN").getStringValue();
		Class.forName(className);
		Plugin plugin = PluginManager.pluginFactories.get(className).create();
		try
		{
			plugin.insertPlugin();
		}
		catch (Exception e)
		{
			// stop what was started, so that the process ends with the error
			plugin.removePlugin();
			Inbound.m_running = false;
			Outbound.stop();
			throw e;
		}
		PluginManager.plugins.put(className, plugin);
		plugin.initJNIFilter();
		SystemLog.info("CRSmain: " + className + " inserted, " + plugin.getThreadCount() + " threads");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop"))
			;
		detector.m_snmpJNI.stop();
		plugin.removePlugin();
		PluginManager.plugins.remove(className);
		Inbound.m_running = false;
		Outbound.stop();
		while (plugin.getThreadCount() > 0)
			Thread.sleep(100);
		SystemLog.info("CRSmain: " + className + " removed, " + plugin.getThreadCount() + " threads");
	}
}
