package com.hp.mx.soap.v5_1.client;

import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.rpc.ServiceException;

/**
 * Stand-in for MxpiMainServiceLocator of the management server's generated SOAP client, which no
 * registry serves. No server is called: each host gets one in-process MxpiMain that serves what
 * that server would hold from the directory named by the system property mxpi.data.
 */
public class MxpiMainServiceLocator
{
	/** the system property naming the server's data directory */
	public static final String DATA_PROPERTY = "mxpi.data";

	private static final Hashtable<String, MxpiMain> s_servers = new Hashtable<String, MxpiMain>();

	/**
	 * @return the server of the URL's host.
	 * @throws ServiceException when mxpi.data is not set.
	 */
	public MxpiMain getMxpiMain5_1(URL url) throws ServiceException
	{
		String dir = System.getProperty(DATA_PROPERTY);
		if (dir == null)
			throw new ServiceException("no server data: set -D" + DATA_PROPERTY + "=directory");
		synchronized (s_servers)
		{
			MxpiMain server = s_servers.get(url.getHost());
			if (server == null)
				s_servers.put(url.getHost(), server = new MxpiMain(new File(dir)));
			return server;
		}
	}
}
