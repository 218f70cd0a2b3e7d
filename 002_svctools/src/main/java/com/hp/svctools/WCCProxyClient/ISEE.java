package com.hp.svctools.WCCProxyClient;

import java.util.Hashtable;

import org.jdom.Document;

/**
 * The ISEE interface: incidents, data and settings handed to ISEE, either through the WCC proxy
 * (DefaultISEE, service 1200) or through the ISEE commands of this machine (LocalISEE).
 */
public interface ISEE
{
	/**
	 * The line separator of this platform.
	 */
	public static final String endl = System.getProperty("line.separator");

	/**
	 * Release this ISEE object.
	 */
	public void close();

	/**
	 * @return the incident number, or null on failure.
	 */
	public String submitIncident(Hashtable propertyFile, String problemArea, String problemDescription,
			byte[] dataFile, String dataType);

	/**
	 * @return true when the data was submitted.
	 */
	public boolean submitData(Hashtable propertyFile, byte[] dataFile, String dataType);

	/**
	 * @return true when the data was submitted.
	 */
	public boolean submitProxiedData(Hashtable propertyFile, Hashtable deviceInfo, Hashtable contactInfo,
			byte[] dataFile, String dataType);

	/**
	 * @return the incident number, or null on failure.
	 */
	public String submitProxiedNewInstallation(Hashtable propertyFile, Hashtable deviceInfo, Hashtable contactInfo,
			boolean localTrack, byte[] dataFile, String dataType);

	/**
	 * @return the incident number, or null on failure.
	 */
	public String submitProxiedEntitlementIncident(Hashtable propertyFile, Hashtable deviceInfo, Hashtable contactInfo,
			boolean localTrack, byte[] dataFile, String dataType);

	/**
	 * @return the incident number, or null on failure.
	 */
	public String submitProxiedIncident(Hashtable propertyFile, String problemArea, String problemDescription,
			Hashtable deviceInfo, Hashtable contactInfo, boolean localTrack, byte[] dataFile, String dataType);

	/**
	 * @return the value of a partner setting, or null if not found.
	 */
	public String getPartnerValue(String key);

	public boolean replacePartnerValue(String key, String value);

	public boolean setPartnerValue(String key, String value);

	/**
	 * @return the value of a core setting, or null if not found.
	 */
	public String getCoreValue(String key);

	public boolean replaceCoreValue(String key, String value);

	public boolean setCoreValue(String key, String value);

	/**
	 * @return true when the ISEE client is version 5 or later.
	 */
	public boolean isV5Client();

	/**
	 * @param dataFiles (byte[] data, String type) pairs
	 * @return the incident number, or null on failure.
	 */
	public String submitIncidentExt(String business, String problemArea, String description, Document xmlFile,
			Object... dataFiles);

	/**
	 * @param dataFiles (byte[] data, String type) pairs
	 * @return the incident number, or null on failure.
	 */
	public String submitProxiedIncidentExt(String business, String problemArea, String description, Document xmlFile,
			Object... dataFiles);

	/**
	 * @return true when temporary files are kept.
	 */
	public boolean isKeepTemp();

	public void setKeepTemp(boolean keepTemp);
}
