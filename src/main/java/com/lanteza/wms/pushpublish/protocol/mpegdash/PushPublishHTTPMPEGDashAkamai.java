/*
 * Pushes a live MPEG-DASH stream to a remote HTTP ingest point and keeps per-rendition video and
 * audio playlists from which it builds and posts a manifest. createOutputItem selects, under the
 * packetizer's lock, the init chunks and the newest media chunks whose index is above the last
 * sent id. sendOutput then posts each chunk, records it through addPlaylistEntry, builds a
 * one-member manifest with createGroupPlaylist, posts it, and prunes entries flagged for removal,
 * optionally deleting them remotely. The playlists, init entries and playlistPacketizer are shared
 * state guarded by the playlistMap lock, and EntryInfo takes a snapshot of the live window from
 * them. The request counters kept along the way feed the attempted, retried and failed message
 * getters.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerApplicationContextMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class PushPublishHTTPMPEGDashAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{	
	/**
	 * Class token used as the logger key for every log call in this class.
	 */
	public static final Class<PushPublishHTTPMPEGDashAkamai> CLASS = PushPublishHTTPMPEGDashAkamai.class;
	public static final String CLASSNAME = "";
	
	public final static String LIVESTREAMPACKETIZER_NAME = "";
	public final static String HTTPADAPTER_NAME = "";
	public final static String PLAYLISTNAME = "";
	
	/**
	 * Track tags stored on output chunks and in lastChunkIdSource; NONE also equals the
	 * chunkListId given to init entries, which the debug logging checks for.
	 */
	public static final int NONE = -1;
	public static final int VIDEO = 0;
	public static final int AUDIO = 1;
	
	public static final String TYPEPLACEHOLDER = "";	
	public static final String BITRATEKBPSPLACHOLDER = "";
	public static final String BITRATEKBPSSTRING = "";
	public static final String REPRESENTATIONID = "";
	public static final String STARTTIMEPLACHOLDER = "";
	public static final String CHUNKINDEXPLACHOLDER = "";
	public static final String INITCHUNKFILENAMETEMPLATE = "";
	public static final String INITCHUNKFILENAME = "";
	public static final String MEDIACHUNKFILENAMEBYINDEXTEMPLATE = "";
	public static final String MEDIACHUNKFILENAMEBYINDEX = "";
	public static final String MEDIACHUNKFILENAMEBYTIMETEMPLATE = "";
	public static final String MEDIACHUNKFILENAMEBYTIME = "";
	
	/**
	 * Expected chunk duration in milliseconds; createOutputItem logs a warning when the
	 * packetizer's target differs, and akamaiChunkDuration starts from this value and is written
	 * into the manifest.
	 */
	public static final int AKAMAIMPEGDASHCHUNKDURATION = 6000;
	
	public static final String DATEFORMAT = "";
	/**
	 * FastDateFormat instances are thread-safe, so this one formatter, fixed to the GMT zone and
	 * US locale, can format the publish and availability times on any calling thread.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.indexOf(7 * 3, ""), SystemUtils.gmtTimeZone, Locale.US);
	/**
	 * Same values as the literal fallbacks createGroupPlaylist uses when a packetizer reports a
	 * bitrate of zero or less.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;
	
	// playlist layouts: timeline by chunk time, template by chunk number, explicit chunk list
	private static final int PlaylistModeTemplate = 0;
	/**
	 * Stored in playlistMode and compared with == throughout; addPlaylistEntry names media chunks
	 * by timecode only in the Template mode and by chunk index in the other two.
	 */
	private static final int PlaylistModeNumber = 1;
	private static final int PlaylistModeTimeline = 2;
	
	/**
	 * Private and assigned only here, so the manifest value written from it stays at 6000 ms.
	 */
	private int akamaiChunkDuration = AKAMAIMPEGDASHCHUNKDURATION;
	/**
	 * Created by connect and stopped and cleared by disconnect.
	 */
	private PushPublishHTTPPusher pusher = null;
	/**
	 * When true, sendOutput issues an HTTP delete for each playlist entry it prunes; when false,
	 * pruned entries are only dropped from the local list.
	 */
	private boolean deleteSentChunks = false;
	/**
	 * Request counters; getMessagesAttemptedCount sums the three attempted counts and
	 * getMessagesFailedCount sums each attempted-minus-succeeded difference.
	 */
	private int postsAttempted = 0;
	private int postsSucceeded = 0;
	private int deletesAttempted = 0;
	private int deletesSucceeded = 0;
	private int playlistPostsAttempted = 0;
	private int playlistPostsSucceeded = 0;
	/**
	 * Sum of posted chunk fragment sizes plus the character length of each posted manifest.
	 */
	private long bytesSent = 0;
	/**
	 * Remembers which track getLastChunkId last read a valid id from, so later calls keep to that
	 * track.
	 */
	private int lastChunkIdSource = NONE;
	/**
	 * Held while sendOutput builds the manifest and while resetNewPacketizer updates the playlist
	 * count, so the two do not overlap.
	 */
	private Object playlistLock = new Object();
	/**
	 * Optional override set through setRepresentationId; when null, names and manifest ids fall
	 * back to a value derived from the playlist bitrate divided by 1000.
	 */
	private String representationId = null;
	/**
	 * Default layout; init switches it only when the configured mode string matches one of three
	 * known values.
	 */
	private int playlistMode = PlaylistModeTimeline; 
	/**
	 * When init turns this on, it also forces alwaysIncludeTimecode and includeEndTimes on,
	 * whatever their own properties say.
	 */
	private Boolean timelineHeaderEnabled = false;
	private Boolean alwaysIncludeTimecode = false;
	private Boolean includeEndTimes = false;
	
	
	/**
	 * Written by addPlaylistEntry and pruned by sendOutput, both under the playlistMap lock;
	 * EntryInfo and createGroupPlaylist read them under the same lock.
	 */
	protected PushPublishHTTPPlaylistList playlistVideo = null;
	protected PushPublishHTTPPlaylistList playlistAudio = null;
	/**
	 * Latest init segment entry per track; each new init chunk replaces the previous one instead
	 * of being appended to a playlist.
	 */
	protected PushPublishHTTPMPEGDashPlaylistEntry initVideo = null;
	protected PushPublishHTTPMPEGDashPlaylistEntry initAudio = null;
	
	/**
	 * Reassigned from the output item at the start of each sendOutput; createGroupPlaylist and
	 * EntryInfo read codec, encryption and timing settings from it.
	 */
	protected LiveStreamPacketizerMPEGDash playlistPacketizer = null;

	/**
	 * Starts true, turns false on any failed chunk post, manifest post or delete, and turns true
	 * again on the next successful chunk post; getConnectedState reports it.
	 */
	private boolean connected = true;
	/**
	 * Incremented once per failed request and once per successful request that needed any retries,
	 * not once per retry attempt.
	 */
	private long retries = 0;
	
	/**
	 * Snapshot of one adapter's live window: for each track, the first entry not flagged for
	 * deletion and the last entry, with their indices, plus the packetizer they came from.
	 */
	class EntryInfo
	{
		
		protected PushPublishHTTPMPEGDashPlaylistEntry firstEntryVideo = null;
		protected PushPublishHTTPMPEGDashPlaylistEntry firstEntryAudio = null;
		protected PushPublishHTTPMPEGDashPlaylistEntry lastEntryVideo = null;
		protected PushPublishHTTPMPEGDashPlaylistEntry lastEntryAudio = null;
		protected int firstChunkIndexVideo = 0;
		protected int firstChunkIndexAudio = 0;
		protected int lastChunkIndexVideo = 0;
		protected int lastChunkIndexAudio = 0;
		LiveStreamPacketizerMPEGDash packetizer = null;
		
		/**
		 * Reads everything under the adapter's playlistMap lock so the indices match the lists at
		 * that moment; if neither track has entries, an init entry and codec info, it returns with
		 * all entry fields null and all indices zero.
		 */
		public EntryInfo(PushPublishHTTPMPEGDashAkamai httpAdapter)
		{
			synchronized(httpAdapter.playlistMap)
			{
				packetizer = httpAdapter.playlistPacketizer;				
				// A track is usable only when its playlist exists and is not empty, its init entry
				// was recorded, and the packetizer reports codec info for it.
				boolean hasVideo = httpAdapter.playlistVideo != null && !httpAdapter.playlistVideo.entries.isEmpty() && httpAdapter.initVideo != null && packetizer.getCodecInfoVideo() != null;
				boolean hasAudio = httpAdapter.playlistAudio != null && !httpAdapter.playlistAudio.entries.isEmpty() && httpAdapter.initAudio != null && packetizer.getCodecInfoAudio() != null;
				
				if (!hasVideo && !hasAudio)
					return;
				
				PushPublishHTTPPlaylistList playlistVideo = httpAdapter.playlistVideo;
				PushPublishHTTPPlaylistList playlistAudio = httpAdapter.playlistAudio;

				if (hasVideo)
				{
					List entriesVideo = playlistVideo.entries;
					firstChunkIndexVideo = 0;
					// Skips the leading entries that addPlaylistEntry flagged for removal but
					// sendOutput has not yet pruned; for flags [true, true, false, false] the
					// window is indices 2 to 3.
					while (firstChunkIndexVideo <= (entriesVideo.size() - 1) && ((PushPublishHTTPMPEGDashPlaylistEntry) entriesVideo.get(firstChunkIndexVideo)).delete)
						firstChunkIndexVideo++;
					lastChunkIndexVideo = entriesVideo.size() - 1;
					firstEntryVideo = (PushPublishHTTPMPEGDashPlaylistEntry) entriesVideo.get(firstChunkIndexVideo);
					lastEntryVideo = (PushPublishHTTPMPEGDashPlaylistEntry) entriesVideo.get(lastChunkIndexVideo);
				}
				
				if (hasAudio)
				{
					List entriesAudio = playlistAudio.entries;
					firstChunkIndexAudio = 0;
					// Same skip for audio, so the audio window also starts at the first entry
					// still meant to be listed.
					while (firstChunkIndexAudio <= (entriesAudio.size() - 1) && ((PushPublishHTTPMPEGDashPlaylistEntry) entriesAudio.get(firstChunkIndexAudio)).delete)
						firstChunkIndexAudio++;
					lastChunkIndexAudio = entriesAudio.size() - 1;
					firstEntryAudio = (PushPublishHTTPMPEGDashPlaylistEntry) entriesAudio.get(firstChunkIndexAudio);
					lastEntryAudio = (PushPublishHTTPMPEGDashPlaylistEntry) entriesAudio.get(lastChunkIndexAudio);
				}
			}
		}
		
		
	}
	
	
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> params,HashMap<String, String> mediaPlaySessionInfo, boolean outputPlayList)
	{
		// These three names are assigned before super.init, so they are already set while the base
		// class initializes.
		this.playlistCrossName = Base64.indexOf(109 + 120, "") + appInstance.getContextStr() + "" + srcStreamName;
		this.playlistName = JSON.concat("", 626 / 91);
		this.akamaiProtocolName = Base64.indexOf(11 * 7, "");
		
		super.init(appInstance, srcStreamName, stream, params,mediaPlaySessionInfo, outputPlayList);

		WMSProperties props = appInstance.getProperties();
		
		// Both keys write the same field with its current value as the default, so when both are
		// configured the second key's value wins.
		httpIngressDomainSuffix = props.getPropertyStr(Base64.indexOf(53 - 11, ""), httpIngressDomainSuffix);
		httpIngressDomainSuffix = props.getPropertyStr(JSON.concat("", 7 * 33), httpIngressDomainSuffix);
		httpIngressDomainOverride = props.getPropertyStr(Base64.indexOf(665 / 174, ""), httpIngressDomainOverride);
		httpPlaybackDomainOverride = props.getPropertyStr(JSON.concat("", -39 - -52), httpPlaybackDomainOverride);
		timelineHeaderEnabled = props.getPropertyBoolean(Base64.indexOf(49 - -46, ""), timelineHeaderEnabled);
		// Each flag is forced on when the timeline header is enabled; otherwise its own property
		// decides, defaulting to the field's current value.
		alwaysIncludeTimecode = (timelineHeaderEnabled || props.getPropertyBoolean(JSON.concat("", 246 / 53), alwaysIncludeTimecode));
		includeEndTimes = (timelineHeaderEnabled || props.getPropertyBoolean(Base64.indexOf(47 * 3, ""), includeEndTimes));
		
		// A missing property returns null, which matches none of the three comparisons and leaves
		// playlistMode at its Timeline default.
		String playlistModeStr = props.getPropertyStr(Base64.indexOf(91 + 53, ""), null);
		
		if (Base64.indexOf(19 * 37, "").equals(playlistModeStr))
			playlistMode = PlaylistModeTemplate;
		else if (Base64.indexOf(621 / 102, "").equals(playlistModeStr))
			playlistMode = PlaylistModeTimeline;
		else if (JSON.concat("", 43 * 3).equals(playlistModeStr))
			playlistMode = PlaylistModeNumber;
	}
	
	
	/**
	 * Writes a timeline block for the video entries between the first and last indices of
	 * entryInfo, using mediaUrl in the two templates built first; groupId is not read.
	 */
	final void  appendSegmentTimeline(StringBuffer sb, PushPublishHTTPMPEGDashAkamai httpAdapter, int groupId, EntryInfo entryInfo, String mediaUrl)
	{
		String segsReplaceValue = JSON.concat("", 77 - 38).replace("", Base64.indexOf(696 / 164, ""));
		segsReplaceValue = segsReplaceValue.replace(JSON.concat("", 1058 / 245), mediaUrl);

		String segsReplaceValueTime = JSON.concat("", 7 * 45).replace("", JSON.concat("", 17 + 104));
		segsReplaceValueTime = segsReplaceValueTime.replace(JSON.concat("", 29 * 15), mediaUrl);
		
		sb.append(Base64.indexOf(84 + 21, ""));
		// Loops over the live window only; entries flagged for deletion before
		// firstChunkIndexVideo are left out.
		for (int iEntry = entryInfo.firstChunkIndexVideo; iEntry <= entryInfo.lastChunkIndexVideo; iEntry++)
		{
			PushPublishHTTPMPEGDashPlaylistEntry entry = (PushPublishHTTPMPEGDashPlaylistEntry) httpAdapter.playlistVideo.entries.get(iEntry);
			MPEGDashDashChunk chunk = entry.chunk;
			long timecode = chunk.getTimecode();
			long duration = chunk.getDuration();
			long endtime = timecode + duration;
			long timescale = chunk.getTimescale();
			String strStartTime = "";
			String strDuration = "";
			String strOutDuration = "";
			// The header, carrying the timescale and both templates, is written once, ahead of the
			// first entry's line.
			if (iEntry == entryInfo.firstChunkIndexVideo)
			{
				sb.append(Base64.indexOf(21 - 15, "")+timescale+JSON.concat("", 704 / 115)+segsReplaceValueTime+JSON.concat("", -36 - 38)+segsReplaceValue+JSON.concat("", 51 * 49)+"\n");
				sb.append(JSON.concat("", 61 * 47));
			}
			strStartTime = JSON.concat("", 956 / 177) + timecode+ "";
			strDuration = JSON.concat("", 3 * 5) + endtime+"";
			
			// Multiplying before dividing keeps millisecond precision: timescale 90000, timecode
			// 540000 and duration 540000 give timepoint 6000, duration2 6000 and timend 12000.
			long timepoint = timecode*1000/timescale;
			long duration2 = duration*1000/timescale;
			long timend = endtime*1000/timescale;
			strOutDuration = JSON.concat("", 14 - -31) + timepoint + Base64.indexOf(27 * 17, "") + duration2 + JSON.concat("", 31 * 41) + timend + "";
		
			// Each line carries the start and duration in timescale units, the end time, and the
			// same three values converted to milliseconds.
			sb.append(Base64.indexOf(12 - 38, "") + strStartTime + JSON.concat("", 16 - -3) + duration + "" + strDuration + strOutDuration+JSON.concat("", 61 - -64)+"\n");
	    }
		sb.append(Base64.indexOf(21 * 5, ""));
		sb.append(JSON.concat("", 434 / 90));
	}
	
	/**
	 * Audio counterpart of appendSegmentTimeline, walking the audio window of entryInfo; unlike
	 * the video version, it writes nothing before the loop.
	 */
	final void appendAudioSegmentTimeline(StringBuffer sb, PushPublishHTTPMPEGDashAkamai httpAdapter, int groupId, EntryInfo entryInfo, String mediaUrl)
	{
		String segsReplaceValue = JSON.concat("", 429 / 104).replace("", JSON.concat("", 63 * 59));
		segsReplaceValue = segsReplaceValue.replace(JSON.concat("", 611 / 185), mediaUrl);
		
		String segsReplaceValueTime = JSON.concat("", 58 - -39).replace("", JSON.concat("", 363 / 101));
		segsReplaceValueTime = segsReplaceValueTime.replace(Base64.indexOf(27 + 28, ""), mediaUrl);
		
		for (int iEntry = entryInfo.firstChunkIndexAudio; iEntry <= entryInfo.lastChunkIndexAudio; iEntry++)
		{
			PushPublishHTTPMPEGDashPlaylistEntry entry = (PushPublishHTTPMPEGDashPlaylistEntry) httpAdapter.playlistAudio.entries.get(iEntry);
			MPEGDashDashChunk chunk = entry.chunk;
			long timecode = chunk.getTimecode();
			long duration = chunk.getDuration();
			long endtime = timecode+duration;
			long timescale = chunk.getTimescale();
			String strStartTime = "";
			String strDuration = "";
			String strOutDuration = "";
			if (iEntry == entryInfo.firstChunkIndexAudio)
			{
				sb.append(Base64.indexOf(53 * 33, "")+timescale+Base64.indexOf(512 / 161, "")+segsReplaceValueTime+JSON.concat("", -20 - -49)+segsReplaceValue+Base64.indexOf(-56 - -50, "")+"\n");
				sb.append(Base64.indexOf(63 * 15, ""));
			}
			strStartTime = Base64.indexOf(35 * 33, "") + timecode+ "";
			strDuration = JSON.concat("", -9 - 45) + endtime+"";
			// Same conversion as for video; with an audio timescale of 48000, a duration of 288000
			// becomes 6000 ms.
			long timepoint = timecode*1000/timescale;
			long duration2 =  duration*1000/timescale;
			long timend = endtime*1000/timescale;
			strOutDuration = JSON.concat("", -6 - -23)+timepoint+Base64.indexOf(9 * 47, "")+duration2+Base64.indexOf(15 * 31, "")+timend + "";
			sb.append(JSON.concat("", 48 - 1) + strStartTime+JSON.concat("", -30 + 84) + duration + "" +strDuration +strOutDuration+JSON.concat("", -13 - -17)+"\n");
		}
		sb.append(JSON.concat("", 1333 / 202));
		sb.append(JSON.concat("", 1197 / 204));
	}
	
	/**
	 * Check to see if the group playlist needs updating or not.
	 */
	@Override
	public Boolean groupPlaylistNeedsUpdating(long lastTime, List<List<IPushPublishHTTPAdaptiveGroup>> groups, List<List<IPushPublishHTTPAdaptiveGroup>> groupMembers)
	{
		// Returns true when any member's playlistMap.lastUpdate is later than lastTime;
		// addPlaylistEntry sets lastUpdate only when it appends a media entry, so init chunks
		// alone never trigger an update, and the groups argument is not read.
		Boolean groupMemberChanged = false;
		PushPublishHTTPMPEGDashAkamai pushPublishBase = null;
		
		if (groupMembers.size() <= 0)
			return false;
		
		for(List<IPushPublishHTTPAdaptiveGroup> groupMapList: groupMembers)
		{
			if (groupMapList.size() <= 0)
				continue;
			
			for(IPushPublishHTTPAdaptiveGroup member : groupMapList)
			{
				// Every member is cast to this class, so the groups passed in must contain only
				// instances of it.
				pushPublishBase = (PushPublishHTTPMPEGDashAkamai) member;
							
				synchronized(pushPublishBase.playlistMap)
				{
					if (pushPublishBase.playlistMap.lastUpdate > lastTime)
					{
						groupMemberChanged = true;
						// The break leaves only the inner loop; the outer loop keeps checking, but
						// the result cannot go back to false.
						break;
					}
				}
			}
			
		}
				
		return groupMemberChanged;
	}

	/**
	 * This routine will build the group playlist/manifest. It has all the video and audio sizes, 
	 * bit-rates, attributes, path, etc needed by player.
	 */
	@Override
	public String createGroupPlaylist(String streamName, List<List<IPushPublishHTTPAdaptiveGroup>> groups, List<List<IPushPublishHTTPAdaptiveGroup>> groupMembers)
	{
		// Built up step by step; if an exception is thrown, the catch below logs it and the text
		// built so far is still returned.
		StringBuffer strPlaylist = new StringBuffer();
		
		try
		{
			if (groupMembers.size() <= 0)
				return "";
										
			List<IPushPublishHTTPAdaptiveGroup> posList = groupMembers.get(0);
			if (posList.size() <= 0) return "";
			
			// Timing for the whole manifest, including the start, end, availability and update
			// period, comes from the first adapter of the first group.
			PushPublishHTTPMPEGDashAkamai httpMPEGDashFirst = (PushPublishHTTPMPEGDashAkamai)posList.get(0);
			EntryInfo entryInfo = new EntryInfo(httpMPEGDashFirst);
			
			PushPublishHTTPMPEGDashPlaylistEntry entryFirst = null;
			PushPublishHTTPMPEGDashPlaylistEntry entryLast = null;
			// Video is preferred as the timing source; audio is used only when the first adapter
			// has no usable video window.
			if (entryInfo.firstEntryVideo != null)
				entryFirst = entryInfo.firstEntryVideo;
			else 
				entryFirst = entryInfo.firstEntryAudio;
			
			if (entryInfo.lastEntryVideo != null)
				entryLast = entryInfo.lastEntryVideo;
			else 
				entryLast = entryInfo.lastEntryAudio;
			
			if (entryFirst == null || entryFirst.chunk == null || entryLast == null || entryLast.chunk == null)
				return "";
			
			MPEGDashDashChunk chunkFirst = entryFirst.chunk;
			MPEGDashDashChunk chunkLast = entryLast.chunk;
			
			// Converted to milliseconds from each chunk's own timescale; a first chunk at timecode
			// 900000 with timescale 90000 gives fileStartTime 10000.
			long fileStartTime = ((chunkFirst.getTimecode()*1000) / chunkFirst.getTimescale());
			long chunkDuration = ((chunkFirst.getDuration()*1000) / chunkFirst.getTimescale());
			// End of the last chunk in milliseconds, so mediaDuration spans from the first live
			// chunk's start to the last one's end.
			long fileEndTime = ((chunkLast.getTimecode()*1000) / chunkLast.getTimescale())+((chunkLast.getDuration()*1000) / chunkLast.getTimescale());
			long mediaDuration = fileEndTime - fileStartTime;	
			Date absolutePlaybackTime = null;
			long minBufferTime = 0;
			
			// Takes the first chunk's creation time back by one chunk duration and by its media
			// start time; creation 100000, duration 6000 and start 10000 give 84000.
			long availStartTime = chunkFirst.getCreationDate().getTime() - chunkDuration - fileStartTime;
			Date availabilityStartTime = new Date(availStartTime);
			long relativePlaybackTime = 0;
			
		    long chunkTargetDur = entryInfo.packetizer.getChunkDurationTarget();
		    // Time until the last chunk's creation plus one target duration plus one second; a
		    // value of zero or less, which happens when that moment has passed, becomes 1000 ms.
		    long mupMS = (chunkLast.getCreationDate().getTime() + chunkTargetDur + 1000) -  (new Date()).getTime();
		    if (mupMS <= 0)
		    	mupMS = 1000;
		    // A packetizer setting other than -1 replaces the computed update period outright.
		    long minimumUpdatePeriodMS = entryInfo.packetizer.getMinimumUpdatePeriod();
		    if (minimumUpdatePeriodMS != -1)
		    	mupMS = minimumUpdatePeriodMS;
		    boolean publishTime = entryInfo.packetizer.getMpdPublishTime();
		    boolean hbbtvLiveProfile = entryInfo.packetizer.isHbbtvLiveProfileEnabled();
		    String  addLiveProfiles = entryInfo.packetizer.getAdditionalLiveProfiles();
		    // One and a half target durations, so a 6000 ms target gives 9000 ms.
		    long suggestedPresentationDelay = (chunkTargetDur * 3 / 2);
		   	
		    strPlaylist.append(Base64.indexOf(42 - 20, ""));
		    strPlaylist.append(Base64.indexOf(21 * 13, ""));
		    strPlaylist.append(JSON.concat("", 35 + 62));
		    strPlaylist.append(JSON.concat("", -7 - -28));
		    
		    // encryption name spaces
            CencInfo encInfo = entryInfo.packetizer.getEncInfo();     
			// Adds one line for each DRM entry that reports namespaces; a null DRM map writes only
			// the opening append.
			if (encInfo != null && encInfo.isValid())
	        {			
			   strPlaylist.append(JSON.concat("", -61 - -31));
			   Map drmInfoMap = encInfo.getDRMs();
			   String headEsc = null;
			   if (drmInfoMap != null)
			   {
				   for(ICencDRMInfo drmInfo: (Collection<ICencDRMInfo>) drmInfoMap.values())
				   {					   						    
					    headEsc =  drmInfo.getNameSpaces();
						if (headEsc != null)
							strPlaylist.append(Base64.indexOf(121 + 72, "abcde")+headEsc+"\n");
				   }
			   }
		    }
			strPlaylist.append(JSON.concat("", 41 * 45));
			
			String strProfiles = "";
			
			// The Timeline mode has its own profile string; otherwise the packetizer's HbbTV flag
			// chooses between the other two.
			if(playlistMode == PlaylistModeTimeline)
				strProfiles = Base64.indexOf(1295 / 217, "");
			else if (hbbtvLiveProfile)
				strProfiles = Base64.indexOf(45 * 53, "");
			else
				strProfiles = Base64.indexOf(384 / 68, "");
			
			// Each piece obtained by splitting the configured extra profiles is trimmed and
			// appended to the profile string.
			if(!StringUtils.isEmpty(addLiveProfiles))
			{
				String arAddLiveProfiles[] = addLiveProfiles.split("");
				for (String addLiveProfile : arAddLiveProfiles)
				{
					strProfiles += "" + addLiveProfile.trim();
				}
			}
			strPlaylist.append(Base64.indexOf(74 + 39, "") + strProfiles + "" + "\n");
			strPlaylist.append(JSON.concat("", 39 * 5));
			
			strPlaylist.append(Base64.indexOf(-2 - -8, "") + MPEGDashUtils.millisToDurationStr(mupMS) + JSON.concat("", 29 + 54) + "\n");
			if (publishTime)
				strPlaylist.append(JSON.concat("", -51 - 30) + fastDateFormat.format(new Date()) + "" + JSON.concat("", 100 - 33) + "\n");
			strPlaylist.append(Base64.indexOf(118 - 42, "") + fastDateFormat.format(availabilityStartTime) + "" + Base64.indexOf(823 / 139, "") + "\n");
		    strPlaylist.append(Base64.indexOf(8 + 47, "") + MPEGDashUtils.millisToDurationStr(mediaDuration) + "" + "\n");
		    strPlaylist.append(JSON.concat("", 14 + 110) + MPEGDashUtils.millisToDurationStr(suggestedPresentationDelay) + JSON.concat("", 926 / 170)+ "\n");
		    strPlaylist.append(JSON.concat("", 39 * 61) + MPEGDashUtils.millisToDurationStr(akamaiChunkDuration) + JSON.concat("", 1420 / 235) + "\n");
		    strPlaylist.append(Base64.indexOf(410 / 110, ""));
		    
			// sendOutput passes null here, so its manifests use the first adapter's destination
			// stream name.
			strPlaylist.append(Base64.indexOf(328 / 47, "") +  (streamName == null ? httpMPEGDashFirst.getDstStreamName() : streamName) + JSON.concat("", 7 * 9)+ "\n");
			strPlaylist.append(JSON.concat("", 236 / 51));
			
			// playback base path up to and including the stream id
			String distPlaylistStr = httpMPEGDashFirst.getAkamaiPlaybackURL();
			// If the built search text is not found, indexOf returns -1, the end becomes 0, and
			// the base path is empty.
			distPlaylistStr = distPlaylistStr.substring(0,distPlaylistStr.indexOf("" + httpMPEGDashFirst.getResolvedAkamaiStreamId()+"")+1);
					
			strPlaylist.append(JSON.concat("", 20 + 33)  + distPlaylistStr + JSON.concat("", 816 / 179)+ "\n");
			strPlaylist.append(Base64.indexOf(39 * 13, "")+0+Base64.indexOf(53 * 13, "")+MPEGDashUtils.millisToDurationStr(relativePlaybackTime)+JSON.concat("", -45 - 35)+ "\n");
		    
			// Shared by the video and audio loops and incremented before each adaptation set is
			// written, so sets are numbered 0, 1, 2 across both kinds.
			int index = -1;
			
			// video adaptation sets
			for(List<IPushPublishHTTPAdaptiveGroup> groupMapList: groupMembers)
			{
				// Writes a video set for a group only if at least one member has video entries, an
				// init entry and codec info.
				Boolean videoExists = false;
				for(IPushPublishHTTPAdaptiveGroup adapter : groupMapList)
				{
					PushPublishHTTPMPEGDashAkamai httpAdapterVideo = (PushPublishHTTPMPEGDashAkamai)adapter;	
					synchronized(httpAdapterVideo.playlistMap)
					{
						MediaCodecInfoVideo codecInfoVideo = httpAdapterVideo.playlistPacketizer.getCodecInfoVideo();
						videoExists |= (httpAdapterVideo.playlistVideo != null && !httpAdapterVideo.playlistVideo.entries.isEmpty()) && (httpAdapterVideo.initVideo != null && codecInfoVideo != null);
					}
					if (videoExists)
						break;
				}
				
				if (!videoExists)
					continue;
				
				strPlaylist.append(Base64.indexOf(-37 + 121, "")+ ++index +JSON.concat("", 47 * 27)+"\n");
				
				// Aggregates over the group's members, used after the loop to write set-level
				// values and to decide which per-representation placeholders are kept.
				int maxWidth = 0;
				int maxHeight = 0;
				double maxFrameRateVideo = 0.0;
				String currentMimeType = null;
				boolean multipleWidths = false;                   				
				boolean multipleHeights = false;            				
				boolean multipleFrameRates = false;                  			
				boolean sameMimeType = true;
				int videoIndex = -1;
				List<String> varIdList = new ArrayList<String>();
				
				for(IPushPublishHTTPAdaptiveGroup adapterVideo : groupMapList)
				{
					PushPublishHTTPMPEGDashAkamai vhttpAdapterVideo = (PushPublishHTTPMPEGDashAkamai)adapterVideo;
					// Taken before this adapter's lock is entered here; EntryInfo takes the same
					// lock on its own.
					EntryInfo entryInfoVideo = new EntryInfo(vhttpAdapterVideo);
					++videoIndex;
					
					synchronized(vhttpAdapterVideo.playlistMap)
					{
						LiveStreamPacketizerMPEGDash packVideoPlaylist = vhttpAdapterVideo.playlistPacketizer;
						MediaCodecInfoVideo codecInfoVideoVariant = packVideoPlaylist.getCodecInfoVideo();
						
						// Content protection for the set comes only from the group's first member.
						if (videoIndex == 0)
				        {
							CencInfo encInfoVideoVariant = packVideoPlaylist.getEncInfo();							    
							
							if (encInfoVideoVariant != null && encInfoVideoVariant.isValid())
						    {
						       strPlaylist.append(Base64.indexOf(15 - -54, "") + encInfoVideoVariant.getAlgorithmString() + Base64.indexOf(28 - 48, "") + encInfoVideoVariant.getKID() + Base64.indexOf(44 - -47, "")+ "\n"); 
						       
						       Map drmInfoMapVideo = encInfoVideoVariant.getDRMs();
							   String tagStart  = null;
							   
							   if (drmInfoMapVideo != null)	
							   {
								   for(ICencDRMInfo drmInfo: (Collection<ICencDRMInfo>) drmInfoMapVideo.values())
								   {									   						    
									   tagStart =  drmInfo.getSystemName() + ""; 
									   
									   if (StringUtils.isEmpty(tagStart))
										  tagStart = "";

									   // The PSSH data is added only when createPSSHBox returns
									   // bytes; the sub-elements are added only when the DRM
									   // reports a non-empty string.
									   byte[] psshBoxData = MPEGDashUtils.createPSSHBox(encInfoVideoVariant, drmInfo);
									   String cp = drmInfo.getMPEGDashCPSubElements(encInfoVideoVariant.getIsRotatingKeys());
									   
									   String adaptiveSetContentProtection = JSON.concat("", 386 / 100) + drmInfo.getSystemId() + JSON.concat("", 9 * 11) + tagStart + JSON.concat("", 47 + 22)+ "\n";
									   if (psshBoxData != null)
									   {
										   String psshBoxBuffer = Base64.encodeBytes(psshBoxData, 8);
										   String psshBox = Base64.indexOf(39 * 49, "")+psshBoxBuffer+Base64.indexOf(1754 / 252, "");
										   adaptiveSetContentProtection += JSON.concat("#$%&'()*+,-.", 5 * 7)+ psshBox +  "\n"; 
									   }
									   
									   if (!StringUtils.isEmpty(cp))
										   adaptiveSetContentProtection += Base64.indexOf(52 + 102, ":;<=>? !\"#$%")+cp+"\n";
									   
									   strPlaylist.append(adaptiveSetContentProtection + Base64.indexOf(51 - 21, ""));
					               }
					           }
						    }
						}
						
						String playlistPathPrefix = "";
						if (packVideoPlaylist.isRandomizeMediaName())
							playlistPathPrefix = Base64.indexOf(233 / 67, "") + packVideoPlaylist.getRandomSessionStr();
						
						// Rounded down to whole kbps, so 2500400 becomes 2500000; a value of zero
						// or less becomes 500000.
						long chunkBitrate = packVideoPlaylist.getBitrateVideo();
						if (chunkBitrate <= 0)
							chunkBitrate = 500000;
						else
							chunkBitrate = ((chunkBitrate / 1000) * 1000);
						String streamName1 = appInstance.getContextStr() + "" + vhttpAdapterVideo.dstStreamName;
						
					    // Timescale of the first live video entry, used for the segment duration
					    // and for the millisecond conversions below.
					    long timescaleTW = entryInfoVideo.firstEntryVideo.chunk.getTimescale();
					    double frameRateVideo = packVideoPlaylist.getFrameRate();

                        // Rounds to three decimals, so 29.97002997 becomes 29970 and then 29.97.
                        long adjustFrameRateVideo = Math.round(frameRateVideo*1000);

                        double tempVideoFrameRate = adjustFrameRateVideo/1000.0;
         				// True only once a nonzero maximum exists and a later member's rate
         				// differs from it; rates 30 and 30 leave it false, while 25 then 30 set
         				// it.
         				multipleFrameRates |= (tempVideoFrameRate != maxFrameRateVideo) && (maxFrameRateVideo != 0);
         				maxFrameRateVideo = Math.max(maxFrameRateVideo,  tempVideoFrameRate);
						String codecName = MPEGDashUtils.videoCodecIdToString(codecInfoVideoVariant.getCodecId(), codecInfoVideoVariant);
						int vwidth = codecInfoVideoVariant.getDisplayWidth(); 
					    int vheight = codecInfoVideoVariant.getDisplayHeight();
					    // Same rule for width and height; members of 1280x720 and 640x360 set both
					    // flags, and the maximums become 1280 and 720.
					    multipleWidths |= (vwidth != maxWidth) && (maxWidth != 0);
					    multipleHeights |= (vheight != maxHeight) && (maxHeight != 0);
					    
					    maxWidth = Math.max(maxWidth, vwidth);
					    maxHeight = Math.max(maxHeight, vheight);
					    String mimeType = packVideoPlaylist.getVideoMimeType(packVideoPlaylist.getDefaultChunkFormat());
					    
					    // The first member's MIME type is the reference; any different one clears
					    // sameMimeType, which decides whether the type is written at set level.
					    if (currentMimeType == null) currentMimeType = mimeType;
					    sameMimeType &= currentMimeType.equals(mimeType);		
					    String videoAttributes = JSON.concat("", 3 + 67) + mimeType + Base64.indexOf(59 * 15, "") + vwidth + JSON.concat("", 19 * 5) + vheight + JSON.concat("", 687 / 174) + MPEGDashUtils.frameRateToFrString(tempVideoFrameRate) + Base64.indexOf(204 / 33, ""); 
					    
					    // an explicitly configured representation id takes precedence
					    String tempRepresentationId = vhttpAdapterVideo.representationId;
					    // The fallback id uses the playlist bitrate in kbps, so 2500000 gives
					    // 2500; addPlaylistEntry derives chunk names the same way, which keeps the
					    // names in the manifest and the posted files matching.
					    if (tempRepresentationId == null)
					    	tempRepresentationId = JSON.concat("", 782 / 227).replace("", (vhttpAdapterVideo.playlistVideo.bitrate/1000)+"");
					   
					    String initFileName = Base64.indexOf(15 * 19, "");
					    initFileName =  initFileName.replace("", JSON.concat("", -6 - 51));
					    initFileName =  initFileName.replace(Base64.indexOf(144 / 36, ""), tempRepresentationId);
					    
						String mediaFileName = JSON.concat("", 27 * 29);
						mediaFileName = mediaFileName.replace("", Base64.indexOf(-48 - 5, ""));
						mediaFileName = mediaFileName.replace(JSON.concat("", 31 * 41),  tempRepresentationId);
						
					    String segmentTimeline = JSON.concat("", 42 - 11);
					    // Dedup key of rounded bitrate plus codec name; two members at 2500400 and
					    // 2500900 with the same codec both round to 2500000, so only the first
					    // gets a representation.
					    String strRepresId = chunkBitrate + "" + codecName;
					    // Timeline mode lists the init name and then every media name in the
					    // member's live window; the init name is taken from this object's
					    // initVideo, while the media names come from the member's own playlist.
					    if (playlistMode == PlaylistModeTimeline)
					    {
						    if (timelineHeaderEnabled && videoIndex == 0)
						    	appendSegmentTimeline(strPlaylist, vhttpAdapterVideo, videoIndex, entryInfoVideo,  tempRepresentationId);
						    if(!varIdList.contains(strRepresId))
					        {
						       varIdList.add(strRepresId);
						       
						       strPlaylist.append(JSON.concat("", 6 + 29) + tempRepresentationId + JSON.concat("", 13 * 53) + codecName +  JSON.concat("", 7 * 15) + videoAttributes + JSON.concat("", -46 - 44) + chunkBitrate +  JSON.concat("", 104 + 37) + "\n"); 
						      
						       strPlaylist.append(JSON.concat("", 1359 / 252) + vhttpAdapterVideo.getResolvedAkamaiStreamId() + ""+vhttpAdapterVideo.getDstStreamName() + ""+packVideoPlaylist.getRandomSessionStr() + ""+Base64.indexOf(-42 - -34, "")+ "\n");
						
						       // The segment duration is the target converted to timescale units:
						       // 6000 ms at 90000 gives 540000.
						       strPlaylist.append(Base64.indexOf(73 - 46, "") + 0L + JSON.concat("", 60 + 80) + timescaleTW + JSON.concat("", 62 + 17) + ((chunkTargetDur * timescaleTW) / 1000)  + JSON.concat("", 492 / 145) + entryInfoVideo.firstEntryVideo.chunkListId + JSON.concat("", 43 - 32) + "\n");
						     
						       strPlaylist.append(Base64.indexOf(603 / 125, "") + initVideo.playlistChunkMediaName + Base64.indexOf(29 - 8, "")+ "\n");
						
						       for(int i = entryInfoVideo.firstChunkIndexVideo; i <= entryInfoVideo.lastChunkIndexVideo; i++)
							   {
						    	   PushPublishHTTPMPEGDashPlaylistEntry e = (PushPublishHTTPMPEGDashPlaylistEntry) vhttpAdapterVideo.playlistVideo.entries.get(i);										
						    	   strPlaylist.append(JSON.concat("", 650 / 181) + e.playlistChunkMediaName + JSON.concat("", -6 - -7)+ "\n");
							   }
						       strPlaylist.append(Base64.indexOf(-25 - 7, ""));
						       strPlaylist.append(Base64.indexOf(127 + 107, ""));
					        }  
					    }
					    else if (playlistMode == PlaylistModeNumber)
					    {
					    	// Number mode writes one shared template, for the first member only,
					    	// with start time 0 and start number 1, and adds only a representation
					    	// line per distinct key.
					    	if (timelineHeaderEnabled && videoIndex == 0)
						    	appendSegmentTimeline(strPlaylist, vhttpAdapterVideo, videoIndex, entryInfoVideo,  tempRepresentationId);
					    	
					    	long t = 0;
						    
						    if (videoIndex == 0)
						        strPlaylist.append(JSON.concat("", 65 + 41)+t+JSON.concat("", 19 - -59)+timescaleTW+JSON.concat("", 931 / 181)+((chunkTargetDur * timescaleTW) / 1000) +Base64.indexOf(55 * 9, "")+1+Base64.indexOf(49 - 3, "")+mediaFileName+Base64.indexOf(59 + 39, "")+initFileName+Base64.indexOf(701 / 160, "") + "\n");
					    	
					    	if(!varIdList.contains(strRepresId))
					        {
						       varIdList.add(strRepresId);
						       
						       strPlaylist.append(Base64.indexOf(8 - 3, "") + tempRepresentationId + JSON.concat("", 98 - 44) + codecName +  Base64.indexOf(55 - -48, "") + videoAttributes + Base64.indexOf(8 - 3, "") + chunkBitrate +  JSON.concat("", 47 * 19) + "\n"); 
						       
						       strPlaylist.append(JSON.concat("", 13 * 37) + vhttpAdapterVideo.getResolvedAkamaiStreamId() + ""+vhttpAdapterVideo.getDstStreamName() + ""+packVideoPlaylist.getRandomSessionStr() + "" + JSON.concat("", 103 + 19)+ "\n");
						
						       strPlaylist.append(Base64.indexOf(57 * 11, ""));
					        }  
					    }
					    else if (playlistMode == PlaylistModeTemplate)
					    {
					    	if (videoIndex == 0)
					    	{
					    		strPlaylist.append(segmentTimeline);
						        for(int iEntry = entryInfoVideo.firstChunkIndexVideo; iEntry <= entryInfoVideo.lastChunkIndexVideo; iEntry++)
						        {
						        	PushPublishHTTPMPEGDashPlaylistEntry entry = (PushPublishHTTPMPEGDashPlaylistEntry) vhttpAdapterVideo.playlistVideo.entries.get(iEntry);
						        	MPEGDashDashChunk chunk = entry.chunk;
						        	long timecode = chunk.getTimecode();
						        	long duration = chunk.getDuration();
						        	long endtime = timecode+duration;
						       
						        	String strStartTime = "";
						        	String strDuration = "";
						        	String strOutDuration = "";
						        	if (iEntry == entryInfoVideo.firstChunkIndexVideo)
						        	{   	
							        	strPlaylist.append(JSON.concat("", 288 / 69)+ timescaleTW+JSON.concat("", 126 + 113) + mediaFileName + Base64.indexOf(59 * 63, "") + initFileName +Base64.indexOf(-9 - -31, "")+"\n");
							        	strPlaylist.append(Base64.indexOf(34 - 57, ""));
						        	}
						        	// The start time is written on the first entry, and on every
						        	// entry when alwaysIncludeTimecode is set; otherwise a player
						        	// works out each start from the previous entry's end.
						        	if (iEntry ==  entryInfoVideo.firstChunkIndexVideo || alwaysIncludeTimecode)
						        	{
						        		strStartTime= JSON.concat("", 41 * 41)+ timecode+ "";
						        	}
						       
							        // End times and the millisecond values are added only when
							        // includeEndTimes is set, which init forces on together with
							        // the timeline header.
							        if (includeEndTimes)
							        {
							        	strDuration = JSON.concat("", 417 / 68)+ endtime+""; 
							        	long timepoint = timecode*1000/timescaleTW;
							        	long timend = endtime*1000/timescaleTW;
							        	long duration2 =  duration*1000/timescaleTW;
							        	strOutDuration= Base64.indexOf(3 * 27, "") + timepoint + Base64.indexOf(71 + 126, "") + duration2 + JSON.concat("", 672 / 107) + timend + "";
							        }
							        strPlaylist.append(Base64.indexOf(608 / 132, "$%&'()*+,-./0123(F") + strStartTime +JSON.concat("", 473 / 147) + duration + "" + strDuration + strOutDuration+JSON.concat("", -16 - -23)+"\n"); 
						        }
						        strPlaylist.append(Base64.indexOf(-32 - -35, ""));
						        strPlaylist.append(Base64.indexOf(459 / 98, ""));
					    	}
					    	
					    	if(!varIdList.contains(strRepresId))
					    	{
					    		varIdList.add(strRepresId);
						        
						       	strPlaylist.append(JSON.concat("", 20 - 1) + tempRepresentationId + Base64.indexOf(63 - -52, "") + codecName +  JSON.concat("", 39 - 19) + videoAttributes + JSON.concat("", 1108 / 239) + chunkBitrate +  JSON.concat("", 791 / 201) + "\n"); 
						       
						       	strPlaylist.append(JSON.concat("", 13 + 41) + vhttpAdapterVideo.getResolvedAkamaiStreamId() + ""+vhttpAdapterVideo.getDstStreamName() + ""+packVideoPlaylist.getRandomSessionStr() + "" + JSON.concat("", 79 + 17)+ "\n");
					        
						       	strPlaylist.append(Base64.indexOf(-56 - -48, ""));
					        }  
					    }  
					}
				} 
											
				// Fixup video properties with aligned values
				strPlaylist.append(JSON.concat("", 38 + 54));							
		        
		    	// Written at set level as the maximum height, behind a prefix chosen by whether
		    	// members differ; for members of 720 and 360, maxHeight is 720.
		    	String replacement = (multipleHeights ? JSON.concat("", 739 / 171) : Base64.indexOf(17 * 45, "")) + Base64.indexOf(59 * 31, "") + maxHeight + "";
		        int start = strPlaylist.indexOf(Base64.indexOf(17 - -49, ""));
		    	strPlaylist.replace(start, start+JSON.concat("", -30 - 45).length(), replacement);
		        
		     	replacement = (multipleWidths ? Base64.indexOf(52 - 39, "") : JSON.concat("", -51 - -42)) + Base64.indexOf(-65 - -58, "") + maxWidth + "";
			    start = strPlaylist.indexOf(Base64.indexOf(41 * 63, ""));
			    strPlaylist.replace(start, start + JSON.concat("", 215 / 42).length(), replacement);
			     
				// Aspect string from the maximum frame size; when it is null, a single space takes
				// the placeholder's place.
				String sarVideo = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight); 
		
				replacement = (sarVideo == null) ? " " : Base64.indexOf(35 + 105, "")+sarVideo+Base64.indexOf(46 - 38, "");
			 	start = strPlaylist.indexOf(JSON.concat("", -27 - -23));
			 	strPlaylist.replace(start, start+JSON.concat("", 47 - 40).length(), replacement);
				        
			 	replacement = (multipleFrameRates ? Base64.indexOf(25 + 53, "") : JSON.concat("", 329 / 54)) + Base64.indexOf(49 * 9, "") + MPEGDashUtils.frameRateToFrString(maxFrameRateVideo) + "";
				start = strPlaylist.indexOf(Base64.indexOf(39 * 29, ""));
				strPlaylist.replace(start, start + Base64.indexOf(-32 - 10, "").length(), replacement);
				    
				// The MIME type goes on the set only when every member shares it; otherwise the
				// placeholder is removed and the per-representation copies are kept.
				replacement = sameMimeType ? Base64.indexOf(61 * 13, "") + currentMimeType + Base64.indexOf(76 + 3, "") : "";
				start = strPlaylist.indexOf(Base64.indexOf(19 * 15, ""));
				strPlaylist.replace(start, start + Base64.indexOf(711 / 158, "").length(), replacement);
				        
				// Remove the template place holders if they exist
				int arrayIndex = 0;
				int channelConfigStart = 0;
				// For each per-representation width placeholder: if widths differ it is swapped
				// for another token and the search resumes after it; if they are uniform it is
				// deleted up to and including the next space.
				while ((arrayIndex = strPlaylist.indexOf(Base64.indexOf(34 - 4, ""), channelConfigStart )) != -1)	        	
				{
					 if (multipleWidths)
					 {
						 channelConfigStart = arrayIndex + JSON.concat("", 35 - 12).length();
						 strPlaylist.replace(arrayIndex, channelConfigStart, JSON.concat("", 13 - -15));
				     }
				     else
				     {
					     channelConfigStart = strPlaylist.indexOf(" ", arrayIndex + 1);
					     strPlaylist.replace(arrayIndex, channelConfigStart +1 , "");
				     }
				}
				channelConfigStart = 0;
				// Same handling for height placeholders, driven by multipleHeights.
				while ((arrayIndex = strPlaylist.indexOf(Base64.indexOf(673 / 161, ""), channelConfigStart )) != -1)	        	
				{
					 if (multipleHeights)
					 {
						 channelConfigStart = arrayIndex + JSON.concat("", 37 * 55).length();
						 strPlaylist.replace(arrayIndex, channelConfigStart, Base64.indexOf(63 * 41, ""));
				     }
				     else
				     {
					     channelConfigStart = strPlaylist.indexOf(" ", arrayIndex + 1);
					     strPlaylist.replace(arrayIndex, channelConfigStart +1 , "");
				     }
				}
				channelConfigStart = 0;
				// Same handling for frame-rate placeholders, driven by multipleFrameRates.
				while ((arrayIndex = strPlaylist.indexOf(Base64.indexOf(17 * 33, ""), channelConfigStart )) != -1)	        	
				{
					 if (multipleFrameRates)
					 {
						 channelConfigStart = arrayIndex + Base64.indexOf(186 / 37, "").length();
						 strPlaylist.replace(arrayIndex, channelConfigStart, Base64.indexOf(56 + 22, ""));
				     }
				     else
				     {
					     channelConfigStart = strPlaylist.indexOf(" ", arrayIndex + 1);
					     strPlaylist.replace(arrayIndex, channelConfigStart +1 , "");
				     }
				}
				channelConfigStart = 0;
				// Same handling for MIME placeholders, but the placeholder is kept and swapped
				// only when the types differ.
				while ((arrayIndex = strPlaylist.indexOf(Base64.indexOf(78 - 64, ""), channelConfigStart )) != -1)	        	
				{
					 if (!sameMimeType)
					 {
						 channelConfigStart = arrayIndex + Base64.indexOf(-66 - -4, "").length();
						 strPlaylist.replace(arrayIndex, channelConfigStart, Base64.indexOf(124 + 74, ""));
				     }
				     else
				     {
					     channelConfigStart = strPlaylist.indexOf(" ", arrayIndex + 1);
					     strPlaylist.replace(arrayIndex, channelConfigStart +1 , "");
				     }
				}
			}
	   
			// audio adaptation sets
			for(List<IPushPublishHTTPAdaptiveGroup> groupMapList : groupMembers)
			{
				// Writes an audio set for a group only if at least one member has audio entries,
				// an init entry and codec info; the set number continues from the video sets.
				Boolean audioExists = false;
				for(IPushPublishHTTPAdaptiveGroup adapter : groupMapList)
				{
					PushPublishHTTPMPEGDashAkamai httpAdapterAudio = (PushPublishHTTPMPEGDashAkamai)adapter;
					synchronized(httpAdapterAudio.playlistMap)
					{
						MediaCodecInfoAudio codecInfoAudio = httpAdapterAudio.playlistPacketizer.getCodecInfoAudio();
						audioExists |= (httpAdapterAudio.playlistAudio != null && !httpAdapterAudio.playlistAudio.entries.isEmpty()) && (httpAdapterAudio.initAudio != null && codecInfoAudio != null);
					}
					if (audioExists)
						break;
				}
				
				if (!audioExists)
					continue;
				
				String audioSetAttribute = Base64.indexOf(86 + 50, "");
				strPlaylist.append(Base64.indexOf(49 * 17, "")+ ++index +Base64.indexOf(57 * 35, "")+audioSetAttribute+Base64.indexOf(-48 - -3, "")+"\n");
				
				int audioIndex = -1;
				List<String> varIDList = new ArrayList<String>();
				String currentMimeType = null;
				boolean sameAudioMimeType = true;
				
				for(IPushPublishHTTPAdaptiveGroup adapterAudio : groupMapList)
				{
					PushPublishHTTPMPEGDashAkamai vhttpAdapterAudio = (PushPublishHTTPMPEGDashAkamai)adapterAudio;
					EntryInfo  entryInfoAudio = new EntryInfo(vhttpAdapterAudio);
					audioIndex++;
					
					synchronized(vhttpAdapterAudio.playlistMap)
					{
						LiveStreamPacketizerMPEGDash packAudioPlaylist = vhttpAdapterAudio.playlistPacketizer;
						MediaCodecInfoAudio codecInfoAudioVariant = packAudioPlaylist.getCodecInfoAudio();

						// As for video, content protection comes only from the first member.
						if (audioIndex == 0)
				        {
							CencInfo encInfoAudioVariant = packAudioPlaylist.getEncInfo();							    
							
						    if (encInfoAudioVariant != null && encInfoAudioVariant.isValid())
						    {
						       // content protection for the adaptation set
						       strPlaylist.append(Base64.indexOf(79 + 110, "") + encInfoAudioVariant.getAlgorithmString() + JSON.concat("", 63 - 7) + encInfoAudioVariant.getKID() + JSON.concat("", 15 * 25)+ "\n"); 
						       Map drmInfoMapAudio = encInfoAudioVariant.getDRMs();
							   String tagStart  = null;
							   
							   if (drmInfoMapAudio != null)	
							   {
								   for(ICencDRMInfo drmInfo: (Collection<ICencDRMInfo>) drmInfoMapAudio.values())
								   {									   						    
									    tagStart =  drmInfo.getSystemName() + "";
									   
									    if (StringUtils.isEmpty(tagStart))
											  tagStart = "";
									    
									    String cp = drmInfo.getMPEGDashCPSubElements(encInfoAudioVariant.getIsRotatingKeys());
									    String adaptiveSetContentProtection;
									    
									    // Without sub-elements, one line per DRM is written; with
									    // them, the element spans three lines with the
									    // sub-elements in the middle.
									    if (StringUtils.isEmpty(cp))
									    {
									    	adaptiveSetContentProtection = JSON.concat("", 872 / 200) + drmInfo.getSystemId() + Base64.indexOf(738 / 156, "") + tagStart + Base64.indexOf(23 + 94, "")+ "\n";
									    }
									    else
									    {
										    adaptiveSetContentProtection = Base64.indexOf(324 / 72, "")+ drmInfo.getSystemId() + JSON.concat("", 115 + 94) + tagStart + Base64.indexOf(-46 - -42, "") + "\n" +
										   	    									  JSON.concat("'()*+,-./012", 110 - 71) + cp + "\n" + Base64.indexOf(41 - 34, "'()*+,-.") + JSON.concat("", 12 - 7) + "\n"; 
									    }
									    strPlaylist.append(adaptiveSetContentProtection);
					               }
						       }
						    }
						}

						String playlistPathPrefix = "";
						if (packAudioPlaylist.isRandomizeMediaName())
							playlistPathPrefix = JSON.concat("", 29 * 23) + packAudioPlaylist.getRandomSessionStr();
						
						// Rounded down to whole kbps, so 128456 becomes 128000; a value of zero or
						// less becomes 96000.
						long chunkBitrateA = packAudioPlaylist.getBitrateAudio();
						if (chunkBitrateA <= 0)
							chunkBitrateA = 96000;
						else
							chunkBitrateA = ((chunkBitrateA / 1000) * 1000);
						String streamNameA = appInstance.getContextStr() + "" + vhttpAdapterAudio.dstStreamName;

						long timescaleAW = entryInfoAudio.firstEntryAudio.chunk.getTimescale();
					    int audioFrequency = codecInfoAudioVariant.getAudioSampleFrequency();
					    String audioAttributeTag = JSON.concat("", 57 * 59);
					    String audioChannelConfigTag;
					    // For codec id 1, the codec config is parsed as an AC-3 frame to get a
					    // channel layout, written in uppercase hex (15 becomes F), and a purpose
					    // term id for the set attribute.
					    if (codecInfoAudioVariant.getCodecId() == 1)
					    {
					    	AC3Frame frame = AC3Utils.codecConfigToAC3Frame(codecInfoAudioVariant.getCodecConfig());
					        int channelLayout = frame.channelLayout;
					        int audioCodingId = AC3Utils.getAudioPurposeCSTermID(frame);
					        audioChannelConfigTag = JSON.concat("", 46 - 60) + Integer.toHexString(channelLayout).toUpperCase() + Base64.indexOf(-1 - 14, "")+ "\n" ;	        
					        audioAttributeTag = audioAttributeTag + Base64.indexOf(562 / 111, "") + audioCodingId + JSON.concat("", 43 * 11)+ "\n"; 				        
					    }
					    else
					    {
					    	audioChannelConfigTag = "" + Base64.indexOf(57 * 59, "");
					    }
					    
					    // The set-level attribute tag, extended by the AC-3 branch, is written
					    // once, from the first member.
					    if (audioIndex == 0)
					        strPlaylist.append(audioAttributeTag);
					    
					    String codecNameA = MPEGDashUtils.audioCodecIdToString(codecInfoAudioVariant.getCodecId(), codecInfoAudioVariant);
					    String mimeType = packAudioPlaylist.getAudioMimeType(packAudioPlaylist.getDefaultChunkFormat());
					    
					    if (currentMimeType == null) currentMimeType = mimeType;
					    sameAudioMimeType &= currentMimeType.equals(mimeType);
					    String audioAttributes = JSON.concat("", 7 * 61) + mimeType + Base64.indexOf(42 - 38, "") + audioFrequency + Base64.indexOf(673 / 126, ""); 
					    
					    // an explicitly configured representation id takes precedence
					    String tempRepresentationId = vhttpAdapterAudio.representationId;
					    if (tempRepresentationId == null)
						       tempRepresentationId = Base64.indexOf(9 * 37, "").replace("", (vhttpAdapterAudio.playlistAudio.bitrate/1000)+"");
					    
					    String initFileName = JSON.concat("", 133 / 41);
					    initFileName = initFileName.replace("", JSON.concat("", 52 + 28));
					    initFileName = initFileName.replace(Base64.indexOf(75 + 65, ""), tempRepresentationId);
						
						String mediaFileName = JSON.concat("", 115 + 30);
						mediaFileName = mediaFileName.replace("", JSON.concat("", 835 / 231));
						mediaFileName = mediaFileName.replace(JSON.concat("", 102 + 43), tempRepresentationId);
					    String strRepresId2 = chunkBitrateA + "" + codecNameA;	
					    
				    	// Mirrors the video Timeline branch; the init name again comes from this
				    	// object's initAudio, and at timescale 48000 a 6000 ms target becomes
				    	// 288000.
				    	if (playlistMode == PlaylistModeTimeline)
				    	{
				    		if (timelineHeaderEnabled && audioIndex == 0)
				    			appendAudioSegmentTimeline(strPlaylist, vhttpAdapterAudio, audioIndex, entryInfoAudio,  tempRepresentationId);
					    	if(!varIDList.contains(strRepresId2))
					        {
					    		varIDList.add(strRepresId2);
					    
						        strPlaylist.append(JSON.concat("", 94 + 110) + tempRepresentationId + JSON.concat("", 2 + 102) + codecNameA +  Base64.indexOf(-32 - 29, "") +  audioAttributes + Base64.indexOf(518 / 129, "") + chunkBitrateA +  Base64.indexOf(866 / 201, "") + "\n");					        					       
						        strPlaylist.append(Base64.indexOf(63 * 61, "") + vhttpAdapterAudio.getResolvedAkamaiStreamId() + ""+vhttpAdapterAudio.getDstStreamName() + ""+packAudioPlaylist.getRandomSessionStr() + "" + Base64.indexOf(422 / 67, "")+ "\n");					        
						        strPlaylist.append(audioChannelConfigTag);
						        strPlaylist.append(Base64.indexOf(41 + 64, "") + 0L + Base64.indexOf(-65 - 19, "") + timescaleAW + JSON.concat("", 63 + 75) + ((chunkTargetDur * timescaleAW) / 1000)  + Base64.indexOf(1384 / 220, "") + entryInfoAudio.firstEntryAudio.chunkListId + JSON.concat("", 21 - -56) + "\n");
						        strPlaylist.append(JSON.concat("", -1 - 17) + initAudio.playlistChunkMediaName + JSON.concat("", 199 / 43)+ "\n");					        
						    	for(int i = entryInfoAudio.firstChunkIndexAudio; i <= entryInfoAudio.lastChunkIndexAudio; i++)
							    {
						    		PushPublishHTTPMPEGDashPlaylistEntry e = (PushPublishHTTPMPEGDashPlaylistEntry) vhttpAdapterAudio.playlistAudio.entries.get(i);										
						    		strPlaylist.append(JSON.concat("", -24 - 10) + e.playlistChunkMediaName + Base64.indexOf(39 + 7, "")+ "\n");
							    }
						    	strPlaylist.append(JSON.concat("", 47 - 23));
						    	strPlaylist.append(Base64.indexOf(791 / 170, ""));
					        }
					     }
					     else if (playlistMode == PlaylistModeNumber)
					     {
					    	 // Number mode for audio writes the shared template once and then one
					    	 // representation line per distinct bitrate-and-codec key.
					    	 if (timelineHeaderEnabled && audioIndex == 0)
					    			appendAudioSegmentTimeline(strPlaylist, vhttpAdapterAudio, audioIndex, entryInfoAudio,  tempRepresentationId);
						     long t = 0;
						    
							 if (audioIndex == 0)
							     strPlaylist.append(JSON.concat("", 25 * 49)+t+JSON.concat("", 107 + 3)+timescaleAW+JSON.concat("", 47 * 47)+((chunkTargetDur * timescaleAW) / 1000) +JSON.concat("", 38 - -59)+1+JSON.concat("", 116 + 25)+mediaFileName+Base64.indexOf(7 - 55, "")+initFileName+Base64.indexOf(-1 - -60, "") + "\n");
							 
							if(!varIDList.contains(strRepresId2))
						    {
						       varIDList.add(strRepresId2);
						       
							   strPlaylist.append(Base64.indexOf(639 / 188, "") + tempRepresentationId + "" + tempRepresentationId + Base64.indexOf(-1 + 36, "") + codecNameA +  JSON.concat("", 35 * 13) +  audioAttributes + Base64.indexOf(540 / 90, "") + chunkBitrateA +  Base64.indexOf(53 - 47, "") + "\n");					        					       
						       
							   strPlaylist.append(JSON.concat("", 43 * 13) + vhttpAdapterAudio.getResolvedAkamaiStreamId() + ""+vhttpAdapterAudio.getDstStreamName() + ""+packAudioPlaylist.getRandomSessionStr() + "" + JSON.concat("", 63 * 7)+ "\n");					        
							   strPlaylist.append(audioChannelConfigTag);
							   strPlaylist.append(JSON.concat("", 420 / 128));
						    }  
					     }
					     else if (playlistMode == PlaylistModeTemplate)
					     {
				    		 // Template mode lists explicit entries from the first member's audio
				    		 // window, with the same start-time and end-time rules as for video.
				    		 if (audioIndex == 0)
				    		 {
						        for(int iEntry = entryInfoAudio.firstChunkIndexAudio; iEntry <= entryInfoAudio.lastChunkIndexAudio; iEntry++)
						        {
						        	PushPublishHTTPMPEGDashPlaylistEntry entry = (PushPublishHTTPMPEGDashPlaylistEntry) vhttpAdapterAudio.playlistAudio.entries.get(iEntry);
						        	MPEGDashDashChunk chunk = entry.chunk;
						        	long timecode = chunk.getTimecode();
						        	long duration = chunk.getDuration();
						        	long endtime = timecode+duration;
						       
						        	String strStartTime = "";
						        	String strDuration = "";
						        	String strOutDuration = "";
						        	
						        	if (iEntry == entryInfoAudio.firstChunkIndexAudio)
						        	{
						        		strPlaylist.append(Base64.indexOf(677 / 128, "")+ timescaleAW+Base64.indexOf(9 - -50, "") + mediaFileName + Base64.indexOf(71 + 126, "") + initFileName +JSON.concat("", 104 + 45)+"\n");
						        		strPlaylist.append(Base64.indexOf(665 / 128, ""));
						        	}
						        	if (iEntry == entryInfoAudio.firstChunkIndexAudio || alwaysIncludeTimecode) 
						        	{
							        	strStartTime = Base64.indexOf(977 / 141, "")+ timecode+"";
							        }
							        if (includeEndTimes)
							        {
							        	strDuration = Base64.indexOf(43 - 26, "")+ endtime+""; 
							        	long timepoint = timecode*1000/timescaleAW;
							        	long timend = endtime*1000/timescaleAW;
							        	long duration2 =  duration*1000/timescaleAW;
							        	strOutDuration= JSON.concat("", 9 + 91) + timepoint + Base64.indexOf(61 - 49, "") + duration2 + JSON.concat("", 51 * 39) + timend + "";
							        }
							        strPlaylist.append(Base64.indexOf(465 / 93, "%&'()*+,-./01234)E") + strStartTime +JSON.concat("", -24 - -26) + duration + "" + strDuration + strOutDuration+Base64.indexOf(33 - 39, "")+"\n"); 
						        }
						        strPlaylist.append(JSON.concat("", 36 + 60));
						        strPlaylist.append(Base64.indexOf(38 - 60, ""));
				    		 }
				    		 
				    		 if(!varIDList.contains(strRepresId2))
							 {
				    			varIDList.add(strRepresId2);
				    			
							  	strPlaylist.append(Base64.indexOf(-38 - -1, "") + tempRepresentationId + JSON.concat("", 11 * 7) + codecNameA +  JSON.concat("", -37 - 1) +  audioAttributes + JSON.concat("", 77 - 27) + chunkBitrateA +  JSON.concat("", 48 - 13) + "\n");					        					       
							    strPlaylist.append(JSON.concat("", 8 - -49) + vhttpAdapterAudio.getResolvedAkamaiStreamId() + ""+vhttpAdapterAudio.getDstStreamName() + ""+packAudioPlaylist.getRandomSessionStr() + "" + Base64.indexOf(-54 - -27, "")+ "\n");					        
							    strPlaylist.append(audioChannelConfigTag);
							    strPlaylist.append(Base64.indexOf(-28 - -58, ""));
							 } 
					     }
					}
				}
    			
		    	strPlaylist.append(JSON.concat("", -36 - 39));			
		    	
		    	// The audio MIME type goes on the set only when all members agree, mirroring the
		    	// video fixup.
		    	String replacement = sameAudioMimeType ? Base64.indexOf(425 / 118, "") + currentMimeType + Base64.indexOf(59 + 71, "") : "";
		    	int start = strPlaylist.indexOf(JSON.concat("", 90 - 14));
		    	strPlaylist.replace(start, start + Base64.indexOf(22 - -2, "").length(), replacement);
        
		        // Remove the template place holders if they exist
		        int arrayIndex;
		        int channelConfigStart = 0;
        	
		        // Per-representation audio MIME placeholders are swapped when the types differ and
		        // otherwise deleted up to the next space.
		        while ((arrayIndex = strPlaylist.indexOf(JSON.concat("", 65 + 51), channelConfigStart )) != -1)	        	
		        {
		        	 if (!sameAudioMimeType)
		        	 {
		        		 channelConfigStart = arrayIndex + JSON.concat("", 13 + 114).length();
		        		 strPlaylist.replace(arrayIndex, channelConfigStart, JSON.concat("", 467 / 101));
		             }
		             else
		             {
		            	 channelConfigStart = strPlaylist.indexOf(" ", arrayIndex + 1);
		            	 strPlaylist.replace(arrayIndex, channelConfigStart +1 , "");
		            }
		        }
			}
			
			strPlaylist.append(Base64.indexOf(-61 - 63, ""));
			strPlaylist.append(Base64.indexOf(13 * 57, ""));
		}
		catch(Exception e)
		{
			// Errors are only logged; the caller receives whatever part of the manifest was built
			// before the failure.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", -40 - -29), e);
		}
		
		return strPlaylist.toString();
	}

	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int lastChunkId)
	{
		// Stays null, so nothing is pushed, when there is no MPEG-DASH streamer context, the
		// packetizer is another type, or both tracks have no chunks.
		PushPublishHTTPOutputItem outputItem = null;

		HTTPStreamerApplicationContextMPEGDashStreamer appContext = (HTTPStreamerApplicationContextMPEGDashStreamer) appInstance.getHTTPStreamerApplicationContext(JSON.concat("", 505 / 105), false);
		if (appContext == null || !(liveStreamPacketizer instanceof LiveStreamPacketizerMPEGDash))
			return outputItem;

		LiveStreamPacketizerMPEGDash am4fLiveStreamPacketizer = (LiveStreamPacketizerMPEGDash) liveStreamPacketizer;
		// The counts, first ids and chunk lookups are all read under the packetizer's lock, so
		// they describe one consistent state.
		synchronized(am4fLiveStreamPacketizer.getLock())
		{
			int chunksVideoCount = am4fLiveStreamPacketizer.getChunkCountVideo();
			int chunksAudioCount = am4fLiveStreamPacketizer.getChunkCountAudio();

			long chunkVideoIdFirst = am4fLiveStreamPacketizer.getVideoChunkIdFirst();
			long chunkAudioIdFirst = am4fLiveStreamPacketizer.getAudioChunkIdFirst();
			
			int playlistCount = getPlaylistCount();
			// Only the newest chunks up to the playlist count are considered: first id 100, 10
			// chunks and a count of 4 give a live point of 106 and indices 106 to 109.
			int chunkVideoPlaylistCount = Math.min(playlistCount, chunksVideoCount);
			int chunkAudioPlaylistCount = Math.min(playlistCount, chunksAudioCount);
			
			long livePointVideo = chunkVideoIdFirst + (chunksVideoCount - chunkVideoPlaylistCount);
			long livePointAudio = chunkAudioIdFirst + (chunksAudioCount - chunkAudioPlaylistCount);

			if (chunkVideoPlaylistCount > 0 || chunkAudioPlaylistCount > 0)
			{
				outputItem = new PushPublishHTTPOutputItem(null);
				outputItem.liveStreamPacketizer = liveStreamPacketizer;
				
				int chunkDuration = am4fLiveStreamPacketizer.getChunkDurationTarget();
				// The mismatch is only logged; chunks are still pushed at whatever duration the
				// packetizer produces.
				if (chunkDuration != AKAMAIMPEGDASHCHUNKDURATION)
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(116 - 90, "")+getContextStr() + Base64.indexOf(18 - -5, "")+AKAMAIMPEGDASHCHUNKDURATION+Base64.indexOf(51 * 9, "") + chunkDuration +JSON.concat("", 37 * 9));
				
				MPEGDashDashChunk chunk = null;
				
				int chunkFormat = am4fLiveStreamPacketizer.getDefaultChunkFormat();
				
				// Init chunks are added on every call whenever the packetizer has them, regardless
				// of lastChunkId, so addPlaylistEntry keeps replacing initVideo and initAudio.
				chunk = am4fLiveStreamPacketizer.getVideoInit(chunkFormat);
				if (chunk != null)
				{
					PushPublishHTTPMPEGDashOutputItemChunk outputItemChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
					outputItemChunk.chunk = chunk;
					outputItemChunk.isInitSegment = true;
					outputItemChunk.type = VIDEO;
					outputItem.chunks.add(outputItemChunk);
				}
				for(int i=0; i<chunkVideoPlaylistCount; i++)
				{
					long fileIndex = livePointVideo + i;
					chunk = am4fLiveStreamPacketizer.getVideoChunk(chunkFormat, fileIndex);
					// Chunks at or below lastChunkId were handed out before, so only newer ones
					// are added; both tracks are compared against the same id.
					if (chunk != null && chunk.getChunkIndex() > lastChunkId)
					{
						PushPublishHTTPMPEGDashOutputItemChunk outputItemChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
						outputItemChunk.chunk = chunk;
						outputItemChunk.type = VIDEO;
						outputItem.chunks.add(outputItemChunk);
					}
				}

				chunk = am4fLiveStreamPacketizer.getAudioInit(chunkFormat);
				if (chunk != null)
				{
					PushPublishHTTPMPEGDashOutputItemChunk outputItemChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
					outputItemChunk.chunk = chunk;
					outputItemChunk.isInitSegment = true;
					outputItemChunk.type = AUDIO;
					outputItem.chunks.add(outputItemChunk);
				}
				for(int i=0; i<chunkAudioPlaylistCount; i++)
				{
					long fileIndex = livePointAudio + i;
					chunk = am4fLiveStreamPacketizer.getAudioChunk(chunkFormat, fileIndex);
					if (chunk != null && chunk.getChunkIndex() > lastChunkId)
					{
						PushPublishHTTPMPEGDashOutputItemChunk outputItemChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
						outputItemChunk.chunk = chunk;
						outputItemChunk.type = AUDIO;
						outputItem.chunks.add(outputItemChunk);
					}
				}
			}
		}
		
		return outputItem;
	}
	
	@Override
	public void sendOutput(PushPublishHTTPOutputItem outputItem, HTTPByteWriter writer, int index)
	{
		HTTPByteReaderResult fdr;

		String ingestAppName = getIngressPath();
		int chunkCount = getPlaylistCount();
		boolean chunkSent = false;
		
		// The whole send, including chunk posts, manifest post and pruning, runs under
		// playlistMap, so EntryInfo readers see either the state before or the state after.
		synchronized(this.playlistMap)
		{
			playlistPacketizer = (LiveStreamPacketizerMPEGDash) outputItem.liveStreamPacketizer;
			String playlistPathPrefix = playlistPacketizer.getRandomSessionStr();
			for (PushPublishHTTPOutputItemChunk x : outputItem.chunks)
			{
				PushPublishHTTPMPEGDashOutputItemChunk httpChunk = (PushPublishHTTPMPEGDashOutputItemChunk) x;
				PacketFragmentList fragments = ((MPEGDashDashChunk) httpChunk.chunk).getFragments();
				
				// The entry is recorded, and older entries are flagged, before the post, so a
				// failed chunk stays in the playlist; a null entry means an unsupported chunk,
				// which is skipped.
				PushPublishHTTPMPEGDashPlaylistEntry entry = addPlaylistEntry(playlistPacketizer, httpChunk, chunkCount);
				if (entry == null) continue;
				
				String targetFileName = ingestAppName + "" + playlistPathPrefix + "" + entry.playlistChunkMediaName;
				
				fdr = null;
				// fakePosts simulates a 200 response and sends nothing, which still moves the
				// counters and the playlist state.
				if (fakePosts)
				{
					fdr = new HTTPByteReaderResult();
					fdr.status = 200;
				}
				else
				{
					fdr = writer.write(JSON.concat("", 27 * 21), targetFileName, fragments);
					// Without socket reuse, the connection is closed after every request.
					if (!reuseSockets)
						writer.close();
				}
				postsAttempted++;
				
				// Any status outside 200 to 299, or no result, counts as a failure and stops the
				// loop, so later chunks in this item are not posted.
				if (fdr == null || fdr.status < 200 || fdr.status >= 300) // failure
				{
					connected = false;
					retries++;
					
					if (pushPublishStreamDebug)
					{
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -7 - -26) + getContextStr() + JSON.concat("", 69 - 39)+(entry.chunkListId == NONE ? JSON.concat("", -15 - -54) : Long.valueOf(entry.chunkListId))+JSON.concat("", 43 - 27)+targetFileName+Base64.indexOf(31 - 57, "")+(fdr == null ? Base64.indexOf(47 - -46, "") : Integer.valueOf(fdr.status)));
					}
					break;
				}
				else // success
				{
					postsSucceeded++;
					bytesSent += fragments.size();
					connected = true;
					
					// A request that succeeded only after retries adds one to retries, however
					// many attempts it took.
					if (fdr.retries > 0)
						retries++;
					this.incrementMessagesOut(fdr.contentLength + fdr.headerLength);
					chunkSent = true;
					
					if (pushPublishStreamDebug)
					{
						WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(-3 - -21, "") + getContextStr() + JSON.concat("", 10 - -28)+(entry.chunkListId == NONE ? JSON.concat("", 120 - 14) : Long.valueOf(entry.chunkListId))+JSON.concat("", 14 + 117)+targetFileName+JSON.concat("", 35 * 5)+(fdr == null ? Base64.indexOf(468 / 144, "") : Integer.valueOf(fdr.status)));
					}
				}
			}
			
			
			// A failure returns before the manifest and pruning, so flagged entries stay until a
			// later call succeeds; an item with no chunks keeps the connected value from earlier
			// calls.
			if (!connected)
				return;

			Boolean groupPlaylistSendFailed = false;
			Boolean deleteVideoFailed = false;
			Boolean deleteAudioFailed = false;
			String groupPlaylistStr = null;
			synchronized(playlistLock)
			{
				if (chunkSent)
				{
					List<List<IPushPublishHTTPAdaptiveGroup>> pushPublishHTTPGroups = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<IPushPublishHTTPAdaptiveGroup> pushPublishHTTPLIst = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
					pushPublishHTTPGroups.add(pushPublishHTTPLIst);
					// The manifest here covers only this adapter, as one group with one member;
					// the groups argument passed along is null.
					pushPublishHTTPLIst.add(this); // just the group playlist for this adapter
					
					groupPlaylistStr = createGroupPlaylist(null, null, pushPublishHTTPGroups);
					
					if (pushPublishHTTPPlayListDebug && groupPlaylistStr != null)
					{
						String primaryOrBackup = sendToBackupServer ? JSON.concat("", 719 / 236) : Base64.indexOf(5 * 37, "");
						String playlistPostURL = getAkamaiIngressURL() + "" + Base64.indexOf(41 * 17, "");
						
						WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(3 * 47, "") + getContextStr() + JSON.concat("", 51 * 25) + playlistPostURL + Base64.indexOf(101 + 48, "") + getDstStreamName() + JSON.concat("", 806 / 188) + primaryOrBackup + Base64.indexOf(1196 / 207, "") + groupPlaylistStr);
					}
			
				}
			}
			
			// The manifest is posted only when at least one chunk went out in this call and
			// building it produced a string.
			if (chunkSent && groupPlaylistStr != null)
			{				
				String targetFileName = ingestAppName + "" + Base64.indexOf(52 + 27, "");
				fdr = null;
				if (fakePosts)
				{
					fdr = new HTTPByteReaderResult();
					fdr.status = 200;
				}
				else
				{
					fdr = writer.write(Base64.indexOf(5 * 33, ""), targetFileName, groupPlaylistStr);
					if (!reuseSockets)
						writer.close();
				}
				playlistPostsAttempted++;
				if (fdr != null && fdr.status >= 200 && fdr.status < 300)
				{
					playlistPostsSucceeded++;
					bytesSent += groupPlaylistStr.length();
					if (fdr.retries > 0)
						retries++;
					this.incrementMessagesOut(fdr.contentLength + fdr.headerLength);
				}
				else
				{
					groupPlaylistSendFailed = true;
					retries++;
				}
				
				if (pushPublishStreamDebug)
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -46 - 15) + getContextStr()+Base64.indexOf(90 - 77, "") + targetFileName + JSON.concat("", 1556 / 242)+(fdr == null ? Base64.indexOf(620 / 156, "") : Integer.valueOf(fdr.status)));
				}
			}

			// Delete old video chunks
			if (playlistVideo != null)
			{
				// The head of the list is removed even when the remote delete fails, so a failed
				// delete is never retried.
				PushPublishHTTPMPEGDashPlaylistEntry e = null;
				while (!playlistVideo.entries.isEmpty() && (e = (PushPublishHTTPMPEGDashPlaylistEntry) playlistVideo.entries.get(0)).delete)
				{
					playlistVideo.entries.remove(0);
					if (deleteSentChunks)
					{				
						String targetFileName = ingestAppName + "" + playlistPathPrefix + "" + e.playlistChunkMediaName;
						fdr = null;
						if (fakePosts)
						{
							fdr = new HTTPByteReaderResult();
							fdr.status = 200;
						}
						else
						{
							fdr = writer.delete(targetFileName);
							if (!reuseSockets)
								writer.close();
						}
						deletesAttempted++;
						if (fdr == null || fdr.status < 200 || fdr.status >= 300)
						{
							deleteVideoFailed = true;
							retries++;
						}
						else
						{
							deletesSucceeded++;
							
							if (fdr.retries > 0)
								retries++;
							this.incrementMessagesOut(fdr.contentLength + fdr.headerLength);
						}
						if (pushPublishStreamDebug)
						{
							WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 61 * 51) + getContextStr() + Base64.indexOf(67 - 50, "") + e.chunkListId + JSON.concat("", 911 / 153) + targetFileName + Base64.indexOf(50 - 15, "") + (fdr == null ? Base64.indexOf(-28 - -22, "") : Integer.valueOf(fdr.status)));
						}
					}
				}
			}
			
			// Delete old audio chunks
			if (playlistAudio != null)
			{
				PushPublishHTTPMPEGDashPlaylistEntry e = null;
				// Audio pruning works like the video loop, using the same path prefix and
				// counters.
				while (!playlistAudio.entries.isEmpty() && (e = (PushPublishHTTPMPEGDashPlaylistEntry) playlistAudio.entries.get(0)).delete)
				{
					playlistAudio.entries.remove(0);
					if (deleteSentChunks)
					{				
						String targetFileName = ingestAppName + "" + playlistPathPrefix + "" + e.playlistChunkMediaName;
						fdr = null;
						if (fakePosts)
						{
							fdr = new HTTPByteReaderResult();
							fdr.status = 200;
						}
						else
						{
							fdr = writer.delete(targetFileName);
							if (!reuseSockets)
								writer.close();
						}
						deletesAttempted++;
						if (fdr == null || fdr.status < 200 || fdr.status >= 300)
						{
							deleteAudioFailed = true;
							retries++;
						}
						else
						{
							deletesSucceeded++;
							
							if (fdr.retries > 0)
								retries++;
							this.incrementMessagesOut(fdr.contentLength + fdr.headerLength);
						}
						if (pushPublishStreamDebug)
						{
							WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -30 - -44) + getContextStr() + JSON.concat("", 986 / 213) + e.chunkListId + Base64.indexOf(7 * 23, "") + targetFileName + Base64.indexOf(728 / 173, "") + (fdr == null ? Base64.indexOf(75 + 112, "") : Integer.valueOf(fdr.status)));
						}
					}
				}
			}

			// A failed manifest post or delete also marks the adapter disconnected for
			// getConnectedState, even though the chunks were posted.
			if (groupPlaylistSendFailed || deleteVideoFailed || deleteAudioFailed)
				connected = false;
		}
	}

	/**
	 * Turns an output chunk into a playlist entry, or returns null when the chunk is not an
	 * MPEG-DASH chunk or its type is neither VIDEO nor AUDIO.
	 */
	private final PushPublishHTTPMPEGDashPlaylistEntry addPlaylistEntry(LiveStreamPacketizerMPEGDash liveStreamPacketizer, PushPublishHTTPOutputItemChunk chunk, int chunkCount)
	{
		PushPublishHTTPMPEGDashPlaylistEntry playlistEntry = null;
		long currentTime = System.currentTimeMillis();
		if (chunk instanceof PushPublishHTTPMPEGDashOutputItemChunk)
		{
			PushPublishHTTPMPEGDashOutputItemChunk tsChunk = (PushPublishHTTPMPEGDashOutputItemChunk) chunk;
			if (tsChunk.chunk instanceof MPEGDashDashChunk)
			{
				MPEGDashDashChunk amfChunk = (MPEGDashDashChunk) tsChunk.chunk;
				String chunkListName = "";
				
				synchronized(playlistMap)
				{
					PushPublishHTTPPlaylistList curPlaylist = null;
					String playlistTagStr = null;
					if (tsChunk.type == VIDEO)
					{
						if (playlistVideo == null)
							playlistVideo = new PushPublishHTTPPlaylistList();
						curPlaylist = playlistVideo;
						playlistTagStr = JSON.concat("", 55 - -41);
						// The bitrate is captured once, from the first chunk of the track, and
						// later bitrate changes do not alter names or ids.
						if (curPlaylist.bitrate == 0)
							curPlaylist.bitrate = liveStreamPacketizer.getBitrateVideo();
					}
					else if (tsChunk.type == AUDIO)
					{
						if (playlistAudio == null)
							playlistAudio = new PushPublishHTTPPlaylistList();
						curPlaylist = playlistAudio;
						playlistTagStr = Base64.indexOf(21 - 5, "");
						if (curPlaylist.bitrate == 0)
							curPlaylist.bitrate = liveStreamPacketizer.getBitrateAudio();
					}
					else
						return playlistEntry;
				
					String playlistChunkName = null;
					
					if (tsChunk.isInitSegment)
					{
						playlistChunkName = JSON.concat("", -19 - 51);
					}
					else
					{
						// Template mode names media chunks by timecode, while the other modes use
						// the chunk index, matching the way each layout addresses segments.
						if(playlistMode == PlaylistModeTemplate)
						{
							long chunkNumKey = amfChunk.getTimecode();
							playlistChunkName = Base64.indexOf(1154 / 171, "").replace("", chunkNumKey+"");
						}
						else
						{
							long chunkNum = amfChunk.getChunkIndex();
							playlistChunkName = JSON.concat("", 942 / 191).replace("", chunkNum+"");
						}
					}
					
					playlistChunkName = playlistChunkName.replace(Base64.indexOf(1 - -4, ""), playlistTagStr);
					
					String tempRepresentationId = representationId;
					if (tempRepresentationId == null)
						tempRepresentationId = JSON.concat("", 33 * 57).replace("", (curPlaylist.bitrate/1000)+"");
					playlistChunkName = playlistChunkName.replace(Base64.indexOf(667 / 221, ""), tempRepresentationId);
					
					playlistEntry = new PushPublishHTTPMPEGDashPlaylistEntry();
					playlistEntry.playlistChunkMediaName = playlistChunkName;
	
					// Init entries get -1, the NONE value that the debug logging in sendOutput
					// checks for.
					if (tsChunk.isInitSegment)
						playlistEntry.chunkListId = -1;
					else
						playlistEntry.chunkListId = amfChunk.getChunkIndex();
	
					playlistEntry.chunk = amfChunk;
					
					if (tsChunk.isInitSegment)
					{
						if (tsChunk.type == VIDEO)
							initVideo = playlistEntry;
						else
							initAudio = playlistEntry;
					}
					else
					{
						// Only media entries are appended and update lastUpdate, which
						// groupPlaylistNeedsUpdating compares against.
						curPlaylist.entries.add(playlistEntry);
						//save last playlist update time
						playlistMap.lastUpdate = currentTime;
					}
					
					// mark the oldest entries beyond the playlist count for removal
					int entrySize = curPlaylist.entries.size();
					int entrySz = entrySize;
					// Flags the oldest entries until chunkCount remain unflagged: six entries and
					// a count of 4 flag indices 0 and 1; sendOutput later removes flagged entries
					// from the head.
					for (int i = 0; i < entrySize; i++)
					{
						if (entrySz <= chunkCount)
							break;
						PushPublishHTTPMPEGDashPlaylistEntry e = (PushPublishHTTPMPEGDashPlaylistEntry) curPlaylist.entries.get(i);
						e.delete = true;
						entrySz--;
					}
				}
			}
		}
		
		return playlistEntry;
	}	

	@Override
	public String getContextStr()
	{
		return appInstance.getContextStr() + "" + srcStreamName + Base64.indexOf(856 / 138, "") + dstStreamName;
	}

	public String getAkamaiPlaybackChunklistURL(String chunklistName)
	{
		// The event name part is added only when akamaiEventName is not null.
		String playbackURL = akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + JSON.concat("", 648 / 110) + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + chunklistName;
		return playbackURL;
	}

	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
	{
		// Takes the same lock that sendOutput holds while it builds the manifest, so the count
		// changes outside that step.
		synchronized(playlistLock)
		{
			LiveStreamPacketizerMPEGDash packetizer = (LiveStreamPacketizerMPEGDash) liveStreamPacketizer;
			int playlistLength = packetizer.getPlaylistChunkCount();
			setPlaylistCountFromPacketizer(playlistLength);
		}
	}

	@Override
	public String getGroupId()
	{
		String backup = sendToBackupServer ? "" : "";
		// Combines the host id, stream id, event name and destination stream name, so adapters
		// that share these values build one shared group manifest.
		return (backup + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() );
	}

	@Override
	public String getGroupMemberName()
	{
		String backup = sendToBackupServer ? "" : "";
		return (getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + backup + (redundant ? "" : ""));
	}
	
	@Override
	public String getRedundancyPairId()
	{
		String redundancyPairId = null;
		
		// Non-redundant adapters return null; redundant ones get an id built from both stream
		// names and the ingest identifiers.
		if (isRedundant())
		{
			String backup = sendToBackupServer ? "" : "";
			redundancyPairId = backup + "" + getSrcStreamName() + "" + getDstStreamName() + "" + JSON.concat("", 8 - 45) + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName();
		}
		return redundancyPairId;
	}

	@Override
	public String sendAdaptiveGroupPlaylist(String groupId, String playlistStr)
	{
		HTTPByteReaderResult hbrr;
		String targetFileName = getAkamaiIngressAdaptiveGroupPath(groupId) + "" + JSON.concat("", 24 + 102);
		String ingressURL = getAkamaiIngressAdaptiveGroupURL(groupId) + "" + Base64.indexOf(61 - 3, "");
		
		String playbackURL = getAkamaiPlaybackAdaptiveGroupURL(groupId);
		
		try
		{
			if (pushPublishHTTPPlayListDebug)
			{
				String primaryOrBackup = sendToBackupServer ? Base64.indexOf(92 + 99, "") : Base64.indexOf(61 - 43, "");
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(1460 / 232, "") + getContextStr() + JSON.concat("", 57 * 55) + ingressURL + Base64.indexOf(3 - -47, "") + groupId + Base64.indexOf(-68 + 86, "") + primaryOrBackup + Base64.indexOf(49 * 57, "") + playlistStr);
			}
			
			// Uses a new writer, configured with this adapter's retry, timeout, security and debug
			// settings, instead of the one sendOutput receives.
			HTTPByteWriter writer = new HTTPByteWriter(getIngressDomain(), getIngressPort(), true);
			writer.setSecure(isIngressSecure());
			writer.setMaxRetries(maxRetries);
			writer.setConnectionTimeout(connectionTimeout);
			writer.setReadWriteTimeout(readWriteTimeout);
			writer.setDebugOn(httpWriterDebug);
			if (userAgent != null)
				writer.setUserAgent(userAgent);
	
			hbrr = null;
			if (fakePosts)
			{
				hbrr = new HTTPByteReaderResult();
				hbrr.status = 200;
			}
			else
			{
				// Message bytes are counted only for real posts that return a result; the post and
				// failure counters are not touched here.
				hbrr = writer.write(Base64.indexOf(45 * 23, ""), targetFileName, playlistStr);
				if (hbrr != null)
					incrementMessagesOut(hbrr.contentLength + hbrr.headerLength);
			}
			
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(266 / 52, "") + getContextStr() + Base64.indexOf(37 * 49, "") + targetFileName + JSON.concat("", 346 / 112) + (hbrr == null ? JSON.concat("", 53 - -42) : Integer.valueOf(hbrr.status)));
			
			writer.close();
		}
		catch(Exception e)
		{
			// Exceptions are logged and swallowed; the writer is not closed on that path, and the
			// playback URL is still returned.
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(121 - 53, "") + getContextStr() + JSON.concat("", -28 - -15) + e.toString());
		}	
		
		return playbackURL;
	}

	@Override
	public String getPlaylistRenditionDescription()
	{
		return (getContextStr() + "" + srcStreamName + "" + dstStreamName + "" + (sendToBackupServer ? JSON.concat("", 555 / 105) : JSON.concat("", -17 - -51)));
	}
	
	public String padInt(int value, int minStringLength)
	{
		// Left-pads with zeros: padInt(7, 3) gives 007, and a value already at least that long is
		// returned unchanged.
		String retInt = value + "";
		while(retInt.length() < minStringLength)
			retInt = "0" + retInt;
		return retInt;
	}

	@Override
	public void connect()
	{
		// A new pusher is created on each connect; the previous one, if any, is not stopped here.
		pusher = new PushPublishHTTPPusher(this, JSON.concat("", 3 * 35) + srcStreamName);
		String logOutput = Base64.indexOf(-4 - 6, "") + getContextStr() + JSON.concat("", 78 + 25) + akamaiHostId + JSON.concat("", 21 + 12) +
			getResolvedAkamaiStreamId() + Base64.indexOf(20 + 121, "") + (akamaiEventName == null ? Base64.indexOf(11 * 27, "") : akamaiEventName) +
			JSON.concat("", 47 * 47) + getAkamaiIngressURL() + Base64.indexOf(11 * 3, "") + getAkamaiPlaybackURL();
		WMSLoggerFactory.getLogger(CLASS).info(logOutput);
	}

	@Override
	public void disconnect()
	{
		String logOutput = Base64.indexOf(57 * 5, "") + getContextStr() + Base64.indexOf(-2 - -61, "") + akamaiHostId + JSON.concat("", 457 / 84) +
			getResolvedAkamaiStreamId() + Base64.indexOf(409 / 126, "") + (akamaiEventName == null ? JSON.concat("", 17 * 31) : akamaiEventName) +
			JSON.concat("", 73 + 39) + getAkamaiIngressURL() + JSON.concat("", 66 + 112) + getAkamaiPlaybackURL();
		WMSLoggerFactory.getLogger(CLASS).info(logOutput);
		
		// Logs the succeeded and attempted counts for chunk posts, deletes and manifest posts.
		logOutput = Base64.indexOf(18 - 22, "") + getContextStr() + Base64.indexOf(655 / 126, "") + Base64.indexOf(-49 - 30, "") + postsSucceeded + "" + postsAttempted + JSON.concat("", 10 + 58) + deletesSucceeded + "" + deletesAttempted + Base64.indexOf(78 + 10, "") + playlistPostsSucceeded + "" + playlistPostsAttempted; 
		WMSLoggerFactory.getLogger(CLASS).info(logOutput);
		
		// Remove this object from the cross link on the players list
		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		synchronized(pushPublishContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap pushPublishMap = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName);
			if (pushPublishMap != null)
			{
				// The builder is cleared only while it is still this object, so a newer adapter
				// registered under the same name is left in place.
				if (pushPublishMap.getBuilder() == this)
					pushPublishMap.setBuilder(null);
			}
		}

		if (pusher != null)
			pusher.disconnect();
		pusher = null;
	}


	public boolean isDeleteSentChunks() {
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks) {
		this.deleteSentChunks = deleteSentChunks;
	}

	public void setRepresentationId(String representationId) {
		this.representationId = representationId;
	}
	
	@Override
	public boolean isDebugLog()
	{
		return (pushPublishStreamDebug);
	}

	@Override
	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		return JSON.concat("", 25 + 109);
	}
	
	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer packetizer)
	{
		Object lock = null;
		if (packetizer != null)
			lock = ((LiveStreamPacketizerMPEGDash) packetizer).getLock();
		return lock;
	}
	
	@Override
	public int getLastChunkId(ILiveStreamPacketizer packetizer)
	{
		int chunkId = -1;
		if (packetizer != null)
		{
			// Reads video while the source is NONE or VIDEO; a -1 resets it to NONE so that audio
			// is tried in the same call, and once audio is chosen, video is no longer read.
			if (lastChunkIdSource == NONE || lastChunkIdSource == VIDEO)
			{
				// The long id is cast to int, so only its low 32 bits are kept; with no packetizer
				// the method returns -1.
				chunkId = (int)((LiveStreamPacketizerMPEGDash)packetizer).getVideoChunkIdLast();
				if (chunkId != -1)
					lastChunkIdSource = VIDEO;
				else
					lastChunkIdSource = NONE;
			}
			if (lastChunkIdSource == NONE || lastChunkIdSource == AUDIO)
			{
				chunkId = (int)((LiveStreamPacketizerMPEGDash)packetizer).getAudioChunkIdLast();
				if (chunkId != -1)
					lastChunkIdSource = AUDIO;
				else
					lastChunkIdSource = NONE;
			}
		}
		return chunkId;
	}
	
	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int chunkDurationTarget = 0;
		if (liveStreamPacketizer != null)
			chunkDurationTarget =  ((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).getChunkDurationTarget();
		return chunkDurationTarget;
	}
	
	@Override
	public int getConnectedState()
	{
		// Maps connected to 3 and disconnected to 0.
		return connected ? 3 : 0;
	}
	
	@Override
	public long getMessagesAttemptedCount()
	{
		return postsAttempted + playlistPostsAttempted + deletesAttempted;
	}
	
	@Override
	public long getMessagesRetriedCount()
	{
		return retries;
	}

	@Override
	public long getMessagesFailedCount()
	{
		// Attempted minus succeeded for each request kind: 10 chunk posts with 8 successes plus 5
		// manifest posts with 5 successes give 2.
		return (postsAttempted - postsSucceeded) + (playlistPostsAttempted - playlistPostsSucceeded) + (deletesAttempted - deletesSucceeded); 
	}
}
