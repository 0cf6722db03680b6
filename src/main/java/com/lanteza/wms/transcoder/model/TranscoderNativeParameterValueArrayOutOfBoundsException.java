/*
 * Unchecked exception without a message; the base value class's setters catch and ignore it.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeParameterValueArrayOutOfBoundsException extends RuntimeException
{
	public TranscoderNativeParameterValueArrayOutOfBoundsException()
	{
		super();
	}
}
