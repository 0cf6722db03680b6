package com.lanteza.wms.client;

import java.util.Date;

/**
 * Listener on a LicenseCounter: told when a licensed connection is accepted, rejected (with the reason code)
 * or closed, with the date and time of the event.
 */
public interface ILicenseNotify
{
	/**
	 * Each event carries the counter and the holder involved.
	 */
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date date, long time);
	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reason, Date date, long time);
	/**
	 * rejected tells whether the closed use had been counted as rejected rather than accepted.
	 */
	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean rejected, Date date, long time);
}
