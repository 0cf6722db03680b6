package com.lanteza.wms.mediacaster;

// The bytes of one message a media caster connection received.
public class MediaCasterMessage
{
	private byte[] message = null;

	public byte[] getMessage()
	{
		return message;
	}

	/**
	 * Keeps the array itself, so later changes by the caller show through.
	 */
	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
