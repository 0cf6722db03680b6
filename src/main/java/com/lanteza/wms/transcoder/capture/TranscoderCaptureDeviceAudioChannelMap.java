/*
 * A mutable left/right pair of channel numbers with value equality. By default it maps left to 0
 * and right to 1. toString and toJSON substitute the prefix and both fields into format patterns
 * produced by helper calls. hashCode and equals both compare only these two fields, so equal maps
 * always hash the same.
 */
package com.lanteza.wms.transcoder.capture;

import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;

public class TranscoderCaptureDeviceAudioChannelMap
{
	private static final Class<TranscoderCaptureDeviceAudioChannelMap> CLASS = TranscoderCaptureDeviceAudioChannelMap.class;

	private static final String emptyString = "";
	public long left = 0;
	public long right = 1;
	
	public TranscoderCaptureDeviceAudioChannelMap()
	{
	}
	
	public TranscoderCaptureDeviceAudioChannelMap(long left, long right)
	{
		this.left = left;
		this.right = right;
	}
	
	/**
	 * The format pattern and prefix both come from helper calls; the arguments are passed in the
	 * order prefix, left, right.
	 */
	public String toString()
	{
		int key = TranscoderEncodeFrameHolder$1.valueOf();
		String format = TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 42) : "", -48 - 43);
		int key1 = TranscoderEncodeFrameHolder$1.valueOf();
		String prefix = TranscoderEncodeFrameHolder$1.valueOf(key1 * 2 % key1 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(34, ""), -3 - -2);
		return String.format(format, prefix, left, right);
	}

	/**
	 * Returns null instead of a string when the helper throws the declared exception.
	 */
	public String toJSON()
	{
		try {
			int key = LiveStreamTranscoderActionNotifyBase$1.concat();
			return String.format(LiveStreamTranscoderActionNotifyBase$1.concat(104 + 52, key * 2 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 118) : ""), left, right);
		} catch (TranscoderCaptureDeviceAudioChannelMap$ArrayOutOfBoundsException e) {
			return null;
		}
	}

    /**
     * Each long is cast to int, so only its low 32 bits count. For the defaults 0 and 1: 31*17+0 =
     * 527, then 31*527+1 = 16338.
     */
    @Override
    public int hashCode() {
        try
		{
            int result = 17;
            result = 31 * result + (int) left;
            result = 31 * result + (int) right;
            
            return result;        	
		}
		catch (TranscoderCaptureDeviceAudioChannelMap$ArrayOutOfBoundsException e)
		{
			return 0;
		}
    }
    
    @Override
    public boolean equals(Object obj) {
        try
		{
			if (obj == this)
			    return true;
			if (obj instanceof TranscoderCaptureDeviceAudioChannelMap)
			{
			    TranscoderCaptureDeviceAudioChannelMap other = (TranscoderCaptureDeviceAudioChannelMap) obj;
			    return (this.left == other.left) && (this.right == other.right);
			}
			return false;        	
		}
		catch (TranscoderCaptureDeviceAudioChannelMap$ArrayOutOfBoundsException e)
		{
			return false;
		}
    }

}
