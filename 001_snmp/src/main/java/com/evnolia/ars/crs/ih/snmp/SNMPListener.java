/*
 * Receives SNMP traps, drops those that fail its checks, and turns the rest into problem messages
 * for the interface handler. The constructor reads the allowed community names and the
 * forward-suppression flag from settings. receiveTrap checks the enterprise prefix and builds a
 * trigger key from the enterprise OID and the trap numbers. It looks up that key's action in the
 * shared filter map, then applies the community and forward filters before filling an
 * SnmpProblemTable. Accepted traps go to deferSnmpMessage; a listener stop sends a "stop" message
 * through forwardSnmpMessage.
 */
package com.evnolia.ars.crs.ih.snmp;

import com.evnolia.ars.Util;
import com.evnolia.ars.crs.CRSmain;
import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.SnmpTrapReceiver;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import com.evnolia.ars.settings.Settings;

import java.util.StringTokenizer;
import java.util.logging.Logger;

public class SNMPListener implements SnmpTrapReceiver
{
  public SNMPListener (SnmpIH ih)
  {
    m_ih = ih;

    try
    {
      // Names are comma separated and trimmed, so "public, ops" gives two entries. If the setting
      // is missing or unreadable, the catch leaves an empty array, which turns the community check
      // off.
      StringTokenizer tok =
          new StringTokenizer (Settings.get ("TRAP_COMMUNITY").getStringValue (),
              ",");
      int tokens = tok.countTokens ();

      m_trapCommunities = new String[tokens];
      for (int i = 0; i < tokens; i++)
      {
        m_trapCommunities[i] = tok.nextToken ().trim ();
      }
    }
    catch (Exception e)
    {
      m_trapCommunities = new String[0];
    }

    try
    {
      // If this setting cannot be read, the flag keeps its default of false.
      m_forwardFilter =
          Settings.get ("TRAP_FWD_SUPPRESSION").getIntValue () == 1;
    }
    catch (Exception e)
    {
    }

    return;
  }

  public void listenerStopped ()
  {
    m_ih.forwardSnmpMessage (new Message ("stop"));
  }

  public void receiveTrap (String srcip, String host, String ip,
      String community, String enterpriseOID, int genericType,
      int specificType, int timeStamp, String[] varBinds) throws Exception
  {
    FilterMap filters = SnmpIH.getFilterMap ();

    // Only enterprise-specific OIDs under .1.3.6.1.4.1 go on; all others are logged and dropped.
    if (!enterpriseOID.startsWith (".1.3.6.1.4.1"))
    {
      m_tracer.fine ("Trap rejected: cause: invalid prefix");
      m_tracer.finest ("Expected:" + ".1.3.6.1.4.1");
      m_tracer.finest ("Recieved:" + enterpriseOID);
      return;
    }

    // A loopback agent address is replaced by the packet source, so the later srcip comparisons
    // treat local traps as direct.
    if (ip.equals ("127.0.0.1"))
	{
		ip = srcip;
	}

    // required for event mapping
    // skip the enterprise prefix and the following dot
    int posEnterprise = ".1.3.6.1.4.1".length () + 1;
    // The prefix is 12 characters, so for ".1.3.6.1.4.1.232.0" the substring starts at 13 and
    // yields "232.0".
    enterpriseOID = enterpriseOID.substring (posEnterprise);

    // Mapping trigger using enterpriseOID and generic/specific trap numbers
    String trigger =
        "snmp_trap_" + enterpriseOID + "_" + Integer.toString (genericType)
            + "_" + Integer.toString (specificType);

    // For example, "232.0" with generic type 6 and specific type 1234 gives the key
    // "snmp_trap_232.0_6_1234".
    String action = filters.getFilterAction (trigger);

    // Only actions "1", "2" and "3" keep the trap; the value is later stored as ROUTE_ACTION.
    if ((action.equals ("1")) || (action.equals ("2")) || (action.equals ("3")))
    {
      // actionable
    }
    else
    {
      m_tracer.fine ("Trap rejected: " + ip + " " + trigger
          + ", cause: not actionable ");
      return;
    }

    // The loop stops at the first exact match; reaching the array length means no configured name
    // matched.
    if (m_trapCommunities.length > 0)
    {
      int i;
      for (i = 0;
           (i < m_trapCommunities.length)
               && !m_trapCommunities[i].equals (community);
           i++)
      {
        // empty
      }
      if (i == m_trapCommunities.length)
      {
        m_tracer.fine ("Trap rejected: " + ip + " " + trigger
            + ", cause: Community Name filter");
        return;
      }
    }

    // With suppression on, a trap whose agent address differs from its packet source is treated as
    // relayed and dropped.
    if (m_forwardFilter && !ip.equals (srcip))
    {
      m_tracer.fine ("Trap rejected: " + ip + " " + trigger
          + ", cause: Forward filter");
      return;
    }

    // now we have an SNMP trap we are interested in
    SnmpProblemTable t = new SnmpProblemTable ();
    t.addHostID (host);

    t.put ("ROUTE_ACTION", action);

    // put the trap's ip address

    String dnsIP = t.gets ("SYSTEM_IP");
    // SYSTEM_IP holds the address resolved for the host; on a mismatch a warning is logged and the
    // trap's address replaces it.
    if (ip != null && !dnsIP.equals (ip))
    {
      SystemLog.warn (CRSmain.translator.localize3 ("SNMP_IP_DIFFERS", host,
              ip, dnsIP));
      t.put ("SYSTEM_IP", ip);
    }

    // dnsIP still holds the resolved value, so this runs when the host could not be resolved, even
    // if SYSTEM_IP was just replaced.
    if (dnsIP.equals ("Unknown"))
    {
      if (host != null && host.length () > 0 && !host.equals ("unknown host"))
	{
		t.setSystemName (Util.getMachineName (host));
        t.put ("SYSTEM_FQDN", host);
	}
      else
	{
        t.setSystemName (ip);
	}
    }

    // The relay address is recorded only when it differs from the agent address.
    if (!ip.equals (srcip))
	{
		t.put ("SOURCE_IP", srcip);
	}

    t.put ("CASE_TITLE", "SNMP Trap");
    t.put ("HARDWARE_OR_SOFTWARE", "HW");
    t.put ("SNMP_TRAP_COMMUNITY", community);
    t.addVarbinds (varBinds);

    String timetick = String.valueOf (timeStamp);

    // The trap timestamp becomes the timetick; deferSnmpMessage decides which queue gets the
    // message.
    m_ih
        .deferSnmpMessage (t.createSnmpProblemMsg ("36856", timetick, trigger,
            filters));
    SystemLog.info (t.gets ("MESSAGE_ID"),
        "SNMP Trap placed on queue: " + trigger + " from " + host + "\\" + ip);
  }

  // reference to the interface handler to collaborate with
  private SnmpIH m_ih = null;
  private boolean m_forwardFilter = false;
  private String[] m_trapCommunities = null;

  private static Logger m_tracer = Trace.getTracer ("TRACE_SNMP");
}
