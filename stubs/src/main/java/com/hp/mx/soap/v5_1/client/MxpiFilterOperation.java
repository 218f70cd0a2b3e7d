package com.hp.mx.soap.v5_1.client;

/**
 * Stand-in for MxpiFilterOperation of the management server's generated SOAP client, which no
 * registry serves: one test of a node in a filter.
 */
public abstract class MxpiFilterOperation
{
	abstract boolean matches(MxpiEZNode node);
}
