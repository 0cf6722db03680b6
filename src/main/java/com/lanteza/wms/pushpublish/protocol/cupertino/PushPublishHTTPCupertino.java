/*
 * Turns a Cupertino packetizer's output into HTTP live streaming uploads. createOutputItem
 * collects, for each configured rendition, the packetizer segments newer than the last one sent.
 * sendOutput, under the publisher lock, works through that output: it sends each new segment
 * (after its rendition's header segment), slides a window of sent segments per playlist, and
 * resends the media playlists that gained segments. It sends the master playlist when its text
 * changes and deletes segments that fell out of the windows. Subclasses supply transport, URIs and
 * header segments through the abstract send, delete and update methods. The windows, header
 * segments and session string belong to one packetizer, so resetNewPacketizer clears them when the
 * packetizer changes.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.io.HTTPByteWriter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer.CmafCupertinoPacketizerAdapter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoTemplateStringReplacer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoTemplateSubstitutes;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.ILiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IMediaSegment;
import com.lanteza.wms.manifest.model.m3u8.MediaPlaylist;
import com.lanteza.wms.manifest.model.m3u8.MediaSegmentModel;
import com.lanteza.wms.manifest.model.m3u8.PlaylistModel;
import com.lanteza.wms.manifest.model.m3u8.Segment;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * HTTP live streaming (HLS) push publisher writing through a model of its playlists: it takes the new segments of
 * the stream's packetizer, names them, and hands them, the media playlists (a window of the newest segments per
 * rendition) and the master playlist to its subclass, which sends them to the destination and sets the URIs they
 * play from.
 *
 * <p>Renditions are bit flags: 1 audio and video, 2 audio only, 4 video only. Playlist index i holds rendition
 * 1&lt;&lt;i. The packetizer numbers its renditions audio 1, video 2 (rendition 2 and 4 here); audio and video
 * segments of a multiplexed stream come from rendition 0.</p>
 */
public abstract class PushPublishHTTPCupertino extends PushPublishHTTPBase implements IPushPublishHTTPOutputBuilder
{
	public static final Class<PushPublishHTTPCupertino> CLASS = PushPublishHTTPCupertino.class;

	/**
	 * Bit flags that can be combined. Playlist index i stands for rendition 1<<i, so
	 * PLAYLIST_COUNT covers indexes 0 to 2.
	 */
	public static final int RENDITION_AUDIOVIDEO = 1;
	public static final int RENDITION_AUDIOONLY = 2;
	public static final int RENDITION_VIDEOONLY = 4;
	public static final int PLAYLIST_COUNT = 3;

	/**
	 * Chosen from the packetizer's class. It decides the segment file extension and the lowest
	 * playlist version.
	 */
	public static final int MEDIA_TYPE_TS = 0;
	public static final int MEDIA_TYPE_CMAF = 1;

	public static final String DEFAULT_PACKETIZER_NAME = "cupertinostreamingpacketizer";
	public static final String HTTP_STREAMER_NAME = "cupertinostreaming";
	/**
	 * In milliseconds. It is used for segment durations and the playlist target duration.
	 */
	public static final int DEFAULT_CHUNK_DURATION_TARGET = 10000;
	public static final String MASTER_PLAYLIST_NAME = "playlist.m3u8";
	public static final String AUDIO_GROUP_ID = "audio";

	/** entry keys */
	public static final String KEY_RENDITIONS = "renditions";
	public static final String KEY_RELATIVE_PLAYLISTS = "relativePlaylists";

	/**
	 * An EXT-X-STREAM-INF tag and the URI line of the variant playlist that follows it.
	 */
	protected static class StreamInfTag extends TagModel
	{
		/**
		 * Written on the line after the tag, where the HLS format expects the variant playlist's
		 * URI.
		 */
		protected String uri = null;

		public StreamInfTag()
		{
			super("EXT-X-STREAM-INF");
		}

		public void setUri(String uri)
		{
			this.uri = uri;
		}

		@Override
		public String toString()
		{
			return super.toString() + (uri == null ? "" : "\n" + uri);
		}
	}

	/**
	 * A segment to send with its playlist index and packetizer id.
	 */
	protected static class SegmentChunk extends PushPublishHTTPOutputItemChunk
	{
		/**
		 * Packetizer chunk id. It keys the playlist window and is part of the segment's file name.
		 */
		public long chunkId = -1;

		public SegmentChunk(int playlistIndex, long chunkId, IMediaSegment segment)
		{
			// The base class field renditionIndex holds the playlist index here.
			super(playlistIndex);
			this.chunkId = chunkId;
			this.chunk = segment;
		}
	}

