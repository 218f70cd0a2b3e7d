package com.hp.svctools.security;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager of the proxy connections: it hands each check on to the JVM's default trust
 * manager, which trusts the certificates of the JVM's trust store.
 */
public class SvctoolsTrustManager implements X509TrustManager
{
	private X509TrustManager m_default = null;

	public SvctoolsTrustManager() throws Exception
	{
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore)null);
		for (TrustManager tm : tmf.getTrustManagers())
		{
			if (tm instanceof X509TrustManager)
				m_default = (X509TrustManager)tm;
		}
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		m_default.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		m_default.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		return m_default.getAcceptedIssuers();
	}
}
