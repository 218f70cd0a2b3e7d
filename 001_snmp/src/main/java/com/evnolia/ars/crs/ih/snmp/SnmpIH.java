/*
 * Plugin that connects SNMP trap handling to the plugin manager. A static initializer registers a
 * factory under the class name. The constructor builds the filter map and loads
 * additionalGets.props into static fields, which other classes read through getFilterMap and
 * getMiscGets. insertPlugin must follow construction, because the sender thread copies those
 * fields. It starts the sender and deferred threads and subscribes an SNMPListener when no enabled
 * CIM handler is found and JNI loading is on.
 */
package com.evnolia.ars.crs.ih.snmp;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.crs.CRSmain;
import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.ih.cim.CimIH;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.plugins.Plugin;
import com.evnolia.ars.plugins.PluginFactory;
import com.evnolia.ars.plugins.PluginManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

/**
 * Plugin to receive and forward SNMP trap messages.
 */
public class SnmpIH
implements Plugin
{
	private static Properties m_miscGets = new Properties ();
	private static FilterMap m_filters = null;
	private static SNMPSenderThread m_senderThread = null;
	private static SNMPDeferredThread m_deferredThread = null;
	/**
	 * Set to the current time in milliseconds on each forwardSnmpMessage call.
	 */
	protected static long s_lastHPSIMEventTime = 0;

	static
	{
		// The shared factory map is locked while this class registers itself.
		synchronized (PluginManager.pluginFactories)
		{
			PluginManager.pluginFactories.put(
			    "com.evnolia.ars.crs.ih.snmp.SnmpIH",
			    new SnmpIHfactory ());
		}
		m_miscGets = new Properties();
		m_filters = null;
	} // end static class initialization

	static class SnmpIHfactory
	extends PluginFactory
	{
		public Plugin create()
		throws Exception
		{
			return new SnmpIH ();
		}
	};

	private static CimIH m_cimIH = null;

	public SnmpIH()
	throws Exception
	{
		// These fields are static, so each construction replaces the map that all readers get.
		m_filters = new FilterMap();		
		loadAdditionalGets("additionalGets.props", m_miscGets);
	}

	public void insertPlugin()
	throws ARSException
	{
		SystemLog.logger.fine("initializing SnmpIH");
		m_cimIH = (CimIH) PluginManager.getPlugin("com.evnolia.ars.crs.ih.cim.CimIH");
		if (m_cimIH != null)
			SystemLog.logger.fine("SnmpIH found CimIH"); 
		else
			SystemLog.logger.fine("SnmpIH didn't find CimIH");
		m_senderThread = new SNMPSenderThread();
		m_senderThread.start ();
		m_deferredThread = new SNMPDeferredThread (this);
		m_deferredThread.start ();
		// With an enabled CIM handler no listener is subscribed, but both threads still run.
		if ((m_cimIH == null) || !m_cimIH.isCimEnabled())
		{
			if (CRSmain.m_loadcrsmJNI)
			{
				CRSmain.detector.m_snmpJNI.subscribe(new SNMPListener (this));
			}
		}
		return;
	}

	public void initJNIFilter()
	{
		m_filters.initJNIFilter();
	}

	public void removePlugin()
	throws ARSException
	{
		SystemLog.logger.fine("removing SnmpIH");
		// Both threads are created together in insertPlugin, so the sender being set is used as
		// the test for both.
		if (m_senderThread != null)
		{
			m_senderThread.push(new Message("stop"));
			m_deferredThread.push(new Message("stop"));
		}
	}

	public Object getInfo(Object o)
	throws ARSException
	{
		return null;
	}

	/**
	 * Returns 0 to 2, counting only threads that are still alive.
	 */
	public int getThreadCount()
	{
		int count = 0;

		if (m_senderThread != null && m_senderThread.isAlive ())
		{
			count += 1;
		}

		if (m_deferredThread != null && m_deferredThread.isAlive ())
		{
			count += 1;
		}

		return count;
	}

	public static FilterMap getFilterMap()
	{
		return m_filters;
	}

	public static Properties getMiscGets()
	{
		return m_miscGets;
	}

	/**
	 * Called directly from the SNMPListener class
	 */
	public void forwardSnmpMessage (Message msg)
	{
		Date date = new Date ();
		s_lastHPSIMEventTime = date.getTime ();
		m_senderThread.push (msg);
	}

	/**
	 * Called directly from the SNMPListener class
	 */
	public void deferSnmpMessage (Message msg)
	{
		// defer messages without a notice while the HP SIM endpoint is connected
		if (CRSmain.s_hpsimEndpoint != null && CRSmain.s_hpsimEndpoint.isConnected () && msg.readNotice () == null)
		{
			m_deferredThread.push (msg);
		}
		else
		{
			// Messages that carry a notice, or that arrive while the endpoint is absent or
			// disconnected, go straight to the sender queue.
			m_senderThread.push (msg);
		}
	}

	// tries up to three times to load the properties file
	private void loadAdditionalGets (String path, Properties p)
	{
		// A failed open retries, up to three attempts in all. A successful load sets retry to 0 to
		// end the loop, and a failed load logs and tries again.
		int retry = 3;
		while (retry-- != 0)
		{
			FileInputStream in = null;
			try
			{
				in = new FileInputStream (path);
			}
			catch (IOException e)
			{
				continue;
			}
			try
			{
				p.load (in);
				retry = 0;
			}
			catch (IOException e)
			{
				SystemLog.logger.info ("Failed to load " + path);
			}
			finally
			{
				try
				{
					// The stream is closed after each attempt, whether or not the load succeeded.
					in.close ();
				}
				catch (IOException e)
				{
				}
			}
		}
	}
}
