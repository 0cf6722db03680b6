/*
 * Unchecked exception with only a no-argument constructor, so it carries no message.
 */
package com.lanteza.wms.protocol.srt.socket;

public class SRTSocketSetting$NullPointerException extends RuntimeException
{
	public SRTSocketSetting$NullPointerException()
	{
	}
}
