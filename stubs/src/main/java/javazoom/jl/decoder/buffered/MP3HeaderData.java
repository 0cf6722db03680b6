/*
 * Stand-in for javazoom.jl.decoder.buffered.MP3HeaderData (no registry serves this package): the
 * fields of one MPEG audio frame header, filled by MP3BufferedDecoder.decodeHeader.
 */
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

public class MP3HeaderData
{
	// version id: Header.MPEG1, Header.MPEG2 or Header.MPEG25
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
	 * Bit rate of the frame in bits per second.
	 */
	public int bitrate_instant()
	{
		return Header.bitrate(h_version, h_layer, h_bitrate_index);
	}
}
