/*
 * Unchecked exception with no message, caught by ThumbnailerResponse setters.
 */
package com.lanteza.wms.transcoder.thumbnailer;

public class ThumbnailerResponseException extends RuntimeException
{
	public ThumbnailerResponseException()
	{
	}
}
