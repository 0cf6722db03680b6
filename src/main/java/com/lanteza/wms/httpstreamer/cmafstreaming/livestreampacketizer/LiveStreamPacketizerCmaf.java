/*
 * Turns the audio and video packets of one live stream into low latency CMAF segments and
 * playlists. internalHandlePacket sends each packet, under lock, to handleVideoPacket or
 * handleAudioPacket. Codec config packets build the track's init header, and media frames gather
 * in the track's open part until finishPart writes them as one chunk and republishes that track's
 * playlist. Segments are kept per track in a TreeMap trimmed to maxSegmentCount, and the public
 * getters read the same state under the same lock. A track drops frames until its codec config has
 * produced an init header, and video waits for a key frame to open its first segment.
 */
package com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.PlaylistKey;
import com.lanteza.wms.httpstreamer.model.SegmentFormat;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.manifest.builder.ManifestService;
import com.lanteza.wms.manifest.model.m3u8.MediaPlaylist;
import com.lanteza.wms.manifest.model.m3u8.Segment;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPreloadHintPart;
import com.lanteza.wms.manifest.writer.m3u8.PlaylistWriter;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Live packetizer for low latency HLS with CMAF: cuts the audio (AAC) and video (H.264/H.265)
 * of a live stream into fragmented MP4 segments per track, each made of partial segments (one
 * moof/mdat chunk each). Video segments start on key frames once the segment duration is
 * reached; with video present, audio segments follow the video segment boundaries so both
 * tracks use the same media sequence numbers. After every finished part the track's media
 * playlist is published to ManifestService under the content type "audio" or "video".
 *
 * Properties: cmafSegmentDuration (ms, default 6000), cmafPartDuration (ms, default 1000),
 * cmafMaxSegmentCount (default 10).
 */
public class LiveStreamPacketizerCmaf extends LiveStreamPacketizerBase
{
	/**
	 * Logger key for the warnings and errors below.
	 */
	private static final Class<LiveStreamPacketizerCmaf> CLASS = LiveStreamPacketizerCmaf.class;
	
	public static final String CONTENTTYPE_AUDIO = "audio";
	public static final String CONTENTTYPE_VIDEO = "video";
	
	/**
	 * Defaults in milliseconds, used when the cmaf properties are absent; init overrides them from
	 * the packetizer properties.
	 */
	public static final int DEFAULT_SEGMENTDURATION = 6000;
	public static final int DEFAULT_PARTDURATION = 1000;
	public static final int DEFAULT_MAXSEGMENTCOUNT = 10;
	
	// segments whose parts are still listed in the playlist
	private static final int PART_SEGMENT_COUNT = 3;
	
	/**
	 * One media segment of a track. Parts are appended in order while it is open; duration stays 0
	 * and complete stays false until finishSegment runs.
	 */
	class CmafTrackSegment
	{
		long index = 0;
		long startTimecode = 0;
		long duration = 0;
		boolean complete = false;
		List<CmafSegment> parts = new ArrayList<CmafSegment>();
		
		CmafTrackSegment(long index, long startTimecode)
		{
			this.index = index;
			this.startTimecode = startTimecode;
		}
	}
	
	/**
	 * Per-track state. init stays null until an accepted codec config, and frames are dropped
	 * while it is null. timescale is 1000 until the config sets it (90000 for video, the sample
	 * rate for audio). partStartTimecode of -1 means no part is open, and sequenceNumber numbers
	 * every chunk written for the track.
	 */
	class CmafTrack
	{
		int type = 0;
		String contentType = null;
		int codec = -1;
		MediaCodecInfoAudio codecInfoAudio = null;
		MediaCodecInfoVideo codecInfoVideo = null;
		long timescale = 1000;
		CmafSegment init = null;
		TreeMap<Long, CmafTrackSegment> segments = new TreeMap<Long, CmafTrackSegment>();
		CmafTrackSegment current = null;
		List<IMP4MediaPacket> partFrames = new ArrayList<IMP4MediaPacket>();
		long partStartTimecode = -1;
		boolean partIndependent = false;
		int sequenceNumber = 1;
		
		CmafTrack(int type, String contentType)
		{
			this.type = type;
			this.contentType = contentType;
		}
		
		/**
		 * Clears segments and the open part but keeps codec, init, timescale and sequenceNumber,
		 * so after a stream restart the same header is still served and chunk numbering keeps
		 * rising.
		 */
		void reset()
		{
			segments.clear();
			current = null;
			partFrames.clear();
			partStartTimecode = -1;
		}
	}
	
