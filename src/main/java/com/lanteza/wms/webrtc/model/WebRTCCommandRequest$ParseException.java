/*
 * Unchecked exception with no message or cause; callers need not declare it.
 */
package com.lanteza.wms.webrtc.model;

public class WebRTCCommandRequest$ParseException extends RuntimeException
{
	public WebRTCCommandRequest$ParseException()
	{
	}
}
