/*
 * Each static method takes one box's data, meaning the bytes after its 8-byte size and id header,
 * and reads big-endian fields at a position that moves forward as each field is taken. The
 * full-box methods start at offset 4, past version and flags. The uuid methods start at 20, past
 * the GUID as well. Optional fields are read only when their flag bit is set or enough bytes
 * remain, so the order of the checks fixes each field's offset.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the contents of the fragment boxes the MP4 fragment and dvr chunk writers produce: mfhd, tfhd,
 * trun, sdtp (ISO/IEC 14496-12) and the uuid boxes (16 byte GUID, version and flags, then the fields).
 */
public class AtomDetailParser
{
	/**
	 * Both are skipped before the first field of a uuid box; full boxes skip only the 4 bytes of
	 * version and flags.
	 */
	private static final int GUID_SIZE = 16;
	private static final int VERSION_FLAGS_SIZE = 4;

	/**
	 * Reads len bytes big-endian and unsigned, at most 8 to fit a long; for example, bytes 01 2C
	 * with len 2 give 300.
	 */
	private static long read(byte[] data, int pos, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[pos + i] & 0xFF);
		return value;
	}

	/**
	 * Keeps only the low 32 bits of read, so a 4-byte field with its top bit set comes out
	 * negative.
	 */
	private static int readInt(byte[] data, int pos, int len)
	{
		return (int)read(data, pos, len);
	}

	private static byte[] copy(byte[] data, int pos, int len)
	{
		byte[] out = new byte[len];
		System.arraycopy(data, pos, out, 0, len);
		return out;
	}

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// The sequence number is the 4 bytes right after version and flags.
		return new MfhdData(readInt(data, VERSION_FLAGS_SIZE, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0] & 0xFF;
		// Flags are the 24 bits after the version byte.
		int flags = readInt(data, 1, 3);
		int pos = VERSION_FLAGS_SIZE;
		int trackId = readInt(data, pos, 4);
		pos += 4;

		// Fields whose flag bit is clear stay -1.
		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1;
		int defaultSampleDuration = -1;
		int defaultSampleSize = -1;
		int defaultSampleFlags = -1;
		// Each present field moves pos, so later fields shift; with flags 0x28 the default
		// duration sits at 8 and the default sample flags at 12.
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = read(data, pos, 8);
			pos += 8;
		}
		if ((flags & 0x02) != 0)
		{
			sampleDescriptionIndex = readInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x08) != 0)
		{
			defaultSampleDuration = readInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x10) != 0)
		{
			defaultSampleSize = readInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x20) != 0)
		{
			defaultSampleFlags = readInt(data, pos, 4);
			pos += 4;
		}
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0] & 0xFF;
		int flags = readInt(data, 1, 3);
		int pos = VERSION_FLAGS_SIZE;
		int sampleCount = readInt(data, pos, 4);
		pos += 4;

		// Header fields after the sample count are 0x001 data offset and 0x004 first sample flags;
		// absent ones stay -1.
		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & 0x001) != 0)
		{
			dataOffset = readInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x004) != 0)
		{
			firstSampleFlags = readInt(data, pos, 4);
			pos += 4;
		}

		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		// Stops once sampleCount records are read or pos has reached the end of the data.
		for (int i = 0; i < sampleCount && pos < data.length; i++)
		{
			// Per-sample fields whose bit is clear stay 0 (0x100 duration, 0x200 size, 0x400
			// flags, 0x800 composition offset); with flags 0x301 each record takes 8 bytes,
			// duration then size.
			int duration = 0;
			int size = 0;
			int sampleFlags = 0;
			int ctts = 0;
			if ((flags & 0x100) != 0)
			{
				duration = readInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x200) != 0)
			{
				size = readInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x400) != 0)
			{
				sampleFlags = readInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x800) != 0)
			{
				ctts = readInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Everything after version and flags is copied as it stands.
		return new SdtpData(data[0] & 0xFF, copy(data, VERSION_FLAGS_SIZE, data.length - VERSION_FLAGS_SIZE));
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUID_SIZE + VERSION_FLAGS_SIZE;
		// The start time comes first in the box but is passed to the constructor after the
		// duration.
		long startTime = read(data, pos, 8);
		long duration = read(data, pos + 8, 8);
		return new UUIDDurationData(duration, startTime);
	}

	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUID_SIZE + VERSION_FLAGS_SIZE;
		// A one-byte count is followed by count pairs of 8-byte start time and duration, so count
		// 2 takes 33 bytes.
		int count = data[pos++] & 0xFF;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = read(data, pos, 8);
			durations[i] = read(data, pos + 8, 8);
			pos += 16;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	/**
	 * Codec info box: media type (2 bytes), codec id (4 bytes), serialized codec info size (2 bytes) and
	 * the codec info of the media type (9 video, 8 audio).
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUID_SIZE + VERSION_FLAGS_SIZE;
		int type = readInt(data, pos, 2);
		pos += 2;
		int codec = readInt(data, pos, 4);
		pos += 4;
		int codecInfoSize = readInt(data, pos, 2);
		pos += 2;

		IMediaCodecInfo codecInfo = null;
		// Codec info stays null when its size is 0, when it would run past the data, or when the
		// type is neither 9 nor 8; type and codec are returned either way.
		if (codecInfoSize > 0 && pos + codecInfoSize <= data.length)
		{
			MediaCodecInfoBase info = null;
			if (type == 9)
				info = new MediaCodecInfoVideo();
			else if (type == 8)
				info = new MediaCodecInfoAudio();
			if (info != null)
			{
				info.deserialize(data, pos, codecInfoSize);
				codecInfo = info;
			}
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	/**
	 * Dvr chunk header box (version 4): dvr start, utc start, packet start, packet start in 90kHz units
	 * (8 bytes each), duration, bitrate (4 bytes each), encryption info length and bytes.
	 */
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		// The version is the byte right after the GUID.
		int version = data[GUID_SIZE] & 0xFF;
		int pos = GUID_SIZE + VERSION_FLAGS_SIZE;
		int end = data.length;

		long dvrStart = 0;
		long realStart = 0;
		long packetStart = 0;
		long packetStart90 = 0;
		int duration = 0;
		int bitrate = 0;
		DvrEncryptionInfoHolder encrypts = null;

		// Each group is read only when all its bytes are present, so a shorter box leaves later
		// fields at 0 and encrypts null; with 60 bytes of data, parsing stops before the
		// encryption length.
		if (pos + 32 <= end)
		{
			dvrStart = read(data, pos, 8);
			realStart = read(data, pos + 8, 8);
			packetStart = read(data, pos + 16, 8);
			packetStart90 = read(data, pos + 24, 8);
			pos += 32;
		}
		if (pos + 8 <= end)
		{
			duration = readInt(data, pos, 4);
			bitrate = readInt(data, pos + 4, 4);
			pos += 8;
		}
		if (pos + 4 <= end)
		{
			int encLen = readInt(data, pos, 4);
			pos += 4;
			// Encryption bytes are handed on only when the length is positive and they fit in the
			// data.
			if (encLen > 0 && pos + encLen <= end)
			{
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(copy(data, pos, encLen));
			}
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUID_SIZE + VERSION_FLAGS_SIZE;
		int size = readInt(data, pos, 4);
		pos += 4;
		// A negative or overrunning size falls back to all remaining bytes.
		if (size < 0 || pos + size > data.length)
			size = data.length - pos;
		return new UUIDMetadataData(copy(data, pos, size));
	}

	/**
	 * PlayReady sample encryption box: version, flags (1 key id present, 2 sub samples), optional
	 * algorithm id, IV size and key id, sample count and the sample records.
	 */
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[GUID_SIZE] & 0xFF;
		int flags = readInt(data, GUID_SIZE + 1, 3);
		int pos = GUID_SIZE + VERSION_FLAGS_SIZE;
		int algorithmId = 0;
		int ivSize = 0;
		// Flag 0x01 brings a 3-byte algorithm id, a 1-byte IV size, then a 16-byte key id that is
		// skipped, not returned.
		if ((flags & 0x01) != 0)
		{
			algorithmId = readInt(data, pos, 3);
			ivSize = data[pos + 3] & 0xFF;
			pos += 4 + 16;
		}
		int count = readInt(data, pos, 4);
		pos += 4;
		// Sample records are returned as raw bytes, with sub-sample data left unsplit.
		return new UUIDPlayReadyData(version, count, ivSize, algorithmId, flags, copy(data, pos, data.length - pos));
	}
}
