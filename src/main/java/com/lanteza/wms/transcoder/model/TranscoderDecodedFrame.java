/*
 * Describes one decoded frame: its type, a fractional timecode, the decoder and encoder next-frame
 * values, and an optional native decoder buffer. The copy constructors call acquire() on the
 * source's buffer, so each copy holds its own reference. Each copy must call release() separately,
 * or the native buffer stays held.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderDecodedFrame {
	/**
	 * -1 means no next-frame value has been set.
	 */
	public long encoderNextFrame = -1;
	public long decoderNextFrame = -1;

	private TranscoderDecoderFrameBufferAllocation decoderBufferAllocation = null;

	public long frameType = 0;
	public double timecode = 0.0;	// the timecode for the frame 

	public TranscoderDecodedFrame()
	{
		super();
	}

	public TranscoderDecodedFrame(long frameType,double timecode)
	{
		super();
		this.frameType = frameType;
		this.timecode = timecode;
	}

	/**
	 * Copies every field. The buffer is shared through a new acquired reference, not through the
	 * same wrapper object.
	 */
	public TranscoderDecodedFrame(TranscoderDecodedFrame frame)
	{
		super();
		frameType = frame.frameType;
		timecode = frame.timecode;
		decoderNextFrame = frame.decoderNextFrame;
		encoderNextFrame = frame.encoderNextFrame;
		if (frame.decoderBufferAllocation != null)
			decoderBufferAllocation = frame.decoderBufferAllocation.acquire();
	}

	// copy of a frame with a different timecode
	public TranscoderDecodedFrame(TranscoderDecodedFrame frame,double timecode)
	{
		super();
		frameType = frame.frameType;
		this.timecode = timecode;
		decoderNextFrame = frame.decoderNextFrame;
		encoderNextFrame = frame.encoderNextFrame;
		if (frame.decoderBufferAllocation != null)
			decoderBufferAllocation = frame.decoderBufferAllocation.acquire();
	}

	public long getDecoderNextFrame()
	{
		return decoderNextFrame;
	}

	public void setDecoderNextFrame(long decoderNextFrame)
	{
		this.decoderNextFrame = decoderNextFrame;
	}

	public long getEncoderNextFrame()
	{
		return encoderNextFrame;
	}

	public void setEncoderNextFrame(long encoderNextFrame)
	{
		this.encoderNextFrame = encoderNextFrame;
	}

	public long getFrameType()
	{
		return frameType;
	}

	public void setFrameType(long frameType)
	{
		this.frameType = frameType;
	}

	/**
	 * Math.round gives the nearest long: 1234.5 becomes 1235, 1234.4 becomes 1234, and NaN becomes
	 * 0.
	 */
	public long getTimecode()
	{
		try
		{
			return Math.round(timecode);
		}
		catch(Exception e)
		{}
		return 0;
	}

	public double getTimecodeDouble()
	{
		return timecode;
	}

	/**
	 * The long is widened to double, so values beyond 2^53 can lose precision.
	 */
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode(double timecode)
	{
		this.timecode = timecode;
	}

	public TranscoderDecoderFrameBufferAllocation getDecoderBufferAllocation()
	{
		return decoderBufferAllocation;
	}

	/**
	 * Any allocation already held is not closed here; call release() first to free it.
	 */
	public void setDecoderBufferAllocation(TranscoderDecoderFrameBufferAllocation decoderBufferAllocation)
	{
		this.decoderBufferAllocation = decoderBufferAllocation;
	}
	
	/**
	 * Safe to call repeatedly: the field is cleared after close(), so a second call does nothing.
	 */
	public void release()
	{
		if (decoderBufferAllocation != null)
		{
			decoderBufferAllocation.close();
			decoderBufferAllocation = null;
		}
	}
}
