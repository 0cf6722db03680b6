package com.lanteza.wms.wowzavideo.api;

/**
 * Error answer of the video cloud REST API: the HTTP status and the message (usually the response body).
 */
public class WowzaVideoApiException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * This is 0 when no HTTP answer came, as on a transport failure or a missing base URL.
	 */
	private final int status;

	public WowzaVideoApiException(int status, String message)
	{
		super(message);
		this.status = status;
	}

	public int getStatus()
	{
		return status;
	}
}
