/*
 * Holds each unprocessed SNMP message until waitTime milliseconds after its creation, then passes
 * it to SnmpIH.forwardSnmpMessage; a shutdown during the wait stops it unforwarded.
 */
package com.evnolia.ars.crs.ih.snmp;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.crs.Inbound;
import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.MessageQueue;
import com.evnolia.ars.crs.SenderThread;
import com.evnolia.ars.settings.Settings;

import java.util.Date;

/**
 * Sender thread of SnmpIH that holds SNMP messages for a delay before forwarding them
 */
public class SNMPDeferredThread extends SenderThread {
	/**
	 * Static, so the latest constructor call sets it for all instances, from
	 * SNMPWIRE_DELAY_SECONDS times 1000.
	 */
	static long waitTime = 60000;
	
	static SnmpIH m_ih = null;

	public SNMPDeferredThread(SnmpIH ih) throws ARSException {
		m_ih = ih;
		waitTime = Settings.get("SNMPWIRE_DELAY_SECONDS").getIntValue()*1000;
		m_queue = new MessageQueue("snmpDeferred", "SNMPDEFERRED");
		m_inbound = true;
		setName("SNMPDeferredThread");
	}


	protected boolean send(Message m) throws Exception {
		boolean rval = false;

		if (m.readNotice() != null) {   // ignore processed messages
			return rval;
		}

		Date genesis = m.getCreationTime();
		long genesisTime = genesis.getTime();
		Date now = new Date();
		long nowTime = now.getTime();
		// E.g. a waitTime of 30000 and a message 10000 ms old give 20000 ms, slept as 100 slices
		// of 200 ms with a shutdown check after each.
		long sleepTime = genesisTime + waitTime - nowTime;
		while(sleepTime > 0) {
			Thread.sleep(sleepTime > 200 ? 200 : sleepTime);	// wait a bit
			sleepTime -= 200;
			if (!Inbound.m_running) {	// is it shutdown time???
				rval = true;
				break;
			}
		}
		if (!rval) {
			m_ih.forwardSnmpMessage(m);
		}
		return rval;
	}
}
