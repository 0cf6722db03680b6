/*
 * Turns a live stream's FLV-style packets (audio type 8, video type 9, script data type 18) into
 * DvrPacketHolder objects and groups them into chunks written through an IDvrPacketWriter. Packets
 * enter at handlePacket, are optionally reordered by a live packet sorter, then filtered, checked
 * for timestamps going backwards and, for MP3 and AAC, retimed in handlePacketSorted. handleHolder
 * passes each holder to handleHolderInternal, which either writes it to the current chunk at once
 * or holds it in savedHolders and later replays that backlog when codec information is settled or
 * a chunk boundary is reached. Boundaries follow video key frames, audio duration or audio counts,
 * and a chunk is closed only when the first holder of the next chunk is processed. setChunkWriter
 * must be called before packets arrive, and startStream or resetStream clear the per-stream state.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.FLVUtils;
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
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.ILivePacketSorter;
import com.lanteza.wms.stream.live.LivePacketSorterFactory;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.logging.log4j.Level;

/**
 * All state lives in instance fields with no locking, and the packet path and the holder path
 * below both read and write it.
 */
public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;
	private static final String emptyString = "";
	/**
	 * Gates the extra info logging in startStream, resetStream and chunk boundary handling.
	 */
	private static boolean debug = false;

	/**
	 * Set by resetStream and consumed by the next video key frame, or by the next holder when
	 * there is no valid video codec, to force a chunk break there.
	 */
	private boolean streamReset = false;
	/**
	 * True while video is recordable and no key frame has arrived since the last reset; until then
	 * non-key video packets are dropped.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Last accepted absolute timecode per packet type, -1 before the first; a packet earlier than
	 * this is rejected as going backwards.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private long lastAudioNonConfigTimecode = -1;
	private long lastVideoNonConfigTimecode = -1;
	/**
	 * Decoded from the latest AAC codec config packet; AAC retiming is skipped while this is null.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Running AAC position counted in samples at aacSampleRate; both are -1 until the first AAC
	 * frame anchors them.
	 */
	private int aacSampleRate = -1;
	private long aacSampleTimecode = -1;
	/**
	 * Running MP3 position counted in samples at mp3SampleRate, anchored and advanced the same way
	 * as the AAC pair.
	 */
	private int mp3SampleRate = -1;
	private long mp3SampleTimecode = -1;
	/**
	 * Group holder that collects up to audioGroupCount audio packets before it is handed to
	 * handleHolder; null between groups.
	 */
	private DvrPacketHolder audioHolder = null;

	/**
	 * Codec ids taken from the stream's publish info before the chunk starts; -1 means unknown,
	 * and they decide when chunking may start and which branch of handleHolderInternal runs.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * First codec id seen in actual packets, used by startChunk when the publish codec id is still
	 * -1.
	 */
	private int lastVideoCodec = -1;
	private int lastAudioCodec = -1;

	/**
	 * Becomes true once codec ids are known or waiting gives up; nothing in this class sets it
	 * back to false, so later resets keep chunking running.
	 */
	private boolean chunkStarted = false;
	/**
	 * Timecode of the first non-data holder seen while waiting for codec ids; waitForCodecTime is
	 * measured from it.
	 */
	private long firstHolderTimecode = -1;
	/**
	 * Value passed to the writer's startChunk; stays 1 unless an audio-only start picks 2, 3 or 4.
	 */
	private int chunkFormat = 1;
	/**
	 * Holders held back from the writer; handleHolder replays them in order when a result asks for
	 * a flush.
	 */
	private List<DvrPacketHolder> savedHolders = new ArrayList<DvrPacketHolder>();

	/**
	 * Number of audio packets merged into one group holder.
	 */
	private int audioGroupCount = 3;
	/**
	 * Milliseconds to keep saving holders while codec ids are unknown before starting chunks
	 * anyway.
	 */
	private int waitForCodecTime = 8000;
	/**
	 * Minimum elapsed time from firstTimecode before a video key frame may end a chunk.
	 */
	private int chunkDurationMinimum = 1500;
	/**
	 * Audio duration or elapsed time after which a chunk without a key frame break is ended.
	 */
	private int chunkTargetDuration = 2000;
	/**
	 * Backlog size above which waiting for codec ids stops and pending breaks are forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Largest packet timecode accepted for non-config audio and video; larger ones are logged and
	 * dropped.
	 */
	private int packetDurationMaximum = 5000;
	/**
	 * Key frames allowed in one chunk before a break is forced.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * Audio holders allowed in one chunk when there is no valid video codec.
	 */
	private int maxChunkAudioCount = 1000;
	/**
	 * When set, the video composition offset is added to timecode90 in handleHolderInternal so
	 * breaks can follow presentation time.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Together with chunkBreakOnPTS, key-frame break tests compare against firstTimecode and
	 * record breakTimecode in presentation time rather than decode time.
	 */
	private boolean chunkBreakOnPTSManifest = false;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;

	/**
	 * Reusable 4-byte MP3 header buffer and parse target, allocated on the first MP3 packet that
	 * is timed.
	 */
	private byte mp3HeaderBytes[] = null;
	private MP3HeaderData mp3HeaderData = null;

	/**
	 * Codec info for the current chunk and whether it was already given to the writer; both are
	 * cleared at every chunk boundary.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;

	/**
	 * Video codec info of the first key frame in the chunk; a key frame with different info forces
	 * a break.
	 */
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	/**
	 * Start timecode of the last audio holder in the chunk; only logged.
	 */
	private long lastAudioPacketTimecode = -1;
	/**
	 * End time of the last audio holder in the chunk; compared with breakTimecode and passed to
	 * endChunk.
	 */
	private long audioEndTimecode = -1;
	/**
	 * Time of the key frame that requested a break, and whether that break is waiting for audio to
	 * catch up.
	 */
	private long breakTimecode = -1;
	private boolean breakPending = false;
	/**
	 * timecode90 of the first holder in the chunk, passed to the writer's startChunk.
	 */
	private long chunkStartTimecode = -1;
	/**
	 * Base for the chunkDurationMinimum test; when a valid video codec is present only a video
	 * holder sets it.
	 */
	private long firstTimecode = -1; 
	/**
	 * UTC time of the first holder in the chunk, passed to the writer's startChunk.
	 */
	private long firstUtcTimecode = -1;
	/**
	 * Per-chunk counts: key frames, audio holders, audio holders since the last video holder, and
	 * summed audio duration in milliseconds.
	 */
	private long videoKeyCount = 0;
	private long audioHolderCount = 0;
	private long audioDurationTotal = 0;
	private long audioSinceKeyCount = 0;
	/**
	 * True once the writer's startChunk was called for the current chunk; holders are only written
	 * after that.
	 */
	private boolean chunkMetadataSent = false;

	/**
	 * Set when a chunk must end; both are acted on by the next holder so that the closing timecode
	 * is that holder's start.
	 */
	private boolean endChunkPending = false;
	private boolean chunkBoundaryPending = false;

	private IDvrPacketWriter chunkWriter = null;
	/**
	 * Prefix added to log messages to identify the stream.
	 */
	private String contextString = emptyString;
	
	/**
	 * Consecutive backward packets per type; more than 10 triggers resetStream.
	 */
	private int audioWaitCount = 0;
	private int videoWaitCount = 0;
	/**
	 * True means the backward-timecode warning has not yet been logged since the last reset.
	 */
	private boolean audioWaitWarned = true;
	private boolean videoWaitWarned = true;
	
	/**
	 * Latest codec info decoded from the stream, attached to every new holder of that type.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	/**
	 * Config packet seen while waiting for the first key frame; it is only stored.
	 */
	private AMFPacket videoConfigPacket = null;
	/**
	 * Whether stream metadata was already sent since the last reset.
	 */
	private boolean metadataSent = false;
	/**
	 * Last data packet recognised as metadata; sendStreamMetadata prefers it over the stream's
	 * metadata provider.
	 */
	private AMFPacket metaDataPacket;
	
	/**
	 * Which packet types this handler accepts at all, set by initCapabilities.
	 */
	private boolean recordAudio = true;
	private boolean recordVideo = true;
	private boolean recordData = true;
	
	/**
	 * Raw packet logging switch; rawPacketLimit caps the number of logged packets, with 0 meaning
	 * no cap.
	 */
	private boolean debugRawPackets = false;
	private int rawPacketLimit = 200;
	private int rawPacketCount = 0;
	private boolean debugTossedHolders = false;
	
	/**
	 * Sorting window passed to the packet sorter; zero or less bypasses sorting.
	 */
	private int packetSortTime = 0;
	private String packetSorterClass;
	private ILivePacketSorter packetSorter;

	public DvrPacketHandler()
	{
		// Sets the default sorter class name that createPacketSorter uses until
		// setPacketSorterClass replaces it.
		int key = DvrLoggingEncryptionInfoDelegate$1.substring();
		packetSorterClass = DvrLoggingEncryptionInfoDelegate$1.substring(key * 2 % key == 0
				? ""
				: DvrPlaylistRequestDelegateFactory$1.copyValueOf(99, ""), 506 / 105);
	}
	
	/**
	 * Call before packets arrive; waitingForKeyFrame is recomputed so a handler that cannot record
	 * video never waits for a key frame.
	 */
	public void initCapabilities(boolean recordAudio, boolean recordVideo, boolean recordData)
	{
		this.recordAudio = recordAudio;
		this.recordVideo = recordVideo;
		this.recordData = recordData;
		this.waitingForKeyFrame = canRecordVideo();
	}

	/**
	 * Prepares for a new stream without forcing a break; the context string is rebuilt only when a
	 * stream is given.
	 */
	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			contextString = buildContextString(stream);

		resetState();

		if (debug)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int key = DvrLoggingEncryptionInfoDelegate$1.substring();
			logger.info(DvrLoggingEncryptionInfoDelegate$1.substring(key * 2 % key != 0
					? DvrLoggingEncryptionInfoDelegate$1.substring("", 126)
					: "", 22 - -3)+contextText()+"");
		}
	}
	
	/**
	 * Like startStream, but afterwards the next key frame or holder forces a chunk break;
	 * handlePacketSorted also calls it after repeated backward timecodes.
	 */
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			contextString = buildContextString(stream);
		
		resetState();
		// Set after resetState because resetState does not touch this flag.
		streamReset = true;
		
		if (debug)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
			logger.info(DvrPlaylistRequestDelegateFactory$1.copyValueOf(1232 / 241, key * 5 % key != 0
					? DvrPlaylistRequestDelegateFactory$1.copyValueOf(51, "")
					: "")+contextText()+"");
		}
	}
	
	/**
	 * Clears only the packet-level state; chunk state, codec ids, chunkStarted and any partly
	 * filled audioHolder are kept, so an open chunk carries on.
	 */
	private final void resetState()
	{
		audioWaitCount = 0;
		videoWaitCount = 0;
		audioWaitWarned = true;
		videoWaitWarned = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		lastAudioNonConfigTimecode = -1;
		lastVideoNonConfigTimecode = -1;
		
		// Recomputed so a reset makes video wait for a new key frame again.
		waitingForKeyFrame = canRecordVideo();
		
		metadataSent = false;

		savedHolders.clear();
		
		// A fresh sorter drops whatever the old one was still holding.
		packetSorter = createPacketSorter();
	}
	
	/**
	 * Builds a sorter from packetSorterClass; when the factory returns null it logs a warning,
	 * switches packetSorterClass to a fallback name and tries once more, which can still yield
	 * null.
	 */
	private final ILivePacketSorter createPacketSorter()
	{
		ILivePacketSorter sorter = LivePacketSorterFactory.createInstance(packetSorterClass);

		// fall back to the default sorter class
		if (sorter == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
			String message = DvrPlaylistRequestDelegateFactory$1.copyValueOf(33 * 57, key * 4 % key != 0
					? DvrLoggingEncryptionInfoDelegate$1.substring("", 22)
					: "") + contextText();
			key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
			message += DvrPlaylistRequestDelegateFactory$1.copyValueOf(55 * 45, key * 3 % key == 0
					? ""
					: DvrLoggingEncryptionInfoDelegate$1.substring("", 91)) + packetSorterClass;
			key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
			message += DvrPlaylistRequestDelegateFactory$1.copyValueOf(45 * 43, key * 5 % key != 0
					? DvrLoggingEncryptionInfoDelegate$1.substring("", 15)
					: "");
			key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
			message += DvrPlaylistRequestDelegateFactory$1.copyValueOf(-40 - -54, key * 4 % key != 0
					? DvrPlaylistRequestDelegateFactory$1.copyValueOf(15, "")
					: "");
			key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
			logger.warn(message + DvrPlaylistRequestDelegateFactory$1.copyValueOf(758 / 126, key * 2 % key == 0
					? ""
					: DvrLoggingEncryptionInfoDelegate$1.substring("", 79)));
			key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
			packetSorterClass = DvrPlaylistRequestDelegateFactory$1.copyValueOf(-31 - 22, key * 4 % key != 0
					? DvrPlaylistRequestDelegateFactory$1.copyValueOf(34, "")
					: "");
			sorter = LivePacketSorterFactory.createInstance(packetSorterClass);
		}
		
		return sorter;
	}
	
	/**
	 * Writes one info line per packet with the stream context, absolute timecode, config flag,
	 * codec id and the packet itself, using a different format for each packet type.
	 */
	private final void logPacket(DvrAMFPacket packet)
	{
		int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
		String logContext = String.format(DvrPlaylistRequestDelegateFactory$1.copyValueOf(77 + 33, key * 2 % key == 0
				? ""
				: DvrPlaylistRequestDelegateFactory$1.copyValueOf(7, "")), contextText());
		
		int packetType = packet.getType();
		if (packetType == 9)
		{
			boolean isKey = FLVUtils.isVideoKeyFrame(packet);
			boolean isConfig = FLVUtils.isVideoCodecConfig(packet);
			int videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
			long ptsOffset = FLVUtils.getPtsOffSetFromDts(packet);
			
			key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
			String format = DvrPlaylistRequestDelegateFactory$1.copyValueOf(4 - 28, key * 2 % key != 0
					? DvrPlaylistRequestDelegateFactory$1.copyValueOf(24, "")
					: "");
			String keyText;
			if (isKey)
			{
				key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
				keyText = DvrPlaylistRequestDelegateFactory$1.copyValueOf(-3 - -49, key * 3 % key != 0
						? DvrLoggingEncryptionInfoDelegate$1.substring("", 67)
						: "");
			}
			else
			{
				key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
				keyText = DvrPlaylistRequestDelegateFactory$1.copyValueOf(21 * 3, key * 2 % key != 0
						? DvrLoggingEncryptionInfoDelegate$1.substring("", 8)
						: "");
			}
			String configText;
			if (isConfig)
			{
				key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
				configText = DvrPlaylistRequestDelegateFactory$1.copyValueOf(1376 / 200, key * 4 % key != 0
						? DvrLoggingEncryptionInfoDelegate$1.substring("", 76)
						: "");
			}
			else
			{
				key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
				configText = DvrPlaylistRequestDelegateFactory$1.copyValueOf(123 + 92, key * 3 % key != 0
						? DvrLoggingEncryptionInfoDelegate$1.substring("", 11)
						: "wxyz{");
			}
			
			// For video both decode time and decode time plus composition offset are logged, along
			// with key and config markers.
			WMSLoggerFactory.getLogger(logClass).info(String.format(format, logContext,packet.getAbsTimecode(),packet.getAbsTimecode()+ptsOffset,keyText,configText,videoCodecId,packet));
		}
		else if (packetType == 8)
		{
			boolean isConfig = FLVUtils.isAudioCodecConfig(packet);
			int audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());

			key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
			String format = DvrPlaylistRequestDelegateFactory$1.copyValueOf(53 + 88, key * 4 % key != 0
					? DvrPlaylistRequestDelegateFactory$1.copyValueOf(99, "")
					: "");
			String configText;
			if (isConfig)
			{
				key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
				configText = DvrPlaylistRequestDelegateFactory$1.copyValueOf(59 - 7, key * 3 % key == 0
						? ""
						: DvrLoggingEncryptionInfoDelegate$1.substring("", 20));
			}
			else
			{
				key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
				configText = DvrPlaylistRequestDelegateFactory$1.copyValueOf(636 / 128, key * 2 % key != 0
						? DvrLoggingEncryptionInfoDelegate$1.substring("", 122)
						: "$%&'(");
			}

			WMSLoggerFactory.getLogger(logClass).info(String.format(format, logContext,packet.getAbsTimecode(),configText,audioCodecId,packet));
		}
		else if (packetType == 18)
		{
			key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
			WMSLoggerFactory.getLogger(logClass).info(String.format(DvrPlaylistRequestDelegateFactory$1.copyValueOf(-4 - 40, key * 3 % key == 0
					? ""
					: DvrLoggingEncryptionInfoDelegate$1.substring("", 8)), logContext,packet.getAbsTimecode(),packet));
		}
		else
		{
			key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
			WMSLoggerFactory.getLogger(logClass).info(String.format(DvrPlaylistRequestDelegateFactory$1.copyValueOf(9 + 60, key * 4 % key == 0
					? ""
					: DvrLoggingEncryptionInfoDelegate$1.substring("", 23)), logContext,packet.getAbsTimecode(),packet));
		}
	}

	/**
	 * Entry point for every packet; raw logging happens before sorting so packets are logged in
	 * arrival order.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		// A rawPacketLimit of 0 logs every packet while raw logging is on.
		if (debugRawPackets && (rawPacketLimit == 0 || rawPacketCount < rawPacketLimit))
		{
			rawPacketCount++;
			logPacket(packet);
		}
		
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			// The sorter is given the wall-clock arrival time and the sort window, and whatever it
			// releases is processed in the returned order, possibly several packets per call or
			// none.
			long currentTime = System.currentTimeMillis();
			
			// Recreated here in case resetState has not run yet.
			if (packetSorter == null)
				packetSorter = createPacketSorter();
			
			packetSorter.addPacket(packet, currentTime);
			
			List sortedPackets = packetSorter.getPackets(currentTime, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(DvrAMFPacket p : (List<DvrAMFPacket>) sortedPackets)
					handlePacketSorted(stream, p);
			}
		}
	}
	
	/**
	 * Filters one packet, updates codec and timing state, and turns accepted packets into holders
	 * for handleHolder; every exception is logged so the backward-count check below still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			int type = packet.getType();
			
			// check to see if we should ignore this type of stream/packet
			if (!shouldIgnorePacket(packet, type))
			{
				long absTimecode = packet.getAbsTimecode();
				// Milliseconds times 90 gives 90 kHz clock units, e.g. 1000 ms becomes 90000; MP3
				// and AAC packets may replace this with a sample-accurate value further down.
				long absTimecode90 = absTimecode * 90L;
				
				int packetSize = packet.getSize();
				// Zero-size packets are skipped entirely and touch no state.
				if (packetSize > 0)
				{
					boolean isConfig = false;
					boolean isKey = false;
					int videoCodec = -1;
					int audioCodec = -1;
					boolean passMetadata = true;
					
					// Data packets are parsed as AMF values to spot stream metadata; any other
					// data packet passes through unchanged.
					if (type == 18) {
						try {
							byte data[] = packet.getData();
							if (data != null && data.length > 0) {
								int offset = 0;
								// A single leading zero byte is skipped so parsing starts at the
								// first AMF value.
								if (data[offset] == 0x00)
									offset++;

								AMFDataList dataList = new AMFDataList(data, offset, data.length-offset);
								// 2 is the AMF string type
								if (dataList.size() > 1 && dataList.get(0).getType() == 2) {
									String cmd = dataList.getString(0);
									int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
									if (cmd.equals(DvrPlaylistRequestDelegateFactory$1.copyValueOf(17 * 57, key * 2 % key == 0
											? ""
											: DvrPlaylistRequestDelegateFactory$1.copyValueOf(61, "")))) {
										dataList.remove(0);
									}

									// A string first value matching the second name, compared
									// case-insensitively, marks this packet as the stream's
									// metadata.
									if (dataList.size() > 1 && dataList.get(0).getType() == 2) {
										cmd = dataList.getString(0);
										key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
										if (cmd.equalsIgnoreCase(DvrPlaylistRequestDelegateFactory$1.copyValueOf(47 - 44, key * 2 % key == 0
												? ""
												: DvrPlaylistRequestDelegateFactory$1.copyValueOf(77, "")))) {
											metaDataPacket = packet;
										}
									}
								}
							}
						} catch (Exception e) {
							WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
							int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
							String message = DvrPlaylistRequestDelegateFactory$1.copyValueOf(257 / 37, key * 5 % key != 0
									? DvrPlaylistRequestDelegateFactory$1.copyValueOf(63, "")
									: "") + contextText();
							key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
							logger.error(message + DvrPlaylistRequestDelegateFactory$1.copyValueOf(97 - 2, key * 3 % key != 0
									? DvrPlaylistRequestDelegateFactory$1.copyValueOf(10, "")
									: ""), e);
						}
					}
					
					// Publish codec ids are adopted only before chunking starts and only while
					// still unknown, so they are never overwritten.
					if (!chunkStarted)
					{
						if (videoCodecId == -1 && canRecordVideo())
						{
							int publishVideoCodecId = stream.getPublishVideoCodecId();
							if (publishVideoCodecId != -1)
							{
								videoCodecId = publishVideoCodecId;
								WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
								int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
								String message = DvrPlaylistRequestDelegateFactory$1.copyValueOf(63 * 39, key * 3 % key != 0
										? DvrLoggingEncryptionInfoDelegate$1.substring("", 25)
										: "") + contextText();
								key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
								message += DvrPlaylistRequestDelegateFactory$1.copyValueOf(651 / 137, key * 2 % key == 0
										? ""
										: DvrPlaylistRequestDelegateFactory$1.copyValueOf(25, "")) + FLVUtils.videoCodecToString(publishVideoCodecId);
								key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
								logger.info(message + DvrPlaylistRequestDelegateFactory$1.copyValueOf(38 - 40, key * 5 % key == 0
										? ""
										: DvrLoggingEncryptionInfoDelegate$1.substring("", 120)) + isValidVideoCodec(publishVideoCodecId));
							}
						}
			
						if (audioCodecId == -1 && canRecordAudio())
						{
							int publishAudioCodecId = stream.getPublishAudioCodecId();
							if (publishAudioCodecId != -1)
							{
								audioCodecId = publishAudioCodecId;
								WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
								int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
								String message = DvrPlaylistRequestDelegateFactory$1.copyValueOf(3 - -44, key * 5 % key == 0
										? ""
										: DvrPlaylistRequestDelegateFactory$1.copyValueOf(93, "")) + contextText();
								key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
								message += DvrPlaylistRequestDelegateFactory$1.copyValueOf(390 / 95, key * 2 % key == 0
										? ""
										: DvrPlaylistRequestDelegateFactory$1.copyValueOf(61, "")) + FLVUtils.audioCodecToString(publishAudioCodecId);
								key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
								logger.info(message + DvrPlaylistRequestDelegateFactory$1.copyValueOf(-50 - -20, key * 3 % key != 0
										? DvrPlaylistRequestDelegateFactory$1.copyValueOf(70, "")
										: "") + isValidAudioCodec(publishAudioCodecId));
							}
						}
					} 
			
					if (type == 9)
					{
						isConfig = FLVUtils.isVideoCodecConfig(packet);
						isKey = FLVUtils.isVideoKeyFrame(packet);
						videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
						// Only the first video codec seen is kept, as startChunk's fallback.
						if (lastVideoCodec == -1 && videoCodec != -1)
							lastVideoCodec = videoCodec;
			
						if (isConfig)
						{
							// Each config packet replaces the stream-level video info, which later
							// holders carry and key frames compare to force breaks.
							videoCodecInfo = new MediaCodecInfoVideo(packet.getData(), videoCodec);
						}
						
						// The key frame that ends the wait is itself accepted; earlier video is
						// dropped, with a config packet kept in videoConfigPacket.
						if (waitingForKeyFrame)
						{
							if (isKey)
								waitingForKeyFrame = false;
							else
							{
								// skip samples until the first key frame is received
								passMetadata = false;
								if (isConfig)
									videoConfigPacket = packet;
							}
						}
					}
					else if (type == 8)
					{
						isConfig = FLVUtils.isAudioCodecConfig(packet);
						audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
						if (lastAudioCodec == -1 && audioCodec != -1)
							lastAudioCodec = audioCodec;
			
						// AAC
						if (isConfig && audioCodec == 10)
						{
							aacFrame = packetSize >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
							if (aacFrame != null) {
								byte config[] = new byte[packet.getSize()-2];
								System.arraycopy(packet.getData(), 2, config, 0, config.length);
								
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(10);
								audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								audioCodecInfo.setAudioExtendedObjectType(aacFrame.getExtendedObjectType());
								audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								audioCodecInfo.setAudioChannels(aacFrame.getChannels());
								audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								audioCodecInfo.setCodecConfig(config);
							}
						}

						// AC3
						if (audioCodec == 1)
						{
							if (audioCodecInfo == null && packet.getSize() >= 9)
							{
								int framesize_index = 1;
								byte h[] = packet.getData();
					
								int offset = framesize_index; 
								AC3Frame f = AC3Utils.decodeAC3Frame(h, offset, packet.getSize()-offset);
								if (f != null) 
								{
									audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(1);
									audioCodecInfo.setAudioObjectType(0);
									audioCodecInfo.setAudioSamplesPerFrame(f.getSamplesPerFrame());
									audioCodecInfo.setAudioChannels(f.getChannels());
									audioCodecInfo.setAudioSampleFrequency(f.getSampleRate());
									audioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(f));
								}
							}
						}
						// MP3
						else if (audioCodec == 2)
						{
							// Parsed only until audio codec info exists; the 4-byte frame header
							// follows the 1-byte tag header, so 5 bytes are needed.
							if (audioCodecInfo == null && packet.getSize() >= 5)
							{
								int framesize_index = 1;
								
								byte h[] = new byte[4];
								
								MP3HeaderData hbs = new MP3HeaderData();
								
								int offset = framesize_index; 
								System.arraycopy(packet.getData(), offset, h, 0, 4);
					
								// A zero result means no valid frame header was found, and no
								// codec info is built.
								int hsdresult = MP3BufferedDecoder.syncHeader((byte) 0, h, hbs);
								if (hsdresult != 0)
								{
									MP3BufferedDecoder.decodeHeader(hsdresult, 0, hbs);
									int channels = 2;
									// MPEG header mode 3 is single channel, so it maps to 1
									// channel; every other mode, and any unexpected value, stays
									// at 2.
									switch(hbs.h_mode)
									{
									case 0:
										channels = 2;
										break;
									case 1:
										channels = 2;
										break;
									case 2:
										channels = 2;
										break;
									case 3:
										channels = 1;
										break;
									}
									
									audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(2);
									audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(hbs.h_layer));
									audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hbs));
									audioCodecInfo.setAudioChannels(channels);
									audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hbs));
									// The raw 4 header bytes serve as the MP3 codec config.
									audioCodecInfo.setCodecConfig(h);
								}
							}
						}
			
					}
					else if (type != 18)
					{
						passMetadata = false;
					}
			
					if (passMetadata)
					{
						if (type == 9)
						{
							// Video earlier than the last accepted video is dropped; the warning
							// is logged once per reset and the counter feeds the reset check at
							// the end.
							if (lastVideoTimecode >= 0 && absTimecode < lastVideoTimecode)
							{
								if (videoWaitWarned)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
									int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
									String message = DvrPlaylistRequestDelegateFactory$1.copyValueOf(68 - 31, key * 2 % key == 0
											? ""
											: DvrPlaylistRequestDelegateFactory$1.copyValueOf(57, "")) + contextText();
									key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
									logger.warn(message + DvrPlaylistRequestDelegateFactory$1.copyValueOf(522 / 105, key * 2 % key == 0
											? ""
											: DvrLoggingEncryptionInfoDelegate$1.substring("", 20)) + absTimecode + "" + lastVideoTimecode);
									videoWaitWarned = false;
								}
								videoWaitCount++;
							}
							else if (!isConfig && packet.getTimecode() > packetDurationMaximum)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
								int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
								String message = DvrPlaylistRequestDelegateFactory$1.copyValueOf(49 - -17, key * 2 % key == 0
										? ""
										: DvrLoggingEncryptionInfoDelegate$1.substring("", 107)) + contextText();
								key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
								logger.warn(message + DvrPlaylistRequestDelegateFactory$1.copyValueOf(116 - 68, key * 4 % key != 0
										? DvrLoggingEncryptionInfoDelegate$1.substring("", 41)
										: "") + packet);
							}
							else
							{
								// Accepted video clears the backward counter, so only consecutive
								// backward packets count toward a reset.
								lastVideoTimecode = absTimecode;
								if (!isConfig)
									lastVideoNonConfigTimecode = absTimecode;
								videoWaitCount = 0;

								if (passMetadata)
								{
									// The first accepted packet after a reset also sends stream
									// metadata.
									sendStreamMetadata(stream, absTimecode);
									// Config video is never turned into a holder; its content
									// reaches the writer only through videoCodecInfo.
									if (!isConfig)
									{
										DvrPacketHolder holder = new DvrPacketHolder(packet, 9, videoCodec, isConfig, absTimecode, absTimecode90);
										holder.setUtcTimecode(packet.getUtcTime());
										holder.setKey(isKey);
										holder.setCodecInfo(videoCodecInfo);
										handleHolder(holder);
									}
								}
							}
						}
						else if (type == 8)
						{
							// Audio earlier than the last accepted audio is handled like backward
							// video: dropped, warned once per reset, and counted.
							if (lastAudioTimecode >= 0 && absTimecode < lastAudioTimecode)
							{
								if (audioWaitWarned)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
									int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
									String message = DvrPlaylistRequestDelegateFactory$1.copyValueOf(-40 - -1, key * 4 % key == 0
											? ""
											: DvrLoggingEncryptionInfoDelegate$1.substring("", 33)) + contextText();
									key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
									message += DvrPlaylistRequestDelegateFactory$1.copyValueOf(-42 - 50, key * 3 % key == 0
											? ""
											: DvrLoggingEncryptionInfoDelegate$1.substring("", 46)) + absTimecode;
									key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
									logger.warn(message + DvrPlaylistRequestDelegateFactory$1.copyValueOf(10 + 15, key * 5 % key != 0
											? DvrPlaylistRequestDelegateFactory$1.copyValueOf(88, "")
											: "") + lastAudioTimecode);
									audioWaitWarned = false;
								}
								audioWaitCount++;
							}
							else if (!isConfig && packet.getTimecode() > packetDurationMaximum)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
								int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
								String message = DvrPlaylistRequestDelegateFactory$1.copyValueOf(66 + 104, key * 5 % key != 0
										? DvrLoggingEncryptionInfoDelegate$1.substring("", 44)
										: "") + contextText();
								key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
								logger.warn(message + DvrPlaylistRequestDelegateFactory$1.copyValueOf(89 + 36, key * 5 % key != 0
										? DvrPlaylistRequestDelegateFactory$1.copyValueOf(4, "")
										: "") + packet);
							}
							else
							{
								lastAudioTimecode = absTimecode;
								if (!isConfig)
									lastAudioNonConfigTimecode = absTimecode;
								audioWaitCount = 0;
								
								// MP3 retiming counts samples so timestamps rounded to
								// milliseconds do not drift. Example: at 44100 Hz, a frame at 1000
								// ms anchors at 44100 samples; the next at 1026 ms expects 45252
								// samples, which is 1026 ms, so the 90 kHz time becomes 92351
								// instead of 92340.
								if (packetSize >= 5 && audioCodec == 2)
								{
									if (mp3HeaderBytes == null)
									{
										mp3HeaderBytes = new byte[4];
										mp3HeaderData = new MP3HeaderData();
									}
									
									System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
						
									int hsdresult = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
									if (hsdresult != 0)
									{
										MP3BufferedDecoder.decodeHeader(hsdresult, 0, mp3HeaderData);
										int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
										int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
										
										// The first MP3 frame, or a change of sample rate,
										// re-anchors the count and keeps the plain millisecond
										// times 90 value.
										if (mp3SampleRate == -1 || mp3SampleRate != sampleRate)
										{
											mp3SampleRate = sampleRate;
											mp3SampleTimecode = Math.round(absTimecode * mp3SampleRate / 1000.0);
										}
										else
										{
											long expectedTimecode = mp3SampleTimecode+samplesPerFrame;
											long expectedAbsTimecode = Math.round(((double)expectedTimecode * 1000.0 / (double)mp3SampleRate));
											
											int timecodeDiff = (int)Math.abs(expectedAbsTimecode-absTimecode);
											
											if (this.debugMP3Timecodes)
											{
												int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
												String message = DvrPlaylistRequestDelegateFactory$1.copyValueOf(22 - -33, key * 4 % key != 0
														? DvrLoggingEncryptionInfoDelegate$1.substring("", 39)
														: "") + timecodeDiff;
												key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
												System.out.println(message + DvrPlaylistRequestDelegateFactory$1.copyValueOf(849 / 133, key * 2 % key != 0
														? DvrPlaylistRequestDelegateFactory$1.copyValueOf(10, "")
														: "") + expectedAbsTimecode + "" + absTimecode + "" + mp3SampleRate);
											}
											
											// When the packet is within 1 ms of the expected time,
											// the sample count advances and the 90 kHz time is
											// derived from it; otherwise the count re-anchors on
											// the packet's own time.
											if (timecodeDiff <= 1)
											{
												mp3SampleTimecode = expectedTimecode;
												absTimecode90 = Math.round(((double)(90000L * mp3SampleTimecode)) / (double)mp3SampleRate);
											}
											else
											{
												mp3SampleTimecode = Math.round(absTimecode * mp3SampleRate / 1000.0);
												
												if (this.debugMP3Timecodes)
												{
													int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
													System.out.println(DvrPlaylistRequestDelegateFactory$1.copyValueOf(13 - -11, key * 3 % key != 0
															? DvrPlaylistRequestDelegateFactory$1.copyValueOf(29, "")
															: "") + mp3SampleTimecode);
												}
											}
										}
									}
								}
								// check for AAC and use the sampleRate with samplesCount to correct the timecode @ 90k
								else if (!isConfig && audioCodec == 10 && aacFrame != null)
								{
									if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate())
									{
										aacSampleRate = aacFrame.getSampleRate();
										aacSampleTimecode = Math.round(absTimecode * aacSampleRate / 1000.0);
									}
									else
									{
										long expectedTimecode = aacSampleTimecode+aacFrame.getSampleCount();
										long expectedAbsTimecode = Math.round(((double)expectedTimecode * 1000.0 / (double)aacSampleRate));
										
										int timecodeDiff = (int)Math.abs(expectedAbsTimecode-absTimecode);
										
										if (debugAACTimecodes)
										{
											int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
											String message = DvrPlaylistRequestDelegateFactory$1.copyValueOf(119 + 24, key * 4 % key != 0
													? DvrPlaylistRequestDelegateFactory$1.copyValueOf(126, "")
													: "") + timecodeDiff;
											key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
											System.out.println(message + DvrPlaylistRequestDelegateFactory$1.copyValueOf(9 * 39, key * 2 % key == 0
													? ""
													: DvrLoggingEncryptionInfoDelegate$1.substring("", 50)) + expectedAbsTimecode + "" + absTimecode + "" + aacSampleRate);
										}
										
										if (timecodeDiff <= 1)
										{
											aacSampleTimecode = expectedTimecode;
											absTimecode90 = Math.round(((double)(90000L * aacSampleTimecode)) / (double)aacSampleRate);
										}
										else
										{
											aacSampleTimecode = Math.round(absTimecode * aacSampleRate / 1000.0);
											
											if (debugAACTimecodes)
											{
												int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
												System.out.println(DvrPlaylistRequestDelegateFactory$1.copyValueOf(29 * 19, key * 5 % key != 0
														? DvrPlaylistRequestDelegateFactory$1.copyValueOf(71, "")
														: "") + aacSampleTimecode);
											}
										}
									}
								}
							
								if (passMetadata)
								{
									sendStreamMetadata(stream, absTimecode);
				
									// A new group takes its timecodes, codec info and UTC time
									// from its first packet and holds no packet of its own.
									if (audioHolder == null)
									{
										audioHolder = new DvrPacketHolder(null, 8, audioCodec, false, absTimecode, absTimecode90);
										audioHolder.setCodecInfo(audioCodecInfo);
										audioHolder.setUtcTimecode(packet.getUtcTime());
									}
									
									// Config audio holders are built but never added to the group,
									// so config audio never reaches the writer as a holder.
									DvrPacketHolder holder = new DvrPacketHolder(packet, 8, audioCodec, isConfig, absTimecode, absTimecode90);
									holder.setCodecInfo(audioCodecInfo);
									holder.setUtcTimecode(packet.getUtcTime());
									if (!isConfig)
										audioHolder.addHolder(holder, false);
										
									// A full group is handed on; a partly filled group waits in
									// audioHolder for more packets.
									if (audioHolder.getPacketCount() >= audioGroupCount)
									{
										handleHolder(audioHolder);
										audioHolder = null;
									}
								}
							}
						}
						else if (type == 18 && (lastDataTimecode < 0 || absTimecode >= lastDataTimecode))
						{
							lastDataTimecode = absTimecode;
							
							sendStreamMetadata(stream, absTimecode);
							
							if (passMetadata && !isConfig)
							{
								DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, isConfig, absTimecode, absTimecode90);
								holder.setKey(isKey);
								holder.setUtcTimecode(packet.getUtcTime());
								handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
			logger.error(DvrPlaylistRequestDelegateFactory$1.copyValueOf(17 * 25, key * 4 % key != 0
					? DvrPlaylistRequestDelegateFactory$1.copyValueOf(112, "")
					: "")+contextText()+"", e);
		}

		// More than 10 backward audio or video packets with no accepted packet of that type in
		// between resets the stream state and forces a chunk break.
		if (audioWaitCount > 10 || videoWaitCount > 10)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
			String message = DvrPlaylistRequestDelegateFactory$1.copyValueOf(717 / 125, key * 3 % key == 0
					? ""
					: DvrLoggingEncryptionInfoDelegate$1.substring("", 81)) + contextText();
			key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
			message += DvrPlaylistRequestDelegateFactory$1.copyValueOf(675 / 113, key * 5 % key != 0
					? DvrPlaylistRequestDelegateFactory$1.copyValueOf(76, "")
					: "") + audioWaitCount + "" + videoWaitCount;
			key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
			logger.warn(message + DvrPlaylistRequestDelegateFactory$1.copyValueOf(43 * 7, key * 3 % key != 0
					? DvrPlaylistRequestDelegateFactory$1.copyValueOf(124, "")
					: ""));
			
			audioWaitCount = 0;
			videoWaitCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Ignores a packet only when its type is audio, video or data and that capability is off;
	 * other types pass here but are dropped later.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
		if (type == 8)
		{
			if (!canRecordAudio())
				return true;
		}
		else if (type == 9)
		{
			if (!canRecordVideo())
				return true;
		}
		else if (type == 18)
		{
			if (!canRecordData())
				return true;
		}
		
		return false;
	}
	
	/**
	 * Sends metadata at most once per reset, preferring a metadata packet seen in the stream over
	 * the stream's metadata provider.
	 */
	private final void sendStreamMetadata(IMediaStream stream, long timecode)
	{
		if (!metadataSent)
		{
			AMFPacket metaDataPacket = null;
			
			if (this.metaDataPacket != null)
				metaDataPacket = this.metaDataPacket;
			else
				metaDataPacket = findStreamMetadata(stream, timecode);
			
			if (metaDataPacket != null)
				sendMetadata(timecode, metaDataPacket);
			
			// Set even when nothing was found, so the provider is asked at most once per reset.
			metadataSent = true;
		}
	}

	/**
	 * Returns the first packet the stream's metadata provider supplies for this start time, or
	 * null when there is no stream, no provider or no packet.
	 */
	private final AMFPacket findStreamMetadata(IMediaStream stream, long timecode)
	{
		if (stream == null)
			return null;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;
		
		List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(metaDataList, timecode);
		if (metaDataList.size() <= 0)
			return null;
		
		return metaDataList.get(0);
	}
	
	/**
	 * Applies one holder and, on a flush, replays the backlog through handleHolderInternal until
	 * it is used up or stops making progress.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			// The backlog size is passed so handleHolderInternal can stop waiting when it grows
			// past maxSaveHolderSize.
			HandlerHolderResult handlerHolderResult = handleHolderInternal(holder, savedHolders.size());
			
			// Saving happens before the flush, so a holder that is both saved and flushed is
			// replayed as the last item of the backlog.
			if (handlerHolderResult.saveHolder)
				savedHolders.add(holder);
			
			if (handlerHolderResult.flushSavedHolders)
			{
				List<DvrPacketHolder> holders = new ArrayList<DvrPacketHolder>();
				holders.addAll(savedHolders);
				savedHolders.clear();
				
				int sequentialCount = 0;
				List<DvrPacketHolder> sequentialHolders = new ArrayList<DvrPacketHolder>();
				// Limits how many replayed holders may flush again, 10 per backlog entry; a
				// backlog of 30 allows 300.
				int maxSequentialCount = holders.size() * 10;
				
				while (holders.size() > 0)
				{
					DvrPacketHolder h = holders.remove(0);
					// Replays pass a size of 0, so backlog-size conditions cannot fire during a
					// replay.
					HandlerHolderResult res = handleHolderInternal(h, 0);
					
					if (res.saveHolder)
						sequentialHolders.add(h);
					
					// A flush during replay puts the holders saved since the last flush back at
					// the front of the queue, so they are processed again under the new chunk
					// state.
					if (res.flushSavedHolders)
					{
						holders.addAll(0, sequentialHolders);
						sequentialHolders.clear();
						if (holders.size() <= 0)
							break;

						if (++sequentialCount <= maxSequentialCount)
							continue;					

						// Past the limit, the re-saved holders and everything still queued are
						// discarded, and the chunk state is logged for diagnosis.
						sequentialHolders.clear();
						WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
						int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						String message = DvrPlaylistRequestDelegateFactory$1.copyValueOf(1079 / 162, key * 2 % key != 0
								? DvrPlaylistRequestDelegateFactory$1.copyValueOf(119, "")
								: "") + contextText();
						key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						logger.warn(message + DvrPlaylistRequestDelegateFactory$1.copyValueOf(225 / 64, key * 3 % key != 0
								? DvrPlaylistRequestDelegateFactory$1.copyValueOf(4, "")
								: ""));
						
						String prefix = "";
						
						key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						prefix += DvrPlaylistRequestDelegateFactory$1.copyValueOf(-22 - 23, key * 2 % key != 0
								? DvrPlaylistRequestDelegateFactory$1.copyValueOf(119, "")
								: "") + audioEndTimecode;
						key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						prefix += DvrPlaylistRequestDelegateFactory$1.copyValueOf(1074 / 163, key * 5 % key != 0
								? DvrLoggingEncryptionInfoDelegate$1.substring("", 111)
								: "") + breakTimecode;
						key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						prefix += DvrPlaylistRequestDelegateFactory$1.copyValueOf(27 * 43, key * 4 % key == 0
								? ""
								: DvrPlaylistRequestDelegateFactory$1.copyValueOf(22, "")) + chunkStartTimecode;
						key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						prefix += DvrPlaylistRequestDelegateFactory$1.copyValueOf(63 * 53, key * 2 % key == 0
								? ""
								: DvrLoggingEncryptionInfoDelegate$1.substring("", 114)) + firstTimecode;
						key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						prefix += DvrPlaylistRequestDelegateFactory$1.copyValueOf(682 / 137, key * 3 % key != 0
								? DvrPlaylistRequestDelegateFactory$1.copyValueOf(67, "")
								: "") + breakPending;
						key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						prefix += DvrPlaylistRequestDelegateFactory$1.copyValueOf(1013 / 158, key * 3 % key != 0
								? DvrPlaylistRequestDelegateFactory$1.copyValueOf(66, "")
								: "") + chunkAudioCodecInfo;
						key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						prefix += DvrPlaylistRequestDelegateFactory$1.copyValueOf(-58 - -56, key * 4 % key == 0
								? ""
								: DvrLoggingEncryptionInfoDelegate$1.substring("", 50)) + audioCodecInfoSent;
						key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						prefix += DvrPlaylistRequestDelegateFactory$1.copyValueOf(981 / 175, key * 3 % key == 0
								? ""
								: DvrPlaylistRequestDelegateFactory$1.copyValueOf(6, "")) + chunkVideoCodecInfo;
						key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						prefix += DvrPlaylistRequestDelegateFactory$1.copyValueOf(105 + 96, key * 3 % key != 0
								? DvrLoggingEncryptionInfoDelegate$1.substring("", 108)
								: "") + videoCodecInfoSent;
						key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						prefix += DvrPlaylistRequestDelegateFactory$1.copyValueOf(23 * 63, key * 4 % key == 0
								? ""
								: DvrLoggingEncryptionInfoDelegate$1.substring("", 3)) + videoKeyCount;
						key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						prefix += DvrPlaylistRequestDelegateFactory$1.copyValueOf(507 / 144, key * 5 % key != 0
								? DvrPlaylistRequestDelegateFactory$1.copyValueOf(67, "")
								: "") + audioHolderCount;
						key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						prefix += DvrPlaylistRequestDelegateFactory$1.copyValueOf(38 + 31, key * 2 % key == 0
								? ""
								: DvrPlaylistRequestDelegateFactory$1.copyValueOf(70, "")) + audioSinceKeyCount;
						key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						prefix += DvrPlaylistRequestDelegateFactory$1.copyValueOf(-59 - -3, key * 2 % key == 0
								? ""
								: DvrLoggingEncryptionInfoDelegate$1.substring("", 26)) + audioDurationTotal;

						// The state dump is logged through the LiveStreamPacketizerCupertino
						// logger rather than this class's.
						WMSLogger packetizerLogger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
						key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						message = DvrPlaylistRequestDelegateFactory$1.copyValueOf(-21 - -52, key * 2 % key != 0
								? DvrLoggingEncryptionInfoDelegate$1.substring("", 92)
								: "") + contextText();
						key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						packetizerLogger.warn(message + DvrPlaylistRequestDelegateFactory$1.copyValueOf(72 + 19, key * 5 % key != 0
								? DvrPlaylistRequestDelegateFactory$1.copyValueOf(80, "")
								: "") + prefix);

						if (debugTossedHolders)
						{
							WMSLogger debugLogger = WMSLoggerFactory.getLogger(logClass);
							key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
							message = DvrPlaylistRequestDelegateFactory$1.copyValueOf(46 - 6, key * 3 % key == 0
									? ""
									: DvrLoggingEncryptionInfoDelegate$1.substring("", 14)) + contextText();
							key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
							debugLogger.warn(message + DvrPlaylistRequestDelegateFactory$1.copyValueOf(8 + 16, key * 2 % key == 0
									? ""
									: DvrPlaylistRequestDelegateFactory$1.copyValueOf(6, "")));
							DvrDebugUtils.logPacketHolder(debugLogger, Level.WARN, "", h);
							key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
							debugLogger.warn(DvrPlaylistRequestDelegateFactory$1.copyValueOf(43 * 23, key * 2 % key == 0
									? ""
									: DvrLoggingEncryptionInfoDelegate$1.substring("", 24)));
							for(DvrPacketHolder th : savedHolders)
								DvrDebugUtils.logPacketHolder(debugLogger, Level.WARN, "", th);
						}
						break;
					}
				}
				
				// Holders the replay asked to keep become the new backlog.
				savedHolders.addAll(sequentialHolders);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
			logger.error(DvrPlaylistRequestDelegateFactory$1.copyValueOf(-16 - 20, key * 5 % key != 0
					? DvrPlaylistRequestDelegateFactory$1.copyValueOf(7, "")
					: "")+contextText()+"", e);
		}
	}

	/**
	 * Only FLV video codec id 7 (AVC) is accepted for chunking.
	 */
	public boolean isValidVideoCodec(int videoCodec)
	{
		if(videoCodec == 7)
			return true;

		return false;
	}

	/**
	 * Only FLV sound formats 10 (AAC) and 2 (MP3) are accepted; codec id 1, although parsed above,
	 * fails this check.
	 */
	public boolean isValidAudioCodec(int audioCodec)
	{
		if(audioCodec == 10 || audioCodec == 2)
			return true;

		return false;
	}
	
	/**
	 * Decides one holder's fate: its flags tell handleHolder whether to hold it back and whether
	 * to replay the backlog, and holders not held back are written to the writer here. Boundaries
	 * are recorded as pending and acted on by the next holder. Returns null if a
	 * DvrPacketHandler$Exception is raised.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int savedHoldersSize)
	{
		try
		{
			HandlerHolderResult handlerHolderResult = new HandlerHolderResult();
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			
			long timecode = holder.getPacketTimecode();
			long utcTimecode = holder.getUtcTimecode();
			// timecode90 starts from the same packet timecode as timecode and, with
			// chunkBreakOnPTS set, adds the video composition offset, so it follows presentation
			// time while timecode follows decode time.
			long timecode90 = holder.getPacketTimecode();
			int type = holder.getType();
			int codec = holder.getCodec();
			long ptsOffset = 0;
			
			AMFPacket amfPacket = holder.getPacket();
			if (type == 9 && amfPacket != null)  
			{
				ptsOffset = FLVUtils.getPtsOffSetFromDts(holder.getPacket());
			}
			
			if(chunkBreakOnPTS)
			{
				timecode90 = timecode90 + ptsOffset;
			}
			// End of the holder, used for audio duration and the audio-only backward test.
			long timecodeEnd = timecode + holder.getDuration();
	
			// Before chunking starts every holder is saved, and the method always returns from
			// this block.
			if(!chunkStarted)
			{
				boolean startChunk = false;
				if(type == 18)
				{
					handlerHolderResult.saveHolder = true;
					startChunk = true;
				}
				else 
				{
					if(firstHolderTimecode == -1)
						firstHolderTimecode = timecode;
	
					// Chunking starts once the codec id of every enabled track is known, with
					// audio and video each checked only when it can be recorded.
					if ((canRecordAudio()&&canRecordVideo()&&videoCodecId != -1 && audioCodecId != -1) || 
						(canRecordAudio()&&!canRecordVideo()&&audioCodecId != -1) ||
						(!canRecordAudio()&&canRecordVideo()&&videoCodecId != -1))
					{
						chunkStarted = true;
						handlerHolderResult.saveHolder = true;
						handlerHolderResult.flushSavedHolders = true;
						startChunk = true;
					}
					else if (savedHoldersSize > maxSaveHolderSize || (timecode - firstHolderTimecode) > waitForCodecTime)
					{
						// stop waiting for codec info once waitForCodecTime has passed or maxSaveHolderSize is exceeded
						chunkStarted = true;
						handlerHolderResult.saveHolder = true;
						handlerHolderResult.flushSavedHolders = true;
						startChunk = true;
					}
					else
					{
						handlerHolderResult.saveHolder = true;
						startChunk = true;
					}
				}
	
				// Every branch above sets startChunk, so this return always happens; on start, the
				// flush replays the backlog with chunkStarted now true.
				if (startChunk) 
				{
					if(chunkStarted)
					{
						// Audio-only formats are picked when video is unknown or the writer cannot
						// record it: 2 for MP3, 3 for AAC, 4 for codec id 1; otherwise the format
						// stays as it is.
						if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
							chunkFormat = 2;
						else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
							chunkFormat = 3;
						else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
							chunkFormat = 4;
					}
					return handlerHolderResult;
				}
			}
	
			// Holders with an unaccepted codec come back with neither flag set, so they are
			// neither saved nor written.
			if(type == 8)
			{
				if (!isValidAudioCodec(codec))
					return handlerHolderResult;
			}
			else if (type == 9)
			{
				if (!isValidVideoCodec(codec))
					return handlerHolderResult;

				// In format 2 all video is dropped, with a warning for each holder.
				if(chunkFormat == 2)
				{
					int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
					String format = DvrPlaylistRequestDelegateFactory$1.copyValueOf(-38 - 26, key * 2 % key != 0
							? DvrPlaylistRequestDelegateFactory$1.copyValueOf(40, "")
							: "");
					key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
					logger.warn(String.format(format, DvrPlaylistRequestDelegateFactory$1.copyValueOf(692 / 212, key * 5 % key == 0
							? ""
							: DvrLoggingEncryptionInfoDelegate$1.substring("", 64)),contextText()));
					return handlerHolderResult;
				}
			}
	
			// A boundary set by an earlier holder is processed now, so this holder becomes the
			// first of the new chunk.
			if(endChunkPending || chunkBoundaryPending)
			{
				if (debug)
				{
					int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
					String format = DvrPlaylistRequestDelegateFactory$1.copyValueOf(46 - 58, key * 5 % key == 0
							? ""
							: DvrPlaylistRequestDelegateFactory$1.copyValueOf(96, ""));
					key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
					logger.info(String.format(format, DvrPlaylistRequestDelegateFactory$1.copyValueOf(19 * 7, key * 3 % key == 0
							? ""
							: DvrLoggingEncryptionInfoDelegate$1.substring("", 95)),contextText(),timecode,lastAudioPacketTimecode));
				}
				// The old chunk is closed with this holder's timecode and the end time of its last
				// audio.
				if(endChunkPending)
					endChunk(timecode, audioEndTimecode);
	
				// Per-chunk state is cleared, including codec info, so the writer receives codec
				// info again for the new chunk.
				lastAudioPacketTimecode = -1;
				audioEndTimecode = -1;
				breakTimecode = -1;
				chunkStartTimecode = -1;
				firstTimecode = -1;
				firstUtcTimecode = -1;
				breakPending = false;
				
				chunkAudioCodecInfo = null;
				audioCodecInfoSent = false;
				
				chunkVideoCodecInfo = null;
				videoCodecInfoSent = false;
				
				videoKeyCount = 0;
				audioHolderCount = 0;
				audioSinceKeyCount = 0;
				audioDurationTotal = 0;
	
				chunkBoundaryPending = false;
				endChunkPending = false;
			}
			
			if(chunkStartTimecode == -1)
				chunkStartTimecode = timecode90;
			
			// With a valid video codec, audio before the first video holder does not set
			// firstTimecode, so the duration tests measure from video.
			if(firstTimecode == -1)
			{
				if(isValidVideoCodec(videoCodecId))
				{
					if(type == 9)
					{
						firstTimecode = timecode90;
					}
				}
				else
				{
					firstTimecode = timecode90;
				}
			}
			
			if(firstUtcTimecode == -1)
			{
				firstUtcTimecode = utcTimecode;
			}
			
			boolean sendChunk = false;
			
			// With both audio and video valid, a key frame only requests a break, and the chunk
			// ends when audio reaches the break time, keeping audio up to the key frame in the old
			// chunk.
			if(isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
			{
				boolean audioOnly = false;
				if(type == 9)
				{
					// Video arriving resets the count used to detect audio running on without
					// video.
					audioSinceKeyCount = 0;
					// While a break is pending, video is held back for the next chunk; another key
					// frame sets audioOnly, which forces the pending break out at once.
					if (breakPending) 
					{
						handlerHolderResult.saveHolder = true;
						audioOnly = holder.isKey();
					}	
					else if(holder.isKey())
					{
						boolean forceVideoBreak = false;
						MediaCodecInfoVideo vci = (MediaCodecInfoVideo)holder.getCodecInfo();
						if(vci != null)
						{
							// A key frame whose codec info differs from the chunk's forces a
							// break; the first one seen in a chunk becomes the reference.
							if(chunkVideoCodecInfo != null)
							{
								if(!chunkVideoCodecInfo.equals(vci))
								{
									forceVideoBreak = true;
								}
							}
							if(chunkVideoCodecInfo == null)
								chunkVideoCodecInfo = vci;
						}
						
						if (streamReset)
						{
							forceVideoBreak = true;
							streamReset = false;
						}
						
						videoKeyCount++;
						
						if(chunkBreakOnPTSManifest && chunkBreakOnPTS){
							// videoKeyCount > 1 keeps the first key frame of a chunk from breaking
							// it. Example: firstTimecode 0 and a second key frame at 1500 gives
							// 1500 >= 1500, so a break is requested at 1500.
							if(videoKeyCount > 1 && (forceVideoBreak || videoKeyCount > maxChunkKeyCount || timecode90 < firstTimecode || (timecode90 - (firstTimecode)) >= chunkDurationMinimum))
							{
								breakTimecode = timecode90;
								breakPending = true;
								handlerHolderResult.saveHolder = true;
							}
						} else{
							// The decode-time variant records the break at decode time and tests
							// going backwards against chunkStartTimecode, while the elapsed-time
							// test still uses timecode90.
							if(videoKeyCount > 1 && (forceVideoBreak || videoKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || (timecode90 - (firstTimecode)) >= chunkDurationMinimum))
							{
								breakTimecode = timecode;
								breakPending = true;
								handlerHolderResult.saveHolder = true;
							}
						}
					}
				}
				else if (type == 8)
				{
					// Duration is the gap between the end of the previous audio holder and the end
					// of this one, and the first audio holder of a chunk adds 0.
					audioSinceKeyCount++;
					long duration = 0;
					
					if (audioEndTimecode >= 0)
						duration = timecodeEnd - audioEndTimecode;
					// A negative gap, from overlapping or reordered audio, is replaced by a fixed
					// 47.
					if(duration < 0)
						duration = 47L;
					audioDurationTotal += duration;
	
					if (chunkAudioCodecInfo == null) {
						chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
					}
	
					audioEndTimecode = timecodeEnd;
					lastAudioPacketTimecode = timecode;
					
					audioHolderCount++;
				}
				// Ends the chunk after 100 or more audio holders without video once they total
				// chunkTargetDuration, or when a pending break is passed by audio, the backlog is
				// too large, or a second key frame came. Example: break at 4000 and audio ending
				// at 4054 sends the chunk.
				if((audioSinceKeyCount >= 100 && audioDurationTotal >= chunkTargetDuration) || (breakPending && (audioEndTimecode > breakTimecode || savedHoldersSize > maxSaveHolderSize || audioOnly)))
				{
					sendChunk = true;
					handlerHolderResult.flushSavedHolders = true;
					// The audio holder that triggers the send is held back so it starts the next
					// chunk; held video is replayed with it.
					if (type == 8)
						handlerHolderResult.saveHolder = true;
				}
			}
			else if(isValidVideoCodec(videoCodecId))
			{
				if(holder.isKey())
				{
					boolean forceVideoBreak = false;
					MediaCodecInfoVideo vci = (MediaCodecInfoVideo)holder.getCodecInfo();
					if(vci != null)
					{
						if(chunkVideoCodecInfo != null)
						{
							if(!chunkVideoCodecInfo.equals(vci))
							{
								forceVideoBreak = true;
							}
						}
						if(chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = vci;
					}
			
					if (streamReset)
					{
						forceVideoBreak = true;
						streamReset = false;
					}
					
					videoKeyCount++;
			
					if(chunkBreakOnPTSManifest && chunkBreakOnPTS){
						if(forceVideoBreak || savedHoldersSize > maxSaveHolderSize || videoKeyCount > maxChunkKeyCount || timecode90 < firstTimecode || (timecode90 - (firstTimecode)) >= chunkDurationMinimum)
						{
							breakTimecode = timecode90;
							breakPending = true;
							
							sendChunk = true;
							handlerHolderResult.flushSavedHolders = true;
							handlerHolderResult.saveHolder = true;
						}
					} else{
						if(forceVideoBreak || savedHoldersSize > maxSaveHolderSize || videoKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || (timecode90 - (firstTimecode)) >= chunkDurationMinimum)
						{
							breakTimecode = timecode;
							breakPending = true;
			
							sendChunk = true;
							handlerHolderResult.flushSavedHolders = true;
							handlerHolderResult.saveHolder = true;
						}
					}
				}
			}
			else
			{
				boolean forceAudioBreak = false;
				if (streamReset)
				{
					forceAudioBreak = true;
					streamReset = false;
				}
				audioHolderCount++;
				// Example: chunkStartTimecode 10000 and a holder at 12001 gives 2001 > 2000, so
				// this holder is held back and begins the next chunk.
				if(forceAudioBreak || savedHoldersSize > maxSaveHolderSize || audioHolderCount > maxChunkAudioCount || timecodeEnd < chunkStartTimecode || (isChunkTimedOut(timecode)))
				{
					sendChunk = true;
					handlerHolderResult.flushSavedHolders = true;
					handlerHolderResult.saveHolder = true;
				}
			}
	
			// Holders not held back are written now.
			if (!handlerHolderResult.saveHolder)
			{
				// The writer's chunk is started by the first holder actually written, using the
				// chunk's start time and first UTC time.
				if(chunkMetadataSent == false)
				{
					if(debug)
					{
						int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						String message = DvrPlaylistRequestDelegateFactory$1.copyValueOf(-55 - -27, key * 3 % key == 0
								? ""
								: DvrPlaylistRequestDelegateFactory$1.copyValueOf(12, "")) + contextText();
						key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						message += DvrPlaylistRequestDelegateFactory$1.copyValueOf(1024 / 159, key * 5 % key != 0
								? DvrPlaylistRequestDelegateFactory$1.copyValueOf(105, "")
								: "") + chunkStartTimecode;
						key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
						logger.info(message + DvrPlaylistRequestDelegateFactory$1.copyValueOf(1111 / 186, key * 4 % key != 0
								? DvrPlaylistRequestDelegateFactory$1.copyValueOf(21, "")
								: "") + firstUtcTimecode);
					}
					startChunk(chunkStartTimecode, firstUtcTimecode);
					chunkMetadataSent = true;
				}
				
				if (holder.getType() == 8 && chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
	
				// Codec info is given to the writer at most once per chunk, before that chunk's
				// first written holder.
				if (chunkAudioCodecInfo != null && audioCodecInfoSent == false)
				{
					chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
					audioCodecInfoSent = true;
				}
				
				if (chunkVideoCodecInfo != null && videoCodecInfoSent == false)
				{
					chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
					videoCodecInfoSent = true;
				}
					
				// The writer's own capabilities can still drop a holder of a type this handler
				// accepts.
				boolean writePacketToChunk = true;
	
				// determine if we can write the packet to the writer based on the capabilities
				switch(holder.getType())
				{
				case 8:
					if (!chunkWriter.canRecordAudio())
						writePacketToChunk = false;
					break;
				case 9:
					if (!chunkWriter.canRecordVideo())
						writePacketToChunk = false;
					break;
				case 18:
					if (!chunkWriter.canRecordData())
						writePacketToChunk = false;
					break;
				}
				
				if (writePacketToChunk)
					addHolderToChunk(holder);
			}
	
			if (sendChunk)
			{
				// The chunk is marked for closing only if it was started with the writer; the
				// boundary itself is always marked.
				if(chunkMetadataSent == true)
				{
					endChunkPending = true;
					chunkMetadataSent = false;
				}
				
				chunkBoundaryPending = true;
			}
			return handlerHolderResult;
		}
		catch (DvrPacketHandler$Exception e) {}
		return null;
	}
	
	/**
	 * True only when the holder starts more than chunkTargetDuration after chunkStartTimecode;
	 * exactly equal does not time out.
	 */
	private final boolean isChunkTimedOut(long timecode)
	{
		if(timecode - chunkStartTimecode > chunkTargetDuration)
			return true;
		return false;
	}
	
	/**
	 * Marks metadata as sent and hands the packet to the writer with the given timecode; a null
	 * packet does nothing.
	 */
	private final void sendMetadata(long timecode, AMFPacket amfPacket)	
	{
		if (amfPacket != null) {
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, amfPacket);
		}
	}

	/**
	 * Falls back to the first codec seen in packets when the publish codec id is unknown.
	 */
	private final void startChunk(long timecode, long utcTimecode)
	{
		int audioCodec = this.audioCodecId;
		if (audioCodec == -1)
			audioCodec = lastAudioCodec;
		
		int videoCodec = this.videoCodecId;
		if (videoCodec == -1)
			videoCodec = lastVideoCodec;

		chunkWriter.startChunk(chunkFormat, videoCodec, audioCodec, timecode, utcTimecode);
	}
	
	/**
	 * A DvrPacketHandler$Exception from the writer is swallowed, so the handler carries on with
	 * the next chunk.
	 */
	private final void endChunk(long timecode, long endTimecode)
	{
		try
		{
			chunkWriter.endChunk(timecode, endTimecode);
		}
		catch (DvrPacketHandler$Exception e)
		{
		}
	}
	
	/**
	 * A DvrPacketHandler$Exception from the writer is swallowed, leaving that holder unwritten.
	 */
	private final void addHolderToChunk(DvrPacketHolder holder)
	{
		try
		{
			chunkWriter.addToChunk(holder);
		}
		catch (DvrPacketHandler$Exception e)
		{
		}
	}

    public int getAudioGroupCount()
    {
		return audioGroupCount;
	}

    /**
     * With a value of 1 each audio packet is handed on by itself.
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
     * Milliseconds, measured between holder timecodes rather than wall-clock time.
     */
    public void setWaitForCodecTime(int waitForCodecTime)
    {
		this.waitForCodecTime = waitForCodecTime;
	}

    public int getChunkDurationMinimum()
    {
		return chunkDurationMinimum;
	}

    /**
     * Compared with each non-config packet's own timecode value.
     */
    public void setPacketDurationMaximum(int packetDurationMaximum)
    {
		this.packetDurationMaximum = packetDurationMaximum;
	}
    
    public int getPacketDurationMaximum()
    {
		return packetDurationMaximum;
	}
    
    /**
     * Milliseconds from firstTimecode before a key frame may break a chunk.
     */
    public void setChunkDurationMinimum(int chunkDurationMinimum)
    {
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

    public int getChunkTargetDuration()
    {
		return chunkTargetDuration;
	}

    /**
     * Used both for the audio duration test with video and for the time-out test without video.
     */
    public void setChunkTargetDuration(int chunkTargetDuration)
    {
		this.chunkTargetDuration = chunkTargetDuration;
	}
	
	/**
	 * Must be set before packets arrive, as metadata, chunk start and holder writing use it
	 * without a null check.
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
    
    /**
     * For debug only
     */
    public boolean isDebugRawPackets()
    {
		return debugRawPackets;
	}

    /**
     * For debug only
     */
    public void setDebugRawPackets(boolean debugRawPackets, int rawPacketLimit)
    {
		// A rawPacketLimit of 0 removes the cap on logged packets.
		this.debugRawPackets = debugRawPackets;
		this.rawPacketLimit = rawPacketLimit;
	}

    /**
     * For debug only
     */
    public boolean isDebugTossedHolders()
    {
		return debugTossedHolders;
	}

    /**
     * For debug only
     */
    public void setDebugTossedHolders(boolean debugTossedHolders)
    {
		this.debugTossedHolders = debugTossedHolders;
	}
    
    public int getMaxSaveHolderSize()
    {
		return maxSaveHolderSize;
	}

    /**
     * Also bounds the backlog checks that force pending breaks.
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

    /**
     * A break is forced once the key frame count in a chunk exceeds this.
     */
    public void setMaxChunkKeyCount(int maxChunkKeyCount)
    {
		this.maxChunkKeyCount = maxChunkKeyCount;
	}
    
    public boolean canRecordAudio()
    {
		return recordAudio;
	}

    public boolean canRecordVideo()
    {
		return recordVideo;
	}

    public boolean canRecordData()
    {
		return recordData;
	}
    
    public int getPacketSortTime()
    {
		return packetSortTime;
	}

    /**
     * Zero or less makes handlePacket bypass the sorter.
     */
    public void setPacketSortTime(int packetSortTime)
    {
		this.packetSortTime = packetSortTime;
	}

    /**
     * Takes effect the next time a sorter is created, at reset or when none exists.
     */
    public void setPacketSorterClass(String packetSorterClass)
    {
		this.packetSorterClass = packetSorterClass;
	}

    public boolean isChunkBreakOnPTS()
    {
		return chunkBreakOnPTS;
	}

    /**
     * Changes how timecode90 is formed in handleHolderInternal.
     */
    public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
    {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

    /**
     * Takes effect only while chunkBreakOnPTS is also true.
     */
    public void setChunkBreakOnPTSManifest(boolean chunkBreakOnPTSManifest)
    {
		this.chunkBreakOnPTSManifest = chunkBreakOnPTSManifest;
	}

	public int getMaxChunkAudioCount()
	{
		return maxChunkAudioCount;
	}

	/**
	 * Used only when there is no valid video codec.
	 */
	public void setMaxChunkAudioCount(int maxChunkAudioCount)
	{
		this.maxChunkAudioCount = maxChunkAudioCount;
	}
	
	/**
	 * Joins application name, application instance name and stream name; any exception while
	 * walking the stream's objects yields an empty string.
	 */
	private final String buildContextString(IMediaStream stream)
	{
		String ret = emptyString;
		try
		{
			ret = stream.getStreams().getAppInstance().getApplication().getName() + ""+stream.getStreams().getAppInstance().getName() + ""+stream.getName();
		}
		catch (Exception e)
		{
		}
		return ret;
	}
	
	/**
	 * Overrides the prefix until the next startStream or resetStream given a non-null stream.
	 */
	public void setContextString(String contextString)
	{
		this.contextString = contextString;
	}

	/**
	 * Never returns null, so log concatenation stays safe after setContextString(null).
	 */
	private final String contextText()
	{
		return contextString!=null?contextString:emptyString;
	}
	
	/**
	 * saveHolder tells handleHolder to hold the holder back instead of it having been written;
	 * flushSavedHolders tells it to replay the backlog.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushSavedHolders = false;
		
		/**
		 * Renders both flags for logging.
		 */
		@Override
		public String toString()
		{
			int key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
			String text = DvrPlaylistRequestDelegateFactory$1.copyValueOf(73 + 45, key * 3 % key == 0
					? ""
					: DvrLoggingEncryptionInfoDelegate$1.substring("", 5)) + saveHolder;
			key = DvrPlaylistRequestDelegateFactory$1.copyValueOf();
			return text + DvrPlaylistRequestDelegateFactory$1.copyValueOf(53 * 39, key * 3 % key == 0
					? ""
					: DvrLoggingEncryptionInfoDelegate$1.substring("", 3)) + flushSavedHolders;
		}
	}
}
