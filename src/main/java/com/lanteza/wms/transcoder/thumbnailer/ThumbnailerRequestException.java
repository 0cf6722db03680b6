/*
 * Unchecked exception with no message, caught by ThumbnailerRequest setters and addPackets.
 */
package com.lanteza.wms.transcoder.thumbnailer;

public class ThumbnailerRequestException extends RuntimeException
{
	public ThumbnailerRequestException()
	{
	}
}
