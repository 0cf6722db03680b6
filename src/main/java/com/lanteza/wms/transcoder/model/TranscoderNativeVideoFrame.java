package com.lanteza.wms.transcoder.model;

/**
 * A raw video picture exchanged with the native transcoder: an overlay image handed in (32-bit
 * BGRA, fourcc "BGRA", stride width * 4, with the rectangle and alignment it is drawn at) or a
 * grabbed frame handed back (the native side fills bytes, size and timecode).
 */
public class TranscoderNativeVideoFrame
{
	/**
	 * The fourcc code is held in a long.
	 */
	public long fourcc = 0;
	public byte[] bytes = null;
	public int stride = 0;
	public int frameStartOffset = 0;
	public int width = 0;
	public int height = 0;
	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;
	/**
	 * The native side fills this in for a grabbed frame. Java code sets it only through the public
	 * field, as there is no setter.
	 */
	public long timecode = 0;

	/**
	 * True when the frame holds a picture (bytes and a size).
	 */
	public boolean isGood()
	{
		// Only bytes, width and height are checked. Stride, fourcc, frameStartOffset and
		// bytes.length are not compared against the size.
		return bytes != null && width > 0 && height > 0;
	}

	public long getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(long fourcc)
	{
		this.fourcc = fourcc;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public int getStride()
	{
		return stride;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public int getFrameStartOffset()
	{
		return frameStartOffset;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}

	public long getTimecode()
	{
		return timecode;
	}
}
