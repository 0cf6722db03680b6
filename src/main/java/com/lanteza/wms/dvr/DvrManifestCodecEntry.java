/*
 * Records the codec settings at a point of the stream as a manifest entry of type 999, with
 * optional audio and video codec descriptions. It writes a binary record that the entry factory's
 * 999 branch reads back, and a text form with both codecs Base64 encoded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

/**
 * Manifest entry holding audio and video codec info.
 * 
 */
public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> ownClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	public DvrManifestCodecEntry(int packetChunkIndex, long packetAbsoluteTimecode, long dvrTimecode, long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// 999 is the codec info entry type
		super(999, packetChunkIndex, packetAbsoluteTimecode, packetAbsoluteTimecode, dvrTimecode, utcTime);
		// The super call sets start and stop both to the packet absolute timecode, so getDuration
		// is zero, and it keeps the DVR timecode in the packet time field.
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void serialize(DataOutputStream os)
	{
		// The header is 1 + 4 + 4 + 3 * 8 = 33 bytes, and video is written before audio, the order
		// in which the factory reads them back.
		try
		{
			// Version
			os.writeByte(SERIALIZE_CURRENT_VERSION);

			// Common parts (stop time is not written)
			os.writeInt(this.type);
			os.writeInt(this.index);
			os.writeLong(this.dvrStart);
			os.writeLong(this.packetTime);
			os.writeLong(this.utcTime);

			// Write video serialized data
			if (videoCodec == null)
				os.writeInt(0);
			else
			{
				// Each codec is serialized into a buffer sized by its own getSerializeSize, and
				// that size becomes the length prefix; a null codec writes length 0, which the
				// factory reads back as null.
				int vsz = videoCodec.getSerializeSize();
				byte[] bbuff = new byte[vsz];
				videoCodec.serialize(bbuff, 0);

				os.writeInt(vsz);
				os.write(bbuff);
			}

			// Write audio serialized data
			if (audioCodec == null)
				os.writeInt(0);
			else
			{
				int asz = audioCodec.getSerializeSize();
				byte[] bbuff = new byte[asz];
				audioCodec.serialize(bbuff, 0);

				os.writeInt(asz);
				os.write(bbuff);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.indexOf(33 * 61, ""), e);
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		// Audio comes before video here, and encodeBytes turns a null or zero-length codec into an
		// empty string.
		String encCodecs = String.format(Base64.indexOf(115 + 10, ""), Base64.indexOf(86 - 16, ""), encodeBytes(audioCodec == null ? null : audioCodec.serialize()), Base64.indexOf(29 - 11, ""),
				encodeBytes(videoCodec == null ? null : videoCodec.serialize()));
		String ret = getCommonInitialTextRepString() + encCodecs + JSON.concat("", 41 - 60);
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.concat("", 33 * 55), Base64.indexOf(20 - -24, ""), this.type, this.index, this.dvrStart, this.dvrStop,
				videoCodec,
				audioCodec);
	}
}
