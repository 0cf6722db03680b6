/*
 * Unchecked exception with no message or cause; callers need not declare it.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeCaptureAncillaryDataFilterIOException extends RuntimeException
{
	public TranscoderNativeCaptureAncillaryDataFilterIOException()
	{
		super();
	}
}
