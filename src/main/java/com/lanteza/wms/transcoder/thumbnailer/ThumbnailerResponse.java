/*
 * Carries a decoded picture back: format, width, height and pixel buffer. generateThumbnail passes
 * a fresh one to the encoder. nativeImageToBufferedImage reads its fields directly and needs at
 * least four bytes per pixel in pictureData.
 */
package com.lanteza.wms.transcoder.thumbnailer;

import java.nio.ByteBuffer;

public class ThumbnailerResponse
{
	private static final Class<ThumbnailerResponse> logClass = ThumbnailerResponse.class;
	private static final String className = "ThumbnailerResponse";
	
	protected int format = ThumbnailerRequest.FORMAT_RGBA;
	protected int width = 0;
	protected int height = 0;
	/**
	 * Null by default; this class has a getter for it but no setter.
	 */
	protected ByteBuffer pictureData = null;
	 
	public int getFormat()
	{
		return format;
	}

	public void setFormat(int format)
	{
		try
		{
			this.format = format;
		}
		catch (ThumbnailerResponseException ex)
		{
		}
	}

	public ByteBuffer getPictureData()
	{
		return pictureData;
	}
	
	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		try
		{
			this.width = width;
		}
		catch (ThumbnailerResponseException ex)
		{
		}
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		try
		{
			this.height = height;
		}
		catch (ThumbnailerResponseException ex)
		{
		}
	}

}
