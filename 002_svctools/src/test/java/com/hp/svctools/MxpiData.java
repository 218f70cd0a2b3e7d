package com.hp.svctools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;

/**
 * The data directory of the management server's SOAP-client stand-in for the tests: made once per
 * JVM under target/ and named by -Dmxpi.data. User admin (password secret) may log on; nodes srv1
 * to srv4 (srv2 and srv3 share the serial number SN200).
 */
public class MxpiData
{
	private static File s_dir = null;

	public static synchronized File ensure() throws IOException
	{
		if (s_dir == null)
		{
			File dir = Files.createTempDirectory(new File("target").toPath(), "mxpi").toFile();
			write(new File(dir, "mxpi.properties"), "user.admin=secret");
			node(dir, "srv1", "SerialNumber=SN100", "CustSerialNo=CSN100", "ProductNumber=PN-A", "IPAddress=127.0.0.21",
					"credential.SNMP=public", "HPSIM.Contact.firstname=Pat", "HPSIM.Contact.lastname=Doe");
			node(dir, "srv2", "SerialNumber=SN200", "ProductNumber=PN-B");
			node(dir, "srv3", "SerialNumber=SN200", "ProductNumber=PN-C");
			node(dir, "srv4", "SerialNumber=SN400", "CustSerialNo=CSN400", "ProductNumber=PN-D");
			System.setProperty("mxpi.data", dir.getPath());
			s_dir = dir;
		}
		return s_dir;
	}

	private static void node(File dir, String name, String... attributes) throws IOException
	{
		StringBuilder sb = new StringBuilder("guid=guid-" + name + "\nhostname=" + name + ".example.test\nDeviceType=Server");
		for (String attribute : attributes)
			sb.append("\n").append(attribute);
		new File(dir, "nodes").mkdirs();
		write(new File(dir, "nodes/" + name + ".properties"), sb.toString());
	}

	public static void write(File file, String text) throws IOException
	{
		FileWriter out = new FileWriter(file);
		out.write(text + "\n");
		out.close();
	}

	/** @return an empty JKS keystore (password changeit), the certificate file the endpoint takes */
	public static File certFile() throws Exception
	{
		File file = new File(ensure(), "certs.jks");
		if (!file.exists())
		{
			KeyStore keyStore = KeyStore.getInstance("JKS");
			keyStore.load(null, null);
			OutputStream out = new FileOutputStream(file);
			keyStore.store(out, "changeit".toCharArray());
			out.close();
		}
		return file;
	}
}
