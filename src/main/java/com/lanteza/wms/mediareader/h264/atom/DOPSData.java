/*
 * Holds the six Opus header fields of a dOps box, each set through its own setter and zero until
 * then.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The dOps box of an Opus sample description (OpusSpecificBox).
 */
public class DOPSData
{
	private int version = 0;
	private int channels = 0;
	/**
	 * Per the Opus header, the number of decoded samples to drop at the start.
	 */
	private int preSkip = 0;
	private int sampleRate = 0;
	/**
	 * The Opus output gain, a signed Q7.8 dB value.
	 */
	private int gain = 0;
	/**
	 * The Opus channel mapping family.
	 */
	private int mapping = 0;

	public DOPSData()
	{
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public void setPreSkip(int preSkip)
	{
		this.preSkip = preSkip;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public void setGain(int gain)
	{
		this.gain = gain;
	}

	public void setMapping(int mapping)
	{
		this.mapping = mapping;
	}
}
