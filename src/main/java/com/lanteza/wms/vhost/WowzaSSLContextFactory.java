/*
 * Builds server-side SSL contexts from a key store file, and reports whether an SSL handshake on a
 * MINA session has not yet finished. The static block picks the default key manager algorithm.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.SSLFilter;

public class WowzaSSLContextFactory
{
	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = "JKS";
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;

	static
	{
		// Reads a security property and falls back to a fixed algorithm name when it is unset.
		String algorithm = Security.getProperty(Base64.indexOf(-61-24, "x\u007fa Duh_rztqrj_{xhrlfn .$+7/3 $"));  
        if (algorithm == null)
            algorithm = JSON.concat("Wph_=93", 959/192);  
        KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}
	
	/**
	 * Returns true only when a filter registered under sslKey is an SSLFilter whose SSL session is
	 * null or cannot be read; a null session, chain or filter, or a filter of another type, gives
	 * false.
	 */
	public static boolean didSSLConnectionFail(IoSession session, String sslKey)
	{
    	if (session == null)
    		return false;

    	IoFilterChain filterChain = session.getFilterChain();
    	if (filterChain == null)
    		return false;
    	
    	IoFilter filter = filterChain.get(sslKey);
    	if (filter == null)
    		return false;
    	
    	if (!(filter instanceof SSLFilter))
    		return false;
    	
    	SSLFilter sslFilter = (SSLFilter) filter;
    	boolean completed = false;
    	try
    	{
    		completed = sslFilter.getSSLSession(session) != null; // set once the handshake has finished
    	}
    	catch (Exception e)
    	{ 
    	}
		return !completed;
	}
	
    public static SSLContext createServerContext(String keyStorePath, String keyStorePassword, String keyStoreType, String protocol, String keyManagerFactoryAlgoritm) throws GeneralSecurityException, IOException
    {
        // A null password throws here; the same password unlocks both the store and its keys.
        char[] passwd = keyStorePassword.toCharArray();
        SSLContext sslContext = null;

        File keystorefile = new File(keyStorePath);

        // Fails early with an IOException naming the path rather than letting the stream open
        // fail.
        if (!keystorefile.exists())
        	throw new IOException(JSON.concat("\u001a7*'!9%=y<208~6s!ojwvoio3*", -57-(-42)) + keyStorePath);

        KeyStore ks = KeyStore.getInstance(keyStoreType);
        InputStream in = null;

        try
        {
        	in = new FileInputStream(keystorefile);
        	ks.load(in, passwd);
        }
        finally
        {
        	// Closed in finally even if load throws; close errors are ignored so they do not hide
        	// a load failure.
        	if (in!=null)
        	{
        		try{
        			in.close();
        		}
        		catch(IOException e)
        		{}
        	}
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgoritm);
        kmf.init(ks, passwd);
        sslContext = SSLContext.getInstance(protocol);
        // Trust managers come from a shared static array; a null SecureRandom lets JSSE use its
        // default source.
        sslContext.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);
        
        return sslContext;
    }
}
