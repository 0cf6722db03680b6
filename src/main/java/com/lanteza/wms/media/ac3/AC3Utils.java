package com.lanteza.wms.media.ac3;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AC-3 / E-AC-3 helpers: sync frame header parsing (ATSC A/52, Annex E) and the codec config, which is
 * the complete AC3SpecificBox 'dac3' or EC3SpecificBox 'dec3' (ETSI TS 102 366 Annex F) as written into
 * an MP4 sample entry.
 */
public class AC3Utils
{
	private static final int SYNC_WORD = 0x0B77;
	private static final int SAMPLES_PER_FRAME = 1536;

	private static final int[] SAMPLE_RATES = {48000, 44100, 32000};
	private static final int[] REDUCED_SAMPLE_RATES = {24000, 22050, 16000};
	private static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
	private static final int[] EAC3_BLOCKS = {1, 2, 3, 6};

	// speaker masks (WAVEFORMATEXTENSIBLE dwChannelMask) by acmod, without LFE
	private static final int[] ACMOD_CHANNEL_MASK = {0x3, 0x4, 0x3, 0x7, 0x103, 0x107, 0x33, 0x37};
	private static final int SPEAKER_LOW_FREQUENCY = 0x8;

	// WAVEFORMATEXTENSIBLE SubFormat GUIDs in their little endian byte layout
	private static final byte[] GUID_DOLBY_AC3 = {(byte)0x2C, (byte)0x80, (byte)0x6D, (byte)0xE0, (byte)0x46, (byte)0xDB, (byte)0xCF, (byte)0x11,
		(byte)0xB4, (byte)0xD1, (byte)0x00, (byte)0x80, (byte)0x5F, (byte)0x6C, (byte)0xBB, (byte)0xEA};
	private static final byte[] GUID_DOLBY_DDPLUS = {(byte)0xAF, (byte)0x87, (byte)0xFB, (byte)0xA7, (byte)0x02, (byte)0x2D, (byte)0xFB, (byte)0x42,
		(byte)0xA4, (byte)0xD4, (byte)0x05, (byte)0xCD, (byte)0x93, (byte)0x84, (byte)0x3B, (byte)0xDD};

	// ATSC A/52 Annex G E-AC-3 audio descriptor tag
	private static final int EAC3_DESCRIPTOR_TAG = 0xCC;

	/**
	 * Bit reader over a header, most significant bit first.
	 */
	private static final class BitReader
	{
		private final byte[] data;
		private final int end;
		private int bitPos;

		BitReader(byte[] data, int offset, int end)
		{
			this.data = data;
			this.end = end;
			this.bitPos = offset * 8;
		}

		int getInt(int numBits)
		{
			int value = 0;
			for (int i = 0; i < numBits; i++)
			{
				int byteIdx = this.bitPos >> 3;
				// end is an exclusive byte index. Reading past it throws, and the callers catch
				// that.
				if (byteIdx >= this.end)
					throw new IllegalStateException("read past the end of the header");
				value = (value << 1) | ((this.data[byteIdx] >> (7 - (this.bitPos & 7))) & 0x01);
				this.bitPos++;
			}
			return value;
		}

		void skip(int numBits)
		{
			// Skips in 24-bit reads so each read fits in an int. The value is discarded.
			while (numBits > 24)
			{
				getInt(24);
				numBits -= 24;
			}
			getInt(numBits);
		}
	}

	// bit writer, most significant bit first
	private static final class BitWriter
	{
		private final byte[] data;
		private int bitPos = 0;

		BitWriter(int len)
		{
			this.data = new byte[len];
		}

		void put(int numBits, int value)
		{
			for (int i = numBits - 1; i >= 0; i--)
			{
				if (((value >> i) & 0x01) != 0)
					this.data[this.bitPos >> 3] |= (byte)(0x80 >> (this.bitPos & 7));
				this.bitPos++;
			}
		}
	}

