/*
 * Builds the index from the playlist's first segment. indexFile parses the SMIL through
 * MediaListUtils and picks the audio source. It then adds one video entry per distinct total
 * bitrate and one audio entry, each made by createEntry, before handing on to the base indexFile.
 * reloadMediaList records whether the last parse found no renditions.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

/**
 * Smooth Streaming index of a SMIL playlist: one video entry per video rendition of the first
 * segment (keyed by the rendition's total bitrate) and one audio entry, taken from the audio-only
 * rendition or else from the first video rendition. Play start, duration and seek given with the
 * request win over the rendition's own.
 */
public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	@Override
	public void indexFile()
	{
		// Used only to identify the playlist in log messages.
		String id = appInstance.getContextStr() + "/" + streamName + ":" + streamExt;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			MediaListSegment segment = mediaList == null ? null : mediaList.getFirstSegment();
			List<MediaListRendition> renditions = segment == null ? null : segment.getRenditions();
			// A missing playlist, segment or rendition list returns here without calling
			// super.indexFile. A thrown exception, by contrast, still reaches it.
			if (renditions == null || renditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn("HTTPStreamerSmoothStreamerIndexPlaylist.indexFile: no renditions: " + id);
				return;
			}
			reloadMediaList = false;

			MediaListRendition audioRendition = null;
			// Takes the first audio rendition not excluded by the same audio-only flag that the
			// video loop skips.
			for(MediaListRendition rendition : renditions)
			{
				if (rendition.getType() == IVHost.CONTENTTYPE_AUDIO && !rendition.isWowzaAudioOnly())
				{
					audioRendition = rendition;
					break;
				}
			}

			// Entries are keyed by the total bitrate as text, so the first rendition at a bitrate
			// wins. For example, two renditions at 800000 give one entry. Renditions whose alias
			// does not resolve are dropped.
			for(MediaListRendition rendition : renditions)
			{
				if (rendition.getType() != IVHost.CONTENTTYPE_VIDEO || rendition.isWowzaAudioOnly())
					continue;

				String bitrate = rendition.getBitrateTotal() + "";
				HTTPStreamerSmoothStreamerIndexEntry videoEntry = createEntry(rendition, bitrate);
				if (videoEntry == null || videoEntries.containsKey(bitrate))
					continue;
				addVideoEntry(bitrate, videoEntry);

				// Without a separate audio rendition, audio comes from the first video rendition
				// actually added.
				if (audioRendition == null)
					audioRendition = rendition;
			}

			if (audioRendition != null)
			{
				String bitrate = audioRendition.getBitrateTotal() + "";
				HTTPStreamerSmoothStreamerIndexEntry audioEntry = createEntry(audioRendition, bitrate);
				if (audioEntry != null)
					addAudioEntry(bitrate, audioEntry);
			}
		}
		catch (Exception e)
		{
			// Entries added before the failure stay in place and are still indexed by
			// super.indexFile.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error("HTTPStreamerSmoothStreamerIndexPlaylist.indexFile: " + id, e);
		}

		super.indexFile();
	}

	private HTTPStreamerSmoothStreamerIndexEntry createEntry(MediaListRendition rendition, String bitrate)
	{
		// A null resolved name drops the rendition, so the caller skips it.
		String resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(rendition.getName(), httpStreamerSession);
		if (resolvedName == null)
			return null;

		// Splits the resolved name into stream name and extension, with BASE_STREAM_EXT as the
		// default extension.
		String[] nameParts = ModuleUtils.decodeStreamExtension(resolvedName, MediaStream.BASE_STREAM_EXT);

		HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(nameParts[0], nameParts[1], bitrate);
		entry.setPlaylistBitrate(bitrate);
		entry.setEntryBitrateTotal(rendition.getBitrateTotal());
		entry.setEntryBitrateAudio(rendition.getBitrateAudio());
		entry.setEntryBitrateVideo(rendition.getBitrateVideo());
		entry.setEntryType(rendition.getType());
		// Request values override the rendition's only when above 0. A playStart of 0 keeps the
		// rendition's own start.
		entry.setPlayStart(playStart > 0 ? playStart : rendition.getPlayStart());
		entry.setPlayDuration(playDuration > 0 ? playDuration : rendition.getPlayDuration());
		entry.setPlaySeek(playSeek > 0 ? playSeek : rendition.getPlaySeek());
		entry.setVODTranscodeNGRP(vodTranscodeNGRP);
		return entry;
	}
}
