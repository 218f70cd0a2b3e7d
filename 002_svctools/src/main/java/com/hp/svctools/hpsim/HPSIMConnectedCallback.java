/*
 * Callback interface with one no-argument method, HPSIMConnected, for implementers to supply.
 */
package com.hp.svctools.hpsim;

public interface HPSIMConnectedCallback {
	public void HPSIMConnected();
}
