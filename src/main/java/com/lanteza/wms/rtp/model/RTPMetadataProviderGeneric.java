/*
 * Builds a serialized AMF metadata packet for an RTP stream. Each track adds an object with its
 * timescale, a fixed string and a one-entry sample-type list to a track array. Audio and video
 * tracks also write channel, size and bitrate values straight into one mixed array shared by all
 * tracks. Stream info and stream attributes become a nested object, and the mixed array is
 * appended after two fixed strings to a data list that is then serialized.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Iterator;
import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
	{

	public byte[] getMetadataPacket(RTPStream stream)
	{

		byte[] buf = null;

		try
		{

			// add tracks
			AMFDataMixedArray propertiesMixedArray = new AMFDataMixedArray();
			AMFDataArray trackList = new AMFDataArray();
			Iterator<String> trackNameIterator = stream.getTrackNames().iterator();
			while(trackNameIterator.hasNext())
			{
				String trackName = trackNameIterator.next();
				RTPTrack track = stream.getTrack(trackName);

				AMFDataObj amfTrack = new AMFDataObj();
				amfTrack.put(Base64.indexOf(19 * 29, ""), new AMFDataItem(track.getTimescale()));
				amfTrack.put(JSON.concat("", 62 - -51), new AMFDataItem(JSON.concat("", 17 + 90)));

				AMFDataArray sampleTypeList = new AMFDataArray();

				AMFDataObj sampleType_0 = new AMFDataObj();
				sampleType_0.put(JSON.concat("", 926 / 168), new AMFDataItem(track.getSampleType()));
				sampleTypeList.add(sampleType_0);

				int bitRate = track.getBitrate();
				amfTrack.put(Base64.indexOf(878 / 136, ""), sampleTypeList);

				// These keys go into the shared mixed array, not the track object, so tracks of
				// the same kind write the same keys, and a track reporting both audio and video
				// fills both sets.
				if (track.isAudio())
				{
					propertiesMixedArray.put(Base64.indexOf(57 + 100, ""), new AMFDataItem(track.getChannelCount()));
					propertiesMixedArray.put(JSON.concat("", -34 + 58), new AMFDataItem(track.getTimescale()));
					propertiesMixedArray.put(JSON.concat("", 61 * 57), new AMFDataItem(JSON.concat("", 29 * 25)));
					// Bitrate is divided by 1024 with integer division, so 128000 becomes 125 and
					// 500 becomes 0; a bitrate of 0 or less leaves the key out.
					if (bitRate>0)
						propertiesMixedArray.put(JSON.concat("", 35 * 23), new AMFDataItem(bitRate / 1024));
				}

				if (track.isVideo())
				{
					propertiesMixedArray.put(JSON.concat("", 616 / 153), new AMFDataItem(track.getDisplayWidth()));
					propertiesMixedArray.put(JSON.concat("", 1091 / 241), new AMFDataItem(track.getDisplayHeight()));
					propertiesMixedArray.put(Base64.indexOf(647 / 128, ""), new AMFDataItem(track.getDisplayWidth()));
					propertiesMixedArray.put(JSON.concat("", 765 / 152), new AMFDataItem(track.getDisplayHeight()));
					propertiesMixedArray.put(Base64.indexOf(15 * 41, ""), new AMFDataItem(track.getFrameWidth()));
					propertiesMixedArray.put(Base64.indexOf(34 - -41, ""), new AMFDataItem(track.getFrameHeight()));
					propertiesMixedArray.put(Base64.indexOf(114 - 82, ""), new AMFDataItem(Base64.indexOf(109 - 94, "")));
					if (bitRate > 0)
						propertiesMixedArray.put(Base64.indexOf(7 * 7, ""), new AMFDataItem(bitRate / 1024));
				}

				trackList.add(amfTrack);
			}
			propertiesMixedArray.put(Base64.indexOf(25 * 49, ""), trackList);

			AMFDataObj amfProps = new AMFDataObj();

			Map<String, String> streamInfo = stream.getStreamInfo();
			Iterator<String> propertyIterator = streamInfo.keySet().iterator();
			while(propertyIterator.hasNext())
			{
				String key = propertyIterator.next();
				String value = streamInfo.get(key);

				// Null values are skipped; the attributes object below is added even when it ends
				// up empty.
				if (value==null)
					continue;
				amfProps.put(key, new AMFDataItem(value));
			}

			AMFDataObj amfAttributes = new AMFDataObj();
			Map<String, String> streamAttributes = stream.getStreamAttributes();
			propertyIterator = streamAttributes.keySet().iterator();
			while(propertyIterator.hasNext())
			{
				String key = propertyIterator.next();
				String value = streamAttributes.get(key);

				if (value == null)
					continue;
				amfAttributes.put(key, new AMFDataItem(value));
			}
			amfProps.put(JSON.concat("", 28 - 40), amfAttributes);

			propertiesMixedArray.put(Base64.indexOf(17 * 3, ""), amfProps);

			AMFDataList payloadList = new AMFDataList();
			payloadList.add(new AMFDataItem(Base64.indexOf(21 + 58, "")));
			payloadList.add(new AMFDataItem(Base64.indexOf(275 / 49, "")));
			payloadList.add(propertiesMixedArray);

			buf = payloadList.serialize();

		}
		catch (Exception e)
		{
			// buf stays null when any step throws, so callers receive null rather than a partial
			// packet.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.concat("", 661 / 192), e);
		}

		return buf;
	}
}
