package com.evnolia.ars;

/**
 * Stand-in for the host server's utilities (the host is not part of this project).
 */
public class Util
{
	/**
	 * @return the string, or null when it is null or blank
	 */
	public static String validString(String s)
	{
		return (s == null || s.trim().length() == 0) ? null : s;
	}

	/**
	 * @return the machine name of a host name: "srv1.example.com" gives "srv1"
	 */
	public static String getMachineName(String host)
	{
		int dot = host.indexOf('.');
		return dot > 0 ? host.substring(0, dot) : host;
	}

	/**
	 * Hex digits of the bytes, two a byte, in order, without "0x" or separators: a MAC address
	 * gives 12 digits. With printable set, bytes that are all printable ASCII come back as text.
	 */
	public static String getString(byte[] data, boolean printable)
	{
		boolean text = printable;
		for (int i = 0; text && i < data.length; i++)
			text = data[i] >= 0x20 && data[i] <= 0x7e;
		if (text)
			return new String(data);
		StringBuffer sb = new StringBuffer();
		for (byte b : data)
			sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
				.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
		return sb.toString();
	}

	/**
	 * The host translates named vendor OIDs through its MIBs; this stand-in has none, so an OID
	 * (numeric, as the filter maps here give them) comes back unchanged.
	 */
	public static String translateVendorOid(String oid)
	{
		return oid;
	}
}
