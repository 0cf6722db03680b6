/*
 * Unchecked exception with only a no-argument constructor and no message.
 */
package com.lanteza.wms.transcoder.thumbnailer;

public class ThumbnailerUsageTrackerException extends RuntimeException
{
	public ThumbnailerUsageTrackerException()
	{
	}
}
