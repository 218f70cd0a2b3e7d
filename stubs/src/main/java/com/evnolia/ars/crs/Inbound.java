package com.evnolia.ars.crs;

/**
 * Stand-in for the host server's inbound side (the host is not part of this project).
 */
public class Inbound
{
	/** whether the host takes in events; set by CRSmain.main */
	public static boolean m_running = false;
}
