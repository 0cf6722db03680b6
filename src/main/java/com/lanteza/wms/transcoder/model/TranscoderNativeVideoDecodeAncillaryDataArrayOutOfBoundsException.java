/*
 * Unchecked exception with no message or cause, created only by its no-argument constructor.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeVideoDecodeAncillaryDataArrayOutOfBoundsException extends RuntimeException
{
	public TranscoderNativeVideoDecodeAncillaryDataArrayOutOfBoundsException()
	{
		super();
	}
}
