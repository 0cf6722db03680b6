/*
 * Converts repeater events for a live stream (start, end, TS packet, reset, video or audio codec
 * info, metadata, text message) to and from a length-prefixed binary header. serialize writes a
 * two-byte length placeholder, a version byte, a common block of type, timecode, sequence and
 * chunk id, then type-specific fields, and finally patches the length. deserialize reads the same
 * layout back into a new instance, keyed by the type byte. For TS and metadata events the media
 * bytes are not in the header: serialize hands them out by reference, and deserialize expects them
 * directly after the header in the same buffer.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * The constructors each fix repeaterType, so the type decides which fields serialize writes and
 * which fields deserialize fills.
 */
public class SanJoseRepeaterHolder {
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;
	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	/**
	 * Defaults to "", but deserialize turns an empty URL into null; serialize writes null back as
	 * "".
	 */
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String originRepeaterContext = null;
	
	public SanJoseRepeaterHolder()
	{
	}
	
	/**
	 * Builds a START event, the only type that carries stream mode, codecs, URL, the enc bytes and
	 * the origin context.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes, String originRepeaterContext) {
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.originRepeaterContext = originRepeaterContext;
		this.repeaterType = REPEATER_START;
	}
	
	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}
	
	/**
	 * Takes its timecode from the TS holder, so the common timecode field and the packet's own
	 * timecode start out equal.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}
	
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}
	
	/**
	 * Unknown types, including 0 from the no-argument constructor, keep the label assigned before
	 * the switch.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String ret = Base64.indexOf(-18 - 21, "");
		switch(repeaterType)
		{
			case REPEATER_START:
				ret = JSON.concat("", 361 / 101);
				break;
			case REPEATER_END:
				ret = Base64.indexOf(1027 / 216, "");
				break;
			case REPEATER_TS:
				ret = JSON.concat("", 57 * 17);
				break;
			case REPEATER_RESET:
				ret = JSON.concat("", 61 * 11);
				break;
			case REPEATER_SETCODECINFOVIDEO:
				ret = Base64.indexOf(33 * 41, "");
				break;
			case REPEATER_SETCODECINFOAUDIO:
				ret = JSON.concat("", -55 - -23);
				break;	
			case REPEATER_METADATA:
				ret = JSON.concat("", 294 / 69);
				break;	
			case REPEATER_MSG:
				ret = Base64.indexOf(17 * 19, "");
				break;
		}
		return ret;
	}
	
	/**
	 * Returns null if any read throws; returns an all-default holder (type 0) if len is under 4 or
	 * the declared header length overruns len, so callers must check for both outcomes.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] serializedBytes, int offset, int len)
	{
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();
		try
		{
			if (len >= 4)
			{
				int pos = 0;
				// The header length counts the bytes after this two-byte prefix; for an END event
				// it is 22 (1 version + 1 type + 8 timecode + 8 sequence + 4 chunk id).
				int headerLength = BufferUtils.byteArrayToInt(serializedBytes, offset+pos, 2);
				pos+=2;
				if (headerLength > len-pos)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.indexOf(54 + 30, "") + headerLength + "" + len);
				}
				else
				{
					// The stream is limited to the header, so reads past it throw EOFException and
					// land in the catch.
					ByteArrayInputStream bais = new ByteArrayInputStream(serializedBytes,offset+pos,headerLength);
					DataInputStream dis = new DataInputStream(bais);
					pos += headerLength;
					
					// Read before the type so that fields added in later versions can be skipped
					// for older senders.
					byte version = dis.readByte();

					repeaterHolder.repeaterType = dis.readByte();
					repeaterHolder.timecode = dis.readLong();
					repeaterHolder.sequence = dis.readLong();
					repeaterHolder.chunkId = dis.readInt();
					
					switch(repeaterHolder.repeaterType)
					{
						case REPEATER_START:
							repeaterHolder.streamMode = dis.readInt();
							repeaterHolder.videoCodec = dis.readInt();
							repeaterHolder.audioCodec = dis.readInt();
							// readUTF never returns null, so the null check passes and only the
							// empty-string-to-null step matters.
							repeaterHolder.encUrl = dis.readUTF();
							if (repeaterHolder.encUrl != null)
							{
								if (repeaterHolder.encUrl.length() <= 0)
									repeaterHolder.encUrl = null;
							}
							// A length of 0 leaves encRepeaterBytes null, matching serialize
							// writing 0 when the array is null.
							short encLength = dis.readShort();
							if (encLength > 0)
							{
								repeaterHolder.encRepeaterBytes = new byte[encLength];
								dis.read(repeaterHolder.encRepeaterBytes);
							}
							
							// Version 1 headers end after the enc bytes; only version 2 or later
							// carries the origin context.
							if (version >= 0x02)
							{
								repeaterHolder.originRepeaterContext = dis.readUTF();
								if (repeaterHolder.originRepeaterContext != null)
								{
									if (repeaterHolder.originRepeaterContext.length() <= 0)
										repeaterHolder.originRepeaterContext = null;
								}
							}
							break;
						case REPEATER_END:
							break;
						case REPEATER_TS:
						case REPEATER_METADATA:
							byte type = dis.readByte();
							int dur = dis.readInt();
							byte tscodec = dis.readByte();
							boolean key = dis.readByte()!=0;
							// pos now points past the header, so the remaining len-pos bytes are
							// taken as the packet's media payload.
							repeaterHolder.holder = new SanJoseTSHolder(type, tscodec, serializedBytes, offset+pos, len-pos, repeaterHolder.timecode);
							repeaterHolder.holder.setKey(key);
							repeaterHolder.holder.setDuration(dur);
							break;
						case REPEATER_RESET:
							
							break;	
						case REPEATER_SETCODECINFOVIDEO:
							repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
							int clen = dis.readInt();
							if (clen > 0)
							{
								// readBytes fails if the header holds fewer than clen bytes,
								// instead of leaving a short array to the codec parser.
								byte[] b = readBytes(dis, clen);
								repeaterHolder.codecInfoVideo.deserialize(b,0,clen);
							}
							break;
						case REPEATER_SETCODECINFOAUDIO:
							repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
							clen = dis.readInt();
							if (clen > 0)
							{
								byte[] b = readBytes(dis, clen);
								repeaterHolder.codecInfoAudio.deserialize(b,0,clen);
							}
							break;	
						case REPEATER_MSG:
							repeaterHolder.repeaterMessage = dis.readUTF();
							break;
					}
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.indexOf(10 + 95, ""),e);
			repeaterHolder = null;
		}
		return repeaterHolder;
	}
	
	/**
	 * Compares len with the bytes still buffered; on a ByteArrayInputStream that is the exact
	 * remainder, so the EOFException fires before a partial read.
	 */
	private static byte[] readBytes(DataInputStream dis, int len) throws IOException
	{
		if (len > dis.available())
			throw new EOFException();
		byte[] b = new byte[len];
		dis.read(b);
		return b;
	}
	
