package com.lanteza.wms.client;

/**
 * Decides whether a LicenseCounter may take one more licensed connection.
 */
public interface ILicenseValidator
{
	/**
	 * Returns true to let the counter accept the licensed use.
	 */
	public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] license);
}
