/*
 * Mutable settings for audio resampling: an on/off switch, output sample rate, channel count and
 * source and destination channel masks, all behind plain getters and setters that do no checking.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamAudioResampler
{
	/**
	 * Each flag is its own bit, so masks are made by OR-ing flags; for example L|R|C is 1+2+4 = 7.
	 */
	public static final int CHANNEL_FLAG_L = 1;
	public static final int CHANNEL_FLAG_R = 2;
	public static final int CHANNEL_FLAG_C = 4;
	public static final int CHANNEL_FLAG_LFE = 8;
	public static final int CHANNEL_FLAG_Ls = 16;
	public static final int CHANNEL_FLAG_Rs = 32;
	public static final int CHANNEL_FLAG_Lrs = 64;
	public static final int CHANNEL_FLAG_Rrs = 128;

	private boolean enable = false;
	private int sampleRate = 48000;		// output sampling rate
	private int channels = 2;
	/**
	 * Both masks start at 0, with no flag bits set, and nothing here checks that a mask's bit
	 * count matches the channel count.
	 */
	private int channelMaskSource = 0;	
	private int channelMaskDestination = 0;
	
	public boolean isEnable()
	{
		return enable;
	}
	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}
	public int getSampleRate()
	{
		return sampleRate;
	}
	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	public int getChannels()
	{
		return channels;
	}
	public void setChannels(int channels)
	{
		this.channels = channels;
	}
	public int getChannelMaskSource()
	{
		return channelMaskSource;
	}
	public void setChannelMaskSource(int channelMaskSource)
	{
		this.channelMaskSource = channelMaskSource;
	}
	public int getChannelMaskDestination()
	{
		return channelMaskDestination;
	}
	public void setChannelMaskDestination(int channelMaskDestination)
	{
		this.channelMaskDestination = channelMaskDestination;
	}
	
	
}
