package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.RtpBufferedStringDecoder;
import com.lanteza.wms.pushpublish.protocol.video.CdnStringDecoder;
import com.lanteza.wms.pushpublish.streammonitor.PushPublishStreamMonitor;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.Set;

/**
 * Base class for Wowza Transcoder push publishers with helper methods for
 * looking up the bitrate of a stream.
 */
public abstract class PushPublishWVTranscoderUtilBase extends PushPublishBase
{

	public PushPublishWVTranscoderUtilBase() throws LicensingException
	{
	}

	/**
	 * Looks up the bitrate in the application's name groups and falls back to
	 * the stream's published bitrate.
	 */
	protected int getStreamBitrate(IApplicationInstance appInstance, IMediaStream stream)
	{
		int nStreamBitrate = -1;
		nStreamBitrate = getBitrateFromNameGroup(appInstance, stream.getName());
		if (nStreamBitrate == -1)
		{
			nStreamBitrate = getCalculatedOrMetadataBitrate(stream);
		}
		return nStreamBitrate;
	}

	@SuppressWarnings("unchecked")
	protected int getBitrateFromNameGroup(IApplicationInstance appInstance, String streamName)
	{
		try
		{
			int bitrate = -1;
			MediaStreamMap appStreams = appInstance.getStreams();
			if (appStreams == null)
				return bitrate;

			Set<MediaStreamMapGroup> nameGroups = appStreams.getNameGroups();
			if (nameGroups == null || nameGroups.isEmpty())
				return bitrate;

			for (MediaStreamMapGroup group : nameGroups)
			{
				MediaList mediaList = group.getMediaList();
				if (mediaList == null)
					continue;

				// loop segments
				for (MediaListSegment segment : mediaList.getSegments())
				{
					String renditionName = null;
					// loop segment renditions; a match in a later segment or group overrides an earlier one
					for (MediaListRendition rendition : segment.getRenditions())
					{
						renditionName = rendition.getName();
						int decoderKey = CdnStringDecoder.lastIndexOf();
						if (renditionName.equals(CdnStringDecoder.lastIndexOf(decoderKey * 3
								% decoderKey == 0 ? ""
										: RtpBufferedStringDecoder.indexOf(60, ""), 28 - -61) + streamName))
						{
							bitrate = rendition.getBitrateVideo();
							break;
						}
					}
				}
			}

			return bitrate;
		}
		catch (BitrateLookupException e)
		{
			return 0;
		}
	}

	/**
	 * Waits for the stream's bitrates and returns the published video bitrate,
	 * or the audio bitrate when there is no video bitrate, rounded to the
	 * nearest 1000; -1 when the bitrates are not available.
	 */
	protected int getCalculatedOrMetadataBitrate(IMediaStream stream)
	{
		int bitrate = -1;
		if (PushPublishStreamMonitor.waitForStreamBitrates(stream, pushPublishStreamDebug))
		{
			int streamBitrate = stream.getPublishBitrateVideo();
			if (streamBitrate <= 0)
			{
				streamBitrate = stream.getPublishBitrateAudio();
			}
			streamBitrate = Math.round(streamBitrate / 1000.00f) * 1000;
			bitrate = streamBitrate;
		}
		return bitrate;
	}

}
