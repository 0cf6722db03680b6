/*
 * Transcodes video-on-demand chunks for one streaming session. It builds its list of output
 * destinations from a name group, or from every enabled transcoder destination. For each chunk a
 * reader fills, it gets an encoder, re-encodes the video packets and rewrites the chunk's packet
 * list in place. A chunk goes through three calls in order: fillChunkStart returns a context, or
 * null when nothing needs encoding; fillChunkTranscode splits the packets by type, encodes the
 * video and merges all streams back by timecode; fillChunkStop releases the context's encoder.
 * Source codec info, bitrates, the destination list and the running flag are guarded by one lock
 * object, which is also given to each destination, and the HTTP streamer session is notified at
 * every stage.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderContextServer;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroups;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class TranscoderVODSession
{
	/**
	 * Holds the per-type spans computed by splitPackets. Each span is the last timecode minus the
	 * first timecode seen for that type, so a type with a single packet has a span of 0.
	 */
	class SplitResults
	{
		long videoDuration = 0;
		long audioDuration = 0;
		long dataDuration = 0;
	}
	
	/**
	 * Shared monitor for the session's mutable state. applyNameGroup assigns this same object to
	 * every destination's lock field, so the session and its destinations synchronize on one
	 * monitor.
	 */
	private Object lock = new Object();
	private IApplicationInstance appInstance = null;
	private ILiveStreamTranscoder liveStreamTranscoder = null;
	private IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Cleared once by shutdown and read through isRunning.
	 */
	private boolean running = true;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	/**
	 * Stays -1 until setSourceAudioInfo or setSourceVideoInfo supplies a value.
	 */
	private int audioBitrate = -1;
	private int videoBitrate = -1;
	
	/**
	 * Records the name group most recently passed to index; applyNameGroup gets the group as an
	 * argument instead.
	 */
	private String nameGroupName = null;
	private List<TranscoderVODDestination> vodDestinations = new ArrayList<TranscoderVODDestination>();
	private WMSProperties properties = new WMSProperties();
	/**
	 * Session-level encoder, used only by getVideoTranscoderAVCCBytes to query the codec config.
	 * It is acquired lazily there, and index releases it and clears it, so the next query acquires
	 * a new one.
	 */
	private TranscoderVODEncoder vodEncoder = null;
	
	/**
	 * Defaults to 1 and is touched only through its accessors, without the lock.
	 */
	private long scaleMode = 1L;

	/**
	 * Returns null when the destination has no encodable audio or video for this chunk, when the
	 * vhost has no VOD context, or when no encoder can be acquired. fillChunkTranscode and
	 * fillChunkStop accept that null and do nothing. Every non-null context holds an encoder that
	 * fillChunkStop must release.
	 */
	public TranscoderVODChunkContext fillChunkStart(TranscoderVODDestination vodDestination, MediaReaderH264Chunk mediaReaderChunk)
	{
		TranscoderVODChunkContext txStreamContext = null;
		if (hasEncodableStreams(vodDestination, mediaReaderChunk))
		{
			TranscoderVODContext vodContext = this.appInstance.getVHost().getTranscoderVODContext();
			if (vodContext != null)
			{
				TranscoderVODEncoder vodEncoder = vodContext.acquireEncoder(this,vodDestination);
				if (vodEncoder != null)
				{
					txStreamContext = new TranscoderVODChunkContext(vodDestination, mediaReaderChunk, vodEncoder);
					// The streamer session is notified only after the context exists, so a start
					// notice is sent only for chunks that will be transcoded.
					this.httpStreamerSession.notifyTranscoderVODFillChunkStart(this, vodDestination, mediaReaderChunk, txStreamContext);
				}
			}

		}

		return txStreamContext;
	}
	
	/**
	 * Rewrites the packets list in place through encodeChunk. The notification is sent before
	 * encoding, so listeners receive the list while it still holds the source packets.
	 */
	public void fillChunkTranscode(TranscoderVODChunkContext txStreamContext, List<MediaReaderH264Packet> packets)
	{
		if (txStreamContext != null)
		{
			this.httpStreamerSession.notifyTranscoderVODFillChunkTranscode(this, txStreamContext, packets);	
			TranscoderVODEncoder vodEncoder = txStreamContext.getVODEncoder();
			if (vodEncoder != null)
				encodeChunk(txStreamContext,packets,vodEncoder);
		}
	}
	
	/**
	 * Releases the encoder acquired in fillChunkStart, but only while the vhost still returns a
	 * VOD context.
	 */
	public void fillChunkStop(TranscoderVODChunkContext txStreamContext)
	{
		if (txStreamContext != null)
		{
			this.httpStreamerSession.notifyTranscoderVODFillChunkStop(this, txStreamContext);	
			TranscoderVODContext vodContext = this.appInstance.getVHost().getTranscoderVODContext();
			if (vodContext != null)
			{
				TranscoderVODEncoder vodEncoder = txStreamContext.getVODEncoder();
				if (vodEncoder != null)
				{
					vodEncoder.release();
				}
			}
		}
	}
	
	/**
	 * Counts the streams that need real encoding. A type counts only when the chunk includes it
	 * and its destination part exists, is not disabled and is not pass-through. Example: a chunk
	 * with audio and video, where audio is pass-through and video is enabled, gives a count of 1
	 * and returns true. A destination with no stream destination gives 0 and returns false.
	 */
	private final boolean hasEncodableStreams(TranscoderVODDestination vodDestination, MediaReaderH264Chunk mediaReaderChunk)
	{
		try
		{
			int encodeableStreamCnt = 0;
			TranscoderStreamDestination dest = vodDestination.getStreamDestination();
			if (dest != null)
			{
				TranscoderStreamDestinationAudio audio = dest.getAudio();
				TranscoderStreamDestinationVideo video = dest.getVideo();
				
				if (mediaReaderChunk.includeAudio && audio != null && !audio.isDisable() && !audio.isPassThrough())
					encodeableStreamCnt++;
				
				if (mediaReaderChunk.includeVideo && video != null && !video.isDisable() && !video.isPassThrough())
					encodeableStreamCnt++;
			}
			
			return encodeableStreamCnt > 0;
		}
		catch (TranscoderVODSession$Exception e)
		{
		}
		
		return false;
	}
	
	/**
	 * Asks an encoder for the video codec configuration it would produce under this destination's
	 * settings and returns it without its leading bytes. Returns null when there are no settings,
	 * no VOD context or no encoder, or when the call returns nonzero or empty data. It uses the
	 * session-level vodEncoder, acquiring it on first use, rather than an encoder tied to a chunk.
	 */
	public byte[] getVideoTranscoderAVCCBytes(TranscoderVODDestination dest)
	{
		byte[] avccBytes = null;
		TranscoderNativeVODTranscoderSettings vodSettings = createSettings(dest);
		if (vodSettings != null)
		{
			TranscoderVODContext vodContext = this.appInstance.getVHost().getTranscoderVODContext();
			if (vodContext != null)
			{
				if (vodEncoder == null)
				{
					vodEncoder = vodContext.acquireEncoder(this, dest);
					if (vodEncoder == null)
						return avccBytes;
				}

				TranscoderPacket outPkt = new TranscoderPacket();
				if (vodEncoder.getVideoCodecConfig(vodSettings, outPkt) == 0 && outPkt.buffer != null && outPkt.len > 0)
				{
					// Example: a 40-byte config packet yields a 35-byte array, copied from buffer
					// offset 5.
					int prefixLen = 5; // bytes preceding the AVCC data
					avccBytes = new byte[(int)outPkt.len-prefixLen];
					System.arraycopy(outPkt.buffer, 5, avccBytes, 0, avccBytes.length);
				}
			}
		}
		
		return avccBytes;
	}
		
	/**
	 * Builds native encoder settings from the destination's video config, the source frame rate
	 * and the frame size that applyNameGroup computed. Returns null only when there is no stream
	 * destination. The video part is used without a null check, so callers need a destination that
	 * has one.
	 */
	private final TranscoderNativeVODTranscoderSettings createSettings(TranscoderVODDestination dest)
	{
		TranscoderStreamDestination streamDest = dest.getStreamDestination();
		if (streamDest == null)
			return null;
		
		MediaCodecInfoVideo videoCodecInfo = this.getCodecInfoVideo();
		
		TranscoderStreamDestinationVideo transcoderVideo = streamDest.getVideo();
		TranscoderNativeVODTranscoderSettings transcoderNativeSettings = new TranscoderNativeVODTranscoderSettings();
		transcoderNativeSettings.videoCodec = transcoderVideo.getCodec();
		transcoderNativeSettings.videoImplementation = transcoderVideo.getImplementation();
		transcoderNativeSettings.videoGPUID = transcoderVideo.getGPUID();
		transcoderNativeSettings.videoProfile = TranscoderStreamUtils.videoProfileToId(transcoderVideo.getProfile());
		transcoderNativeSettings.videoFitMode = transcoderVideo.getFrameSizeFitMode();
		
		// The frame rate comes from the source codec info. When that info is missing or its rate
		// is not positive, the rate falls back to the live transcoder's source stream, which
		// requires the transcoder to be a LiveStreamTranscoder.
		double videoFramerate = videoCodecInfo==null?0.0:videoCodecInfo.getFrameRate();
		if (videoFramerate <= 0)
			videoFramerate = ((LiveStreamTranscoder)getLiveStreamTranscoder()).getSourceStreamFrameRate();
		
		// Skipping frames lowers the output rate in proportion: a 30 fps source with a skip count
		// of 2 gives a rate of 15.
		int skipFrameCount = transcoderVideo.getSkipFrameCount();
		if (skipFrameCount > 0)
			videoFramerate = videoFramerate / skipFrameCount;
		
		// 640x360 is used unless applyNameGroup computed a positive actual size for this
		// destination.
		long videoFrameWidth = 640;
		long videoFrameHeight = 360;
		TranscoderVideoFrameSizeHolder frameSizeHolder = dest.getVideoFrameSizeHolder();
		if (frameSizeHolder != null && frameSizeHolder.getActualWidth() > 0 && frameSizeHolder.getActualHeight() > 0)
		{
			videoFrameWidth = frameSizeHolder.getActualWidth();
			videoFrameHeight = frameSizeHolder.getActualHeight();
		}
		
		transcoderNativeSettings.videoWidth = (int)videoFrameWidth;
		transcoderNativeSettings.videoHeight = (int)videoFrameHeight;
		transcoderNativeSettings.videoBitrate = transcoderVideo.getBitrate();
		transcoderNativeSettings.videoFrameRate = videoFramerate;
		transcoderNativeSettings.videoHeader = null;
		// For codec 7 (AVC in FLV codec numbering), the header is built from the source SPS and
		// the first PPS in the AVCC config, when that config is present. Otherwise videoHeader
		// stays null.
		if (transcoderNativeSettings.videoCodec == 7)
		{
			if (codecInfoVideo != null)
			{
				byte[] avccBytes = codecInfoVideo.getCodecConfig();
				if (avccBytes != null)
				{
					H264CodecConfigParts parts = H264Utils.breakApartAVCC(avccBytes,0,avccBytes.length);
					if (parts != null)
					{
						if (parts.sps != null && parts.ppss != null)
						{
							byte[] spsBuf = parts.sps;
							byte[] ppsBuf = parts.ppss.get(0);
							// each parameter set is prefixed with a 00 00 00 01 start code
							transcoderNativeSettings.videoHeader = new byte[4+spsBuf.length+4+ppsBuf.length];
							int offset = 0;
							
							// Only the last start-code byte is set, because a new Java byte array
							// is zero-filled and its first three bytes are already 0.
							transcoderNativeSettings.videoHeader[offset+3] = 1;
							offset = offset+4;
							System.arraycopy(spsBuf, 0, transcoderNativeSettings.videoHeader, offset, spsBuf.length);
							offset = offset+spsBuf.length;

							transcoderNativeSettings.videoHeader[offset+3] = 1;
							offset = offset+4;
							System.arraycopy(ppsBuf, 0, transcoderNativeSettings.videoHeader, offset, ppsBuf.length);
							offset += ppsBuf.length;
						}
					}
				}
			}
		}

		return transcoderNativeSettings;
	}
	
	/**
	 * Splits the chunk's packets by type and, when the destination's video is encodable and the
	 * chunk has video, encodes the video. It then merges everything back into packets in timecode
	 * order. Encodable audio is flagged but never handed to the encoder here. The caller's packets
	 * list is cleared and refilled by mergePackets.
	 */
	private final void encodeChunk(TranscoderVODChunkContext txStreamContext, List<MediaReaderH264Packet> packets, TranscoderVODEncoder vodEncoder)
	{
		TranscoderVODDestination vodDestination = txStreamContext.getVODDestination();

	    boolean processAudio = false;
	    boolean processVideo = false;
		int streamsToProcess = 0;
		
		// These hold the destination's output codec ids, which mergePackets stamps on the rebuilt
		// packets. They stay -1 for a type that is not encoded.
		int sourceAudioCodec = -1;
		int sourceVideoCodec = -1;

		TranscoderStreamDestination dest = vodDestination.getStreamDestination();
		if (dest != null)
		{
			TranscoderStreamDestinationAudio audio = dest.getAudio();
			TranscoderStreamDestinationVideo video = dest.getVideo();

			if (audio != null && !audio.isDisable() && !audio.isPassThrough())
			{
				processAudio = true;
				sourceAudioCodec = audio.getCodec();
				streamsToProcess++;
			}

			if (video != null && !video.isDisable() && !video.isPassThrough())
			{
				processVideo = true;
				sourceVideoCodec = video.getCodec();
				streamsToProcess++;
			}

			if (processAudio || processVideo)
			{				
				List<TranscoderPacket> audioPackets = new ArrayList<TranscoderPacket>();
				List<TranscoderPacket> videoPackets = new ArrayList<TranscoderPacket>();
				List<TranscoderPacket> dataPackets = new ArrayList<TranscoderPacket>();
				List<TranscoderPacket> encodedVideoPackets = new ArrayList<TranscoderPacket>();

				SplitResults splitResults = splitPackets(packets, audioPackets, videoPackets, dataPackets, processAudio, processVideo);
				
				if (processVideo && videoPackets.size() > 0)
				{
					TranscoderNativeVODTranscoderSettings encoderSettings = createSettings(vodDestination);
					
					// Encode start and stop notifications to the server's transcoder context
					// bracket the encodeVideo call.
					TranscoderContextServer txContextServer = Server.getInstance().getTranscoderContextServer();
					txContextServer.notifyTranscoderSessionVODEncodeStart((LiveStreamTranscoder)liveStreamTranscoder, encoderSettings);
					
					long startTimecode = System.currentTimeMillis();
					vodEncoder.encodeVideo(encoderSettings, videoPackets, encodedVideoPackets);
					long stopTimecode = System.currentTimeMillis();
					
					// Speed is media milliseconds per wall-clock millisecond, truncated to two
					// decimals: 4000 ms of video encoded in 1000 ms gives 400 after the cast, then
					// 4.0. If the encode takes 0 ms, the double division gives infinity, which the
					// cast turns into Long.MAX_VALUE, or gives NaN, which becomes 0 when the
					// duration is also 0.
					double avgTranscodeSpeed = (long)((splitResults.videoDuration * 100.0) / (stopTimecode - startTimecode ));
					avgTranscodeSpeed /= 100.0;
					
					txContextServer.notifyTranscoderSessionVODEncodeStop((LiveStreamTranscoder)liveStreamTranscoder);

					// The timing, the duration and the count of video packets sent to the encoder
					// are stored on the chunk context.
					txStreamContext.setStartTimecode(startTimecode);
					txStreamContext.setStopTimecode(stopTimecode);
					txStreamContext.setChunkDuration(splitResults.videoDuration);
					txStreamContext.setFrameCount(videoPackets.size());

					// Logs at info level the encode key, frame count, elapsed milliseconds, chunk
					// duration and average speed, joined with text pieces from helper calls.
					WMSLogger txLogger = WMSLoggerFactory.getLogger(TranscoderVODSession.class);
					int seed1 = TranscoderEncodeFrameHolder$1.valueOf();
					String text1 = TranscoderEncodeFrameHolder$1.valueOf(seed1 * 3 % seed1 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(77, ""), 5 * 45);
					String encodeKey = getEncodeKey();
					int seed2 = TranscoderEncodeFrameHolder$1.valueOf();
					String text2 = TranscoderEncodeFrameHolder$1.valueOf(seed2 * 5 % seed2 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(66, "") : "", -39 - -46);
					int frameCount = videoPackets.size();
					int seed3 = TranscoderEncodeFrameHolder$1.valueOf();
					String text3 = TranscoderEncodeFrameHolder$1.valueOf(seed3 * 2 % seed3 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(22, ""), 53 - 39);
					int seed4 = TranscoderEncodeFrameHolder$1.valueOf();
					String text4 = TranscoderEncodeFrameHolder$1.valueOf(seed4 * 5 % seed4 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(19, "") : "", 19 * 51);
					long chunkDuration = splitResults.videoDuration;
					int seed5 = TranscoderEncodeFrameHolder$1.valueOf();
					txLogger.info(	text1 + encodeKey 
									+ text2 + frameCount
									+ text3 + (stopTimecode - startTimecode) + text4 + chunkDuration 
									+ TranscoderEncodeFrameHolder$1.valueOf(seed5 * 2 % seed5 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 27) : "", -39 - -12) 
									+ avgTranscodeSpeed 
								);
				}
				
				// When the encoder produced nothing, the original video packets are merged back,
				// so the chunk still carries video.
				mergePackets(packets, audioPackets, encodedVideoPackets.size() > 0?encodedVideoPackets:videoPackets, dataPackets, sourceAudioCodec, sourceVideoCodec);
				
			}
		}

	}
	/**
	 * Joins the application context string and the streamer session's stream name to label log
	 * lines. Returns null if the catch is taken.
	 */
	private final String getEncodeKey()
	{
		try
		{
			IApplicationInstance appInstance = this.appInstance;
			return appInstance.getContextStr() + "" + this.httpStreamerSession.getStreamName();
		}
		catch (TranscoderVODSession$Exception e)
		{
		}
		
		return null;
	}

	/**
	 * Wraps each source packet as a TranscoderPacket that shares the packet's data buffer and
	 * remembers its index in srcPackets, so mergePackets can reuse the original object. Packets of
	 * any other type go into none of the three lists, so they are missing from the merged result.
	 * Durations are measured per type from the first timecode seen.
	 */
	private final SplitResults splitPackets(	List<MediaReaderH264Packet> srcPackets, List<TranscoderPacket> audioPackets, List<TranscoderPacket> videoPackets, 
												List<TranscoderPacket> dataPackets, boolean processAudio, boolean processVideo)
	{
		SplitResults results = new SplitResults();

		long audioStartTimecode = -1;
		long videoStartTimecode = -1;
		long dataStartTimecode = -1;

		int len = srcPackets.size();
		for (int i = 0; i < len; i++)
		{
			MediaReaderH264Packet srcPacket = srcPackets.get(i);
			TranscoderPacket pkt = new TranscoderPacket();
			AMFPacket amfPacket = srcPacket.getPacket();

			pkt.buffer = amfPacket.getData();
			pkt.offset = 0;
			pkt.len = amfPacket.getSize();
			pkt.type = srcPacket.getPacketType();
			pkt.timecode = amfPacket.getAbsTimecode();
			pkt.timecodeOffset = 0;
			pkt.vodPacketsIndex = i;

			switch (pkt.type)
			{
			case IVHost.CONTENTTYPE_AUDIO: // audio
				if (audioStartTimecode < 0)
					audioStartTimecode = pkt.timecode;
				results.audioDuration = pkt.timecode - audioStartTimecode;

				// Audio is marked for encoding whenever the destination audio is encodable.
				// Because only video reaches the encoder, mergePackets rebuilds these audio
				// packets from their own buffers.
				pkt.vodIsEncode = processAudio;
				pkt.vodIsCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
				audioPackets.add(pkt);
				break;
			case IVHost.CONTENTTYPE_VIDEO: // video
				if (videoStartTimecode < 0)
					videoStartTimecode = pkt.timecode;
				results.videoDuration = pkt.timecode - videoStartTimecode;

				// Video packets also carry the frame type, the codec-config flag and the PTS
				// offset from DTS, all read from the FLV tag.
				pkt.frameType = FLVUtils.getVideoFrameType(amfPacket);
				pkt.vodIsEncode = processVideo;
				pkt.vodIsCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
				pkt.timecodeOffset = FLVUtils.getPtsOffSetFromDts(amfPacket);
				videoPackets.add(pkt);
				break;
			case IVHost.CONTENTTYPE_DATA: // data
				if (dataStartTimecode < 0)
					dataStartTimecode = pkt.timecode;
				results.dataDuration = pkt.timecode - dataStartTimecode;
				dataPackets.add(pkt);
				break;
			}
		}
		
		return results;
	}
	
	/**
	 * Merges three time-ordered lists into srcPackets by timecode. On equal timecodes, data comes
	 * first, then video, then audio: data, video and audio all at 0 come out as data, video,
	 * audio. Each list must already be ascending. Packets that point to a source index reuse the
	 * original MediaReaderH264Packet; the rest get a new holder.
	 */
	private final void mergePackets(List<MediaReaderH264Packet> srcPackets, List<TranscoderPacket> audioPackets, List<TranscoderPacket> videoPackets, 
									List<TranscoderPacket> dataPackets, int sourceAudioCodec, int sourceVideoCodec)
	{
		try
		{
			// A copy is needed because srcPackets is cleared and refilled, while the original
			// objects are still looked up by their old indexes.
			List<MediaReaderH264Packet> templatePackets = new ArrayList<MediaReaderH264Packet>();
			templatePackets.addAll(srcPackets);
			srcPackets.clear();
	
			int audioPos = 0;
			int videoPos = 0;
			int dataPos = 0;
	
			int audioLen = audioPackets.size();
			int videoLen = videoPackets.size();
			int dataLen = dataPackets.size();
			
			while (audioPos < audioLen || videoPos < videoLen || dataPos < dataLen)
			{
				// An exhausted list reports Long.MAX_VALUE, so it never wins while another list
				// still has packets.
				long audioTimecode = audioPos < audioLen ? audioPackets.get(audioPos).timecode : Long.MAX_VALUE;
				long videoTimecode = videoPos < videoLen ? videoPackets.get(videoPos).timecode : Long.MAX_VALUE;
				long dataTimecode = dataPos < dataLen ? dataPackets.get(dataPos).timecode : Long.MAX_VALUE;
				TranscoderPacket pkt = null;
				
				if (dataTimecode <= videoTimecode && dataTimecode <= audioTimecode)
				{
					pkt = dataPackets.get(dataPos);
					dataPos++;
				}
				else if (videoTimecode <= audioTimecode && videoTimecode <= dataTimecode)
				{
					pkt = videoPackets.get(videoPos);
					videoPos++;
				}
				else
				{
					pkt = audioPackets.get(audioPos);
					audioPos++;
				}
				
				MediaReaderH264Packet dstPacket = null;
				// A negative index marks a packet with no source counterpart, which gets a fresh
				// holder.
				if (pkt.vodPacketsIndex >= 0)
				{
					dstPacket = templatePackets.get(pkt.vodPacketsIndex);
				}
				else
				{
					dstPacket = new MediaReaderH264Packet();
				}
	
				// Only packets flagged for encoding get a new AMFPacket built from their buffer.
				// The others keep their original AMFPacket, data offset and codec unchanged.
				if (pkt.vodIsEncode)
				{
					AMFPacket amfPacket = new AMFPacket(pkt.type, 1, pkt.buffer);
					amfPacket.setAbsTimecode(pkt.timecode);
	
					dstPacket.setPacket(amfPacket);
	
					int dataOffset = 1;
					int codec = -1;
					boolean isCodecConfig = false;
	
					switch (pkt.type)
					{
					case IVHost.CONTENTTYPE_VIDEO: // video
						codec = sourceVideoCodec;
						// Codecs 7 and 12 get a data offset of 5 and other video codecs get 1. For
						// AVC, the 5 bytes are the FLV frame/codec byte, the packet type and the
						// 3-byte composition time.
						if (sourceVideoCodec == 7 || sourceVideoCodec == 12)
							dataOffset = 5;
						else
							dataOffset = 1;
						isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
						break;
					case IVHost.CONTENTTYPE_AUDIO: // audio
						codec = sourceAudioCodec;
						isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
						// Codec 10 (AAC in FLV numbering) has a two-byte tag header, the format
						// byte plus the AAC packet type. Other audio codecs get 1.
						if (sourceAudioCodec == 10)
							dataOffset = 2;
						else
							dataOffset = 1;
						break;
					}
	
					dstPacket.setDataOffset(dataOffset);
					dstPacket.setCodec(codec);
					dstPacket.setCodecConfig(isCodecConfig);
				}
				
				srcPackets.add(dstPacket);
			}
		}
		catch (TranscoderVODSession$Exception e)
		{
		}
	}

	/**
	 * Must run before any chunk method, because those dereference appInstance and
	 * httpStreamerSession. It sets the fields without taking the lock.
	 */
	public void init(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession, ILiveStreamTranscoder liveStreamTranscoder)
	{
		try
		{
			this.appInstance = appInstance;
			this.liveStreamTranscoder = liveStreamTranscoder;
			this.httpStreamerSession = httpStreamerSession;
		}
		catch (TranscoderVODSession$Exception e)
		{
		}
	}
		
	/**
	 * The codec info and bitrate are set together under the lock, so a reader holding the lock
	 * sees both or neither.
	 */
	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int audioBitrate)
	{
		synchronized(this.lock)
		{
			this.codecInfoAudio = codecInfoAudio;
			this.audioBitrate = audioBitrate;
		}
	}
	
	/**
	 * createSettings reads the video info through its getter, while applyNameGroup reads the field
	 * directly under the lock that index holds.
	 */
	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int videoBitrate)
	{
		synchronized(this.lock)
		{
			this.codecInfoVideo = codecInfoVideo;
			this.videoBitrate = videoBitrate;
		}
	}

	/**
	 * Rebuilds vodDestinations. With a known name group, it adds one entry per member whose
	 * destination exists and is enabled. With no name, or a name that is not found, it adds every
	 * enabled destination. It then computes the actual frame size of each non-pass-through video
	 * destination from the source display size, or 640x360 when that size is unknown. It returns
	 * early, leaving the list as it was, when there is no transcoding stream.
	 */
	private final void applyNameGroup(String nameGroupName)
	{
		TranscoderStream txStream = ((LiveStreamTranscoder)this.liveStreamTranscoder).getTranscodingStream();
		if (txStream == null)
			return;
		
		TranscoderStreamNameGroups nameGroups = txStream.getNameGroups();

		TranscoderStreamNameGroup nameGroup = null;
		if (nameGroupName != null)
		{
			nameGroup = nameGroups.getNameGroup(nameGroupName);
			if (nameGroup != null)
			{
     		    WMSLogger txLogger = WMSLoggerFactory.getLogger(TranscoderVODSession.class);
     		    int textKey = 236 / 71;
     		    int seed = LiveStreamTranscoderActionNotifyBase$1.concat();
    		    txLogger.warn(	LiveStreamTranscoderActionNotifyBase$1.concat(textKey, seed * 2 % seed != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 13) : "") + nameGroupName);
			}
		}

		// The list is cleared before it is refilled, so the previous group's destinations don't
		// linger.
		this.vodDestinations.clear();

		if (nameGroup != null)
		{
			for (TranscoderStreamNameGroupMember nameGroupMember : nameGroup.getMembers())
			{
				TranscoderStreamDestination dest = txStream.getDestination(nameGroupMember.getName());
				// Members with no matching destination are logged and skipped; disabled
				// destinations are skipped without a log.
				if (dest == null)
				{
		     		    WMSLogger txLogger = WMSLoggerFactory.getLogger(TranscoderVODSession.class);
		     		    int seed1 = LiveStreamTranscoderActionNotifyBase$1.concat();
		     		    String text1 = LiveStreamTranscoderActionNotifyBase$1.concat(19 * 61, seed1 * 4 % seed1 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(25, ""));
		     		    int textKey = 484 / 110;
		     		    int seed2 = LiveStreamTranscoderActionNotifyBase$1.concat();
		    		    txLogger.warn(	text1 + nameGroupName + LiveStreamTranscoderActionNotifyBase$1.concat(textKey, seed2 * 3 % seed2 != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 106) : "") + nameGroupMember.getName());
					continue;
				}
				if (!dest.isEnable())
					continue;

				TranscoderVODDestination vodDest = new TranscoderVODDestination();
				// Each destination shares the session monitor.
				vodDest.lock = this.lock;
				vodDest.setNameGroupMember(nameGroupMember);
				vodDest.setStreamDestination(dest);
				vodDestinations.add(vodDest);
			}
		}
		else
		{
			for (TranscoderStreamDestination dest : txStream.getDestinations())
			{
				if (!dest.isEnable())
					continue;

				TranscoderVODDestination vodDest = new TranscoderVODDestination();
				vodDest.lock = this.lock;
				vodDest.setNameGroupMember(null);
				vodDest.setStreamDestination(dest);
				vodDestinations.add(vodDest);
			}
		}
		
		int videoFrameWidth = 640;
		int videoFrameHeight = 360;
		if (codecInfoVideo != null)
		{
			if (codecInfoVideo.getDisplayWidth() > 0 && codecInfoVideo.getDisplayHeight() > 0)
			{
				videoFrameWidth = codecInfoVideo.getDisplayWidth();
				videoFrameHeight = codecInfoVideo.getDisplayHeight();
			}
		}

		for (TranscoderVODDestination vodDest : vodDestinations)
		{
			TranscoderStreamDestinationVideo video = vodDest.getStreamDestination().getVideo();
			if (video == null || video.isPassThrough())
				continue;
			
			// The alignment, derived from codec and implementation, goes into the frame size.
			// calculateActualSize then resolves the configured size and fit mode into the actual
			// width and height that createSettings reads later.
			int frameAlignment = TranscoderStreamUtils.calculateFrameSizeRound(video.getCodec(), video.getImplementation(), 0);
		    
			TranscoderVideoFrameSize frameSize = new TranscoderVideoFrameSize(	video.getFrameSizeWidth(), video.getFrameSizeHeight(), 
																		video.getFrameSizeFitMode(), video.getCrop(), video.getSrcRect(), video.getFourcc(),
																		video.getScaleMode(), frameAlignment
																	);
			
			TranscoderVideoFrameSizeHolder videoFrameSizeHolder = new TranscoderVideoFrameSizeHolder(frameSize);
			videoFrameSizeHolder.calculateActualSize(videoFrameWidth, videoFrameHeight);
			
			vodDest.setVideoFrameSize(frameSize);
			vodDest.setVideoFrameSizeHolder(videoFrameSizeHolder);
		}
	}
	
	/**
	 * Under the lock, it rebuilds the destinations, has the streamer session index with the same
	 * group, and then releases the session-level encoder so getVideoTranscoderAVCCBytes acquires a
	 * new one.
	 */
	public void index(IHTTPStreamerApplicationContext httpAppContext, String nameGroupName)
	{		
		synchronized(this.lock)
		{
			this.nameGroupName = nameGroupName;
			applyNameGroup(nameGroupName);
			this.httpStreamerSession.indexTranscoderVOD(httpAppContext, nameGroupName);
			
			if (vodEncoder != null)
			{
				vodEncoder.release();
				vodEncoder = null;
			}
		}
	}
	
	/**
	 * Clears running under the lock, then closes and shuts down the live transcoder outside it.
	 * Each step has its own catch, so a failed close still lets shutdown run. The destroy notice
	 * follows only a successful shutdown. The notice reaches the app instance through stream, so
	 * stream must be non-null.
	 */
	public void shutdown(IMediaStream stream)
	{
		synchronized(this.lock)
		{
			this.running = false;
		}
		
		if (liveStreamTranscoder != null)
		{
			try
			{
				liveStreamTranscoder.close(stream);
			}
			catch(Exception e)
			{
    		    WMSLogger txLogger = WMSLoggerFactory.getLogger(TranscoderVODSession.class);
    		    int seed = TranscoderEncodeFrameHolder$1.valueOf();
    		    txLogger.error(TranscoderEncodeFrameHolder$1.valueOf(seed * 3 % seed == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 114), 52 - 33), e);
			}
			
			try
			{
				liveStreamTranscoder.shutdown(stream);
				stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
			}
			catch(Exception e)
			{
    		    WMSLogger txLogger = WMSLoggerFactory.getLogger(TranscoderVODSession.class);
    		    int seed = TranscoderEncodeFrameHolder$1.valueOf();
    		    txLogger.error(TranscoderEncodeFrameHolder$1.valueOf(seed * 4 % seed == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 64), 878 / 152), e); 
			}
		}

	}
	
	public boolean isRunning()
	{
		synchronized(this.lock)
		{
			return this.running;
		}
	}
	
	/**
	 * Code that synchronizes on this object excludes every locked method here and in the
	 * destinations.
	 */
	public Object getLock()
	{
		return this.lock;
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder()
	{
		synchronized(this.lock)
		{
			return this.liveStreamTranscoder;
		}
	}
	public void setLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(this.lock)
		{
			this.liveStreamTranscoder = liveStreamTranscoder;
		}
	}
	
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		synchronized(this.lock)
		{
			return this.httpStreamerSession;
		}
	}
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		synchronized(this.lock)
		{
			this.httpStreamerSession = httpStreamerSession;
		}
	}
	
	/**
	 * Returns a snapshot copy, so later rebuilds by applyNameGroup don't change a list already
	 * returned.
	 */
	public List<TranscoderVODDestination> getVODDestinations()
	{
		List<TranscoderVODDestination> destList = new ArrayList<TranscoderVODDestination>();
		synchronized(this.lock)
		{
			destList.addAll(this.vodDestinations);
		}
		
		return destList;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(this.lock)
		{
			return this.codecInfoVideo;
		}
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(this.lock)
		{
			return this.codecInfoAudio;
		}
	}
	
	public int getAudioBitrate()
	{
		synchronized(this.lock)
		{
			return this.audioBitrate;
		}
	}
	
	public int getVideoBitrate()
	{
		synchronized(this.lock)
		{
			return this.videoBitrate;
		}
	}
		
	/**
	 * Returned directly, without copying or locking.
	 */
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public long getScaleMode()
	{
		return this.scaleMode;
	}
	
	public void setScaleMode(long scaleMode)
	{
		try
		{
			this.scaleMode = scaleMode;
		}
		catch (TranscoderVODSession$Exception e)
		{
		}
	}
}