	/**
	 * Bit set of the configured renditions; by default, audio and video only.
	 */
	protected int renditions = RENDITION_AUDIOVIDEO;
	/**
	 * A window must hold at least this many segments before its media playlist is built and sent.
	 */
	protected int minNumToSend = 1;
	/**
	 * This many expired segments stay at the destination; only older ones are deleted.
	 */
	protected int minNumToDelete = 1;
	protected ILiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;
	protected CupertinoTemplateStringReplacer cupertinoTemplateStringReplacer = new CupertinoTemplateStringReplacer();
	protected int chunkDurationTarget = DEFAULT_CHUNK_DURATION_TARGET;
	protected String profile = null;
	protected boolean relativePlaylists = true;
	protected boolean sendToBackupServer = false;
	protected PushPublishHTTPPusher pusher = null;
	/**
	 * Set true by a successful segment send, and false by a failed send or by disconnect.
	 * getConnectedState reports it.
	 */
	protected boolean connected = false;
	/**
	 * Guards the pusher, the windows, the header segments and the session string. sendOutput holds
	 * it for a whole output.
	 */
	protected final Object lock = new Object();

	/**
	 * Made on first use by getRandomSessionStr and cleared for each new packetizer.
	 */
	private String randomSessionStr = null;
	/**
	 * Cached playlist indexes of the configured renditions. An empty list is recomputed on next
	 * use.
	 */
	private List<Integer> mediaPlaylistIndexes = new ArrayList<Integer>();
	/**
	 * Sent segments per playlist index, keyed by chunk id. Being sorted, firstKey is always the
	 * oldest, and sendSegment caps each window's size.
	 */
	private final Map<Integer, TreeMap<Long, Segment>> playlistWindows = new HashMap<Integer, TreeMap<Long, Segment>>();
	/**
	 * Segments pushed out of a window that still wait for deletion, oldest first.
	 */
	private final Map<Integer, LinkedList<MediaSegmentModel>> expiredSegments = new HashMap<Integer, LinkedList<MediaSegmentModel>>();
	/**
	 * Header segment sent per playlist index. A key with a null value means the playlist needs no
	 * header and is not asked again.
	 */
	private final Map<Integer, MediaSegmentModel> headerSegments = new HashMap<Integer, MediaSegmentModel>();
	/**
	 * Text of the last master playlist sent successfully. An identical new text is not sent again.
	 */
	private String lastMasterPlaylist = null;
	private long messagesAttempted = 0;
	private long messagesFailed = 0;

