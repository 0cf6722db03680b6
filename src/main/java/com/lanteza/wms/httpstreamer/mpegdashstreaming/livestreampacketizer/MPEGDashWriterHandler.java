/*
 * Turns the audio and video packets of a live stream into MPEG-DASH segments, either fragmented
 * MP4 or WebM, and keeps recent segments and init segments in chunk sets that the getters and
 * indexStream read back. Each chunk follows a fixed cycle. startChunk records the start timecode,
 * codec ids and encryption info and clears the packet lists. addToChunk queues media packets, and
 * endChunk merges them by timecode, builds segments in createChunkM4S or createChunkWebM, and
 * advances chunkId. Codec changes, chunk boundaries, packets and resets are also appended as
 * sequenced repeater holders, trimmed by chunk age, that getRepeaterItemsMPEGDash hands out from a
 * given sequence. Shared fields are guarded by lock, which init swaps for the packetizer's lock;
 * init must run first, since several paths use the packetizer it stores.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.ILiveStreamPacketizerChunkWriter;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItemH264;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MPEGDashWriterHandler implements ILiveStreamPacketizerChunkWriter
{
	/**
	 * Class handle given to the logger factory by the chunk builders, the chunk getters and
	 * indexStream.
	 */
	protected static final Class<MPEGDashWriterHandler> CLASS = MPEGDashWriterHandler.class;
	protected static final String CLASSNAME = "";
	
	protected IApplicationInstance    appInstance = null;

	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;
	
	protected static final int VIDEOTRACKID = 2;
	protected static final int AUDIOTRACKID = 1;

	/**
	 * Owning packetizer, set only by init. It supplies configuration properties, the shared lock,
	 * the log context string, the repeater secret and origin context, and per-chunk CENC info when
	 * startChunk receives none; calls that reach it before init fail with a null reference.
	 */
	protected LiveStreamPacketizerMPEGDash liveStreamPacketizer = null;
	
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	
	/**
	 * Created with the handler so it exists before init. init then registers this object as its
	 * chunk writer and passes it the sort time and chunk duration target; handlePacket and
	 * startStream still check it for null before delegating.
	 */
	protected LiveStreamPacketizerPacketHandler packetHandler = new LiveStreamPacketizerPacketHandler();

	protected IMediaStream stream = null;	
	/**
	 * Holds a placeholder value until init or startStream replaces it with the real stream name.
	 */
	protected String streamName = JSON.concat("", 37 * 47);
	
	/**
	 * Guards the packet lists, codec info, chunk sets, bitrates and the repeater list. init
	 * replaces it with the packetizer's lock before creating the chunk sets, so those sets lock on
	 * the same object as the packetizer.
	 */
	protected Object lock = new Object();	

	// packet state vars
	protected long startTimecode = -1;
	/**
	 * Codec ids of the chunk being collected, set by startChunk, with -1 meaning none. endChunk
	 * checks them to choose between fragmented MP4 and WebM output.
	 */
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;
	/**
	 * Non-config packets of the current chunk. addToChunk fills these lists, and startChunk,
	 * getSortedPackets and endChunk empty them.
	 */
	protected List<LiveStreamPacketizerPacketHolder> audioPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	protected List<LiveStreamPacketizerPacketHolder> videoPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	
	/**
	 * Id of the chunk being collected. It stays -1 until the first startChunk derives it from the
	 * start timecode, and endChunk adds one after each chunk, so later ids count chunks rather
	 * than follow timecodes.
	 */
	protected long chunkId = -1;
	/**
	 * Four slots addressed through getChunkSetIndex. initChunkSet fills only slot 0 (fragmented
	 * MP4) and slot 3 (WebM), so lookups that map to slot 1 or 2 find null and the getters log a
	 * warning and return null.
	 */
	protected MPEGDashChunkSet[] chunkSets = new MPEGDashChunkSet[4];
	/**
	 * Chosen by startChunk from the codec ids: 0 for MP4 codecs, 3 for WebM codecs, and unchanged
	 * when neither matches.
	 */
	protected int defaultChunkSet = 0;

	// config
	private int trimChunkCount = 5;
	/**
	 * The configuration defaults here are kept unless init finds the matching packetizer property.
	 * trimChunkCount is passed to each chunk set's trim after every chunk, logChunkLimit bounds
	 * chunk logging, and repeaterHistoryChunks sets how many chunk ids of repeater holders survive
	 * trimming.
	 */
	private int logChunkLimit = 10;
	private boolean debugLogging = false;
	private boolean logPacketDetails = false;
	private boolean webMEncryption = true;

	private int playlistChunkCount = 5;
	private int repeaterHistoryChunks = 5;
	
	private long bitrateAudio = -1;
	private long bitrateVideo = -1;
	private double frameRate = -1;
	
	/**
	 * Target chunk length in packet timecode units. startChunk divides the first start timecode by
	 * it to number the first chunk, and init passes it to the packet handler.
	 */
	private int chunkDurationTarget = 10000;
	
	/**
	 * encInfo describes the current CENC key and may be replaced at each startChunk. encryptor is
	 * rebuilt from it at every endChunk while it is valid.
	 */
	private CencInfo encInfo = null;
	private ICencEncryptor encryptor = null;
	/**
	 * Last key id that was logged, so a key change is logged once rather than for every chunk.
	 */
	private String lastKid = null;
	
	// repeater support
	private long repeaterSequence = 0;
	/**
	 * Repeater holders in sequence order. Each holder's sequence is one more than the previous
	 * one's, and getRepeaterItemsMPEGDash relies on that to turn a sequence into a list index.
	 */
	private List<MPEGDashRepeaterHolder> repeaterItems = new ArrayList<MPEGDashRepeaterHolder>();
	/**
	 * Largest size the repeater list has reached after a trim.
	 */
	private int repeaterPeakSize = 0;
	
	/**
	 * Shared secret that startChunk uses, with the origin context, to turn repeater key bytes into
	 * the actual encryption key.
	 */
	private String encryptionSharedSecret = null;
	protected String originRepeaterContext = null;
	
	/**
	 * When set, the fragmented MP4 track width and height are rounded down to even numbers.
	 */
	private boolean forceDisplaySizeToBeEven = true;
	
	private boolean logAACAudioGaps = false;
	
	/**
	 * Cleared after the first WebM chunk, so the key id is logged at most once.
	 */
	private boolean logKidPending = true;

	/**
	 * Context prefix for log lines, taken from the packetizer, so init must have run.
	 */
	protected String getContextStr()
	{
		return liveStreamPacketizer.getContextStr();
	}
	
	/**
	 * Reports 0 until a chunk has measured the bitrate, since the field starts at -1.
	 */
	public long getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio >= 0 ? bitrateAudio : 0;
		}
	}
	
	public long getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo >= 0 ? bitrateVideo : 0;
		}
	}
	
	/**
	 * Sum of both measured bitrates. The inner getters take the same lock again, which Java's
	 * reentrant monitors allow.
	 */
	public long getBitrate()
	{
		synchronized(lock)
		{
			return getBitrateAudio() + getBitrateVideo();
		}
	}
	
	/**
	 * Creates a fresh chunk set for the slot, discarding the chunks the old set held, and gives it
	 * the current lock so it synchronizes with this handler. Only slots 0 and 3 receive mime types
	 * for audio, video and muxed media; any other index gets a set without them.
	 */
	private final MPEGDashChunkSet initChunkSet(int index)
	{
		MPEGDashChunkSet chunkSet = new MPEGDashChunkSet();
		chunkSets[index] = chunkSet;
		chunkSet.setLock(lock);
		
		switch(index)
		{
			case 0:
				// fmp4 default
				chunkSet.setAudioMimeType(JSON.concat("", 41 * 55));
				chunkSet.setVideoMimeType(Base64.indexOf(-9 - -33, ""));
				chunkSet.setMediaMimeType(Base64.indexOf(-45 - -58, ""));
				break;
			case 3:
				// webm default
				chunkSet.setAudioMimeType(JSON.concat("", 43 * 57));
				chunkSet.setVideoMimeType(Base64.indexOf(-40 - -6, ""));
				chunkSet.setMediaMimeType(Base64.indexOf(851 / 227, ""));
				break;
			default:
				break;
		}
		
		return chunkSet;
	}
	
	/**
	 * Drops queued packets and stored chunks and restarts chunk numbering, so the next startChunk
	 * derives a new chunkId from its start timecode. Codec info, bitrates and the repeater list
	 * are left as they are.
	 */
	protected void doReset()
	{
		synchronized(lock)
		{
			startTimecode = -1;
			audioPackets.clear();
			videoPackets.clear();

			chunkId = -1;
			
			initChunkSet(0);
			initChunkSet(3);
		}
	}
	
	/**
	 * Must be called once before packets arrive. It copies configuration from the packetizer
	 * properties, takes the packetizer's lock, wires the packet handler to this writer and creates
	 * the MP4 and WebM chunk sets.
	 */
	public void init(LiveStreamPacketizerMPEGDash liveStreamPacketizer, String streamName, CencInfo encInfo)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		// The lock is replaced before initChunkSet runs below, so the chunk sets created there
		// receive the packetizer's lock rather than the handler's initial object.
		this.lock = liveStreamPacketizer.getLock();
		
		// Each property read falls back to the current field value, so absent keys keep the
		// defaults declared above.
		this.trimChunkCount = liveStreamPacketizer.props.getPropertyInt(JSON.concat("", 32 - 61), this.trimChunkCount);
		this.playlistChunkCount = liveStreamPacketizer.props.getPropertyInt(Base64.indexOf(301 / 81, ""), this.playlistChunkCount);
		this.repeaterHistoryChunks = liveStreamPacketizer.props.getPropertyInt(Base64.indexOf(-50 - -25, ""), this.repeaterHistoryChunks);

		this.chunkDurationTarget = liveStreamPacketizer.props.getPropertyInt(JSON.concat("", 829 / 145), this.chunkDurationTarget);
		
		// log
		this.logChunkLimit = liveStreamPacketizer.props.getPropertyInt(Base64.indexOf(29 * 61, ""), this.logChunkLimit);
		// The second read takes the result of the first as its default, so when both keys are
		// present the second one wins.
		this.logChunkLimit = liveStreamPacketizer.props.getPropertyInt(JSON.concat("", 62 + 29), this.logChunkLimit);
		
		this.debugLogging = liveStreamPacketizer.props.getPropertyBoolean(Base64.indexOf(55 * 31, ""), this.debugLogging);
		this.logPacketDetails = liveStreamPacketizer.props.getPropertyBoolean(JSON.concat("", 6 - 52), this.logPacketDetails);
		this.logAACAudioGaps = liveStreamPacketizer.props.getPropertyBoolean(JSON.concat("", 32 + 5), this.logAACAudioGaps);

		// The repeater secret and origin context copied here are read later by startChunk, to
		// derive keys and to tag repeater holders when no context is passed in.
		this.encryptionSharedSecret = liveStreamPacketizer.liveRepeaterEncryptionSharedSecret;
		
		this.originRepeaterContext = liveStreamPacketizer.originRepeaterContext;
		
		this.encInfo = encInfo;
		
		this.appInstance = liveStreamPacketizer.getApplicationInstance();
		this.streamName = streamName;
		
		packetHandler.setChunkWriter(this);
		// The sort time and chunk duration target are settings of the packet handler, which holds
		// this object as its chunk writer from the line above.
		packetHandler.setPacketSortTime(600);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);

		initChunkSet(0);
		initChunkSet(3);
	}
	
	/**
	 * Forwards packets to the packet handler that init registered this writer with; chunk building
	 * happens in the chunk callbacks further down.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetHandler == null)
			return;
		packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Records the stream under the lock so createChunkWebM can snapshot it for the init headers,
	 * then lets the packet handler start.
	 */
	public void startStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			streamName = stream.getName();
		}
		
		if (packetHandler == null)
			return;
		packetHandler.startStream(stream);
	}
	
	/**
	 * Stores the audio codec info and also appends a type 6 repeater holder carrying it, tagged
	 * with the current sequence and chunk id. Before the first chunk, that id is -1.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
		}
		
		MPEGDashRepeaterHolder repeaterItem = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		repeaterItem.setRepeaterType(6);
		repeaterItem.setCodecInfoAudio(codecInfoAudio);
		addRepeaterHolder(repeaterItem);
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(lock)
		{
			return codecInfoAudio;
		}
	}
	
	/**
	 * Same as the audio setter, but with a type 5 repeater holder carrying the video codec info.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;			
		}
		MPEGDashRepeaterHolder repeaterItem = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		repeaterItem.setRepeaterType(5);
		repeaterItem.setCodecInfoVideo(codecInfoVideo);
		addRepeaterHolder(repeaterItem);
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(lock)
		{
			return codecInfoVideo;			
		}
	}
	
	public void setEncInfo(CencInfo encInfo)
	{
		synchronized(lock)
		{
			this.encInfo = encInfo;
		}
	}

	public CencInfo getEncInfo()
	{
		synchronized(lock)
		{
			return encInfo;
		}
	}

	/**
	 * All three packet kinds are accepted. addToChunk queues only audio and video, and passes
	 * other kinds to the repeater list alone.
	 */
	public boolean isPacketizeAudio()
	{
		return true;
	}
	
	public boolean isPacketizeVideo()
	{
		return true;
	}
	public boolean isPacketizeData()
	{
		return true;
	}

	/**
	 * The holder was built with the sequence value read before this call, so incrementing here
	 * gives the next holder the next number. endChunk repeats these steps inline.
	 */
	private final void addRepeaterHolder(MPEGDashRepeaterHolder holder)
	{
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterItems.add(holder);
		}
	}
	
	/**
	 * Returns the sequence of the newest holder, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long repeaterLastSequence = -1;
		synchronized(lock)
		{
			int repeaterItemCount = repeaterItems.size();
			if (repeaterItemCount > 0)
				repeaterLastSequence = repeaterItems.get(repeaterItemCount -1).getSequence();
		}
		return repeaterLastSequence;
	}

	/**
	 * Appends to holders every repeater item from startSequence onward, and a negative start
	 * copies the whole list. The index is the start minus the first item's sequence, which works
	 * because sequences are consecutive in list order: with the first item at 100 and a start of
	 * 103, copying begins at index 3. A start older than the first kept item, or past the newest
	 * one, adds nothing.
	 */
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> holders, long startSequence)
	{
		synchronized(lock)
		{
			if (startSequence < 0)
			{
				holders.addAll(repeaterItems);
			}
			else
			{
				int repeaterItemCount = repeaterItems.size();
				if (repeaterItemCount > 0)
				{
					long first = repeaterItems.get(0).getSequence();
					int index = (int)(startSequence - first);
					if (index >= 0)
					{
						for(int k = index; k < repeaterItemCount; k++)
							holders.add(repeaterItems.get(k));
					}
				}
			}
		}
	}
	
	/**
	 * Removes holders from the front while they belong to chunks older than repeaterHistoryChunks
	 * before chunkId. With chunkId 20 and a history of 5, holders from chunk 14 and earlier go and
	 * chunk 15 onward stay. Stopping at the first younger holder assumes chunk ids never decrease
	 * along the list, and the caller must hold lock.
	 */
	private final void trimRepeaterItems(long chunkId)
	{
		int repeaterItemCount = repeaterItems.size();
		while(repeaterItemCount > 0)
		{
			MPEGDashRepeaterHolder repeaterItem = repeaterItems.get(0);
			if (repeaterItem.getChunkId() < (chunkId - repeaterHistoryChunks))
			{
				repeaterItems.remove(0);
				repeaterItemCount--;
			}
			else
				break;
		}

		if (repeaterItems.size() > repeaterPeakSize)
			repeaterPeakSize = repeaterItems.size();			
	}
	
	/**
	 * Appends a holder with no payload at the current sequence and chunk id, marking a stream
	 * reset in the repeater list.
	 */
	public void resetStream()
	{
		MPEGDashRepeaterHolder repeaterItem = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		addRepeaterHolder(repeaterItem);
	}

	/**
	 * Begins a chunk. It clears leftover packets, stores the codec ids and start timecode, selects
	 * the default chunk set, and settles the encryption info that endChunk will turn into an
	 * encryptor. It finishes by recording a chunk-start repeater holder with all of these values.
	 */
	public void startChunk(int chunkDuration, int videoCodecId, int audioCodecId, long startTimecode, String originContext, CencInfo encInfo)
	{
		synchronized(lock)
		{
			this.startTimecode = startTimecode;
			this.audioPackets.clear();
			this.videoPackets.clear();
			this.audioCodecId = audioCodecId;
			this.videoCodecId = videoCodecId;	
			
			// Only the first chunk is numbered from time: a start of 125000 with a 10000 target
			// gives 125000 / 10000 + 1 = 13. Later chunks keep the id that endChunk incremented.
			if (this.chunkId == -1)
				this.chunkId = (this.startTimecode / chunkDurationTarget) + 1;
			
			// The MP4 test runs first, so codec id 12, which both the MP4 video and the WebM audio
			// tests accept, selects the MP4 set when it is the video codec. If neither test
			// matches, the previous default stays.
			if (isMp4VideoCodec(this.videoCodecId) || isMp4AudioCodec(this.audioCodecId))
				this.setDefaultChunkSet(0);
			else if (isWebMVideoCodec(this.videoCodecId) || isWebMAudioCodec(this.audioCodecId))
				this.setDefaultChunkSet(3);

			// When the caller passes encryption info, any repeater key bytes are converted into
			// the real key with the shared secret and origin context, and the existing key is kept
			// when conversion returns null. A key id change is logged once. Without caller info,
			// the packetizer supplies the info for this chunk id.
			if (encInfo != null)
			{
				this.encInfo = encInfo;
				byte[] repeaterEncKeyBytes = this.encInfo.getEncRepeaterBytes();
				if (repeaterEncKeyBytes != null)
				{
					byte[] encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(repeaterEncKeyBytes, encryptionSharedSecret, originContext);
					if (encKeyBytes != null)
						this.encInfo.setEncKeyBytes(encKeyBytes);
				}

				String kid = encInfo.getKID();
				if (!kid.equals(lastKid))
				{
					WMSLoggerFactory.getLogger(MPEGDashWriterHandler.class).info(JSON.concat("", 25 * 21) + getContextStr() + JSON.concat("", 25 * 39) + this.chunkId + JSON.concat("", 726 / 162) + kid);
					lastKid = kid;
				}
			}
			else
				this.encInfo = this.liveStreamPacketizer.updateCencInfo(chunkId);
	
			// The fallback context is applied after the key derivation above, so the packetizer's
			// origin context reaches only the repeater holder.
			if (originContext == null)
				originContext = originRepeaterContext;
		}
		
		// Built outside the lock from this.encInfo, so the holder carries whichever info was
		// settled above.
		MPEGDashRepeaterHolder repeaterItem = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, chunkDuration, videoCodecId, audioCodecId, startTimecode, originContext, this.encInfo);
		addRepeaterHolder(repeaterItem);		
	}
	
	/**
	 * Queues audio and video packets for the current chunk. Codec config packets are neither
	 * queued nor given a holder, because codec info gets its own holders from the codec setters.
	 * Packets of any other type are not queued but still get a repeater holder.
	 */
	public void addToChunk(LiveStreamPacketizerPacketHolder packet)
	{
		int packetType = packet.getType();
		AMFPacket amfPacket = packet.getPacket();
		
		boolean isCodecConfig = false;
		
		synchronized(lock)
		{		
			switch(packetType)
			{
				case IVHost.CONTENTTYPE_AUDIO:
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					if (!isCodecConfig)
						this.audioPackets.add(packet);
					break;
				}
				case IVHost.CONTENTTYPE_VIDEO:
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					if (!isCodecConfig)
						this.videoPackets.add(packet);
					break;
				}
				default:
					break;
			}
		}
		
		if (!isCodecConfig)
		{
			MPEGDashRepeaterHolder repeaterItem = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, packet);
			addRepeaterHolder(repeaterItem);		
		}
	}
	
	/**
	 * Drains both packet lists into one list ordered by timecode. It is a two-way merge that
	 * assumes each list is already in order, and ties go to audio. For example, audio 0, 23, 46
	 * and video 0, 33 come out as a0, v0, a23, v33, a46.
	 */
	protected List<LiveStreamPacketizerPacketHolder> getSortedPackets()
	{
		List<LiveStreamPacketizerPacketHolder> packets = new ArrayList<LiveStreamPacketizerPacketHolder>();
		
		LiveStreamPacketizerPacketHolder packet = null;

		synchronized(lock)
		{
			int audioCount = audioPackets.size();
			int videoCount = videoPackets.size();
			
			while(audioCount != 0 || videoCount != 0)
			{
				// An empty list reports Long.MAX_VALUE, so the other list always wins the
				// comparison.
				long audioTime = audioCount > 0 ? audioPackets.get(0).getTimecode() : Long.MAX_VALUE;
				long videoTime = videoCount > 0 ? videoPackets.get(0).getTimecode() : Long.MAX_VALUE;
				
				if (audioTime <= videoTime)
				{
					packet = audioPackets.remove(0);
					audioCount--;
				}
				else
				{
					packet = videoPackets.remove(0);
					videoCount--;
				}

				packets.add(packet);
				if (audioCount == 0 && videoCount == 0)
					break;
			}
		}
			
		return packets;
	}
	
	/**
	 * Codec ids 7 and 12 are the ones createChunkM4S handles with the H.264 and H.265 config
	 * helpers.
	 */
	private final boolean isMp4VideoCodec(int codecId)
	{
		return codecId == 7 || codecId == 12;
	}
	
	private final boolean isWebMVideoCodec(int codecId)
	{
		return codecId == 8;
	}
	
	/**
	 * createChunkM4S decodes id 10 as an AAC config; ids 2 and 1 get a one-byte audio header there
	 * instead of two.
	 */
	private final boolean isMp4AudioCodec(int codecId)
	{
		return codecId == 10 || codecId == 2 || codecId == 1;
	}
	
	private final boolean isWebMAudioCodec(int codecId)
	{
		return codecId == 9 || codecId == 12;
	}
	
	/**
	 * A codec counts as valid if either container path accepts it.
	 */
	public boolean isValidAudioCodec(int audioCodecId)
	{
		return isWebMAudioCodec(audioCodecId) || isMp4AudioCodec(audioCodecId);
	}
	
	public boolean isValidVideoCodec(int videoCodecId)
	{
		return isWebMVideoCodec(videoCodecId) || isMp4VideoCodec(videoCodecId);
	}
	
	public boolean isLogAACAudioGaps()
	{
		return logAACAudioGaps;
	}
	
	public void setLogAACAudioGaps(boolean value)
	{
		logAACAudioGaps = value;
	}
	
	/**
	 * Closes the chunk. It builds a fresh encryptor when the info is valid, then writes segments
	 * for the container chosen by the codec ids; nothing is built when neither matches. Finally it
	 * records an end holder, trims repeater history and moves to the next chunk id.
	 */
	public void endChunk(long endTimecode)
	{
		if (encInfo != null && encInfo.isValid())
			encryptor = CencEncryptorFactory.createEncryptor(encInfo, null);
			
		if (this.isMp4VideoCodec(this.videoCodecId) || this.isMp4AudioCodec(this.audioCodecId))
			createChunkM4S(startTimecode, endTimecode);
		else if (this.isWebMVideoCodec(this.videoCodecId) || this.isWebMAudioCodec(this.audioCodecId))
			createChunkWebM(startTimecode, endTimecode);

		// Same steps as addRepeaterHolder, done inline so the append and the trim happen under one
		// hold of the lock.
		MPEGDashRepeaterHolder repeaterItem = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, endTimecode);
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaterItems.add(repeaterItem);
			trimRepeaterItems(chunkId);
			
			// Incremented after the trim, so the trim measures age against the chunk just closed.
			chunkId++;
			
			audioPackets.clear();
			videoPackets.clear();
		}
	}	
	
	/**
	 * AAC timing state kept across chunks: the decoded config frame, the sample rate in effect,
	 * the sample position of the last frame and the samples per frame. createChunkM4S uses these
	 * to place AAC frames on an exact sample grid.
	 */
	private AACFrame lastAacFrame = null;
	private int lastAacSampleRate = -1;
	private long aacNextTimecode = -1;
	private int aacSampleCount = -1;

	private boolean logAudioTiming = false;
	
	/**
	 * Counts fragmented MP4 chunks toward logChunkLimit.
	 */
	private long createdChunkCount = 0;

	/**
	 * Builds fragmented MP4 output for the current chunk, a media segment and an init segment each
	 * for muxed, audio-only and video-only, and stores the audio and video ones in chunk set 0.
	 * Timecodes are converted from milliseconds to a 90000 tick video timescale and to an audio
	 * timescale equal to the sample rate.
	 */
	public void createChunkM4S(long startTimecode, long endTimecode)
	{
		// The packet lists are drained first, outside the snapshot lock; getSortedPackets takes
		// the lock itself.
		List<LiveStreamPacketizerPacketHolder> packets = getSortedPackets();
		
		MediaCodecInfoVideo tempCodecInfoVideo = null;
		MediaCodecInfoAudio tempCodecInfoAudio = null;
		long tempChunkId = -1;
		// The chunk id and codec info are copied under the lock, so the rest of the method works
		// on a consistent snapshot without holding it.
		synchronized (lock)
		{
			tempChunkId = chunkId;
			tempCodecInfoAudio = codecInfoAudio;
			tempCodecInfoVideo = codecInfoVideo;
		}
		
		Long mapChunkId = new Long(tempChunkId);

		// With a limit of 10, the first 10 chunks this handler builds are logged and later ones
		// are not. A limit of 0 or less logs every chunk and leaves the counter untouched.
		boolean logChunk = true;
		if (this.logChunkLimit > 0)
		{
			createdChunkCount++;
			
			if (createdChunkCount > logChunkLimit)
				logChunk = false;
		}
		
		// An empty chunk stores nothing, so the chunk sets keep serving their previous chunks,
		// while endChunk still advances the id.
		if (packets.size() <= 0)
		{
			if (logChunk)
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(13 + 71, "") + getContextStr() + Base64.indexOf(21 * 19, "") + tempChunkId + Base64.indexOf(15 * 23, ""));
			return;
		}
		
		// Chunk type 0 holds muxed output, 1 video and 2 audio. These match the track type
		// arguments that the media, video and audio getters pass to getChunkSetIndex.
		MPEGDashDashChunk mediaChunk = new MPEGDashDashChunk(0, tempChunkId);
		PacketFragmentList muxedFragmentList = mediaChunk.getFragments();
		
		MPEGDashDashChunk audioChunk = new MPEGDashDashChunk(2, tempChunkId);
		PacketFragmentList audioFragmentList = audioChunk.getFragments();

		MPEGDashDashChunk videoChunk = new MPEGDashDashChunk(1, tempChunkId);
		PacketFragmentList videoFragmentList = videoChunk.getFragments();
		
		PacketFragmentList mediaInitFmp4 = (new MPEGDashDashChunk(0, tempChunkId)).getFragments();
		
		MPEGDashDashChunk audioInitFmp4Chunk = new MPEGDashDashChunk(2, tempChunkId);
		PacketFragmentList audioInitFmp4 = audioInitFmp4Chunk.getFragments();

		MPEGDashDashChunk videoInitFmp4Chunk = new MPEGDashDashChunk(1, tempChunkId);
		PacketFragmentList videoInitFmp4 = videoInitFmp4Chunk.getFragments();
		
		HTTPStreamerPendingFragment videoFragment = new HTTPStreamerPendingFragment();
		HTTPStreamerPendingFragment audioFragment = new HTTPStreamerPendingFragment();
		
		// Encryption needs valid info and the encryptor that endChunk created from it just before
		// calling this method.
		Boolean isEncypted = encInfo != null && encInfo.isValid() && encryptor != null;

		// Per-chunk counters and last timecodes. Video values are in 90000 ticks, except
		// firstVideoAbsTimecode, which stays in milliseconds for logging.
		long firstVideoAbsTimecode = -1;
		long lastVideoTimecode = -1;
		long videoFrameDelta = -1;
		long lastAudioTimecode = -1;
		long audioFrameDelta = -1;

		// final packet content state
		int videoTimescale = 90000;
		int audioFrameCount = 0;
		int videoFrameCount = 0;
		int videoFrameKeyCount = 0;
		int audioByteCount = 0;
		int videoByteCount = 0;
		// Default rate, replaced by the AAC config's rate when audio codec 10 has a decodable
		// config. It also becomes the audio timescale.
		int audioSampleRate = 48000;
		
		int audioCodecId = -1;
		int videoCodecId = -1;
		
		// initialization content state
		if (tempCodecInfoAudio != null)
		{
			byte[] codecConfig = tempCodecInfoAudio.getCodecConfig();
			if (codecConfig != null)
			{
				audioCodecId = tempCodecInfoAudio.getCodecId();
				// Decoding the config on every chunk refreshes lastAacFrame, so a config change
				// takes effect from the next chunk.
				if (audioCodecId == 10)
				{
					lastAacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
					if (lastAacFrame != null)
						audioSampleRate = lastAacFrame.getSampleRate();
				}
			}
		}

		if (tempCodecInfoVideo != null && tempCodecInfoVideo.getCodecConfig() != null)
		{
			videoCodecId = tempCodecInfoVideo.getCodecId();
		}

		// Audio timestamps are counted in samples, so at 48000 Hz, 1000 ms becomes 48000 ticks.
		// Video uses the fixed 90000 tick timescale, so 1000 ms becomes 90000.
		int audioTimescale = audioSampleRate;

		// Per-sample encryption records, holding an IV and subsample sizes, added one per
		// encrypted frame and later attached to the track writers.
		List videoSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
		List audioSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();

		for (LiveStreamPacketizerPacketHolder packet : packets)
		{			
			AMFPacket amfpacket = packet.getPacket();
			
			int amfpacketType = amfpacket.getType();
			int amfpacketSize = amfpacket.getSize();
			byte[] amfpacketBuffer = amfpacket.getData();
			long amfpacketTimecode = amfpacket.getAbsTimecode();
			
			// Both conversions are computed for every packet and rounded. For example, 1234 ms
			// gives 111060 video ticks and, at 48000 Hz, 59232 audio ticks.
			long videoAbsTimecode = Math.round((amfpacketTimecode * videoTimescale) / 1000.0);
			long audioAbsTimecode = Math.round((amfpacketTimecode * audioTimescale) / 1000.0);
			
			// Snaps AAC frames onto a sample grid. While the rate is unchanged, the predicted
			// position is the previous position plus one frame of samples, and it replaces the
			// rounded value if, converted back to milliseconds, it is within 1 ms of the packet
			// time. At 48000 Hz with 1024-sample frames, a previous position of 48000 predicts
			// 49024, about 1021.33 ms, which rounds to 1021. A packet at 1021 ms then gets 49024
			// rather than 1021 × 48 = 49008.
			if (amfpacketType == IVHost.CONTENTTYPE_AUDIO && FLVUtils.getAudioCodec(amfpacket) == 10 && !FLVUtils.isAudioCodecConfig(amfpacket) && lastAacFrame != null)
			{
				if (lastAacSampleRate != -1 && lastAacSampleRate == audioSampleRate)
				{						
					long expectedAACTimecode = aacNextTimecode + aacSampleCount; // use actual sample count
					long lastAACTimecode = Math.round((expectedAACTimecode * 1000.0) / lastAacSampleRate);
					
					long timecodeDifference = amfpacketTimecode - lastAACTimecode;
					long diffTimecodeAbs = Math.abs(timecodeDifference);
					
					if (logAudioTiming)
						System.out.println(JSON.concat("", 101 + 82) + diffTimecodeAbs + Base64.indexOf(1289 / 189, "") + lastAACTimecode + "" + amfpacketTimecode + "" + lastAacSampleRate);
					
					if (diffTimecodeAbs <= 1)
					{
						audioAbsTimecode = expectedAACTimecode;
						aacNextTimecode = expectedAACTimecode; 
					}
					else
					{							
						if (logAudioTiming && diffTimecodeAbs != 0)
							System.out.println(JSON.concat("", -18 - 33) + lastAACTimecode + JSON.concat("", 57 * 41) + amfpacketTimecode + Base64.indexOf(-14 - -25, "") + timecodeDifference + Base64.indexOf(1254 / 242, ""));

						// A larger difference resynchronizes the grid to the rounded packet time,
						// and later predictions continue from there.
						aacNextTimecode = audioAbsTimecode;
					}
				}
				else
				{
					// Handles the first AAC frame seen, or a sample rate change, by seeding the
					// grid with the rounded position.
					lastAacSampleRate = audioSampleRate;
					aacNextTimecode = audioAbsTimecode;
				}
				// The frame size comes from the decoded config, not from the packet, so every
				// frame is assumed to hold the same number of samples.
				aacSampleCount = lastAacFrame.getSampleCount();
			}	
			
			if (amfpacketType == IVHost.CONTENTTYPE_VIDEO)
			{
				// addToChunk already filtered out config packets; they are checked again here and
				// skipped.
				if (FLVUtils.isVideoCodecConfig(amfpacket))
					continue;
				
				// The payload starts after a 5-byte header, which is left out of both the sample
				// data and the byte count.
				int rawVideoHeaderSize = 5;
	
				// Converts the composition offset from milliseconds to ticks with integer math: 40
				// ms becomes 40 × 90000 / 1000 = 3600.
				int videoCtts = FLVUtils.getVideoTimecodeOffset(amfpacket) * videoTimescale / 1000;
				int videoFrameType = FLVUtils.getFrameType(amfpacket.getFirstByte());
						
				PacketFragmentList packetFragmentList = new PacketFragmentList();
					
				// Encrypted video uses CENC subsamples. Each NAL unit, with its 4-byte length
				// prefix, becomes one subsample: the clear part is taken from the packet buffer
				// and the encrypted part comes from the encryptor. Every frame gets its own IV
				// from startEncryption.
				if (isEncypted)
				{
					int amfpacketBufferPos = rawVideoHeaderSize;
					MPEGDashSampleAuxiliaryData sampleAuxDataFrame = new MPEGDashSampleAuxiliaryData();
					sampleAuxDataFrame.iv = encryptor.startEncryption();
					
					int naluLengthSize = 4;
					
					while(true)
					{
						MPEGDashSampleAuxiliaryData.MPEGDashSubSample dsSubSample = sampleAuxDataFrame.new MPEGDashSubSample();
						
						// Stops when fewer than 4 bytes remain, since no further length prefix can
						// be read.
						if (amfpacketBufferPos >= amfpacketSize || amfpacketBufferPos + naluLengthSize > amfpacketSize)
							break;				
						
						int nalUnitSize = BufferUtils.byteArrayToInt(amfpacketBuffer, amfpacketBufferPos, naluLengthSize);	
						
						int blockSize = encryptor.getBlockSize();
						int unencryptedBytes = 12;
						if (nalUnitSize <= 0 || (amfpacketBufferPos + nalUnitSize + naluLengthSize > amfpacketSize))
						{
							// invalid NAL unit size: rest of the packet stays clear
							dsSubSample.clearDataSize = amfpacketSize - amfpacketBufferPos;
							dsSubSample.encryptedDataSize = 0;

							sampleAuxDataFrame.subSamples.add(dsSubSample);
							break;
						}
						
						// The NAL type is the low five bits of the byte after the length prefix.
						// Only types 1 and 5 receive encrypted data.
						switch(amfpacketBuffer[amfpacketBufferPos + naluLengthSize] & 0x1f)
						{
							case 1: //NAL_TYPE_SINGLE_NALU
							case 5: //NAL_TYPE_CODED_SLICE_IDR:
								// A slice no longer than 12 clear bytes plus one cipher block
								// stays entirely clear. With a 16-byte block, that is up to 28
								// bytes including the prefix.
								if ((nalUnitSize + naluLengthSize) <= unencryptedBytes + blockSize)
								{
									dsSubSample.clearDataSize = nalUnitSize + naluLengthSize;
									dsSubSample.encryptedDataSize = 0;
									
									packetFragmentList.addPacketFragment(new PacketFragment(amfpacketBuffer, amfpacketBufferPos, nalUnitSize + naluLengthSize));
									amfpacketBufferPos = amfpacketBufferPos + dsSubSample.clearDataSize;
								}
								else
								{
									// The encrypted part is the largest whole number of blocks
									// after 12 clear bytes. A 100-byte NAL unit plus its 4-byte
									// prefix is 104 bytes; with 16-byte blocks, (104 - 12) / 16 =
									// 5 blocks, giving 80 encrypted bytes and 24 clear bytes.
									dsSubSample.encryptedDataSize = ((nalUnitSize + naluLengthSize - unencryptedBytes) / blockSize) * blockSize;
									dsSubSample.clearDataSize = nalUnitSize + naluLengthSize - dsSubSample.encryptedDataSize;
									
									packetFragmentList.addPacketFragment(new PacketFragment(amfpacketBuffer, amfpacketBufferPos, dsSubSample.clearDataSize));
									amfpacketBufferPos = amfpacketBufferPos + dsSubSample.clearDataSize;
									
									byte[] encData = encryptor.encryptData(amfpacketBuffer, amfpacketBufferPos, dsSubSample.encryptedDataSize);
									packetFragmentList.addPacketFragment(new PacketFragment(encData, 0, dsSubSample.encryptedDataSize));
									amfpacketBufferPos = amfpacketBufferPos + dsSubSample.encryptedDataSize;
								}									
								break;									
							// Every other NAL type passes through clear as a single subsample.
							default:
								dsSubSample.clearDataSize = nalUnitSize + naluLengthSize;
								dsSubSample.encryptedDataSize = 0;

								packetFragmentList.addPacketFragment(new PacketFragment(amfpacketBuffer, amfpacketBufferPos, dsSubSample.clearDataSize));
								amfpacketBufferPos = amfpacketBufferPos + dsSubSample.clearDataSize;
								
								break;								
						}
	
						sampleAuxDataFrame.subSamples.add(dsSubSample);
					}
					
					videoSampleAuxData.add(sampleAuxDataFrame);
				}
				else
				{
					// An unencrypted frame is one fragment over the packet buffer, starting right
					// after the header.
					packetFragmentList.addPacketFragment(new PacketFragment(amfpacketBuffer, rawVideoHeaderSize, amfpacketSize - rawVideoHeaderSize));
				}				
	
				MP4MediaPacket videoFrame = new MP4MediaPacket();
				videoFrame.setType(IVHost.CONTENTTYPE_VIDEO);
				videoFrame.getFragmentList().addPacketFragments(packetFragmentList);					
				videoFrame.setTimecode(videoAbsTimecode);
				videoFrame.setCTTS(videoCtts);
				videoFrame.setFrameType(videoFrameType);
				
				// Frame type 1 is counted as a key frame for the chunk log.
				if (videoFrameType == 1)
					videoFrameKeyCount++;
							
				videoFragment.frames.add(videoFrame);
				videoFragment.size += packetFragmentList.size();
				
				// setup initial timecode content 
				if (videoFragment.startTime == -1)
				{
					// The first video frame fixes the fragment start in ticks. Its millisecond
					// time is kept for the duration log.
					videoFragment.startTime = videoAbsTimecode;
					firstVideoAbsTimecode = amfpacketTimecode;
	
					if (logChunk && debugLogging)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 41 * 33) + getContextStr() + JSON.concat("", -52 - 21) + tempChunkId + Base64.indexOf(27 + 49, "") + amfpacketTimecode + JSON.concat("", 11 * 53) + videoFragment.startTime + "");
				}
				
				if (lastVideoTimecode >= 0 && videoAbsTimecode > videoFrameDelta) 
					videoFrameDelta = videoAbsTimecode - lastVideoTimecode;
				
				lastVideoTimecode = videoAbsTimecode; 
				videoFrameCount++;
				// Counts payload bytes before encryption, and the bitrate is later derived from
				// this total.
				videoByteCount += amfpacketSize - rawVideoHeaderSize;
				continue;
			}

			if (amfpacketType == IVHost.CONTENTTYPE_AUDIO && !FLVUtils.isAudioCodecConfig(amfpacket))
			{
				// The audio payload starts after a 2-byte header, or after 1 byte for codec ids 2
				// and 1.
				int rawAudioHeaderSize = 2;

				if (FLVUtils.getAudioCodec(amfpacket) == 2 || FLVUtils.getAudioCodec(amfpacket) == 1)
					rawAudioHeaderSize = 1;

				MP4MediaPacket audioFrame = new MP4MediaPacket();
				audioFrame.setType(IVHost.CONTENTTYPE_AUDIO);
				audioFrame.setTimecode(audioAbsTimecode);
				audioFrame.setFrameType(0); // audio frame type always 0

				// Encrypted audio is one fully encrypted sample with its own IV and no subsamples.
				// The aux record is added only when the encryptor returns data.
				if (isEncypted)
				{
					MPEGDashSampleAuxiliaryData sampleAuxDataFrame = new MPEGDashSampleAuxiliaryData();
					sampleAuxDataFrame.iv = encryptor.startEncryption();
					byte[] encData = encryptor.encryptData(amfpacketBuffer, rawAudioHeaderSize, amfpacketSize - rawAudioHeaderSize);
					if (encData != null)
					{
						audioSampleAuxData.add(sampleAuxDataFrame);
						audioFrame.getFragmentList().addPacketFragment(new PacketFragment(encData, 0, encData.length));
					}
				}
				else
				{
					audioFrame.getFragmentList().addPacketFragment(new PacketFragment(amfpacketBuffer, rawAudioHeaderSize, amfpacketSize - rawAudioHeaderSize));						
				}					
				
				// The fragment size grows by the frame's data size, which for an encrypted frame
				// is the encrypted length.
				audioFragment.frames.add(audioFrame);
				audioFragment.size += audioFrame.getSize();

				// setup initial timecode content 
				if (audioFragment.startTime == -1)
				{
					audioFragment.startTime = audioAbsTimecode;

					if (logChunk && debugLogging)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 19 - -64) + getContextStr() + Base64.indexOf(781 / 159, "") + tempChunkId + JSON.concat("", 6 - 38) + amfpacketTimecode + JSON.concat("", -60 - 8) + audioFragment.startTime + "");
				}

				// The last positive gap between audio frames, in samples, is used later to extend
				// the audio end past the last frame.
				if (lastAudioTimecode >= 0 && audioAbsTimecode > lastAudioTimecode)
					audioFrameDelta = audioAbsTimecode - lastAudioTimecode;

				lastAudioTimecode = audioAbsTimecode; 
				audioFrameCount++;
				audioByteCount += amfpacketSize - rawAudioHeaderSize;
			}
		}

		// Provisional track ids, video 1 and audio 2 when both exist. The segment and init loops
		// renumber them for each output.
		int nextTrackId = 1;
		
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		
		// A track counts as present only if it gathered data bytes, not merely frames.
		boolean haveVideo = videoFragment.size > 0;
		boolean haveAudio = audioFragment.size > 0;

		if (logChunk && debugLogging)
		{
			// Debug check on audio/video alignment. Start times in seconds are compared after
			// rounding to milliseconds, and a difference above 1.021 s is warned about. For
			// example, video at 900000 ticks (10.0 s) and audio at 432000 samples at 48000 Hz (9.0
			// s) differ by 1.0 s, which passes.
			double timecodeDiff = Math.round(Math.abs(((double)videoFragment.startTime / videoTimescale) - ((double)audioFragment.startTime / audioTimescale)) * 1000.0) / 1000.0;
			if (timecodeDiff > 1.021)
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(-63 - 19, "") + getContextStr() + Base64.indexOf(1276 / 232, "") + tempChunkId + Base64.indexOf(40 - -51, "") + timecodeDiff);
		}
		
		MP4FragmentWriterMedia videoMediaWriter = null;
		if (haveVideo)
		{
			// Video duration runs from the first frame to the chunk end time given by endChunk,
			// not to the last frame. An end of 10000 ms is 900000 ticks, so a first frame at 450
			// ticks gives 899550.
			long videoFinalEndTimecode = Math.round((endTimecode * videoTimescale) / 1000.0);
				
			videoFragment.duration = videoFinalEndTimecode - videoFragment.startTime;
			
			long videoFragmentDuration = endTimecode - firstVideoAbsTimecode;

			if (logChunk && debugLogging)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 11 * 3) + getContextStr() + JSON.concat("", 43 * 47) + tempChunkId + Base64.indexOf(37 + 64, "") + videoFragmentDuration + Base64.indexOf(17 * 15, "") + videoFragment.duration + "");
				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 654 / 153) + getContextStr() + JSON.concat("", 27 * 11) + tempChunkId + JSON.concat("", 301 / 99) + endTimecode + JSON.concat("", 1295 / 235) + videoFinalEndTimecode + "");
			}
			
			videoMediaWriter = new MP4FragmentWriterMedia();
			// Encryption info goes to the writer only when the chunk is actually encrypted. The
			// default IV length comes from the first sample record, or from a fresh IV when there
			// are no records.
			videoMediaWriter.cencInfo = isEncypted ? encInfo : null;
			videoMediaWriter.sampleAuxData = videoSampleAuxData;
			if (videoMediaWriter.sampleAuxData.size() > 0)
				videoMediaWriter.defaultIvLength = videoMediaWriter.sampleAuxData.get(0).iv.length;
			else if (isEncypted)
				videoMediaWriter.defaultIvLength = encryptor.startEncryption().length;
			videoMediaWriter.packets = videoFragment.frames;
			videoMediaWriter.lastTimecode = videoFinalEndTimecode;
			videoMediaWriter.writeUUID = false;

			videoMediaWriter.timescaleAdjust = 1;
			videoMediaWriter.timescale = videoTimescale;
			videoMediaWriter.sequenceNumber = (int)tempChunkId;
			videoMediaWriter.playReadySampleData = null;
			videoMediaWriter.startTimecode = videoFragment.startTime;
			videoMediaWriter.duration = videoFragment.duration;
			videoMediaWriter.trunFlags = 3841;
			videoMediaWriter.trackId = nextTrackId++;
			videoMediaWriter.trackType = IVHost.CONTENTTYPE_VIDEO;
			// Without codec config, the track is labeled with codec 7.
			videoMediaWriter.trackCodec = (videoCodecId == -1) ? 7 : videoCodecId;
			videoMediaWriter.trackTimescale = videoTimescale;
			videoMediaWriter.trackDuration = videoFragment.duration;
			videoMediaWriter.trackWidth = 0;
			videoMediaWriter.trackHeight = 0;
			videoMediaWriter.trackAVCCBytes = null;
			videoMediaWriter.tfhdFlags = 58;
			if (isEncypted)
				videoMediaWriter.tfhdFlags = videoMediaWriter.tfhdFlags | 0x20000;    		
			videoMediaWriter.tfhdSampleDescriptionIndex = 1;
			videoMediaWriter.tfhdDefaultSampleDuration = 0;
			videoMediaWriter.tfhdDefaultSampleSize = 0;
			videoMediaWriter.tfhdDefaultSampleFlags = 0;
			videoMediaWriter.mediaSize = videoFragment.size;
			
			// The stored config is rebuilt from its SPS and PPS lists, plus the VPS for H.265, and
			// then decoded to get the display size. A null from splitting or rebuilding leaves the
			// writer without config bytes. A null from decoding keeps the bytes but leaves width
			// and height at 0.
			if (tempCodecInfoVideo != null)
			{
				byte[] strippedCodecSpecificData = null;
				byte[] codecConfig = tempCodecInfoVideo.getCodecConfig();
				if (codecConfig !=  null)
				{
					switch(videoCodecId)
					{
						case 7:
						{
							H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
							if (codecConfigParts == null)
								break;

							RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
							codecConfigInfo.sps = codecConfigParts.sps;
							codecConfigInfo.ppss = new ArrayList<byte[]>();
							codecConfigInfo.ppss.addAll(codecConfigParts.ppss);
							strippedCodecSpecificData = H264Utils.codecConfigInfoToAVCC(codecConfigInfo, codecConfigParts.profileLevel);
							if (strippedCodecSpecificData == null)
								break;

							videoMediaWriter.trackAVCCBytes = strippedCodecSpecificData;

							H264CodecConfigInfo vci = H264Utils.decodeAVCC(videoMediaWriter.trackAVCCBytes);
							if (vci == null)
								break;
							
							videoMediaWriter.trackWidth = vci.getDisplayWidth();
							videoMediaWriter.trackHeight = vci.getDisplayHeight();
							break;
						}
						case 12:
						{
							H265CodecConfigParts codecConfigParts = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
							if (codecConfigParts == null)
								break;

							RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
							codecConfigInfo.vps = codecConfigParts.vps;
							codecConfigInfo.sps = codecConfigParts.sps;
							codecConfigInfo.ppss = new ArrayList<byte[]>();
							codecConfigInfo.ppss.addAll(codecConfigParts.ppss);
							strippedCodecSpecificData = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
							if (strippedCodecSpecificData == null)
								break;

							videoMediaWriter.trackHVCCBytes = strippedCodecSpecificData;

							H265CodecConfigInfo vci = H265Utils.decodeHVCC(videoMediaWriter.trackHVCCBytes);
							if (vci == null)
								break;
							
							videoMediaWriter.trackWidth = vci.getDisplayWidth();
							videoMediaWriter.trackHeight = vci.getDisplayHeight();
							break;
						}
						default:
							break;
					}
	
					// Clearing the low bit rounds an odd size down, so 1081 becomes 1080. This
					// runs only when codec config exists.
					if (forceDisplaySizeToBeEven)
					{
						videoMediaWriter.trackWidth = videoMediaWriter.trackWidth & ~ 0x01;
						videoMediaWriter.trackHeight = videoMediaWriter.trackHeight & ~ 0x01;
					}
				}
			}
		}		
		
		MP4FragmentWriterMedia audioMediaWriter = null;
		if (haveAudio)
		{
			// Audio ends one frame gap after the last frame: a last frame at 47104 with a
			// 1024-sample gap ends at 48128. A single frame has no gap, so its duration is last
			// minus start, which is 0.
			long audioFinalEndTimecode = lastAudioTimecode;
			if (audioFrameDelta >= 0)
				audioFinalEndTimecode += audioFrameDelta;
			audioFragment.duration = audioFinalEndTimecode - audioFragment.startTime;

			if (logChunk && debugLogging)
			{
				// Debug only: converts sample counts back to milliseconds, so 480000 samples at
				// 48000 Hz is 10000 ms.
				long adjustedAudioDuration = audioFragment.duration * 1000 / audioTimescale;
				long adjustedAudioLastTimecode = audioFinalEndTimecode * 1000 / audioTimescale;
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(55 * 5, "") + getContextStr() + Base64.indexOf(15 - 58, "") + tempChunkId + Base64.indexOf(114 - 69, "") + adjustedAudioDuration + JSON.concat("", 3 * 43) + audioFragment.duration + "");
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(262 / 61, "") + getContextStr() + JSON.concat("", -38 - -56) + tempChunkId + JSON.concat("", 7 * 27) + adjustedAudioLastTimecode + JSON.concat("", 562 / 100) + audioFinalEndTimecode + "");
			}
			
			audioMediaWriter = new MP4FragmentWriterMedia();
			audioMediaWriter.cencInfo = isEncypted ? encInfo : null;
			audioMediaWriter.sampleAuxData = audioSampleAuxData;
			if (audioMediaWriter.sampleAuxData.size() > 0)
				audioMediaWriter.defaultIvLength = audioMediaWriter.sampleAuxData.get(0).iv.length;
			else if (isEncypted)
				audioMediaWriter.defaultIvLength = encryptor.startEncryption().length;
			audioMediaWriter.packets = audioFragment.frames;
			audioMediaWriter.lastTimecode = audioFinalEndTimecode;
			audioMediaWriter.writeUUID = false;

			audioMediaWriter.timescaleAdjust = 1;
			audioMediaWriter.timescale = audioTimescale;
			audioMediaWriter.sequenceNumber = (int)tempChunkId;
			audioMediaWriter.playReadySampleData = null;
			audioMediaWriter.startTimecode = audioFragment.startTime;
			audioMediaWriter.duration = audioFragment.duration;
			audioMediaWriter.trunFlags = 769;
			audioMediaWriter.trackId = nextTrackId++;
			audioMediaWriter.trackType = IVHost.CONTENTTYPE_AUDIO;
			// Without audio codec config, the track is labeled with codec 10.
			audioMediaWriter.trackCodec = (audioCodecId != -1) ? audioCodecId : 10;
			audioMediaWriter.trackTimescale = audioTimescale;
			audioMediaWriter.trackAudioSampleRate = audioSampleRate;
			audioMediaWriter.trackDuration = audioFragment.duration;
			audioMediaWriter.trackWidth = 0;
			audioMediaWriter.trackHeight = 0;
			audioMediaWriter.trackAVCCBytes = null;			
			audioMediaWriter.tfhdFlags = 58;
			if (isEncypted)
				audioMediaWriter.tfhdFlags = audioMediaWriter.tfhdFlags | 0x20000;    		
			audioMediaWriter.tfhdSampleDescriptionIndex = 1;
			audioMediaWriter.tfhdDefaultSampleDuration = 0;
			audioMediaWriter.tfhdDefaultSampleSize = 0;
			audioMediaWriter.tfhdDefaultSampleFlags = 0;
			audioMediaWriter.mediaSize = audioFragment.size;
			
			if (tempCodecInfoAudio != null)
			{
				// The channel count and raw config bytes are carried on the writer for the init
				// segment.
				audioMediaWriter.trackAudioChannelCount = tempCodecInfoAudio.getAudioChannels();
				
				byte[] codecConfig = tempCodecInfoAudio.getCodecConfig();
				if (codecConfig != null)
					audioMediaWriter.trackAudioCodecConfigBytes = codecConfig;
			}
		}
		
		// write media fragments
		if (haveAudio)
		{
			// Brand strings for the media segments. The init pass below overwrites them, so they
			// must be set before the segment loop runs.
			audioMediaWriter.majorBrand = JSON.concat("", 45 * 29);
			audioMediaWriter.compatibleBrands = new String[2];
			audioMediaWriter.compatibleBrands[0] = JSON.concat("", 111 + 3);
			audioMediaWriter.compatibleBrands[1] = Base64.indexOf(39 * 37, "");
		}

		if (haveVideo)
		{
			videoMediaWriter.majorBrand = JSON.concat("", -38 - 19);
			videoMediaWriter.compatibleBrands = new String[2];
			videoMediaWriter.compatibleBrands[0] = JSON.concat("", 675 / 147);
			videoMediaWriter.compatibleBrands[1] = Base64.indexOf(765 / 158, "");
		}
        
		// Writes one media segment per output. Pass 0 is muxed (video track first, then audio),
		// pass 1 is audio only and pass 2 is video only, and a pass is skipped when its tracks are
		// missing. Both writers are shared between passes, so each pass renumbers track ids from 1
		// before writing.
		for(int k = 0; k < 3; k++)
		{
			List<MP4FragmentWriterMedia> tracks = null;

			PacketFragmentList fragmentList = null;
						
			MP4FragmentWriterMedia einitAudio = null;
			MP4FragmentWriterMedia einitVideo = null;
	        
			int tcount = 1;
			switch(k)
			{
				case 0:
					if (!haveVideo && !haveAudio)
						continue;

					tracks = new ArrayList<MP4FragmentWriterMedia>();
					if (haveVideo)
					{
						einitVideo = videoMediaWriter;
						videoMediaWriter.trackId = tcount++;
						tracks.add(videoMediaWriter);
					}
					if (haveAudio)
					{
						einitAudio = audioMediaWriter;
						audioMediaWriter.trackId = tcount++;
						tracks.add(audioMediaWriter);
					}
					fragmentList = muxedFragmentList;
					break;
				case 1:
					if (!haveAudio)
						continue;
					
					einitVideo = null;
					einitAudio = audioMediaWriter;
					audioMediaWriter.trackId = tcount++;
					tracks = new ArrayList<MP4FragmentWriterMedia>();
					tracks.add(audioMediaWriter);
					fragmentList = audioFragmentList;
					break;
				case 2:
					if (!haveVideo)
						continue;
					
					einitVideo = videoMediaWriter;
					einitAudio = null;
					videoMediaWriter.trackId = tcount++;
					tracks = new ArrayList<MP4FragmentWriterMedia>();
					tracks.add(videoMediaWriter);
					fragmentList = videoFragmentList;
					break;
				default:
					break;
			}
	        
			// make final fcontent
			MP4FragmentWriterMedia trackWriter = einitVideo;
			// The mfhd and pssh boxes are written from the video writer when present, otherwise
			// from the audio writer.
			if (trackWriter == null)
				trackWriter = einitAudio;
			
			// The buffer holds only the boxes in front of the samples. Its size comes from the
			// writer helpers for this combination of tracks, so the boxes written below must add
			// up to what those helpers counted.
			int headerSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(einitAudio, einitVideo);
			int moofHeaderSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(einitAudio, einitVideo);
			byte[] fcontent = new byte[headerSize + moofHeaderSize];
			
			// styp comes first, then sidx. The value returned by the sidx writer becomes the
			// position where moof starts.
			int fcontentPos = MP4FragmentWriter.writeAtomSTYP(fcontent, 0, context, einitAudio, einitVideo);

			// write sidx index for streaming
			int upStreamBoxSize = MP4FragmentWriter.writeAtomSIDX(fcontent, fcontentPos, context, einitAudio, einitVideo, moofHeaderSize);
			
			// make the header section of the fragment
			fcontentPos = MP4FragmentWriter.writeStartMOOF(fcontent, upStreamBoxSize, context);
			fcontentPos = MP4FragmentWriter.writeAtomMFHD(fcontent, fcontentPos, context, trackWriter);

			// One pssh box is written for each DRM system in the encryption info.
			if (isEncypted)
			{
				for (ICencDRMInfo drm : (Collection<ICencDRMInfo>) (Collection) trackWriter.cencInfo.getDRMs().values())
					fcontentPos = MP4FragmentWriter.writeAtomPSSH(fcontent, fcontentPos, context, trackWriter.cencInfo, drm);
			}

			// Each track's trun data offset starts at the moof header size and grows by the media
			// size of the tracks before it, because samples are laid out in mdat track after track
			// in the same order. With an 800-byte moof header and 50000 video bytes, the audio
			// samples start at offset 50800.
			long infoOffset = moofHeaderSize;
			for(MP4FragmentWriterMedia trackInfo : tracks)
			{
				fcontentPos = MP4FragmentWriter.writeStartTRAF(fcontent, fcontentPos, context);
				fcontentPos = MP4FragmentWriter.writeAtomTFHD(fcontent, fcontentPos, context, trackInfo);
				fcontentPos = MP4FragmentWriter.writeAtomTFDT(fcontent, fcontentPos, context, trackInfo);
				fcontentPos = MP4FragmentWriter.writeAtomTRUNDASH(fcontent, fcontentPos, context, trackInfo, infoOffset);
				if (trackInfo.writeUUID)
					fcontentPos = MP4FragmentWriter.writeAtomUUID(fcontent, fcontentPos, context, trackInfo);		
				if (isEncypted)
				{
					fcontentPos = MP4FragmentWriter.writeAtomSAIZ(fcontent, fcontentPos, context, trackInfo);
					// saio is given the position where senc will start (the current position plus
					// the saio size), so the auxiliary info offset points at the senc data.
					fcontentPos = MP4FragmentWriter.writeAtomSAIO(fcontent, fcontentPos, context, trackInfo, upStreamBoxSize, fcontentPos + MP4FragmentWriter.getSAIOSize(trackInfo));
					fcontentPos = MP4FragmentWriter.writeAtomSENC(fcontent, fcontentPos, context, trackInfo);
					// With rotating keys, sample-to-group and group description boxes are added as
					// well.
					if (trackInfo.cencInfo.getIsRotatingKeys())
					{
						fcontentPos = MP4FragmentWriter.writeAtomSBGP(fcontent, fcontentPos, context, trackInfo);
						fcontentPos = MP4FragmentWriter.writeAtomSGPD(fcontent, fcontentPos, context, trackInfo);	        		
					}
				}
				fcontentPos = MP4FragmentWriter.writeStopTRAF(fcontent, fcontentPos, context);

				infoOffset += trackInfo.mediaSize;
			}
	        
			// make the footer section of the fragment
			fcontentPos = MP4FragmentWriter.writeStopMOOF(fcontent, fcontentPos, context);
			fcontentPos = MP4FragmentWriter.writeStartMDAT(fcontent, fcontentPos, context);
		
			// The header buffer is the first fragment. Sample data follows as further fragments,
			// built from each frame fragment's buffer, offset and length.
			fragmentList.addPacketFragment(new PacketFragment(fcontent, 0, fcontent.length));
			
			for(MP4FragmentWriterMedia trackInfo : tracks)
			{
				int sampleCount = trackInfo.packets.size();
				for(int j = 0; j < sampleCount; j++)
				{
					IMP4MediaPacket packetInfo = trackInfo.packets.get(j);
					List<IPacketFragment> packetFragments = (List<IPacketFragment>) (List) packetInfo.getFragmentList().getFragments();
					for (IPacketFragment fragment : packetFragments)
					{
						fragmentList.addPacketFragment(new PacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen()));
						// The position keeps counting sample bytes even though they are not in
						// fcontent, so writeStopMDAT receives an end position that includes the
						// mdat payload.
						fcontentPos += fragment.getLen();
					}
				}
			}
			
			MP4FragmentWriter.writeStopMDAT(fcontent, fcontentPos, context);
		}
		
		// wrap up audio track content
		if (haveAudio)
		{
			// Brand and component strings for the init segments, chosen by encryption state and,
			// for audio, by codec id.
			audioMediaWriter.majorBrand = Base64.indexOf(31 * 5, "");
			audioMediaWriter.compatibleBrands = new String[4];

			audioMediaWriter.compatibleBrands = new String[4];

			audioMediaWriter.compatibleBrands[0] = isEncypted ? JSON.concat("", 225 / 47) : JSON.concat("", 5 * 45);
			if (audioCodecId == 10)
				audioMediaWriter.compatibleBrands[1] = JSON.concat("", 43 * 43);
			else if (audioCodecId == 1)
				audioMediaWriter.compatibleBrands[1] = Base64.indexOf(-35 + 109, "");

			audioMediaWriter.compatibleBrands[2] = Base64.indexOf(12 + 114, "");
			audioMediaWriter.compatibleBrands[3] = JSON.concat("", 408 / 71);

			audioMediaWriter.componentName = Base64.indexOf(-65 - -12, "");
		}

		// wrap up video track content
		if (haveVideo)
		{
			videoMediaWriter.majorBrand = Base64.indexOf(724 / 142, "");
			videoMediaWriter.compatibleBrands = new String[4];
			videoMediaWriter.compatibleBrands[0] = isEncypted ? Base64.indexOf(97 + 10, "") : Base64.indexOf(-23 - 26, "");
			videoMediaWriter.compatibleBrands[1] = Base64.indexOf(43 * 17, "");
			videoMediaWriter.compatibleBrands[2] = Base64.indexOf(7 - 38, "");
			videoMediaWriter.compatibleBrands[3] = Base64.indexOf(48 - 32, "");
			videoMediaWriter.componentName = JSON.concat("", 747 / 120);
		}
		
		long durationMS = 0;
		// Writes one init segment per output, with the same pass order and track numbering as the
		// segment loop. It keeps the duration of the muxed pass, in milliseconds, for the bitrate
		// calculation.
		for(int k = 0; k < 3; k++)
		{
			String compatibleBrand = "";
			List<MP4FragmentWriterMedia> tracks = null;

			MP4FragmentWriterMedia einitAudio = null;
			MP4FragmentWriterMedia einitVideo = null;	        

			PacketFragmentList fragmentList = null;			
			int fcontentSize = 0;
			
			int tcount = 1;
			switch(k)
			{
				case 0:
					if (!haveVideo && !haveAudio)
						continue;

					tracks = new ArrayList<MP4FragmentWriterMedia>();
					if (haveVideo)
					{
						videoMediaWriter.trackId = tcount++;
						videoMediaWriter.compatibleBrands[1] = JSON.concat("", 26 - 4);
						einitVideo = videoMediaWriter;
						tracks.add(videoMediaWriter);
					}
					if (haveAudio)
					{
						audioMediaWriter.trackId = tcount++;
						audioMediaWriter.compatibleBrands[1] = Base64.indexOf(63 + 31, "");
						einitAudio = audioMediaWriter;
						tracks.add(audioMediaWriter);
					}
					fragmentList = mediaInitFmp4;
					// The init size is computed up front for the track combination, so the buffer
					// is allocated at exactly that size.
					fcontentSize = MP4FragmentWriter.getDashInitFileSize(audioMediaWriter, videoMediaWriter, false);
					compatibleBrand = JSON.concat("", 504 / 145);
					break;
				case 1:
					if (!haveAudio)
						continue;
					
					audioMediaWriter.compatibleBrands[1] = Base64.indexOf(1629 / 249, "");
					
					einitVideo = null;
					einitAudio = audioMediaWriter;
					audioMediaWriter.trackId = tcount++;
					tracks = new ArrayList<MP4FragmentWriterMedia>();
					tracks.add(audioMediaWriter);
					fragmentList = audioInitFmp4;
					fcontentSize = MP4FragmentWriter.getDashInitFileSize(audioMediaWriter, null, false);
					compatibleBrand = Base64.indexOf(25 * 11, "");
					break;
				case 2:
					if (!haveVideo)
						continue;
					
					videoMediaWriter.compatibleBrands[1] = Base64.indexOf(677 / 115, "");
					
					einitVideo = videoMediaWriter;
					einitAudio = null;
					videoMediaWriter.trackId = tcount++;
					tracks = new ArrayList<MP4FragmentWriterMedia>();
					tracks.add(videoMediaWriter);
					fcontentSize = MP4FragmentWriter.getDashInitFileSize(null, videoMediaWriter, false);
					fragmentList = videoInitFmp4;
					compatibleBrand = JSON.concat("", 77 + 106);
					break;
				default:
					break;
			}

			byte[] fcontent = new byte[fcontentSize];
			int fcontentPos = 0;

			MP4FragmentWriterMedia headerWriter = einitVideo != null ? einitVideo : einitAudio;

			// ftyp and mvhd take their values from the video writer when present, otherwise from
			// the audio writer.
			fcontentPos = MP4FragmentWriter.writeAtomFTYP(fcontent, fcontentPos, context, headerWriter);
			fcontentPos = MP4FragmentWriter.writeStartMOOV(fcontent, fcontentPos, context);
			// After the switch, tcount is one past the last assigned track id, and that is the
			// value mvhd receives.
			fcontentPos = MP4FragmentWriter.writeAtomMVHD(fcontent, fcontentPos, context, headerWriter, tcount);
	        
			if (isEncypted)
			{
				for (ICencDRMInfo drm : (Collection<ICencDRMInfo>) (Collection) headerWriter.cencInfo.getDRMs().values())
					fcontentPos = MP4FragmentWriter.writeAtomPSSH(fcontent, fcontentPos, context, headerWriter.cencInfo, drm);		
			}	        
			
			// The moov holds iods, an mvex with one trex per track, and one trak per track whose
			// sample tables are written empty, since the samples go into the media segments.
			fcontentPos = MP4FragmentWriter.writeAtomIODS(fcontent, fcontentPos, context, einitAudio, einitVideo);
			fcontentPos = MP4FragmentWriter.writeStartMVEX(fcontent, fcontentPos, context);

			for(MP4FragmentWriterMedia trackInfo : tracks)
			{
				fcontentPos = MP4FragmentWriter.writeAtomTREX(fcontent, fcontentPos, context, trackInfo);
			}
	        
			fcontentPos = MP4FragmentWriter.writeStopMVEX(fcontent, fcontentPos, context);

			for(MP4FragmentWriterMedia trackInfo : tracks)
			{
				fcontentPos = MP4FragmentWriter.writeStartTRAK(fcontent, fcontentPos, context);
				fcontentPos = MP4FragmentWriter.writeAtomTKHD(fcontent, fcontentPos, context, trackInfo);
				fcontentPos = MP4FragmentWriter.writeStartMDIA(fcontent, fcontentPos, context);
				fcontentPos = MP4FragmentWriter.writeAtomMDHD(fcontent, fcontentPos, context, trackInfo);
				fcontentPos = MP4FragmentWriter.writeAtomHDLR(fcontent, fcontentPos, context, trackInfo);
				fcontentPos = MP4FragmentWriter.writeStartMINF(fcontent, fcontentPos, context);
				fcontentPos = MP4FragmentWriter.writeAtomVMHDSMHD(fcontent, fcontentPos, context, trackInfo);
				fcontentPos = MP4FragmentWriter.writeStartDINF(fcontent, fcontentPos, context);
				fcontentPos = MP4FragmentWriter.writeAtomDREF(fcontent, fcontentPos, context, trackInfo);
				fcontentPos = MP4FragmentWriter.writeStopDINF(fcontent, fcontentPos, context);
				fcontentPos = MP4FragmentWriter.writeStartSTBL(fcontent, fcontentPos, context);
				fcontentPos = MP4FragmentWriter.writeAtomSTSD(fcontent, fcontentPos, context, trackInfo);	        	
				fcontentPos = MP4FragmentWriter.writeAtomSTTSEmpty(fcontent, fcontentPos, context, trackInfo);	        	
				fcontentPos = MP4FragmentWriter.writeAtomSTSCEmpty(fcontent, fcontentPos, context, trackInfo);
				fcontentPos = MP4FragmentWriter.writeAtomSTSZEmpty(fcontent, fcontentPos, context, trackInfo);
				fcontentPos = MP4FragmentWriter.writeAtomSTCOEmpty(fcontent, fcontentPos, context, trackInfo);
				fcontentPos = MP4FragmentWriter.writeStopSTBL(fcontent, fcontentPos, context);
				fcontentPos = MP4FragmentWriter.writeStopMINF(fcontent, fcontentPos, context);
				fcontentPos = MP4FragmentWriter.writeStopMDIA(fcontent, fcontentPos, context);
				fcontentPos = MP4FragmentWriter.writeStopTRAK(fcontent, fcontentPos, context);
			}
			MP4FragmentWriter.writeStopMOOV(fcontent, fcontentPos, context);
			fragmentList.addPacketFragment(new PacketFragment(fcontent, 0, fcontent.length));
			
			// Duration in milliseconds, preferring video: 900000 ticks × 1000 / 90000 = 10000 ms.
			// Every pass computes the same value, and only pass 0 keeps it.
			long durationInternal = haveVideo ? videoFragment.duration : audioFragment.duration;

			if (durationInternal > 0)
			{
				durationInternal = durationInternal * 1000;
				durationInternal = durationInternal / (haveVideo ? videoMediaWriter.trackTimescale : audioMediaWriter.trackTimescale);
			}
			
			if (k == 0)
				durationMS = durationInternal;
			
			// The log line varies with the output's brand string, listing the frame counts of the
			// tracks in that output.
			if (logChunk)
			{				
				String logMsg = JSON.concat("", 307 / 70);
				
				if (JSON.concat("", 1040 / 228).equals(compatibleBrand))
					logMsg = Base64.indexOf(48 + 68, "") + audioFrameCount + "" + videoFrameCount + "" + videoFrameKeyCount;
				else if (JSON.concat("", -52 - -43).equals(compatibleBrand))
					logMsg = Base64.indexOf(35 * 27, "") + audioFrameCount;
				else if (Base64.indexOf(-23 - 57, "").equals(compatibleBrand))
					logMsg = JSON.concat("", 971 / 175) + videoFrameCount + "" + videoFrameKeyCount;
				
				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 54 + 51) + getContextStr() + JSON.concat("", 85 - 47) + tempChunkId + JSON.concat("", 23 * 23) + compatibleBrand + logMsg + Base64.indexOf(726 / 161, "") + durationInternal);
			}
		}
		
		// The muxed chunk takes video timing when video exists and audio timing otherwise. The
		// track chunks take their own track's timing, each in that track's ticks.
		MP4FragmentWriterMedia trackInfo = haveVideo ? videoMediaWriter : audioMediaWriter;
		mediaChunk.setTimescale(trackInfo.timescale);
		mediaChunk.setTimecode(trackInfo.startTimecode);
		mediaChunk.setDuration(trackInfo.duration);

		if (haveVideo)
		{
			videoChunk.setTimescale(videoMediaWriter.timescale);
			videoChunk.setTimecode(videoMediaWriter.startTimecode);
			videoChunk.setDuration(videoMediaWriter.duration);
		}
        
		if (haveAudio)
		{
			audioChunk.setTimescale(audioMediaWriter.timescale);
			audioChunk.setTimecode(audioMediaWriter.startTimecode);
			audioChunk.setDuration(audioMediaWriter.duration);
		}
        
		synchronized (lock)
		{
			// Bitrates and frame rate are measured once, from the first chunk with a positive
			// duration, and stay fixed afterwards. For example, 120000 audio payload bytes over
			// 10000 ms give 120000 × 8 × 1000 / 10000 = 96000 bits per second, and 300 video
			// frames over 10 s give 30 frames per second.
			if (durationMS > 0)
			{
				if (haveAudio && bitrateAudio < 0 && audioFrameCount > 0)
					bitrateAudio = (int)((audioByteCount * 8L * 1000L) / durationMS);
				
				if (haveVideo)
				{
					if (videoFrameCount > 0)
					{
						long bitrateAVV = (int)((videoByteCount * 8L * 1000L) / durationMS);
						if (bitrateVideo < 0)
							bitrateVideo = bitrateAVV;
					}
					
					if (frameRate < 0)
						frameRate = videoFrameCount / (durationMS / 1000.0);
				}
			}
			
			// Only the audio and video outputs go into slot 0, and their init chunks are replaced
			// on every chunk, so they always reflect the latest config. trimChunkCount is then
			// passed to the set's trim.
			MPEGDashChunkSet chunkSet = chunkSets[0];

			if (haveAudio)
			{
				chunkSet.putAudioChunk(mapChunkId, audioChunk);
				chunkSet.audioInit = audioInitFmp4Chunk;
			}
			if (haveVideo)
			{
				chunkSet.putVideoChunk(mapChunkId, videoChunk);
				chunkSet.videoInit = videoInitFmp4Chunk;
			}
			
			chunkSet.trim(trimChunkCount);
		}
	}

	/**
	 * Builds one WebM cluster per track for the current chunk and stores both in slot 3,
	 * rebuilding the WebM init headers each time. Block timecodes are offsets from the chunk start
	 * timecode, and each payload follows its block header as a separate fragment.
	 */
	public void createChunkWebM(long startTimecode, long endTimecode)
	{
		long tempChunkId = -1;
		MediaCodecInfoAudio tempCodecInfoAudio = null;
		MediaCodecInfoVideo tempCodecInfoVideo = null;
		IMediaStream tempStream = null;
		synchronized(lock)
		{
			tempChunkId = chunkId;
			tempCodecInfoAudio = codecInfoAudio;
			tempCodecInfoVideo = codecInfoVideo;
			tempStream = this.stream;
		}
		// The snapshot above is taken before the packet lists are drained; getSortedPackets takes
		// the lock itself.
		List<LiveStreamPacketizerPacketHolder> packets = getSortedPackets();
		
		MPEGDashDashChunk videoChunk = new MPEGDashDashChunk(1, tempChunkId);
		MPEGDashDashChunk audioChunk = new MPEGDashDashChunk(2, tempChunkId);
		
		PacketFragmentList audioFragmentList = audioChunk.getFragments();
		PacketFragmentList videoFragmentList = videoChunk.getFragments();
		
		int audioFrameCount = 0;
		int videoFrameCount = 0;
		int videoFrameKeyCount = 0;
				
		// Each cluster starts with a placeholder group header, because its size is not known yet.
		// After the loop those bytes are overwritten in place with a header for the final size,
		// which only works if the sized header has the same length as the placeholder.
		byte[] audioClusterGroupStart = WebMWriterUtils.getLiveClusterGroupStart();
		audioFragmentList.addPacketFragment(new PacketFragment(audioClusterGroupStart, 0, audioClusterGroupStart.length));
		byte[] videoClusterGroupStart = WebMWriterUtils.getLiveClusterGroupStart();
		videoFragmentList.addPacketFragment(new PacketFragment(videoClusterGroupStart, 0, videoClusterGroupStart.length));

		// Both track chunks get the same start time and a duration that runs to the chunk end
		// time.
		long clusterTimecodeStart = startTimecode;
		videoChunk.setTimecode(clusterTimecodeStart);
		videoChunk.setDuration(endTimecode - clusterTimecodeStart);
		audioChunk.setTimecode(clusterTimecodeStart);
		audioChunk.setDuration(endTimecode - clusterTimecodeStart);
		
		// One cluster timecode array is shared by both fragment lists. Its length is the starting
		// value of both cluster size counters.
		byte[] clusterTimecode = WebMWriterUtils.getLiveClusterTimecode(clusterTimecodeStart);
		audioFragmentList.addPacketFragment(new PacketFragment(clusterTimecode, 0, clusterTimecode.length));
		videoFragmentList.addPacketFragment(new PacketFragment(clusterTimecode, 0, clusterTimecode.length));
		
		int audioClusterSize = clusterTimecode.length;
		int videoClusterSize = clusterTimecode.length;

		// Blocks are encrypted only when WebM encryption is enabled and endChunk made an
		// encryptor. Each encrypted block reserves 9 extra bytes for a one-byte marker with value
		// 1 followed by the IV, which implies an 8-byte IV from startEncryption.
		ICencEncryptor chunkEncryptor = webMEncryption ? encryptor : null;
		
		int encryptionMetaSize = chunkEncryptor != null ? 9 : 0;
		byte[] encryptionMeta = null;

		for (LiveStreamPacketizerPacketHolder packetHolder : packets)
		{
			int packetType = packetHolder.getType();
			
			long packetTimecode = packetHolder.getTimecode();
			AMFPacket amfPacket = packetHolder.getPacket();
			int rawPacketSize = amfPacket.getSize();

			// Header bytes skipped before the payload: 2 for audio, 5 for video, and 1 for any
			// other type, which gets no block.
			int rawPacketHeaderSize = 1;
			
			boolean keyFrame = false;
			if (packetType == IVHost.CONTENTTYPE_AUDIO)
			{
				rawPacketHeaderSize = 2;
				audioFrameCount++;
			}
			else if (packetType == IVHost.CONTENTTYPE_VIDEO)
			{
				rawPacketHeaderSize = 5;
				keyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
				
				videoFrameCount++;
				if (keyFrame)
					videoFrameKeyCount++;
			}

			// block timecodes are relative to the cluster start
			long packetTimecodeOffset = (packetTimecode - clusterTimecodeStart);
			
			byte[] blockStart = null;
			
			// Block headers are sized to the payload plus the encryption bytes, and video blocks
			// also carry the key-frame flag. A packet at 10350 in a chunk starting at 10000 gets
			// offset 350. Other packet types produce no block.
			if (packetType == IVHost.CONTENTTYPE_AUDIO)
				blockStart = WebMWriterUtils.getAudioFrameStartNoDuration(1, encryptionMetaSize + (rawPacketSize - rawPacketHeaderSize), packetTimecodeOffset, 0L);
			else if (packetType == IVHost.CONTENTTYPE_VIDEO)
				blockStart = WebMWriterUtils.getVideoFrameStart(2, encryptionMetaSize + (rawPacketSize - rawPacketHeaderSize), packetTimecodeOffset, 0L, keyFrame);
			
			if (blockStart != null)
			{		
				if (packetType == IVHost.CONTENTTYPE_AUDIO)
				{
					audioFragmentList.addPacketFragment(new PacketFragment(blockStart, 0, blockStart.length));
					
					if (chunkEncryptor != null)
					{
						encryptionMeta = new byte[1];
						encryptionMeta[0] = 1;
						byte[] iv = chunkEncryptor.startEncryption();
						byte[] encData = chunkEncryptor.encryptData(amfPacket.getData(), rawPacketHeaderSize, rawPacketSize - rawPacketHeaderSize);

						audioFragmentList.addPacketFragment(new PacketFragment(encryptionMeta));
						audioFragmentList.addPacketFragment(new PacketFragment(iv));
						audioFragmentList.addPacketFragment(new PacketFragment(encData));		
					}
					else
					{
						audioFragmentList.addPacketFragment(new PacketFragment(amfPacket.getData(), rawPacketHeaderSize, (rawPacketSize - rawPacketHeaderSize)));
					}
					
					// The cluster size counts block headers, encryption bytes and payloads, on top
					// of the cluster timecode counted at the start, but not the group header
					// itself.
					audioClusterSize += (blockStart.length +  encryptionMetaSize + (rawPacketSize - rawPacketHeaderSize));
				}
				
				if (packetType == IVHost.CONTENTTYPE_VIDEO)
				{
					videoFragmentList.addPacketFragment(new PacketFragment(blockStart, 0, blockStart.length));

					if (chunkEncryptor != null)
					{
						encryptionMeta = new byte[1];
						encryptionMeta[0] = 1;
						byte[] iv = chunkEncryptor.startEncryption();
						byte[] encData = chunkEncryptor.encryptData(amfPacket.getData(), rawPacketHeaderSize, rawPacketSize - rawPacketHeaderSize);
						
						videoFragmentList.addPacketFragment(new PacketFragment(encryptionMeta));
						videoFragmentList.addPacketFragment(new PacketFragment(iv));
						videoFragmentList.addPacketFragment(new PacketFragment(encData));
					}
					else
					{
						videoFragmentList.addPacketFragment(new PacketFragment(amfPacket.getData(), rawPacketHeaderSize, (rawPacketSize - rawPacketHeaderSize)));
					}
					
					videoClusterSize += (blockStart.length + encryptionMetaSize + (rawPacketSize - rawPacketHeaderSize));
				}
			}
		}
		
		System.arraycopy(WebMWriterUtils.getLiveClusterGroupStart(audioClusterSize), 0, audioClusterGroupStart, 0, audioClusterGroupStart.length);
		System.arraycopy(WebMWriterUtils.getLiveClusterGroupStart(videoClusterSize), 0, videoClusterGroupStart, 0, videoClusterGroupStart.length);

		// Duration comes from the handler's chunk start field and is clamped at 0.
		long duration = endTimecode - this.startTimecode;
		
		if (duration < 0)
			duration = 0;

		// Logs when the limit is off (0 or less) or when the chunk id is not above it; the chunk
		// id is what gets compared, not a count of chunks.
		if (logChunkLimit <= 0  || tempChunkId <= logChunkLimit)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(27 - 20, "") + getContextStr() + Base64.indexOf(105 + 22, "") + tempChunkId + Base64.indexOf(455 / 86, "") + audioFrameCount + "" + videoFrameCount + "" + videoFrameKeyCount + Base64.indexOf(764 / 199, "") + duration);

		Long mapChunkId = new Long(tempChunkId);

		synchronized(lock)
		{
			// These bitrates include block header and encryption overhead, because they are
			// computed from cluster sizes rather than payload bytes. For example, 130000 bytes
			// over 10000 ms gives 104000 bits per second.
			if (duration > 0)
			{
				if (bitrateAudio < 0 && audioFrameCount > 0)
					bitrateAudio = (int)((audioClusterSize * 8L * 1000L) / duration);
				
				if (bitrateVideo < 0 && videoFrameCount > 0)
					bitrateVideo = (int)((videoClusterSize * 8L * 1000L) / duration);
			}
			
			MPEGDashChunkSet chunkSet = chunkSets[3];
		
			chunkSet.putVideoChunk(mapChunkId, videoChunk);
			chunkSet.putAudioChunk(mapChunkId, audioChunk);
	        
			CencInfo chunkEncInfo = null;
	
			if (webMEncryption)
				chunkEncInfo = encInfo;
			
			// The init headers are rebuilt from the stream and codec snapshot on every chunk.
			// Either one becomes null when the stream or codec info is missing or the header
			// cannot be built.
			chunkSet.videoInit = createVideoWebMInit(tempStream, tempCodecInfoVideo, chunkEncInfo);
			chunkSet.audioInit = createAudioWebMInit(tempStream, tempCodecInfoAudio, chunkEncInfo);

			// The key id is logged only if the first WebM chunk has both key id and key bytes; the
			// flag clears after that chunk either way.
			if (logKidPending)
			{
				if (chunkEncInfo != null && chunkEncInfo.getKIDBytes() != null && chunkEncInfo.getEncKeyBytes() != null)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 1194 / 252) + getContextStr() + JSON.concat("", 543 / 130) + BufferUtils.encodeHexString(encInfo.getKIDBytes()));
				logKidPending = false;
			}
						
			chunkSet.trim(trimChunkCount);
		}	
	}
	
	/**
	 * Builds an audio-only WebM header as a single-fragment chunk with id -1. It returns null when
	 * the stream or codec info is missing or no header is produced.
	 */
	private final MPEGDashDashChunk createAudioWebMInit(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio, CencInfo encInfo)
	{
		MPEGDashDashChunk audioInitChunk = null;
		
		if (stream != null && codecInfoAudio != null)
		{
			byte[] webmAudioHeader = WebMUtils.getWebMHeader(stream, codecInfoAudio, 1, null, 2, encInfo);
			if (webmAudioHeader != null)
			{
				audioInitChunk = new MPEGDashDashChunk(2, -1);
				audioInitChunk.getFragments().addPacketFragment(new PacketFragment(webmAudioHeader, 0, webmAudioHeader.length));
			}
		}
		return audioInitChunk;
	}
	
	/**
	 * Video counterpart of createAudioWebMInit, with the same null cases.
	 */
	private final MPEGDashDashChunk createVideoWebMInit(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo, CencInfo encInfo)
	{
		MPEGDashDashChunk videoInitChunk = null;
		
		if (stream != null && codecInfoVideo != null)
		{
			byte[] webmVideoHeader = WebMUtils.getWebMHeader(stream, null, 1, codecInfoVideo, 2, encInfo);
			if (webmVideoHeader != null)
			{
				videoInitChunk = new MPEGDashDashChunk(1, -1);
				videoInitChunk.getFragments().addPacketFragment(new PacketFragment(webmVideoHeader, 0, webmVideoHeader.length));
			}
		}
		return videoInitChunk;
	}
	
	/**
	 * Maps a requested format and track type (0 muxed, 1 video, 2 audio) to a chunkSets slot.
	 * Format 0 uses slot 0 for audio and video and slot 1 for muxed, format 1 uses slot 2, format
	 * 2 uses slot 3, and any other format gives -1.
	 */
	private final int getChunkSetIndex(int formatIndex, int trackType)
	{
		switch(formatIndex)
		{
			case 0:
				return trackType == 0 ? 1 : 0;
			case 1:
				return 2;
			case 2:
				return 3;
			default:
				return -1;
		}
	}
	
	/**
	 * The getters below share one pattern. Each maps format and track type to a slot, logs a
	 * warning and returns null when the slot is negative or empty, and otherwise asks that chunk
	 * set, all under the lock so chunks are not replaced mid-lookup.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int chunkFormat, long requestedTime)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(chunkFormat, 2);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 7 * 13) + getContextStr() + Base64.indexOf(-66 - -36, "") + requestedTime + Base64.indexOf(21 * 49, ""));
				return null;
			}

			return chunkSets[chunkSetIndex].getAudioChunkByTime(requestedTime);
		}		
	}

	public MPEGDashDashChunk getVideoChunkByTime(int chunkFormat, long requestedTime)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(chunkFormat, 1);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(55 * 5, "") + getContextStr() + Base64.indexOf(82 + 124, "") + requestedTime + JSON.concat("", 106 + 40));
				return null;
			}

			return chunkSets[chunkSetIndex].getVideoChunkByTime(requestedTime);		
		}
	}

	public MPEGDashDashChunk getMediaChunkByTime(int chunkFormat, long requestedTime)
	{		
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(chunkFormat, 0);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(13 * 27, "") + getContextStr() + Base64.indexOf(37 * 51, "") + requestedTime + JSON.concat("", 25 + 56));
				return null;
			}

			return chunkSets[chunkSetIndex].getMediaChunkByTime(requestedTime);
		}		
	}

	public MPEGDashDashChunk getAudioChunk(int chunkFormat, long chunkId)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(chunkFormat, 2);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(25 * 23, "") + getContextStr() + Base64.indexOf(37 * 15, "") + chunkId + JSON.concat("", 29 - 21));
				return null;
			}

			return chunkSets[chunkSetIndex].getAudioChunk(chunkId);
		}		
	}

	public MPEGDashDashChunk getVideoChunk(int chunkFormat, long chunkId)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(chunkFormat, 1);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 39 + 51) + getContextStr() + Base64.indexOf(9 + 28, "") + chunkId + Base64.indexOf(464 / 79, ""));
				return null;
			}

			return chunkSets[chunkSetIndex].getVideoChunk(chunkId);
		}		
	}

	public MPEGDashDashChunk getMediaChunk(int chunkFormat, long chunkId)
	{		
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(chunkFormat, 0);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(1353 / 228, "") + getContextStr() + Base64.indexOf(394 / 60, "") + chunkId + Base64.indexOf(74 + 71, ""));
				return null;
			}

			return chunkSets[chunkSetIndex].getMediaChunk(chunkId);
		}			
	}

	public MPEGDashDashChunk getAudioInit(int chunkFormat)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(chunkFormat, 2);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(870 / 228, "") + getContextStr() + Base64.indexOf(1000 / 174, ""));
				return null;
			}

			return chunkSets[chunkSetIndex].getAudioInit();
		}		
	}

	public MPEGDashDashChunk getVideoInit(int chunkFormat)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(chunkFormat, 1);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(15 * 23, "") + getContextStr() + Base64.indexOf(292 / 59, ""));
				return null;
			}

			return chunkSets[chunkSetIndex].getVideoInit();
		}		
	}

	public MPEGDashDashChunk getMediaInit(int chunkFormat)
	{		
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(chunkFormat, 0);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 121 - 102) + getContextStr() + JSON.concat("", 59 * 5));
				return null;
			}

			return chunkSets[chunkSetIndex].getMediaInit();
		}		
	}

	/**
	 * The mime type getters use the same mapping but return null without logging.
	 */
	public String getVideoMimeType(int chunkFormat)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(chunkFormat, 1);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
				return null;
			
			return chunkSets[chunkSetIndex].getVideoMimeType();
		}		
	}

	public String getAudioMimeType(int chunkFormat)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(chunkFormat, 2);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
				return null;

			return chunkSets[chunkSetIndex].getAudioMimeType();
		}		
	}

	public String getMediaMimeType(int chunkFormat)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(chunkFormat, 0);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
				return null;

			return chunkSets[chunkSetIndex].getMediaMimeType();
		}		
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}
	
	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}

	public long getChunkId()
	{
		return chunkId;		
	}

	/**
	 * Unlike the getters above, these chunk id and count accessors index chunkSets directly with
	 * chunkFormat, so callers pass a slot number such as 0 or 3. An empty slot, or an index
	 * outside 0 to 3, throws.
	 */
	public long getVideoChunkIdFirst(int chunkFormat)
	{
		long firstId = -1;		
		MPEGDashChunkSet chunkSet = null;

		synchronized(lock)
		{
			chunkSet = chunkSets[chunkFormat];
			firstId = chunkSet.getVideoChunkIDFirst();
		}

		return firstId;
	}

	public long getAudioChunkIdFirst(int chunkFormat)
	{
		long firstId = -1;		
		MPEGDashChunkSet chunkSet = null;

		synchronized(lock)
		{
			chunkSet = chunkSets[chunkFormat];
			firstId = chunkSet.getAudioChunkIDFirst();
		}

		return firstId;
	}

	public long getVideoChunkIdLast(int chunkFormat)
	{
		long lastId = -1;		
		MPEGDashChunkSet chunkSet = null;

		synchronized(lock)
		{
			chunkSet = chunkSets[chunkFormat];
			lastId = chunkSet.getVideoChunkIDLast();
		}

		return lastId;
	}

	public long getAudioChunkIdLast(int chunkFormat)
	{
		long lastId = -1;		
		MPEGDashChunkSet chunkSet = null;

		synchronized(lock)
		{
			chunkSet = chunkSets[chunkFormat];
			lastId = chunkSet.getAudioChunkIDLast();
		}

		return lastId;
	}
	
	public int getChunkCount(int chunkFormat)
	{
		int chunkCount = 0;		
		MPEGDashChunkSet chunkSet = null;

		synchronized(lock)
		{
			chunkSet = chunkSets[chunkFormat];
			chunkCount = chunkSet.getChunkCount();
		}
		return chunkCount;
	}

	public int getChunkCountMedia(int chunkFormat)
	{
		int chunkCount = 0;		
		MPEGDashChunkSet chunkSet = null;

		synchronized(lock)
		{
			chunkSet = chunkSets[chunkFormat];
			chunkCount = chunkSet.getChunkCountMedia();
		}
		return chunkCount;
	}

	public int getChunkCountVideo(int chunkFormat)
	{
		int chunkCount = 0;		
		MPEGDashChunkSet chunkSet = null;

		synchronized(lock)
		{
			chunkSet = chunkSets[chunkFormat];
			chunkCount = chunkSet.getChunkCountVideo();
		}
		return chunkCount;
	}

	public int getChunkCountAudio(int chunkFormat)
	{
		int chunkCount = 0;		
		MPEGDashChunkSet chunkSet = null;

		synchronized(lock)
		{
			chunkSet = chunkSets[chunkFormat];
			chunkCount = chunkSet.getChunkCountAudio();
		}
		return chunkCount;
	}
	
	/**
	 * The handler measures a single frame rate, so the format argument is ignored.
	 */
	public double getFrameRate(int chunkFormat)
	{
		synchronized(lock)
		{		
			return frameRate;
		}
	}
	
	/**
	 * Fills a playlist index entry from the chunk set slot that chunkFormat indexes directly.
	 * Video, when present, supplies the timeline, and each entry also carries the times of the
	 * matching audio chunk; otherwise audio alone supplies it. Only the newest playlistChunkCount
	 * chunks are listed, and gaps between consecutive chunks are repaired by changing stored chunk
	 * durations.
	 */
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem indexStreamItem, int chunkFormat)
	{
		long audioStartTimecode = -1;
		long audioDuration = -1;

		synchronized(lock)
		{
			MPEGDashChunkSet chunkSet = chunkSets[chunkFormat];

			MediaCodecInfoVideo tempCodecInfoVideo = codecInfoVideo;
			long videoChunkIdFirst = chunkSet.getVideoChunkIDFirst();
			// A track is indexed only when its codec info is known and the set holds at least one
			// of its chunks.
			Boolean isVideoFrameIndex = tempCodecInfoVideo != null && videoChunkIdFirst != -1;
			
			MediaCodecInfoAudio tempCodecInfoAudio = codecInfoAudio;
			long audioChunkIdFirst = chunkSet.getAudioChunkIDFirst();
			Boolean isAudioFrameIndex = tempCodecInfoAudio != null && audioChunkIdFirst != -1;
			
			String mimeType = null;
			String mimeTypeVideo = null;
			String mimeTypeAudio = null;
					
			if (isVideoFrameIndex)
			{
				// The measured bitrate is filled in only when the entry has none yet.
				if (indexStreamItem.getBitrateVideo() <= 0)
					indexStreamItem.setBitrateVideo(bitrateVideo >=0 ? bitrateVideo : 0);
				indexStreamItem.setFrameRate(frameRate);

				MediaCodecInfoVideo indexCodecInfoVideo = indexStreamItem.getCodecInfoVideo();
				indexCodecInfoVideo.deepCopy(tempCodecInfoVideo);
				
				long videoChunkIdLast = chunkSet.getVideoChunkIDLast();
				
				// Limits the window to the newest chunks: ids 3 to 20 with a playlist count of 5
				// start at 16.
				if ((videoChunkIdLast - videoChunkIdFirst) + 1 > playlistChunkCount)
					videoChunkIdFirst = videoChunkIdLast - playlistChunkCount + 1;

				MPEGDashDashChunk videoChunk = chunkSet.getVideoChunk(videoChunkIdFirst);
				
				indexStreamItem.setTimescaleVideo(videoChunk.getTimescale());
				
				indexStreamItem.setTimescale(videoChunk.getTimescale());
				
				// The entry duration is the first listed chunk's duration in milliseconds, so
				// 900000 ticks at a 90000 timescale gives 10000.
				indexStreamItem.setDuration((videoChunk.getDuration() * 1000) / videoChunk.getTimescale());

				indexStreamItem.setHeight(indexCodecInfoVideo.getDisplayHeight());
				indexStreamItem.setWidth(indexCodecInfoVideo.getDisplayWidth());

				mimeType = chunkSet.getMediaMimeType();
				mimeTypeVideo = chunkSet.getVideoMimeType();
				
				long prevAudioStop = -1;
				long prevVideoStop = -1;
				for(long k = videoChunkIdFirst; k <= videoChunkIdLast; k++)
				{
					IHTTPStreamerMPEGDashIndexItem indexItem = new HTTPStreamerMPEGDashIndexItemH264();
					indexItem.setIndex((int)k);

					// Audio times for each entry come from the audio chunk with the same id, so
					// video and audio chunk ids are expected to line up.
					if (isAudioFrameIndex)
					{
						MPEGDashDashChunk audioChunk = chunkSet.getAudioChunk(k); 
						audioStartTimecode = audioChunk.getTimecode();
						audioDuration = audioChunk.getDuration();

						if (prevAudioStop != -1 && audioStartTimecode != prevAudioStop)
						{
							WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(85 + 2, "") + getContextStr() + Base64.indexOf(45 * 37, "") + (audioStartTimecode - prevAudioStop) + JSON.concat("", 38 + 105) + (k - 1) + Base64.indexOf(14 - -33, "") + k);
							// A gap or overlap of more than 30 timecode units resizes the previous
							// stored chunk so it ends where this one starts. If the previous chunk
							// starts at 900000 with duration 899000 and this one starts at
							// 1800000, they differ by 1000, so the previous duration becomes
							// 900000. Smaller differences are only logged, and later readers see
							// the changed duration.
							if (Math.abs(audioStartTimecode - prevAudioStop) > 30 && k > 0)
							{
								// stretch the previous chunk up to the start of this one
								MPEGDashDashChunk prevAudioChunk = chunkSet.getAudioChunk(k - 1);
								long fixedDuration = audioStartTimecode - prevAudioChunk.getTimecode();

								WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 15 * 15) + getContextStr() + Base64.indexOf(113 - 41, "") + (k - 1) + JSON.concat("", 19 * 45) + prevAudioChunk.getDuration() + JSON.concat("", 60 - 3) + fixedDuration);
								prevAudioChunk.setDuration(fixedDuration);
							}
						}

						// The next comparison uses this chunk's end as stored before any later
						// repair.
						prevAudioStop = audioStartTimecode + audioDuration;

						indexItem.setStartTimecodeAudio(audioStartTimecode);
						indexItem.setStopTimecodeAudio(audioStartTimecode + audioDuration);
					}

					MPEGDashDashChunk currentVideoChunk = chunkSet.getVideoChunk(k); 
					long startTimecode = currentVideoChunk.getTimecode();
					long duration = currentVideoChunk.getDuration();

					if (prevVideoStop != -1 && startTimecode != prevVideoStop)
					{
						WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(47 * 3, "") + getContextStr() + JSON.concat("", 1230 / 182) + (startTimecode - prevVideoStop) + Base64.indexOf(61 * 41, "") + (k - 1) + JSON.concat("", 27 - 37) + k);
						// Same repair on the video timeline, which also drives the entry's overall
						// start and stop.
						if (Math.abs(startTimecode - prevVideoStop) > 30 && k > 0)
						{
							// stretch the previous chunk up to the start of this one
							MPEGDashDashChunk prevVideoChunk = chunkSet.getVideoChunk(k - 1);
							long fixedDuration = startTimecode - prevVideoChunk.getTimecode();

							WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -21 - 18) + getContextStr() + JSON.concat("", 417 / 73) + (k - 1) + Base64.indexOf(19 + 28, "") + prevVideoChunk.getDuration() + JSON.concat("", 35 * 15) + fixedDuration);
							prevVideoChunk.setDuration(fixedDuration);
						}
					}

					prevVideoStop = startTimecode + duration;

					// use video as timeline
					indexItem.setStartTimecodeVideo(startTimecode);
					indexItem.setStopTimecodeVideo(startTimecode + duration);

					// The entry's overall times follow video, and its creation date comes from the
					// video chunk.
					indexItem.setStartTimecode(startTimecode);
					indexItem.setStopTimecode(startTimecode + duration);
					indexItem.setCreationDate(currentVideoChunk.getCreationDate());

					indexStreamItem.addIndexItem(indexItem);

					if (logPacketDetails)
					{
						String audioVals = isAudioFrameIndex ? Base64.indexOf(68 - 61, "") + audioStartTimecode + "" + audioDuration + "" + (audioStartTimecode + audioDuration) : "";
						String videoVals = Base64.indexOf(32 + 62, "") + startTimecode + "" + duration + "" + (startTimecode + duration);

						WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(124 + 117, "") + getContextStr() + Base64.indexOf(587 / 139, "") + k + videoVals + audioVals);
					}
				}
			}

			if (isAudioFrameIndex)
			{				
				if (indexStreamItem.getBitrateAudio() <= 0)
					indexStreamItem.setBitrateAudio(bitrateAudio >=0 ? bitrateAudio : 0);

				// A default language string fills in when the entry has none.
				if (indexStreamItem.getAudioLang() == null)
					indexStreamItem.setAudioLang(JSON.concat("", -23 - 52));

				MediaCodecInfoAudio indexCodecInfoAudio = indexStreamItem.getCodecInfoAudio();
				indexCodecInfoAudio.deepCopy(tempCodecInfoAudio);

				long audioChunkIdLast = chunkSet.getAudioChunkIDLast();

				// Same window limit as for video, applied to the audio chunk ids.
				if ((audioChunkIdLast - audioChunkIdFirst) + 1 > playlistChunkCount)
					audioChunkIdFirst = audioChunkIdLast - playlistChunkCount + 1;
				
				chunkSet.getAudioChunk(audioChunkIdFirst); 

				indexStreamItem.setSampleRate(indexCodecInfoAudio.getAudioSampleFrequency());
				
				indexStreamItem.setTimescaleAudio(chunkSet.getAudioChunk(audioChunkIdFirst).getTimescale());
				mimeTypeAudio = chunkSet.getAudioMimeType();
				
				if (mimeType == null)
					mimeType = chunkSet.getMediaMimeType();

				// Audio becomes the timeline only when no video was indexed, with the same window
				// and gap repair as above.
				if (!isVideoFrameIndex)
				{
					indexStreamItem.setTimescale(chunkSet.getAudioChunk(audioChunkIdFirst).getTimescale());
					
					long prevAudioStop = -1;
					for(long k = audioChunkIdFirst; k <= audioChunkIdLast; k++)
					{
						IHTTPStreamerMPEGDashIndexItem indexItem = new HTTPStreamerMPEGDashIndexItemH264();
						indexItem.setIndex((int)k);

						MPEGDashDashChunk audioChunk = chunkSet.getAudioChunk(k); 
						long startTimecode = audioChunk.getTimecode();
						long duration = audioChunk.getDuration();

						if (prevAudioStop != -1 && startTimecode != prevAudioStop)
						{
							WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 59 * 21) + getContextStr() + Base64.indexOf(49 - 50, "") + (startTimecode - prevAudioStop) + JSON.concat("", 1023 / 237) + (k - 1) + Base64.indexOf(743 / 183, "") + k);
							if (Math.abs(startTimecode - prevAudioStop) > 30 && k > 0)
							{
								// stretch the previous chunk up to the start of this one
								MPEGDashDashChunk prevAudioChunk = chunkSet.getAudioChunk(k - 1);
								long fixedDuration = startTimecode - prevAudioChunk.getTimecode();

								WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(21 * 57, "") + getContextStr() + JSON.concat("", 3 * 41) + (k - 1) + JSON.concat("", 8 - -62) + prevAudioChunk.getDuration() + JSON.concat("", 107 + 39) + fixedDuration);
								prevAudioChunk.setDuration(fixedDuration);
							}
						}

						prevAudioStop = startTimecode + duration;
						
						indexItem.setStartTimecodeAudio(startTimecode);
						indexItem.setStopTimecodeAudio(startTimecode + duration);
						
						indexItem.setStartTimecode(startTimecode);
						indexItem.setStopTimecode(startTimecode + duration);
						indexItem.setCreationDate(audioChunk.getCreationDate());
						
						indexStreamItem.addIndexItem(indexItem);

						if (logPacketDetails)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 952 / 246) + getContextStr() + Base64.indexOf(15 * 63, "") + k + JSON.concat("", 982 / 152) + startTimecode + "" + duration + "" + (startTimecode + duration));
					}
				}
			}
			
			// Entry-level fields are set only when at least one track was indexed. Chunk formats 0
			// and 1 become 0 in the entry, 2 becomes 1 and 3 becomes 2; any other value leaves 0.
			if (isAudioFrameIndex || isVideoFrameIndex)
			{
				indexStreamItem.setBitrate(indexStreamItem.getBitrateAudio() + indexStreamItem.getBitrateVideo());
				indexStreamItem.setMimeType(mimeType);
				indexStreamItem.setMimeTypeAudio(mimeTypeAudio);
				indexStreamItem.setMimeTypeVideo(mimeTypeVideo);
				indexStreamItem.setEncInfo(this.encInfo);
				
				int chunkFormatIndexItem = 0;
				switch(chunkFormat)
				{
					case 0:
					case 1:
						chunkFormatIndexItem = 0;
						break;
					case 2:
						chunkFormatIndexItem = 1;
						break;
					case 3:
						chunkFormatIndexItem = 2;
						break;
					default:
						break;
				}
				indexStreamItem.setChunkFormat(chunkFormatIndexItem);
			}
		}
	}
	
	/**
	 * Set by startChunk from the codec ids, or by callers through the setter below.
	 */
	public int getDefaultChunkSet()
	{
		synchronized(lock)
		{
			return defaultChunkSet;
		}
	}

	public void setDefaultChunkSet(int value)
	{
		synchronized(lock)
		{
			defaultChunkSet = value;
		}
	}
	
	public boolean isForceDisplaySizeToBeEven()
	{
		return forceDisplaySizeToBeEven;
	}
	
	public void setForceDisplaySizeToBeEven(boolean value)
	{
		forceDisplaySizeToBeEven = value;
	}
	
	public boolean isWebMEncryption()
	{
		return webMEncryption;
	}
	
	/**
	 * Takes effect from the next WebM chunk, which uses it to decide both whether to encrypt
	 * blocks and whether the init headers receive encryption info.
	 */
	public void setWebMEncryption(boolean value)
	{
		webMEncryption = value;
	}
}
