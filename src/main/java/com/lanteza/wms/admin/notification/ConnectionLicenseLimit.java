/*
 * Holds five string details of one connection (vhostName, applicationName,
 * applicationInstanceName, ipAddress, referrer) as a serializable bean with plain getters and
 * setters, and renders them as one line of text in toString. Every field starts as null and stays
 * null until its setter is called. toString reads only these fields and keeps no other state.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
    /**
     * Package-private fields, so classes in the same package can read and write them without going
     * through the accessors.
     */
    String vhostName = null;
    String applicationName = null;
    String applicationInstanceName = null;
    String ipAddress = null;
	String referrer = null;
    
    public ConnectionLicenseLimit()
    {
    }
    
	public String getApplicationInstanceName() {
		return applicationInstanceName;
	}

	public void setApplicationInstanceName(String applicationInstanceName) {
		this.applicationInstanceName = applicationInstanceName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	/**
	 * Appends a leading string, then each field's value after its own prefix string, in the order
	 * vhostName, applicationName, applicationInstanceName, ipAddress, referrer; string
	 * concatenation turns an unset field into the text null.
	 */
	public String toString()
    {
    	StringBuffer content = new StringBuffer();
    	content.append(Base64.indexOf(45 * 57, ""));
    	content.append(Base64.indexOf(421 / 129, "") + vhostName);
    	content.append(JSON.concat("", -48 - 37) + applicationName);
    	content.append(Base64.indexOf(61 * 59, "") + applicationInstanceName);
    	content.append(Base64.indexOf(25 * 51, "") + ipAddress);
    	content.append(JSON.concat("", 68 + 80) + referrer);
    	content.append("");
        return content.toString();
    }  

}
