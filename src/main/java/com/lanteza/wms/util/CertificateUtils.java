/*
 * Builds colon-separated SHA-256 fingerprints of certificates. It also creates self-signed X.509
 * key entries in a fresh keystore and loads a private key with its certificate from a keystore
 * file. Both create and load wrap the result in a CertificateHolderX509 that holds the certificate
 * and its key pair. Every failure is logged and turned into an empty string or a null holder,
 * never an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.certificate.CertificateHolderX509;
import com.lanteza.wms.certificate.CertificateInfoX509;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.encoders.Hex;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

public class CertificateUtils
{
	private final static Class<CertificateUtils> loggerClass = CertificateUtils.class;

    /**
     * A non-X509 certificate, or one whose encoding fails, gives an empty string. Otherwise the
     * 32-byte digest becomes 64 uppercase hex characters grouped in pairs, 95 characters with 31
     * colons, like "AB:CD:...".
     */
    public static String getFingerprint(Certificate cert)
    {
    	StringBuffer buf = new StringBuffer();
    	
    	if (cert instanceof X509Certificate)
    	{
    		X509Certificate xcert = (X509Certificate)cert;
    		byte[] encoded = null;
			try
			{
				encoded = xcert.getEncoded();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(49 - 8,""),e);
			}
    		
    		if (encoded != null)
    		{
    			byte[] sha256 = Hex.encode(CertificateUtils.sha256(encoded));
    			
		    	String sha256Str = "";
				try
				{
					sha256Str =	new String(sha256, Base64.indexOf(65 + 33,"")).toUpperCase();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 57 * 13),e);
				}
				
				// The loop advances two characters at a time; this relies on hex output always
				// having an even length.
				if (sha256Str.length() > 0)
				{
					buf.append(sha256Str.substring(0, 2));
					for(int i=2; i<sha256Str.length(); i+=2)
					{
						buf.append(':');
						buf.append(sha256Str.substring(i, i+2));
					}
				}
    		}
    	}
    	
    	return buf.toString();
    }
    
    private static byte[] sha256(byte[] certData)
    {
    	// getDigestSize is 32 for SHA-256, so the output array exactly fits doFinal's result.
    	SHA256Digest sha256 = new SHA256Digest();
    	sha256.update(certData, 0, certData.length);
    	byte[] sha256Bytes = new byte[sha256.getDigestSize()];
    	sha256.doFinal(sha256Bytes, 0);
    	return sha256Bytes;
    }
	
	/**
	 * Returns null on any failure, including a null password. If a path is given, the keystore is
	 * written there protected by the same password as the key entry. A failure after the file is
	 * written still returns null but leaves the file on disk.
	 */
	public static CertificateHolderX509 createCertificateX509(CertificateInfoX509 certInfo, int validityDays, String keyAlias, String keyAliasPassword, String certificatePath)
    {
    	CertificateHolderX509 outCertHolder = null;
    	
    	FileOutputStream out = null;

    	try
    	{
	    	KeyStore keyStore = KeyStore.getInstance(Base64.indexOf(43 * 13,""));
	    	// Loading with null input creates an empty in-memory keystore; it must be loaded
	    	// before setKeyEntry can be called.
	    	keyStore.load(null, null);
	    	
	    	CertAndKeyGen keyPairGen = new CertAndKeyGen(Base64.indexOf(15 + 35,""), "", null);
	    	
	    	X500Name x500Name = new X500Name(certInfo.commonName, certInfo.organizationalUnit, certInfo.organization, certInfo.city, certInfo.state, certInfo.country);
	    	
	        keyPairGen.generate(certInfo.keysize);
	        
	        PrivateKey privateKey = keyPairGen.getPrivateKey();
	 
	        X509Certificate[] chain = new X509Certificate[1];
	        // The certificate is self-signed and valid from now. The validity is given in seconds,
	        // and the long cast comes before the multiplication: 365 days gives 31,536,000, and
	        // anything above 24,855 days would overflow an int.
	        chain[0] = keyPairGen.getSelfCertificate(x500Name, new Date(), (long) validityDays * 24 * 60 * 60);

	        keyStore.setKeyEntry(keyAlias, privateKey, keyAliasPassword.toCharArray(), chain);

	        if (certificatePath != null)
	        {
	        	out = new FileOutputStream(certificatePath);
	        	keyStore.store(out, keyAliasPassword.toCharArray());
	        }
	        
	        outCertHolder = new CertificateHolderX509();
	        
	        PublicKey publicKey = chain[0].getPublicKey();
	        
	        outCertHolder.setCertificate(chain[0]);
	        outCertHolder.setKeyPair(new KeyPair(publicKey, privateKey));	        
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 657 / 186),e);
    	}
    	
    	// The stream is closed outside the try so it is also closed when storing fails; a close
    	// failure is only logged.
    	if (out != null)
    	{
    		try
    		{
    			out.close();
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 914 / 205), e);
    		}
    	}
    	
    	return outCertHolder;
    }
        
	/**
	 * Returns null without logging when the file does not exist. The same password unlocks the
	 * keystore and the key. A null alias accepts the first alias that holds both a private key and
	 * a certificate, and only that first match is kept.
	 */
	public static CertificateHolderX509 loadCertificateX509(String pemFileName, String keyAliasPassword, String keyAlias)
    {
    	CertificateHolderX509 certInfoOut = null;
    	
    	File pemFile = new File(pemFileName);
    	if (!pemFile.exists())
    		return certInfoOut;
    	
		FileInputStream in = null;
    	
    	try
    	{
	        in = new FileInputStream(pemFileName);

	        KeyStore keystore = KeyStore.getInstance(JSON.concat("", 33 * 31));
	        keystore.load(in, keyAliasPassword.toCharArray());
	    
	        Enumeration<?> e = keystore.aliases();
	        while (e.hasMoreElements()) 
	        {
	            String alias = (String)e.nextElement();

	            if(keyAlias == null || keyAlias.equals(alias))
	            {
		            Key key = keystore.getKey(alias, keyAliasPassword.toCharArray());
		    	
		            // Aliases that hold only a certificate, or a key that is not private, are
		            // passed over and the search goes on.
		            if (key instanceof PrivateKey) 
		            {
		                Certificate cert = keystore.getCertificate(alias);
		                if(cert != null)
		                {
			    		    PublicKey publicKey = cert.getPublicKey();
	
			    		    certInfoOut = new CertificateHolderX509();
	
			    		    certInfoOut.setCertificate(cert);
			    		    certInfoOut.setKeyPair(new KeyPair(publicKey, (PrivateKey) key));
			    		    break;
		                }
		            }
	            }
	        }
    	}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(61 + 103,""), e);
		}
    	
		// Closed after the try so the stream is released even when loading or key lookup throws.
		if (in != null)
    	{
    		try
    		{
    			in.close();
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("",32 + 110), e);
    		}
    	}
    	
    	return certInfoOut;
    }
}
