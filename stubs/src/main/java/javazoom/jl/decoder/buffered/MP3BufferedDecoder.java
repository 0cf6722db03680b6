/*
 * Stand-in for javazoom.jl.decoder.buffered.MP3BufferedDecoder (no registry serves this package):
 * decodes MPEG audio frame headers held in a byte buffer. The header checks, bit rate and sample
 * rate tables and frame lengths are those of the stand-in javazoom.jl.decoder.Header.
 */
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

public class MP3BufferedDecoder
{
	// sync modes: any valid header, or one matching the header synced on first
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

		boolean sync = Header.isHeader(headerstring);
		if (sync && syncmode != INITIAL_SYNC)
			sync = (headerstring & 0xFFFE0CC0) == headerData.syncword;

		return sync ? headerstring : 0;
	}

	/**
	 * Fills headerData from a header syncHeader accepted. In initial sync mode the header's fixed
	 * bits become the sync word later frames must match.
	 */
	public static void decodeHeader(int headerstring, int syncmode, MP3HeaderData headerData)
	{
		headerData.h_version = (headerstring >>> 19) & 3;
		headerData.h_sample_frequency = (headerstring >>> 10) & 3;
		headerData.h_layer = 4 - ((headerstring >>> 17) & 3);
		headerData.h_protection_bit = (headerstring >>> 16) & 1;
		headerData.h_bitrate_index = (headerstring >>> 12) & 0xF;
		headerData.h_padding_bit = (headerstring >>> 9) & 1;
		headerData.h_mode = (headerstring >>> 6) & 3;
		headerData.h_mode_extension = (headerstring >>> 4) & 3;

		if (syncmode == INITIAL_SYNC)
			headerData.syncword = headerstring & 0xFFFE0CC0;
	}

	/**
	 * Sample rate in Hz.
	 */
	public static int frequency(MP3HeaderData headerData)
	{
		return Header.frequency(headerData.h_version, headerData.h_sample_frequency);
	}

	/**
	 * Samples per channel in one frame: 384 for Layer I, 1152 for Layer II and MPEG-1 Layer III,
	 * 576 for MPEG-2/2.5 Layer III.
	 */
	public static int samples_per_frame(MP3HeaderData headerData)
	{
		return Header.samplesPerFrame(headerData.h_version, headerData.h_layer);
	}

	/**
	 * Frame length in bytes without the 4 byte header; 0 for a free format frame.
	 */
	public static int calculateFrameSize(MP3HeaderData headerData)
	{
		int length = Header.frameLength(headerData.h_version, headerData.h_layer, headerData.h_bitrate_index, headerData.h_sample_frequency, headerData.h_padding_bit);
		return length > 0 ? length - 4 : 0;
	}
}
