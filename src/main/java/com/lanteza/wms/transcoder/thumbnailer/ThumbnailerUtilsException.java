/*
 * Unchecked exception with only a no-argument constructor and no message.
 */
package com.lanteza.wms.transcoder.thumbnailer;

public class ThumbnailerUtilsException extends RuntimeException
{
	public ThumbnailerUtilsException()
	{
	}
}
