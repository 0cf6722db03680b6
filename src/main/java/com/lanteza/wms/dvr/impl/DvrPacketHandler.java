/*
 * Turns a live stream's audio, video and data packets into DvrPacketHolder objects, decides where
 * recorded chunks begin and end, and hands the results to an IDvrPacketWriter. handlePacket can
 * reorder packets through a LiveReceiverPacketSorter. handlePacketSorted then filters each packet,
 * captures codec configuration and metadata, smooths AAC and MP3 timestamps and groups audio.
 * handleHolder passes each holder to handleHolderInternal, which either writes it to the current
 * chunk or queues it in pendingHolders; the queue is replayed when codecs become ready or a chunk
 * boundary is reached. All state lives in unsynchronized instance fields shared by these methods,
 * so concurrent calls would race on them. setChunkWriter and initCapabilities must run before the
 * first packet.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

/**
 * Keeps two kinds of state: per-stream state, which resetState clears, and per-chunk state, which
 * handleHolderInternal clears when a pending chunk end is processed.
 */
public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> selfClass = DvrPacketHandler.class;
	
	/**
	 * Outcome of handleHolderInternal for one holder. addToQueue keeps the holder in
	 * pendingHolders instead of writing it now, and flushQueue asks handleHolder to replay the
	 * queue. Both are set when a key frame closes a chunk and must also open the next one.
	 */
	class HandlerHolderResult
	{
		boolean addToQueue = false;
		boolean flushQueue = false;
		
		/**
		 * Builds a one-line text of both flags for logging.
		 */
		@Override
		public String toString()
		{
			return JSON.concat("", 891 / 130) + addToQueue + JSON.concat("", 151 / 38) + flushQueue;
		}
	}

	/**
	 * Static, so it applies to every handler; it gates the informational logs on start, reset and
	 * chunk start.
	 */
	private static boolean debugEnabled = false;
	
	/**
	 * Set by resetStream and consumed at the next point where a chunk may break, which forces a
	 * new chunk there.
	 */
	private boolean resetRequested = false;
	/**
	 * While true, video frames are dropped until the first key frame arrives; it starts true only
	 * when video can be recorded.
	 */
	private boolean awaitingVideoKey = true;
	/**
	 * Last accepted timecode per packet type, or -1 when none has been seen. A packet with a lower
	 * timecode than this is treated as out of order.
	 */
	private long lastAudioPacketTimecode = -1;
	private long lastVideoPacketTimecode = -1;
	private long lastDataPacketTimecode = -1;

	private long lastAudioFrameTimecode = -1;
	private long lastVideoFrameTimecode = -1;
	
	/**
	 * Last decoded AAC configuration; it supplies the sample rate and samples per frame used to
	 * smooth AAC timestamps.
	 */
	private AACFrame aacFrame = null;
	/**
	 * AAC sample rate in use and the running sample position of the last frame; both stay -1 until
	 * the first AAC frame that follows a config.
	 */
	private int audioSampleRate = -1;
	private long audioPts = -1;
	
	/**
	 * MP3 counterparts of audioSampleRate and audioPts, taken from each frame's own header.
	 */
	private int mp3SampleRate = -1;
	private long mp3SamplePosition = -1;
	
	/**
	 * Collects audio packets into one holder that carries no packet of its own; the group goes to
	 * handleHolder once it holds audioGroupCount packets.
	 */
	private DvrPacketHolder pendingAudioHolder = null;
	
	/**
	 * Codec ids reported by the publisher, -1 until known. They decide when chunking starts and
	 * which chunking mode handleHolderInternal uses.
	 */
	private int publishVideoCodec = -1;
	private int publishAudioCodec = -1;

	/**
	 * Codec ids of the first packets seen; startChunk uses them when the publisher never reported
	 * one.
	 */
	private int firstVideoCodec = -1;
	private int firstAudioCodec = -1;

	/**
	 * Becomes true once codecs are ready or the wait for them has run out. Until then every media
	 * holder is queued.
	 */
	private boolean chunkStarted = false;
	/**
	 * Timecode of the first queued media holder; the waitForCodecTime window is measured from it.
	 */
	private long firstTimecode = -1;
	/**
	 * Sent to the writer with each chunk start. It stays 1 unless handleHolderInternal sets 2, 3
	 * or 4 for MP3, AAC or AC3 audio published without recordable video.
	 */
	private int chunkErrorCode = 1;
	
	/**
	 * Holders waiting to be replayed by handleHolder; its size is compared against
	 * maxSaveHolderSize.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();
	
	/**
	 * Number of audio packets grouped into one holder.
	 */
	private int audioGroupCount = 3;
	/**
	 * Milliseconds of packet time to wait for publisher codec ids before chunking starts anyway.
	 */
	private int waitForCodecTime = 8000;
	/**
	 * Minimum distance, in ms, between chunkStartPts and a key frame's PTS before that key frame
	 * may close the chunk.
	 */
	private int chunkDurationMinimum = 1500;
	/**
	 * Chunk length target in ms for audio-only chunks, and for the audio-count break in audio and
	 * video mode.
	 */
	private int chunkTargetDuration = 2000;
	/**
	 * Queue size beyond which chunking starts, or a chunk breaks, regardless of the other rules.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Non-config packets whose getTimecode() exceeds this value are logged and dropped.
	 */
	private int packetDurationMaximum = 5000;

	/**
	 * Caps on key frames (video modes) and holders (audio-only mode) per chunk.
	 */
	private int maxChunkKeyCount = 50;
	private int maxChunkAudioCount = 1000;
	
	/**
	 * When true, chunk length is measured on decode time plus the video composition offset rather
	 * than on decode time alone.
	 */
	private boolean chunkBreakOnPTS = true;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	
	private byte mp3HeaderBytes[] = null;
	private MP3HeaderData mp3HeaderData = null;
	
	/**
	 * Codec info chosen for the current chunk and whether it has reached the writer yet. Both are
	 * cleared at each chunk end, so every chunk sends its codec info once.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	
	/**
	 * Break tracking in audio and video mode: the start and end of the last audio holder, the
	 * timecode of the key frame chosen as the break point, and whether that key frame has been
	 * seen.
	 */
	private long audioPacketTimecode = -1;
	private long audioEndTimecode = -1;
	private long keyFrameTimecode = -1;
	private boolean keyFrameReached = false;
	
	/**
	 * Start of the current chunk in decode time, presentation time and UTC; each is -1 until the
	 * chunk's first holder arrives.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkStartUtcTimecode = -1;
	
	/**
	 * Per-chunk counters: key frames, audio holders, audio holders since the last video holder,
	 * and the summed durations of those holders.
	 */
	private long videoKeyCount = 0;
	private long audioChunkCount = 0;
	private long audioDurationSum = 0;
	private long audioFrameCount = 0;
	
	/**
	 * chunkPending means the writer was told to start a chunk. chunkEndPending means that chunk
	 * must be ended before the next holder. chunkComplete means the break was reached, whether or
	 * not a chunk had started.
	 */
	private boolean chunkPending = false;
	private boolean chunkEndPending = false;
	private boolean chunkComplete = false;
	
	/**
	 * Dereferenced without a null check in several places, so it must be set before packets
	 * arrive.
	 */
	private IDvrPacketWriter chunkWriter = null;
	
	private String contextString = "";
	
	/**
	 * Counts of consecutive rejected out-of-order packets; more than 10 of either triggers
	 * resetStream. The warned flags allow one warning of each kind per reset.
	 */
	private int audioRejectCount = 0;
	private int videoRejectCount = 0;
	private boolean audioWarned = true;
	private boolean videoWarned = true;
	
	/**
	 * Codec info decoded from config packets or first frames; it is attached to every holder of
	 * that type.
	 */
	private MediaCodecInfoAudio streamAudioInfo = null;
	private MediaCodecInfoVideo streamVideoInfo = null;

	private AMFPacket videoConfigPacket = null;
	/**
	 * savedMetaDataPacket is the last data packet recognised as stream metadata, and
	 * ensureMetadataSent prefers it over the provider's metadata.
	 */
	private boolean metadataSent = false;
	private AMFPacket savedMetaDataPacket;
	
	/**
	 * Which packet types this handler processes; set by initCapabilities.
	 */
	private boolean audioRecordable = true;
	private boolean videoRecordable = true;
	private boolean dataRecordable = true;
	
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	private boolean debugTossedHolders = false;
	/**
	 * Reorder window in ms; 0 or less disables sorting.
	 */
	private int packetSortTime = 0;
	
	/**
	 * Replaced on every reset, so any packets still held in the old sorter are discarded.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	public void initCapabilities(boolean audio, boolean video, boolean data)
	{
		audioRecordable = audio;
		videoRecordable = video;
		dataRecordable = data;
		
		// A handler that cannot record video has no key frame to wait for.
		awaitingVideoKey = canRecordVideo();
	}
	
	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			contextString = buildStreamName(stream);

		// Also empties the holder queue, so holders waiting for codecs are lost when the stream
		// starts again.
		resetState();

		if (debugEnabled)
			WMSLoggerFactory.getLogger(selfClass).info(JSON.concat("", 45 * 3) + getContextString() + "");
	}
	
	/**
	 * Does the same as startStream and also sets resetRequested, so the next break opportunity
	 * opens a new chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			contextString = buildStreamName(stream);

		resetState();
		resetRequested = true;

		if (debugEnabled)
			WMSLoggerFactory.getLogger(selfClass).info(JSON.concat("", 23 * 15) + getContextString() + "");
	}

	/**
	 * Clears ordering, warning, key-frame wait and metadata state, empties the queue and replaces
	 * the sorter. Chunk progress, publish codec ids, the pending audio group and
	 * lastDataPacketTimecode are kept.
	 */
	private final void resetState()
	{
		audioRejectCount = 0;
		videoRejectCount = 0;
		audioWarned = true;
		videoWarned = true;
		
		lastAudioPacketTimecode = -1;
		lastVideoPacketTimecode = -1;

		lastAudioFrameTimecode = -1;
		lastVideoFrameTimecode = -1;

		awaitingVideoKey = canRecordVideo();

		metadataSent = false;
		
		pendingHolders.clear();
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Writes one log line per packet: key-frame, config and codec details for video, config and
	 * codec for audio, and the timecode for everything else.
	 */
	private final void logPacket(DvrAMFPacket packet)
	{
		String prefix = String.format(JSON.concat("", 62 - -62), getContextString());

		int type = packet.getType();
		if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			boolean videoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
			boolean videoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			int videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
			// Adding the composition offset to the decode timecode gives the logged presentation
			// time.
			long videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(packet);
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.concat("", 59 * 21), prefix, packet.getAbsTimecode(), packet.getAbsTimecode() + videoTimecodeOffset, videoKeyFrame ? Base64.indexOf(103 - 80, "") : JSON.concat("", 637 / 101), videoCodecConfig ? Base64.indexOf(3 * 35, "") : JSON.concat("&'()*", 480 / 79), videoCodec, packet));
		}
		else if (type == IVHost.CONTENTTYPE_AUDIO)
		{
			boolean audioCodecConfig = FLVUtils.isAudioCodecConfig(packet);
			int audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.indexOf(43 - -47, ""), prefix, packet.getAbsTimecode(), audioCodecConfig ? Base64.indexOf(533 / 116, "") : Base64.indexOf(123 + 12, "'()*+"), audioCodec, packet));
		}
		else if (type == IVHost.CONTENTTYPE_DATA)
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.indexOf(556 / 183, ""), prefix, packet.getAbsTimecode(), packet));
		}
		else
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.concat("", 25 * 5), prefix, packet.getAbsTimecode(), packet));
		}
	}
	
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		// A limit of 0 logs every packet; the counter is never reset.
		if (debugRawPackets && (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit))
		{
			debugRawPacketCount++;
			logPacket(packet);
		}
		
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			// Arrival is stamped with wall-clock time. Whatever the sorter releases for this time
			// and window goes through the normal path in list order.
			long now = System.currentTimeMillis();
			packetSorter.addPacket(packet, now);
			List<DvrAMFPacket> sortedPackets = packetSorter.getPackets(now, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(DvrAMFPacket p : sortedPackets)
				{
					handlePacketSorted(stream, p);
				}
			}
		}
	}
	
	/**
	 * Filters one packet, updates codec and timing state, and turns it into a holder for
	 * handleHolder. Exceptions are logged, and the out-of-order check after the try still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			// Quick check of packet type
			int packetType = packet.getType();
			if (shouldIgnorePacket(packet, packetType))
				return;
	
			long timecode = packet.getAbsTimecode();
			// PTS on the 90 kHz clock used by the holders: 1000 ms gives 90000. The AAC and MP3
			// code below may replace it with a sample-accurate value.
			long pts = timecode * 90;
			
			int packetSize = packet.getSize();
			
			// An empty packet carries nothing to record.
			if (packetSize <= 0)
				return;
			
			boolean codecConfig = false;
			boolean keyFrame = false;
			int videoCodec = -1;
			int audioCodec = -1;
			boolean recordable = true;
			
			// Remember the stream's metadata packet so it can be sent when recording starts
			if (packetType == IVHost.CONTENTTYPE_DATA)
			{
				try
				{
					byte[] packetData = packet.getData();
					if (packetData != null && packetData.length > 0)
					{
						int offset = 0;
						// A leading zero byte is skipped before the AMF payload is parsed.
						if (packetData[0] == 0)
							offset++;
						
						AMFDataList list = new AMFDataList(packetData, offset, packetData.length - offset);
						// Type 2 is the AMF0 string marker, so only lists that start with a string
						// are examined.
						if (list.size() > 1 && list.get(0).getType() == 2)
						{
							String command = list.getString(0);
							// When the first string is one fixed command name, it is removed so
							// that the name after it can be checked.
							if (command.equals(JSON.concat("", 20 - -44)))
							{
								list.remove(0);
							}
							
							// A case-insensitive match on the second fixed name keeps the whole
							// packet for ensureMetadataSent.
							if (list.size() > 1 && list.get(0).getType() == 2 && list.getString(0).equalsIgnoreCase(JSON.concat("", 39 * 47)))
							{
								savedMetaDataPacket = packet;
							}
						}
					}
				}
				catch (Exception e)
				{
					// A parse failure only loses the metadata; the packet still continues through
					// the normal path.
					WMSLoggerFactory.getLogger(selfClass).error(JSON.concat("", 42 - 46) + getContextString() + Base64.indexOf(42 - -57, ""), e);					
				}
			}
			
			// Publisher codec ids are polled on each packet until chunking starts and are not
			// changed after that.
			if (!chunkStarted)
			{
				// Verify video codec id
				if (publishVideoCodec == -1 && canRecordVideo())
				{
					int videoCodecId = stream.getPublishVideoCodecId();
					if (videoCodecId != -1)
					{
						publishVideoCodec = videoCodecId;
						WMSLoggerFactory.getLogger(selfClass).info(Base64.indexOf(363 / 84, "") + getContextString() + Base64.indexOf(112 - 105, "") + FLVUtils.videoCodecToString(videoCodecId) + JSON.concat("", 97 - 90) + isValidVideoCodec(videoCodecId));
					}
				}
				
				// Verify audio codec id
				if (publishAudioCodec == -1 && canRecordAudio())
				{
					int audioCodecId = stream.getPublishAudioCodecId();
					if (audioCodecId != -1)
					{
						publishAudioCodec = audioCodecId;
						WMSLoggerFactory.getLogger(selfClass).info(Base64.indexOf(41 * 47, "") + getContextString() + JSON.concat("", 13 * 19) + FLVUtils.audioCodecToString(audioCodecId) + Base64.indexOf(90 - 8, "") + isValidAudioCodec(audioCodecId));
					}
				}
			}
			
			if (packetType == IVHost.CONTENTTYPE_VIDEO)
			{
				// Video packet
				codecConfig = FLVUtils.isVideoCodecConfig(packet);
				keyFrame = FLVUtils.isVideoKeyFrame(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				
				// Only the first known codec id is kept, as the fallback for startChunk.
				if (firstVideoCodec == -1)
				{
					if (videoCodec != -1)
						firstVideoCodec = videoCodec;
				}
				
				// H.264
				if (codecConfig && videoCodec == 7)
				{
					// Verify the avcc config
					H264CodecConfigInfo avccConfig = null;
					
					// FLV AVC tags carry 5 bytes before the AVCDecoderConfigurationRecord: the
					// codec/frame byte, the packet-type byte and a 3-byte composition time.
					if (packet.getSize() <= 5)
						avccConfig = null;
					else
						avccConfig = H264Utils.decodeAVCC(packet.getData(), 5);
					
					if (avccConfig != null)
					{
						// The record is copied out of the packet buffer into the codec info.
						byte[] avcc = new byte[packet.getSize() - 5];
						System.arraycopy(packet.getData(), 5, avcc, 0, avcc.length);
						
						streamVideoInfo = new MediaCodecInfoVideo();
						streamVideoInfo.setCodecId(7);
						streamVideoInfo.setVideoLevel(avccConfig.levelIDC);
						streamVideoInfo.setVideoProfile(avccConfig.profileIDC);
						
						streamVideoInfo.setVideoWidth(avccConfig.width);
						streamVideoInfo.setVideoHeight(avccConfig.height);
						streamVideoInfo.setDisplayWidth(avccConfig.displayWidth);
						streamVideoInfo.setDisplayHeight(avccConfig.displayHeight);
						
						streamVideoInfo.setFrameRate(avccConfig.frameRate);
						
						streamVideoInfo.setCodecConfig(avcc);
					}						
				}
				
				// Before the first key frame, video is not recorded. A config packet that arrives
				// meanwhile is kept in videoConfigPacket.
				if (awaitingVideoKey)
				{
					if (keyFrame)
						awaitingVideoKey = false;
					else
					{
						recordable = false;
						
						if (codecConfig)
							videoConfigPacket = packet;
					}
				}					
			}
			else if (packetType == IVHost.CONTENTTYPE_AUDIO)
			{
				// Audio packet
				codecConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
				
				if (firstAudioCodec == -1)
				{
					if (audioCodec != -1)
						firstAudioCodec = audioCodec;
				}
				
				// AAC
				if (codecConfig && audioCodec == 10)
				{
					// Verify the asc config
					aacFrame = null;
					
					// AAC tags carry a sound-format byte and a packet-type byte before the
					// AudioSpecificConfig, so at least 4 bytes are needed to leave 2 bytes of
					// config.
					if (packet.getSize() < 4)
						aacFrame = null;
					else
						aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
					
					if (aacFrame != null)
					{
						byte[] asc = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, asc, 0, asc.length);
						
						streamAudioInfo = new MediaCodecInfoAudio();
						streamAudioInfo.setCodecId(10);
						streamAudioInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						streamAudioInfo.setAudioExtendedObjectType(aacFrame.getExtendedObjectType());
						streamAudioInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						streamAudioInfo.setAudioChannels(aacFrame.getChannels());
						streamAudioInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
	
						streamAudioInfo.setCodecConfig(asc);
					}
				}
				
				// AC3
				if (audioCodec == 1)
				{
					// AC3 info comes from the first frame after the single format byte, and only
					// while no audio info exists yet.
					if (streamAudioInfo == null)
					{
						if (packet.getSize() >= 9)
						{
							int startOffset = 1;
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), startOffset, packet.getSize() - startOffset);
							if (ac3Frame != null)
							{
								streamAudioInfo = new MediaCodecInfoAudio();
								streamAudioInfo.setCodecId(1);
								streamAudioInfo.setAudioObjectType(0);
								streamAudioInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								streamAudioInfo.setAudioChannels(ac3Frame.getChannels());
								streamAudioInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
								
								// Create a codec config byte[]
								streamAudioInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
							}
						}
					}
				}
				// MP3
				else if (audioCodec == 2)
				{
					if (streamAudioInfo == null)
					{
						// The 4-byte MPEG audio frame header follows the single format byte.
						if (packet.getSize() >= 5)
						{
							byte[] mp3Header = new byte[4];

							MP3HeaderData mp3Data = new MP3HeaderData();

							System.arraycopy(packet.getData(), 1, mp3Header, 0, 4);								
							int headerValue = MP3BufferedDecoder.syncHeader((byte) 0, mp3Header, mp3Data);
							if (headerValue != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerValue, 0, mp3Data);
								int audioChannels = 2;
								// Mode 3 is the single-channel mode; the other modes are
								// two-channel.
								switch (mp3Data.h_mode)
								{
								case 0:
									audioChannels = 2;
									break;
								case 1:
									audioChannels = 2;
									break;
								case 2:
									audioChannels = 2;
									break;
								case 3:
									audioChannels = 1;
									break;
								default:
									break;
								}
								
								streamAudioInfo = new MediaCodecInfoAudio();
								streamAudioInfo.setCodecId(2);

								streamAudioInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Data.h_layer));
								streamAudioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Data));
								streamAudioInfo.setAudioChannels(audioChannels);
								streamAudioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Data));

								// Create a codec config byte[]
								streamAudioInfo.setCodecConfig(mp3Header);
							}
						}
					}
				}
			}
			else if (packetType == IVHost.CONTENTTYPE_DATA)
			{
				// Data packet
			}
			else
			{
				// Unsupported packet type
				recordable = false;
			}
			
			// Recording is possible
			if (recordable)
			{
				if (packetType == IVHost.CONTENTTYPE_VIDEO)
				{
					// A timecode lower than the last accepted one for the same type is rejected
					// and counted; an equal timecode is accepted.
					if (lastVideoPacketTimecode >= 0 && timecode < lastVideoPacketTimecode)
					{
						if (videoWarned)
						{
							WMSLoggerFactory.getLogger(selfClass).warn(JSON.concat("", 383 / 95) + getContextString() + Base64.indexOf(28 - 56, "") + timecode + "" + lastVideoPacketTimecode);
							videoWarned = false;
						}
						videoRejectCount++;
					}
					else
					{
						// Such a frame does not update the last timecode, so it neither blocks
						// later packets nor counts as a reject.
						if (!codecConfig && (packet.getTimecode() > packetDurationMaximum))
						{
							WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(-42 - 36, "") + getContextString() + JSON.concat("", 1184 / 185) + packet);
						} 
						else
						{
							lastVideoPacketTimecode = timecode;
							
							// Config packets move the packet timecode forward but not the frame
							// timecode.
							if (!codecConfig)
								lastVideoFrameTimecode = timecode;
							
							videoRejectCount = 0;
							
							if (recordable)
							{
								// Metadata goes to the writer before the first recorded holder of
								// any type.
								ensureMetadataSent(stream, timecode);

								// No holder is made for video codec config; its content travels as
								// streamVideoInfo on every frame holder.
								if (!codecConfig)
								{
									DvrPacketHolder holder = new DvrPacketHolder(packet, 9, videoCodec, codecConfig, timecode, pts);
									holder.setUtcTimecode(packet.getUtcTime());
									holder.setKey(keyFrame);
									holder.setCodecInfo(streamVideoInfo);
									handleHolder(holder);
								}
							}
						}
					}
				}
				else if (packetType == IVHost.CONTENTTYPE_AUDIO)
				{
					if (lastAudioPacketTimecode >= 0 && timecode < lastAudioPacketTimecode)
					{
						if (audioWarned)
						{
							WMSLoggerFactory.getLogger(selfClass).warn(JSON.concat("", 54 - 15) + getContextString() + JSON.concat("", 54 - 47) + timecode + JSON.concat("", 61 * 31) + lastAudioPacketTimecode);
							audioWarned = false;
						}
						audioRejectCount++;
					}
					else
					{
						if (!codecConfig && (packet.getTimecode() > packetDurationMaximum))
						{
							WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(57 + 95, "") + getContextString() + Base64.indexOf(45 * 33, "") + packet);
						} 
						else
						{

							lastAudioPacketTimecode = timecode;
							
							if (!codecConfig)
								lastAudioFrameTimecode = timecode;
							
							audioRejectCount = 0;

							// Predicts where each MP3 frame starts from the running sample
							// position. When the prediction agrees with the packet timecode within
							// 1 ms, it is used for pts; otherwise the position restarts from the
							// timecode. A new or changed sample rate also restarts it.
							if (packetSize >= 5 && audioCodec == 2)
							{
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								
								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);								
								int headerValue = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
								
								if (headerValue != 0)
								{
									MP3BufferedDecoder.decodeHeader(headerValue, 0, mp3HeaderData);
									
									int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
	
									if (mp3SampleRate == -1 || mp3SampleRate != sampleRate)
									{
										mp3SampleRate = sampleRate;
										// At 44100 Hz, a timecode of 1000 ms gives a position of
										// 44100 samples.
										mp3SamplePosition = Math.round(timecode * mp3SampleRate / 1000.0);
									}
									else
									{
										long mp3PTS = mp3SamplePosition + sampleCount;
										
										long mp3Timecode = Math.round(mp3PTS * 1000.0 / mp3SampleRate);
										int mp3TimecodeDeltaMS = (int) Math.abs(mp3Timecode - timecode);
										if (debugMP3Timecodes)
											System.out.println(JSON.concat("", -46 - -32) + mp3TimecodeDeltaMS + Base64.indexOf(21 * 47, "") + mp3Timecode + "" + timecode + "" + mp3SampleRate);
										if (mp3TimecodeDeltaMS <= 1)
										{
											// Example: 1152 samples from position 44100 predicts
											// 45252, about 1026.1 ms. Against a 1026 ms timecode
											// the delta is 0, so pts becomes 92351 instead of
											// 1026*90 = 92340.
											pts = Math.round((double) (mp3PTS * 90000L) / mp3SampleRate);
											mp3SamplePosition = mp3PTS;
										}
										else
										{
											mp3SamplePosition = Math.round(timecode * mp3SampleRate / 1000.0);
											if (debugMP3Timecodes)
												System.out.println(Base64.indexOf(101 - 18, "") + mp3SamplePosition);
										}
									}
								}
							}
							else if (!codecConfig && audioCodec == 10)
							{
								// Smoothing needs a decoded AAC config; without one, the
								// timecode-based pts is kept.
								if (aacFrame != null)
								{
									if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
									{
										audioSampleRate = aacFrame.getSampleRate();
										audioPts = Math.round(timecode * audioSampleRate / 1000.0);
									}
									else
									{
										long aacPTS = audioPts + aacFrame.getSampleCount();
										
										long aacTimecode = Math.round(aacPTS * 1000.0 / audioSampleRate);
										int aacTimecodeDeltaMS = (int) Math.abs(aacTimecode - timecode);
										if (debugAACTimecodes)
											System.out.println(Base64.indexOf(45 - 29, "") + aacTimecodeDeltaMS + JSON.concat("", 43 * 59) + aacTimecode + "" + timecode + "" + audioSampleRate);
										if (aacTimecodeDeltaMS <= 1)
										{
											// Example: 1024 samples at 44100 Hz from position
											// 44100 predicts 45124, about 1023.2 ms. Against a
											// 1023 ms timecode, pts becomes 92090 rather than
											// 92070.
											pts = Math.round((double) (aacPTS * 90000L) / audioSampleRate);
											audioPts = aacPTS;
										}
										else
										{
											audioPts = Math.round(timecode * audioSampleRate / 1000.0);
											if (debugAACTimecodes)
												System.out.println(Base64.indexOf(8 - -44, "") + audioPts);
										}
									}
								}
							}
							
							if (recordable)
							{
								ensureMetadataSent(stream, timecode);
								
								// A group takes the timecode, pts and UTC time of its first
								// packet.
								if (pendingAudioHolder == null)
								{
									pendingAudioHolder = new DvrPacketHolder(null, 8, audioCodec, false, timecode, pts);
									pendingAudioHolder.setCodecInfo(streamAudioInfo);
									pendingAudioHolder.setUtcTimecode(packet.getUtcTime());
								}
								
								DvrPacketHolder holder = new DvrPacketHolder(packet, 8, audioCodec, codecConfig, timecode, pts);
								holder.setCodecInfo(streamAudioInfo);
								holder.setUtcTimecode(packet.getUtcTime());
	
								// Config packets can open a group but are never added to it, so
								// they do not count toward audioGroupCount.
								if (!codecConfig)
									pendingAudioHolder.addHolder(holder);
								
								// With the default of 3, every third audio frame sends the group
								// to handleHolder.
								if (pendingAudioHolder.getPacketCount() >= audioGroupCount)
								{
									handleHolder(pendingAudioHolder);
									pendingAudioHolder = null;
								}
							}
						}
					}
				}
				else if (packetType == IVHost.CONTENTTYPE_DATA)
				{
					// Out-of-order data packets are dropped silently and never count toward a
					// reset.
					if (lastDataPacketTimecode < 0 || timecode >= lastDataPacketTimecode)
					{
						lastDataPacketTimecode = timecode;

						ensureMetadataSent(stream, timecode);

						if (recordable && !codecConfig)
						{
							// The type numbers 8, 9 and 18 used for holders are the FLV tag types
							// for audio, video and script data.
							DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, codecConfig, timecode, pts);
							holder.setKey(keyFrame);
							holder.setUtcTimecode(packet.getUtcTime());
							handleHolder(holder);
						}
					}
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.indexOf(722 / 201, "") + getContextString() + "", e);
		}
		
		// Runs even after an exception. More than 10 consecutive rejects of either kind clear
		// ordering state through resetStream, which also forces a new chunk.
		if (audioRejectCount > 10 || videoRejectCount > 10)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(JSON.concat("", 5 * 13) + getContextString() + Base64.indexOf(5 - -26, "") + audioRejectCount + "" + videoRejectCount + JSON.concat("", 52 - -64));
			audioRejectCount = 0;
			videoRejectCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Types other than audio, video and data pass this check; handlePacketSorted marks them
	 * unrecordable.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int packetType)
	{
		// Only handle the media types that can be recorded
		if (packetType == IVHost.CONTENTTYPE_AUDIO && !canRecordAudio())
		{
			return true;
		}
		if (packetType == IVHost.CONTENTTYPE_VIDEO && !canRecordVideo())
		{
			return true;
		}
		if (packetType == IVHost.CONTENTTYPE_DATA && !canRecordData())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Sends metadata at most once per reset, using the packet saved from the stream if there is
	 * one, or else the provider's packet.
	 */
	private final void ensureMetadataSent(IMediaStream stream, long timecode)
	{
		if (!metadataSent)
		{
			// Add metadata for the stream if available. 
			AMFPacket streamMetaDataPacket = null;
			
			if (savedMetaDataPacket != null)
			{
				streamMetaDataPacket = savedMetaDataPacket;
			}
			else
			{
				streamMetaDataPacket = getStreamMetaDataPacket(stream, timecode);
			}
			
			if (streamMetaDataPacket != null)
			{
				sendMetadata(timecode, streamMetaDataPacket);
			}
			
			// Set even when no metadata was found, so the lookup runs only once until resetState
			// clears the flag.
			metadataSent = true;
		}
	}
	
	/**
	 * Asks the stream's metadata provider to fill a list for a stream start at this timecode and
	 * returns the first packet. Returns null when there is no stream, provider or packet.
	 */
	private final AMFPacket getStreamMetaDataPacket(IMediaStream stream, long timecode)
	{
		if (stream == null)
			return null;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;
		
		List<AMFPacket> newMetaData = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(newMetaData, timecode);
		
		if (newMetaData.size() <= 0)
			return null;
		
		return newMetaData.get(0);
	}
	
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			// The current queue size lets handleHolderInternal break or start chunks when the
			// queue grows past maxSaveHolderSize.
			HandlerHolderResult handlerResult = handleHolderInternal(holder, pendingHolders.size());
			
			if (handlerResult.addToQueue)
				pendingHolders.add(holder);
			
			if (handlerResult.flushQueue)
			{
				// The queue is moved to a local list, so holders asking to be queued during the
				// replay are collected separately.
				List<DvrPacketHolder> localHolders = new ArrayList<DvrPacketHolder>();
				localHolders.addAll(pendingHolders);
				pendingHolders.clear();
				
				List<DvrPacketHolder> discardedHolders = new ArrayList<DvrPacketHolder>();
						
				int iterationCount = 0;
				// Caps the replay at ten flushes per queued holder, so holders that keep asking to
				// be requeued cannot loop forever.
				int maxIterationTime = (localHolders.size() * 10);
				
				while(localHolders.size() > 0)
				{
					DvrPacketHolder localHolder = localHolders.remove(0);
					
					// Replayed holders see a queue size of 0, so the maxSaveHolderSize conditions
					// cannot fire during a replay.
					handlerResult = handleHolderInternal(localHolder, 0);
					
					// A holder asking to be queued during replay waits in discardedHolders until
					// the next flush, or until the replay ends.
					if (handlerResult.addToQueue)
						discardedHolders.add(localHolder);
					
					if (handlerResult.flushQueue)
					{
						// Put the discarded holders back in the queue
						localHolders.addAll(0, discardedHolders);
						discardedHolders.clear();
						
						if (localHolders.size() <= 0)
							break;
						
						iterationCount++;
						
						if (iterationCount > maxIterationTime)
						{
							discardedHolders.clear();

							WMSLoggerFactory.getLogger(selfClass).warn(JSON.concat("", 949 / 251) + getContextString() + JSON.concat("", 1174 / 211));
							
							StringBuilder sb = new StringBuilder();
							sb.append(Base64.indexOf(59 - -58, "") + audioEndTimecode);
							sb.append(Base64.indexOf(5 * 47, "") + keyFrameTimecode);
							sb.append(Base64.indexOf(23 - -30, "") + chunkStartTimecode);
							sb.append(JSON.concat("", 25 * 43) + chunkStartPts);
							sb.append(Base64.indexOf(31 + 106, "") + keyFrameReached);
							sb.append(JSON.concat("", 7 + 55) + audioCodecInfo);
							sb.append(JSON.concat("", 51 * 23) + audioCodecInfoSent);
							sb.append(Base64.indexOf(117 - 113, "") + videoCodecInfo);
							sb.append(Base64.indexOf(29 * 7, "") + videoCodecInfoSent);
							sb.append(Base64.indexOf(27 * 37, "") + videoKeyCount);
							sb.append(JSON.concat("", 17 - -25) + audioChunkCount);
							sb.append(JSON.concat("", 20 - 13) + audioFrameCount);
							sb.append(Base64.indexOf(-37 - -64, "") + audioDurationSum);
							
							WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
							logger.warn(JSON.concat("", 12 - 4) + getContextString() + Base64.indexOf(22 - -39, "") + sb.toString());
							
							if (debugTossedHolders == true)
							{
								logger = WMSLoggerFactory.getLogger(selfClass);
								logger.warn(JSON.concat("", 53 * 7) + getContextString() + Base64.indexOf(55 * 41, ""));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", localHolder);
	
								logger.warn(JSON.concat("", 762 / 162));
								
								for(DvrPacketHolder h : pendingHolders)
								{
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", h);
								}
							}
							
							// Do not put the holders back into the pending list
							break;
						}
					}
				}
				
				// Holders still waiting after a complete replay become the new queue.
				pendingHolders.addAll(discardedHolders);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.concat("", 806 / 152) + getContextString() + "", e);
		}
	}
	
	public boolean isValidVideoCodec(int videoCodecId)
	{
		// Only codec id 7 (H.264) is recorded as video.
		return videoCodecId == 7;
	}
	
	public boolean isValidAudioCodec(int audioCodecId)
	{
		// Only AAC (10) and MP3 (2) are recorded, so AC3 holders are dropped once chunking starts.
		return audioCodecId == 10 || audioCodecId == 2;
	}

	/**
	 * Decides for one holder whether to write it to the current chunk, queue it, or end the chunk.
	 * Before codecs are ready, it only queues. After that it applies one of three break rules,
	 * depending on whether H.264 video and a valid audio codec are both published, only H.264 is,
	 * or neither is.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHolderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		WMSLogger logger = WMSLoggerFactory.getLogger(selfClass);
		
		long timecodeMS = holder.getPacketTimecode();
		long utcTime = holder.getUtcTimecode();
		// timecodeMS and ptsMS start equal; ptsMS gains the video composition offset when
		// chunkBreakOnPTS is set.
		long ptsMS = holder.getPacketTimecode();
		int packetType = holder.getType();
		int codecID = holder.getCodec();
		long videoOffset = 0;
		if (packetType == IVHost.CONTENTTYPE_VIDEO)
		{
			if (holder.getPacket() != null)
				videoOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		if (chunkBreakOnPTS)
			ptsMS = holder.getPacketTimecode() + videoOffset;
		long packetTimecodeEnd = holder.getPacketTimecode() + holder.getDuration();
		
		if (!chunkStarted)
		{
			// Wait for the codecs to be ready
			boolean startChunk = false;
			
			// Data holders are queued but never start chunking or flush the queue.
			if (packetType == IVHost.CONTENTTYPE_DATA)
			{
				startChunk = true;
				result.addToQueue = true;
			}
			else
			{
				// The wait window starts at the first media holder.
				if (firstTimecode == -1)
					firstTimecode = timecodeMS;
				
				// Chunking starts once a publish codec id is known for every media type this
				// handler records.
				if ((canRecordAudio() && canRecordVideo() && publishVideoCodec != -1 && publishAudioCodec != -1) ||
					(canRecordAudio() && !canRecordVideo() && publishAudioCodec != -1) ||
					(!canRecordAudio() && canRecordVideo() && publishVideoCodec != -1))
				{
					// Codecs are ready
					chunkStarted = true;
					startChunk = true;
					result.addToQueue = true;
					result.flushQueue = true;
				}
				else
				{
					// Codec are not ready; keep filling the buffer
					if (pendingHolderSize <= maxSaveHolderSize && timecodeMS - firstTimecode <= waitForCodecTime)
					{
						result.addToQueue = true;
					}
					else
					{
						// Buffer is maxed out or codecs are not ready in a reasonable amount of time
						chunkStarted = true;
						startChunk = true;
						result.addToQueue = true;
						result.flushQueue = true;
					}
				}
			}
			
			if (startChunk)
			{
				if (chunkStarted)
				{
					// Audio-only publishing is flagged in chunkErrorCode for the writer. When no
					// video codec is published, the writer is not consulted.
					if (publishAudioCodec == 2 && (publishVideoCodec == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkErrorCode = 2;
						return result;
					}
					else if (publishAudioCodec == 10 && (publishVideoCodec == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkErrorCode = 3;
						return result;
					}
					else if (publishAudioCodec == 1 && (publishVideoCodec == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkErrorCode = 4;
						return result;
					}
				}
				
				// Queued holders are processed when the queue is flushed
				return result;
			}
			else
			{
				// Wait for codecs to be ready
				return result;
			}
		}
		
		// From here on chunking has started. Holders with unsupported codecs return with both
		// flags false, so they are neither written nor queued.
		if (packetType == IVHost.CONTENTTYPE_AUDIO)
		{
			if (!isValidAudioCodec(codecID))
			{
				// Unsupported audio codec, not recording		
				return result;
			}
		}
		else if (packetType == IVHost.CONTENTTYPE_VIDEO)
		{
			if (!isValidVideoCodec(codecID))
			{
				// Unsupported video codec, not recording		
				return result;
			}
			else if (chunkErrorCode == 2)
			{
				logger.warn(String.format(Base64.indexOf(45 * 53, ""), JSON.concat("", 484 / 122), getContextString()));
				return result;
			}
		}
		
		// The previous holder closed the chunk. The writer's chunk is ended at this holder's
		// timecode and audioEndTimecode, and all per-chunk state is cleared before this holder
		// opens the next chunk.
		if (chunkEndPending || chunkComplete)
		{
			
			if (debugEnabled)
				logger.info(String.format(Base64.indexOf(-9 - -1, ""), Base64.indexOf(26 - 30, ""), getContextString(), timecodeMS, audioPacketTimecode));
			
			
			if (chunkEndPending)
				endChunk(timecodeMS, audioEndTimecode);
			
			audioPacketTimecode = -1;
			audioEndTimecode = -1;
			keyFrameTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkStartUtcTimecode = -1;
			keyFrameReached = false;
			audioCodecInfo = null;
			audioCodecInfoSent = false;
			videoCodecInfo = null;
			videoCodecInfoSent = false;
			videoKeyCount = 0;
			audioChunkCount = 0;
			audioFrameCount = 0;
			audioDurationSum = 0;
			
			chunkComplete = false;
			chunkEndPending = false;
		}
		
		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecodeMS;

		if (chunkStartPts == -1)
		{
			// With H.264 published, the chunk's PTS reference comes from the first video holder,
			// because key-frame PTS values are measured against it.
			if (isValidVideoCodec(publishVideoCodec))
			{
				if (packetType == IVHost.CONTENTTYPE_VIDEO)
				{
					chunkStartPts = ptsMS;
				}
			}
			else
			{
				chunkStartPts = ptsMS;
			}
		}
		
		if (chunkStartUtcTimecode == -1)
			chunkStartUtcTimecode = utcTime;
		
		boolean breakAtKey = false;
		
		// Wait for the video key frame then set the segment break point
		if (isValidVideoCodec(publishVideoCodec) && isValidAudioCodec(publishAudioCodec))
		{
			boolean sendToPacketizer = false;
			
			if (packetType == IVHost.CONTENTTYPE_VIDEO)
			{
				// Counts audio holders since the last video holder, so the audio-count break below
				// fires only when video stalls.
				audioFrameCount = 0;
				
				// After the break point, every video holder is queued, and a further key frame
				// forces the break.
				if (keyFrameReached)
				{
					result.addToQueue = true;
					sendToPacketizer = holder.isKey();
				}
				else
				{
					if (holder.isKey())
					{
						boolean requireNewPlaylist = false;
						
						MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (videoCodecInfo != null)
						{
							// Is the incoming video codec info the same; update the codec info
							if (this.videoCodecInfo != null && !this.videoCodecInfo.equals(videoCodecInfo))
								requireNewPlaylist = true;

							if (this.videoCodecInfo == null)
								this.videoCodecInfo = videoCodecInfo;
						}
						
						if (resetRequested)
						{
							requireNewPlaylist = true;
							resetRequested = false;
						}
						
						// Keep track of the video key frame count
						videoKeyCount++;
						
						// The first key frame of a chunk never closes it. Example: with chunk PTS
						// 0, a second key frame at 1500 ms PTS meets the 1500 ms minimum.
						if (videoKeyCount > 1)
						{
							if (requireNewPlaylist 
								|| videoKeyCount > maxChunkKeyCount 
								|| timecodeMS < chunkStartTimecode 
								|| ptsMS - chunkStartPts >= chunkDurationMinimum) 
							{
								keyFrameTimecode = timecodeMS;
								keyFrameReached = true;

								// Add the video frame to the list of packets
								result.addToQueue = true;
							}
						}
					}
				}
			}
			else if (packetType == IVHost.CONTENTTYPE_AUDIO)
			{
				audioFrameCount++;
				
				long audioFrameDuration = 0;
				if (audioEndTimecode >= 0)
					audioFrameDuration = packetTimecodeEnd - audioEndTimecode;
				// A negative gap, as after a timecode jump backwards, is replaced by a fixed 47
				// ms.
				if (audioFrameDuration < 0)
					audioFrameDuration = 47;
				
				audioDurationSum += audioFrameDuration;
				
				if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				audioEndTimecode = packetTimecodeEnd;
				audioPacketTimecode = timecodeMS;
				audioChunkCount++;
			}
			
			// The chunk ends when video stalls for 100 or more audio holders totalling
			// chunkTargetDuration. Once the break key frame is known, it also ends when audio
			// reaches past it, when the queue overflows, or when another key frame arrives.
			if ((audioFrameCount >= 100 && audioDurationSum >= chunkTargetDuration)
				|| (keyFrameReached && (audioEndTimecode > keyFrameTimecode || pendingHolderSize > maxSaveHolderSize || sendToPacketizer)))
			{
				// Reached the end of the chunk
				breakAtKey = true;
				
				// The audio holder that triggers the break is queued, so the replay after the
				// flush places it after the chunk end.
				if (packetType == IVHost.CONTENTTYPE_AUDIO)
				{
					// Add the audio packet to the current chunk
					result.addToQueue = true;
				}
			}
		}
		else if (isValidVideoCodec(publishVideoCodec))
		{
			if (holder.isKey())
			{
				boolean requireNewPlaylist = false;
				
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					// Is the incoming video codec info the same; update the codec info
					if (this.videoCodecInfo != null && !this.videoCodecInfo.equals(videoCodecInfo))
						requireNewPlaylist = true;

					if (this.videoCodecInfo == null)
						this.videoCodecInfo = videoCodecInfo;
				}
				
				if (resetRequested)
				{
					requireNewPlaylist = true;
					resetRequested = false;
				}
				
				// Keep track of the video key frame count
				videoKeyCount++;
				
				if (requireNewPlaylist
					|| pendingHolderSize > maxSaveHolderSize
					|| videoKeyCount > maxChunkKeyCount 
					|| timecodeMS < chunkStartTimecode 
					|| ptsMS - chunkStartPts >= chunkDurationMinimum) 
				{
					breakAtKey = true;
					keyFrameTimecode = timecodeMS;
					keyFrameReached = true;
					
					result.flushQueue = true;

					// Keep the key frame for the next chunk
					result.addToQueue = true;
				}
			}
		}
		else
		{
			// Audio-only mode, also used when neither publish codec is valid. Any holder can close
			// the chunk and is queued to open the next one. Example: with a chunk start at 10000
			// ms, a holder at 12001 ms is past the 2000 ms target.
			boolean requireNewPlaylist = false;
			if (resetRequested)
			{
				requireNewPlaylist = true;
				resetRequested = false;
			}
			
			// Counts every holder that reaches this mode, including data holders.
			audioChunkCount++;
			
			if (requireNewPlaylist
				|| (pendingHolderSize > maxSaveHolderSize
					|| audioChunkCount > maxChunkAudioCount)
				|| packetTimecodeEnd < chunkStartTimecode
				|| isPastChunkTarget(timecodeMS))
			{
				breakAtKey = true;

				// Keep the packet for the next chunk
				result.addToQueue = true;
			}
		}
		
		// Process the holder for streaming and saving
		if (!result.addToQueue)
		{
			// The writer's chunk is started lazily, by the first holder actually written, using
			// the chunk's recorded start times.
			if (!chunkPending)
			{
				if (debugEnabled)
					logger.info(Base64.indexOf(49 * 25, "") + getContextString() + JSON.concat("", 46 - -11) + chunkStartTimecode + Base64.indexOf(61 - 56, "") + chunkStartUtcTimecode);

				startChunk(chunkStartTimecode, chunkStartUtcTimecode);
				chunkPending = true;
			}
			
			// If audio codec is present and not sent, add it
			if (holder.getType() == IVHost.CONTENTTYPE_AUDIO && audioCodecInfo == null)
			{
				audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			}

			// Adding codec info for the first time?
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

			// The writer may refuse a type that this handler records; such holders are skipped
			// silently.
			boolean addHolderToChunk = true;
			switch(holder.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					if (!chunkWriter.canRecordAudio())
						addHolderToChunk = false;
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					if (!chunkWriter.canRecordVideo())
						addHolderToChunk = false;
					break;
				case IVHost.CONTENTTYPE_DATA:
					if (!chunkWriter.canRecordData())
						addHolderToChunk = false;
					break;
			  default:
			}

			
			if (addHolderToChunk)
				addHolderToChunk(holder);
		}
		
		// Chunk end reached; create a new chunk
		if (breakAtKey)
		{
			// Only a chunk the writer actually started gets an end call. chunkComplete still
			// forces the per-chunk reset on the next holder.
			if (chunkPending)
			{
				chunkEndPending = true;
				chunkPending = false;
			}

			chunkComplete = true;
			result.flushQueue = true;
		}
		
		return result;
	}
	
	private final boolean isPastChunkTarget(long timecodeMS)
	{
		// Strictly greater: with a 2000 ms target, a holder exactly 2000 ms in is not past it.
		return timecodeMS - chunkStartTimecode > chunkTargetDuration;
	}
	
	private final void sendMetadata(long timecodeMS, AMFPacket packet)
	{
		if (packet == null)
			return;
		
		// Marks metadata as sent only when a packet exists; ensureMetadataSent sets the flag
		// either way.
		metadataSent = true;
		
		chunkWriter.sendOnMetadata(timecodeMS, packet);
	}
	
	private final void startChunk(long chunkStartTimecode, long chunkStartUtcTimecode)
	{
		// When the publisher never reported a codec, the first codec seen in the packets is sent
		// instead, or -1 if none was seen.
		int syncAudioCodecId = publishAudioCodec;
		if (syncAudioCodecId == -1)
			syncAudioCodecId = firstAudioCodec;
		
		int syncVideoCodecId = publishVideoCodec;
		if (syncVideoCodecId == -1)
			syncVideoCodecId = firstVideoCodec;
		
		chunkWriter.startChunk(chunkErrorCode, syncVideoCodecId, syncAudioCodecId, chunkStartTimecode, chunkStartUtcTimecode);
	}
	
	private final void endChunk(long endChunkTimecode, long endTimecodeUtcTime)
	{
		// handleHolderInternal passes audioEndTimecode as the second argument.
		chunkWriter.endChunk(endChunkTimecode, endTimecodeUtcTime);
	}
	
	private final void addHolderToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum  = packetDurationMaximum;
	}
	
	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * Must be called before packets arrive, since the writer is used without null checks.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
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
	
	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}
	
	/**
	 * A limit of 0 logs every packet; the running count is not reset here.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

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

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return audioRecordable;
	}

	public boolean canRecordVideo()
	{
		return videoRecordable;
	}
	
	public boolean canRecordData()
	{
		return dataRecordable;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		// Values of 0 or less send packets straight through without sorting.
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public int getMaxChunkAudioCount()
	{
		return maxChunkAudioCount;
	}

	public void setMaxChunkAudioCount(int maxChunkAudioCount)
	{
		this.maxChunkAudioCount = maxChunkAudioCount;
	}
	
	/**
	 * Concatenates the application name, instance name and stream name. If any lookup throws, the
	 * empty initial value is returned.
	 */
	private final String buildStreamName(IMediaStream stream)
	{
		String appName = "";
		try
		{
			appName = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		}
		catch (Exception e)
		{
		}
		return appName;
	}
	
	public void setContextString(String s)
	{
		contextString = s;
	}
	
	private final String getContextString()
	{
		// A null context set through setContextString is logged as empty.
		return contextString != null ? contextString : "";
	}
}
