package com.lanteza.wms.wowzavideo.api;

/**
 * The video cloud API refused the credentials or the token of a request.
 */
public class WowzaVideoAuthException extends WowzaVideoApiException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The request handlers throw this for status 401 or 403.
	 */
	public WowzaVideoAuthException(int status, String message)
	{
		super(status, message);
	}
}
