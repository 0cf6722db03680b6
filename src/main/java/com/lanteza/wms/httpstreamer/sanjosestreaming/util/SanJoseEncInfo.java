package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

/**
 * The key of an encrypted live HDS stream: the key as hex and as bytes, the key URL given to
 * players, the key as sent to live repeaters (edges) and whether the key was made by the server.
 */
public class SanJoseEncInfo
{
	private String encKey = null;
	private byte[] encKeyBytes = null;
	private String encUrl = null;
	/**
	 * Stays null until setEncRepeaterBytes is called, since the constructor takes only the key and
	 * the URL.
	 */
	private byte[] encRepeaterBytes = null;
	/**
	 * Defaults to false, meaning the key was not made by the server.
	 */
	private boolean internal = false;

	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encKeyBytes = encKeyBytes;
		this.encUrl = encUrl;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
}
