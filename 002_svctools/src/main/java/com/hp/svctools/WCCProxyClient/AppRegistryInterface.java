/*
 * Contract for a name-value application registry: a node is obtained by path or by root, subkey
 * and name, then checked, read with an optional default, written and closed.
 */
package com.hp.svctools.WCCProxyClient;

public interface AppRegistryInterface
{
    public abstract AppRegistryInterface getAppRegistry(String root, String subkey, String name);
    public abstract AppRegistryInterface getAppRegistry(String path);
    public abstract void closeAppRegistry();
    public abstract boolean exists();
    public abstract void writeRegistry(String name, String value);
    public abstract String readRegistry(String name);
    public abstract String readRegistry(String name, String defaultValue);
}
