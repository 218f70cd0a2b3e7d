package com.evnolia.ars.crs.ih.snmp;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.MessageQueue;
import com.evnolia.ars.crs.SenderThread;

/**
 * A thread that runs asynchronously to the listener to forward SNMP trap
 * messages for problem reporting.
 */
public class SNMPSenderThread
extends SenderThread
{

        /**
         * This sets the static filter map and extra GETs on SnmpProblem, so SnmpIH must create
         * them before this thread is built.
         */
        public SNMPSenderThread() throws ARSException
        {
                m_queue    = new MessageQueue ("snmp", "SNMP");
                SnmpProblem.m_filters = SnmpIH.getFilterMap();
                SnmpProblem.m_miscGets = SnmpIH.getMiscGets();
		m_inbound = true;
                setName ("SNMPSenderThread");
                return;
        }

        protected boolean send(Message m) throws Exception
        {
                // The result is whatever SNMPBase reports for this message.
                return SNMPBase.sendMessage(m);
        }
} // end SNMPSenderThread class
