package com.lanteza.wms.certificate;

/**
 * Subject fields and key size of a self-signed X.509 certificate to create (CertificateUtils).
 */
public class CertificateInfoX509
{
	public String commonName = null;
	public String organizationalUnit = null;
	public String organization = null;
	public String city = null;
	public String state = null;
	public String country = null;
	/**
	 * Key length in bits; 2048 unless the caller sets another size.
	 */
	public int keysize = 2048;
}
