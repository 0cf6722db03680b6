/*
 * Answers the HLS packetizer calls by delegating to one wrapped LiveStreamPacketizerCmaf.
 * Lifecycle and packet calls are forwarded unchanged, while chunk ids, chunk counts and emptiness
 * are derived from getSegmentIndexes. Because that list holds only complete segments, a segment
 * still being filled is never reported as a chunk. Playlist, segment, codec and bitrate queries
 * read the wrapped packetizer's state, and getLock returns the wrapped packetizer's lock, so a
 * caller can hold it across several queries.
 */
package com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.ILiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IMediaSegment;
import com.lanteza.wms.httpstreamer.model.SegmentFormat;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;

import java.util.List;

/**
 * Presents a LiveStreamPacketizerCmaf as an HLS packetizer, so users of
 * ILiveStreamPacketizerCupertino (push publishing) can read its playlists and segments. The int
 * argument of the chunk methods selects the track: 1 audio, anything else video; chunk ids are
 * the media sequence numbers of the complete segments.
 */
public class CmafCupertinoPacketizerAdapter implements ILiveStreamPacketizerCupertino
{
	private final LiveStreamPacketizerCmaf packetizer;
	
	public CmafCupertinoPacketizerAdapter(LiveStreamPacketizerCmaf packetizer) throws LicensingException
	{
		this.packetizer = packetizer;
	}
	
