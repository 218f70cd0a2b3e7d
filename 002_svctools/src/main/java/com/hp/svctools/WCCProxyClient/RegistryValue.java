/*
 * Holds one string that RegistryKey.getValue read from the registry.
 */
package com.hp.svctools.WCCProxyClient;

public class RegistryValue {
	protected RegistryValue(String value) {
		m_value = value;
	}

    String getStringValue() {
        return m_value;
    }

	String m_value = "";
}