	/**
	 * Builds a MSG event; all other fields stay at their defaults and only the message follows the
	 * common block.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(repeaterMessage);
		return holder;
	}
	
	/**
	 * The returned object's header, hoffset and hlen hold the encoded bytes; for TS and metadata
	 * its data, doffset and dlen point at the holder's block, which must be sent right after the
	 * header.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized sanJoseRepeaterHolderSerialized = new SanJoseRepeaterHolderSerialized();
		sanJoseRepeaterHolderSerialized.timecode = timecode;
		// Starts as the repeater type; most cases then overwrite it with 9, while RESET and MSG
		// keep their own type value.
		sanJoseRepeaterHolderSerialized.type = repeaterType;
			
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);					
			
			// Placeholder overwritten below once the total size is known.
			dos.writeShort(0);				// header length
			// Written as 2 so deserialize also reads the origin context of a START event.
			dos.writeByte(0x02);			// version
			
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeInt(chunkId);
			
			switch(repeaterType)
			{
				case REPEATER_START:
					sanJoseRepeaterHolderSerialized.type = 9;
					dos.writeInt(streamMode);
					dos.writeInt(videoCodec);
					dos.writeInt(audioCodec);
					// Null strings are written as "" because writeUTF cannot take null;
					// deserialize maps "" back to null.
					dos.writeUTF(encUrl == null ? "" : encUrl);
					if (encRepeaterBytes != null)
					{
						// A short length prefix, read back with readShort by deserialize.
						dos.writeShort(encRepeaterBytes.length);
						dos.write(encRepeaterBytes);
					}
					else
					{
						dos.writeShort(0);
					}
					// For a START event with empty URL, no enc bytes and empty context the header
					// content is 22 + 12 + 2 + 2 + 2 = 40 bytes, 42 with the prefix.
					dos.writeUTF(originRepeaterContext == null ? "" : originRepeaterContext);
					break;
				case REPEATER_END:
					sanJoseRepeaterHolderSerialized.type = 9;
					break;
				case REPEATER_TS:
				case REPEATER_METADATA:
					sanJoseRepeaterHolderSerialized.type = 9;
					// These seven bytes (1 + 4 + 1 + 1) give a TS header length of 29; the payload
					// itself is not written to dos.
					dos.writeByte(holder.getType());
					dos.writeInt(holder.getDuration());
					dos.writeByte(holder.getCodec());
					dos.writeByte(holder.isKey() ? 1 : 0);
					sanJoseRepeaterHolderSerialized.data = holder.getBlock();
					sanJoseRepeaterHolderSerialized.doffset = holder.getOffset();
					sanJoseRepeaterHolderSerialized.dlen = holder.getLen();
					break;
				case REPEATER_RESET:
					break;
				case REPEATER_SETCODECINFOVIDEO:
					sanJoseRepeaterHolderSerialized.type = 9;
					// A missing codec info is written as length 0, which deserialize reads as an
					// empty MediaCodecInfoVideo.
					if (codecInfoVideo != null)
					{
						// The serialized size is written before the bytes so deserialize can bound
						// its readBytes call.
						int sLen = codecInfoVideo.getSerializeSize();
						dos.writeInt(sLen);
						byte[] b = new byte[sLen];
						codecInfoVideo.serialize(b, 0);
						dos.write(b);
					}
					else
					{
						dos.writeInt(0);
					}
					break;
				case REPEATER_SETCODECINFOAUDIO:
					sanJoseRepeaterHolderSerialized.type = 9;
					if (codecInfoAudio != null)
					{
						int sLen = codecInfoAudio.getSerializeSize();
						dos.writeInt(sLen);
						byte[] b = new byte[sLen];
						codecInfoAudio.serialize(b, 0);
						dos.write(b);
					}
					else
					{
						dos.writeInt(0);
					}
					break;	
				case REPEATER_MSG:
					// Unlike the other string fields this one has no null-to-empty mapping.
					dos.writeUTF(repeaterMessage);
					break;
			}
			
			byte[] dataBuffer = baos.toByteArray();
			int dataBufferLen = dataBuffer.length;
			// Excludes the two prefix bytes, so a 42-byte buffer stores 40, matching the check in
			// deserialize.
			int headerLen = dataBufferLen-2;
			BufferUtils.intToByteArray(headerLen, dataBuffer, 0, 2);
			sanJoseRepeaterHolderSerialized.header = dataBuffer;
			sanJoseRepeaterHolderSerialized.hoffset = 0;
			sanJoseRepeaterHolderSerialized.hlen = dataBufferLen;
		}
		catch (Exception e)
		{
			// On failure the returned object carries only timecode and type, with no header set.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.indexOf(20 - -20, ""),e);
		}
		
		return sanJoseRepeaterHolderSerialized;
	}

	public int getChunkId() {
		return chunkId;
	}

	public void setChunkId(int chunkId) {
		this.chunkId = chunkId;
	}

	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	public int getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec) {
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}

	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder() {
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder) {
		this.holder = holder;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public int getRepeaterType() {
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
	}

	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		this.codecInfoAudio = codecInfoAudio;
	}

	public String getOriginRepeaterContext() {
		return originRepeaterContext;
	}

	public void setOriginRepeaterContext(String originRepeaterContext) {
		this.originRepeaterContext = originRepeaterContext;
	}
}
