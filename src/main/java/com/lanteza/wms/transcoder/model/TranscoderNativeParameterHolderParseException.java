/*
 * Unchecked, message-less exception; parseLongValue catches it and returns zero instead.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeParameterHolderParseException extends RuntimeException
{
	public TranscoderNativeParameterHolderParseException()
	{
		super();
	}
}
