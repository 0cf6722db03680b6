/*
 * Turns live FLV-style audio, video and ID3 metadata packets into MPEG-2 transport stream bytes,
 * or into raw AAC, MP3 or AC-3 bytes and serialized ID3 data. Codec config packets go through the
 * two ingest methods (or inline in the AAC paths), which store the AAC config and the H.264/H.265
 * parameter sets that later frame conversions need; AAC and video frames that arrive before their
 * config are not output. Each TS path fills a per-PID context (PID, stream id, PTS/DTS/PCR, sync
 * flag) and hands the payload fragments to the shared tsWrap helper, whose continuity state lives
 * in those contexts across calls. getTSHeader emits the PAT and PMT that describe the same PIDs,
 * and an optional encryptor, when set, encrypts frames and prepares each PID context. The instance
 * fields are mutated without synchronization by most conversion methods, so one instance follows
 * one stream.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamPIDContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameResult;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamWaitingAudio;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds per-stream packetizing state: the PID layout, the header counter, the last AAC config, the
 * video parameter sets and one continuity context per PID.
 */
public class CupertinoPacketizerLive {
	/**
	 * Default PIDs: 256 video, 257 audio, 258 data, 512 ECM. They are written into the PMT by
	 * getTSHeader and into every PES context, so setters should run before the first header and
	 * frame.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	private int ecmPID = 512;
	
	/**
	 * Passed to fillPAT and fillPMT as the header counter; it is bumped once per getTSHeader call
	 * and zeroed by resetCounters.
	 */
	private long tsPacketCount = 0;
	private boolean forceH264BaselineProfile = false;
	/**
	 * A value of -1 keeps the profile from the stream's AAC config; any value of 0 or more
	 * overwrites the profile object type of the stored config before each ADTS header is built.
	 */
	private int forceAACProfile = -1;
	/**
	 * Last decoded AAC config, shared by audioCodecConfigIngest and both AAC frame paths; its size
	 * field is rewritten for every frame, so it also acts as scratch state for the ADTS header.
	 */
	private AACFrame aacCodecConfig = null;
		
	/**
	 * When false, getTSHeader passes -1 as the data PID so the PMT lists no data stream.
	 */
	private boolean enableDataEvents = true;
	/**
	 * Copied into the video context only; audio and data PES always have sendZeroLengthPES set to
	 * false.
	 */
	private boolean alwaysSendZeroPacketLen = false;
	
	private ICupertinoEncryptor encryptor = null;
	
    /**
     * Keeps the H.264/H.265 parameter sets set by videoCodecConfigIngest and is reused by
     * prepareVideoFrame for every video frame.
     */
    private	CupertinoTransportStreamVideoFrameContext	videoFrameContext = new CupertinoTransportStreamVideoFrameContext();
	/**
	 * One context per PID so tsWrap can keep the continuity state of each PID separate across
	 * calls.
	 */
	private CupertinoTransportStreamPIDContext videoPIDContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext audioPIDContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext dataPIDContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext ecmPIDContext = new CupertinoTransportStreamPIDContext();
	
	public CupertinoPacketizerLive()
	{
	}

	/**
	 * Restarts the header counter and the continuity state of the video, audio and data PIDs, for
	 * example before a new segment.
	 */
	public void resetCounters()
	{
		tsPacketCount = 0;
		
		videoPIDContext.resetContinuity();
		audioPIDContext.resetContinuity();
		dataPIDContext.resetContinuity();
	}
	
