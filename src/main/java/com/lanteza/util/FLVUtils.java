package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * FLV tags and the RTMP audio/video/data payloads they carry.
 * 
 * Audio payloads start with a byte holding the codec id in the high 4 bits (10 = AAC, then a
 * packet type byte, 0 = AudioSpecificConfig); video payloads with a byte holding the frame type
 * in the high 4 bits (1 = key frame) and the codec id in the low 4 bits (7 = H.264, 12 = H.265,
 * then a packet type byte, 0 = decoder configuration, and a signed 24-bit composition time
 * offset). Data payloads are AMF0 values, the first being the handler name (onMetaData,
 * onCuePoint ...); AMF3 data messages (type 15) may put one 0 byte in front.
 * 
 * An FLV file is a 9-byte header ("FLV", version 1, flags 4 = audio 1 = video, header size),
 * then tags: type, 24-bit data size, 24-bit timestamp plus an extension byte holding bits 24 to 31,
 * 24-bit stream id (0), the data, and after each tag (and before the first) the 32-bit size of the
 * previous tag.
 */
public class FLVUtils
{
	public static final int CODEC_AUDIO_MP3 = 2;
	public static final int CODEC_AUDIO_AAC = 10;
	public static final int CODEC_VIDEO_H264 = 7;

	private static final int TAG_HEADER_SIZE = 11;
	private static final int FLV_HEADER_SIZE = 9;

	private static final int TYPE_AUDIO = 8;
	private static final int TYPE_VIDEO = 9;
	private static final int TYPE_DATA = 18;

	/**
	 * Both tables are indexed by codec id. A null entry marks an id without a name, which prints
	 * as "UNKNOWN".
	 */
	private static final String[] videoCodecNames = {null, null, "SPARK", "SCREEN", "VP6", "VP6A", "SCREEN2", "H264", "VPX", "H263", "MPEG4", "MPEG2", "H265"};
	private static final String[] audioCodecNames = {"PCM_BE", "PCM_SWF", "MP3", "PCM_LE", "NELLYMOSER_16MONO", "NELLYMOSER_8MONO", "NELLYMOSER", "G711_ALAW", "G711_MULAW", "VORBIS", "AAC", "SPEEX", "OPUS", null, null, "MP3_8"};

	// --- payload first bytes

	public static int getAudioCodec(int firstByte)
	{
		// Masked to 4 bits so a sign-extended byte still works: 0xAF passed as -81 gives 10.
		return (firstByte >> 4) & 0x0f;
	}

