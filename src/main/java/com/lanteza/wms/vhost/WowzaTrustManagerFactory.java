package com.lanteza.wms.vhost;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The trust managers that the server's TLS contexts share: the platform's default ones, over the
 * JVM's trust store.
 */
public class WowzaTrustManagerFactory
{
	/**
	 * Built once when the class is loaded. Null when no default trust manager factory can be
	 * created.
	 */
	public static final TrustManager[] trustManagers = createTrustManagers();

	private static TrustManager[] createTrustManagers()
	{
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store makes the factory fall back to the JVM's default trust store.
			tmf.init((KeyStore)null);
			return tmf.getTrustManagers();
		}
		catch (Exception e)
		{
			// SSLContext.init takes null as the platform default.
			return null;
		}
	}
}
