/*
 * Stand-in for javazoom.jl.decoder.Header of the patched MP3 library the program was written
 * against (no registry serves it; the jlayer 1.0.1 on Maven Central has another API). Own code,
 * written from the program's calls: one MPEG-1/2/2.5 Layer I/II/III audio frame header, parsed
 * from its 32 bits as the MPEG audio standard (ISO/IEC 11172-3, 13818-3) lays them out, plus the
 * Xing/Info or VBRI header a first frame may carry. The static tables and helpers also serve
 * javazoom.jl.decoder.buffered.MP3BufferedDecoder. No decoding to PCM.
 */
package javazoom.jl.decoder;

public class Header
{
	// MPEG version ids as in header bits 20-19 (1 is reserved)
	public static final int MPEG25 = 0;
	public static final int MPEG2 = 2;
	public static final int MPEG1 = 3;

	// bit rates in kbit/s by [MPEG-1 ? 0 : 1][layer - 1][bit rate index]; index 0 is free format, 15 invalid
	private static final int[][][] BITRATES = {
		{
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
		},
		{
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}
		}
	};

	// sample rates in Hz by [version id][sample rate index]; index 3 is reserved
	private static final int[][] FREQUENCIES = {
		{11025, 12000, 8000},
		{0, 0, 0},
		{22050, 24000, 16000},
		{44100, 48000, 32000}
	};

	private int header = 0;
	private boolean vbr = false;
	// frame and byte counts of a Xing/Info or VBRI header in this frame, 0 if none
	private int vbrFrames = 0;
	private int vbrBytes = 0;

	Header()
	{
	}

	/**
	 * True if the 32 bits are an MPEG audio frame header: 11 sync bits set, no reserved version,
	 * layer or sample rate, bit rate index not 15.
	 */
	public static boolean isHeader(int header)
	{
		return (header & 0xFFE00000) == 0xFFE00000 && ((header >>> 19) & 3) != 1 && ((header >>> 17) & 3) != 0
			&& ((header >>> 12) & 0xF) != 0xF && ((header >>> 10) & 3) != 3;
	}

	/**
	 * Bit rate in bit/s; 0 for free format or out of range values.
	 */
	public static int bitrate(int version, int layer, int bitrateIndex)
	{
		if (version < 0 || version > 3 || version == 1 || layer < 1 || layer > 3 || bitrateIndex < 0 || bitrateIndex > 14)
			return 0;
		return BITRATES[version == MPEG1 ? 0 : 1][layer - 1][bitrateIndex] * 1000;
	}

	/**
	 * Sample rate in Hz; 0 for reserved values.
	 */
	public static int frequency(int version, int frequencyIndex)
	{
		if (version < 0 || version > 3 || frequencyIndex < 0 || frequencyIndex > 2)
			return 0;
		return FREQUENCIES[version][frequencyIndex];
	}

	/**
	 * Samples per channel in one frame: 384 for Layer I, 1152 for Layer II and MPEG-1 Layer III,
	 * 576 for MPEG-2/2.5 Layer III.
	 */
	public static int samplesPerFrame(int version, int layer)
	{
		if (layer == 1)
			return 384;
		if (layer == 3 && version != MPEG1)
			return 576;
		return 1152;
	}

	/**
	 * Whole frame length in bytes, header included; 0 for free format or reserved values.
	 * Layer I counts 4 byte slots, Layers II and III single bytes.
	 */
	public static int frameLength(int version, int layer, int bitrateIndex, int frequencyIndex, int padding)
	{
		int bitrate = bitrate(version, layer, bitrateIndex);
		int frequency = frequency(version, frequencyIndex);
		if (bitrate <= 0 || frequency <= 0)
			return 0;
		if (layer == 1)
			return (12 * bitrate / frequency + padding) * 4;
		return (samplesPerFrame(version, layer) / 8) * bitrate / frequency + padding;
	}

	/**
	 * Whole frame length in bytes of the frame the 32 header bits start.
	 */
	public static int frameLength(int header)
	{
		return frameLength((header >>> 19) & 3, 4 - ((header >>> 17) & 3), (header >>> 12) & 0xF, (header >>> 10) & 3, (header >>> 9) & 1);
	}

	/**
	 * Takes the header bits of a frame and looks for a Xing/Info or VBRI header in the frame's
	 * bytes after the 4 header bytes.
	 */
	void set(int header, byte[] body, int bodyLength)
	{
		this.header = header;
		this.vbr = false;
		this.vbrFrames = 0;
		this.vbrBytes = 0;

		if (layer() != 3)
			return;

		// Xing/Info follows the side info (and the CRC, if any)
		boolean mono = mode() == 3;
		int pos = version() == MPEG1 ? (mono ? 17 : 32) : (mono ? 9 : 17);
		if (((header >>> 16) & 1) == 0)
			pos += 2;
		if (pos + 8 <= bodyLength && (tagAt(body, pos, "Xing") || tagAt(body, pos, "Info")))
		{
			vbr = tagAt(body, pos, "Xing");
			int flags = intAt(body, pos + 4);
			pos += 8;
			if ((flags & 1) != 0 && pos + 4 <= bodyLength)
			{
				vbrFrames = intAt(body, pos);
				pos += 4;
			}
			if ((flags & 2) != 0 && pos + 4 <= bodyLength)
				vbrBytes = intAt(body, pos);
			return;
		}

		// VBRI sits 32 bytes after the header: tag, version, delay, quality, bytes, frames
		pos = 32;
		if (pos + 18 <= bodyLength && tagAt(body, pos, "VBRI"))
		{
			vbr = true;
			vbrBytes = intAt(body, pos + 10);
			vbrFrames = intAt(body, pos + 14);
		}
	}

	private static boolean tagAt(byte[] b, int pos, String tag)
	{
		for (int i = 0; i < 4; i++)
		{
			if (b[pos + i] != tag.charAt(i))
				return false;
		}
		return true;
	}

	private static int intAt(byte[] b, int pos)
	{
		return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
	}

	int version()
	{
		return (header >>> 19) & 3;
	}

	/**
	 * 1, 2 or 3 for Layer I, II, III.
	 */
	public int layer()
	{
		return 4 - ((header >>> 17) & 3);
	}

	/**
	 * Channel mode: 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel.
	 */
	public int mode()
	{
		return (header >>> 6) & 3;
	}

	/**
	 * Sample rate in Hz.
	 */
	public int frequency()
	{
		return frequency(version(), (header >>> 10) & 3);
	}

	public int samples_per_frame()
	{
		return samplesPerFrame(version(), layer());
	}

	/**
	 * Bit rate in bit/s: the stream's average if a Xing/VBRI header gives frame and byte counts,
	 * else this frame's.
	 */
	public int bitrate()
	{
		if (vbr && vbrFrames > 0 && vbrBytes > 0)
			return (int) ((vbrBytes * 8L * frequency()) / ((long) vbrFrames * samples_per_frame()));
		return bitrate(version(), layer(), (header >>> 12) & 0xF);
	}

	/**
	 * True if this frame carries a Xing (not Info) or VBRI header: the stream has a variable bit rate.
	 */
	public boolean vbr()
	{
		return vbr;
	}

	/**
	 * Number of frames in streamsize bytes of audio: the count of a Xing/Info or VBRI header if
	 * there is one, else streamsize over this frame's mean length (padding spread out).
	 */
	public int max_number_of_frames(int streamsize)
	{
		if (vbrFrames > 0)
			return vbrFrames;
		int bitrate = bitrate(version(), layer(), (header >>> 12) & 0xF);
		int frequency = frequency();
		if (bitrate <= 0 || frequency <= 0)
			return 0;
		double length = (layer() == 1 ? 48.0 : samples_per_frame() / 8.0) * bitrate / frequency;
		return (int) Math.round(streamsize / length);
	}

	/**
	 * Writes the 4 header bytes into syncHeader.
	 */
	public void getSyncHeader(byte[] syncHeader)
	{
		syncHeader[0] = (byte) (header >>> 24);
		syncHeader[1] = (byte) (header >>> 16);
		syncHeader[2] = (byte) (header >>> 8);
		syncHeader[3] = (byte) header;
	}
}
