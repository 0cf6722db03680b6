package com.lanteza.wms.transport.media;

/**
 * Outcome of a media transport request: whether it succeeded, a short message, and the data it
 * returned by name.
 */
public interface IMediaTransportResponse
{
	public boolean getSuccess();
	public String getBasicMessage();
	/**
	 * Looks up returned data by the name it was stored under.
	 */
	public byte[] getSuccessData(String name);
}
