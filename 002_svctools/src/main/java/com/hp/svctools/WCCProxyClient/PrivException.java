/*
 * Checked exception carrying a short severity code with its message; isFatal and isError compare
 * that code with the PrivInterface constants.
 */
package com.hp.svctools.WCCProxyClient;

public class PrivException extends Exception {

	static final long serialVersionUID = 1000000;

	/**
	 * The severity level of the error.
	 */
	protected short m_sev = 12;
	
	public PrivException( String msg, short severity) {
		super( msg);
		m_sev = severity;
	}
	
	public short getSeverity() {
		return m_sev;
	}
	
	public boolean isFatal() {
		return m_sev == PrivInterface.KFatalMsg;
	}
	

	
	public boolean isError() {
		return m_sev == PrivInterface.KErrorMsg;
	}
}
