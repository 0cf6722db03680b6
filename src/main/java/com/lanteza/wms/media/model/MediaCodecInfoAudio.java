/*
 * Audio codec facts layered on the shared base fields (version, type, codec id, codec config). The
 * six int fields are copied, compared, hashed and serialized in one fixed order after the base
 * fields, as 4-byte big endian values. deserialize lets the base read its part first and then
 * reads this class's fields from the position the base returns. toCodecsStr turns the codec id and
 * object types into an RFC 6381 codecs string.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.vhost.IVHost;

/**
 * Audio codec facts of a stream. Codec ids are the FLV sound format ids the server uses
 * (1 AC-3/E-AC-3, 2 MP3, 9 Vorbis, 10 AAC, 11 Speex, 12 Opus).
 */
public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	public static final int AUDIOCODEC_AC3 = 1;
	public static final int AUDIOCODEC_MP3 = 2;
	private static final int AUDIOCODEC_VORBIS = 9;
	public static final int AUDIOCODEC_AAC = 10;
	private static final int AUDIOCODEC_SPEEX = 11;
	private static final int AUDIOCODEC_OPUS = 12;

	// MPEG-4 audio object types (ISO/IEC 14496-3)
	private static final int AUDIO_OBJ_TYPE_AAC_LC = 2;
	public static final int AUDIO_OBJ_TYPE_AAC_HE = 5;
	public static final int AUDIO_OBJ_TYPE_AAC_PS = 29;

	/**
	 * Each field stays 0 until it is set by a setter, by deepCopy or by deserialize.
	 */
	protected int audioChannels = 0;
	protected int audioObjectType = 0;
	protected int audioExtendedObjectType = 0;
	protected int audioSampleFrequency = 0;
	protected int audioSamplesPerFrame = 0;
	/**
	 * This field is only read back from serialized data whose stored version is 3 or higher.
	 */
	protected int codecVersion = 0;

	public MediaCodecInfoAudio()
	{
		super();
		// Marks the info as audio, so isVideo in the base returns false.
		this.type = IVHost.CONTENTTYPE_AUDIO;
	}

	public void deepCopy(MediaCodecInfoAudio m)
	{
		// The base copy clones the codec config array, so the copy does not share config bytes
		// with m.
		super.deepCopy(m);
		this.audioChannels = m.audioChannels;
		this.audioObjectType = m.audioObjectType;
		this.audioExtendedObjectType = m.audioExtendedObjectType;
		this.audioSampleFrequency = m.audioSampleFrequency;
		this.audioSamplesPerFrame = m.audioSamplesPerFrame;
		this.codecVersion = m.codecVersion;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof MediaCodecInfoAudio))
			return false;
		MediaCodecInfoAudio m = (MediaCodecInfoAudio)obj;
		// The base equals compares type, codec id and config contents but not version, so infos
		// read from data of different versions are equal when all these fields match.
		return super.equals(m) &&
				this.audioChannels == m.audioChannels &&
				this.audioObjectType == m.audioObjectType &&
				this.audioExtendedObjectType == m.audioExtendedObjectType &&
				this.audioSampleFrequency == m.audioSampleFrequency &&
				this.audioSamplesPerFrame == m.audioSamplesPerFrame &&
				this.codecVersion == m.codecVersion;
	}

	public int hashCode()
	{
		// The fields are folded in the same order that equals compares them, so equal objects get
		// equal hashes.
		int result = super.hashCode();
		result = 31 * result + this.audioChannels;
		result = 31 * result + this.audioObjectType;
		result = 31 * result + this.audioExtendedObjectType;
		result = 31 * result + this.audioSampleFrequency;
		result = 31 * result + this.audioSamplesPerFrame;
		result = 31 * result + this.codecVersion;
		return result;
	}

	public int getSerializeSize()
	{
		// channels, object type, extended object type, sample frequency, samples per frame, codec version
		return super.getSerializeSize() + 6 * 4;
	}

	/**
	 * The buffer must hold getSerializeSize() bytes from i. Returns the position just past the
	 * last byte written, and the field order must match deserialize.
	 */
	public int serialize(byte[] buffer, int i)
	{
		i = super.serialize(buffer, i);
		intToBytes(this.audioChannels, buffer, i, 4);
		i += 4;
		intToBytes(this.audioObjectType, buffer, i, 4);
		i += 4;
		intToBytes(this.audioExtendedObjectType, buffer, i, 4);
		i += 4;
		intToBytes(this.audioSampleFrequency, buffer, i, 4);
		i += 4;
		intToBytes(this.audioSamplesPerFrame, buffer, i, 4);
		i += 4;
		intToBytes(this.codecVersion, buffer, i, 4);
		i += 4;
		return i;
	}

	public byte[] serialize()
	{
		byte[] buffer = new byte[getSerializeSize()];
		serialize(buffer, 0);
		return buffer;
	}

	public int deserialize(byte[] buffer, int i, int size)
	{
		int end = i + size;
		int n = super.deserialize(buffer, i, size);
		// Only the five always-present ints (20 bytes) are required. Example: a 36 byte record
		// with a 2 byte config makes the base return n = 12, and 12 + 20 = 32 <= 36 passes.
		if (n + 20 > end)
			throw new IllegalArgumentException("audio codec info too short: " + size);
		this.audioChannels = bytesToInt(buffer, n, 4);
		n += 4;
		this.audioObjectType = bytesToInt(buffer, n, 4);
		n += 4;
		this.audioExtendedObjectType = bytesToInt(buffer, n, 4);
		n += 4;
		this.audioSampleFrequency = bytesToInt(buffer, n, 4);
		n += 4;
		this.audioSamplesPerFrame = bytesToInt(buffer, n, 4);
		n += 4;
		// this.version is the version just read by the base, not SERIALIZE_VERSION. Continuing the
		// 36 byte example, n = 32 and 32 + 4 <= 36, so codecVersion is read and 36 is returned. If
		// it is not read, codecVersion keeps whatever value the object already held.
		if (this.version >= 3 && n + 4 <= end)
		{
			this.codecVersion = bytesToInt(buffer, n, 4);
			n += 4;
		}
		return n;
	}

	public int getAudioChannels()
	{
		return this.audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioObjectType()
	{
		return this.audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public int getAudioExtendedObjectType()
	{
		return this.audioExtendedObjectType;
	}

	public void setAudioExtendedObjectType(int audioExtendedObjectType)
	{
		this.audioExtendedObjectType = audioExtendedObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return this.audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioSamplesPerFrame()
	{
		return this.audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	/**
	 * For AC-3 (codec id 1): 1 when the stream is E-AC-3, else 0.
	 */
	public int getCodecVersion()
	{
		return this.codecVersion;
	}

	public void setCodecVersion(int codecVersion)
	{
		this.codecVersion = codecVersion;
	}

	/**
	 * MP3 is given as mp4a.40.34 here.
	 */
	public String toCodecsStr()
	{
		return toCodecsStr(false);
	}

	/**
	 * RFC 6381 codecs string of the stream.
	 *
	 * @param useObjectTypeIndication MP3 as the MPEG-4 systems object type indication (mp4a.6B, as used
	 * in MP4/DASH) instead of the MPEG-4 audio object type (mp4a.40.34)
	 */
	public String toCodecsStr(boolean useObjectTypeIndication)
	{
		String codecsStr = null;
		switch (this.codecId)
		{
			case AUDIOCODEC_AAC:
			{
				// A positive extended object type wins. For example, extended type 5 with object
				// type 2 gives mp4a.40.5, and when neither type is set the result falls back to
				// mp4a.40.2.
				int objectType = this.audioExtendedObjectType > 0 ? this.audioExtendedObjectType : this.audioObjectType;
				if (objectType <= 0)
					objectType = AUDIO_OBJ_TYPE_AAC_LC;
				codecsStr = "mp4a.40." + objectType;
				break;
			}
			case AUDIOCODEC_MP3:
				codecsStr = useObjectTypeIndication ? "mp4a.6B" : "mp4a.40.34";
				break;
			case AUDIOCODEC_AC3:
				// codecVersion 1 selects E-AC-3; any other value gives plain AC-3.
				codecsStr = this.codecVersion == 1 ? "ec-3" : "ac-3";
				break;
			case AUDIOCODEC_VORBIS:
				codecsStr = "vorbis";
				break;
			case AUDIOCODEC_SPEEX:
				codecsStr = "speex";
				break;
			case AUDIOCODEC_OPUS:
				codecsStr = "opus";
				break;
			// Any other codec id leaves codecsStr null, so callers get null.
			default:
				break;
		}
		return codecsStr;
	}

	public String toString()
	{
		return "MediaCodecInfoAudio[codecId:" + this.codecId + " codecVersion:" + this.codecVersion + " objectType:" + this.audioObjectType
				+ " extendedObjectType:" + this.audioExtendedObjectType + " channels:" + this.audioChannels + " sampleFrequency:" + this.audioSampleFrequency
				+ " samplesPerFrame:" + this.audioSamplesPerFrame + "]";
	}
}
