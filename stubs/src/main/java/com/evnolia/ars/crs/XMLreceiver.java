package com.evnolia.ars.crs;

/**
 * Stand-in for the host server's receiver of tickets read back from XML (the host is not part of
 * this project). The host stand-in routes no tickets, so it declares nothing.
 */
public interface XMLreceiver
{
}
