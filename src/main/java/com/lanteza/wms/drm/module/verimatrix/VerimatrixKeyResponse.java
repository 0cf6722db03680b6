/*
 * Holds the result of one key request: a status code, the key bytes, location strings and extra
 * fields that the prefetch runner copies only for Smooth or MPEG-DASH resources. Callers check
 * isGoodKey before using the fields. Every field starts at zero or null, and the setters store
 * values without checking them.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixKeyResponse
{
	protected int code = 0;
	protected byte[] key = null;
	protected String location = null;
	protected String locationBase = null;
	protected String keyId = null;
	protected String laurl = null;
	protected String lauurl = null;
	protected String serviceId = null;
	protected String custom = null;
	protected String dashkeyid = null;
	protected String dashmpd = null;
	protected String dashpssh = null;
		
	public VerimatrixKeyResponse()
	{
		
	}
	
	public boolean isCodeSuccess()
	{
		// Any code from 200 to 299 counts as success, so the default of 0 reports false until
		// setCode is called.
		return (code>=200 && code<300);
	}

	public boolean isGoodKey()
	{
		// A usable key needs a 2xx code plus non-null key bytes and location; for example code 200
		// with a null location still returns false, and locationBase is not checked.
		return (code>=200 && code<300 && key!=null && location!=null);
	}

	public int getCode()
	{
		return code;
	}
	
	public void setCode(int code)
	{
		this.code = code;
	}
	
	public byte[] getKey()
	{
		return key;
	}
	
	public void setKey(byte[] key)
	{
		this.key = key;
	}

	public String getLocation()
	{
		return location;
	}
	
	public void setLocation(String location)
	{
		this.location = location;
	}

	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getLAURL()
	{
		return laurl;
	}

	public void setLAURL(String s)
	{
		this.laurl=s;
	}
	public String getLAUURL()
	{
		return lauurl;
	}

	public void setLAUURL(String s)
	{
		this.lauurl=s;
	}

	public String getServiceId()
	{
		return serviceId;
	}

	public void setServiceId(String value)
	{
		this.serviceId = value;
	}

	public String getCustom()
	{
		return custom;
	}

	public void setCustom(String s)
	{
		this.custom=s;
	}

	public String getDashPSSH()
	{
		return dashpssh;
	}

	public void setDashPSSH(String s)
	{
		this.dashpssh=s;
	}
	public String getDashMPD()
	{
		return dashmpd;
	}

	public void setDashMPD(String s)
	{
		this.dashmpd=s;
	}
	public String geDashKeyID()
	{
		return dashkeyid;
	}

	public void setDashKeyID(String s)
	{
		this.dashkeyid=s;
	}
	
	
}