	/**
	 * Asks the given encryptor for ECM payloads and wraps each one into its own TS buffer on the
	 * ECM PID with stream id 0xF0 and no timestamps. Returns null when the encryptor returns null
	 * or an empty list. The encryptor argument is used instead of the encryptor field.
	 */
	public List<PacketFragment> getECMPESBytes(ICupertinoEncryptor _encryptor)
	{		
		List<PacketFragment> ecmPESBuffers = null;
		
		ecmPIDContext.isMediaData = false;
		ecmPIDContext.sendZeroLengthPES = false;
		ecmPIDContext.pts = -1;
		ecmPIDContext.dts = -1;
		ecmPIDContext.pcr = -1;
		ecmPIDContext.pid = ecmPID;
		// PES stream id 0xF0 (ECM stream)
		ecmPIDContext.streamId = -16;
		ecmPIDContext.signalSyncFrame = true;
		ecmPIDContext.signalDiscontinuity = false;
		
		List<PacketFragment> ecmESBuffers = _encryptor.getECMPESBytes(ecmPIDContext, videoPID, audioPID, dataPID, ecmPID);
		if(ecmESBuffers != null)
		{
			// A single-element list is reused for each payload and cleared after wrapping, so each
			// ECM fragment becomes a separate PES.
			List<PacketFragment> payloadList = new ArrayList<PacketFragment>();
			for(PacketFragment pesBytes : ecmESBuffers)
			{
				payloadList.add(pesBytes);
				int pesLen = pesBytes.getLen();
				
				byte[] tsBuf = CupertinoTransportStreamUtils.tsWrap(ecmPIDContext, payloadList, pesLen);
				
				// Created lazily, so an empty ECM list from the encryptor still yields null rather
				// than an empty list.
				if(ecmPESBuffers == null)
				{
					ecmPESBuffers = new ArrayList<PacketFragment>();
				}
				ecmPESBuffers.add(new PacketFragment(tsBuf, 0, tsBuf.length));
				
				payloadList.clear();
			}
		}
		return ecmPESBuffers;
	}
	
	/**
	 * Static pass-through to the shared utility. The timecode is in the 90 kHz units named by the
	 * parameter.
	 */
	public static byte[] getAudioID3TagHeader(long timecode0x90, int audioFrameSize, MediaCodecInfoAudio codecInfo, ICupertinoEncryptor encryptor)
	{
		return CupertinoTransportStreamUtils.getAudioID3TagHeader(timecode0x90, audioFrameSize, codecInfo, encryptor);
	}
	
	/**
	 * Shorthand for a header with no codec details and no encryptor.
	 */
	public byte[] getTSHeader(int videoCodecId, int audioCodecId)
	{
		return getTSHeader(videoCodecId, null, audioCodecId, null, null);
	}

	/**
	 * Builds the PAT and PMT as two consecutive 188-byte TS packets. Stream types come from the
	 * codec ids, and the PMT also gets the ECM PID and the optional codec info and encryptor.
	 * Exceptions are logged, not thrown.
	 */
	public byte[] getTSHeader(int videoCodecId, MediaCodecInfoVideo videoInfo, int audioCodecId, MediaCodecInfoAudio audioInfo, ICupertinoEncryptor _encryptor)
	{ 
		byte[] result = null;
		try
		{
			int pos = 0;
			// two 188-byte TS packets: PAT followed by PMT
			result = new byte[376];
			TransportStreamUtils.fillPAT(result, pos, tsPacketCount);
			
			int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodecId);
			int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodecId);
			
			// The PMT starts at the second packet, byte offset 188.
			pos += 188;
			TransportStreamUtils.fillPMT(result, pos, tsPacketCount, false, videoPID, audioPID, enableDataEvents?dataPID:-1, ecmPID, videoStreamType, audioStreamType, videoInfo, audioInfo, _encryptor);
			
