/*
 * Abstract class holding only one package-visible root key constant.
 */
package com.hp.svctools.WCCProxyClient;

public abstract class RootKey {
	
	final static String HKEY_LOCAL_MACHINE = "";
}
