package com.lanteza.wms.media.opus;

/**
 * Opus helpers: packet TOC decoding (RFC 6716) and the OpusHead identification header (RFC 7845).
 */
public class OpusUtils
{
	// frame duration in 48 kHz samples by TOC config (RFC 6716 Table 2)
	private static final int[] CONFIG_FRAME_SAMPLES = {
		480, 960, 1920, 2880,	// SILK NB 10, 20, 40, 60 ms
		480, 960, 1920, 2880,	// SILK MB
		480, 960, 1920, 2880,	// SILK WB
		480, 960,				// Hybrid SWB 10, 20 ms
		480, 960,				// Hybrid FB
		120, 240, 480, 960,		// CELT NB 2.5, 5, 10, 20 ms
		120, 240, 480, 960,		// CELT WB
		120, 240, 480, 960,		// CELT SWB
		120, 240, 480, 960};	// CELT FB

	/**
	 * Sets the samples of the packet from the TOC byte (and the frame count byte of code 3 packets) at offset.
	 */
	public static void decodeFrame(OpusFrame frame, byte[] buffer, int offset, int length)
	{
		frame.samplesPerFrame = 0;
		if (buffer == null || length < 1)
			return;

		int toc = buffer[offset] & 0xFF;
		// The top five bits give config 0..31, always an index into the 32-entry table.
		int config = toc >> 3;
		int frameCount;
		switch (toc & 0x03)
		{
			case 0:
				frameCount = 1;
				break;
			case 1:
			case 2:
				frameCount = 2;
				break;
			default:
				// For code 3, the frame count is the low six bits of the second byte; without that
				// byte the result is 0 samples.
				frameCount = length >= 2 ? (buffer[offset + 1] & 0x3F) : 0;
				break;
		}
		// For example, TOC 0x0B is config 1 (960) in code 3, and a count byte of 3 gives 2880
		// samples.
		frame.samplesPerFrame = frameCount * CONFIG_FRAME_SAMPLES[config];
	}

	/**
	 * OpusHead identification header (RFC 7845 5.1), channel mapping family 0 (mono or stereo).
	 */
	public static byte[] createOpusHead(int inputSampleRate, int channels)
	{
		// Mapping family 0 allows only mono or stereo, so any count is clamped to 1..2.
		int channelCount = Math.min(Math.max(channels, 1), 2);
		byte[] head = new byte[19];
		byte[] magic = {'O', 'p', 'u', 's', 'H', 'e', 'a', 'd'};
		System.arraycopy(magic, 0, head, 0, magic.length);
		head[8] = 1;						// version
		head[9] = (byte)channelCount;
		head[10] = 0;						// pre-skip (little endian): none known
		head[11] = 0;
		// The input sample rate is stored little endian; for example, 48000 (0xBB80) becomes 80 BB
		// 00 00.
		head[12] = (byte)(inputSampleRate & 0xFF);
		head[13] = (byte)((inputSampleRate >> 8) & 0xFF);
		head[14] = (byte)((inputSampleRate >> 16) & 0xFF);
		head[15] = (byte)((inputSampleRate >> 24) & 0xFF);
		head[16] = 0;						// output gain
		head[17] = 0;
		head[18] = 0;						// channel mapping family
		return head;
	}
}
