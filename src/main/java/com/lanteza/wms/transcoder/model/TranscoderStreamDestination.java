/*
 * Models one transcoder output made of optional audio and video parts and an always-present data
 * part, plus an enable switch, a display name, an output stream name, a property set and a lock
 * object. Each part keeps a codec where -1 means pass-through and -2 means disabled, and the
 * is...PassThru/is...Disable queries read it. The add... methods create a part lazily and link it
 * back to this destination. Parts that receive this destination through init adopt its lock, so
 * their logStop flags share one monitor. Stream names fall back to a fixed prefix plus the name,
 * and an input-name placeholder can be substituted.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	/**
	 * Stays null when the no-argument constructor is used, so getTranscodingStream can return
	 * null.
	 */
	private TranscoderStream transcodingStream = null;
	private boolean enable = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	/**
	 * Data is built eagerly while audio and video start null, so addData normally returns this
	 * very instance.
	 */
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	/**
	 * Handed out through getLock; TranscoderStreamDestinationBase.init swaps a part's own lock for
	 * this one.
	 */
	private Object lock = new Object();
	
	public TranscoderStreamDestination()
	{
	}
	
	public TranscoderStreamDestination(TranscoderStream transcodingStream)
	{
		this.transcodingStream = transcodingStream;
	}
	
	public Object getLock()
	{
		return this.lock;
	}

	// codec -1 means pass-through, -2 means disabled
	public boolean isVideoPassThru()
	{
		// A missing video part counts as neither pass-through nor disabled, so both queries give
		// false.
		return (video==null)?false:video.getCodec()==-1;
	}
	
	public boolean isVideoDisable()
	{
		return (video==null)?false:video.getCodec()==-2;
	}
	
	public boolean isAudioPassThru()
	{
		return (audio==null)?false:audio.getCodec()==-1;
	}
	
	public boolean isAudioDisable()
	{
		return (audio==null)?false:audio.getCodec()==-2;
	}
	
	/**
	 * Always true, whatever codec the data part holds.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}
	
	/**
	 * Idempotent: later calls return the same object until setAudio replaces or clears it. A fresh
	 * part has codec -1, so isAudioPassThru is true until setCodec runs. init is not called here,
	 * so the part keeps its own lock.
	 */
	public TranscoderStreamDestinationAudio addAudio() {
		if (this.audio == null)
			this.audio = new TranscoderStreamDestinationAudio(this);
		return this.audio;
	}

	public TranscoderStreamDestinationVideo addVideo() {
		if (this.video == null)
			this.video = new TranscoderStreamDestinationVideo(this);
		return this.video;
	}
	
	public TranscoderStreamDestinationData addData() {
		if (this.data == null)
			this.data = new TranscoderStreamDestinationData(this);
		return this.data;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return this.audio;
	}
	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return this.video;
	}
	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}
	
	public TranscoderStreamDestinationData getData()
	{
		return this.data;
	}
	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return this.name;
	}
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Starts from getStreamName(), then replaces every literal occurrence of a fixed token with
	 * inputStreamName using String.replace; a null inputStreamName makes replace throw
	 * NullPointerException.
	 */
	public String getStreamName(String inputStreamName)
	{
		String streamName = getStreamName();
		if (streamName == null)
		{
			int check = LiveStreamTranscoderActionNotifyBase$1.concat();
			streamName = LiveStreamTranscoderActionNotifyBase$1.concat(28, check * 3 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(47, "") : "");
			streamName += name;
		}
		int check = LiveStreamTranscoderActionNotifyBase$1.concat();
		// The token comes from the same helper as the name prefix. Substitution happens even when
		// an explicit stream name was set.
		streamName = streamName.replace(LiveStreamTranscoderActionNotifyBase$1.concat(357, check * 5 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(80, "") : ""), inputStreamName);
		return streamName;
	}
	
	/**
	 * With no explicit name, the result is a fixed prefix followed by name. It is rebuilt on each
	 * call and never stored, so a later setName changes it; for a name of "360p" the result is
	 * that prefix followed by "360p".
	 */
	public String getStreamName()
	{
		if (this.streamName == null)
		{
			int check = LiveStreamTranscoderActionNotifyBase$1.concat();
			String streamName = LiveStreamTranscoderActionNotifyBase$1.concat(113, check * 4 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(41, "") : "");
			streamName += name;
			return streamName;
		}
		return this.streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	
	/**
	 * Joins labelled segments for name, the raw streamName field, audio, video and data, using a
	 * fixed placeholder for a missing part. The raw field is used rather than getStreamName(), so
	 * an unset name prints as "null".
	 */
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		int check = LiveStreamTranscoderActionNotifyBase$1.concat();
		out.append(LiveStreamTranscoderActionNotifyBase$1.concat(-103, check * 3 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(60, "")));
		check = LiveStreamTranscoderActionNotifyBase$1.concat();
		String namePrefix = LiveStreamTranscoderActionNotifyBase$1.concat(16, check * 2 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 111) : "");
		check = LiveStreamTranscoderActionNotifyBase$1.concat();
		out.append(namePrefix + name + LiveStreamTranscoderActionNotifyBase$1.concat(-2, check * 5 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(119, "")));
		check = LiveStreamTranscoderActionNotifyBase$1.concat();
		String streamNamePrefix = LiveStreamTranscoderActionNotifyBase$1.concat(3, check * 2 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 38));
		check = LiveStreamTranscoderActionNotifyBase$1.concat();
		out.append(streamNamePrefix + streamName + LiveStreamTranscoderActionNotifyBase$1.concat(215, check * 2 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 99) : ""));
		check = LiveStreamTranscoderActionNotifyBase$1.concat();
		String audioPrefix = LiveStreamTranscoderActionNotifyBase$1.concat(29, check * 5 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 48));
		String audioStr;
		if (audio == null)
		{
			check = LiveStreamTranscoderActionNotifyBase$1.concat();
			audioStr = LiveStreamTranscoderActionNotifyBase$1.concat(6, check * 5 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 84) : "");
		}
		else
			audioStr = audio.toString();
		check = LiveStreamTranscoderActionNotifyBase$1.concat();
		out.append(audioPrefix + audioStr + LiveStreamTranscoderActionNotifyBase$1.concat(4, check * 5 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 109) : ""));
		check = LiveStreamTranscoderActionNotifyBase$1.concat();
		String videoPrefix = LiveStreamTranscoderActionNotifyBase$1.concat(1599, check * 5 % check == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(17, ""));
		String videoStr;
		if (video == null)
		{
			check = LiveStreamTranscoderActionNotifyBase$1.concat();
			videoStr = LiveStreamTranscoderActionNotifyBase$1.concat(20, check * 2 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(70, "") : "");
		}
		else
			videoStr = video.toString();
		check = LiveStreamTranscoderActionNotifyBase$1.concat();
		out.append(videoPrefix + videoStr + LiveStreamTranscoderActionNotifyBase$1.concat(-16, check * 5 % check == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 60)));
		check = LiveStreamTranscoderActionNotifyBase$1.concat();
		String dataPrefix = LiveStreamTranscoderActionNotifyBase$1.concat(2585, check * 3 % check != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 35) : "");
		String dataStr;
		if (data == null)
		{
			check = LiveStreamTranscoderActionNotifyBase$1.concat();
			dataStr = LiveStreamTranscoderActionNotifyBase$1.concat(4, check * 4 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(30, "") : "");
		}
		else
			dataStr = data.toString();
		out.append(dataPrefix + dataStr);
		out.append("");
		return out.toString();
	}
	
	/**
	 * Returns the live property set. TranscoderStreamDestinationAudio.init reads its settings from
	 * here, so properties must be filled before init runs.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	/**
	 * Defaults to true, unlike the resampler's switch, which starts false.
	 */
	public boolean isEnable()
	{
		return enable;
	}
	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}
	
	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}
	
}