	public PushPublishHTTPCupertino()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, String entryName, IMediaStream srcStream, Map<String, String> settings, Map<String, String> properties, IPushPublisher pushPublisher, boolean pushPublishStreamDebug)
	{
		String entryProfile = PushPublishUtils.getMapString(new HashMap<String, String>(properties), PushPublishUtils.ENTRY_KEY_PROFILE);
		// Trimmed and lowercased with the English locale, so the result does not depend on the
		// server's default locale.
		if (entryProfile != null)
			profile = entryProfile.trim().toLowerCase(Locale.ENGLISH);
		super.init(appInstance, entryName, srcStream, settings, properties, pushPublisher, pushPublishStreamDebug);
	}

	@Override
	public void load(HashMap<String, String> pushPublishMap)
	{
		super.load(pushPublishMap);

		String value = PushPublishUtils.removeMapString(pushPublishMap, KEY_RENDITIONS);
		if (value != null)
		{
			int flags = 0;
			// Names are separated by commas or '|'; for example, "audioonly|videoonly" gives 2|4 =
			// 6. Unknown names are ignored, and if none are recognized the default stays.
			for (String rendition : value.toLowerCase(Locale.ENGLISH).split("[,|]"))
			{
				rendition = rendition.trim();
				if (rendition.equals("audiovideo"))
					flags |= RENDITION_AUDIOVIDEO;
				else if (rendition.equals("audioonly"))
					flags |= RENDITION_AUDIOONLY;
				else if (rendition.equals("videoonly"))
					flags |= RENDITION_VIDEOONLY;
			}
			if (flags != 0)
				renditions = flags;
		}

		value = PushPublishUtils.removeMapString(pushPublishMap, KEY_RELATIVE_PLAYLISTS);
		if (value != null)
			relativePlaylists = Boolean.parseBoolean(value.trim());
	}

	@Override
	public void connect()
	{
		synchronized(lock)
		{
			// A second connect while a pusher exists does nothing, so outputOpen runs once per
			// connect cycle.
			if (pusher != null)
				return;
			outputOpen();
			// The pusher is created under the lock. getConnectedState then reports CONNECTING
			// until a segment is sent.
			pusher = new PushPublishHTTPPusher(this, CLASS.getSimpleName() + "[" + getContextStr() + "]");
		}
		logInfo("connect", getDestionationLogData());
	}

	@Override
	public void disconnect()
	{
		PushPublishHTTPPusher oldPusher = null;
		synchronized(lock)
		{
			// The pusher is taken and cleared under the lock, then stopped outside it.
			oldPusher = pusher;
			pusher = null;
			connected = false;
		}
		if (oldPusher != null)
			oldPusher.disconnect();

		PushPublishContext context = appInstance.getVHost().getPushPublishContext();
		// Releases the cross-session playlist map only if this publisher is still its builder.
		// setBuilder(null) starts the map's timeout, during which another session can continue the
		// playlists.
		synchronized(context.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap crossMap = (PushPublishHTTPPlaylistMap)context.getCrossSession(playlistCrossName);
			if (crossMap != null && crossMap.getBuilder() == this)
				crossMap.setBuilder(null);
		}
		outputClose();
		logInfo("disconnect", getDestionationLogData() + " segments sent: " + messagesAttempted + " failed: " + messagesFailed);
	}

	@Override
	public void resetConnection()
	{
		disconnect();
		connect();
	}

	@Override
	public int getConnectedState()
	{
		// CONNECTED after a successful segment send. CONNECTING while a pusher exists but no
		// segment has been sent. NOT_CONNECTED otherwise.
		return connected ? CONNECTED_STATE_CONNECTED : (pusher != null ? CONNECTED_STATE_CONNECTING : CONNECTED_STATE_NOT_CONNECTED);
	}

	@Override
	public long getMessagesAttemptedCount()
	{
		return messagesAttempted;
	}

	@Override
	public long getMessagesRetriedCount()
	{
		// Sends are not retried here; a failed segment is only counted as failed.
		return 0;
	}

	@Override
	public long getMessagesFailedCount()
	{
		return messagesFailed;
	}

	// ------------------------------------------------------------------------------------------------------------
	// output of the subclass

	public abstract boolean updateGroupMasterPlaylistPlaybackURI(String adaptiveGroupName, PlaylistModel playlist);
	/**
	 * Each model is passed to its update method before it is sent: segments in sendSegment, media
	 * playlists in buildMediaPlaylist, the master in sendMasterPlaylists. The group master is sent
	 * only when updateGroupMasterPlaylistPlaybackURI returns true.
	 */
	public abstract boolean updateMasterPlaylistPlaybackURI(PlaylistModel playlist);
	public abstract boolean updateMediaPlaylistPlaybackURI(PlaylistModel playlist);
	public abstract boolean updateMediaSegmentPlaybackURI(MediaSegmentModel segment);

	/** @return the bytes sent, 0 when it failed */
	public abstract int sendGroupMasterPlaylist(String groupName, PlaylistModel playlist);
	/** @return the bytes sent, 0 when it failed */
	public abstract int sendMasterPlaylist(PlaylistModel playlist);
	/** @return the bytes sent, 0 when it failed */
	public abstract int sendMediaPlaylist(PlaylistModel playlist);
	/** @return the bytes sent, 0 when it failed */
	public abstract int sendMediaSegment(MediaSegmentModel segment);
	/** @return the number of files deleted */
	public abstract int deleteMediaSegment(MediaSegmentModel segment);

	/**
	 * connect calls outputOpen under the lock, and disconnect calls outputClose after the pusher
	 * has stopped. Neither return value is checked.
	 */
	public abstract boolean outputOpen();
	public abstract boolean outputClose();

	/** @return where the output goes, for the log */
	public abstract String getDestionationLogData();

	public boolean isSendToBackupServer()
	{
		return sendToBackupServer;
	}

	public void setSendToBackupServer(boolean sendToBackupServer)
	{
		this.sendToBackupServer = sendToBackupServer;
	}

	// ------------------------------------------------------------------------------------------------------------
	// settings

	public PushPublishHTTPPlaylistMap getPlaylistMap()
	{
		return playlistMap;
	}

	public boolean isRelativePlaylists()
	{
		return relativePlaylists;
	}

	/**
	 * @return the name of the adaptive group the stream belongs to (the first one), null when none
	 */
	public String getAdaptiveGroupName()
	{
		List<String> groups = getAdaptiveGroupItems();
		// Only the first group is used when the stream is in several.
		return (groups == null || groups.isEmpty()) ? null : groups.get(0);
	}

	/**
	 * @return the session part of the segment names (the packetizer's, else one made for this publisher)
	 */
	public String getRandomSessionStr()
	{
		synchronized(lock)
		{
			if (randomSessionStr == null)
			{
				// Reuses the packetizer's session string so segment names match the packetizer's
				// own playlists. Otherwise it makes "w" followed by a random number.
				if (liveStreamPacketizerCupertino != null && liveStreamPacketizerCupertino.getRandomSessionStr() != null)
					randomSessionStr = liveStreamPacketizerCupertino.getRandomSessionStr();
				else
					randomSessionStr = "w" + Math.abs(new Random().nextInt());
			}
			return randomSessionStr;
		}
	}

	public boolean isRendition(int rendition)
	{
		return (renditions & rendition) != 0;
	}

	public int getRenditions()
	{
		return renditions;
	}

	public void setRenditions(int renditions)
	{
		this.renditions = renditions;
	}

	protected int renditionIndexToRendition(int playlistIndex)
	{
		// Example: index 2 gives 4 (video only).
		return 1 << playlistIndex;
	}

	protected int renditionToPacketizerRendition(int rendition)
	{
		// Examples: 1 gives 0 (multiplexed), 2 gives 1 (audio) and 4 gives 2 (video).
		return rendition >> 1;
	}

	protected int getMediaType()
	{
		return (liveStreamPacketizerCupertino instanceof CmafCupertinoPacketizerAdapter) ? MEDIA_TYPE_CMAF : MEDIA_TYPE_TS;
	}

	protected String getRenditionName(int rendition)
	{
		switch (rendition)
		{
		case RENDITION_AUDIOONLY:
			return "a";
		case RENDITION_VIDEOONLY:
			return "v";
		default:
			return "av";
		}
	}

	// ------------------------------------------------------------------------------------------------------------
	// IPushPublishHTTPOutputBuilder

	@Override
	public String getLiveStreamPacketizerName()
	{
		return DEFAULT_PACKETIZER_NAME;
	}

	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer)
	{
		ILiveStreamPacketizerCupertino packetizer = getLiveStreamPacketizerCupertino(liveStreamPacketizer);
		// Uses the packetizer's own lock when it has one, and this publisher's lock otherwise.
		return (packetizer != null && packetizer.getLock() != null) ? packetizer.getLock() : lock;
	}

	/**
	 * @return the newest segment id that all the media playlists have, -1 when one has none
	 */
	@Override
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer)
	{
		ILiveStreamPacketizerCupertino packetizer = getLiveStreamPacketizerCupertino(liveStreamPacketizer);
		if (packetizer == null)
			return -1;
		// Takes the minimum, so output waits until every rendition has the segment. For example,
		// audio at 12 and video at 11 gives 11. A rendition with no segment, or no playlists at
		// all, gives -1.
		int lastChunkId = Integer.MAX_VALUE;
		for (int playlistIndex : getMediaPlaylistIndexes())
		{
			int id = packetizer.getLastChunkId(renditionToPacketizerRendition(renditionIndexToRendition(playlistIndex)));
			if (id < 0)
				return -1;
			lastChunkId = Math.min(lastChunkId, id);
		}
		return lastChunkId == Integer.MAX_VALUE ? -1 : lastChunkId;
	}

	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer)
	{
		ILiveStreamPacketizerCupertino packetizer = getLiveStreamPacketizerCupertino(liveStreamPacketizer);
		if (packetizer != null && packetizer.getProperties() != null)
			chunkDurationTarget = packetizer.getProperties().getPropertyInt("cupertinoChunkDurationTarget", chunkDurationTarget);
		return chunkDurationTarget;
	}

	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
	{
		synchronized(lock)
		{
			// A new packetizer starts fresh naming, windows and headers. Expired segments and the
			// last master text are kept. The indexes are recomputed because the media type depends
			// on the packetizer.
			liveStreamPacketizerCupertino = getLiveStreamPacketizerCupertino(liveStreamPacketizer);
			randomSessionStr = null;
			headerSegments.clear();
			playlistWindows.clear();
			mediaPlaylistIndexes = computeMediaPlaylistIndexes();
		}
	}

	protected ILiveStreamPacketizerCupertino getLiveStreamPacketizerCupertino(ILiveStreamPacketizer liveStreamPacketizer)
	{
		return (liveStreamPacketizer instanceof ILiveStreamPacketizerCupertino) ? (ILiveStreamPacketizerCupertino)liveStreamPacketizer : null;
	}

	@Override
	public String getIngressDomain()
	{
		return hostname;
	}

	@Override
	public int getIngressPort()
	{
		return port;
	}

	@Override
	public boolean isIngressSecure()
	{
		return isSendSSL();
	}

	@Override
	public String getIngressPath()
	{
		return "/" + (dstStreamName == null ? "" : dstStreamName);
	}

	/**
	 * Collects the segments of each media playlist newer than the last one sent.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int lastSentChunkId)
	{
		ILiveStreamPacketizerCupertino packetizer = getLiveStreamPacketizerCupertino(liveStreamPacketizer);
		if (packetizer == null)
			return null;
		int lastChunkId = getLastChunkId(liveStreamPacketizer);
		if (lastChunkId < 0)
			return null;

		PushPublishHTTPOutputItem item = new PushPublishHTTPOutputItem(new String[PLAYLIST_COUNT]);
		item.liveStreamPacketizer = liveStreamPacketizer;
		for (int playlistIndex : getMediaPlaylistIndexes())
		{
			int packetizerRendition = renditionToPacketizerRendition(renditionIndexToRendition(playlistIndex));
			// Starts after the last sent id, or at the packetizer's oldest id if that is later.
			// For example, oldest 5, last sent 7 and lastChunkId 10 gives 8, 9 and 10. A last sent
			// id of -1 starts at the oldest.
			int firstChunkId = Math.max(packetizer.getFirstChunkId(packetizerRendition), lastSentChunkId + 1);
			for (long id = firstChunkId; id <= lastChunkId; id++)
			{
				IMediaSegment segment = packetizer.getChunkById(packetizerRendition, id);
				// Ids the packetizer no longer holds are skipped.
				if (segment != null)
					item.chunks.add(new SegmentChunk(playlistIndex, id, segment));
			}
			if (pushPublishHTTPPlayListDebug)
				item.chunkLists[playlistIndex] = getMediaPlaylistStr(playlistIndex);
		}
		// Null when no rendition has a new segment.
		return item.chunks.isEmpty() ? null : item;
	}

	/**
	 * Sends the segments of the output, then the media playlists they changed and the master playlist (when it
	 * changed), and deletes the segments that left the playlists.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem item, HTTPByteWriter httpWriter, int maxRetries)
	{
		synchronized(lock)
		{
			List<Integer> changed = new ArrayList<Integer>();
			for (PushPublishHTTPOutputItemChunk itemChunk : item.chunks)
			{
				if (!(itemChunk instanceof SegmentChunk))
					continue;
				SegmentChunk segmentChunk = (SegmentChunk)itemChunk;
				// sendSegment returns false for an id already in the window and for a failed send.
				// Such a segment does not mark its playlist as changed.
				if (sendSegment(segmentChunk) && !changed.contains(Integer.valueOf(segmentChunk.renditionIndex)))
					changed.add(Integer.valueOf(segmentChunk.renditionIndex));
			}

			Map<Integer, PlaylistModel> sentPlaylists = new TreeMap<Integer, PlaylistModel>();
			for (int playlistIndex : getMediaPlaylistIndexes())
			{
				TreeMap<Long, Segment> window = playlistWindows.get(Integer.valueOf(playlistIndex));
				if (window == null || window.size() < minNumToSend)
					continue;
				PlaylistModel playlist = buildMediaPlaylist(playlistIndex, window);
				if (playlist == null)
					continue;
				// Every built playlist goes into the master, but only playlists that gained a
				// segment are sent.
				if (changed.contains(Integer.valueOf(playlistIndex)) && sendMediaPlaylist(playlist) <= 0)
					logWarn("sendOutput", "media playlist not sent: " + playlist.getUri());
				sentPlaylists.put(Integer.valueOf(playlistIndex), playlist);
			}

			if (!sentPlaylists.isEmpty())
				sendMasterPlaylists(sentPlaylists);

			// Deletion comes after the playlists are sent, so the destination's playlists no
			// longer list the deleted segments.
			for (int playlistIndex : changed)
				deleteExpiredSegments(playlistIndex);

			// Marks activity so the cross-session playlist map stays valid for its timeout.
			if (playlistMap != null)
				playlistMap.lastUpdate = System.currentTimeMillis();
		}
	}

	// ------------------------------------------------------------------------------------------------------------
	// playlists

	/**
	 * @return the media playlists (template models without segments) by playlist index made from the base playlist
	 * index of a configured rendition
	 */
	protected Map<Integer, PlaylistModel> getMediaPlaylists(int basePlaylistIndex, PlaylistModel basePlaylist, HTTPStreamerApplicationContextCupertinoStreamer appContext, int mediaType) throws URISyntaxException
	{
		Map<Integer, PlaylistModel> ret = new HashMap<Integer, PlaylistModel>();
		// The base class gives one playlist per configured rendition at its base index. Overrides
		// may return several indexes.
		PlaylistModel playlist = prepareMediaPlaylist(basePlaylist, appContext, mediaType, basePlaylistIndex, renditionIndexToRendition(basePlaylistIndex));
		if (playlist != null)
			ret.put(Integer.valueOf(basePlaylistIndex), playlist);
		return ret;
	}

	/**
	 * @return an empty media playlist of the rendition, published as chunklist_&lt;rendition&gt;.m3u8
	 */
	protected PlaylistModel prepareMediaPlaylist(PlaylistModel basePlaylist, HTTPStreamerApplicationContextCupertinoStreamer appContext, int mediaType, int playlistIndex, int rendition) throws URISyntaxException
	{
		MediaPlaylist playlist = new MediaPlaylist();
		// CMAF starts at version 6 and TS at 3. The version is raised to the app context's
		// configured version when that is higher.
		int version = (mediaType == MEDIA_TYPE_CMAF ? 6 : 3);
		if (appContext != null && appContext.getExtXVersion() > version)
			version = appContext.getExtXVersion();
		playlist.setVersion(version);
		// Milliseconds rounded up to whole seconds: 10000 gives 10, 9500 gives 10 and 10001 gives
		// 11.
		playlist.setTargetDuration((chunkDurationTarget + 999) / 1000);
		// Example: the video-only rendition gives chunklist_v.m3u8.
		playlist.setUri(new URI("chunklist_" + getRenditionName(rendition) + ".m3u8"));
		return playlist;
	}

	protected void addPlaylistToMasterPlaylist(int playlistIndex, HTTPStreamerApplicationContextCupertinoStreamer appContext, PlaylistModel masterPlaylist, PlaylistModel playlist)
	{
		TagModel tag = createStreamInfTag(playlistIndex, appContext, liveStreamPacketizerCupertino);
		if (tag == null)
			return;
		// Only a StreamInfTag carries the playlist URI line. A tag of another type from an
		// override is added as it is.
		if (tag instanceof StreamInfTag)
			((StreamInfTag)tag).setUri(String.valueOf(playlist.getUri()));
		masterPlaylist.addTag(tag);
	}

	/**
	 * Adds the audio rendition of the playlist to the master playlist (EXT-X-MEDIA of the audio group).
	 */
	protected void addAudioMediaTag(PlaylistModel masterPlaylist, PlaylistModel playlist)
	{
		masterPlaylist.addTag(new TagModel("EXT-X-MEDIA").setAttribute("TYPE", "AUDIO", false).setAttribute("GROUP-ID", AUDIO_GROUP_ID, true).setAttribute("NAME", AUDIO_GROUP_ID, true).setAttribute("DEFAULT", "YES", false).setAttribute("AUTOSELECT", "YES", false).setAttribute("URI", String.valueOf(playlist.getUri()), true));
	}

	/**
	 * @return the EXT-X-STREAM-INF of a playlist: bandwidth, codecs and resolution from the packetizer
	 */
	protected TagModel createStreamInfTag(int playlistIndex, HTTPStreamerApplicationContextCupertinoStreamer appContext, ILiveStreamPacketizerCupertino lspc)
	{
		StreamInfTag tag = new StreamInfTag();
		int rendition = renditionIndexToRendition(playlistIndex);
		long bandwidth = 0;
		String codecs = null;
		String resolution = null;
		if (lspc != null)
		{
			int packetizerRendition = renditionToPacketizerRendition(rendition);
			// The audio-only rendition uses the audio bitrate peak; the others use the total peak.
			bandwidth = (rendition == RENDITION_AUDIOONLY ? lspc.getCalculatedAudioBitratePeak() : lspc.getCalculatedBitratePeak());
			codecs = lspc.getCodecsStr(packetizerRendition);
			if (rendition != RENDITION_AUDIOONLY)
				resolution = lspc.getResolutionStr();
		}
		if (bandwidth <= 0 && appContext != null)
			bandwidth = (rendition == RENDITION_AUDIOONLY ? appContext.getDefaultAudioBitrate() : appContext.getDefaultVideoBitrate() + appContext.getDefaultAudioBitrate());
		// Clamped to at least 1, so BANDWIDTH is always positive.
		tag.setAttribute("BANDWIDTH", String.valueOf(Math.max(bandwidth, 1)), false);
		if (codecs != null && codecs.length() > 0)
			tag.setAttribute("CODECS", codecs, true);
		if (resolution != null && resolution.length() > 0)
			tag.setAttribute("RESOLUTION", resolution, false);
		// Points video-carrying variants at the audio group, but only for CMAF with the
		// audio-and-video rendition configured.
		if (isRendition(RENDITION_AUDIOVIDEO) && getMediaType() == MEDIA_TYPE_CMAF && rendition != RENDITION_AUDIOONLY)
			tag.setAttribute("AUDIO", AUDIO_GROUP_ID, true);
		return tag;
	}

	/**
	 * @return the initialization segment of a playlist (sent and referenced by EXT-X-MAP), null when it has none
	 */
	protected MediaSegmentModel getHeaderSegment(int playlistIndex) throws URISyntaxException
	{
		// The base class has no header segment, so sendHeaderSegment records null and playlists
		// get no EXT-X-MAP.
		return null;
	}

	protected MediaSegmentModel createMediaSegmentModel()
	{
		return new MediaSegmentModel();
	}

	/**
	 * @return the packetizer's playlist of a playlist index with its templates filled in
	 */
	protected String getMediaPlaylistStr(int playlistIndex)
	{
		if (liveStreamPacketizerCupertino == null)
			return "";
		int rendition = renditionIndexToRendition(playlistIndex);
		String playlist = null;
		switch (rendition)
		{
		case RENDITION_AUDIOONLY:
			playlist = liveStreamPacketizerCupertino.getPlaylistAudioStr();
			break;
		case RENDITION_VIDEOONLY:
			playlist = liveStreamPacketizerCupertino.getPlaylistVideoStr();
			break;
		default:
			playlist = liveStreamPacketizerCupertino.getPlaylistStr();
			break;
		}
		if (playlist == null)
			return "";
		// Fills the packetizer's playlist template with the app, instance, stream, rendition and
		// session values.
		return cupertinoTemplateStringReplacer.makePlaylistSubstitutions(playlist, determinePlaylistSubstitutes(rendition), true);
	}

	protected CupertinoTemplateSubstitutes determinePlaylistSubstitutes(int rendition)
	{
		CupertinoTemplateSubstitutes substitutes = new CupertinoTemplateSubstitutes();
		if (appInstance != null)
		{
			substitutes.appName = appInstance.getApplication().getName();
			substitutes.appInstName = appInstance.getName();
		}
		substitutes.streamName = (srcStreamName == null ? "" : srcStreamName);
		substitutes.rendition = getRenditionName(rendition);
		substitutes.sessionId = getRandomSessionStr();
		return substitutes;
	}

	protected String getSegmentName(int playlistIndex, long chunkId)
	{
		// Example: playlist index 0, chunk 42, TS gives media_av_42.ts.
		String extension = (getMediaType() == MEDIA_TYPE_CMAF ? ".m4s" : ".ts");
		return "media_" + getRenditionName(renditionIndexToRendition(playlistIndex)) + "_" + chunkId + extension;
	}

	protected HTTPStreamerApplicationContextCupertinoStreamer getCupertinoApplicationContext()
	{
		if (appInstance == null)
			return null;
		Object context = appInstance.getHTTPStreamerApplicationContext(HTTP_STREAMER_NAME, false);
		// Null when the application has no Cupertino streamer context; callers then use packetizer
		// values or built-in versions.
		return (context instanceof HTTPStreamerApplicationContextCupertinoStreamer) ? (HTTPStreamerApplicationContextCupertinoStreamer)context : null;
	}

	// ------------------------------------------------------------------------------------------------------------

	private final List<Integer> getMediaPlaylistIndexes()
	{
		synchronized(lock)
		{
			// Computed lazily; an empty result is recomputed on every call. A copy is returned so
			// callers can iterate it without the lock.
			if (mediaPlaylistIndexes.isEmpty())
				mediaPlaylistIndexes = computeMediaPlaylistIndexes();
			return new ArrayList<Integer>(mediaPlaylistIndexes);
		}
	}

	private final List<Integer> computeMediaPlaylistIndexes()
	{
		List<Integer> indexes = new ArrayList<Integer>();
		// The keys come out in ascending order because the models are in a TreeMap.
		for (Map.Entry<Integer, PlaylistModel> entry : getMediaPlaylistModels().entrySet())
			indexes.add(entry.getKey());
		return indexes;
	}

	private final Map<Integer, PlaylistModel> getMediaPlaylistModels()
	{
		// New models are made on each call, so buildMediaPlaylist can add segments and tags to one
		// without affecting later builds.
		Map<Integer, PlaylistModel> playlists = new TreeMap<Integer, PlaylistModel>();
		HTTPStreamerApplicationContextCupertinoStreamer appContext = getCupertinoApplicationContext();
		for (int basePlaylistIndex = 0; basePlaylistIndex < PLAYLIST_COUNT; basePlaylistIndex++)
		{
			// Skips renditions not set in the renditions flags.
			if (!isRendition(renditionIndexToRendition(basePlaylistIndex)))
				continue;
			try
			{
				Map<Integer, PlaylistModel> made = getMediaPlaylists(basePlaylistIndex, null, appContext, getMediaType());
				if (made != null)
					playlists.putAll(made);
			}
			catch (URISyntaxException e)
			{
				logError("getMediaPlaylists", e);
			}
		}
		return playlists;
	}

	private final boolean sendSegment(SegmentChunk segmentChunk)
	{
		Integer playlistIndex = Integer.valueOf(segmentChunk.renditionIndex);
		TreeMap<Long, Segment> window = playlistWindows.get(playlistIndex);
		if (window == null)
		{
			window = new TreeMap<Long, Segment>();
			playlistWindows.put(playlistIndex, window);
		}
		// An id that is already in the window is neither resent nor counted.
		if (window.containsKey(Long.valueOf(segmentChunk.chunkId)))
			return false;

		// The rendition's header segment must be sent first. If it fails, this segment is not
		// sent.
		if (!sendHeaderSegment(segmentChunk.renditionIndex))
			return false;

		IMediaSegment mediaSegment = (IMediaSegment)segmentChunk.chunk;
		Segment segment = new Segment(segmentChunk.chunkId);
		try
		{
			segment.setUri(new URI(getSegmentName(segmentChunk.renditionIndex, segmentChunk.chunkId)));
		}
		catch (URISyntaxException e)
		{
			logError("sendSegment", e);
			return false;
		}
		// The duration is the target duration, not the segment's measured length.
		segment.setDuration(chunkDurationTarget / 1000.0);
		segment.setFragmentList(mediaSegment.getFragments());
		segment.setChunkInfoCupertino(mediaSegment);
		updateMediaSegmentPlaybackURI(segment);

		messagesAttempted++;
		int bytes = sendMediaSegment(segment);
		// On failure, the segment is counted as failed, the publisher is marked not connected, and
		// the window is left unchanged.
		if (bytes <= 0)
		{
			messagesFailed++;
			connected = false;
			logWarn("sendSegment", "segment not sent: " + segment.getUri());
			return false;
		}
		connected = true;
		incrementMessagesOut(bytes);

		window.put(Long.valueOf(segmentChunk.chunkId), segment);
		// Caps the window at the playlist count. For example, with a count of 3 and window 1 to 3,
		// adding 4 moves 1 to the expired list.
		while (window.size() > getPlaylistCount())
		{
			Segment expired = window.remove(window.firstKey());
			LinkedList<MediaSegmentModel> expiredList = expiredSegments.get(playlistIndex);
			if (expiredList == null)
			{
				expiredList = new LinkedList<MediaSegmentModel>();
				expiredSegments.put(playlistIndex, expiredList);
			}
			expiredList.add(expired);
		}
		return true;
	}

	private final boolean sendHeaderSegment(int playlistIndex)
	{
		// A stored key, even with a null header, means the header step is done for this playlist.
		if (headerSegments.containsKey(Integer.valueOf(playlistIndex)))
			return true;
		MediaSegmentModel header = null;
		try
		{
			header = getHeaderSegment(playlistIndex);
		}
		catch (URISyntaxException e)
		{
			logError("sendHeaderSegment", e);
			return false;
		}
		if (header != null && sendMediaSegment(header) <= 0)
		{
			logWarn("sendHeaderSegment", "header segment not sent: " + header.getUri());
			return false;
		}
		// Stored even when null, so getHeaderSegment is not called again for this playlist.
		headerSegments.put(Integer.valueOf(playlistIndex), header);
		return true;
	}

	private final PlaylistModel buildMediaPlaylist(int playlistIndex, TreeMap<Long, Segment> window)
	{
		// A fresh template, so segments from earlier builds are not carried over.
		PlaylistModel template = getMediaPlaylistModels().get(Integer.valueOf(playlistIndex));
		if (!(template instanceof MediaPlaylist))
			return null;
		MediaPlaylist playlist = (MediaPlaylist)template;
		MediaSegmentModel header = headerSegments.get(Integer.valueOf(playlistIndex));
		// Adds EXT-X-MAP only when a header segment with a URI was sent.
		if (header != null && header.getUri() != null)
			playlist.addTag(new TagModel(MediaPlaylist.TAG_MAP).setAttribute("URI", header.getUri().toString(), true));
		for (Segment segment : window.values())
			playlist.addSegment(segment);
		updateMediaPlaylistPlaybackURI(playlist);
		return playlist;
	}

	private final void sendMasterPlaylists(Map<Integer, PlaylistModel> mediaPlaylists)
	{
		HTTPStreamerApplicationContextCupertinoStreamer appContext = getCupertinoApplicationContext();
		PlaylistModel master = new PlaylistModel();
		int version = 3;
		// The master uses the highest version among the media playlists, and at least 3.
		for (PlaylistModel playlist : mediaPlaylists.values())
			version = Math.max(version, playlist.getVersion());
		master.setVersion(version);
		try
		{
			master.setUri(new URI(MASTER_PLAYLIST_NAME));
		}
		catch (URISyntaxException e)
		{
			logError("sendMasterPlaylists", e);
			return;
		}
		for (Map.Entry<Integer, PlaylistModel> entry : mediaPlaylists.entrySet())
			addPlaylistToMasterPlaylist(entry.getKey().intValue(), appContext, master, entry.getValue());
		updateMasterPlaylistPlaybackURI(master);

		String masterStr = master.getManifest();
		// Unchanged text is not resent. lastMasterPlaylist is updated only after a successful
		// send, so a failed master is tried again at the next output.
		if (masterStr.equals(lastMasterPlaylist))
			return;
		if (sendMasterPlaylist(master) <= 0)
		{
			logWarn("sendMasterPlaylists", "master playlist not sent: " + master.getUri());
			return;
		}
		lastMasterPlaylist = masterStr;
		// The master model is kept in the cross-session map, along with the playlists.
		if (playlistMap != null)
			playlistMap.manifest = master;

		String groupName = getAdaptiveGroupName();
		// The group master is considered only after the instance's own master has been sent.
		if (groupName != null && updateGroupMasterPlaylistPlaybackURI(groupName, master))
			sendGroupMasterPlaylist(groupName, master);
	}

	private final void deleteExpiredSegments(int playlistIndex)
	{
		LinkedList<MediaSegmentModel> expiredList = expiredSegments.get(Integer.valueOf(playlistIndex));
		if (expiredList == null)
			return;
		// Keeps the newest minNumToDelete expired segments. For example, 3 expired with a minimum
		// of 1 deletes the two oldest. Delete results are not checked.
		while (expiredList.size() > minNumToDelete)
			deleteMediaSegment(expiredList.removeFirst());
	}
}
