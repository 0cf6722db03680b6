package com.lanteza.wms.wowzavideo.api;

/**
 * A resource of the video cloud API did not reach the state asked for.
 */
public class WowzaVideoStateChangeException extends WowzaVideoApiException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Catching the API exception also catches this one.
	 */
	public WowzaVideoStateChangeException(int status, String message)
	{
		super(status, message);
	}
}
