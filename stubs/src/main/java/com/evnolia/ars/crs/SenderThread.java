package com.evnolia.ars.crs;

import com.evnolia.ars.logging.SystemLog;

/**
 * Stand-in for the host server's sender thread (the host is not part of this project): takes the
 * messages of its queue in order and sends each until "stop", which it does not send. A message
 * whose send answers false or throws is done with (a throw is logged); one whose send answers
 * true is kept and sent again, at least a second later, until its side of the host (Inbound, or
 * Outbound) stops.
 */
public abstract class SenderThread
extends Thread
{
	protected MessageQueue m_queue = null;
	/** whether the thread belongs to Inbound rather than Outbound */
	protected boolean m_inbound = false;

	/**
	 * Queues a message; works before the thread is started.
	 */
	public void push(Message m)
	{
		m_queue.add(m);
	}

	/**
	 * @return true to have the message sent again
	 */
	protected abstract boolean send(Message m) throws Exception;

	public void run()
	{
		try
		{
			Message m;
			while (!"stop".equals((m = m_queue.take()).getName()))
			{
				while (sendOnce(m) && (m_inbound ? Inbound.m_running : Outbound.isRunning()))
					sleep(1000);
			}
		}
		catch (InterruptedException e)
		{
		}
	}

	private boolean sendOnce(Message m)
	{
		try
		{
			return send(m);
		}
		catch (Exception e)
		{
			SystemLog.error(getName() + " dropped a message: " + e);
			SystemLog.error(e);
			return false;
		}
	}
}
