/*
 * Plain holder pairing an X.509 certificate with its key pair; both stay null until their setters
 * are called.
 */
package com.lanteza.wms.certificate;

import java.security.KeyPair;
import java.security.cert.Certificate;

public class CertificateHolderX509 extends CertificateHolderBase
{
	// X509 cert and key pair
	private Certificate certificate = null;
	private KeyPair keyPair = null;

	public Certificate getCertificate()
	{
		return certificate;
	}

	public void setCertificate(Certificate certificate)
	{
		this.certificate = certificate;
	}

	public KeyPair getKeyPair()
	{
		return keyPair;
	}

	public void setKeyPair(KeyPair keyPair)
	{
		this.keyPair = keyPair;
	}
}
