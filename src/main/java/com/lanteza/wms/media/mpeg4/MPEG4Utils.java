package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/**
 * MPEG-4 Part 2 video helpers (ISO/IEC 14496-2): configuration header parsing and frame typing.
 */
public class MPEG4Utils
{
	/**
	 * Start codes follow the 00 00 01 prefix. 0x00..0x1F are video objects and 0x20..0x2F are
	 * video object layers, which is why ranges are tested below.
	 */
	private static final int START_CODE_VOS = 0xB0;
	private static final int START_CODE_VO = 0xB5;
	private static final int START_CODE_GOV = 0xB3;
	private static final int START_CODE_VOP = 0xB6;

	// ISO/IEC 14496-2 Table 6-12, pixel aspect ratio by aspect_ratio_info
	private static final int[][] PIXEL_ASPECT = {{1, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	/**
	 * Bit reader over the bytes of a header (no emulation prevention in MPEG-4 Part 2).
	 */
	private static final class BitReader
	{
		private final byte[] data;
		private final int end;
		private int bitPos;

		/**
		 * offset is a byte index and end is an exclusive byte index; reads stop at end, not at
		 * data.length.
		 */
		BitReader(byte[] data, int offset, int end)
		{
			this.data = data;
			this.end = end;
			this.bitPos = offset * 8;
		}

		/**
		 * Bits are read most significant first into an int, so numBits must stay at or below 32.
		 * Reading past end throws, and callers catch that as a RuntimeException.
		 */
		int getInt(int numBits)
		{
			int value = 0;
			for (int i = 0; i < numBits; i++)
			{
				int byteIdx = this.bitPos >> 3;
				if (byteIdx >= this.end)
					throw new IllegalStateException("read past the end of the header");
				// Bit 7 of each byte is read first; for example, bitPos 10 reads bit 5 of byte 1.
				value = (value << 1) | ((this.data[byteIdx] >> (7 - (this.bitPos & 7))) & 0x01);
				this.bitPos++;
			}
			return value;
		}

		void skip(int numBits)
		{
			getInt(numBits);
		}
	}

	/**
	 * Decodes the visual object sequence header (profile and level) and the first video object layer
	 * header (frame size, pixel aspect ratio, fixed frame rate). Null without a decodable video object layer.
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] buffer, int offset, int len)
	{
		// Four bytes is the smallest start code (prefix plus code byte); shorter input has nothing
		// to scan.
		if (buffer == null || len < 4)
			return null;

		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		int end = offset + len;
		boolean haveVOL = false;
		// The scan stops at the first decodable video object layer, so later layers never
		// overwrite the result.
		for (int i = offset; i + 4 <= end && !haveVOL; i++)
		{
			if (buffer[i] != 0 || buffer[i + 1] != 0 || buffer[i + 2] != 1)
				continue;
			int code = buffer[i + 3] & 0xFF;
			// profile_and_level_indication is the byte after the start code; for example, 0x35
			// gives profile 3, level 5.
			if (code == START_CODE_VOS && i + 4 < end)
			{
				int profileAndLevel = buffer[i + 4] & 0xFF;
				info.profile = profileAndLevel >> 4;
				info.level = profileAndLevel & 0x0F;
			}
			else if (code >= 0x20 && code <= 0x2F)
			{
				// A truncated layer header makes the reader throw; the whole call then returns
				// null rather than a half-filled info.
				try
				{
					haveVOL = decodeVOL(info, new BitReader(buffer, i + 4, end));
				}
				catch (RuntimeException e)
				{
					return null;
				}
			}
		}
		return haveVOL ? info : null;
	}

	// video_object_layer() up to the frame size (ISO/IEC 14496-2 6.2.3); false for non rectangular shapes
	private static boolean decodeVOL(MPEG4CodecConfigInfo info, BitReader b)
	{
		b.skip(1);							// random_accessible_vol
		b.skip(8);							// video_object_type_indication
		int verid = 1;
		if (b.getInt(1) == 1)				// is_object_layer_identifier
		{
			verid = b.getInt(4);			// video_object_layer_verid
			b.skip(3);						// video_object_layer_priority
		}

		// Values 6..14 match neither branch, so parWidth and parHeight keep their prior values.
		int aspectRatioInfo = b.getInt(4);
		if (aspectRatioInfo == 0x0F)		// extended PAR
		{
			info.parWidth = b.getInt(8);
			info.parHeight = b.getInt(8);
		}
		else if (aspectRatioInfo < PIXEL_ASPECT.length)
		{
			info.parWidth = PIXEL_ASPECT[aspectRatioInfo][0];
			info.parHeight = PIXEL_ASPECT[aspectRatioInfo][1];
		}

		if (b.getInt(1) == 1)				// vol_control_parameters
		{
			b.skip(2);						// chroma_format
			b.skip(1);						// low_delay
			// vbv_parameters total 79 bits, marker bits included; only their length matters here.
			if (b.getInt(1) == 1)			// vbv_parameters
				b.skip(15 + 1 + 15 + 1 + 15 + 1 + 3 + 11 + 1 + 15 + 1);
		}

		int shape = b.getInt(2);			// video_object_layer_shape
		if (shape == 3 && verid != 1)
			b.skip(4);						// video_object_layer_shape_extension
		b.skip(1);							// marker
		int timeIncrementResolution = b.getInt(16);
		b.skip(1);							// marker
		int fixedVopTimeIncrement = 0;
		if (b.getInt(1) == 1)				// fixed_vop_rate
		{
			// vop_time_increment uses the fewest bits (at least 1) with 2^bits >= resolution; for
			// example, 30000 needs 15 bits.
			int bits = 1;
			while ((1 << bits) < timeIncrementResolution)
				bits++;
			fixedVopTimeIncrement = b.getInt(bits);
		}

		// The time fields come before the size in the syntax, so they are read even when the shape
		// then ends parsing.
		if (shape != 0)						// only rectangular layers carry a size
			return false;

		b.skip(1);							// marker
		info.frameWidth = b.getInt(13);
		b.skip(1);							// marker
		info.frameHeight = b.getInt(13);

		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		// Only the width is stretched; for example, 720 wide at 12:11 gives 720*12/11 = 785 after
		// integer division.
		if (info.parWidth > 0 && info.parHeight > 0)
			info.displayWidth = info.frameWidth * info.parWidth / info.parHeight;

		// Rounded to two decimals; for example, 30000 / 1001 gives 29.97.
		if (timeIncrementResolution > 0 && fixedVopTimeIncrement > 0)
			info.frameRate = Math.round(timeIncrementResolution * 100.0 / fixedVopTimeIncrement) / 100.0;
		return true;
	}

	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		byte[] buffer = packet.toArray();
		if (buffer == null)
			return null;
		return extractCodecBytes(buffer);
	}

	/**
	 * The configuration headers (visual object sequence, visual object, video object layer) in front of
	 * the first group of VOP or VOP header; null when the bytes hold no video object layer header.
	 */
	public static byte[] extractCodecBytes(byte[] buffer)
	{
		if (buffer == null)
			return null;

		// configEnd defaults to the buffer end when no group-of-VOP or VOP start code follows.
		int len = buffer.length;
		int configStart = -1;
		int configEnd = len;
		boolean haveVOL = false;
		for (int i = 0; i + 4 <= len; i++)
		{
			if (buffer[i] != 0 || buffer[i + 1] != 0 || buffer[i + 2] != 1)
				continue;
			int code = buffer[i + 3] & 0xFF;
			if (code == START_CODE_GOV || code == START_CODE_VOP)
			{
				configEnd = i;
				break;
			}
			// The first visual object sequence, visual object, video object or layer start code
			// opens the config block.
			if (configStart < 0 && (code == START_CODE_VOS || code == START_CODE_VO || code <= 0x2F))
				configStart = i;
			if (code >= 0x20 && code <= 0x2F)
				haveVOL = true;
		}

		if (!haveVOL || configStart < 0 || configEnd <= configStart)
			return null;

		byte[] codecBytes = new byte[configEnd - configStart];
		System.arraycopy(buffer, configStart, codecBytes, 0, codecBytes.length);
		return codecBytes;
	}

	/**
	 * Sets the packet's frame type from its VOP coding type (I key, B disposable, P and S inter) and
	 * makes its data one fragment. The codec config is carried by its own config packet and is not
	 * added to the frame.
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] codecConfig)
	{
		int len = packet.getSize();
		byte[] buffer = packet.toArray();
		if (buffer == null)
			return false;

		// Default 2 covers P and S VOPs (coding types 1 and 3) and packets without a VOP start
		// code.
		int frameType = 2;
		// i + 4 < len keeps the byte after the start code, which holds vop_coding_type in its top
		// two bits, inside the packet.
		for (int i = 0; i + 4 < len; i++)
		{
			if (buffer[i] != 0 || buffer[i + 1] != 0 || buffer[i + 2] != 1 || (buffer[i + 3] & 0xFF) != START_CODE_VOP)
				continue;
			int vopCodingType = (buffer[i + 4] >> 6) & 0x03;
			if (vopCodingType == 0)
				frameType = 1;
			else if (vopCodingType == 2)
				frameType = 3;
			break;
		}

		packet.setFrameType(frameType);
		// Any earlier fragments are dropped; one fragment then spans bytes 0..len of the packet
		// array.
		packet.clearFragments();
		packet.addFragment(new PacketFragment(buffer, 0, len));
		return true;
	}
}