	protected int segmentDuration = DEFAULT_SEGMENTDURATION;
	protected int partDuration = DEFAULT_PARTDURATION;
	protected int maxSegmentCount = DEFAULT_MAXSEGMENTCOUNT;
	
	/**
	 * Guards both tracks and nextSegmentIndex; packet handling and every getter synchronize on it,
	 * and getLock hands it out.
	 */
	protected Object lock = new Object();
	protected CmafTrack audioTrack = new CmafTrack(IVHost.CONTENTTYPE_AUDIO, CONTENTTYPE_AUDIO);
	protected CmafTrack videoTrack = new CmafTrack(IVHost.CONTENTTYPE_VIDEO, CONTENTTYPE_VIDEO);
	/**
	 * Shared media sequence counter; video takes a number for each new segment, and audio takes
	 * from it only when there is no video config.
	 */
	protected long nextSegmentIndex = 0;
	protected String randomSessionStr = null;
	
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		super.init(streamName, packetizerName, appInstance, liveStreamPacketizerItem);
		
		segmentDuration = properties.getPropertyInt("cmafSegmentDuration", segmentDuration);
		partDuration = properties.getPropertyInt("cmafPartDuration", partDuration);
		maxSegmentCount = properties.getPropertyInt("cmafMaxSegmentCount", maxSegmentCount);
		// The mask clears the sign bit, so the hex string is never the eight-digit form of a
		// negative int.
		randomSessionStr = Integer.toHexString(new Random().nextInt() & 0x7FFFFFFF);
	}
	
	@Override
	public void shutdown()
	{
		super.shutdown();
		
		// Mirrors publishPlaylist, which only publishes when appInstance is set; both track keys
		// are removed even if one track never published.
		if (appInstance != null)
		{
			ManifestService.removeManifest(getPlaylistKey(audioTrack));
			ManifestService.removeManifest(getPlaylistKey(videoTrack));
		}
	}
	
	@Override
	public void internalStartStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			audioTrack.reset();
			videoTrack.reset();
		}
	}
	
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			audioTrack.reset();
			videoTrack.reset();
		}
	}
	
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Packets shorter than two bytes cannot hold even an audio tag header and are ignored.
		if (packet == null || packet.getSize() < 2)
			return;
		
		try
		{
			synchronized(lock)
			{
				// The packetizeVideo and packetizeAudio flags come from the base class; a packet
				// of a disabled track, or of any other type, is dropped.
				if (packet.getType() == IVHost.CONTENTTYPE_VIDEO && packetizeVideo)
					handleVideoPacket(packet);
				else if (packet.getType() == IVHost.CONTENTTYPE_AUDIO && packetizeAudio)
					handleAudioPacket(packet);
			}
		}
		catch (Exception e)
		{
			// A failing packet is logged and skipped; the lock is already released and the track
			// state keeps whatever was changed before the failure.
			WMSLoggerFactory.getLogger(CLASS).error("LiveStreamPacketizerCmaf.internalHandlePacket[" + getContextStr() + "]: ", e);
		}
	}
	
	private void handleVideoPacket(AMFPacket packet)
	{
		// Codec config packets only rebuild the header and never become frames.
		if (FLVUtils.isVideoCodecConfig(packet))
		{
			setVideoCodecConfig(packet);
			return;
		}
		// The FLV video tag header is five bytes (frame type and codec byte, packet type,
		// three-byte composition time), so a packet of five bytes or fewer has no payload.
		if (videoTrack.init == null || packet.getSize() <= 5)
			return;
		
		long timecode = packet.getAbsTimecode();
		// FLV frame type 1 is a key frame.
		boolean isKey = FLVUtils.getVideoFrameType(packet) == 1;
		
		if (videoTrack.current == null)
		{
			// The first segment waits for a key frame so that every video segment starts
			// independent.
			if (!isKey)
				return;
			startSegment(videoTrack, nextSegmentIndex++, timecode);
		}
		else if (isKey && timecode - videoTrack.current.startTimecode >= segmentDuration)
		{
			// A cut happens only on a key frame once the segment is long enough. With 6000 ms and
			// key frames at 4000 and 8000 after a start at 0, the segment ends at 8000 and lasts
			// 8000. The open part is closed first so its frames stay in the old segment, and this
			// frame then opens part 0 of the new one.
			finishPart(videoTrack, timecode);
			finishSegment(videoTrack, timecode);
			startSegment(videoTrack, nextSegmentIndex++, timecode);
		}
		else if (videoTrack.partStartTimecode >= 0 && timecode - videoTrack.partStartTimecode >= partDuration)
		{
			// Parts are cut by time alone; with 1000 ms and a part opened at 2000, a frame at 3000
			// closes that part and starts the next.
			finishPart(videoTrack, timecode);
		}
		
		// The frame is built after any cut, so addFrame puts it in the new part.
		MP4MediaPacket frame = new MP4MediaPacket();
		frame.setType(IVHost.CONTENTTYPE_VIDEO);
		// Milliseconds become 90 kHz ticks, for example 40 ms gives 3600.
		frame.setTimecode(toTrackTime(videoTrack, timecode));
		// The composition time offset is converted the same way, so 80 ms gives 7200.
		frame.setCTTS(toTrackTime(videoTrack, FLVUtils.getVideoTimecodeOffset(packet)));
		frame.setFrameType(FLVUtils.getVideoFrameType(packet));
		// The payload after the five-byte header becomes the frame's sample data.
		frame.getFragmentList().addPacketFragment(new PacketFragment(packet.getData(), 5, packet.getSize() - 5));
		addFrame(videoTrack, frame, timecode, isKey);
	}
	
	private void handleAudioPacket(AMFPacket packet)
	{
		if (FLVUtils.isAudioCodecConfig(packet))
		{
			setAudioCodecConfig(packet);
			return;
		}
		if (audioTrack.init == null)
			return;
		
		// AAC tags carry a second header byte (the AAC packet type), other formats one; since only
		// AAC configs are accepted, in practice the header is two bytes.
		int headerSize = audioTrack.codec == 10 ? 2 : 1;
		if (packet.getSize() <= headerSize)
			return;
		
		long timecode = packet.getAbsTimecode();
		long segmentIndex = -1;
		// With a video config present, audio segment numbers come from the video segments rather
		// than from nextSegmentIndex.
		if (videoTrack.init != null)
		{
			// follow the video segments: the audio of video segment N is audio segment N
			Map.Entry<Long, CmafTrackSegment> videoSegment = null;
			// Picks the last video segment starting at or before the audio time; for video
			// segments 4 at 0 and 5 at 6000, audio at 6500 maps to 5.
			for(Map.Entry<Long, CmafTrackSegment> entry : videoTrack.segments.entrySet())
			{
				if (entry.getValue().startTimecode <= timecode)
					videoSegment = entry;
			}
			// Audio older than every kept video segment, or audio arriving before the first video
			// segment, is dropped.
			if (videoSegment == null)
				return;
			segmentIndex = videoSegment.getKey().longValue();
		}
		
		if (audioTrack.current == null)
		{
			// In audio-only mode the segment takes the next shared sequence number.
			startSegment(audioTrack, segmentIndex >= 0 ? segmentIndex : nextSegmentIndex++, timecode);
		}
		else if ((segmentIndex >= 0 && segmentIndex > audioTrack.current.index) || (segmentIndex < 0 && timecode - audioTrack.current.startTimecode >= segmentDuration))
		{
			// Audio cuts need no key frame: with video they follow the video index moving up, and
			// without it the segment duration alone decides.
			finishPart(audioTrack, timecode);
			finishSegment(audioTrack, timecode);
			startSegment(audioTrack, segmentIndex >= 0 ? segmentIndex : nextSegmentIndex++, timecode);
		}
		else if (audioTrack.partStartTimecode >= 0 && timecode - audioTrack.partStartTimecode >= partDuration)
		{
			finishPart(audioTrack, timecode);
		}
		
		MP4MediaPacket frame = new MP4MediaPacket();
		frame.setType(IVHost.CONTENTTYPE_AUDIO);
		frame.setTimecode(toTrackTime(audioTrack, timecode));
		frame.setFrameType(0);
		frame.getFragmentList().addPacketFragment(new PacketFragment(packet.getData(), headerSize, packet.getSize() - headerSize));
		// Every audio frame counts as a key frame, so every audio part is marked independent.
		addFrame(audioTrack, frame, timecode, true);
	}
	
	private void setVideoCodecConfig(AMFPacket packet)
	{
		// Needs more than the five-byte header to hold any configuration bytes.
		if (packet.getSize() <= 5)
			return;
		
		int codec = FLVUtils.getVideoCodec(packet);
		// Copies the decoder configuration record that follows the header.
		byte[] codecConfig = new byte[packet.getSize() - 5];
		System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
		
		MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
		codecInfo.setCodecId(codec);
		codecInfo.setCodecConfig(codecConfig);
		// FLV codec id 7 is H.264 (AVC); the config is decoded as an AVCC record.
		if (codec == 7)
		{
			H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(codecConfig, 0);
			// An undecodable record leaves the previous codec info and header unchanged.
			if (configInfo == null)
				return;
			codecInfo.setVideoProfile(configInfo.profileIDC);
			codecInfo.setVideoLevel(configInfo.levelIDC);
			codecInfo.setVideoWidth(configInfo.width);
			codecInfo.setVideoHeight(configInfo.height);
			codecInfo.setDisplayWidth(configInfo.displayWidth);
			codecInfo.setDisplayHeight(configInfo.displayHeight);
			codecInfo.setFrameRate(configInfo.frameRate);
		}
		else if (codec == 12)
		{
			H265CodecConfigInfo configInfo = H265Utils.decodeHVCC(codecConfig, 0);
			if (configInfo == null)
				return;
			codecInfo.setVideoProfile(configInfo.getProfile());
			codecInfo.setVideoLevel(configInfo.getLevel());
			codecInfo.setVideoWidth(configInfo.getFrameWidth());
			codecInfo.setVideoHeight(configInfo.getFrameHeight());
			codecInfo.setDisplayWidth(configInfo.getDisplayWidth());
			codecInfo.setDisplayHeight(configInfo.getDisplayHeight());
			codecInfo.setFrameRate(configInfo.getFrameRate());
		}
		else
		{
			// For an unsupported codec init keeps its earlier value, so with no earlier config
			// every video frame is dropped.
			WMSLoggerFactory.getLogger(CLASS).warn("LiveStreamPacketizerCmaf.setVideoCodecConfig[" + getContextStr() + "]: video codec not supported: " + FLVUtils.videoCodecToString(codec));
			return;
		}
		
		videoTrack.codec = codec;
		videoTrack.codecInfoVideo = codecInfo;
		// Video tracks always use 90000 ticks per second.
		videoTrack.timescale = 90000;
		// The header is rebuilt on every accepted config, so getVideoInit reflects the latest one.
		videoTrack.init = writeInit(videoTrack);
	}
	
	private void setAudioCodecConfig(AMFPacket packet)
	{
		int codec = FLVUtils.getAudioCodec(packet);
		// Only AAC (id 10) is taken, and it needs the two header bytes plus at least two
		// configuration bytes.
		if (codec != 10 || packet.getSize() < 4)
		{
			WMSLoggerFactory.getLogger(CLASS).warn("LiveStreamPacketizerCmaf.setAudioCodecConfig[" + getContextStr() + "]: audio codec not supported: " + FLVUtils.audioCodecToString(codec));
			return;
		}
		
		byte[] codecConfig = new byte[packet.getSize() - 2];
		System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
		AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		if (aacFrame == null)
			return;
		
		MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
		codecInfo.setCodecId(10);
		codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
		codecInfo.setAudioExtendedObjectType(aacFrame.getExtendedObjectType());
		codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
		codecInfo.setAudioChannels(aacFrame.getChannels());
		codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
		codecInfo.setCodecConfig(codecConfig);
		
		audioTrack.codec = 10;
		audioTrack.codecInfoAudio = codecInfo;
		// Audio time runs at the sample rate, with 48000 as fallback; at 44100, 1000 ms becomes
		// 44100 ticks.
		audioTrack.timescale = aacFrame.getSampleRate() > 0 ? aacFrame.getSampleRate() : 48000;
		audioTrack.init = writeInit(audioTrack);
	}
	
	private static long toTrackTime(CmafTrack track, long timeMillis)
	{
		// Integer arithmetic truncates: 23 ms at 44100 gives 1014300 / 1000 = 1014.
		return timeMillis * track.timescale / 1000;
	}
	
	private void addFrame(CmafTrack track, MP4MediaPacket frame, long timecode, boolean isKey)
	{
		// The first frame of a part sets its start time, and the part is independent only if that
		// first frame is a key frame.
		if (track.partFrames.isEmpty())
		{
			track.partStartTimecode = timecode;
			track.partIndependent = isKey;
		}
		track.partFrames.add(frame);
	}
	
	private void startSegment(CmafTrack track, long index, long timecode)
	{
		// Adding a segment evicts the oldest ones beyond maxSegmentCount; with 10, starting
		// segment 10 while 0 to 9 are kept drops 0.
		track.current = new CmafTrackSegment(index, timecode);
		track.segments.put(Long.valueOf(index), track.current);
		while (track.segments.size() > maxSegmentCount)
			track.segments.pollFirstEntry();
	}
	
	private void finishSegment(CmafTrack track, long endTimecode)
	{
		// No-op when no segment is open.
		if (track.current == null)
			return;
		
		// Duration runs up to the frame that starts the next segment; a start of 0 and an end of
		// 8000 give 8000.
		track.current.duration = endTimecode - track.current.startTimecode;
		track.current.complete = true;
		track.current = null;
	}
	
	/**
	 * Writes the frames collected for the current part as one moof/mdat chunk and publishes the
	 * track's playlist.
	 */
	private void finishPart(CmafTrack track, long endTimecode)
	{
		// No-op without an open segment or without collected frames.
		if (track.current == null || track.partFrames.isEmpty())
			return;
		
		// Part duration in milliseconds, stored on the CmafSegment.
		long duration = endTimecode - track.partStartTimecode;
		PacketFragmentList fragments = writeChunk(track, toTrackTime(track, track.partStartTimecode), toTrackTime(track, endTimecode));
		// The part index is the count of earlier parts, so parts are numbered 0, 1, 2 within each
		// segment.
		CmafSegment part = new CmafSegment(track.type, track.current.index, track.current.parts.size(), track.partStartTimecode, duration, track.partIndependent, fragments);
		track.current.parts.add(part);
		
		// A fresh list is assigned rather than clearing the old one, so the list handed to the
		// writer as media.packets is left as it was.
		track.partFrames = new ArrayList<IMP4MediaPacket>();
		track.partStartTimecode = -1;
		
		// The playlist is republished after every part, so clients see updates at part
		// granularity.
		publishPlaylist(track);
	}
	
	private MP4FragmentWriterMedia createMedia(CmafTrack track)
	{
		// Reads codecInfoVideo or codecInfoAudio, so it runs only after the matching codec config
		// has been set, as writeInit and writeChunk require.
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.writeUUID = false;
		media.timescaleAdjust = 1;
		media.timescale = track.timescale;
		// Each track is written as its own single-track file, so both tracks use track id 1.
		media.trackId = 1;
		media.trackType = track.type;
		media.trackCodec = track.codec;
		media.trackTimescale = track.timescale;
		media.tfhdFlags = 58;
		media.tfhdSampleDescriptionIndex = 1;
		media.majorBrand = "iso6";
		media.compatibleBrands = new String[] {"iso6", "cmfc"};
		if (track.type == IVHost.CONTENTTYPE_VIDEO)
		{
			media.trunFlags = 3841;
			// H.265 tracks pass their configuration record as HVCC and H.264 tracks as AVCC.
			if (track.codec == 12)
				media.trackHVCCBytes = track.codecInfoVideo.getCodecConfig();
			else
				media.trackAVCCBytes = track.codecInfoVideo.getCodecConfig();
			media.trackWidth = track.codecInfoVideo.getDisplayWidth();
			media.trackHeight = track.codecInfoVideo.getDisplayHeight();
		}
		else
		{
			media.trunFlags = 769;
			media.trackAudioSampleRate = track.codecInfoAudio.getAudioSampleFrequency();
			media.trackAudioChannelCount = track.codecInfoAudio.getAudioChannels();
			media.trackAudioCodecConfigBytes = track.codecInfoAudio.getCodecConfig();
		}
		return media;
	}
	
	/**
	 * The CMAF header of a track: ftyp and moov with the track's sample description.
	 */
	private CmafSegment writeInit(CmafTrack track)
	{
		MP4FragmentWriterMedia media = createMedia(track);
		// Only one of audioMedia and videoMedia is set, so sizing and the IODS box describe this
		// track alone.
		MP4FragmentWriterMedia audioMedia = track.type == IVHost.CONTENTTYPE_AUDIO ? media : null;
		MP4FragmentWriterMedia videoMedia = track.type == IVHost.CONTENTTYPE_VIDEO ? media : null;
		
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		// The buffer is sized before writing; each write returns the next position, and the start
		// and stop calls must stay paired in this nesting order.
		byte[] content = new byte[MP4FragmentWriter.getDashInitFileSize(audioMedia, videoMedia, false)];
		int pos = MP4FragmentWriter.writeAtomFTYP(content, 0, context, media);
		pos = MP4FragmentWriter.writeStartMOOV(content, pos, context);
		pos = MP4FragmentWriter.writeAtomMVHD(content, pos, context, media, 2);
		pos = MP4FragmentWriter.writeAtomIODS(content, pos, context, audioMedia, videoMedia);
		pos = MP4FragmentWriter.writeStartMVEX(content, pos, context);
		pos = MP4FragmentWriter.writeAtomTREX(content, pos, context, media);
		pos = MP4FragmentWriter.writeStopMVEX(content, pos, context);
		pos = MP4FragmentWriter.writeStartTRAK(content, pos, context);
		pos = MP4FragmentWriter.writeAtomTKHD(content, pos, context, media);
		pos = MP4FragmentWriter.writeStartMDIA(content, pos, context);
		pos = MP4FragmentWriter.writeAtomMDHD(content, pos, context, media);
		pos = MP4FragmentWriter.writeAtomHDLR(content, pos, context, media);
		pos = MP4FragmentWriter.writeStartMINF(content, pos, context);
		pos = MP4FragmentWriter.writeAtomVMHDSMHD(content, pos, context, media);
		pos = MP4FragmentWriter.writeStartDINF(content, pos, context);
		pos = MP4FragmentWriter.writeAtomDREF(content, pos, context, media);
		pos = MP4FragmentWriter.writeStopDINF(content, pos, context);
		pos = MP4FragmentWriter.writeStartSTBL(content, pos, context);
		pos = MP4FragmentWriter.writeAtomSTSD(content, pos, context, media);
		pos = MP4FragmentWriter.writeAtomSTTSEmpty(content, pos, context, media);
		pos = MP4FragmentWriter.writeAtomSTSCEmpty(content, pos, context, media);
		pos = MP4FragmentWriter.writeAtomSTSZEmpty(content, pos, context, media);
		pos = MP4FragmentWriter.writeAtomSTCOEmpty(content, pos, context, media);
		pos = MP4FragmentWriter.writeStopSTBL(content, pos, context);
		pos = MP4FragmentWriter.writeStopMINF(content, pos, context);
		pos = MP4FragmentWriter.writeStopMDIA(content, pos, context);
		pos = MP4FragmentWriter.writeStopTRAK(content, pos, context);
		MP4FragmentWriter.writeStopMOOV(content, pos, context);
		
		PacketFragmentList fragments = new PacketFragmentList();
		fragments.addPacketFragment(new PacketFragment(content, 0, content.length));
		// Segment and part index -1 mark the header, which has no time or duration.
		return new CmafSegment(track.type, -1, -1, 0, 0, true, fragments);
	}
	
	/**
	 * One CMAF chunk of a track: moof (mfhd, traf with tfhd, tfdt and trun) and mdat with the
	 * collected frames; times in the track timescale.
	 */
	private PacketFragmentList writeChunk(CmafTrack track, long startTime, long endTime)
	{
		MP4FragmentWriterMedia media = createMedia(track);
		media.packets = track.partFrames;
		// mfhd sequence numbers rise by one per chunk of this track, starting at 1.
		media.sequenceNumber = track.sequenceNumber++;
		media.startTimecode = startTime;
		media.lastTimecode = endTime;
		// For a video part from 2000 to 3000 ms the times are 180000 and 270000, so the duration
		// is 90000.
		media.duration = endTime - startTime;
		media.trackDuration = media.duration;
		// Total sample bytes of the part, used to size the mdat.
		int mediaSize = 0;
		for(IMP4MediaPacket frame : track.partFrames)
			mediaSize += frame.getSize();
		media.mediaSize = mediaSize;
		
		MP4FragmentWriterMedia audioMedia = track.type == IVHost.CONTENTTYPE_AUDIO ? media : null;
		MP4FragmentWriterMedia videoMedia = track.type == IVHost.CONTENTTYPE_VIDEO ? media : null;
		
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		// The header buffer holds the moof and only the mdat box start; the frame bytes are
		// appended afterwards as their own fragments.
		int moofHeaderSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(audioMedia, videoMedia);
		byte[] header = new byte[moofHeaderSize];
		int pos = MP4FragmentWriter.writeStartMOOF(header, 0, context);
		pos = MP4FragmentWriter.writeAtomMFHD(header, pos, context, media);
		pos = MP4FragmentWriter.writeStartTRAF(header, pos, context);
		pos = MP4FragmentWriter.writeAtomTFHD(header, pos, context, media);
		pos = MP4FragmentWriter.writeAtomTFDT(header, pos, context, media);
		pos = MP4FragmentWriter.writeAtomTRUNDASH(header, pos, context, media, moofHeaderSize);
		pos = MP4FragmentWriter.writeStopTRAF(header, pos, context);
		pos = MP4FragmentWriter.writeStopMOOF(header, pos, context);
		pos = MP4FragmentWriter.writeStartMDAT(header, pos, context);
		
		PacketFragmentList fragments = new PacketFragmentList();
		fragments.addPacketFragment(new PacketFragment(header, 0, header.length));
		for(IMP4MediaPacket frame : track.partFrames)
		{
			fragments.addPacketFragments(frame.getFragmentList());
			// pos is advanced past the frame bytes, which sit outside header, before writeStopMDAT
			// is called.
			pos += frame.getSize();
		}
		MP4FragmentWriter.writeStopMDAT(header, pos, context);
		return fragments;
	}
	
	private PlaylistKey getPlaylistKey(CmafTrack track)
	{
		// One key per track, so audio and video publish separate playlists for the same stream.
		return new PlaylistKey(appInstance.getApplication().getName(), appInstance.getName(), streamName, track.contentType);
	}
	
	public static String getInitName(String contentType)
	{
		// For example "video" gives init_video.mp4, segment 12 gives segment_video_12.m4s, and its
		// part 3 gives part_video_12_3.m4s.
		return "init_" + contentType + ".mp4";
	}
	
	public static String getSegmentName(String contentType, long segmentIndex)
	{
		return "segment_" + contentType + "_" + segmentIndex + ".m4s";
	}
	
	public static String getPartName(String contentType, long segmentIndex, long partIndex)
	{
		return "part_" + contentType + "_" + segmentIndex + "_" + partIndex + ".m4s";
	}
	
	/**
	 * The low latency media playlist of a track: its segments, the parts of the newest
	 * segments and the hint for the next part.
	 */
	protected MediaPlaylist buildPlaylist(CmafTrack track)
	{
		MediaPlaylist playlist = new MediaPlaylist();
		playlist.setVersion(9);
		// Rounds the segment duration up to whole seconds: 6000 gives 6 and 6500 gives 7.
		playlist.setTargetDuration((segmentDuration + 999) / 1000);
		playlist.setPartTargetDuration(partDuration / 1000.0);
		// Part hold back is three part durations: 1000 ms gives 3.0 seconds.
		playlist.addTag(new TagModel("EXT-X-SERVER-CONTROL").setAttribute("CAN-BLOCK-RELOAD", "YES", false).setAttribute("PART-HOLD-BACK", PlaylistWriter.formatDuration(3 * partDuration / 1000.0), false));
		
		// Parts are listed only for the newest PART_SEGMENT_COUNT indexes: with segments 5 to 14
		// that is 12 to 14; with no segments it is 0.
		long firstPartSegment = track.segments.isEmpty() ? 0 : track.segments.lastKey().longValue() - PART_SEGMENT_COUNT + 1;
		boolean first = true;
		for(CmafTrackSegment trackSegment : track.segments.values())
		{
			Segment segment = new Segment(trackSegment.index);
			// Only the first listed segment carries the map tag pointing at the header.
			if (first)
				segment.addTag(new TagModel(MediaPlaylist.TAG_MAP).setAttribute("URI", getInitName(track.contentType), true));
			first = false;
			
			// A segment still being filled always lists its parts, whatever its index.
			if (trackSegment.index >= firstPartSegment || !trackSegment.complete)
			{
				for(CmafSegment part : trackSegment.parts)
				{
					TagModel partTag = new TagModel("EXT-X-PART");
					partTag.setAttribute("DURATION", PlaylistWriter.formatDuration(part.getDuration() / 1000.0), false);
					partTag.setAttribute("URI", getPartName(track.contentType, trackSegment.index, part.getPartIndex()), true);
					if (part.isIndependent())
						partTag.setAttribute("INDEPENDENT", "YES", false);
					segment.addPartialSegment(partTag);
				}
			}
			
			// Only complete segments get a URI and duration; the open one appears only through its
			// parts.
			if (trackSegment.complete)
			{
				segment.setUri(URI.create(getSegmentName(track.contentType, trackSegment.index)));
				segment.setDuration(trackSegment.duration / 1000.0);
			}
			playlist.addSegment(segment);
		}
		
		// The hint names the part not yet written; segment 14 with 3 parts gives
		// part_video_14_3.m4s.
		if (track.current != null)
			playlist.addTag(new TagModelPreloadHintPart(getPartName(track.contentType, track.current.index, track.current.parts.size())));
		
		return playlist;
	}
	
	private void publishPlaylist(CmafTrack track)
	{
		// Without an application instance there is no key to publish under.
		if (appInstance == null)
			return;
		ManifestService.updateManifest(getPlaylistKey(track), buildPlaylist(track));
	}
	
	private CmafTrack getTrack(boolean audio)
	{
		return audio ? audioTrack : videoTrack;
	}
	
	private CmafSegment getSegment(boolean audio, long segmentIndex)
	{
		synchronized(lock)
		{
			CmafTrack track = getTrack(audio);
			CmafTrackSegment trackSegment = track.segments.get(Long.valueOf(segmentIndex));
			// Whole segments are served only once complete; null for one still open or already
			// evicted.
			if (trackSegment == null || !trackSegment.complete)
				return null;
			
			// Concatenates the parts' fragments in order, so a whole segment is its chunks back to
			// back.
			PacketFragmentList fragments = new PacketFragmentList();
			for(CmafSegment part : trackSegment.parts)
				fragments.addPacketFragments(part.getFragments());
			// The segment counts as independent when its first part is.
			boolean independent = !trackSegment.parts.isEmpty() && trackSegment.parts.get(0).isIndependent();
			return new CmafSegment(track.type, trackSegment.index, -1, trackSegment.startTimecode, trackSegment.duration, independent, fragments);
		}
	}
	
	private CmafSegment getChunk(boolean audio, long segmentIndex, long partIndex)
	{
		synchronized(lock)
		{
			CmafTrackSegment trackSegment = getTrack(audio).segments.get(Long.valueOf(segmentIndex));
			// Parts of an open segment can be fetched as soon as they are written; an out-of-range
			// part index gives null.
			if (trackSegment == null || partIndex < 0 || partIndex >= trackSegment.parts.size())
				return null;
			return trackSegment.parts.get((int)partIndex);
		}
	}
	
	/**
	 * The complete audio segment with the given media sequence number, or null.
	 */
	public CmafSegment getAudioSegment(SegmentFormat format, long segmentIndex)
	{
		// The format argument is not used; the track alone selects the segment.
		return getSegment(true, segmentIndex);
	}
	
	public CmafSegment getVideoSegment(SegmentFormat format, long segmentIndex)
	{
		return getSegment(false, segmentIndex);
	}
	
	/**
	 * The given part of an audio segment (the segment may still be in progress), or null.
	 */
	public CmafSegment getAudioChunk(SegmentFormat format, long segmentIndex, long partIndex)
	{
		return getChunk(true, segmentIndex, partIndex);
	}
	
	public CmafSegment getVideoChunk(SegmentFormat format, long segmentIndex, long partIndex)
	{
		return getChunk(false, segmentIndex, partIndex);
	}
	
	public CmafSegment getAudioInit(SegmentFormat format)
	{
		synchronized(lock)
		{
			return audioTrack.init;
		}
	}
	
	public CmafSegment getVideoInit(SegmentFormat format)
	{
		synchronized(lock)
		{
			return videoTrack.init;
		}
	}
	
	/**
	 * Media sequence numbers of the complete segments of a track, oldest first.
	 */
	public List<Long> getSegmentIndexes(boolean audio)
	{
		// The list is built under the lock and returned as a new list, so callers can iterate it
		// without holding the lock.
		List<Long> indexes = new ArrayList<Long>();
		synchronized(lock)
		{
			for(CmafTrackSegment trackSegment : getTrack(audio).segments.values())
			{
				if (trackSegment.complete)
					indexes.add(Long.valueOf(trackSegment.index));
			}
		}
		return indexes;
	}
	
	/**
	 * The current media playlist of a track as text, or null before its first part.
	 */
	public String getPlaylistStr(boolean audio)
	{
		synchronized(lock)
		{
			CmafTrack track = getTrack(audio);
			// Null until the track's first segment has started; after that the playlist is built
			// fresh on each call.
			if (track.segments.isEmpty())
				return null;
			return buildPlaylist(track).getManifest();
		}
	}
	
	/**
	 * Highest bitrate of the complete segments of a track in bits per second.
	 */
	public long getBitratePeak(boolean audio)
	{
		long peak = 0;
		synchronized(lock)
		{
			for(CmafTrackSegment trackSegment : getTrack(audio).segments.values())
			{
				// Incomplete or zero-length segments are skipped, which also keeps the division
				// below from dividing by zero.
				if (!trackSegment.complete || trackSegment.duration <= 0)
					continue;
				long size = 0;
				for(CmafSegment part : trackSegment.parts)
					size += part.getSize();
				// Bytes times 8000 over milliseconds gives bits per second: 750000 bytes over 6000
				// ms is 1000000.
				peak = Math.max(peak, size * 8 * 1000 / trackSegment.duration);
			}
		}
		return peak;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(lock)
		{
			return audioTrack.codecInfoAudio;
		}
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(lock)
		{
			return videoTrack.codecInfoVideo;
		}
	}
	
	public int getMaxSegmentCount()
	{
		return maxSegmentCount;
	}
	
	public String getPacketizerName()
	{
		return packetizerName;
	}
	
	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}
	
	public Object getLock()
	{
		return lock;
	}
}
