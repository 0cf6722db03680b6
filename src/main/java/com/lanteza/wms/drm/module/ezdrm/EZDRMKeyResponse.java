package com.lanteza.wms.drm.module.ezdrm;

/**
 * The PlayReady key the EZDRM key service returned: content key and checksum in Base64, key id
 * as a GUID, and the licence acquisition URL. A field the response lacked stays null.
 */
public class EZDRMKeyResponse
{
	public String contentKey = null;
	/**
	 * Holds the GUID text form, not raw bytes; convert it before using it as a key ID.
	 */
	public String keyId = null;
	public String keyChecksum = null;
	public String licenseURL = null;
}
