/*
 * Builds and reads the 20 bytes of an AudioSampleEntry that follow the 16 byte common head;
 * through the getBytes override, getSize gives 20.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

/**
 * Sample description of an audio track: the AudioSampleEntry fields (channel count, 16 bit sample
 * size, sample rate as 16.16 fixed point).
 */
public class QTWriterTrackCodecConfigAudio extends QTWriterTrackCodecConfig
{
	/**
	 * 8 reserved, then channel count 2, sample size 2, pre-defined 2, reserved 2 and sample rate
	 * 4.
	 */
	public static final int AUDIOENTRY_SIZE = 20;

	private int audioChannelCount = 2;
	private int audioSampleRate = 0;

	public QTWriterTrackCodecConfigAudio()
	{
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	@Override
	public byte[] getBytes()
	{
		byte[] entry = new byte[AUDIOENTRY_SIZE];
		// 8 reserved bytes
		BufferUtils.intToByteArray(audioChannelCount, entry, 8, 2);
		// Sample size is always 16 bits; the rate goes in the upper half of its 4 byte field, so
		// 44100 becomes 0xAC440000, which is 44100.0 in 16.16.
		BufferUtils.intToByteArray(16, entry, 10, 2);
		// pre-defined and reserved, 2 bytes each
		BufferUtils.intToByteArray((audioSampleRate & 0xFFFF) << 16, entry, 16, 4);
		return entry;
	}

	@Override
	public int parse(byte[] buffer)
	{
		int idx = super.parse(buffer);
		if (idx <= 0 || buffer.length < idx + AUDIOENTRY_SIZE)
			return 0;

		audioChannelCount = BufferUtils.byteArrayToInt(buffer, idx + 8, 2);
		// Reads only the integer half of the 16.16 rate, so 0xAC440000 gives 44100.
		audioSampleRate = BufferUtils.byteArrayToInt(buffer, idx + 16, 2);
		return idx + AUDIOENTRY_SIZE;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof QTWriterTrackCodecConfigAudio))
			return false;
		QTWriterTrackCodecConfigAudio audio = (QTWriterTrackCodecConfigAudio)o;
		// An equal config lets addCodecConfig reuse an existing description instead of adding one.
		return audioChannelCount == audio.audioChannelCount && audioSampleRate == audio.audioSampleRate && super.equals(o);
	}
}
