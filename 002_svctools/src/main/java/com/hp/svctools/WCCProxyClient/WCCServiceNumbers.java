package com.hp.svctools.WCCProxyClient;

/**
 * Marks the clients and services of the WCCProxyService, which talk over PrivInterface by
 * service and command numbers.
 */
public interface WCCServiceNumbers
{
}
