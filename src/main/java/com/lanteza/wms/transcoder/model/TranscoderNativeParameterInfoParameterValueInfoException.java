/*
 * Runtime exception built only through its no-argument constructor, so it has no message.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeParameterInfoParameterValueInfoException extends RuntimeException
{
	public TranscoderNativeParameterInfoParameterValueInfoException()
	{
		super();
	}
}