	/**
	 * The audio codec id, or -1 for an empty packet.
	 */
	public static int getAudioCodec(AMFPacket packet)
	{
		// -1 marks an empty packet; any other packet gives a value from 0 to 15.
		return packet.getSize() > 0 ? getAudioCodec(packet.getFirstByte()) : -1;
	}

	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0x0f;
	}

	/**
	 * The video codec id, or -1 for an empty packet.
	 */
	public static int getVideoCodec(AMFPacket packet)
	{
		return packet.getSize() > 0 ? getVideoCodec(packet.getFirstByte()) : -1;
	}

	/**
	 * The video frame type: 1 key frame, 2 inter frame, 3 disposable inter frame, 4 generated key
	 * frame, 5 video info/command frame.
	 */
	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}

	/**
	 * The video frame type of the packet, or -1 for an empty packet.
	 */
	public static int getVideoFrameType(AMFPacket packet)
	{
		return packet.getSize() > 0 ? getFrameType(packet.getFirstByte()) : -1;
	}

	public static String frameTypeToString(int frameType)
	{
		switch (frameType)
		{
			case 1:
				return "keyframe";
			case 2:
				return "interframe";
			case 3:
				return "disposable interframe";
			case 4:
				return "generated keyframe";
			case 5:
				return "video info/command frame";
			default:
				return "unknown(" + frameType + ")";
		}
	}

	/**
	 * True for the decoder configuration packet of H.264, H.265 and VPX (packet type 0; a VPX
	 * configuration carries the WebM track entry).
	 */
	public static boolean isVideoCodecConfig(int firstByte, int secondByte)
	{
		int codec = getVideoCodec(firstByte);
		// The second byte is masked because it may arrive as a signed byte.
		return (codec == CODEC_VIDEO_H264 || codec == IVHost.CODEC_VIDEO_H265 || codec == IVHost.CODEC_VIDEO_VPX) && (secondByte & 0xff) == 0;
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		// Needs two bytes, so a one-byte packet is never a configuration.
		return packet.getSize() >= 2 && isVideoCodecConfig(packet.getFirstByte(), packet.getSecondByte());
	}

	public static boolean isVideoCodecConfig(ByteBuffer data)
	{
		// Absolute gets at the position, so the buffer's position does not move.
		return data.remaining() >= 2 && isVideoCodecConfig(data.get(data.position()), data.get(data.position() + 1));
	}

	/**
	 * True for a key frame that carries a picture (a decoder configuration packet is not one).
	 */
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		if (packet.getSize() < 1 || getFrameType(packet.getFirstByte()) != 1)
			return false;
		// For H.264, H.265 and VPX, a key frame with packet type 0 is configuration. For other
		// codecs, every key frame counts.
		return !isVideoCodecConfig(packet);
	}

	public static boolean isVideoKeyFrame(ByteBuffer data)
	{
		if (data.remaining() < 1 || getFrameType(data.get(data.position())) != 1)
			return false;
		return !isVideoCodecConfig(data);
	}

	/**
	 * True for the AAC AudioSpecificConfig packet and the Vorbis and Opus configuration packets
	 * carrying the WebM track entry (packet type 0).
	 */
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		// Here the second byte is compared signed; only 0 is tested, so the result is the same.
		return packet.getSize() >= 2 && isAudioConfigCodec(getAudioCodec(packet.getFirstByte())) && packet.getSecondByte() == 0;
	}

	public static boolean isAudioCodecConfig(ByteBuffer data)
	{
		return data.remaining() >= 2 && isAudioConfigCodec(getAudioCodec(data.get(data.position()))) && data.get(data.position() + 1) == 0;
	}

	private static boolean isAudioConfigCodec(int codec)
	{
		return codec == CODEC_AUDIO_AAC || codec == IVHost.CODEC_AUDIO_VORBIS || codec == IVHost.CODEC_AUDIO_OPUS;
	}

	/**
	 * The composition time offset (pts - dts in milliseconds) of an H.264/H.265 payload; 0 for
	 * other codecs.
	 */
	public static int getVideoTimecodeOffset(byte[] data)
	{
		return getVideoTimecodeOffset(data, data == null ? 0 : data.length);
	}

	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		return getVideoTimecodeOffset(packet.getData(), packet.getSize());
	}

	public static long getPtsOffSetFromDts(AMFPacket packet)
	{
		return getVideoTimecodeOffset(packet);
	}

	private static int getVideoTimecodeOffset(byte[] data, int size)
	{
		if (data == null || size < 5)
			return 0;
		int codec = getVideoCodec(data[0]);
		if (codec != CODEC_VIDEO_H264 && codec != IVHost.CODEC_VIDEO_H265)
			return 0;
		// Bytes 2 to 4 hold the 24-bit composition time offset, after the frame/codec byte and the
		// packet type byte.
		int offset = ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
		// Sign-extends from 24 to 32 bits: 0xFFFFD8 gives -40.
		return (offset << 8) >> 8;
	}

	/**
	 * The MPEG audio layer (1 to 3) of an MP3 payload, from the frame header after the first
	 * byte; -1 when there is no frame header there.
	 */
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		byte[] data = packet.getData();
		// Byte 0 is the FLV audio byte, so the MPEG frame header starts at byte 1.
		if (data == null || packet.getSize() < 3)
			return -1;
		int b1 = data[1] & 0xff;
		int b2 = data[2] & 0xff;
		// MPEG audio frame sync: 11 set bits across bytes 1 and 2.
		if (b1 != 0xff || (b2 & 0xe0) != 0xe0)
			return -1;
		int layerBits = (b2 >> 1) & 0x03;
		// Layer bits 01, 10 and 11 stand for layers 3, 2 and 1; 00 is reserved.
		return layerBits == 0 ? -1 : 4 - layerBits;
	}

	// --- codec names

	/**
	 * Names as in the codec constants of IVHost (e.g. "H264", "VP6"); "UNKNOWN" otherwise.
	 */
	public static String videoCodecToString(int codecId)
	{
		// Ids 0 and 1 have no name.
		if (codecId >= 0 && codecId < videoCodecNames.length && videoCodecNames[codecId] != null)
			return videoCodecNames[codecId];
		return "UNKNOWN";
	}

	/**
	 * Names as in the codec constants of IVHost (e.g. "AAC", "MP3"); "UNKNOWN" otherwise.
	 */
	public static String audioCodecToString(int codecId)
	{
		if (codecId >= 0 && codecId < audioCodecNames.length && audioCodecNames[codecId] != null)
			return audioCodecNames[codecId];
		return "UNKNOWN";
	}

	/**
	 * Stream codecs: 0 = MPEG-2 transport stream.
	 */
	public static String streamCodecToString(int codecId)
	{
		return codecId == 0 ? "MP2T" : "UNKNOWN";
	}

	/**
	 * The videocodecid value for onMetaData: "avc1", "hvc1", "vp08", or the id as text.
	 */
	public static String videoCodecToMetaDataString(int codecId)
	{
		switch (codecId)
		{
			case CODEC_VIDEO_H264:
				return "avc1";
			case IVHost.CODEC_VIDEO_H265:
				return "hvc1";
			// Every VP version shares id 8 and gets "vp08" here.
			case 8:
				return "vp08";
			default:
				return String.valueOf(codecId);
		}
	}

	/**
	 * The audiocodecid value for onMetaData: "mp4a", ".mp3", or the id as text.
	 */
	public static String audioCodecToMetaDataString(int codecId)
	{
		switch (codecId)
		{
			case CODEC_AUDIO_AAC:
				return "mp4a";
			case CODEC_AUDIO_MP3:
				return ".mp3";
			default:
				return String.valueOf(codecId);
		}
	}

	/**
	 * A video codec named by id number, codec name ("H264", "H.264", "VP8" ...) or four character
	 * code ("avc1", "hev1" ...), any case; -1 when unknown.
	 */
	public static int videoCodecStringToId(String value)
	{
		String name = normalizeCodecName(value);
		if (name == null)
			return -1;
		// Digits alone are taken as the id itself, with no range check. A number too large for an
		// int throws NumberFormatException.
		if (name.matches("\\d+"))
			return Integer.parseInt(name);
		// Compared after normalizing, so "H.264", "h-264" and "H 264" all reach "H264", and "avc1"
		// reaches "AVC1".
		switch (name)
		{
			case "SPARK":
			case "FLV1":
				return 2;
			case "SCREEN":
				return 3;
			case "VP6":
			case "VP6F":
				return 4;
			case "VP6A":
				return 5;
			case "SCREEN2":
				return 6;
			case "H264":
			case "AVC":
			case "AVC1":
				return CODEC_VIDEO_H264;
			case "VPX":
			case "VP8":
			case "VP08":
			case "VP9":
			case "VP09":
				return 8;
			case "H263":
			case "S263":
				return 9;
			case "MPEG4":
			case "MP4V":
				return 10;
			case "MPEG2":
			case "MP2V":
				return 11;
			case "H265":
			case "HEVC":
			case "HVC1":
			case "HEV1":
				return IVHost.CODEC_VIDEO_H265;
			default:
				return -1;
		}
	}

	/**
	 * The codec version within a codec family: 8 for VP8, 9 for VP9, 0 otherwise.
	 */
	public static int videoCodecStringToCodecVersion(String value)
	{
		String name = normalizeCodecName(value);
		if (name == null)
			return 0;
		if (name.equals("VP8") || name.equals("VP08"))
			return 8;
		if (name.equals("VP9") || name.equals("VP09"))
			return 9;
		return 0;
	}

	/**
	 * An audio codec named by id number, codec name ("AAC", "MP3", "G711_ALAW" ...) or four
	 * character code ("mp4a", ".mp3" ...), any case; -1 when unknown.
	 */
	public static int audioCodecStringToId(String value)
	{
		String name = normalizeCodecName(value);
		if (name == null)
			return -1;
		if (name.matches("\\d+"))
			return Integer.parseInt(name);
		// Table names are compared without their underscores, because normalizing removes them
		// from the input: "G711_ALAW" and "g711alaw" both give 7.
		for (int i = 0; i < audioCodecNames.length; i++)
		{
			if (audioCodecNames[i] != null && audioCodecNames[i].replace("_", "").equals(name))
				return i;
		}
		switch (name)
		{
			case "MP4A":
				return CODEC_AUDIO_AAC;
			case "MP3":
			case "MPGA":
				return CODEC_AUDIO_MP3;
			case "AC3":
				return 1;
			case "ALAW":
			case "PCMA":
			case "G711A":
				return 7;
			case "ULAW":
			case "MULAW":
			case "PCMU":
			case "G711U":
				return 8;
			case "SPX":
				return 11;
			default:
				return -1;
		}
	}

	/**
	 * Upper case without spaces, dots, dashes and underscores; null for null or empty text.
	 */
	private static String normalizeCodecName(String value)
	{
		if (value == null)
			return null;
		// Locale.ENGLISH keeps upper-casing the same on every system; in a Turkish default locale,
		// "i" would not become "I".
		String name = value.trim().toUpperCase(Locale.ENGLISH).replaceAll("[\\s._-]", "");
		return name.length() == 0 ? null : name;
	}

	// --- data payloads

	/**
	 * 1 when the AMF values follow a leading 0 byte (AMF3 data message), else 0.
	 */
	private static int dataOffset(byte[] data, int size)
	{
		// Only a 0 followed by the AMF0 string marker 2 counts as the lead byte, so an AMF0
		// payload is left as it is.
		return (size > 1 && data[0] == 0 && data[1] == 2) ? 1 : 0;
	}

	private static AMFDataList parseData(byte[] data, int offset, int size)
	{
		if (data == null || size - offset <= 0)
			return null;
		// slice() makes the range from offset look like a buffer starting at 0 to the parser.
		return new AMFDataList(ByteBuffer.wrap(data, offset, size - offset).slice());
	}

	/**
	 * Index of the handler name in the list: 1 after "@setDataFrame", else 0.
	 */
	private static int handlerIndex(AMFDataList list)
	{
		// Payloads passed through @setDataFrame carry the handler name as the second value.
		if (list.size() > 1 && list.getType(0) == AMFData.DATA_TYPE_STRING && "@setDataFrame".equalsIgnoreCase(list.getString(0)))
			return 1;
		return 0;
	}

	private static boolean isHandler(AMFDataList list, int index, String name)
	{
		return list.size() > index && list.getType(index) == AMFData.DATA_TYPE_STRING && name.equalsIgnoreCase(list.getString(index));
	}

	/**
	 * The object or mixed array at index, or null.
	 */
	private static AMFDataObj getObject(AMFDataList list, int index)
	{
		if (list.size() <= index)
			return null;
		AMFData item = list.get(index);
		// Mixed arrays are AMFDataObj too (writeHeader hands one to putAll), so ECMA-array
		// metadata is accepted.
		if (item instanceof AMFDataObj)
			return (AMFDataObj)item;
		return null;
	}

	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		if (packet.getType() != IVHost.CONTENTTYPE_DATA && packet.getType() != IVHost.CONTENTTYPE_DATA3)
			return false;
		byte[] data = packet.getData();
		AMFDataList list = parseData(data, dataOffset(data, packet.getSize()), packet.getSize());
		return list != null && isHandler(list, handlerIndex(list), "onMetaData");
	}

	/**
	 * The data rates, frame rate and codec ids of an onMetaData packet; null for other packets.
	 */
	public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
	{
		if (packet == null || (packet.getType() != IVHost.CONTENTTYPE_DATA && packet.getType() != IVHost.CONTENTTYPE_DATA3))
			return null;
		byte[] data = packet.getData();
		AMFDataList list = parseData(data, dataOffset(data, packet.getSize()), packet.getSize());
		if (list == null)
			return null;
		int index = handlerIndex(list);
		if (!isHandler(list, index, "onMetaData"))
			return null;
		// The values follow the handler name; without an object there, there is no metadata.
		AMFDataObj obj = getObject(list, index + 1);
		if (obj == null)
			return null;

		OnMetadataBasic metadata = new OnMetadataBasic();
		metadata.audiodatarate = getDouble(obj, "audiodatarate");
		metadata.videodatarate = getDouble(obj, "videodatarate");
		metadata.framerate = getDouble(obj, "framerate");
		metadata.audiocodecid = getCodecId(obj, "audiocodecid");
		metadata.videocodecid = getCodecId(obj, "videocodecid");
		return metadata;
	}

	/**
	 * 0 both for a missing key and for a key holding an object or array, so 0 cannot be told apart
	 * from an absent value.
	 */
	private static double getDouble(AMFDataObj obj, String key)
	{
		AMFData value = obj.get(key);
		if (value instanceof AMFDataItem)
			return ((AMFDataItem)value).doubleValue();
		return 0;
	}

	private static String getCodecId(AMFDataObj obj, String key)
	{
		AMFData value = obj.get(key);
		if (!(value instanceof AMFDataItem))
			return null;
		// A numeric id comes back as integer text (7.0 as "7"), so numeric and string ids can be
		// compared as text.
		if (value.getType() == AMFData.DATA_TYPE_NUMBER)
			return String.valueOf(((AMFDataItem)value).intValue());
		if (value.getType() == AMFData.DATA_TYPE_STRING)
			return (String)value.getValue();
		return null;
	}

	/**
	 * Changes an onMetaData payload: filter bit 1 removes "duration", then itemsToRemove are
	 * removed and itemsToAdd put. Other payloads come back unchanged.
	 */
	public static byte[] modifyOnMetadataEvent(byte[] data, long filter, List<String> itemsToRemove, Map<String, AMFData> itemsToAdd)
	{
		// data must not be null; its length is taken directly.
		int offset = dataOffset(data, data.length);
		AMFDataList list = parseData(data, offset, data.length);
		if (list == null)
			return data;
		int index = handlerIndex(list);
		if (!isHandler(list, index, "onMetaData"))
			return data;
		AMFDataObj obj = getObject(list, index + 1);
		if (obj == null)
			return data;

		// Bit 1 is the only filter bit read.
		if ((filter & 1) != 0)
			obj.remove("duration");
		if (itemsToRemove != null)
		{
			for (String name : itemsToRemove)
				obj.remove(name);
		}
		if (itemsToAdd != null)
		{
			for (Map.Entry<String, AMFData> entry : itemsToAdd.entrySet())
				obj.put(entry.getKey(), entry.getValue());
		}
		return list.serialize();
	}

	/**
	 * For an onCuePoint payload (from offset on) returns a new payload whose "time" (seconds) is
	 * the timecode; null for other payloads. The bytes before offset are kept.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer data, int offset, long timecode)
	{
		byte[] bytes = new byte[data.remaining()];
		// Copied through a duplicate so the caller's buffer position stays where it was.
		data.duplicate().get(bytes);
		int start = offset + dataOffset(bytes, bytes.length);
		if (start >= bytes.length)
			return null;
		byte[] updated = updateOnCuePoint(bytes, start, bytes.length, timecode);
		if (updated == null)
			return null;
		// The bytes before start, meaning the offset and any lead 0 byte, are copied unchanged in
		// front of the new values.
		byte[] out = new byte[start + updated.length];
		System.arraycopy(bytes, 0, out, 0, start);
		System.arraycopy(updated, 0, out, start, updated.length);
		return ByteBuffer.wrap(out);
	}

	/**
	 * For an onCuePoint packet returns a copy whose "time" (seconds) is the timecode; null for
	 * other packets.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long timecode)
	{
		if (packet.getType() != IVHost.CONTENTTYPE_DATA && packet.getType() != IVHost.CONTENTTYPE_DATA3)
			return null;
		// Only the first getSize bytes of the packet data are read.
		ByteBuffer updated = updateOnCuePointTimecode(ByteBuffer.wrap(packet.getData(), 0, packet.getSize()), 0, timecode);
		if (updated == null)
			return null;
		// The copy keeps the original timecodes and sequence number.
		AMFPacket out = new AMFPacket(packet.getType(), packet.getSrc(), updated.array());
		out.setTimecodes(packet.getTimecode(), packet.getAbsTimecode());
		out.setSeq(packet.getSeq());
		return out;
	}

	private static byte[] updateOnCuePoint(byte[] data, int offset, int size, long timecode)
	{
		AMFDataList list = parseData(data, offset, size);
		if (list == null || !isHandler(list, 0, "onCuePoint"))
			return null;
		AMFDataObj obj = getObject(list, 1);
		if (obj == null || !obj.containsKey("time"))
			return null;
		// Milliseconds become seconds: 12345 gives 12.345. Only an existing "time" is replaced; a
		// cue point without one gives null.
		obj.put("time", new AMFDataItem(timecode / 1000.0));
		return list.serialize();
	}

	// --- FLV files

	/**
	 * The FLV header (flags 0, set later with writeHeaderFlags) and the first previous-tag size.
	 * Write errors here and in writeHeader and writePackets throw UncheckedIOException.
	 */
	public static void writeShortHeader(OutputStream out)
	{
		byte[] header = new byte[FLV_HEADER_SIZE + 4];
		header[0] = 'F';
		header[1] = 'L';
		header[2] = 'V';
		header[3] = 1;
		header[4] = 0;
		// Bytes 5 to 8 hold the header size 9, where the first previous-tag size starts. The last
		// four bytes stay 0, as that first size is always 0.
		BufferUtils.intToByteArray(FLV_HEADER_SIZE, header, 5, 4);
		try
		{
			out.write(header);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("FLV header write failed", e);
		}
	}

	/**
	 * The FLV header and an onMetaData tag at 0 holding duration (seconds) and the metadata.
	 */
	public static void writeHeader(OutputStream out, double duration, Map<String, Object> metadata)
	{
		AMFDataMixedArray values = new AMFDataMixedArray();
		values.put("duration", new AMFDataItem(duration));
		putAll(values, metadata);
		writeOnMetaData(out, values);
	}

	/**
	 * As writeHeader(out, duration, metadata), adding width and height (when not below 0) and the
	 * client version (when given).
	 */
	public static void writeHeader(OutputStream out, double duration, int height, int width, String version, Map<String, Object> metadata)
	{
		AMFDataMixedArray values = new AMFDataMixedArray();
		values.put("duration", new AMFDataItem(duration));
		if (width >= 0)
			values.put("width", new AMFDataItem(width));
		if (height >= 0)
			values.put("height", new AMFDataItem(height));
		if (version != null)
			values.put("version", new AMFDataItem(version));
		putAll(values, metadata);
		writeOnMetaData(out, values);
	}

	private static void putAll(AMFDataObj values, Map<String, Object> metadata)
	{
		if (metadata == null)
			return;
		for (Map.Entry<String, Object> entry : metadata.entrySet())
		{
			// Each value is converted on its own. Nested maps and lists become AMF objects and
			// arrays, and a null becomes an AMF null.
			AMFData[] converted = AMFUtils.convertParams(new Object[] {entry.getValue()});
			values.put(entry.getKey(), converted[0]);
		}
	}

	private static void writeOnMetaData(OutputStream out, AMFDataMixedArray values)
	{
		AMFDataList list = new AMFDataList();
		list.add("onMetaData");
		list.add(values);
		byte[] data = list.serialize();

		// The header is written before the tag, so a failed tag write leaves the header already
		// written.
		writeShortHeader(out);
		// Timecode 0, type 18 (script data).
		MediaWriterStatus status = writeChunk(out, ByteBuffer.wrap(data), data.length, 0, (byte)TYPE_DATA);
		if (!status.isSuccess())
			throw new UncheckedIOException(new IOException("FLV onMetaData write failed", status.getException()));
	}

	/**
	 * Writes one tag with size bytes from the buffer's position (none for a null buffer), then
	 * the tag's size. A negative timecode is written as 0.
	 */
	public static MediaWriterStatus writeChunk(OutputStream out, ByteBuffer data, int size, long timecode, byte type)
	{
		try
		{
			if (data == null)
				size = 0;
			if (timecode < 0)
				timecode = 0;

			// One array per tag, so the header, data and trailing size go out in a single write of
			// 11 + size + 4 bytes.
			byte[] tag = new byte[TAG_HEADER_SIZE + size + 4];
			tag[0] = type;
			// The data size field holds 24 bits; larger sizes lose their high bits.
			BufferUtils.intToByteArray(size, tag, 1, 3);
			// 24 timestamp bits, plus an extension byte for bits 24 to 31: 0x12345678 writes 34 56
			// 78 and then 12.
			BufferUtils.longToByteArray(timecode & 0xffffff, tag, 4, 3);
			tag[7] = (byte)((timecode >> 24) & 0xff);
			if (size > 0)
				data.duplicate().get(tag, TAG_HEADER_SIZE, size);
			// The trailing size counts the tag header and data but not itself: 100 data bytes give
			// 111.
			BufferUtils.intToByteArray(TAG_HEADER_SIZE + size, tag, TAG_HEADER_SIZE + size, 4);
			out.write(tag);
			return new MediaWriterStatus();
		}
		catch (Exception e)
		{
			// Any failure comes back as a status instead of an exception.
			return new MediaWriterStatus(e);
		}
	}

	/**
	 * The audio/video flags byte of an FLV file's header; 0 when it cannot be read.
	 */
	public static byte getHeaderFlags(File file)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			// A file too short for a header reads as 0, the same as a header with no flags set.
			if (raf.length() < FLV_HEADER_SIZE)
				return 0;
			raf.seek(4);
			return raf.readByte();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static void writeHeaderFlags(File file, byte flags)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
		{
			// A file too short for a header is left alone. Errors are dropped.
			if (raf.length() < FLV_HEADER_SIZE)
				return;
			raf.seek(4);
			raf.writeByte(flags);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The timecode of an FLV file's last tag (found through the trailing previous-tag size); 0
	 * when the file has no tags or cannot be read.
	 */
	public static long getLastTC(File file)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			long length = raf.length();
			// The smallest file with one tag is header, first previous-tag size, tag header and
			// trailing size: 9 + 4 + 11 + 4 = 28 bytes.
			if (length < FLV_HEADER_SIZE + 4 + TAG_HEADER_SIZE + 4)
				return 0;
			raf.seek(length - 4);
			// Read unsigned, so a size with the top bit set places tagStart before the header and
			// is rejected below.
			long tagSize = raf.readInt() & 0xffffffffL;
			long tagStart = length - 4 - tagSize;
			// A trailing size that does not point at a whole tag after the file header means there
			// is no readable last tag.
			if (tagSize < TAG_HEADER_SIZE || tagStart < FLV_HEADER_SIZE + 4)
				return 0;
			byte[] header = new byte[TAG_HEADER_SIZE];
			raf.seek(tagStart);
			raf.readFully(header);
			// Bytes 4 to 6 are the low 24 timestamp bits, and byte 7 holds bits 24 to 31.
			return BufferUtils.byteArrayToLong(header, 4, 3) | ((header[7] & 0xffL) << 24);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Sets the duration (seconds) in the onMetaData tag at the start of an FLV file, when that tag
	 * holds a numeric "duration".
	 */
	public static void writeDuration(File file, double duration)
	{
		byte[] key = "duration".getBytes(StandardCharsets.ISO_8859_1);
		byte[] pattern = new byte[2 + key.length + 1];
		BufferUtils.intToByteArray(key.length, pattern, 0, 2);
		System.arraycopy(key, 0, pattern, 2, key.length);
		// The pattern is an AMF0 key: a 16-bit length, "duration", then the number marker. The
		// 8-byte double follows it.
		pattern[pattern.length - 1] = AMFData.DATA_TYPE_NUMBER;

		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
		{
			// Shorter than the header, first size and one tag header: there is nothing to change.
			if (raf.length() < FLV_HEADER_SIZE + 4 + TAG_HEADER_SIZE)
				return;
			byte[] fileHeader = new byte[FLV_HEADER_SIZE];
			raf.readFully(fileHeader);
			// The header size field says where the header ends; + 4 skips the first previous-tag
			// size.
			long tagStart = BufferUtils.byteArrayToLong(fileHeader, 5, 4) + 4;

			byte[] tagHeader = new byte[TAG_HEADER_SIZE];
			raf.seek(tagStart);
			raf.readFully(tagHeader);
			int dataSize = BufferUtils.byteArrayToInt(tagHeader, 1, 3);
			// Only a script data tag that lies wholly inside the file is searched.
			if (tagHeader[0] != TYPE_DATA || tagStart + TAG_HEADER_SIZE + dataSize > raf.length())
				return;

			byte[] data = new byte[dataSize];
			raf.readFully(data);
			// Room is left for the 8-byte value after the pattern. The first match wins, even one
			// inside a nested object.
			for (int i = 0; i + pattern.length + 8 <= data.length; i++)
			{
				boolean match = true;
				for (int j = 0; j < pattern.length && match; j++)
					match = data[i + j] == pattern[j];
				if (match)
				{
					raf.seek(tagStart + TAG_HEADER_SIZE + i + pattern.length);
					// writeDouble is big-endian, like AMF0 numbers. The value is overwritten in
					// place, so the tag size does not change.
					raf.writeDouble(duration);
					return;
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	// --- interleaving

	/**
	 * Merges audio, video and data payloads (ByteBuffers with their Long timecodes) into packets
	 * in timecode order; at equal timecodes data comes first, then video, then audio. Each packet
	 * gets its timecode as timecode and absolute timecode. currentTCs[0..2] (audio, video, data)
	 * are raised to the last timecode of each kind. packetFlags is not used.
	 */
	public static List<AMFPacket> interleavePackets(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List packetFlags, long[] currentTCs)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		Interleaver interleaver = new Interleaver(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes);
		while (interleaver.next())
		{
			ByteBuffer buffer = interleaver.buffer;
			byte[] data = new byte[buffer == null ? 0 : buffer.remaining()];
			if (buffer != null)
				buffer.duplicate().get(data);
			AMFPacket packet = new AMFPacket(interleaver.type, 1, data);
			packet.setTimecodes(interleaver.timecode, interleaver.timecode);
			packets.add(packet);
			updateCurrentTC(currentTCs, interleaver.kind, interleaver.timecode);
		}
		return packets;
	}

	/**
	 * Writes audio, video and data payloads as FLV tags in the order of interleavePackets. The
	 * adjuster, when given, may replace each data payload for its timecode (e.g. a cue point's
	 * time). currentTCs[0..2] (audio, video, data) are raised to the last timecode written of each
	 * kind. packetFlags is not used.
	 */
	public static void writePackets(OutputStream out, List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List packetFlags, long[] currentTCs, IFLVWriterAdjustTimecode adjuster)
	{
		Interleaver interleaver = new Interleaver(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes);
		while (interleaver.next())
		{
			ByteBuffer buffer = interleaver.buffer;
			if (interleaver.type == TYPE_DATA && adjuster != null && buffer != null)
			{
				// The adjuster sees the payload from its start; a null result keeps the original
				// payload.
				ByteBuffer adjusted = adjuster.adjustDataTimecode(buffer, 0, interleaver.timecode);
				if (adjusted != null)
					buffer = adjusted;
			}
			// A null payload is written as an empty tag.
			MediaWriterStatus status = writeChunk(out, buffer, buffer == null ? 0 : buffer.remaining(), interleaver.timecode, (byte)interleaver.type);
			if (!status.isSuccess())
				throw new UncheckedIOException(new IOException("FLV tag write failed", status.getException()));
			updateCurrentTC(currentTCs, interleaver.kind, interleaver.timecode);
		}
	}

	private static void updateCurrentTC(long[] currentTCs, int kind, long timecode)
	{
		// Skipped when currentTCs is null or has no slot for the kind. It only ever moves forward.
		if (currentTCs != null && kind < currentTCs.length && timecode > currentTCs[kind])
			currentTCs[kind] = timecode;
	}

	/**
	 * Walks three payload lists in timecode order.
	 */
	private static class Interleaver
	{
		private final List<ByteBuffer>[] buffers;
		private final List<Long>[] timecodes;
		private final int[] index = new int[3];

		int kind = -1;
		int type = 0;
		long timecode = 0;
		ByteBuffer buffer = null;

		@SuppressWarnings("unchecked")
		Interleaver(List<ByteBuffer> audio, List<ByteBuffer> video, List<ByteBuffer> data, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes)
		{
			// Index 0 is audio, 1 video and 2 data, matching kind and the currentTCs slots.
			buffers = new List[] {audio, video, data};
			timecodes = new List[] {audioTimecodes, videoTimecodes, dataTimecodes};
		}

		boolean next()
		{
			// data (2) wins ties, then video (1), then audio (0)
			int[] order = {2, 1, 0};
			kind = -1;
			for (int k : order)
			{
				// A null list counts as empty. Each timecode list needs at least as many entries
				// as its payload list.
				if (buffers[k] == null || index[k] >= buffers[k].size())
					continue;
				long tc = timecodes[k].get(index[k]).longValue();
				// Strictly less, so on equal timecodes the kind checked first keeps its place.
				// Only list heads are compared, so each list must already be in timecode order.
				if (kind < 0 || tc < timecode)
				{
					kind = k;
					timecode = tc;
				}
			}
			if (kind < 0)
				return false;

			buffer = buffers[kind].get(index[kind]);
			// Only the chosen list moves on; the others keep their heads for later calls.
			index[kind]++;
			type = kind == 0 ? TYPE_AUDIO : (kind == 1 ? TYPE_VIDEO : TYPE_DATA);
			return true;
		}
	}
}
