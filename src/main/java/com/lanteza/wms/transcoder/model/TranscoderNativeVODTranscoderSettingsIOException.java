/*
 * Runtime exception with no detail message or cause; throwing it needs no throws clause.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderNativeVODTranscoderSettingsIOException extends RuntimeException
{
	public TranscoderNativeVODTranscoderSettingsIOException()
	{
		super();
	}
}
