package com.lanteza.wms.server;

/**
 * Thrown by a feature (DVR, transcoder, DRM, push publishing ...) whose licence is missing.
 */
public class LicensingException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * The message is the only detail; there is no cause.
	 */
	public LicensingException(String message)
	{
		super(message);
	}
}
