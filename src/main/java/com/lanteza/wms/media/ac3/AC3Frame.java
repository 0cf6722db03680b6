package com.lanteza.wms.media.ac3;

/**
 * Facts of an AC-3 (ATSC A/52) or E-AC-3 (A/52 Annex E) sync frame, or of a dac3/dec3 codec config.
 */
public class AC3Frame
{
	// channels by acmod, without LFE
	static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};

	// Dolby channel configuration (ETSI TS 102 366 Table E.1.4, location bit 0 as the most significant bit) by acmod
	static final int[] ACMOD_CHANNEL_LAYOUT = {0xA000, 0x4000, 0xA000, 0xE000, 0xA100, 0xE100, 0xB800, 0xF800};

	/**
	 * The fields hold raw header codes. The fields below them are derived from those codes.
	 */
	boolean eac3 = false;
	int fscod = 0;
	int frmsizecod = 0;
	int bsid = 0;
	int bsmod = 0;
	int acmod = 0;
	int lfeon = 0;
	// E-AC-3
	int strmtyp = 0;
	int substreamid = 0;
	int numDepSub = 0;
	int chanLoc = 0;

	int sampleRate = 0;
	int samplesPerFrame = 0;
	int frameSize = 0;
	int bitrate = 0;			// kbit/s
	/**
	 * Channels from acmod plus LFE. Example: acmod 7 with lfeon 1 gives 6.
	 */
	int channels = 0;

	// Dolby 16 bit channel configuration, as written in DASH AudioChannelConfiguration
	public int channelLayout = 0;

	public boolean isEAC3()
	{
		return this.eac3;
	}

	public int getSampleRate()
	{
		return this.sampleRate;
	}

	public int getChannels()
	{
		return this.channels;
	}

	public int getSamplesPerFrame()
	{
		return this.samplesPerFrame;
	}

	/**
	 * Sync frame length in bytes.
	 */
	public int getFrameSize()
	{
		return this.frameSize;
	}

	/**
	 * AC-3 frames and E-AC-3 independent substream frames decode on their own; dependent substreams do not.
	 */
	public boolean isKeyFrame()
	{
		// strmtyp 1 marks a dependent substream. Types 0 and 2 are independent.
		return !this.eac3 || this.strmtyp != 1;
	}

	public String toString()
	{
		return "{AC3Frame: " + (this.eac3 ? "E-AC-3" : "AC-3") + " sampleRate:" + this.sampleRate + " channels:" + this.channels
				+ " acmod:" + this.acmod + " lfeon:" + this.lfeon + " bsid:" + this.bsid + " bsmod:" + this.bsmod
				+ " bitrate:" + this.bitrate + " frameSize:" + this.frameSize + " samplesPerFrame:" + this.samplesPerFrame + "}";
	}
}
