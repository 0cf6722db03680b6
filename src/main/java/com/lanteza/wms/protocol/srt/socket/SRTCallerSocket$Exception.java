/*
 * Unchecked exception with only a no-argument constructor, so it carries no message or cause.
 */
package com.lanteza.wms.protocol.srt.socket;

public class SRTCallerSocket$Exception extends RuntimeException
{
	public SRTCallerSocket$Exception() 
	{
		
	}
}
