/*
 * Unchecked exception with only a no-argument constructor, so it carries no message.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeStreamContextNullPointerException extends RuntimeException
{
	public TranscoderNativeStreamContextNullPointerException()
	{
		super();
	}
}
