/*
 * Unchecked, message-less exception that SRTListener catches in listen(), close() and getData().
 */
package com.lanteza.wms.protocol.srt.socket;

public class SRTListener$NullPointerException extends RuntimeException
{
	
	public SRTListener$NullPointerException() 
	{
		
	}
}