	/**
	 * Rendition 1 means audio; 0, 2 or any other value selects the video track.
	 */
	private static boolean isAudio(int rendition)
	{
		return rendition == 1;
	}
	
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		packetizer.init(streamName, packetizerName, appInstance, liveStreamPacketizerItem);
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return packetizer.getProperties();
	}
	
	@Override
	public void shutdown()
	{
		packetizer.shutdown();
	}
	
	@Override
	public int getLiveStreamPacketizerId()
	{
		return packetizer.getLiveStreamPacketizerId();
	}
	
	@Override
	public void setLiveStreamPacketizerId(int id)
	{
		packetizer.setLiveStreamPacketizerId(id);
	}
	
	@Override
	public void setRepeaterEdge(boolean isEdge)
	{
		packetizer.setRepeaterEdge(isEdge);
	}
	
	@Override
	public long getRepeaterLastSeqence()
	{
		return packetizer.getRepeaterLastSeqence();
	}
	
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		packetizer.handlePacket(stream, packet);
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		packetizer.startStream(stream);
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		packetizer.resetStream(stream);
	}

	@Override
	public IMediaStream getAndSetStartStream(IMediaStream realStream)
	{
		return packetizer.getAndSetStartStream(realStream);
	}

	@Override
	public int getFirstChunkId(int rendition)
	{
		// Returns -1 when the track has no complete segment yet; otherwise the oldest kept media
		// sequence number, for example 4 when segments 4 to 13 are kept.
		List<Long> indexes = packetizer.getSegmentIndexes(isAudio(rendition));
		return indexes.isEmpty() ? -1 : indexes.get(0).intValue();
	}
	
	@Override
	public int getLastChunkId(int rendition)
	{
		List<Long> indexes = packetizer.getSegmentIndexes(isAudio(rendition));
		// The newest complete segment, or -1 when there is none; the segment currently being
		// filled is not counted.
		return indexes.isEmpty() ? -1 : indexes.get(indexes.size() - 1).intValue();
	}
	
	@Override
	public String getPlaylistStr()
	{
		// Prefers the video playlist and falls back to audio only when the video track has no
		// segments, as with an audio-only stream.
		String playlist = packetizer.getPlaylistStr(false);
		return playlist != null ? playlist : packetizer.getPlaylistStr(true);
	}
	
	@Override
	public String getPlaylistVideoStr()
	{
		return packetizer.getPlaylistStr(false);
	}
	
	@Override
	public String getPlaylistAudioStr()
	{
		return packetizer.getPlaylistStr(true);
	}
	
	@Override
	public IMediaSegment getChunkById(int rendition, long id)
	{
		// The SegmentFormat argument is fixed to the CMAF value of the track; only complete
		// segments are returned, so an id of a segment still in progress or already trimmed gives
		// null.
		return isAudio(rendition) ? packetizer.getAudioSegment(SegmentFormat.CMAF_AUDIO, id) : packetizer.getVideoSegment(SegmentFormat.CMAF_VIDEO, id);
	}
	
	@Override
	public int getMaxChunkCount()
	{
		return packetizer.getMaxSegmentCount();
	}
	
	@Override
	public int getPlaylistChunkCount()
	{
		// The larger of the two tracks' complete segment counts, because with video present audio
		// follows the video numbering but may hold a different number of complete segments.
		return Math.max(packetizer.getSegmentIndexes(false).size(), packetizer.getSegmentIndexes(true).size());
	}
	
	@Override
	public long getCalculatedBitratePeak()
	{
		// Sum of the two tracks' peaks, each the highest bits per second of a single complete
		// segment; for example 2000000 video plus 128000 audio gives 2128000.
		return packetizer.getBitratePeak(false) + packetizer.getBitratePeak(true);
	}
	
	@Override
	public long getCalculatedAudioBitratePeak()
	{
		return packetizer.getBitratePeak(true);
	}
	
	@Override
	public String getResolutionStr()
	{
		MediaCodecInfoVideo codecInfoVideo = packetizer.getCodecInfoVideo();
		// Null until a video codec config with positive display width and height has been decoded;
		// otherwise, for example, "1280x720".
		if (codecInfoVideo == null || codecInfoVideo.getDisplayWidth() <= 0 || codecInfoVideo.getDisplayHeight() <= 0)
			return null;
		return codecInfoVideo.getDisplayWidth() + "x" + codecInfoVideo.getDisplayHeight();
	}
	
	@Override
	public String getCodecsStr(int rendition)
	{
		// Joins video then audio codec strings with a comma; when either is missing the other is
		// returned alone, and null when both are missing.
		String videoCodecs = getCodecsVideoStr(rendition);
		String audioCodecs = getCodecsAudioStr(rendition);
		if (videoCodecs == null)
			return audioCodecs;
		if (audioCodecs == null)
			return videoCodecs;
		return videoCodecs + "," + audioCodecs;
	}
	
	@Override
	public String getCodecsVideoStr(int rendition)
	{
		MediaCodecInfoVideo codecInfoVideo = packetizer.getCodecInfoVideo();
		return codecInfoVideo == null ? null : codecInfoVideo.toCodecsStr();
	}
	
	@Override
	public String getCodecsAudioStr(int rendition)
	{
		MediaCodecInfoAudio codecInfoAudio = packetizer.getCodecInfoAudio();
		return codecInfoAudio == null ? null : codecInfoAudio.toCodecsStr();
	}
	
	@Override
	public IMediaSegment getVideoInit(SegmentFormat format)
	{
		return packetizer.getVideoInit(format);
	}
	
	@Override
	public IMediaSegment getAudioInit(SegmentFormat format)
	{
		return packetizer.getAudioInit(format);
	}
	
	@Override
	public ILiveTimedTextProvider getCaptionProvider()
	{
		return packetizer.getCaptionProvider();
	}
	
	@Override
	public String getLiveStreamPacketizerName()
	{
		return packetizer.getPacketizerName();
	}
	
	@Override
	public int getChunkCount(int rendition)
	{
		return packetizer.getSegmentIndexes(isAudio(rendition)).size();
	}
	
	@Override
	public String getRandomSessionStr()
	{
		return packetizer.getRandomSessionStr();
	}
	
	@Override
	public boolean isCustomChunkId()
	{
		// Chunk ids are the packetizer's own media sequence numbers, not ids assigned by the
		// caller.
		return false;
	}
	
	@Override
	public Object getLock()
	{
		// The wrapped packetizer's lock, which guards its track state and segment lists.
		return packetizer.getLock();
	}
	
	@Override
	public boolean isEmptyPlaylist()
	{
		// Empty only when neither track has a complete segment.
		return isEmptyVideoPlaylist() && isEmptyAudioPlaylist();
	}
	
	@Override
	public boolean isEmptyVideoPlaylist()
	{
		return packetizer.getSegmentIndexes(false).isEmpty();
	}
	
	@Override
	public boolean isEmptyAudioPlaylist()
	{
		return packetizer.getSegmentIndexes(true).isEmpty();
	}
}
