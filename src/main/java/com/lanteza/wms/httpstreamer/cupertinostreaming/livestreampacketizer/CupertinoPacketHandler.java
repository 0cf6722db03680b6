/*
 * Cuts a live stream's audio, video and data packets into chunks and hands them to an
 * ICupertinoChunkWriter. Packets enter through handlePacket, optionally reordered by a
 * LiveReceiverPacketSorter, then pass through the three-argument handlePacket. There, codec
 * configuration is captured, packets with out-of-range timecodes are dropped, audio 90 kHz
 * timecodes are refined from sample counts and audio is grouped into holders. handleHolder passes
 * each holder to handleHolderInternal, which writes it at once, queues it in holderQueue, or asks
 * for the queue to be replayed after a chunk boundary. All chunk and timecode state lives in
 * mutable fields shared across calls. setChunkWriter must be called before the first chunk starts,
 * because the writer is used without a null check.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	/**
	 * Outcome of one handleHolderInternal call. shouldQueue keeps the holder in holderQueue for a
	 * later pass. shouldFlush makes handleHolder replay the queued holders, usually because a
	 * chunk boundary was just reached.
	 */
	class HandlerHolderResult
	{
		boolean shouldQueue = false;
		boolean shouldFlush = false;
	}

	private final static Class<CupertinoPacketHandler> handlerClass = CupertinoPacketHandler.class;
	/**
	 * Set by resetStream. The next key frame, or in audio-only mode the next holder, is then
	 * treated as a codec change, which forces a new chunk.
	 */
	private boolean pendingBreak = false;
	/**
	 * While true, video before the first key frame is not cached, and only the latest config
	 * packet among them is remembered.
	 */
	private boolean waitingForKey = true;
	/**
	 * The last accepted timecodes per track; -1 means no packet has been accepted yet, so the next
	 * one is taken unchecked.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean logVideoCodec = true;
	private boolean logAudioCodec = true;
	/**
	 * AAC config decoded from the last config packet; its sample rate and per-frame sample count
	 * drive AAC timecode refinement.
	 */
	private AACFrame aacCodecFrame = null;
	/**
	 * Running sample positions at each codec's sample rate, used to derive sample-exact 90 kHz
	 * timecodes; -1 rates mean not yet initialised.
	 */
	private int aacSampleRate = -1;
	private long aacSamplePosition = -1;

	private int mp3SampleRate = -1;
	private long mp3SamplePosition = -1;
	
	private int ac3SampleRate = -1;
	private long ac3SamplePosition = -1;

	/**
	 * Holder being filled with audio packets; it is handed on after audioGroupCount packets and
	 * set back to null.
	 */
	private CupertinoPacketHolder audioGroup = null;
	/**
	 * Codec ids announced by the publisher (videoCodecId, audioCodecId) versus the first ids seen
	 * in packet headers (detected*); startChunkWriter falls back to the detected ones.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private int detectedVideoCodec = -1;
	private int detectedAudioCodec = -1;
	/**
	 * False during the start-up phase in which every holder is queued until codecs are known or a
	 * timeout hits.
	 */
	private boolean codecsResolved = false;
	private long firstTimecode = -1;
	/**
	 * Chunk mode passed to the writer: 1 by default; 2, 3 or 4 for audio-only MP3, AAC or codec id
	 * 1 streams. startChunkWriter switches it back to 1 when a valid video codec appears.
	 */
	private int chunkMode = 1;
	/**
	 * Holders deferred by handleHolderInternal, replayed in order when a flush is requested; its
	 * size is the cacheSize used in overflow checks.
	 */
	private List<CupertinoPacketHolder> holderQueue = new ArrayList<CupertinoPacketHolder>();
	/**
	 * Defaults: 3 audio packets per group, 9000 ms of timecode to wait for codecs, 10000 ms chunk
	 * boundary grid, at most 500 queued holders, 50 key frames and 1000 audio holders per chunk.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private int maxChunkAudioCount = 1000;
	private boolean chunkBreakOnPTS = true;
	/**
	 * Window passed to the packet sorter; 0 or less bypasses sorting.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private boolean debugAC3Timecodes = false;
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	private boolean enableDataEvents = true;
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	/**
	 * Per-chunk bookkeeping, all reset when a chunk closes in handleHolderInternal.
	 */
	private long lastAudioEnd = -1;
	private long keyFrameTimecode = -1;
	private boolean pendingKeyChunk = false;
	private long chunkStartTimecode = -1;
	private long chunkStartTimecodePTS = -1;
	private long chunkStartTimecode90 = -1;
	private long videoStartTimecode = -1;
	private long videoChunkEnd = -1;
	private long videoKeyCount = 0;
	private long audioCount = 0;
	private long audioDurationSum = 0;
	private long audioSinceVideo = 0;

	/**
	 * startedChunk: the writer has an open chunk. chunkEndPending: that chunk must be ended before
	 * the next holder. chunkReady: a boundary was decided and the state is to be reset on the next
	 * holder.
	 */
	private boolean startedChunk = false;
	private boolean chunkEndPending = false;
	private boolean chunkReady = false;

	private ICupertinoChunkWriter chunkWriter = null;
	private AMFPacket pendingVideoPacket = null;
	private boolean enabledFlag = true;
	
	private String streamLabel = null;
	
	private int videoOutOfRangeCount = 0;
	private int audioOutOfRangeCount = 0;
	/**
	 * True means the next gap warning for that track may still be logged; cleared after one
	 * warning so a run of bad timecodes logs once.
	 */
	private boolean warnedAudioGap = true;
	private boolean warnedVideoGap = true;

	/**
	 * Latest codec config parsed from the stream itself; attached to holders and passed to the
	 * writer when a chunk starts.
	 */
	private MediaCodecInfoAudio audioConfigInfo = null;
	private MediaCodecInfoVideo videoConfigInfo = null;

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	private boolean assumeStreamHasVideo = false;
	private boolean customChunkId = false;
	
    /**
     * Largest allowed forward jump in ms between accepted audio or video timecodes; 0 or less
     * disables the upper bound and keeps only the no-going-back check.
     */
    private int maxTimecodeGap = -1;

	/**
	 * Resets per-track timecode checks and the sorter without forcing a chunk break, then logs the
	 * stream name.
	 */
	public void startStream(IMediaStream stream)
	{
		resetTimecodeState();
		
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.concat("", 34 - 63)+describeStream(stream)+"");
	}
	
	/**
	 * Like resetTimecodeState but also sets pendingBreak, so the chunk after a reset starts fresh.
	 * Codec state, lastDataTimecode and the current chunk state are kept.
	 */
	public void resetStream(IMediaStream stream)
	{
		videoOutOfRangeCount = 0;
		audioOutOfRangeCount = 0;
		warnedAudioGap = true;
		warnedVideoGap = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKey = true;
		pendingBreak = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	
	private final void resetTimecodeState()
	{
		videoOutOfRangeCount = 0;
		audioOutOfRangeCount = 0;
		warnedAudioGap = true;
		warnedVideoGap = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKey = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final String describeStream(IMediaStream stream)
	{
		// Joins application, application instance and stream name with no separator between them.
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Without a sort window, packets go straight through in arrival order.
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			// Sorting is keyed on wall-clock arrival time. Each call may release no packets or
			// several, and they are processed in the order the sorter returns them.
			long curTimecode = System.currentTimeMillis();
			
			packetSorter.addPacket(packet, curTimecode);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(curTimecode, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(AMFPacket sortedPacket : sortedPackets)
				{
					handlePacketSorted(stream, sortedPacket);
				}
			}						
		}				
	}
	
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{			
		// Stored so that handleHolderInternal, which logs without a stream reference, can name the
		// stream.
		this.streamLabel = describeStream(stream);
		
		if (enabledFlag)
			handlePacket(stream, packet, false);
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean releaseHolders)
	{
		try
		{
			
			// Treated as milliseconds: multiplying by 90 gives the 90 kHz clock used for the
			// timecode90 values below.
			long curTimecode = packet.getAbsTimecode();

			int type = packet.getType();
			int size = packet.getSize();

			// Empty packets carry nothing to parse or write and are dropped before any state
			// changes.
			if (size <= 0)
				return;
			
			boolean isKeyFrame = false;
			boolean isConfig = false;
			boolean addToCache = true;
			
			// Publisher-declared codec ids are taken once each, and only until the codecs are
			// resolved.
			if (!codecsResolved)
			{
				if (videoCodecId == -1)
				{
					int cid = stream.getPublishVideoCodecId();
					if (cid != -1)
					{
						videoCodecId = cid;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.concat("", 5 - 23)+describeStream(stream)+JSON.concat("", -6 + 87)+FLVUtils.videoCodecToString(cid)+JSON.concat("", 49 - -12)+LiveStreamPacketizerCupertinoUtils.isValidVideoCodec(cid));
					}
				}
				if (audioCodecId == -1)
				{
					int cid = stream.getPublishAudioCodecId();
					if (cid != -1)
					{
						audioCodecId = cid;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.concat("", 74 + 44)+describeStream(stream)+JSON.concat("", 43 - 12)+FLVUtils.audioCodecToString(cid)+Base64.indexOf(909 / 158, "")+LiveStreamPacketizerCupertinoUtils.isValidAudioCodec(cid));
					}
				}
			}
			int videoCodec = -1;
			int audioCodec = -1;

			if (type == IVHost.CONTENTTYPE_VIDEO)
			{
				isConfig = FLVUtils.isVideoCodecConfig(packet);
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);

				// The codec id comes from the first byte of the FLV tag body; the first valid
				// value is kept in detectedVideoCodec.
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				if (detectedVideoCodec == -1 && videoCodec != -1)
					detectedVideoCodec = videoCodec;

				if (isConfig)
				{
					switch (videoCodec)
					{
						case FLVUtils.CODEC_VIDEO_H264:
							// The decoder configuration record starts after the 5-byte FLV video
							// tag header, so packets of 5 bytes or fewer have none. A failed
							// decode leaves the previous videoConfigInfo in place.
							H264CodecConfigInfo cfg = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
							if (cfg != null)
							{
								// The raw record after the header is kept as the codec config that
								// the writer receives.
								byte codecBytes[] = new byte[packet.getSize()-5];
								System.arraycopy(packet.getData(), 5, codecBytes, 0, codecBytes.length);

								videoConfigInfo = new MediaCodecInfoVideo();
								videoConfigInfo.setCodecId(videoCodec);
								videoConfigInfo.setVideoLevel(cfg.levelIDC);
								videoConfigInfo.setVideoProfile(cfg.profileIDC);
								videoConfigInfo.setVideoWidth(cfg.width);
								videoConfigInfo.setVideoHeight(cfg.height);
								videoConfigInfo.setDisplayWidth(cfg.displayWidth);
								videoConfigInfo.setDisplayHeight(cfg.displayHeight);
								videoConfigInfo.setFrameRate(cfg.frameRate);
								videoConfigInfo.setCodecConfig(codecBytes);

								if (logVideoCodec)
								{
									String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoConfigInfo, 1);
									if (videoConfigInfo.getVideoProfile() <= 77 && videoConfigInfo.getVideoLevel() <= 31)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.concat("", 94 + 89)+describeStream(stream)+JSON.concat("", 33 * 53)+codecStr+JSON.concat("", 5 - -12)+cfg.toString());
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.concat("", 77 + 84)+describeStream(stream)+JSON.concat("", 835 / 249)+codecStr+Base64.indexOf(122 + 68, "")+cfg.toString());
									// Codec details are logged only once per handler, even if
									// later config packets replace videoConfigInfo.
									logVideoCodec = false;
								}
							}
							break;
						case 12:
							// Codec id 12 is parsed as an HEVC configuration record at the same
							// 5-byte offset, and the results fill the same MediaCodecInfoVideo
							// fields.
							H265CodecConfigInfo cfgH265 = packet.getSize() > 5 ? H265Utils.decodeHVCC(packet.getData(), 5) : null;
							if (cfgH265 != null)
							{
								byte codecBytes[] = new byte[packet.getSize()-5];
								System.arraycopy(packet.getData(), 5, codecBytes, 0, codecBytes.length);

								videoConfigInfo = new MediaCodecInfoVideo();
								videoConfigInfo.setCodecId(videoCodec);
								videoConfigInfo.setVideoLevel(cfgH265.getLevel());
								videoConfigInfo.setVideoProfile(cfgH265.getProfile());
								videoConfigInfo.setVideoWidth(cfgH265.getFrameWidth());
								videoConfigInfo.setVideoHeight(cfgH265.getFrameHeight());
								videoConfigInfo.setDisplayWidth(cfgH265.getDisplayWidth());
								videoConfigInfo.setDisplayHeight(cfgH265.getDisplayHeight());
								videoConfigInfo.setFrameRate(cfgH265.getFrameRate());
								videoConfigInfo.setCodecConfig(codecBytes);

								if (logVideoCodec)
								{
									String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoConfigInfo, 1);
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.indexOf(51 * 43, "")+describeStream(stream)+JSON.concat("", 1175 / 202)+codecStr+JSON.concat("", 13 * 17)+cfgH265.toString());

									logVideoCodec = false;
								}
							}
							break;
					}
				}

				if (waitingForKey)
				{
					// hold back video until the first key frame, keeping the last config packet
					if (isKeyFrame)
						waitingForKey = false;
					else
					{						
						addToCache = false;
						
						// A config packet seen before the first key frame is held, and a later one
						// replaces it, so only the newest config is emitted with the key frame.
						if (isConfig)
							pendingVideoPacket = packet;
					}
				}

			}
			else if (type == IVHost.CONTENTTYPE_AUDIO)
			{
				isConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

				if (detectedAudioCodec == -1 && audioCodec != -1)
					detectedAudioCodec = audioCodec;

				if (isConfig && (audioCodec == FLVUtils.CODEC_AUDIO_AAC))
				{
					// The AAC config starts at offset 2, after the FLV audio tag byte and the
					// packet-type byte, so at least 4 bytes are needed for 2 config bytes.
					aacCodecFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
					if (aacCodecFrame != null)
					{
						// Every decoded AAC config packet replaces audioConfigInfo, so a
						// mid-stream config change is picked up.
						byte codecBytes[] = new byte[packet.getSize()-2];
						System.arraycopy(packet.getData(), 2, codecBytes, 0, codecBytes.length);

						audioConfigInfo = new MediaCodecInfoAudio();
						audioConfigInfo.setCodecId(FLVUtils.CODEC_AUDIO_AAC);
						audioConfigInfo.setAudioObjectType(aacCodecFrame.getProfileObjectType());
						audioConfigInfo.setAudioExtendedObjectType(aacCodecFrame.getExtendedObjectType());
						audioConfigInfo.setAudioSamplesPerFrame(aacCodecFrame.getSampleCount());
						audioConfigInfo.setAudioChannels(aacCodecFrame.getChannels());
						audioConfigInfo.setAudioSampleFrequency(aacCodecFrame.getSampleRate());
						audioConfigInfo.setCodecConfig(codecBytes);

						if (logAudioCodec)
						{
							String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 1);
							if (aacCodecFrame.getChannels() <= 2 && aacCodecFrame.getSampleRate() <= 48000)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.concat("", 5 * 15)+describeStream(stream)+JSON.concat("", 749 / 146)+codecStr+JSON.concat("", -53 - -19)+aacCodecFrame.toString());
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.indexOf(56 + 105, "")+describeStream(stream)+Base64.indexOf(48 - 21, "")+codecStr+JSON.concat("", 450 / 90)+aacCodecFrame.toString());

							logAudioCodec = false;
						}
					}
				}
				
				// Codec id 1 is parsed with the AC3 helpers, and only while no audio config
				// exists, so the first successfully parsed frame fixes the config. The codec
				// version is 1 when the derived config is E-AC3.
				if (audioCodec == 1) {
					if (audioConfigInfo == null) {
						List<AC3Frame> ac3Frames = AC3Utils.amfPacketToAC3Frames(packet);
						if (ac3Frames != null && ac3Frames.size() > 0) {
							audioConfigInfo = new MediaCodecInfoAudio();
							AC3Frame ac3Frame = ac3Frames.get(0);
							
							audioConfigInfo.setCodecId(1);
							audioConfigInfo.setAudioObjectType(0);
							audioConfigInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
							audioConfigInfo.setAudioChannels(ac3Frame.getChannels());
							audioConfigInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
							audioConfigInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frames));
							audioConfigInfo.setCodecVersion(AC3Utils.isCodecConfigEAC3(AC3Utils.getCodecConfig(ac3Frames)) ? 1 : 0);

							if (logAudioCodec)
							{
								String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 1);
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.indexOf(56 - 17, "")+describeStream(stream)+Base64.indexOf(77 + 33, "")+codecStr+JSON.concat("", 745 / 133)+ac3Frame.toString());
								logAudioCodec = false;
							}
						}
					}
				}
				else if (audioCodec == 2) {
					// Codec id 2 is parsed as an MP3 frame header from the 4 bytes after the FLV
					// audio tag byte. Like the codec id 1 path, this runs only while no audio
					// config exists.
					if (audioConfigInfo == null)
					{
						int len = packet.getSize();
						if (len >= 5)
						{
							byte tmpBytes[] = new byte[4];
							MP3HeaderData hdrData = new MP3HeaderData();

							System.arraycopy(packet.getData(), 1, tmpBytes, 0, 4);
							int hdr = MP3BufferedDecoder.syncHeader((byte)0, tmpBytes, hdrData);
							if (hdr != 0)
							{
								MP3BufferedDecoder.decodeHeader(hdr, 0, hdrData);

								int channelCount = 2;
								// Only mode 3 maps to one channel; modes 0 to 2 and any other
								// value keep the default of two.
								switch(hdrData.h_mode)
								{
									case 0:
										channelCount = 2;
										break;
									case 1:
										channelCount = 2;
										break;
									case 2:
										channelCount = 2;
										break;
									case 3:
										channelCount = 1;
										break;
								}

								audioConfigInfo = new MediaCodecInfoAudio();		
								audioConfigInfo.setCodecId(FLVUtils.CODEC_AUDIO_MP3);
								audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(hdrData.h_layer));
								audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hdrData));
								audioConfigInfo.setAudioChannels(channelCount);
								audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hdrData));

								if (logAudioCodec)
								{
									String codecStr = audioConfigInfo.toCodecsStr();
									if (audioConfigInfo.getAudioObjectType() != 34)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.indexOf(-2 - -22, "")+describeStream(stream)+Base64.indexOf(507 / 143, "")+codecStr+JSON.concat("", -45 - -3));
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.concat("", 106 + 92)+describeStream(stream)+Base64.indexOf(1502 / 215, "")+codecStr+JSON.concat("", 17 * 51));
									logAudioCodec = false;
								}
							}
						}
					}
				}	
			}
			else if (type != IVHost.CONTENTTYPE_DATA)
				addToCache = false;

			if (addToCache)
			{

				if (type == IVHost.CONTENTTYPE_VIDEO)
				{
					// Accepts the first video packet, or one that is not earlier than the last
					// and, when a gap limit is set, not too far ahead. With last 1000 and gap
					// 2000, a packet at 2500 is accepted, while 3500 or 900 is rejected and
					// counted.
					if (lastVideoTimecode < 0 || (curTimecode >= lastVideoTimecode && (maxTimecodeGap <= 0 || curTimecode <= lastVideoTimecode+maxTimecodeGap)))
					{
						lastVideoTimecode = curTimecode;
						videoOutOfRangeCount = 0;

						if (addToCache)
						{						
							// The config held while waiting for a key frame is emitted just before
							// that key frame and with its timecode, so the chunk carries config
							// ahead of the picture.
							if (pendingVideoPacket != null)
							{
								CupertinoPacketHolder pendingVideoPacketHolder = new CupertinoPacketHolder(pendingVideoPacket, 9, videoCodec, true, curTimecode, curTimecode * 90);
								pendingVideoPacket = null;
								handleHolder(stream,pendingVideoPacketHolder);
							}

							// The video 90 kHz timecode is simply ms times 90, for example 1000 ms
							// gives 90000.
							CupertinoPacketHolder videoHolder = new CupertinoPacketHolder(packet, 9, videoCodec, isConfig, curTimecode, curTimecode*90);
							videoHolder.setKey(isKeyFrame);
							videoHolder.setCodecInfo(videoConfigInfo);
							handleHolder(stream,videoHolder);
						}
					}
					else
					{
						// Rejected video is dropped. After more than 10 rejections in a row, the
						// check at the end of this method resets the stream.
						if (warnedVideoGap)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.indexOf(-3 - -61, "")+describeStream(stream)+Base64.indexOf(-28 - -48, "")+curTimecode+JSON.concat("", 8 + 77)+lastVideoTimecode+Base64.indexOf(125 + 118, "")+(curTimecode-lastVideoTimecode)+Base64.indexOf(121 + 77, "")+maxTimecodeGap);
							warnedVideoGap = false;
						}
						videoOutOfRangeCount++;
					}
				}
				else if (type == IVHost.CONTENTTYPE_AUDIO)
				{
					// Same acceptance rule as for video, with its own last timecode and counter.
					if (lastAudioTimecode < 0 || (curTimecode >= lastAudioTimecode && (maxTimecodeGap <= 0 || curTimecode <= lastAudioTimecode+maxTimecodeGap)))
					{
						lastAudioTimecode = curTimecode;
						audioOutOfRangeCount = 0;
					
						// Default 90 kHz timecode; the codec branches below may replace it with a
						// sample-exact value.
						long curTimecode90 = curTimecode * 90;

						// Predicts this frame's position from the previous one plus samples per
						// frame. If the prediction is within 1 ms of the packet timecode, it uses
						// the prediction; otherwise it resyncs. At 48000 Hz with 1536 samples,
						// position 48000 becomes 49536 = 1032 ms, and a packet at 1032 gets 90 kHz
						// time 92880; a packet at 1040 resyncs to 49920.
						if ((size >= 9) && (audioCodec == 1))
						{						
							byte audioData[] = packet.getData();
							int offset = 1;
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(audioData, offset, packet.getSize()-offset);
							if(ac3Frame != null)
							{
								int ac3Rate = ac3Frame.getSampleRate();
								int chunkSamples = ac3Frame.getSamplesPerFrame();

								// First frame, or a sample-rate change, restarts the count from
								// the packet's own timecode.
								if (ac3SampleRate != -1 && ac3SampleRate == ac3Rate)
								{
									long ts = ac3SamplePosition + chunkSamples;
									long currentPosition = Math.round(ts * 1000.0/(double)ac3SampleRate);
									int tsDiff = (int)Math.abs(currentPosition-curTimecode);

									if (debugAC3Timecodes)
										System.out.println(Base64.indexOf(13 * 13, "") + tsDiff + JSON.concat("", 52 + 85) + currentPosition + "" + curTimecode + "" + ac3SampleRate);

									if (tsDiff <= 1)
									{
										curTimecode90 = Math.round((double)(ts * 90000) / (double)ac3SampleRate);
										ac3SamplePosition = ts;
									}
									else
									{
										ac3SamplePosition = Math.round(curTimecode*ac3SampleRate/1000.0);
										if (debugAC3Timecodes)
											System.out.println(JSON.concat("", 769 / 127)+ac3SamplePosition);
									}
								}
								else
								{
									ac3SampleRate = ac3Rate;
									ac3SamplePosition = Math.round(curTimecode*ac3SampleRate/1000.0);
								}
							}							
						}						
						else if ((size >= 5) && (audioCodec == 2))
						{
							// Header buffers are allocated once and reused for every MP3 packet.
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}

							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);

							int hdr = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
							if (hdr != 0)
							{
								MP3BufferedDecoder.decodeHeader(hdr, 0, mp3HeaderData);

								int mp3ChunkSamples = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int mp3Rate = MP3BufferedDecoder.frequency(mp3HeaderData);
								// Same prediction as for codec id 1. At 44100 Hz with 1152
								// samples, 44100 becomes 45252, which is 1026 ms and 92351 in 90
								// kHz units, if the packet says 1025 to 1027 ms.
								if (mp3SampleRate != -1 && mp3SampleRate == mp3Rate)
								{
									long ts = mp3SamplePosition + mp3ChunkSamples;
									long currentPosition = Math.round(ts * 1000.0/(double)mp3SampleRate);
									int tsDiff = (int)Math.abs(currentPosition-curTimecode);

									if (debugMP3Timecodes)
										System.out.println(Base64.indexOf(33 - -17, "") + tsDiff + JSON.concat("", 14 + 23) + currentPosition + "" + curTimecode + "" + mp3SampleRate);

									if (tsDiff <= 1)
									{
										curTimecode90 = Math.round((double)(ts * 90000) / (double)mp3SampleRate);
										mp3SamplePosition = ts;
									}
									else
									{
										mp3SamplePosition = Math.round(curTimecode*mp3SampleRate/1000.0);
										if (debugMP3Timecodes)
											System.out.println(Base64.indexOf(736 / 133, "")+mp3SamplePosition);
									}
								}
								else
								{
									mp3SampleRate = mp3Rate;
									mp3SamplePosition = Math.round(curTimecode*mp3SampleRate/1000.0);
								}
							}
						}
						else if (!isConfig && (audioCodec == FLVUtils.CODEC_AUDIO_AAC) && (aacCodecFrame != null))
						{
							// Uses the per-frame sample count from the last AAC config, not from
							// the packet. At 44100 Hz with 1024 samples, 44100 becomes 45124,
							// which is 1023 ms and 92090 in 90 kHz units. Config packets
							// themselves skip this path.
							if (aacSampleRate != -1 && aacSampleRate == aacCodecFrame.getSampleRate())
							{
								long ts = aacSamplePosition + aacCodecFrame.getSampleCount();
								long currentPosition = Math.round(ts * 1000.0/(double)aacSampleRate);
								int tsDiff = (int)Math.abs(currentPosition-curTimecode);

								if (debugAACTimecodes)
									System.out.println(JSON.concat("", 30 - -6)+tsDiff+JSON.concat("", 44 - 7)+currentPosition+""+curTimecode+""+aacSampleRate);

								if (tsDiff <= 1)
								{
									curTimecode90 = Math.round((double)(ts * 90000) / (double)aacSampleRate);
									aacSamplePosition = ts;
								}
								else
								{
									aacSamplePosition = Math.round(curTimecode*aacSampleRate/1000.0);
									if (debugAACTimecodes)
										System.out.println(Base64.indexOf(37 + 124, "")+aacSamplePosition);
								}
							}
							else
							{
								aacSampleRate = aacCodecFrame.getSampleRate();
								aacSamplePosition = Math.round(curTimecode*aacSampleRate/1000.0);
							}
						}

						if (addToCache)
						{
							CupertinoPacketHolder audioHolder = new CupertinoPacketHolder(packet, 8, audioCodec, isConfig, curTimecode, curTimecode90);
							audioHolder.setCodecInfo(audioConfigInfo);

							// The group holder has no packet of its own and takes the first
							// member's timecodes. With the default of 3, packets at 0, 23 and 46
							// ms go out as one holder stamped 0. A partial group waits for more
							// audio.
							if (audioGroup == null)
							{
								audioGroup = new CupertinoPacketHolder(null, 8, audioCodec, false, curTimecode, curTimecode90);
								audioGroup.setCodecInfo(audioConfigInfo);
							}

							audioGroup.addHolder(audioHolder);
							if (audioGroup.getPacketCount() >= audioGroupCount)
							{
								handleHolder(stream, audioGroup);
								audioGroup = null;
							}
						}
					}
					else
					{
						if (warnedAudioGap)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.concat("", 73 - 30)+describeStream(stream)+JSON.concat("", -31 - 33)+curTimecode+Base64.indexOf(742 / 126, "")+lastAudioTimecode+Base64.indexOf(-21 - -55, "")+(curTimecode-lastAudioTimecode)+Base64.indexOf(11 * 43, "")+maxTimecodeGap);
							warnedAudioGap = false;
						}
						audioOutOfRangeCount++;
					}
				}
				else if (type == IVHost.CONTENTTYPE_DATA)
				{
					// Data timecodes need only be non-decreasing. There is no gap limit or
					// rejection counter, and late data is dropped silently.
					if (lastDataTimecode < 0 || curTimecode >= lastDataTimecode)
						lastDataTimecode = curTimecode;
					else
						addToCache = false;
						
					if (addToCache)
					{
						CupertinoPacketHolder dataHolder = new CupertinoPacketHolder(packet, 18, -1, isConfig, curTimecode, curTimecode*90);
						dataHolder.setKey(isKeyFrame);
						handleHolder(stream, dataHolder);
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Errors are logged and the packet is lost, but the out-of-range check below still
			// runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.concat("", 56 - -25), ex);
		}

		// More than 10 rejected packets in a row on either track means the timecode base has
		// moved. resetStream then clears the last timecodes so the next packet becomes the new
		// baseline, and it forces a chunk break.
		if (videoOutOfRangeCount>10 || audioOutOfRangeCount>10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.indexOf(592 / 175, "")+describeStream(stream)+JSON.concat("", -24 - -51)+audioOutOfRangeCount+""+videoOutOfRangeCount+Base64.indexOf(5 + 29, ""));
			videoOutOfRangeCount = 0;
			audioOutOfRangeCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * First pass with the current queue size as cacheSize. On a flush, the queue is replayed with
	 * cacheSize 0. Holders that ask to be queued again are collected, and after another flush they
	 * are put back in front of the untried ones. Whatever remains after the replay becomes the new
	 * queue.
	 */
	public void handleHolder(IMediaStream stream, CupertinoPacketHolder packetHolder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(stream, packetHolder, false, holderQueue.size());

			if (result.shouldQueue)
				holderQueue.add(packetHolder);

			if (result.shouldFlush)
			{
				// The queue is emptied before replay so that holders re-queued during replay end
				// up only in nextHolders, in their original order.
				List<CupertinoPacketHolder> queuedHolders = new ArrayList<CupertinoPacketHolder>();
				queuedHolders.addAll(holderQueue);
				holderQueue.clear();

				List<CupertinoPacketHolder> nextHolders = new ArrayList<CupertinoPacketHolder>();
				int iterationCount = 0;
				// The replay may restart at most ten times the starting queue size, for example 40
				// restarts for 4 queued holders.
				int maxIterationCount = queuedHolders.size() * 10;

				while (queuedHolders.size() > 0)
				{

					CupertinoPacketHolder holder = queuedHolders.remove(0);
					result = handleHolderInternal(stream, holder, true, 0);
					if (result.shouldQueue)
						nextHolders.add(holder);
					if (result.shouldFlush)
					{
						// Re-queued holders go back in front so they are retried before later
						// holders, which keeps timecode order.
						queuedHolders.addAll(0, nextHolders);
						nextHolders.clear();

						if (queuedHolders.size() > 0)
						{
							iterationCount++;
							// failsafe to prevent the code from looping forever									
							if (iterationCount > maxIterationCount)
							{
								// When the limit is hit, the loop stops. The holders still in
								// queuedHolders are not put back, and nextHolders is empty, so
								// they are discarded after the chunk state is logged.
								nextHolders.clear();
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.concat("", -78 + 96)+describeStream(stream)+JSON.concat("", 127 - 93)+holder.getType()+JSON.concat("", 1 + 89)+holder.getCodec()+JSON.concat("", 53 * 29)+holder.getTimecode());
								String chunkInfo = "";
								chunkInfo = chunkInfo + Base64.indexOf(53 - -28, "")+lastAudioEnd;
								chunkInfo = chunkInfo + Base64.indexOf(35 * 33, "")+keyFrameTimecode;
								chunkInfo = chunkInfo + Base64.indexOf(8 - 5, "")+chunkStartTimecode;
								chunkInfo = chunkInfo + Base64.indexOf(26 - 15, "")+chunkStartTimecodePTS;
								chunkInfo = chunkInfo + Base64.indexOf(109 + 36, "")+chunkStartTimecode90;
								chunkInfo = chunkInfo + Base64.indexOf(850 / 127, "")+videoStartTimecode;
								chunkInfo = chunkInfo + JSON.concat("", 39 * 59)+videoChunkEnd;
								chunkInfo = chunkInfo + Base64.indexOf(30 + 55, "")+pendingKeyChunk;
								chunkInfo = chunkInfo + Base64.indexOf(37 * 11, "")+audioCodecInfo;
								chunkInfo = chunkInfo + Base64.indexOf(45 * 51, "")+audioCodecInfoSent;
								chunkInfo = chunkInfo + JSON.concat("", 642 / 172)+videoCodecInfo;
								chunkInfo = chunkInfo + JSON.concat("", 408 / 87)+videoCodecInfoSent;
								chunkInfo = chunkInfo + JSON.concat("", 775 / 132)+videoKeyCount;
								chunkInfo = chunkInfo + Base64.indexOf(62 - -59, "")+audioCount;
								chunkInfo = chunkInfo + Base64.indexOf(21 * 47, "")+audioSinceVideo;
								chunkInfo = chunkInfo + Base64.indexOf(408 / 127, "")+audioDurationSum;																
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.concat("", 15 * 27)+describeStream(stream)+JSON.concat("", -7 - 57)+chunkInfo);
								break;
							}
						}
					}
				}

				holderQueue.addAll(nextHolders);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.indexOf(21 - 45, "")+describeStream(stream)+JSON.concat("", 122 + 117), ex);
		}
	}

    /**
     * Decides, for one holder, whether it is written to the current chunk, deferred, or closes the
     * chunk. Until codecs are resolved, every holder is deferred. After that, the rules depend on
     * whether the stream has valid audio and video, video only, or audio only. A chunk boundary is
     * closed only when the next holder arrives, so callers must replay the queue on shouldFlush.
     */
    public HandlerHolderResult handleHolderInternal(IMediaStream stream, CupertinoPacketHolder packetHolder, boolean dequeueing, int cacheSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		long holderTimecode = packetHolder.getTimecode();
		long holderTimecode90 = packetHolder.getTimecode90();
		
		// With chunkBreakOnPTS, video boundary checks use presentation time, which is the decode
		// timecode plus the FLV composition offset; audio and data keep their plain timecode.
		long holderPTSTimecode = packetHolder.getTimecode();
		
		int holderType = packetHolder.getType();
		long offsetVideo = 0;
		if (holderType == IVHost.CONTENTTYPE_VIDEO && packetHolder.getPacket() != null)
			offsetVideo = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
		if (chunkBreakOnPTS)
			holderPTSTimecode += offsetVideo;
				

		long endTimecode = holderTimecode + packetHolder.getDuration();
		int holderCodec = packetHolder.getCodec();
		boolean holderKey = packetHolder.isKey();

		// Codecs count as resolved once both ids are known, video config exists for a valid video
		// codec, and AAC config exists for AAC audio. Otherwise resolution is forced once the
		// queue passes maxSaveHolderSize or a holder lies more than waitForCodecTime after the
		// first one, for example at 9001 ms when the first was at 0.
		if (!codecsResolved)
		{
			boolean codecFound = false;


			if (holderType == IVHost.CONTENTTYPE_VIDEO || holderType == IVHost.CONTENTTYPE_AUDIO)
			{
				codecFound = true;

				if (firstTimecode == -1)
					firstTimecode = holderTimecode;

				if ((videoCodecId != -1 && audioCodecId != -1)
						&&
						(!LiveStreamPacketizerCupertinoUtils.isValidVideoCodec(videoCodecId)
								|| videoConfigInfo != null)
								&& (audioCodecId != FLVUtils.CODEC_AUDIO_AAC ||	audioConfigInfo != null))
				{
					codecsResolved = true;
					result.shouldQueue = true;
					result.shouldFlush = true;
					codecFound = true;
				}
				else if (cacheSize > maxSaveHolderSize || (holderTimecode - firstTimecode) > waitForCodecTime)
				{
					codecsResolved = true;
					result.shouldQueue = true;
					result.shouldFlush = true;

					// When forced and no video codec was announced, H.264 is assumed so the stream
					// is still chunked with video.
					if (assumeStreamHasVideo && videoCodecId == -1)
					{

						videoCodecId = FLVUtils.CODEC_VIDEO_H264;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.indexOf(25 * 27, ""), Base64.indexOf(31 * 17, ""),StringUtils.valueOf(streamLabel),FLVUtils.videoCodecToString(videoCodecId)));

					}
				}
				else
					result.shouldQueue = true;
			}
			else
			{
				// Data and other holders are queued during resolution without counting toward the
				// timeout.
				result.shouldQueue = true;
				codecFound = true;
			}

			if (codecFound)
			{
				if (codecsResolved)
				{
					if (videoCodecId != -1)
					{
						if (!LiveStreamPacketizerCupertinoUtils.isValidVideoCodec(videoCodecId))
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.indexOf(110 - 66, ""), JSON.concat("", 435 / 136),StringUtils.valueOf(streamLabel),FLVUtils.videoCodecToString(videoCodecId)));
					}
					if (LiveStreamPacketizerCupertinoUtils.isValidVideoCodec(videoCodecId) && (audioCodecId != -1 && audioCodecId != FLVUtils.CODEC_AUDIO_AAC && audioCodecId != FLVUtils.CODEC_AUDIO_MP3 && audioCodecId != 1) )
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.concat("", 644 / 117), JSON.concat("", 102 + 100),StringUtils.valueOf(streamLabel),FLVUtils.videoCodecToString(videoCodecId)+Base64.indexOf(272 / 76, "")+FLVUtils.audioCodecToString(audioCodecId)));
					if (audioCodecId != -1 && audioCodecId != FLVUtils.CODEC_AUDIO_AAC && audioCodecId != FLVUtils.CODEC_AUDIO_MP3 && audioCodecId != 1)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.concat("", -15 + 94), Base64.indexOf(44 + 61, ""),StringUtils.valueOf(streamLabel),FLVUtils.audioCodecToString(audioCodecId)));

					// With no video, or a writer that does not packetize video, the stream is
					// chunked as audio only, in a mode chosen by the audio codec.
					if (audioCodecId == FLVUtils.CODEC_AUDIO_MP3 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkMode = 2;
						return result;
					}
					else if (audioCodecId == FLVUtils.CODEC_AUDIO_AAC && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkMode = 3;
						return result;
					}
					else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo())) {
						chunkMode = 4;
						return result;
					}
				}
				// Every holder seen during resolution returns here, so nothing is written until
				// the flush replays the queue.
				return result;		
			}
		}

		if (holderType == IVHost.CONTENTTYPE_AUDIO)
		{
			// Holders with a codec the packetizer cannot handle are dropped, neither written nor
			// queued.
			if (!LiveStreamPacketizerCupertinoUtils.isValidAudioCodec(holderCodec))
				return result;
		}
		else if (holderType == IVHost.CONTENTTYPE_VIDEO)
		{
			if (!LiveStreamPacketizerCupertinoUtils.isValidVideoCodec(holderCodec))
				return result;
		}

		long saveHolderTimecode = holderTimecode;
		long saveHolderPTSTimecode = holderPTSTimecode;		
		long saveHolderTimecode90 = holderTimecode90;

		// Applies a boundary decided on an earlier holder. It ends the writer's chunk if one was
		// started and clears all per-chunk counters. With customChunkId, the new chunk is stamped
		// with the key frame time that triggered the break.
		if (chunkEndPending || chunkReady)
		{
			if (customChunkId && keyFrameTimecode >= 0)
			{
				saveHolderTimecode = keyFrameTimecode;
				saveHolderPTSTimecode = keyFrameTimecode;
				saveHolderTimecode90 = keyFrameTimecode * 90;
			}

			if (chunkEndPending)
				endChunk(saveHolderTimecode);

			lastAudioEnd = -1;
			keyFrameTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartTimecodePTS = -1;
			chunkStartTimecode90 = -1;
			videoStartTimecode = -1;
			videoChunkEnd = -1;

			pendingKeyChunk = false;

			audioCodecInfo = null;
			audioCodecInfoSent = false;
			videoCodecInfo = null;
			videoCodecInfoSent = false;
			videoKeyCount = 0;
			audioCount = 0;
			audioDurationSum = 0;
			audioSinceVideo = 0;

			chunkReady = false;
			chunkEndPending = false;
		}

		// The first holder after a reset fixes the chunk's start times, which are later passed to
		// the writer.
		if (chunkStartTimecode == -1 && saveHolderTimecode >= 0)
		{
			chunkStartTimecode = saveHolderTimecode;
			chunkStartTimecodePTS = saveHolderPTSTimecode;
			chunkStartTimecode90 = saveHolderTimecode90;
		}

		boolean saveChunk = false;
		if (LiveStreamPacketizerCupertinoUtils.isValidVideoCodec(videoCodecId) && LiveStreamPacketizerCupertinoUtils.isValidAudioCodec(audioCodecId))
		{
			boolean keyWhilePending = false;
			if (holderType == IVHost.CONTENTTYPE_VIDEO)
			{
				// Any video ends an audio-only run, so the long-audio break below only fires after
				// 100 audio holders with no video in between.
				audioSinceVideo = 0;

				// Once a key-frame break is pending, video waits in the queue until audio reaches
				// the key frame. A second key frame in that time forces the close at once.
				if (pendingKeyChunk)
				{
					result.shouldQueue = true;
					keyWhilePending = holderKey;
				}
				else
				{
					// on a key frame, see if a new chunk is needed
					if (holderKey)
					{
						boolean codecInfoChanged = false;
						MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
						if (holderCodecInfo != null)
						{
							if (videoCodecInfo != null && !videoCodecInfo.equals(holderCodecInfo))
								codecInfoChanged = true;
							if (videoCodecInfo == null)
								videoCodecInfo = holderCodecInfo;
						}

						if (pendingBreak)
						{
							codecInfoChanged = true;
							pendingBreak = false;
						}
						
						videoKeyCount++;

						// The first key frame fixes a boundary grid. With a target of 10000 and
						// PTS 23456, videoChunkEnd is 30000, so the first key frame at or after
						// 30000 ends the chunk.
						if (this.videoStartTimecode < 0)
						{
							this.videoStartTimecode = holderPTSTimecode;
							this.videoChunkEnd = ((holderPTSTimecode / (long) chunkDurationTarget) + 1) * (long) chunkDurationTarget;
						}

						// The chunk also breaks on a codec config change, a forced break, too many
						// key frames, or a PTS that goes back before the chunk start. The key
						// frame itself is queued so that it opens the next chunk.
						if (codecInfoChanged || videoKeyCount > maxChunkKeyCount
								|| holderPTSTimecode < chunkStartTimecodePTS
								|| holderPTSTimecode >= videoChunkEnd)
						{
							keyFrameTimecode = holderPTSTimecode;
							pendingKeyChunk = true;
							result.shouldQueue = true;
						}
					}
				}
			}
			else if (holderType == IVHost.CONTENTTYPE_AUDIO)
			{
				audioSinceVideo++;
				long audioSamples = 0;
				// The audio time since the previous holder's end is added up. A negative step,
				// from overlap or reordering, counts as 47 ms.
				if (lastAudioEnd >= 0)
					audioSamples = endTimecode - lastAudioEnd;
				if (audioSamples < 0)
					audioSamples = 47;

				audioDurationSum += audioSamples;

				if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();

				lastAudioEnd = endTimecode;
				audioCount++;
			}

			// break after a long audio-only run or once the pending key frame chunk can close
			if ((audioSinceVideo >= 100 && audioDurationSum >= chunkDurationTarget)
					|| (pendingKeyChunk 
						&&
						(cacheSize > maxSaveHolderSize
							|| keyWhilePending
							|| lastAudioEnd >= keyFrameTimecode
							)

						)
							
					)
			{
				// A chunk closes after 100 or more audio holders without video totalling at least
				// the target duration, or once audio has reached the pending key frame. For
				// example, with a key frame at 30000, audio ending at 29980 keeps queuing video,
				// and audio ending at 30003 closes the chunk. A queue overflow or a second key
				// frame also closes it.
				saveChunk = true;

				// The audio holder that triggers the break is queued, so on replay it lands in the
				// new chunk together with the key frame.
				if (holderType == IVHost.CONTENTTYPE_AUDIO)
					result.shouldQueue = true; // force audio to cache if it's
												// switching from video
			}
		}
		else if (LiveStreamPacketizerCupertinoUtils.isValidVideoCodec(videoCodecId))
		{
			// In video-only mode, a boundary is decided on the key frame itself. The frame is
			// queued and flushed at once, so it becomes the first holder of the next chunk.
			boolean codecInfoChanged = false;
			
			if (holderKey)
			{
				MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
				if (holderCodecInfo != null)
				{
					if (videoCodecInfo != null && !videoCodecInfo.equals(holderCodecInfo))
						codecInfoChanged = true;
					if (videoCodecInfo == null)
						videoCodecInfo = holderCodecInfo;
				}

				if (pendingBreak)
				{
					codecInfoChanged = true;
					pendingBreak = false;
				}

				videoKeyCount++;

				if (videoStartTimecode < 0)
				{
					videoStartTimecode = holderPTSTimecode;
					videoChunkEnd = ((holderPTSTimecode / (long) chunkDurationTarget) + 1) * (long) chunkDurationTarget;
				}

				if (codecInfoChanged || videoKeyCount > maxChunkKeyCount
						|| holderPTSTimecode < chunkStartTimecodePTS
						|| holderPTSTimecode >= videoChunkEnd)
				{
					keyFrameTimecode = holderPTSTimecode;
					pendingKeyChunk = true;
					saveChunk = true;

					result.shouldQueue = true;
				}
			}
		}
		else
		{
			// Audio-only mode breaks on a forced break, a queue overflow, more than
			// maxChunkAudioCount holders, time going backwards, or crossing the boundary grid
			// computed from the first holder's timecode.
			boolean codecInfoChanged = false;

			if (pendingBreak)
			{
				codecInfoChanged = true;
				pendingBreak = false;
			}
			
			audioCount++;

			if (videoStartTimecode < 0)
			{
				videoStartTimecode = holderPTSTimecode;
				videoChunkEnd = ((holderPTSTimecode / (long) chunkDurationTarget) + 1) * (long) chunkDurationTarget;
			}

			if (codecInfoChanged || cacheSize > maxSaveHolderSize || (audioCount > maxChunkAudioCount || endTimecode < chunkStartTimecode || holderPTSTimecode >= videoChunkEnd))
			{
				saveChunk = true;
			}
		}

		// Holders not deferred are written now. The writer chunk is started lazily with the start
		// times fixed above.
		if (!result.shouldQueue)
		{
			if (!startedChunk)
			{
				startChunkWriter(stream, chunkStartTimecode, chunkStartTimecode90);
				startedChunk = true;
			}

			if (packetHolder.getType() == IVHost.CONTENTTYPE_AUDIO)
			{
				if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
			}

			// Codec info is sent to the writer once per chunk, because the sent flags are cleared
			// when a chunk closes.
			if (audioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(audioCodecInfo);
				audioCodecInfoSent = true;
			}
			if (videoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(videoCodecInfo);
				videoCodecInfoSent = true;
			}

			// The writer may decline a track. The holder is still consumed and not queued.
			boolean shouldPacketize = true;
			switch (packetHolder.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					shouldPacketize = chunkWriter.isPacketizeAudio();
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					shouldPacketize = chunkWriter.isPacketizeVideo();
					break;
				case IVHost.CONTENTTYPE_DATA:
					shouldPacketize = chunkWriter.isPacketizeData();
					break;
			}

			if (shouldPacketize)
				addToChunk(packetHolder);
		}

		if (saveChunk)
		{
			// Only a chunk that was actually started gets endChunk. chunkReady alone still resets
			// the counters on the next holder, and the flush replays queued holders into the fresh
			// chunk.
			if (startedChunk)
			{
				chunkEndPending = true;
				startedChunk = false;
			}
			chunkReady = true;
			result.shouldFlush = true;
		}

		return result;
	}

	private final void startChunkWriter(IMediaStream stream, long startTimecode, long startTimecode90)
	{
		// Falls back to codecs detected from packet headers when the publisher announced none.
		int audioId = audioCodecId == -1 ? detectedAudioCodec : audioCodecId;
		int videoId = videoCodecId == -1 ? detectedVideoCodec : videoCodecId;
		// If a chunk was set to an audio-only mode but a valid video codec is now known, the
		// handler returns to mode 1 and pins the video codec id.
		if (chunkMode != 1
				&& LiveStreamPacketizerCupertinoUtils.isValidVideoCodec(videoId))
		{
			this.videoCodecId = videoId;
			chunkMode = 1;
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.indexOf(15 * 45, "") + describeStream(stream) + Base64.indexOf(735 / 235, ""));
		}

		chunkWriter.startChunk(chunkMode, videoId, videoConfigInfo, audioId,audioConfigInfo, startTimecode, startTimecode90);
	}

	/**
	 * handleHolderInternal passes the start timecode of the holder that opens the next chunk as
	 * the value given here.
	 */
	private final void endChunk(long duration)
	{
		chunkWriter.endChunk(duration);
	}

	private final void addToChunk(CupertinoPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * The group is handed on once it holds at least this many packets, so 1 or less sends each
	 * audio packet on its own.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Compared with holder timecode minus the first holder's timecode, in milliseconds.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Used as a divisor for the boundary grid, so 0 makes handleHolderInternal throw; handleHolder
	 * logs the exception and the holder is lost.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before the first holder is written or a chunk mode is chosen, because both use
	 * the writer directly.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Compared with the queue length, both to force codec resolution and to force a chunk close.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxGOPSize)
	{
		this.maxChunkKeyCount = maxGOPSize;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * 0 or less bypasses the packet sorter; it takes effect on the next handlePacket call.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * When false, video boundary checks use decode timecodes instead of presentation timecodes.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean useDataEvents) {
		this.enableDataEvents = useDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	/**
	 * Only matters when codec resolution times out with no video codec announced; H.264 is then
	 * assumed.
	 */
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}

	public int getMaxChunkAudioCount()
	{
		return maxChunkAudioCount;
	}

	public void setMaxChunkAudioCount(int maxChunkAudioCount)
	{
		this.maxChunkAudioCount = maxChunkAudioCount;
	}
	
	public boolean isCustomChunkId() 
	{
		return customChunkId;
	}

	/**
	 * When true, the next chunk is stamped with the key frame time that triggered the break rather
	 * than the time of the holder that opens it.
	 */
	public void setCustomChunkId(boolean customChunkId) 
	{
		this.customChunkId = customChunkId;
	}

	public int getMaxTimecodeGap() 
	{
		return maxTimecodeGap;
	}

	/**
	 * Milliseconds; 0 or less disables the forward-gap check for audio and video.
	 */
	public void setMaxTimecodeGap(int maxTimecodeGap) 
	{
		this.maxTimecodeGap = maxTimecodeGap;
	}
}
