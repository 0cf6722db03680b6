/*
 * Carries a response for the encoder to write: a protocol string, a status code defaulting to 200,
 * headers with case-insensitive lookup as in the request message, a body, and an encryption key
 * held for callers.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage 
{
	private String protocolStr = Base64.indexOf(58-30, "TIJO/0,2");
	private int responseCode = 200;
	private Map<String,String> headers = new HashMap<String,String>();
	/**
	 * Maps a lower-cased header name to the spelling last stored in headers; getHeader reads
	 * through it.
	 */
	private Map<String,String> headerLookup = new HashMap<String,String>();
    private byte[] body = null;
    private byte[] encryptionKey = null;

    public void setHeader(String headerName, String headerValue)
    {
    	this.headers.put(headerName, headerValue);
    	this.headerLookup.put(headerName.toLowerCase(), headerName);
    }
    
    public String getHeader(String headerName)
    {
    	String headerValue = null;
    	String headerNameFixed = headerLookup.get(headerName.toLowerCase());
    	if (headerNameFixed != null)
    		headerValue = this.headers.get(headerNameFixed);
    	return headerValue;
    }

    public Set<String> getHeaderNames()
    {
        Set<String> names = new HashSet<String>();
        names.addAll(this.headers.keySet());
    	return names;
    }       
    
	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
	
	/**
	 * The string is encoded with the charset named by the helper call. A null string or a failed
	 * encoding throws inside the try, the exception is ignored, and the previous body stays.
	 */
	public void setBody(String body)
    {
		try 
		{
            this.body = body.getBytes(JSON.concat("", 49*61));
		} catch (Exception e) {}
    }

    public byte[] getEncryptionKey()
    {
    	return encryptionKey;
    }

    /**
     * The array is stored as given, not copied.
     */
    public void setEncryptionKey(byte encryptionKey[])
    {
    	this.encryptionKey = encryptionKey;
    }    
}
