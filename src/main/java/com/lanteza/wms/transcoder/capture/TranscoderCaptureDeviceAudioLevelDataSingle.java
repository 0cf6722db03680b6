/*
 * Holds one stereo level reading: a timecode plus left and right average and peak values. It can
 * render itself as text through helper-supplied format patterns or write itself into a fixed byte
 * layout. toBuffer reserves the leading bytes for the caller, then writes the 8-byte timecode and
 * the four 4-byte ints in a fixed order.
 */
package com.lanteza.wms.transcoder.capture;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;

public class TranscoderCaptureDeviceAudioLevelDataSingle
{
	private static final Class<TranscoderCaptureDeviceAudioLevelDataSingle> CLASS = TranscoderCaptureDeviceAudioLevelDataSingle.class;
	
	private static final String emptyString = "";
	public long timecode = 0;
	public int averageLeft = 0;
	public int averageRight = 0;
	public int peakLeft = 0;
	public int peakRight = 0;
	
	/**
	 * Returns null if the helper throws the declared exception.
	 */
	public String toJSON()
	{
		try {
			int key = LiveStreamTranscoderActionNotifyBase$1.concat();
			return String.format(LiveStreamTranscoderActionNotifyBase$1.concat(63 * 39, key * 5 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(3, "") : ""), timecode, averageLeft, averageRight, peakLeft, peakRight);
		} catch (TranscoderCaptureDeviceAudioLevelDataSingle$ArrayOutOfBoundsException e) {
			return null;
		}
	}
	
	public String toString()
	{
		int key = TranscoderEncodeFrameHolder$1.valueOf();
		return String.format(TranscoderEncodeFrameHolder$1.valueOf(key * 4 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(92, "") : "", 617 / 144), timecode, averageLeft, averageRight, peakLeft, peakRight);
	}

	/**
	 * Allocates s + 24 bytes and leaves the first s bytes zero. With s=4 the buffer is 28 bytes,
	 * the timecode takes bytes 4..11 and the ints take 12..15, 16..19, 20..23 and 24..27 in field
	 * order.
	 */
	public byte[] toBuffer(int s)
	{
		try
		{
			byte[] buffer = new byte[s + 8 + (4*4)];
			int pos = s;
			
			BufferUtils.longToByteArray(timecode, buffer, pos, 8);
			pos += 8;
	
			BufferUtils.intToByteArray(averageLeft, buffer, pos, 4);
			pos += 4;
	
			BufferUtils.intToByteArray(averageRight, buffer, pos, 4);
			pos += 4;
	
			BufferUtils.intToByteArray(peakLeft, buffer, pos, 4);
			pos += 4;
	
			BufferUtils.intToByteArray(peakRight, buffer, pos, 4);
			pos += 4;
			
			return buffer;        	
		}
		catch (TranscoderCaptureDeviceAudioLevelDataSingle$ArrayOutOfBoundsException e)
		{
			return null;
		}
	}

}
