/*
 * Holds one vendor's SNMP trap filter settings. The vendor is fixed at construction, and every
 * other field is filled through setters, mostly as raw strings such as comma-separated OID lists.
 * Two static helpers turn those OID strings into arrays: one splits a string, and the other
 * appends the split result to an existing array. Instances are Serializable and carry a nested
 * table of enumeration data.
 */
package com.evnolia.ars.crs.ih.snmp;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Filter implements Serializable
{
	/**
	 * Fixed serial version: changing it makes Java reject previously serialized Filter objects
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = 7484027947388477590L;

	/**
	 * Creates a filter for the given vendor.
	 *
	 * @param vendor - vendor data
	 */
	public Filter(String vendor)
	{
		// Only the vendor is set here; every other field keeps its "" or false default until its
		// setter is called, so an unset getter returns "" rather than null.
		m_vendor = vendor;
	}


	/**
	 * Getters
	 */
	public String getVendor(){ return(m_vendor);}
	public String getfilterName(){ return(m_filterName);}
	public String getTrigger(){return(m_trigger);}
	public String getAction(){return(m_action);	}
	public String getData(){return(m_data);	}
	public String getSeverity(){return(m_severity);	}
	public String getGETOIDString(){return(m_OIDs);}
	public String getTableIndexA(){return(m_tableIndexA);}
	public String getTableIndexB(){return(m_tableIndexB);}
	public String getTableIndexC(){return(m_tableIndexC);}
	public String getTableStringIndex(){return(m_tableStringIndex);}
	public String getTableStringIndexld(){return(m_tableStringIndexld);}
	public String getTableOIDString(){return(m_tableOIDs);}
	public String getTableIndexString(){return(m_tableIndex);}
	public String getGETOIDldString(){return(m_OIDsld);}
	public String getTableOIDldString(){return(m_tableOIDsld);}
	public String getTableIndexldString(){return(m_tableIndexld);}
	public String getNoisyVarbinds() { return(m_noisyVarbinds);}
	public String getNoisyVarbindIndexs() { return(m_noisyVarbindIndexs);}
	public boolean getNoisyIp() { return(m_noisyIp);}

	/**
	 * Returns an array of OIDs that are expressed as a string containing comma-separated
	 * OIDs. A blank string gives an empty array.
	 *
	 * @param OIDString comma-separated list of OIDs
	 * @return array of OIDs
	 */
	public static String[] getOIDFromString(String OIDString)
	{
		// A null argument throws NullPointerException; a string of only whitespace gives an empty
		// array.
		if (OIDString.trim().equals(""))
			return new String[0];

		// Tokens are not trimmed and empty ones are skipped: "1.3, 1.4,,1.5" gives "1.3", " 1.4"
		// and "1.5".
		StringTokenizer tok = new StringTokenizer(OIDString, ",");
		// countTokens is read before any token is taken, so the array fits the tokens exactly.
		String[] OIDs = new String[tok.countTokens()];

		int index=0;
		while (tok.hasMoreTokens())
			OIDs[index++] = tok.nextToken();


		return(OIDs);

	}


	/**
	 * Returns an array of OIDs by adding the separated string passed in.
	 * If the string starts with an angle bracket, then it is added unmodified
	 * as a single OID string.
	 *
	 * @param OIDs existing OIDs
	 * @param OIDString comma-separated list of OIDs
	 * @return array of OIDs
	 */
	public static String[] addOIDFromString(String[] OIDs, String OIDString)
	{
		String newOIDs[];
		// A leading '<' keeps the whole string, commas included, as one entry; an empty string
		// goes to getOIDFromString and adds nothing.
		if (OIDString.length() > 0 && OIDString.charAt(0) == '<'){
			newOIDs = new String[1];
			newOIDs[0] = OIDString;
		}
		else
			newOIDs = getOIDFromString(OIDString);

		// Neither input array is changed and a new one is returned, e.g. {"1.3"} plus "2.4,5.6"
		// gives {"1.3", "2.4", "5.6"}.
		int newTotal = OIDs.length + newOIDs.length;
		String[] combinedOIDs = new String[newTotal];
		System.arraycopy(OIDs,0,combinedOIDs,0,OIDs.length);
		System.arraycopy(newOIDs,0,combinedOIDs,OIDs.length,newOIDs.length);
		return(combinedOIDs);

	}



	/**
	 * Setters
	 */
	public void setFilterName(String name){ m_filterName = name;}
	public void setTrigger(String trigger){m_trigger = trigger;}
	public void setAction(String action){m_action = action;}
	public void setData(String data){m_data = data;}
	public void setSeverity(String severity){m_severity = severity;}
	public void setOIDs(String OIDs){m_OIDs = OIDs;}
	public void setTableOIDs(String tableOIDs){m_tableOIDs = tableOIDs;}
	public void setTableIndex(String tableOIDs){m_tableIndex = tableOIDs;}
	public void setTableIndexA(String tableIndexA){m_tableIndexA = tableIndexA;}
	public void setTableIndexB(String tableIndexB){m_tableIndexB = tableIndexB;}
	public void setTableIndexC(String tableIndexC){m_tableIndexC = tableIndexC;}
	public void setTableStringIndex(String tableStringIndex){m_tableStringIndex = tableStringIndex; }
	public void setTableStringIndexld(String tableStringIndexld){m_tableStringIndexld = tableStringIndexld; }
	public void setOIDsld(String OIDs){m_OIDsld = OIDs;}
	public void setTableOIDsld(String tableOIDs){m_tableOIDsld = tableOIDs;}
	public void setTableIndexld(String tableOIDs){m_tableIndexld = tableOIDs;}
	public void setNoisyVarbinds(String noisyVarbinds){m_noisyVarbinds = noisyVarbinds;}
	public void setNoisyVarbindIndexs(String noisyVarbindIndexs){m_noisyVarbindIndexs = noisyVarbindIndexs;}
	/**
	 * Only the exact lowercase "true" sets the flag; any other text leaves it as it was, so this
	 * setter never turns it back to false, and null throws NullPointerException.
	 */
	public void setNoisyIp(String sboolean){if (sboolean.equals("true")) m_noisyIp= true;}
	/**
	 * The table is stored and returned as the same reference, so changes made through either side
	 * show in the other.
	 */
	public void setEnumerationData(Hashtable<String, Hashtable<String, String>> eData){m_eData = eData;}
	public Hashtable<String, Hashtable<String, String>> getEnumerationData(){return  m_eData;}


	/**
	 * Attributes
	 */
	private String m_vendor            = "";
	private String m_filterName        = "";
	private String m_trigger           = "";
	private String m_action            = "";
	private String m_data              = "";
	private String m_severity          = "";
	private String m_OIDs              = "";
	private String m_tableOIDs         = "";
	private String m_tableIndex        = "";
	private String m_tableStringIndex  = "";
	private String m_tableStringIndexld  = "";
	private String m_tableIndexA        = "";
	private String m_tableIndexB        = "";
	private String m_tableIndexC        = "";
	private String m_OIDsld              = "";
	private String m_tableOIDsld         = "";
	private String m_tableIndexld        = "";
	private String m_noisyVarbinds        = "";
	private String m_noisyVarbindIndexs        = "";
	private boolean m_noisyIp        = false;
	/**
	 * Starts as an empty table, so getEnumerationData returns non-null until a null is set.
	 */
	private Hashtable<String, Hashtable<String, String>> m_eData = new Hashtable<String, Hashtable<String, String>>();


}
