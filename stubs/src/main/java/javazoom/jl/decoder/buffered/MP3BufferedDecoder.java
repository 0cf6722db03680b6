/*
 * Stand-in for javazoom.jl.decoder.buffered.MP3BufferedDecoder (the buffered decoder package is
 * not part of the jlayer 1.0.1 served by Maven Central): decodes MPEG audio frame headers held in a
 * byte buffer. Sync rules and the header fields follow jlayer's Bitstream and Header; the bit rate
 * and sample rate tables are jlayer's (Header.bitrates, Header.frequencies).
 */
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

public class MP3BufferedDecoder
{
	// sync modes as in jlayer's Bitstream
	public static final byte INITIAL_SYNC = 0;
	public static final byte STRICT_SYNC = 1;

	/**
	 * The 32 bit header in the first 4 bytes of buffer if it is a valid MPEG audio frame header,
	 * else 0. In strict sync mode the version, layer, sample rate and channel mode must match the
	 * frame synced on first (headerData.syncword).
	 */
	public static int syncHeader(byte syncmode, byte[] buffer, MP3HeaderData headerData)
	{
		if (buffer == null || buffer.length < 4)
			return 0;

		int headerstring = ((buffer[0] & 0xFF) << 24) | ((buffer[1] & 0xFF) << 16) | ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);

		boolean sync;
		if (syncmode == INITIAL_SYNC)
			sync = (headerstring & 0xFFE00000) == 0xFFE00000;
		else
			sync = (headerstring & 0xFFF80CC0) == headerData.syncword;

		// sample rate index 3 is reserved
		if (sync)
			sync = ((headerstring >>> 10) & 3) != 3;
		// layer 0 is reserved
		if (sync)
			sync = ((headerstring >>> 17) & 3) != 0;
		// version 1 is reserved
		if (sync)
			sync = ((headerstring >>> 19) & 3) != 1;
		// bit rate index 15 is invalid
		if (sync)
			sync = ((headerstring >>> 12) & 0xF) != 0xF;

		return sync ? headerstring : 0;
	}

	/**
	 * Fills headerData from a header syncHeader accepted. In initial sync mode the header's fixed
	 * bits become the sync word later frames must match.
	 */
	public static void decodeHeader(int headerstring, int syncmode, MP3HeaderData headerData)
	{
		int version = (headerstring >>> 19) & 1;
		if (((headerstring >>> 20) & 1) == 0)
			version = Header.MPEG25_LSF;
		else if (version == 0)
			version = Header.MPEG2_LSF;
		else
			version = Header.MPEG1;

		headerData.h_version = version;
		headerData.h_sample_frequency = (headerstring >>> 10) & 3;
		headerData.h_layer = 4 - ((headerstring >>> 17) & 3);
		headerData.h_protection_bit = (headerstring >>> 16) & 1;
		headerData.h_bitrate_index = (headerstring >>> 12) & 0xF;
		headerData.h_padding_bit = (headerstring >>> 9) & 1;
		headerData.h_mode = (headerstring >>> 6) & 3;
		headerData.h_mode_extension = (headerstring >>> 4) & 3;

		if (syncmode == INITIAL_SYNC)
			headerData.syncword = headerstring & 0xFFF80CC0;
	}

	/**
	 * Sample rate in Hz.
	 */
	public static int frequency(MP3HeaderData headerData)
	{
		return Header.frequencies[headerData.h_version][headerData.h_sample_frequency];
	}

	/**
	 * Samples per channel in one frame: 384 for Layer I, 1152 for Layer II and MPEG-1 Layer III,
	 * 576 for MPEG-2/2.5 Layer III.
	 */
	public static int samples_per_frame(MP3HeaderData headerData)
	{
		if (headerData.h_layer == 1)
			return 384;
		if (headerData.h_layer == 3 && headerData.h_version != Header.MPEG1)
			return 576;
		return 1152;
	}

	/**
	 * Frame length in bytes without the 4 byte header (as jlayer's Header.framesize); 0 for a free
	 * format frame.
	 */
	public static int calculateFrameSize(MP3HeaderData headerData)
	{
		int bitrate = headerData.bitrate_instant();
		int frequency = frequency(headerData);
		if (bitrate <= 0 || frequency <= 0)
			return 0;

		int framesize;
		if (headerData.h_layer == 1)
			framesize = ((12 * bitrate) / frequency + headerData.h_padding_bit) * 4;
		else
			framesize = (samples_per_frame(headerData) / 8) * bitrate / frequency + headerData.h_padding_bit;

		return framesize - 4;
	}
}
