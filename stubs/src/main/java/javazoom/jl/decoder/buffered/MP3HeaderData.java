/*
 * Stand-in for javazoom.jl.decoder.buffered.MP3HeaderData (the buffered decoder package is not
 * part of the jlayer 1.0.1 served by Maven Central): the fields of one MPEG audio frame header,
 * filled by MP3BufferedDecoder.decodeHeader, named as in jlayer's Header.
 */
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

public class MP3HeaderData
{
	// Header.MPEG2_LSF, Header.MPEG1 or Header.MPEG25_LSF
	public int h_version = Header.MPEG1;
	// 1, 2 or 3 for Layer I, II, III
	public int h_layer = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	// 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel
	public int h_mode = 0;
	public int h_mode_extension = 0;
	// fixed header bits (version, layer, sample rate, mode) of the first frame synced on
	public int syncword = 0;

	public MP3HeaderData()
	{
	}

	/**
	 * Bit rate of the frame in bits per second, from jlayer's bit rate table.
	 */
	public int bitrate_instant()
	{
		if (h_layer < 1 || h_layer > 3)
			return 0;
		return Header.bitrates[h_version][h_layer - 1][h_bitrate_index];
	}
}
