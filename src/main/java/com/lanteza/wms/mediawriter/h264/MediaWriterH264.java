/*
 * Writes a stream's FLV-style audio, video and data packets into an MP4/QuickTime file, one batch
 * per writePackets call. The first batches that carry packets of each kind configure that kind's
 * track on the shared QTWriterContext: AAC, MP3 and Speex for audio, codec ids 7 and 12 for video.
 * Packets are then interleaved, rebased to the first written timecode and added to their tracks.
 * For a new file, an existing output is deleted, versioned or reloaded for appending. On the final
 * batch the context is flushed, the moov atom is written, the temporary file is removed and the
 * application is notified.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaWriterH264 implements IMediaWriter {
	public static final boolean DEFAULT_RECORDONMETADATA = false;
	public static final boolean DEFAULT_RECORDDATA = true;
	
	private IMediaStream stream = null;
	private MediaWriterItem writerItem = null;
	
	/**
	 * Holds entries added by putMetaData; setExtraMetadata replaces the whole map, so later puts
	 * go into the replacement.
	 */
	private Map extraMetadata = new HashMap();
	
	/**
	 * When true, an existing output that is not being appended to is renamed through
	 * FileUtils.versionFile instead of deleted.
	 */
	private boolean versionFile = false;
	
	/**
	 * Each flag stays true until a batch containing packets of that kind has configured its track,
	 * so a codec change later in the stream is not picked up.
	 */
	private boolean pendingAudioConfig = true;
	private boolean pendingVideoConfig = true;
	private boolean pendingDataConfig = true;

	/**
	 * The audio and video flags force the first packet of each track to timecode 0; the data flag
	 * writes the timecode coordinate info sample once, before the first data packet.
	 */
	private boolean firstAudioPending = true;
	private boolean firstVideoPending = true;
	private boolean firstDataPending = true;
	
	/**
	 * Read from the FLV tag byte of the first packet in the configuring batch; -1 until then.
	 */
	private int audioCodecId = -1;
	private int videoCodecId = -1;
	
	/**
	 * Bytes of FLV tag header skipped before each payload is handed to its track: 5 for video
	 * codecs 7 and 12 (tag byte, packet type, 3-byte composition time), 2 for AAC, and 1 for the
	 * other audio codecs.
	 */
	private int videoHeaderLength = 1;
	private int audioHeaderLength = 1;
	
	private int unusedCount = 1;
	
	/**
	 * Owns the audio, video and data tracks and the output paths, and is what the QTWriterUtils
	 * calls read and update.
	 */
	private QTWriterContext context = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	
	/**
	 * Passed to FLVUtils.interleavePackets on every batch so interleaving state carries over
	 * between calls.
	 */
	private long interleaveState[]= new long[3];
	
	private boolean warnUnknownAudio = true;
	private boolean warnUnknownVideo = true;
	
	/**
	 * waitForVideoKeyFrame drops video until the first key frame. The audio and data flags drop
	 * their packets and are cleared only when that key frame arrives, so they release only while
	 * waitForVideoKeyFrame is also on.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean audioWaitForVideoKeyFrame = false;
	private boolean dataWaitForVideoKeyFrame = false;
	private boolean videoKeyFrameSeen = false;
	/**
	 * Absolute timecode of the first packet written, whatever its type, subtracted from every
	 * later packet; timecodeBaseSet keeps it from being reset.
	 */
	private long timecodeBase = 0;
	private boolean timecodeBaseSet = false;
	
	private double unusedRatio = 0;
	
	/**
	 * Largest rebased timecode written so far, in milliseconds, across all tracks.
	 */
	private long duration = 0;
	
	private boolean debugLogging = false;
	
	/**
	 * Milliseconds already present in the file when appending; added to cue point timecodes so
	 * they refer to the whole file.
	 */
	private long appendDuration = 0;
	
	private boolean recordData = DEFAULT_RECORDDATA;
	private boolean recordOnMetaData = DEFAULT_RECORDONMETADATA;

	protected boolean notifyWriteComplete = true;	// only notify 1x per instance

	/**
	 * True means the stream properties have not been read yet; they are read once, on the first
	 * writePacketsInternal call.
	 */
	private boolean propertiesLoaded = true;
	
	/**
	 * State for recomputing audio timecodes from sample counts. The sample rate and frequency
	 * fields hold -1 until the first packet, and a change of rate reseeds the running totals.
	 */
	private boolean useCalculatedAudioTimecodes = true;
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	private long audioSampleTotal = -1;
	private int mp3Frequency = -1;
	private long mp3SampleTotal = -1;
	
	private boolean debugAacTimecodes = false;
	private boolean debugMp3Timecodes = false;
	
	public MediaWriterH264()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.indexOf(5, ""));
	}

	public void setMediaWriterItem(MediaWriterItem writerItem)
	{
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(null).info(JSON.concat("", 285) + clientIdForLog() + JSON.concat("", 3) + writerItem);
		}

		this.writerItem = writerItem;
	}

	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.indexOf(609, "") + clientIdForLog() + Base64.indexOf(435, "") + stream);
	}

	/**
	 * Delegates the whole write, then clears every list, so the caller's buffers are released
	 * after each batch; only extraPackets may be null.
	 */
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraPackets, boolean isNewFile, boolean isFinal)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.indexOf(67, "") + clientIdForLog() + Base64.indexOf(1219, "") + isNewFile + Base64.indexOf(3, "") + isNewFile);
		
		writePacketsInternal(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, extraPackets, isNewFile, isFinal);

		// release packets & timecodes
		audioPackets.clear();
		videoPackets.clear();
		dataPackets.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		
		if (extraPackets != null)
			extraPackets.clear();
	}

	/**
	 * Falls back to a fixed placeholder when there is no stream or the stream has no client.
	 */
	private final String clientIdForLog()
	{
		String clientId = Base64.indexOf(6, "");
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				clientId = client.getClientId()+"";
		}
		
		return clientId;
	}
	
	/**
	 * Runs in four stages: prepare the output on a new file, configure any still-pending tracks
	 * from this batch, write the interleaved packets, and finish the file on the final batch. Both
	 * files are reopened on every call and closed before returning.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List extraPackets, boolean isNewFile, boolean isFinal)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.concat("", 4) + clientIdForLog() + Base64.indexOf(4, "") + isNewFile + JSON.concat("", 663) + isNewFile + JSON.concat("", 20) + this.stream.isAppend());
		
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.indexOf(-59, "") + isNewFile + JSON.concat("", 1155) + isFinal + Base64.indexOf(-59, "") + audioPackets.size() + Base64.indexOf(1161, "") + videoPackets.size() + Base64.indexOf(-64, "") + dataPackets.size());
		
		File streamFileForWrite = this.stream.getStreamFileForWrite();
		// The temporary file sits beside the output, named as the output path plus a fixed suffix,
		// and is registered on the context for each batch.
		File tmpFile = new File(streamFileForWrite.getAbsolutePath()+JSON.concat("", 5));
		
		// Current field values serve as defaults, so values set through the setters before the
		// first write survive when a property is absent.
		if (this.propertiesLoaded)
		{
			if (this.stream != null)
			{
				WMSProperties props = this.stream.getProperties();
				this.recordData = props.getPropertyBoolean(Base64.indexOf(6, ""), this.recordData);
				this.recordOnMetaData = props.getPropertyBoolean(Base64.indexOf(4, ""), this.recordOnMetaData);
			}
			this.propertiesLoaded = false;
		}

		boolean isContinuingAttempt = false;
		if (isNewFile)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.concat("", -32) + streamFileForWrite.getAbsolutePath() + Base64.indexOf(4, "") + tmpFile.getAbsolutePath());
		
			// if versionFile is true, then we need to keep the new file
			boolean keepFile = versionFile;
			// if streamFileForWrite file exists we will need to reprocess the tmp file and rewrite the moov
			isContinuingAttempt = stream.isAppend();
			notifyWriteComplete = true;
	
			context.setOutPath(streamFileForWrite.getAbsolutePath());
			// A temporary file left from an earlier run is discarded before a new file starts.
			if (tmpFile.exists())
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(Base64.indexOf(103, "") + clientIdForLog() + Base64.indexOf(1, ""));
				
				try
				{
					tmpFile.delete();
				}
				catch (Exception e) {}
			}
			
			if (streamFileForWrite.exists())
			{
				if (isContinuingAttempt)
				{
					WowzaRandomAccessFile wowzaFileOut = null;
					WowzaRandomAccessFile wowzaTmpFileOut = null;
					try {wowzaFileOut = new WowzaRandomAccessFile(streamFileForWrite, Base64.indexOf(759, ""));}
					catch (Exception e) {wowzaFileOut = null;}
					if (wowzaFileOut != null)
					{
						try {wowzaTmpFileOut = new WowzaRandomAccessFile(tmpFile, Base64.indexOf(87, ""));}
						catch (Exception e) {wowzaTmpFileOut = null;}
						if (wowzaTmpFileOut != null)
						{
							// If the existing file cannot be loaded for appending, writing starts
							// over and the old file is kept as a versioned copy rather than
							// deleted.
							if (!QTWriterUtils.loadForAppend(wowzaFileOut, wowzaTmpFileOut, context))
							{
								// update flags so that we start over
								isContinuingAttempt = false;
								keepFile = true;
							}
							
							// Taken from the context after every load attempt, including a failed
							// one.
							appendDuration = context.getAppendDurationMillis();
						}
					}
					
					try { if (wowzaTmpFileOut != null) wowzaTmpFileOut.close(); } catch (Exception e) {}
					wowzaTmpFileOut = null;
					try { if (wowzaFileOut != null) wowzaFileOut.close(); } catch (Exception e) {}
					wowzaFileOut = null;
				}
				
				// Here the existing output is not reused: it is either versioned or deleted, and
				// the file header is written later in this call.
				if (!isContinuingAttempt)
				{
					if (keepFile)
						FileUtils.versionFile(streamFileForWrite);
					else
					{
						// Remove the existing OUT file
						try
						{
							streamFileForWrite.delete();
						}
						catch (Exception e) {}
					}
				}
				
			}
			else
				isContinuingAttempt = false;
		}

		// Scans the batch for an AAC sequence header (codec 10 with second byte 0) and wraps it as
		// a packet at timecode 0 for the AAC configuration. The codec itself comes from the high
		// nibble of the first packet's tag byte. For tag byte 0xAF, get(0) yields -81; -81 >> 4 is
		// -6, and -6 & 0x0F is 10, which selects AAC.
		if (pendingAudioConfig)
		{
			if (audioPackets.size() > 0)
			{
				ByteBuffer tmp;
				AMFPacket aacSeqHdr = null;
				int imax = audioPackets.size();
				for (int i = 0; i < imax; i++)
				{
					tmp = audioPackets.get(i);

					// A packet shorter than 2 bytes cannot carry both the tag byte and the packet
					// type.
					if (tmp.limit() < 2)
						continue;
					
					byte b0 = tmp.get(0);
					byte b1 = tmp.get(1);
					
					boolean isAacSeqHdr = FLVUtils.getAudioCodec(b0) == 10 && (b1 == 0);
					if (isAacSeqHdr)
					{
						aacSeqHdr = new AMFPacket();
						aacSeqHdr.setType(IVHost.CONTENTTYPE_AUDIO);
						aacSeqHdr.setTimecode(0);
						aacSeqHdr.setAbsTimecode(0);
						aacSeqHdr.setDataBuffer(tmp);
						break;
					}
				}
				
				// Assumes the timecode list runs parallel to the packet list.
				long timecode = audioTimecodes.get(0);
				ByteBuffer firstAudioPacket = audioPackets.get(0);
				if (firstAudioPacket.limit() > 0)
				{
					int audioHeaderByte = firstAudioPacket.get(0);
					audioCodecId = (audioHeaderByte >> 4) & 0x0F;
					String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodecId);
					
					WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.indexOf(24, "") + timecode + JSON.concat("", 68) + Integer.toHexString(audioCodecId) + JSON.concat("", 615) + audioCodecName + JSON.concat("", 1025) + audioHeaderLength);

					if (audioCodecId == 10)
					{
						audioHeaderLength = 2;	// AAC has 2 byte header
						if (audioTrack == null)
							audioTrack = context.getAudioTrack();
						
						QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, timecode, aacSeqHdr);
					}
					else if (audioCodecId == 2)
					{
						// Passes the buffer's whole backing array, so the buffer must be
						// array-backed.
						byte[] tmpBytes = audioPackets.get(0).array();
						if (audioTrack == null)
							audioTrack = context.getAudioTrack();
							
						QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(tmpBytes, audioTrack);
					}
					else if (audioCodecId == 11)
					{
						byte[] tmpBytes = audioPackets.get(0).array();
						if (audioTrack == null)
							audioTrack = context.getAudioTrack();
							
						QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(tmpBytes, audioTrack);
					}
					else if (warnUnknownAudio)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.indexOf(4, "") + audioCodecName);
						warnUnknownAudio = false;
					}
					
					// Cleared even for an unsupported codec, so the warning is given once and
					// configuration is not retried.
					pendingAudioConfig = false;
				}
			}
		}

		// Same approach for video, but the codec is the low nibble of the tag byte: 0x17 gives 7,
		// and its high nibble 1 marks a key frame. The decoder configuration record (type 7 or 12
		// with second byte 0) is handed to the H.264 or H.265 extractor.
		if (pendingVideoConfig)
		{
			if (videoPackets.size() > 0)
			{
				AMFPacket avcRec = null;
				ByteBuffer tmp;
				int imax = videoPackets.size();
				for (int i = 0; i < imax; i++)
				{
					tmp = videoPackets.get(i);

					if (tmp.limit() < 2)
						continue;
					
					byte b0 = tmp.get(0);
					byte b1 = tmp.get(1);
					
					int videoCodecId = FLVUtils.getVideoCodec(b0);
					boolean isAvcRec = (videoCodecId == 7 || videoCodecId == 12) && (b1 == 0);
					if (isAvcRec)
					{
						avcRec = new AMFPacket();
						avcRec.setType(IVHost.CONTENTTYPE_VIDEO);
						avcRec.setTimecode(0);
						avcRec.setAbsTimecode(0);
						avcRec.setDataBuffer(tmp);
						break;
					}
				}

				long timecode = videoTimecodes.get(0);
				ByteBuffer firstVideoPacket = videoPackets.get(0);
				if (firstVideoPacket.limit() > 0)
				{
					int videoHeaderByte = firstVideoPacket.get(0);
					videoCodecId = videoHeaderByte & 0x0F;
					String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodecId);
					
					WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.indexOf(96, "") + timecode + Base64.indexOf(3009, "") + Integer.toHexString(videoCodecId) + JSON.concat("", 45) + videoCodecName + JSON.concat("", 5) + videoHeaderLength);

					if (this.videoCodecId == 7)
					{
						videoHeaderLength = 5;
						if (videoTrack == null)
							videoTrack = context.getVideoTrack();
						
						QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, timecode, avcRec);
					}
					else if (this.videoCodecId == 12)
					{
						videoHeaderLength = 5;
						if (videoTrack == null)
							videoTrack = context.getVideoTrack();
						
						QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, videoTrack, timecode, avcRec);
					}
					else if (warnUnknownVideo)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.indexOf(82, "") + videoCodecName);
						warnUnknownVideo = false;
					}
					
					pendingVideoConfig = false;
				}
			}
		}
		
		// Configures the data track once, with two data types, sample type 3 and a timescale of
		// 1000 units per second, matching the millisecond packet timecodes.
		if (pendingDataConfig && dataPackets.size() > 0)
		{
			if (dataTrack == null)
				dataTrack = context.getDataTrack();
			if (dataTrack != null)
			{
				QTWriterTrackCodecConfigData codecConfigData = new QTWriterTrackCodecConfigData();
				codecConfigData.addDataType(JSON.concat("", 6));
				codecConfigData.addDataType(Base64.indexOf(3, ""));
				dataTrack.addCodecConfig(codecConfigData, true);
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000);
				pendingDataConfig = false;
			}
		}
		
		WowzaRandomAccessFile wowzaFileOut = null;
		WowzaRandomAccessFile wowzaTmpFileOut = null;
		
		try 
		{
			wowzaFileOut =  new WowzaRandomAccessFile(streamFileForWrite, Base64.indexOf(-23, ""));
			// Both files are positioned at their ends, so each batch appends after what earlier
			// batches wrote.
			wowzaFileOut.seek(wowzaFileOut.length());

			wowzaTmpFileOut = new WowzaRandomAccessFile(tmpFile, JSON.concat("", 841));
			wowzaTmpFileOut.seek(wowzaTmpFileOut.length());
			
			context.setTmpOut(wowzaTmpFileOut);
			
			// write the mp4 atoms required to start
			if (isNewFile && !isContinuingAttempt)
				QTWriterUtils.writeNewFileHeader(wowzaFileOut, context);
			
			// Merges the three batches and any extra packets into one list of AMFPackets.
			List<AMFPacket> packets = FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, extraPackets, interleaveState);
			int packets_size = packets.size();
			for(int i=0;i<packets_size;i++)
			{
				AMFPacket packet = packets.get(i);
				
				// Worked example: the first written packet at absolute time 5000 sets the base to
				// 5000 and is written at 0; a later packet at 5040 becomes 40.
				long packetTc = packet.getAbsTimecode() - timecodeBase;
				
				// ensure that we never write negative TC packets
				if (packetTc < 0)
					packetTc = 0;

				int packetType = packet.getType();
				
				// make certain this is a data packet
				if (packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3)
				{
					if (!recordData)
						continue;
					
					if (!recordOnMetaData)
					{	
						// Skip onMetaData packets
						if (FLVUtils.isOnMetadataPacket(packet))
							continue;
					}
					
				}

				byte[] packetData = packet.getData();
				int packetLength = packet.getSize();
				// Empty packets are dropped before any type-specific handling.
				if (packetLength <= 0)
					continue;
				
				int firstByte = packet.getFirstByte();
				
				if (packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3)
				{
					if (dataWaitForVideoKeyFrame)
						continue;
					
					if (!timecodeBaseSet)
					{
						timecodeBase = packetTc;
						packetTc = 0;
						timecodeBaseSet = true;
					}
					if (firstDataPending)
					{
						byte[] onTimecodeCoordinateInfoData = dataTrack.getOnTimeCoordInfoPacket(0);
						if (onTimecodeCoordinateInfoData != null)
							dataTrack.addPacket(wowzaFileOut, onTimecodeCoordinateInfoData, 0, onTimecodeCoordinateInfoData.length, false, dataTrack.millisToTimecode(0));
						firstDataPending = false;
					}
					
					// If the packet is an onCuePoint packet create a new packet with the
					// updated TimecodeMs value:
					AMFPacket updatedPacket = FLVUtils.updateOnCuePointTimecode(packet, packetTc + appendDuration);
					if (updatedPacket != null)
					{
						packet = updatedPacket;
						packetData = packet.getData();
						packetLength = packet.getSize();
					}
					dataTrack.addPacket(wowzaFileOut, packetData, 0, packetLength, false, dataTrack.millisToTimecode(packetTc));
					
					if (packetTc > duration)
						duration = packetTc;
				}
				// make certain this is an audio packet
				else if (packetType == IVHost.CONTENTTYPE_AUDIO)
				{
					int audioCodec = FLVUtils.getAudioCodec(firstByte);
					// Only AAC (10), MP3 (2) and Speex (11) are written; any other codec is warned
					// about once and its packets are dropped.
					if (audioCodec != 10 && audioCodec != 2 && audioCodec != 11)
					{
						if (warnUnknownAudio)
						{
							String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.indexOf(6, "") + audioCodecName);
							warnUnknownAudio = false;
						}
						continue;
					}
					
					// skip audio config packets
					if (FLVUtils.isAudioCodecConfig(packet))
						continue;
					// make certain we don't write audio packets until after we find the first keyframe (within the write)
					if (audioWaitForVideoKeyFrame)
						continue;
					
					if (!timecodeBaseSet)
					{
						timecodeBase = packetTc;
						packetTc = 0;
						timecodeBaseSet = true;
					}
					// Even when a video or data packet already set the base, the first audio
					// packet is written at 0.
					if (firstAudioPending)
					{
						packetTc = 0;
						firstAudioPending = false;
					}
					
					long addPacketTimecode = audioTrack.millisToTimecode(packetTc);
					// The recalculation keeps a running sample total, so that audio timecodes
					// follow frame sizes instead of rounded millisecond timecodes. It keeps the
					// total only while the result is within 1 ms of the reported time, and
					// otherwise reseeds it from the reported time. On a first or reseeded rate the
					// millisecond-derived timecode is used unchanged.
					if (isUseCalculatedAudioTimecodes())
					{
						// Needs at least 5 bytes: the tag byte plus the 4-byte MP3 frame header,
						// which is copied out below.
						if (packetLength >= 5 && audioCodec == 2)
						{
							if (mp3HeaderBytes == null)
								mp3HeaderBytes = new byte[4];
							if (mp3Header == null)
								mp3Header = new MP3HeaderData();
							
							// parse the header so we have the sampling rate & sample count
							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
							int headerInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							// A return of 0 means no valid header, and the packet keeps its
							// millisecond timecode.
							if (headerInt != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3Header);
								int mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
								int mp3CurrentFrequency = MP3BufferedDecoder.frequency(mp3Header);
								// if frequency has changed then recalculate the sample total based on the reported timecode
								if (mp3Frequency == -1 || mp3Frequency != mp3CurrentFrequency)
								{
									mp3Frequency = mp3CurrentFrequency;
									mp3SampleTotal = Math.round(((double)packetTc * (double)mp3Frequency / 1000.0));
								}
								else
								{
									// calculate total using the sampling frequency
									long nextSampleTotal = mp3SampleTotal + mp3SamplesPerFrame;
									long tmpTc = Math.round(((double)nextSampleTotal * 1000.0 / (double)mp3Frequency));
									int tmpTcDiff = (int)Math.abs(tmpTc - packetTc);
									if (debugMp3Timecodes)
										System.out.println(Base64.indexOf(83, "") + tmpTcDiff + JSON.concat("", 4) + tmpTc + "" + packetTc + "" + mp3Frequency);
									// if the result is off by more than 1ms then reset the total using the
									// returned timecode
									if (tmpTcDiff <= 1)
										mp3SampleTotal = nextSampleTotal;
									else
									{
										// reset
										mp3SampleTotal = Math.round(((double)packetTc * (double)mp3Frequency / 1000.0));
									}
									
									// recalc the timecode
									addPacketTimecode = mp3SampleTotal * audioTrack.getTimescale() / (long)mp3Frequency;
								}
							}
						}
						else if (audioCodec == 10 && audioTrack.getCodecConfigCount() > 0)
						{
							// Uses the most recently added AAC configuration on the track, which
							// supplies the sample rate and samples per frame.
							QTWriterCodecConfigAAC qtWriterCodecConfigAAC = (QTWriterCodecConfigAAC) audioTrack.getCodecConfigs().get(audioTrack.getCodecConfigCount() - 1);
							aacFrame = qtWriterCodecConfigAAC.getAACCodecConfigInfo();
							
							if (aacFrame != null)
							{
								// if there's a timestamp discrepancy due to a change in sampling freq then
								// just reset the sample total to match this updated packet timecode
								if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
								{
									audioSampleRate = aacFrame.getSampleRate();
									audioSampleTotal = Math.round(((double)packetTc * (double)audioSampleRate / 1000.0));
								}
								else
								{
									long nextSampleTotal = audioSampleTotal + aacFrame.getSampleCount();
									long tmpTc = Math.round(((double)nextSampleTotal * 1000.0 / (double)audioSampleRate));
									int tmpTcDiff = (int)Math.abs(tmpTc - packetTc);
									if (debugAacTimecodes)
										System.out.println(JSON.concat("", 76) + tmpTcDiff + JSON.concat("", 3) + tmpTc + "" + packetTc + "" + audioSampleRate);
									// if the result is off by more than 1ms then reset the total using the
									// returned timecode
									if (tmpTcDiff <= 1)
										audioSampleTotal = nextSampleTotal;
									else
									{
										// reset
										audioSampleTotal = Math.round(((double)packetTc * (double)audioSampleRate / 1000.0));
									}
									
									// recalc the timecode
									addPacketTimecode = audioSampleTotal * audioTrack.getTimescale() / (long)audioSampleRate;
								}
							}
						}
					}
					// The FLV tag header bytes are skipped, so only the codec payload is stored.
					audioTrack.addPacket(wowzaFileOut, packetData, audioHeaderLength, packetLength-audioHeaderLength, false, addPacketTimecode);
					
					if (packetTc > duration)
						duration = packetTc;
				}
				// make certain this is a video packet
				else if (packetType == IVHost.CONTENTTYPE_VIDEO)
				{
					int videoCodec = FLVUtils.getVideoCodec(firstByte);
					// Only codec ids 7 and 12 are written; any other codec is warned about once
					// and its packets are dropped.
					if (videoCodec != 7 && videoCodec != 12)
					{
						if (warnUnknownVideo)
						{
							String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.concat("", -27) + videoCodecName);
							warnUnknownVideo = false;
						}
						continue;
					}
					
					// skip video config packets if present
					if (packetLength >= 2)
					{
						int byte1 = packet.getSecondByte();
						if ((packetLength == 2 && (firstByte & 0x50) == 0x50 && (byte1 == 0 || byte1 == 1)) || (FLVUtils.isVideoCodecConfig(firstByte, byte1)))
							continue;
					}

					// Frame type 1 marks a key frame. While waiting, every non-key frame is
					// dropped, and the first key frame also releases audio and data.
					boolean isKFrame = FLVUtils.getFrameType(firstByte) == 1;
					if (waitForVideoKeyFrame && !videoKeyFrameSeen)
					{
						if (isKFrame)
						{
							videoKeyFrameSeen = true;
							audioWaitForVideoKeyFrame = false;
							dataWaitForVideoKeyFrame = false;
						}
						else
							continue;
					}

					if (!timecodeBaseSet)
					{
						timecodeBase = packetTc;
						packetTc = 0;
						timecodeBaseSet = true;
					}
					if(firstVideoPending)
					{
						packetTc = 0;
						firstVideoPending = false;
					}
					
					// get the CTS offset
					long videoCtsOffset = 0L;
					if (videoCodec == 7 || videoCodec == 12)
					{
						if (packetLength > 5)
						{
							long ctsOffset = FLVUtils.getVideoTimecodeOffset(packetData);
							if (ctsOffset != 0)
							{
								long ctsPacketTc = videoTrack.millisToTimecode(packetTc + ctsOffset) - videoTrack.millisToTimecode(packetTc);
								videoCtsOffset = ctsPacketTc;
							}
						}
					}

					videoTrack.addPacket(wowzaFileOut, packetData, videoHeaderLength, packetLength-videoHeaderLength, isKFrame, videoTrack.millisToTimecode(packetTc), videoCtsOffset);

					if (packetTc > duration)
						duration = packetTc;
				}

			}
			
			// Flushing comes before the moov atom is written.
			if(isFinal)
			{
				QTWriterUtils.flush(wowzaFileOut, wowzaTmpFileOut, context);
				QTWriterUtils.writeMOOVAtom(wowzaFileOut, context);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(JSON.concat("", 165) + streamFileForWrite.getPath() + "", e);
		}
		
		try { if (wowzaFileOut != null) wowzaFileOut.close();  } catch (Exception e) {}
		wowzaFileOut = null;
		try { if (wowzaTmpFileOut != null) wowzaTmpFileOut.close(); } catch (Exception e) {}
		wowzaTmpFileOut = null;
		
		// The temporary file is removed only after both files are closed. The notification fires
		// once per file, because a new file sets notifyWriteComplete back to true.
		if (isFinal)
		{
			try
			{
				if (tmpFile.exists())
					tmpFile.delete();
			}
			catch (Exception e) {}
			
			if (stream != null && notifyWriteComplete)	// call once per instance
			{
				// if it's done writing then notify the application
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, streamFileForWrite);

				notifyWriteComplete = false;
			}
		}
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		if (debugLogging) WMSLoggerFactory.getLogger(null).info(JSON.concat("", -51) + clientIdForLog() + "");

		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if (debugLogging) WMSLoggerFactory.getLogger(null).info(Base64.indexOf(55, "") + clientIdForLog() + Base64.indexOf(5, "") + versionFile);

		this.versionFile = versionFile;
	}
	
	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key, value);
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * Changing this does not reset videoKeyFrameSeen, so once a key frame has been seen, turning
	 * waiting on again has no effect.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	public long getDuration()
	{
		return duration;
	}
	
	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}

	public boolean isAudioWaitForVideoKeyFrame()
	{
		return audioWaitForVideoKeyFrame;
	}

	/**
	 * Audio set to wait while waitForVideoKeyFrame is off is never released, because only the
	 * key-frame check clears this flag.
	 */
	public void setAudioWaitForVideoKeyFrame(boolean audioWaitForVideoKeyFrame)
	{
		this.audioWaitForVideoKeyFrame = audioWaitForVideoKeyFrame;
	}

	public boolean isDataWaitForVideoKeyFrame()
	{
		return dataWaitForVideoKeyFrame;
	}

	public void setDataWaitForVideoKeyFrame(boolean dataWaitForVideoKeyFrame)
	{
		this.dataWaitForVideoKeyFrame = dataWaitForVideoKeyFrame;
	}

	/**
	 * Read for each audio packet, so changing it takes effect from the next packet written.
	 */
	public boolean isUseCalculatedAudioTimecodes()
	{
		return useCalculatedAudioTimecodes;
	}

	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes)
	{
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
	}
}
