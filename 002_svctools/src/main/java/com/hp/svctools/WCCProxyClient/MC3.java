package com.hp.svctools.WCCProxyClient;

/**
 * The MC3 commands of the WCC proxy (service 1700), as DefaultMC3 offers them to its callers.
 */
public interface MC3
{
	/**
	 * @return the CSID and OSID buffers, in that order, or null on failure.
	 */
	public String[] ssidgen();

	/**
	 * @return the status the service answered.
	 */
	public int setDebug(int debugValue);

	/**
	 * @return the locale of the remote machine, or null.
	 */
	public String getLocale();

	/**
	 * @return serial number, product number, locale and warranty URL, or null.
	 */
	public String[] getEntitlement();

	/**
	 * Release this connection.
	 */
	public void close();
}
