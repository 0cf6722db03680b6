/*
 * Unchecked exception with no message, caught by ThumbnailerRequestPacket setters.
 */
package com.lanteza.wms.transcoder.thumbnailer;

public class ThumbnailerRequestPacketException extends RuntimeException
{
	public ThumbnailerRequestPacketException()
	{
	}
}
