package com.evnolia.ars.crs;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the host server's message queue (the host is not part of this project): the
 * messages waiting for a sender thread, in order.
 */
public class MessageQueue
extends LinkedBlockingQueue<Message>
{
	private static final long serialVersionUID = 1L;
	private String m_name;
	private String m_label;

	public MessageQueue(String name, String label)
	{
		m_name = name;
		m_label = label;
	}

	public String toString()
	{
		return m_label + " queue " + m_name;
	}
}