	/**
	 * Decodes the sync frame header at offset; null when there is no valid AC-3 or E-AC-3 header.
	 */
	public static AC3Frame decodeAC3Frame(byte[] data, int offset, int len)
	{
		// Needs 8 bytes because bsid sits in byte 5 and the header fields follow.
		if (data == null || len < 8 || offset < 0 || offset + len > data.length)
			return null;
		if ((((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF)) != SYNC_WORD)
			return null;

		// bsid is in the same place in AC-3 and E-AC-3 headers. 0-10 decodes as AC-3, 11-16 as
		// E-AC-3, anything higher gives null.
		int bsid = (data[offset + 5] >> 3) & 0x1F;
		// A header that runs past len makes BitReader throw; that is turned into null here.
		try
		{
			if (bsid <= 10)
				return decodeAC3Header(data, offset, len);
			if (bsid <= 16)
				return decodeEAC3Header(data, offset, len);
		}
		catch (RuntimeException e)
		{
		}
		return null;
	}

	private static AC3Frame decodeAC3Header(byte[] data, int offset, int len)
	{
		// Starts after the sync word and crc1, at byte 4.
		BitReader b = new BitReader(data, offset + 4, offset + len);
		AC3Frame frame = new AC3Frame();
		frame.fscod = b.getInt(2);
		frame.frmsizecod = b.getInt(6);
		frame.bsid = b.getInt(5);
		frame.bsmod = b.getInt(3);
		frame.acmod = b.getInt(3);
		// fscod 3 is reserved for AC-3, and only frmsizecod 0-37 are defined.
		if (frame.fscod == 3 || frame.frmsizecod > 37)
			return null;
		if ((frame.acmod & 0x01) != 0 && frame.acmod != 1)
			b.skip(2);		// cmixlev
		if ((frame.acmod & 0x04) != 0)
			b.skip(2);		// surmixlev
		if (frame.acmod == 2)
			b.skip(2);		// dsurmod
		frame.lfeon = b.getInt(1);

		frame.sampleRate = SAMPLE_RATES[frame.fscod];
		// Each bitrate has two frmsizecod values.
		frame.bitrate = BITRATES[frame.frmsizecod >> 1];
		frame.frameSize = ac3FrameSize(frame.fscod, frame.frmsizecod);
		frame.samplesPerFrame = SAMPLES_PER_FRAME;
		setChannels(frame);
		return frame;
	}

	// frame length in bytes (ATSC A/52 Table 5.18)
	private static int ac3FrameSize(int fscod, int frmsizecod)
	{
		int bitrate = BITRATES[frmsizecod >> 1];
		int words;
		switch (fscod)
		{
			case 0:
				words = bitrate * 2;
				break;
			case 1:
				words = (bitrate * 320) / 147 + (frmsizecod & 0x01);
				break;
			default:
				words = bitrate * 3;
				break;
		}
		return words * 2;
	}

	private static AC3Frame decodeEAC3Header(byte[] data, int offset, int len)
	{
		// E-AC-3 has no crc1, so the fields start right after the sync word.
		BitReader b = new BitReader(data, offset + 2, offset + len);
		AC3Frame frame = new AC3Frame();
		frame.eac3 = true;
		frame.strmtyp = b.getInt(2);
		frame.substreamid = b.getInt(3);
		int frmsiz = b.getInt(11);
		frame.fscod = b.getInt(2);
		int numblkscod = 3;
		// fscod 3 selects the reduced rates through fscod2 and always means 6 blocks (numblkscod
		// 3).
		if (frame.fscod == 3)
		{
			int fscod2 = b.getInt(2);
			if (fscod2 == 3)
				return null;
			frame.sampleRate = REDUCED_SAMPLE_RATES[fscod2];
		}
		else
		{
			numblkscod = b.getInt(2);
			frame.sampleRate = SAMPLE_RATES[frame.fscod];
		}
		frame.acmod = b.getInt(3);
		frame.lfeon = b.getInt(1);
		frame.bsid = b.getInt(5);
		// strmtyp 3 is reserved.
		if (frame.strmtyp == 3)
			return null;

		int numblks = EAC3_BLOCKS[numblkscod];
		// frmsiz is the frame length in 16-bit words minus one.
		frame.frameSize = (frmsiz + 1) * 2;
		frame.samplesPerFrame = numblks * 256;
		// Example: frmsiz 767 gives 1536 bytes; at 48 kHz with 6 blocks, 1536*8*48000 /
		// (1536*1000) = 384 kbit/s. long arithmetic avoids int overflow.
		frame.bitrate = (int)((frame.frameSize * 8L * frame.sampleRate) / (frame.samplesPerFrame * 1000L));
		setChannels(frame);

		// the rest only finds bsmod; a cut short header keeps the facts above
		try
		{
			b.skip(5);								// dialnorm
			if (b.getInt(1) == 1)					// compre
				b.skip(8);
			if (frame.acmod == 0)
			{
				b.skip(5);							// dialnorm2
				if (b.getInt(1) == 1)				// compr2e
					b.skip(8);
			}
			if (frame.strmtyp == 1 && b.getInt(1) == 1)	// chanmape
				frame.channelLayout = b.getInt(16);

			if (b.getInt(1) == 1)					// mixmdate
			{
				if (frame.acmod > 2)
					b.skip(2);						// dmixmod
				if ((frame.acmod & 0x01) != 0 && frame.acmod > 2)
					b.skip(6);						// ltrtcmixlev, lorocmixlev
				if ((frame.acmod & 0x04) != 0)
					b.skip(6);						// ltrtsurmixlev, lorosurmixlev
				if (frame.lfeon == 1 && b.getInt(1) == 1)	// lfemixlevcode
					b.skip(5);
				if (frame.strmtyp == 0)
				{
					if (b.getInt(1) == 1)			// pgmscle
						b.skip(6);
					if (frame.acmod == 0 && b.getInt(1) == 1)	// pgmscl2e
						b.skip(6);
					if (b.getInt(1) == 1)			// extpgmscle
						b.skip(6);
					int mixdef = b.getInt(2);
					if (mixdef == 1)
						b.skip(5);					// premixcmpsel, drcsrc, premixcmpscl
					else if (mixdef == 2)
						b.skip(12);
					else if (mixdef == 3)
						b.skip(8 * (b.getInt(5) + 2));	// mixdeflen, mixdata
					if (frame.acmod < 2)
					{
						if (b.getInt(1) == 1)		// paninfoe
							b.skip(14);
						if (frame.acmod == 0 && b.getInt(1) == 1)	// paninfo2e
							b.skip(14);
					}
					if (b.getInt(1) == 1)			// frmmixcfginfoe
					{
						if (numblkscod == 0)
							b.skip(5);
						else
						{
							for (int blk = 0; blk < numblks; blk++)
							{
								if (b.getInt(1) == 1)
									b.skip(5);
							}
						}
					}
				}
			}
			if (b.getInt(1) == 1)					// infomdate
				frame.bsmod = b.getInt(3);
		}
		catch (RuntimeException e)
		{
		}
		return frame;
	}

	private static void setChannels(AC3Frame frame)
	{
		frame.channels = AC3Frame.ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		if (frame.channelLayout == 0)
			frame.channelLayout = AC3Frame.ACMOD_CHANNEL_LAYOUT[frame.acmod] | (frame.lfeon == 1 ? 0x0001 : 0);
	}

	/**
	 * The sync frames of an FLV audio packet (one byte tag header); empty when none decodes.
	 */
	public static List<AC3Frame> amfPacketToAC3Frames(AMFPacket packet)
	{
		List<AC3Frame> frames = new ArrayList<AC3Frame>();
		if (packet == null)
			return frames;
		byte[] data = packet.getData();
		int end = packet.getSize();
		// Skips the one-byte tag header. Frames follow back to back, and decoding stops at the
		// first that fails.
		int pos = 1;
		while (pos < end)
		{
			AC3Frame frame = decodeAC3Frame(data, pos, end - pos);
			// A positive size guarantees pos advances.
			if (frame == null || frame.frameSize <= 0)
				break;
			frames.add(frame);
			pos += frame.frameSize;
		}
		return frames;
	}

	public static byte[] getCodecConfig(AC3Frame frame)
	{
		return ac3FrameToBox(frame);
	}

	/**
	 * Codec config of an access unit's frames: a dac3 box for AC-3, else a dec3 box listing each
	 * independent substream with its dependent substreams.
	 */
	public static byte[] getCodecConfig(List<AC3Frame> frames)
	{
		if (frames == null || frames.isEmpty())
			return null;
		AC3Frame first = frames.get(0);
		if (!first.isEAC3())
			return ac3FrameToBox(first);

		// Keeps substreams in first-seen order, which is the order written into dec3.
		Map<Integer, AC3Frame> independent = new LinkedHashMap<Integer, AC3Frame>();
		AC3Frame parent = null;
		int totalBitrate = 0;
		for (AC3Frame frame : frames)
		{
			if (!frame.isEAC3())
				continue;
			// A dependent substream attaches to the latest independent one. One seen before any
			// independent substream is only counted in the bitrate.
			if (frame.strmtyp != 1)
			{
				// the next access unit starts again with a known substream
				if (independent.containsKey(frame.substreamid))
					break;
				// A copy, so the counters below never touch the caller's frame. copyOf starts with
				// no dependents and chan_loc 0.
				parent = copyOf(frame);
				independent.put(frame.substreamid, parent);
			}
			else if (parent != null)
			{
				parent.numDepSub++;
				parent.chanLoc |= chanmapToChanLoc(frame.channelLayout);
			}
			totalBitrate += frame.bitrate;
		}
		return eac3Box(new ArrayList<AC3Frame>(independent.values()), totalBitrate);
	}

	/**
	 * The dac3 (AC-3) or dec3 (E-AC-3, one independent substream) box of a frame, box header included.
	 */
	public static byte[] ac3FrameToBox(AC3Frame frame)
	{
		if (frame == null)
			return null;
		if (frame.isEAC3())
		{
			List<AC3Frame> substreams = new ArrayList<AC3Frame>();
			substreams.add(frame);
			return eac3Box(substreams, frame.bitrate);
		}

		// Box of 11 bytes: an 8-byte header plus 24 payload bits. Those bits are 2+5+3+3+1+5 field
		// bits and 5 reserved zero bits.
		BitWriter w = new BitWriter(11);
		w.put(32, 11);
		w.put(32, boxType("dac3"));
		w.put(2, frame.fscod);
		w.put(5, frame.bsid);
		w.put(3, frame.bsmod);
		w.put(3, frame.acmod);
		w.put(1, frame.lfeon);
		// bit_rate_code is frmsizecod halved.
		w.put(5, frame.frmsizecod >> 1);
		w.put(5, 0);
		return w.data;
	}

	private static byte[] eac3Box(List<AC3Frame> substreams, int dataRate)
	{
		if (substreams.isEmpty())
			return null;
		// 16 bits of data_rate and num_ind_sub. Each substream adds 23 bits, then 9 bits of
		// chan_loc or 1 reserved bit. Example: one substream with no dependents gives 40 bits, so
		// size is 13.
		int bits = 16;
		for (AC3Frame sub : substreams)
			bits += 23 + (sub.numDepSub > 0 ? 9 : 1);
		int size = 8 + (bits + 7) / 8;

		BitWriter w = new BitWriter(size);
		w.put(32, size);
		w.put(32, boxType("dec3"));
		// Only the low 13 bits of dataRate (kbit/s) are written.
		w.put(13, dataRate);
		// num_ind_sub holds the count minus one in 3 bits.
		w.put(3, substreams.size() - 1);
		for (AC3Frame sub : substreams)
		{
			w.put(2, sub.fscod);
			w.put(5, sub.bsid);
			// Reserved bit.
			w.put(1, 0);
			w.put(1, 0);			// asvc
			w.put(3, sub.bsmod);
			w.put(3, sub.acmod);
			w.put(1, sub.lfeon);
			// Reserved bits.
			w.put(3, 0);
			w.put(4, sub.numDepSub);
			if (sub.numDepSub > 0)
				w.put(9, sub.chanLoc);
			else
				w.put(1, 0);
		}
		return w.data;
	}

	// chan_loc of a dec3 substream entry (Lc/Rc ... Vhc, LFE2) from a dependent substream's chanmap
	private static int chanmapToChanLoc(int chanmap)
	{
		// Example: chanmap 0x0400 (location 5, Lc/Rc) gives chan_loc 0x100, its most significant
		// of nine bits.
		int chanLoc = (chanmap >> 2) & 0x1FE;		// chanmap locations 5-12 to chan_loc bits 0-7
		if ((chanmap & 0x0002) != 0)				// chanmap location 14: LFE2
			chanLoc |= 0x001;
		return chanLoc;
	}

	private static AC3Frame copyOf(AC3Frame frame)
	{
		AC3Frame copy = new AC3Frame();
		copy.eac3 = frame.eac3;
		copy.fscod = frame.fscod;
		copy.bsid = frame.bsid;
		copy.bsmod = frame.bsmod;
		copy.acmod = frame.acmod;
		copy.lfeon = frame.lfeon;
		copy.strmtyp = frame.strmtyp;
		copy.substreamid = frame.substreamid;
		return copy;
	}

	private static int boxType(String type)
	{
		// Packs the four ASCII characters big endian, as box types are stored.
		return ((type.charAt(0) & 0xFF) << 24) | ((type.charAt(1) & 0xFF) << 16) | ((type.charAt(2) & 0xFF) << 8) | (type.charAt(3) & 0xFF);
	}

	private static boolean hasBoxType(byte[] data, int offset, int len, String type)
	{
		// Looks only at the type in bytes 4-7, never at the size field.
		if (data == null || len < 8)
			return false;
		for (int i = 0; i < 4; i++)
		{
			if (data[offset + 4 + i] != (byte)type.charAt(i))
				return false;
		}
		return true;
	}

	public static boolean isCodecConfigEAC3(byte[] codecConfig)
	{
		return codecConfig != null && hasBoxType(codecConfig, 0, codecConfig.length, "dec3");
	}

	public static AC3Frame codecConfigToAC3Frame(byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;
		return boxToAC3Frame(codecConfig, 0, codecConfig.length, isCodecConfigEAC3(codecConfig));
	}

	/**
	 * Facts of a dac3 or dec3 box (with or without its 8 byte box header); for dec3 the first independent
	 * substream with the channels of its dependent substreams. Null when the box is too short.
	 */
	public static AC3Frame boxToAC3Frame(byte[] data, int offset, int len, boolean isDEC3)
	{
		if (data == null)
			return null;
		// The header is optional and recognized by its type name only.
		if (hasBoxType(data, offset, len, isDEC3 ? "dec3" : "dac3"))
		{
			offset += 8;
			len -= 8;
		}

		AC3Frame frame = new AC3Frame();
		try
		{
			BitReader b = new BitReader(data, offset, offset + len);
			if (!isDEC3)
			{
				frame.fscod = b.getInt(2);
				frame.bsid = b.getInt(5);
				frame.bsmod = b.getInt(3);
				frame.acmod = b.getInt(3);
				frame.lfeon = b.getInt(1);
				int bitRateCode = b.getInt(5);
				// Codes above 18 have no bitrate.
				if (frame.fscod == 3 || bitRateCode >= BITRATES.length)
					return null;
				// Rebuilt as the even frmsizecod, so at 44.1 kHz frameSize is the shorter frame of
				// the pair.
				frame.frmsizecod = bitRateCode << 1;
				frame.bitrate = BITRATES[bitRateCode];
				frame.sampleRate = SAMPLE_RATES[frame.fscod];
				frame.frameSize = ac3FrameSize(frame.fscod, frame.frmsizecod);
			}
			else
			{
				frame.eac3 = true;
				frame.bitrate = b.getInt(13);
				b.skip(3);				// num_ind_sub
				frame.fscod = b.getInt(2);
				frame.bsid = b.getInt(5);
				b.skip(2);				// reserved, asvc
				frame.bsmod = b.getInt(3);
				frame.acmod = b.getInt(3);
				frame.lfeon = b.getInt(1);
				b.skip(3);
				frame.numDepSub = b.getInt(4);
				if (frame.numDepSub > 0)
					frame.chanLoc = b.getInt(9);
				// A reserved fscod leaves sampleRate at 0 instead of failing.
				frame.sampleRate = frame.fscod < 3 ? SAMPLE_RATES[frame.fscod] : 0;
			}
		}
		catch (RuntimeException e)
		{
			return null;
		}

		// dec3 frames get 1536 as well, as if they had 6 blocks.
		frame.samplesPerFrame = SAMPLES_PER_FRAME;
		setChannels(frame);
		// Example: 5.1 (acmod 7, LFE) with chan_loc 0x100 gives 8 channels and adds 0x0400 to the
		// layout.
		if (frame.chanLoc != 0)
		{
			// chan_loc bits 0-7 are chanmap locations 5-12, bit 8 is LFE2 (location 14); pairs are two channels
			for (int i = 0; i < 9; i++)
			{
				if ((frame.chanLoc & (0x100 >> i)) == 0)
					continue;
				int location = i < 8 ? 5 + i : 14;
				frame.channelLayout |= 0x8000 >> location;
				// Locations 5, 6, 9, 10 and 11 are channel pairs. The others are single channels.
				boolean pair = location == 5 || location == 6 || location == 9 || location == 10 || location == 11;
				frame.channels += pair ? 2 : 1;
			}
		}
		return frame;
	}

	/**
	 * ATSC A/52 Annex G E-AC-3 audio descriptor for a PMT entry, from a dec3 codec config.
	 */
	public static byte[] codecConfigToEAC3TSDescriptor(byte[] codecConfig)
	{
		AC3Frame frame = codecConfigToAC3Frame(codecConfig);
		if (frame == null)
			return null;

		int numberOfChannels;
		switch (frame.acmod)
		{
			case 0:
				numberOfChannels = 1;	// 1+1
				break;
			case 1:
				numberOfChannels = 0;	// mono
				break;
			case 2:
				numberOfChannels = 2;	// stereo
				break;
			default:
				numberOfChannels = frame.channels > 6 ? 5 : 4;	// multichannel, more than 5.1
				break;
		}

		byte[] descriptor = new byte[5];
		descriptor[0] = (byte)EAC3_DESCRIPTOR_TAG;
		// descriptor_length counts the three bytes that follow.
		descriptor[1] = 3;
		// reserved '1', bsid_flag 1, no mainid, asvc, mixinfo or substream fields
		descriptor[2] = (byte)0xC0;
		// reserved '1', full_service_flag, audio_service_type (bsmod), number_of_channels
		descriptor[3] = (byte)(0x80 | 0x40 | ((frame.bsmod & 0x07) << 3) | numberOfChannels);
		// no language fields, reserved '1', bsid
		descriptor[4] = (byte)(0x20 | (frame.bsid & 0x1F));
		return descriptor;
	}

	/**
	 * Setup data of the Apple HLS sample encryption audio setup information: the dac3/dec3 box payload.
	 * Null when the config is not such a box.
	 */
	public static byte[] codecConfigToAppleHLSConfig(byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;
		if (!hasBoxType(codecConfig, 0, codecConfig.length, "dac3") && !hasBoxType(codecConfig, 0, codecConfig.length, "dec3"))
			return null;
		// Payload is everything after the 8-byte header. The size field is not consulted.
		byte[] payload = new byte[codecConfig.length - 8];
		System.arraycopy(codecConfig, 8, payload, 0, payload.length);
		return payload;
	}

	/**
	 * Smooth Streaming CodecPrivateData: the WAVEFORMATEXTENSIBLE extension (samples per block, channel
	 * mask, Dolby SubFormat GUID) followed by the dac3/dec3 box payload.
	 */
	public static byte[] ac3FrameToSmoothPrivateData(AC3Frame frame, byte[] box)
	{
		if (frame == null || box == null)
			return null;
		int payloadOffset = 0;
		if (hasBoxType(box, 0, box.length, "dac3") || hasBoxType(box, 0, box.length, "dec3"))
			payloadOffset = 8;
		int payloadLen = box.length - payloadOffset;

		// Indexed by acmod 0-7, with LFE added as its own mask bit.
		int channelMask = ACMOD_CHANNEL_MASK[frame.acmod] | (frame.lfeon == 1 ? SPEAKER_LOW_FREQUENCY : 0);
		byte[] guid = frame.isEAC3() ? GUID_DOLBY_DDPLUS : GUID_DOLBY_AC3;

		// Layout: samples per block (2 bytes), channel mask (4 bytes), both little endian, then
		// the GUID and the payload. Example: 1536 samples give 0x00 0x06.
		byte[] data = new byte[2 + 4 + guid.length + payloadLen];
		int pos = 0;
		data[pos++] = (byte)(frame.samplesPerFrame & 0xFF);
		data[pos++] = (byte)((frame.samplesPerFrame >> 8) & 0xFF);
		for (int i = 0; i < 4; i++)
			data[pos++] = (byte)((channelMask >> (8 * i)) & 0xFF);
		System.arraycopy(guid, 0, data, pos, guid.length);
		pos += guid.length;
		System.arraycopy(box, payloadOffset, data, pos, payloadLen);
		return data;
	}

	/**
	 * TV-Anytime AudioPurposeCS term id for the bit stream mode: 1 visually impaired, 2 hard of hearing,
	 * 3 commentary, 7 clean feed (music and effects), 6 main programme audio.
	 */
	public static int getAudioPurposeCSTermID(AC3Frame frame)
	{
		if (frame == null)
			return 6;
		switch (frame.bsmod)
		{
			case 1:
				return 7;
			case 2:
				return 1;
			case 3:
				return 2;
			case 5:
				return 3;
			default:
				return 6;
		}
	}
}
