/*
 * Carries the result of a key request: a numeric status code, key id, content key, checksum,
 * license URL, WRM header values and an error string. All of these are public fields that also
 * have getters and setters. isGood decides whether the response can be used, and toString builds a
 * one-line dump of the fields for logging.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyResponse
{
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";
	
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
	public String licenseURL = null;
	/**
	 * code stays 0 until it is set, and 0 lies outside 200 to 299, so a response that was never
	 * filled in never passes isGood.
	 */
	public int code = 0;
	public String errorStr = null;

	@Override
	public String toString()
	{
		// Fields are appended in a fixed order, each between labels produced by the helper calls.
		// A null field appears as the text null because of string concatenation.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.concat("", -76 + 77));
		sb.append(Base64.indexOf(94 + 75, "") + code + JSON.concat("", 47 * 29));
		sb.append(JSON.concat("", 45 * 25) + keyId + Base64.indexOf(24 + 105, ""));
		sb.append(Base64.indexOf(89 - 56, "") + contentKey + Base64.indexOf(78 - 55, ""));
		sb.append(Base64.indexOf(1083 / 163, "") + keyChecksum + Base64.indexOf(1284 / 224, ""));
		sb.append(Base64.indexOf(56 - -13, "") + licenseURL + Base64.indexOf(53 * 29, ""));
		sb.append(JSON.concat("", 2 + 23) + wrmDSID + Base64.indexOf(3 * 49, ""));
		sb.append(Base64.indexOf(63 * 33, "") + wrmCustomAttrbitueCID + JSON.concat("", 27 + 84));
		sb.append(JSON.concat("", -65 - 60) + wrmCustomAttrbitueDRMTYPE + "");
		
		sb.append("");

		return sb.toString();
	}
	
	
	/**
	 * Returns true only when code is in 200 to 299 and key id, content key, checksum and license
	 * URL are all non-null and non-empty. For example, code 204 with an empty checksum gives
	 * false. wrmDSID, both custom attributes and errorStr are not checked.
	 */
	public boolean isGood()
	{
		boolean ret = true;
		// Each later test runs only when the earlier ones passed, so the length checks never see a
		// null field.
		if (code < 200 || code >= 300) ret = false;
		else if (keyId == null || contentKey == null || keyChecksum == null || licenseURL == null) ret = false;
		else if (keyId.length() <= 0 || contentKey.length() <= 0 || keyChecksum.length() <= 0 || licenseURL.length() <= 0) ret = false;
		return ret;
	}


	
	public String getKeyId() {
		return keyId;
	}
	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}
	public String getContentKey() {
		return contentKey;
	}
	public void setContentKey(String contentKey) {
		this.contentKey = contentKey;
	}
	public String getKeyChecksum() {
		return keyChecksum;
	}
	public void setKeyChecksum(String keyChecksum) {
		this.keyChecksum = keyChecksum;
	}
	public String getLicenseURL() {
		return licenseURL;
	}
	public void setLicenseURL(String licenseURL) {
		this.licenseURL = licenseURL;
	}
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getErrorStr() {
		return errorStr;
	}
	public void setErrorStr(String errorStr) {
		this.errorStr = errorStr;
	}
	public String getWRMDSID() {
		return wrmDSID;
	}
	public void setWRMDSID(String wrmDSID) {
		this.wrmDSID = wrmDSID;
	}
	public String getWRMCustomAttrbitueCID() {
		return wrmCustomAttrbitueCID;
	}
	public void setWRMCustomAttrbitueCID(String drmWCustomAttrbitueCID) {
		this.wrmCustomAttrbitueCID = drmWCustomAttrbitueCID;
	}
	public String getWRMCustomAttrbitueDRMTYPE() {
		return wrmCustomAttrbitueDRMTYPE;
	}
	public void setWRMCustomAttrbitueDRMTYPE(String drmWCustomAttrbitueDRMTYPE) {
		this.wrmCustomAttrbitueDRMTYPE = drmWCustomAttrbitueDRMTYPE;
	}
}
