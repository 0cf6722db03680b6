/*
 * Publishes HLS playlists built from CMAF segments by adapting the Cupertino push-publish base
 * class. Each playlist index is mapped to a rendition: 1 expands into two media playlists, while 2
 * and 4 each take one init segment from the packetizer and one segment name. Master-playlist
 * assembly lets the superclass act first, then adds an audio media tag or withholds a stream-inf
 * tag for specific entries. Every packetizer-facing override first converts its argument through
 * toCupertinoPacketizer, which wraps CMAF packetizers in an adapter, and then delegates to the
 * superclass. The nested ParseException is caught in most overrides and turned into null, 0 or no
 * action.
 */
package com.lanteza.wms.pushpublish.protocol.cmaf;

import com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer.CmafCupertinoPacketizerAdapter;
import com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer.LiveStreamPacketizerCmaf;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoTemplateSubstitutes;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.ILiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IMediaSegment;
import com.lanteza.wms.httpstreamer.model.SegmentFormat;
import com.lanteza.wms.manifest.builder.ManifestService;
import com.lanteza.wms.manifest.model.m3u8.MediaPlaylist;
import com.lanteza.wms.manifest.model.m3u8.MediaSegmentModel;
import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;
import com.lanteza.wms.pushpublish.protocol.cupertino.PushPublishHTTPCupertino;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.RtpBufferedStringDecoder;
import com.lanteza.wms.pushpublish.protocol.video.CdnStringDecoder;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public abstract class PushPublishHTTPCmafHls extends PushPublishHTTPCupertino
{
	public PushPublishHTTPCmafHls() throws LicensingException
	{
		// Both inherited minimum counts start at 2 for this subclass, set before any other method
		// can run.
		minNumToSend = 2;
		minNumToDelete = 2;
	}

	/**
	 * Returns a map keyed by playlist index, skipping null playlists, so it can come back empty; a
	 * ParseException yields null instead, which callers must tell apart from an empty map.
	 */
	@Override
	protected Map<Integer, PlaylistModel> getMediaPlaylists(
		int basePlaylistIndex, PlaylistModel basePlaylist, HTTPStreamerApplicationContextCupertinoStreamer appContext, int mediaType
	) throws URISyntaxException
	{
		try {
			Map<Integer, PlaylistModel> playlistMap = new HashMap<>();
			int rendition = renditionIndexToRendition(basePlaylistIndex);
			switch (rendition)
			{
				case 1: {
					// Rendition 1 produces two entries: index 1 built with rendition 2 and index 2
					// built with rendition 4, since the last two arguments are index then
					// rendition.
					PlaylistModel playlist1 = prepareMediaPlaylist(basePlaylist, appContext, mediaType, 1, 2);
					if (playlist1 != null)
						playlistMap.put(1, playlist1);
					PlaylistModel playlist2 = prepareMediaPlaylist(basePlaylist, appContext, mediaType, 2, 4);
					if (playlist2 != null)
						playlistMap.put(2, playlist2);
				}
				break;
				default: {
					// Any other rendition keeps its own index, for example an index mapping to
					// rendition 4 gives one entry under that same index.
					PlaylistModel playlist = prepareMediaPlaylist(basePlaylist, appContext, mediaType, basePlaylistIndex, rendition);
					if (playlist != null)
						playlistMap.put(basePlaylistIndex, playlist);
				}
				break;
			}
			return playlistMap;
		}
		catch (ParseException e) {
			return null;
		}
	}

	@Override
	protected void addPlaylistToMasterPlaylist(int playlistIndex, HTTPStreamerApplicationContextCupertinoStreamer appContext, PlaylistModel masterPlaylist,
		PlaylistModel playlist)
	{
		// The superclass entry is added first, so the audio media tag below follows it in the
		// master playlist.
		super.addPlaylistToMasterPlaylist(playlistIndex, appContext, masterPlaylist, playlist);
		int rendition = renditionIndexToRendition(playlistIndex);

		// The extra tag is added only when this publisher is rendition 1 and the current
		// playlist's index maps to rendition 2.
		if (isRendition(1))
		{
			switch (rendition)
			{
				default:
					break;
				case 2:
					addAudioMediaTag(masterPlaylist, playlist);
					break;
			}
		}

	}

	@Override
	protected MediaSegmentModel getHeaderSegment(int playlistIndex) throws URISyntaxException
	{
		// Renditions other than 2 and 4 leave segment null and end in the early return below.
		IMediaSegment segment = null;
		String uri = null;

		MediaSegmentModel tagModel = createMediaSegmentModel();
		int rendition = renditionIndexToRendition(playlistIndex);
		switch (rendition)
		{
			default:
				break;
			case 2: {
				segment = liveStreamPacketizerCupertino.getAudioInit(SegmentFormat.CMAF_VIDEO);
				int seed = RtpBufferedStringDecoder.indexOf();
				uri = RtpBufferedStringDecoder.indexOf(746 / 231, seed * 5 % seed != 0 ? RtpBufferedStringDecoder.indexOf(35, "") : "");
			}
			break;
			case 4: {
				segment = liveStreamPacketizerCupertino.getVideoInit(SegmentFormat.CMAF_AUDIO);
				int seed = RtpBufferedStringDecoder.indexOf();
				uri = RtpBufferedStringDecoder.indexOf(32 - -21, seed * 5 % seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 17));
			}
			break;
		}
		// Returning here before new URI(uri) also avoids passing the still-null uri, which would
		// throw NullPointerException; a bad non-null uri throws URISyntaxException to the caller.
		if (segment == null)
			return null;

		tagModel.setUri(new URI(uri));
		tagModel.setFragmentList(segment.getFragments());
		tagModel.setChunkInfoCupertino(segment);
		this.updateMediaSegmentPlaybackURI(tagModel);
		return tagModel;
	}

	/**
	 * Collects application name, instance name, source stream name, two fixed key-value pairs and
	 * the segment name into one attribute map, then casts the model ManifestService builds to
	 * MediaPlaylist, throwing ClassCastException if another model type comes back.
	 */
	protected MediaPlaylist getMediaPlaylist(String segmentName)
	{

		Map<String, Object> globalAttributes = new HashMap<String, Object>();

		// attribute keys and values are decoded at runtime
		int seed = CdnStringDecoder.lastIndexOf();
		globalAttributes.put(CdnStringDecoder.lastIndexOf(seed * 4 % seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 55), 261 / 59),
			appInstance.getApplication().getName());
		seed = CdnStringDecoder.lastIndexOf();
		globalAttributes.put(CdnStringDecoder.lastIndexOf(seed * 3 % seed != 0 ? RtpBufferedStringDecoder.indexOf(27, "") : "", 33 * 43),
			appInstance.getName());
		seed = CdnStringDecoder.lastIndexOf();
		globalAttributes.put(CdnStringDecoder.lastIndexOf(seed * 2 % seed != 0 ? CdnStringDecoder.lastIndexOf("", 95) : "", 51 - -3), srcStreamName);
		seed = CdnStringDecoder.lastIndexOf();
		String key = CdnStringDecoder.lastIndexOf(seed * 4 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(9, ""), 45 * 3);
		seed = CdnStringDecoder.lastIndexOf();
		globalAttributes.put(key, CdnStringDecoder.lastIndexOf(seed * 5 % seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 29), 166 / 36));
		seed = CdnStringDecoder.lastIndexOf();
		key = CdnStringDecoder.lastIndexOf(seed * 3 % seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 62), 13 * 29);
		seed = CdnStringDecoder.lastIndexOf();
		globalAttributes.put(key, CdnStringDecoder.lastIndexOf(seed * 5 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(59, ""), 115 - 67));
		seed = CdnStringDecoder.lastIndexOf();
		globalAttributes.put(CdnStringDecoder.lastIndexOf(seed * 4 % seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 19), 41 * 15), segmentName);
		MediaPlaylist mediaPlaylist = (MediaPlaylist) ManifestService.getManifestModel(globalAttributes, null, null);
		return mediaPlaylist;
	}

	@Override
	protected String getMediaPlaylistStr(int playlistIndex)
	{
		MediaPlaylist mediaPlaylist = null;
		// Only renditions 1, 2 and 4 select a segment name; any other rendition leaves
		// mediaPlaylist null and returns an empty string.
		int rendition = renditionIndexToRendition(playlistIndex);
		int seed;
		switch (rendition)
		{
			case 1:
				seed = CdnStringDecoder.lastIndexOf();
				mediaPlaylist = getMediaPlaylist(CdnStringDecoder.lastIndexOf(seed * 2 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(39, ""), 49 * 55));
				break;
			case 2:
				seed = CdnStringDecoder.lastIndexOf();
				mediaPlaylist = getMediaPlaylist(CdnStringDecoder.lastIndexOf(seed * 4 % seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 62), 65 + 31));
				break;
			case 4:
				seed = CdnStringDecoder.lastIndexOf();
				mediaPlaylist = getMediaPlaylist(CdnStringDecoder.lastIndexOf(seed * 4 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(84, ""), 58 - -54));
				break;
		}
		if (mediaPlaylist == null)
			return "";
		String manifestString = mediaPlaylist.getManifest();
		// After template substitutions, three fixed substrings are removed, then any leftover
		// brace-delimited placeholders.
		CupertinoTemplateSubstitutes substitutes = determinePlaylistSubstitutes(rendition);
		manifestString = cupertinoTemplateStringReplacer.makePlaylistSubstitutions(manifestString, substitutes, true);
		seed = CdnStringDecoder.lastIndexOf();
		manifestString = manifestString.replace(CdnStringDecoder.lastIndexOf(seed * 2 % seed == 0 ? "" : RtpBufferedStringDecoder.indexOf(4, ""), 1167 / 180), "");
		seed = CdnStringDecoder.lastIndexOf();
		manifestString = manifestString.replace(CdnStringDecoder.lastIndexOf(seed * 4 % seed != 0 ? RtpBufferedStringDecoder.indexOf(113, "") : "", -59 - -19), "");
		seed = CdnStringDecoder.lastIndexOf();
		manifestString = manifestString.replace(CdnStringDecoder.lastIndexOf(seed * 2 % seed == 0 ? "" : CdnStringDecoder.lastIndexOf("", 71), 980 / 197), "");

		int firstIndex = -1;
		int lastIndex = -1;
		// Each pass cuts from the first '{' through the first '}', for example "a{x}b{y}c" becomes
		// "ab{y}c" and then "abc"; the loop ends once no '{' remains.
		while ((firstIndex = manifestString.indexOf('{')) != -1)
		{
			lastIndex = manifestString.indexOf('}');
			manifestString = manifestString.substring(0, firstIndex) + manifestString.substring(lastIndex + 1);
		}
		return manifestString;
	}

	@Override
	protected CupertinoTemplateSubstitutes determinePlaylistSubstitutes(int rendition) {
		try {
			return new CupertinoTemplateSubstitutes();
		}
		catch (ParseException e) {
			return null;
		}
	}

	@Override
	protected TagModel createStreamInfTag(int playlistIndex, HTTPStreamerApplicationContextCupertinoStreamer appContext, ILiveStreamPacketizerCupertino lspc)
	{
		try {
			// When this publisher is rendition 1, index 2, which getMediaPlaylists fills with the
			// rendition-4 playlist, gets no stream-inf tag; every other case uses the superclass
			// tag.
			if (isRendition(1))
			{
				switch (playlistIndex)
				{
					case 2:
						return null;
				}
			}
			return super.createStreamInfTag(playlistIndex, appContext, lspc);
		}
		catch (ParseException e) {
			return null;
		}
	}

	@Override
	public String getLiveStreamPacketizerName() {
		// The name is built from the string helpers on each call rather than stored.
		int seed = CdnStringDecoder.lastIndexOf();
		return CdnStringDecoder.lastIndexOf(seed * 4 % seed != 0 ? RtpBufferedStringDecoder.indexOf(80, "") : "", 27 * 21);
	}

	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer) {
		try {
			// If conversion returns null, the superclass is handed null.
			return super.getPacketizerLock(toCupertinoPacketizer(liveStreamPacketizer));
		}
		catch (ParseException e) {
			return null;
		}
	}

	@Override
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer) {
		try {
			// Integer.MAX_VALUE marks "no qualifying chunk"; it becomes -1 only inside the
			// non-null branch, so a null packetizer returns Integer.MAX_VALUE.
			int lastChunkIdAll = Integer.MAX_VALUE;
			if (liveStreamPacketizer != null)
			{
				ILiveStreamPacketizerCupertino cupertinoPacketizer = toCupertinoPacketizer(liveStreamPacketizer);
				// Track 1 is looked up with rendition 2 and track 2 with rendition 4; a chunk
				// counts only if it also reports the matching audio or video fragment type.
				int lastChunkAudioID = cupertinoPacketizer.getLastChunkId(1);
				IMediaSegment lastChunkAudio = null;
				if (lastChunkAudioID != -1)
					lastChunkAudio = cupertinoPacketizer.getChunkById(renditionToPacketizerRendition(2), lastChunkAudioID);
				int lastChunkVideoID = cupertinoPacketizer.getLastChunkId(2);
				IMediaSegment lastChunkVideo = null;
				if (lastChunkVideoID != -1)
					lastChunkVideo = cupertinoPacketizer.getChunkById(renditionToPacketizerRendition(4), lastChunkVideoID);
				if (isRendition(1) || isRendition(2))
				{
					if (lastChunkAudio != null && lastChunkAudio.isAudioFragment())
						lastChunkIdAll = Math.min(lastChunkAudioID, lastChunkIdAll);
				}
				if (isRendition(1) || isRendition(4))
				{
					if (lastChunkVideo != null && lastChunkVideo.isVideoFragment())
						lastChunkIdAll = Math.min(lastChunkVideoID, lastChunkIdAll);
				}
				if (lastChunkIdAll == Integer.MAX_VALUE)
					lastChunkIdAll = -1;
			}
			return lastChunkIdAll;
		}
		catch (ParseException e) {
			// A ParseException gives 0 here, unlike the -1 used when no chunk qualifies.
			return 0;
		}
	}

	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer) {
		try {
			return super.getChunkDurationTarget(toCupertinoPacketizer(liveStreamPacketizer));
		}
		catch (ParseException e) {
			return 0;
		}
	}

	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer) {
		try {
			// A ParseException is swallowed, so the reset may silently not happen.
			super.resetNewPacketizer(toCupertinoPacketizer(liveStreamPacketizer));
		}
		catch (ParseException e) {
		}
	}

	@Override
	protected ILiveStreamPacketizerCupertino getLiveStreamPacketizerCupertino(ILiveStreamPacketizer liveStreamPacketizer) {
		try {
			return super.getLiveStreamPacketizerCupertino(toCupertinoPacketizer(liveStreamPacketizer));
		}
		catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Ensure a Cupertino LiveStreamPacketizer is retrieved, providing cmaf packetizers a path to reuse
	 */
	private final ILiveStreamPacketizerCupertino toCupertinoPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
	{
		// Packetizers already implementing the Cupertino interface are returned unchanged; CMAF
		// packetizers get a new adapter on every call; a licensing failure is logged and gives
		// null, as does any other packetizer type.
		if (liveStreamPacketizer instanceof ILiveStreamPacketizerCupertino)
		{
			return (ILiveStreamPacketizerCupertino) liveStreamPacketizer;
		}
		else if (liveStreamPacketizer instanceof LiveStreamPacketizerCmaf)
		{
			try
			{
				return new CmafCupertinoPacketizerAdapter((LiveStreamPacketizerCmaf) liveStreamPacketizer);
			}
			catch (LicensingException e)
			{
				int seed = RtpBufferedStringDecoder.indexOf();
				logError(RtpBufferedStringDecoder.indexOf(413 / 96, seed * 2 % seed != 0 ? RtpBufferedStringDecoder.indexOf(36, "") : ""), e.getMessage());
				return null;
			}
		}
		return null;
	}

	/**
	 * Unchecked and memberless; the overrides above catch it and map it to null, 0 or no action.
	 */
	public static class ParseException extends RuntimeException
	{
	}
}
