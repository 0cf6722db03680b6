/*
 * Groups the audio, video and data settings of one input source with the decoder's frame-size
 * limits. init first passes the same transcoder and stream to each of the three parts. It then
 * reads the four limits from this object's own properties, giving each field's current value as
 * the fallback argument. The limits start at 32 to 8192 pixels wide and 32 to 4320 high. Neither
 * init nor the setters check that a minimum stays at or below its maximum.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceData data = new TranscoderStreamSourceData();
	
	/**
	 * The frame-size limits in init are read from this set; callers reach it through
	 * getProperties.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * This flag is kept apart from the logStop flag that each audio, video and data part holds.
	 */
	private boolean logStop = false;
	private int decoderFrameSizeWidthMax = 8192;
	private int decoderFrameSizeWidthMin = 32;
	private int decoderFrameSizeHeightMax = 4320;
	private int decoderFrameSizeHeightMin = 32;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream inputTranscodingStream)
	{
		// All three parts are set up before any limit is read, and each gets the same transcoder
		// and input stream.
		audio.init(liveStreamTranscoder, inputTranscodingStream);
		video.init(liveStreamTranscoder, inputTranscodingStream);
		data.init(liveStreamTranscoder, inputTranscodingStream);

		// property names are decoded at runtime
		int key = LiveStreamTranscoderActionNotifyBase$1.concat();
		// The four reads are independent, and each overwrites its field only with what
		// getPropertyInt returns for it.
		decoderFrameSizeWidthMax = properties.getPropertyInt(LiveStreamTranscoderActionNotifyBase$1.concat(57 + 93,
				key * 4 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 92)), decoderFrameSizeWidthMax);
		int key1 = LiveStreamTranscoderActionNotifyBase$1.concat();
		decoderFrameSizeWidthMin = properties.getPropertyInt(LiveStreamTranscoderActionNotifyBase$1.concat(53 * 45,
				key1 * 4 % key1 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(54, "") : ""), decoderFrameSizeWidthMin);
		int key2 = LiveStreamTranscoderActionNotifyBase$1.concat();
		decoderFrameSizeHeightMax = properties.getPropertyInt(LiveStreamTranscoderActionNotifyBase$1.concat(1488 / 240,
				key2 * 3 % key2 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 116) : ""), decoderFrameSizeHeightMax);
		int key3 = LiveStreamTranscoderActionNotifyBase$1.concat();
		decoderFrameSizeHeightMin = properties.getPropertyInt(LiveStreamTranscoderActionNotifyBase$1.concat(-31 - 15,
				key3 * 3 % key3 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 5)), decoderFrameSizeHeightMin);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * The result comes only from helper calls. No field of this object enters it, so it does not
	 * reflect the current settings.
	 */
	public String toString()
	{
		int key = TranscoderEncodeFrameHolder$1.valueOf();
		return TranscoderEncodeFrameHolder$1.valueOf(key * 2 % key != 0
				? LiveStreamTranscoderActionNotifyBase$1.concat(90, "")
				: "", 1057 / 233);
	}
	
	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}
	
	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}
	
	public TranscoderStreamSourceData getData()
	{
		return data;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	/**
	 * The int field is returned widened to long.
	 */
	public long getDecoderFrameSizeWidthMax()
	{
		return decoderFrameSizeWidthMax;
	}

	public int getDecoderFrameSizeWidthMin()
	{
		return decoderFrameSizeWidthMin;
	}

	/**
	 * Stored as given, with no check against the maximum width or any lower bound.
	 */
	public void setDecoderFrameSizeWidthMin(int decoderFrameSizeWidthMin)
	{
		this.decoderFrameSizeWidthMin = decoderFrameSizeWidthMin;
	}

	public int getDecoderFrameSizeHeightMax()
	{
		return decoderFrameSizeHeightMax;
	}

	/**
	 * Stored as given, with no check against the minimum height.
	 */
	public void setDecoderFrameSizeHeightMax(int decoderFrameSizeHeightMax)
	{
		this.decoderFrameSizeHeightMax = decoderFrameSizeHeightMax;
	}

	public int getDecoderFrameSizeHeightMin()
	{
		return decoderFrameSizeHeightMin;
	}

	public void setDecoderFrameSizeHeightMin(int decoderFrameSizeHeightMin)
	{
		this.decoderFrameSizeHeightMin = decoderFrameSizeHeightMin;
	}

	/**
	 * Stored as given, with no check against the minimum width.
	 */
	public void setDecoderFrameSizeWidthMax(int decoderFrameSizeWidthMax)
	{
		this.decoderFrameSizeWidthMax = decoderFrameSizeWidthMax;
	}
}