			// Incremented only after both tables are filled, so the PAT and PMT of one header
			// share the same count.
			tsPacketCount++;		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.indexOf(30 - 34, ""), e);
		}
		
		return result;
	}
	
	/**
	 * Returns the ID3 frames serialized with the flags used throughout this class; returns null
	 * for null or empty frames. dataPacketsToAAC and dataPacketsToAC3 do the same.
	 */
	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		byte[] result = null;
		try
		{
			if(id3Frames != null && id3Frames.getSize() > 0)
			{
				result = id3Frames.serialize(true, false, 0);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.indexOf(105 / 34, ""), e);	
		}

		return result;
	}

	/**
	 * Concatenates the audio payloads with the first byte of each packet (the FLV audio flags
	 * byte) dropped. Example: packets of 418 and 313 bytes give a 729-byte result (417 + 312).
	 * Returns null when the total is 0, for example for an empty list.
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> fragments)
	{
		byte[] result = null;
		try
		{
			int totalSize = 0;
			for(CupertinoPacketHolder packet : fragments)
			{
				totalSize += packet.getPacket().getSize() - 1;
			}
			if (totalSize > 0)
			{
				result = new byte[totalSize];
				int resultOffset = 0;
				for(CupertinoPacketHolder packetHolder : fragments)
				{
					AMFPacket packet = packetHolder.getPacket();
					int size = packet.getSize();
					System.arraycopy(packet.getData(), 1, result, resultOffset, size - 1);
					resultOffset += (size - 1);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.concat("", 46 - -64), e);	
		}

		return result;

	}
	
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		byte[] result = null;
		try
		{
			if(id3Frames != null && id3Frames.getSize() > 0)
			{
				result = id3Frames.serialize(true, false, 0);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.concat("", 59 + 24), e);	
		}

		return result;
	}
	
	public byte[] dataPacketsToAC3(ID3Frames id3Frames)
	{
		byte[] result = null;
		try
		{
			if(id3Frames != null && id3Frames.getSize() > 0)
			{
				result = id3Frames.serialize(true, false, 0);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.concat("", 49 - -60), e);	
		}

		return result;
	}
	
	/**
	 * Same byte layout as audioPacketsToMP3: each packet minus its first flags byte, concatenated
	 * in list order.
	 */
	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> fragments)
	{
		byte[] result = null;
		try
		{
			int totalSize = 0;
			for(CupertinoPacketHolder packet : fragments)
			{
				totalSize += packet.getPacket().getSize() - 1;
			}
			if (totalSize > 0)
			{
				result = new byte[totalSize];
				int resultOffset = 0;
				for(CupertinoPacketHolder packetHolder : fragments)
				{
					AMFPacket packet = packetHolder.getPacket();
					int size = packet.getSize();
					System.arraycopy(packet.getData(), 1, result, resultOffset, size - 1);
					resultOffset += (size - 1);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.indexOf(60 - 12, ""), e);	
		}

		return result;

	}

	/**
	 * Builds a raw ADTS stream from FLV AAC packets. Config packets update the stored config and
	 * produce no output. Each raw frame gets a 7-byte ADTS header followed by its payload,
	 * optionally encrypted. Returns null when no frame was added.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> fragments)
	{	
		byte[] result = null;
		try
		{
			CupertinoTransportStreamWaitingAudio audioBuffer = new CupertinoTransportStreamWaitingAudio();

			for(CupertinoPacketHolder packetHolder : fragments)
			{
				AMFPacket packet = packetHolder.getPacket();
				long timecode0x90 = packetHolder.getTimecode90();
				
				int flags0 = packet.getFirstByte();
				int flags1 = packet.getSecondByte();
				byte[] packetData = packet.getData();
				int packetLen = packet.getSize();
				
				int codecId = FLVUtils.getAudioCodec(flags0);		

				// codec 10 is AAC; packet type 0 carries the codec config, 1 raw frames
				if (codecId == 10 && flags1 != 1)
				{
					if (flags1 == 0)
					{
						aacCodecConfig = AACUtils.decodeAACCodecConfig(packetData, 2);
					}
					continue;
				}
				
				// Non-AAC packets, and AAC frames seen before any config, are dropped.
				if (codecId != 10 || aacCodecConfig == null)
					continue;

				// The ADTS frame length covers the header plus the payload after the 2-byte FLV
				// prefix. Example: a 373-byte packet gives 371 + 7 = 378.
				aacCodecConfig.setSize(packetLen - 2 + 7);
				
				// 7-byte ADTS header
				byte[] header = new byte[7];
				
				if(forceAACProfile >= 0)
					aacCodecConfig.setProfileObjectType(forceAACProfile);
				
				// The header is built from the unencrypted length before encryption runs.
				AACUtils.frameToDTSBuffer(aacCodecConfig, header, 0);
				
				byte[] frameData = packetData;
				int frameDataOffset = 2;
				int frameDataLen = packetLen - frameDataOffset;
				
				if(encryptor != null)
				{
					// The encryptor is told the header length. A non-null result replaces the
					// payload and is used whole from offset 0; a null result leaves the original
					// payload in place.
					byte[] encryptedData = encryptor.encryptAudioFrame(codecId, frameData, frameDataOffset, frameDataLen, header.length);
					if(encryptedData != null)
					{
						frameData = encryptedData;
						frameDataOffset = 0;;
						frameDataLen = frameData.length;
					}
				}
				
				audioBuffer.fragments.add(new PacketFragment(header, 0, header.length));
				audioBuffer.size += header.length;

				audioBuffer.fragments.add(new PacketFragment(frameData, frameDataOffset, frameDataLen));
				audioBuffer.size += frameDataLen;
				audioBuffer.codec = codecId;

				audioBuffer.count++;
				
				// The buffer keeps the first and last frame timecodes, but only the bytes are
				// returned here.
				if (audioBuffer.timecode == -1)
				{
					audioBuffer.timecode = timecode0x90;
				}
				audioBuffer.lastTimecode = timecode0x90;
			}

			// Copies the fragments in order into a single array sized from the running total.
			if (audioBuffer.size > 0)
			{
				result = new byte[audioBuffer.size];
				int resultOffset = 0;
				for(PacketFragment fragment : audioBuffer.fragments)
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), result, resultOffset, fragment.getLen());
					resultOffset += fragment.getLen();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.concat("", 9 * 17), e);	
		}

		return result;
	}


	/**
	 * Serializes the ID3 frames and wraps them as one PES on the data PID, with stream id 0xBD,
	 * PTS set to the given 90 kHz timecode, and no DTS or PCR. Returns null for null or empty
	 * frames.
	 */
	public byte[] dataPacketsToTS(ID3Frames id3Data, long timecode0x90)
	{
		byte[] result = null;
		try
		{
			if(id3Data != null && id3Data.getSize() > 0)
			{
				byte[] buf = id3Data.serialize(true, false, 0);
				if(buf != null)
				{
					List<PacketFragment> payloadList = new ArrayList<PacketFragment>();
					payloadList.add(new PacketFragment(buf, 0, buf.length));
					
					dataPIDContext.sendZeroLengthPES = false;
					dataPIDContext.pts = timecode0x90;
					dataPIDContext.dts = -1;
					dataPIDContext.pcr = -1;
					dataPIDContext.pid = dataPID;
					// PES stream id 0xBD (private stream 1)
					dataPIDContext.streamId = -67;
					dataPIDContext.signalSyncFrame = true;
					
					// The encryptor prepares the data context before wrapping so that the
					// generated TS packets reflect its settings.
					if(encryptor != null)
					{
						encryptor.setupPIDContextForEncryption(dataPIDContext, IVHost.CONTENTTYPE_DATA);
					}
					
					result = CupertinoTransportStreamUtils.tsWrap(dataPIDContext, payloadList, buf.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.concat("", 21 * 63), e);		
		}
		
		return result;
	}
	
	/**
	 * Gathers the audio frames of the list into one PES on the audio PID. AAC frames get an ADTS
	 * header, as in audioPacketsToAAC. Codecs 1 and 2 use the payload after the one-byte flags,
	 * with no header. Packets of any other codec are dropped. Returns null when no bytes were
	 * collected.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> fragments)
	{
		byte[] result = null;
		
		int codecId = -1;
		try
		{
			CupertinoTransportStreamWaitingAudio audioBuffer = new CupertinoTransportStreamWaitingAudio();

			for(CupertinoPacketHolder packetHolder : fragments)
			{
				AMFPacket packet = packetHolder.getPacket();
				long timecode0x90 = packetHolder.getTimecode90();
				
				int flags0 = packet.getFirstByte();
				int flags1 = packet.getSecondByte();
				byte[] packetData = packet.getData();
				int packetLen = packet.getSize();
				codecId = FLVUtils.getAudioCodec(flags0);

				// codec 10 is AAC; packet type 0 carries the codec config, 1 raw frames
				if (codecId == 10 && flags1 != 1)
				{
					if (flags1 == 0)
					{
						aacCodecConfig = AACUtils.decodeAACCodecConfig(packetData, 2);
					}
					continue;
				}
				
				// Only AAC needs a prior config; frames of codecs 1 and 2 pass without one.
				if (codecId == 10 && aacCodecConfig == null)
					continue;
				
				int frameDataOffset = 0;
				int frameDataLen = 0;
				
				if (codecId == 10)
				{
					frameDataOffset = 2;
					frameDataLen = packetLen - frameDataOffset;
		
					byte[] header = new byte[7];
					
					if(forceAACProfile >= 0)
						aacCodecConfig.setProfileObjectType(forceAACProfile);
					
					// The frame length is derived from frameDataLen, which equals packetLen - 2
					// here, so it gives the same value as the AAC-only path.
					aacCodecConfig.setSize(frameDataLen + header.length);
					AACUtils.frameToDTSBuffer(aacCodecConfig, header, 0);
					
					byte[] frameData = packetData;
					if(encryptor != null)
					{
						byte[] encryptedData = encryptor.encryptAudioFrame(codecId, packetData, frameDataOffset, frameDataLen, header.length);
						if(encryptedData != null)
						{
							frameData = encryptedData;
							frameDataOffset = 0;;
							frameDataLen = frameData.length;
						}
					}
	
					audioBuffer.fragments.add(new PacketFragment(header, 0, header.length));
					audioBuffer.size += header.length;
	
					audioBuffer.fragments.add(new PacketFragment(frameData, frameDataOffset, frameDataLen));
					audioBuffer.size += frameDataLen;
					
					audioBuffer.codec = codecId;
	
					audioBuffer.count++;
	
					if (audioBuffer.timecode == -1)
					{
						audioBuffer.timecode = timecode0x90;
					}
					audioBuffer.lastTimecode = timecode0x90;
				}
				else if(codecId == 2 || codecId == 1)
				{
					frameDataOffset = 1;
					frameDataLen = packetLen - frameDataOffset;
					
					byte[] frameData = packetData;
					if(encryptor != null)
					{
						byte[] encryptedData = encryptor.encryptAudioFrame(codecId, packetData, frameDataOffset, frameDataLen, 0);
						if(encryptedData != null)
						{
							frameData = encryptedData;
							frameDataOffset = 0;
							frameDataLen = frameData.length;
						}
					}
					
					audioBuffer.fragments.add(new PacketFragment(frameData, frameDataOffset, frameDataLen));
					audioBuffer.size += frameDataLen;
					
					audioBuffer.codec = codecId;
	
					audioBuffer.count++;
	
					if (audioBuffer.timecode == -1)
					{
						audioBuffer.timecode = timecode0x90;
					}
					audioBuffer.lastTimecode = timecode0x90;
				}
			}

			// All frames share one PES whose PTS is the first frame's timecode.
			int totalSize = audioBuffer.size;
			if (totalSize > 0)
			{
				audioPIDContext.sendZeroLengthPES = false;
				audioPIDContext.pts = audioBuffer.timecode;
				audioPIDContext.dts = -1;
				audioPIDContext.pcr = -1;
				audioPIDContext.pid = audioPID;
				// PES stream id 0xC0 (first audio stream)
				audioPIDContext.streamId = -64;
				audioPIDContext.signalSyncFrame = true;
				
				if(encryptor != null)
				{
					encryptor.setupPIDContextForEncryption(audioPIDContext, IVHost.CONTENTTYPE_AUDIO);
					// codecId here is the codec of the last packet in the list, since the loop
					// overwrites it on each iteration.
					encryptor.encryptAudioFrames(codecId, audioPIDContext.pts, audioBuffer.fragments);
				}
				
				result = CupertinoTransportStreamUtils.tsWrap(audioPIDContext, audioBuffer.fragments, totalSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.indexOf(1012 / 250, ""), e);		
		}

		return result;
	}
	
	/**
	 * Converts one FLV video frame into TS bytes on the video PID. Packets under 5 bytes (flags
	 * byte plus 4-byte video header), unsupported codecs and config packets return null, as does a
	 * frame that prepareVideoFrame turns into no fragments.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder frame)
	{		
		byte[] result = null;
		
		try
		{
			AMFPacket videoPacket = frame.getPacket();
			   
			if(videoPacket.getSize() < 5)
				return null;
			  
			int videoCodec = FLVUtils.getVideoCodec(videoPacket);
			if(LiveStreamPacketizerCupertinoUtils.isValidVideoCodec(videoCodec) && !FLVUtils.isVideoCodecConfig(videoPacket))
			{
		        byte[] videoAMFFrame = videoPacket.getData();
		        
		        long	dts = frame.getTimecode90();
		        boolean	signalSyncFrame = FLVUtils.isVideoKeyFrame(videoPacket);
		        int		timecodeOffset = FLVUtils.getVideoTimecodeOffset(videoAMFFrame);
		        // The composition offset is in milliseconds, so it is scaled to 90 kHz ticks.
		        // Example: a DTS of 900000 with a 40 ms offset gives a PTS of 903600.
		        long	pts = dts + timecodeOffset*90;
		           
		        // Refreshed on every call so that setter changes apply from the next frame.
		        videoFrameContext.forceH264BaselineProfile = forceH264BaselineProfile;	        
		        videoFrameContext.encryptor = encryptor;
		        
		        CupertinoTransportStreamVideoFrameResult videoFrameResult = CupertinoTransportStreamUtils.prepareVideoFrame(videoFrameContext, videoPacket);
		        if(videoFrameResult != null && videoFrameResult.fragCount > 0)
		        {
					videoPIDContext.sendZeroLengthPES = alwaysSendZeroPacketLen;
					videoPIDContext.pts = pts;
					videoPIDContext.dts = dts;
					// The PCR is carried on the video PID and equals the frame's DTS.
					videoPIDContext.pcr = dts;
					videoPIDContext.pid = videoPID;
					// PES stream id 0xE0 (first video stream)
					videoPIDContext.streamId = -32;
					videoPIDContext.signalSyncFrame = signalSyncFrame;
				
					// Encryption may change fragment lengths, so fragSize is summed again before
					// wrapping; otherwise the PES length would not match the payload.
					if(videoFrameContext.encryptor != null)
					{
				        videoFrameContext.encryptor.encryptVideoFrame(videoCodec, videoPIDContext.pts, videoPIDContext.dts, videoFrameResult.pendingFragments);

				        videoFrameResult.fragSize = 0;
			        	for(PacketFragment frag : videoFrameResult.pendingFragments)
						{
				        	videoFrameResult.fragSize +=  frag.getLen();
				        }	        	
					}	
					
					if(encryptor != null)
					{				
						encryptor.setupPIDContextForEncryption(videoPIDContext, IVHost.CONTENTTYPE_VIDEO);
					}
					
					result = CupertinoTransportStreamUtils.tsWrap(videoPIDContext, videoFrameResult.pendingFragments, videoFrameResult.fragSize);
		        }		  
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.indexOf(29 + 68, ""), e);	
		}
				
		return result;
	}
	
	/**
	 * Stores the AAC config from a sequence header (codec 10, packet type 0) so that later AAC
	 * frames can get ADTS headers. Packets under 2 bytes and other audio packets are ignored.
	 */
	public void audioCodecConfigIngest(AMFPacket packet)
	{
		try
		{
			if (packet.getSize() < 2)
				return;
			
			int flags0 = packet.getFirstByte();
			int flags1 = packet.getSecondByte();
			int codecId = FLVUtils.getAudioCodec(flags0);
			byte[] packetData = packet.getData();
			
			// AAC codec config packet
			if (codecId == 10 && flags1 == 0)
			{
				aacCodecConfig = AACUtils.decodeAACCodecConfig(packetData, 2);
			}
		}
		catch(Exception e)
		{		
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.concat("", 27 - 20), e);
		}
	}

	/**
	 * For H.264 (7) or H.265 (12) config packets, stores both the split parameter sets and the
	 * decoded config info in the shared video frame context. Other codecs and packets under 2
	 * bytes leave the context unchanged.
	 */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		try
		{
			if(packet.getSize() < 2)
				return;
			
			int videoCodec = FLVUtils.getVideoCodec(packet);
			byte[] packetData = packet.getData();
			int packetLen = packet.getSize();
	 
			if(FLVUtils.isVideoCodecConfig(packet))
			{
				// codec 7 is H.264 (AVCC config), 12 is H.265 (HVCC config); config starts after the 5-byte prefix
				switch(videoCodec)
				{
					case 7:
					{
						// The AVCC/HVCC record starts after the 5-byte FLV video prefix, so its
						// length is packetLen - 5.
						videoFrameContext.h264CodecConfigPart = H264Utils.breakApartAVCC(packetData, 5, packetLen-5);
						videoFrameContext.h26xCodecConfigInfo = H264Utils.decodeAVCC(packetData, 5, packetLen-5);
						break;
					}
					case 12:
					{
						videoFrameContext.h265CodecConfigPart = H265Utils.breakApartHVCC(packetData, 5, packetLen-5);
						videoFrameContext.h26xCodecConfigInfo = H265Utils.decodeHVCC(packetData, 5, packetLen-5);
						break;
					}
				}
			}
		}
		catch(Exception e)
		{		
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.indexOf(57 + 67, ""), e);	
		}
	}

	public boolean isForceH264BaselineProfile()
	{
		return forceH264BaselineProfile;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}
	
	public int getForceAACProfile()
	{
		return forceAACProfile;
	}

	/**
	 * A value of -1 keeps the stream's own AAC profile; it takes effect on the next AAC frame
	 * processed.
	 */
	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}
	
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
		
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public ICupertinoEncryptor getEncryptor()
	{
		return encryptor;
	}

	/**
	 * Read by the audio, data and video conversion paths on each call, so setting or clearing it
	 * changes how later frames are encrypted and how their PID contexts are prepared.
	 */
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}
	
	/**
	 * Takes effect on the next header and the next wrapped PES. A PMT already sent keeps the old
	 * value.
	 */
	public void setVideoPID(int videoPID)
	{
		this.videoPID = videoPID;
	}

	public void setAudioPID(int audioPID)
	{
		this.audioPID = audioPID;
	}

	public void setDataPID(int dataPID)
	{
		this.dataPID = dataPID;
	}

	public void setECMPID(int ecmPID)
	{
		this.ecmPID = ecmPID;
	}

	/**
	 * Applies only to video PES, and is read on each video frame.
	 */
	public void setAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		this.alwaysSendZeroPacketLen = alwaysSendZeroPacketLen;
	}
	
	public boolean getAlwaysSendZeroPacketLen()
	{
		return alwaysSendZeroPacketLen;
	}
}
