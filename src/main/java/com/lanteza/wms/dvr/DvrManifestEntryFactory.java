/*
 * Rebuilds manifest entries from the binary records written by the entries' serialize methods. A
 * version byte and a type int choose the branch: 998 time map, 0 metadata, 999 codec info, and 8,
 * 9 or 18 chunk entries. Each branch reads its fields in the order they were written and builds
 * the matching entry class. Records with a version above 1 carry packet and UTC times; older
 * records lack them, so those values stay 0. Unknown types yield null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

/**
 * Deserializes DVR manifest entries according to their type.
 * 
 */
public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> ownClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] ibuff)
	{
		return deserialize(ByteBuffer.wrap(ibuff));
	}

	public static DvrManifestEntry deserialize(ByteBuffer buff)
	{
		DvrManifestEntry ret = null;
		try
		{
			// Values - prepare
			int index = -1;
			long start = 0, stop = 0, packetTime = 0, utcTime = 0;
			byte[] metaBytes = null;
			byte[] codecBytes = null;
			int timeMapRecordType = 0;
			int encryptionGroupsSize = 0;

			// Very first byte is version ("specs")
			byte specs = buff.get();

			// Entry type
			int type = buff.getInt();
			switch (type)
			{
				case 998: // Time map entry
					index = buff.getInt();
					start = buff.getLong();
					// Time map records with a version above 1 also carry a record type ahead of
					// the two times.
					if (specs > 1)
					{
						timeMapRecordType = buff.getInt();
						packetTime = buff.getLong();
						utcTime = buff.getLong();
					}
					int dvrTimeMapRawDataSz = buff.getInt();
					TimeMapRecord trec = null;
					if (dvrTimeMapRawDataSz > 0)
					{
						byte[] rawBuff = new byte[dvrTimeMapRawDataSz];
						buff.get(rawBuff, 0, dvrTimeMapRawDataSz);

						trec = new TimeMapRecord();
						trec.deserialize(rawBuff, 0, dvrTimeMapRawDataSz);
					}

					ret = new DvrManifestTimeMapEntry(index, timeMapRecordType, start, packetTime, utcTime, trec);
					break;
				case 0: // Metadata entry
					index = buff.getInt();
					start = buff.getLong();
					if (specs > 1)
					{
						packetTime = buff.getLong();
						utcTime = buff.getLong();
					}
					String container = null;
					int containerSz = buff.getInt();
					if (containerSz > 0)
					{
						byte[] rawBuff = new byte[containerSz];
						buff.get(rawBuff, 0, containerSz);
						container = new String(rawBuff);
					}
					String artifact = null;
					int artifactSz = buff.getInt();
					if (artifactSz > 0)
					{
						byte[] rawBuff = new byte[artifactSz];
						buff.get(rawBuff, 0, artifactSz);
						artifact = new String(rawBuff);
					}
					int artifactSize = buff.getInt();
					DvrChunkArtifact artifactObj = null;
					// An artifact object is built only when both strings are present, so a zero
					// length for either leaves it null even if a size was stored.
					if (container != null && artifact != null) artifactObj = new DvrChunkArtifact(container, artifact, artifactSize);
					int metaSz = buff.getInt();
					// Without metadata bytes no entry is built, so this branch returns null.
					if (metaSz > 0)
					{
						byte[] rawBuff = new byte[metaSz];
						buff.get(rawBuff, 0, metaSz);
						metaBytes = rawBuff;
						ret = new DvrManifestOnMetadataEntry(index, start, packetTime, utcTime, artifactObj, metaBytes);
					}
					break;
				case 999: // Codec info entry
					index = buff.getInt();
					start = buff.getLong();
					if (specs > 1)
					{
						packetTime = buff.getLong();
						utcTime = buff.getLong();
					}
					// Video codec info
					MediaCodecInfoVideo videoCodec = null;
					int codecBytesSz = buff.getInt();
					if (codecBytesSz > 0)
					{
						codecBytes = new byte[codecBytesSz];
						buff.get(codecBytes, 0, codecBytesSz);

						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(codecBytes, 0, codecBytesSz);
					}

					// Audio codec info
					MediaCodecInfoAudio audioCodec = null;
					codecBytesSz = buff.getInt();
					if (codecBytesSz > 0)
					{
						codecBytes = new byte[codecBytesSz];
						buff.get(codecBytes, 0, codecBytesSz);

						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(codecBytes, 0, codecBytesSz);
					}
					// The codec constructor takes these as chunk index, packet absolute timecode
					// and DVR timecode, so start and packet time land back in the same fields the
					// codec entry wrote them from.
					ret = new DvrManifestCodecEntry(index, start, packetTime, utcTime, audioCodec, videoCodec);
					break;
				case 8: // Chunk entries
				case 9:
				case 18:
					index = buff.getInt();
					start = buff.getLong();
					stop = buff.getLong();
					if (specs > 1)
					{
						packetTime = buff.getLong();
						utcTime = buff.getLong();
					}
					// container, artifact and the size variables were declared in the metadata
					// case and share the switch scope, so they are reset here rather than declared
					// again.
					container = null;
					containerSz = buff.getInt();
					if (containerSz > 0)
					{
						byte[] rawBuff = new byte[containerSz];
						buff.get(rawBuff, 0, containerSz);
						container = new String(rawBuff);
					}
					artifact = null;
					artifactSz = buff.getInt();
					if (artifactSz > 0)
					{
						byte[] rawBuff = new byte[artifactSz];
						buff.get(rawBuff, 0, artifactSz);
						artifact = new String(rawBuff);
					}
					artifactSize = buff.getInt();
					artifactObj = null;
					if (container != null && artifact != null) artifactObj = new DvrChunkArtifact(container, artifact, artifactSize);

					// Solve encryptions
					DvrEncryptionInfoHolder encryptions = null;
					// The length prefix covers the holder's whole serialized form, including its
					// own version byte and count, and a zero length, written for a null holder,
					// leaves encryptions null.
					encryptionGroupsSize = buff.getInt();
					if (encryptionGroupsSize > 0)
					{
						// One encryption serialized bytes as array
						byte[] eBytes = new byte[encryptionGroupsSize];
						buff.get(eBytes, 0, encryptionGroupsSize);

						// Solve proper class/instance for chunk entry
						encryptions = new DvrEncryptionInfoHolder();
						encryptions.deserialize(eBytes);
					}

					ret = new DvrManifestChunkEntry(type, index, start, stop, packetTime, utcTime, artifactObj, encryptions);
					break;
				default:
					break;
			}
		}
		catch (Exception ex)
		{
			// ret is assigned only at the end of a branch, so an exception part way through, such
			// as a short buffer, returns null rather than a partly filled entry.
			WMSLoggerFactory.getLogger(ownClass).error(Base64.indexOf(27 * 37, ""), ex);
		}

		return ret;
	}
}
