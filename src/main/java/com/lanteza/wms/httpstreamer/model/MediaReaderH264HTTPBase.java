/*
 * Turns an MP4 file into the frame lists of HTTP streaming chunks. The three fillChunk entry
 * points share one private fillChunk that, under the reader's lock, positions the inherited
 * cursor. It then walks either all tracks (readChunk, bounded by a video sample or a time) or one
 * track (readTrack, bounded by a sample or a 100ns timecode). Each kept frame goes through
 * addFrame, which first emits a codec config packet whenever that track's sample description
 * changes. After the lock is released, packets pass through the session's VOD transcoder and
 * insertCaptions before the chunk is marked successful.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.transcoder.vod.TranscoderVODChunkContext;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

/**
 * MP4 (H.264/H.265, AAC, ...) reader for the HTTP streamers: reads the frames of one chunk
 * (a range of video samples or a time range) into a MediaReaderH264Chunk instead of writing
 * them to a stream. The frames come out as FLV style packets with the codec config in front
 * whenever a track's sample description changes, run through the session's VOD transcoder
 * when the chunk asks for a transcoded bitrate, then through insertCaptions.
 */
public class MediaReaderH264HTTPBase extends MediaReaderH264
{
	/**
	 * Logger category for every error and debug line this reader writes.
	 */
	private static final Class<MediaReaderH264HTTPBase> CLASS = MediaReaderH264HTTPBase.class;
	
	/**
	 * READ_AUDIO and READ_VIDEO must equal the cursor's track type codes (8 audio, 9 video),
	 * because readTrack compares them directly with cursor.getCurrentType(). READ_ALL is 0,
	 * matches no track, and routes the private fillChunk to readChunk instead.
	 */
	private static final int READ_ALL = 0;
	private static final int READ_AUDIO = 8;
	private static final int READ_VIDEO = 9;
	
	/**
	 * When set, addFrame logs each AAC (codec 10) audio frame's sample, millisecond time,
	 * timecodeAlt and size. debugMP3Timecodes does the same for codec 2.
	 */
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	/**
	 * When set together with a positive buffer size, fillChunk sets the inherited read-ahead size
	 * to that size and the trigger to half of it, e.g. 65536 and 32768 for the default.
	 */
	protected boolean optimizeFileReads = false;
	protected int optimizeFileReadsBufferSize = 64 * 1024;
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;
	/**
	 * Byte length of the NAL unit size prefix. It stays 4 unless extractCodecInfoVideo decodes an
	 * avcC or hvcC that gives another value.
	 */
	protected int nalUnitLen = 4;
	
	/**
	 * Fills the codec info of the audio track: codec, and for AAC the values of its decoder config.
	 */
	protected void extractCodecInfoAudio(QTAtomtrak audioTrak, MediaCodecInfoAudio codecInfoAudio)
	{
		if (audioTrak == null || codecInfoAudio == null)
			return;
		
		// Codec id and version come from the reader's own fields, not from the track passed in.
		codecInfoAudio.setCodecId(audioCodec);
		codecInfoAudio.setCodecVersion(audioCodecVersion);
		
		QTAtomstbl stbl = audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		// Channel count and media timescale are only first guesses. For AAC the decoded config
		// below overwrites both channels and sample frequency.
		if (stbl != null && stbl.getAudioChannels() > 0)
			codecInfoAudio.setAudioChannels(stbl.getAudioChannels());
		
		long timescale = audioTrak.getMdiaAtom().getTimescale();
		if (timescale > 0)
			codecInfoAudio.setAudioSampleFrequency((int)timescale);
		
		// Only AAC (codec 10) has its config decoded. The config bytes are stored only when
		// decoding yields a frame, so a failed decode leaves the codec config as it was.
		if (audioCodec == 10)
		{
			byte[] codecConfig = getAudioCodecConfig(0);
			AACFrame aacFrame = codecConfig == null ? null : AACUtils.decodeAACCodecConfig(codecConfig, 0);
			if (aacFrame != null)
			{
				codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
				codecInfoAudio.setAudioExtendedObjectType(aacFrame.getExtendedObjectType());
				codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				codecInfoAudio.setAudioChannels(aacFrame.getChannels());
				codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
				codecInfoAudio.setCodecConfig(codecConfig);
			}
		}
	}
	
	/**
	 * Fills the codec info of the video track from its avcC (H.264) or hvcC (H.265) box and
	 * takes the NAL unit length size from it.
	 */
	protected void extractCodecInfoVideo(QTAtomtrak videoTrak, MediaCodecInfoVideo codecInfoVideo)
	{
		if (videoTrak == null || codecInfoVideo == null)
			return;
		
		QTAtomstbl stbl = videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		// Without a sample table, only the null checks above have run and nothing is filled.
		if (stbl == null)
			return;
		
		AVCCData avccData = stbl.getAVCCData();
		HVCCData hvccData = stbl.getHVCCData();
		// When a sample table has both boxes, avcC is used and hvcC is ignored.
		if (avccData != null)
		{
			byte[] codecConfig = avccData.getCodecSpecificBytes();
			H264CodecConfigInfo configInfo = codecConfig == null ? null : H264Utils.decodeAVCC(codecConfig, 0);
			// The codec id and the raw config bytes (possibly null) are stored even when the
			// config does not decode. nalUnitLen changes only on a successful decode.
			codecInfoVideo.setCodecId(7);
			if (configInfo != null)
			{
				codecInfoVideo.setVideoLevel(configInfo.levelIDC);
				codecInfoVideo.setVideoProfile(configInfo.profileIDC);
				codecInfoVideo.setVideoWidth(configInfo.width);
				codecInfoVideo.setVideoHeight(configInfo.height);
				codecInfoVideo.setDisplayWidth(configInfo.displayWidth);
				codecInfoVideo.setDisplayHeight(configInfo.displayHeight);
				codecInfoVideo.setFrameRate(configInfo.frameRate);
				nalUnitLen = configInfo.nalUnitLen;
			}
			codecInfoVideo.setCodecConfig(codecConfig);
		}
		else if (hvccData != null)
		{
			byte[] codecConfig = hvccData.getCodecSpecificBytes();
			H265CodecConfigInfo configInfo = codecConfig == null ? null : H265Utils.decodeHVCC(codecConfig, 0);
			// Same handling as the H.264 branch, with codec id 12.
			codecInfoVideo.setCodecId(12);
			if (configInfo != null)
			{
				codecInfoVideo.setVideoLevel(configInfo.getLevel());
				codecInfoVideo.setVideoProfile(configInfo.getProfile());
				codecInfoVideo.setVideoWidth(configInfo.getFrameWidth());
				codecInfoVideo.setVideoHeight(configInfo.getFrameHeight());
				codecInfoVideo.setDisplayWidth(configInfo.getDisplayWidth());
				codecInfoVideo.setDisplayHeight(configInfo.getDisplayHeight());
				codecInfoVideo.setFrameRate(configInfo.getFrameRate());
				nalUnitLen = configInfo.getNALUnitLen();
			}
			codecInfoVideo.setCodecConfig(codecConfig);
		}
	}
	
	/**
	 * Reads the chunk's audio, video and data frames; timecodeAlt is in 90kHz.
	 */
	protected void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		fillChunk(httpSession, chunk, READ_ALL);
	}
	
	/**
	 * Reads the audio frames from chunk.startSample; timecodeAlt is in 100ns units.
	 */
	protected void fillChunkAudio(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		fillChunk(httpSession, chunk, READ_AUDIO);
	}
	
	/**
	 * Reads the video frames from chunk.startSample; timecodeAlt is in 100ns units.
	 */
	protected void fillChunkVideo(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		fillChunk(httpSession, chunk, READ_VIDEO);
	}
	
	/**
	 * Lets a streamer add or change caption data in the packets of a filled chunk.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk)
	{
	}
	
	private void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk, int readType)
	{
		// Resetting first means a chunk that returns early is reported unsuccessful, and no
		// packets from an earlier fill of the same chunk object survive.
		chunk.successful = false;
		chunk.packets.clear();
		
		// The cursor and read-ahead settings are shared reader state, so positioning and reading
		// happen under the reader's lock. Transcoding and captions below run after the lock is
		// released.
		synchronized(lock)
		{
			// A reader with no open container or cursor returns with successful still false.
			if (container == null || cursor == null)
				return;
			
			try
			{
				if (optimizeFileReads && optimizeFileReadsBufferSize > 0)
				{
					readAheadSize = optimizeFileReadsBufferSize;
					readAheadTrigger = readAheadSize / 2;
				}
				
				if (readType == READ_ALL)
					readChunk(chunk);
				else
					readTrack(chunk, readType);
			}
			catch (Exception e)
			{
				// A read error is logged and ends the fill with successful false. Frames added
				// before the error remain in chunk.packets.
				WMSLoggerFactory.getLogger(CLASS).error("MediaReaderH264HTTPBase.fillChunk[" + getContextStr() + "]: ", e);
				return;
			}
		}
		
		// An exception from the transcoder is not caught here, so it propagates and leaves the
		// chunk unsuccessful.
		transcodeChunk(httpSession, chunk);
		
		try
		{
			// A caption failure is only logged; the chunk is still marked successful with the
			// uncaptioned packets.
			insertCaptions(chunk.packets, chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("MediaReaderH264HTTPBase.insertCaptions[" + getContextStr() + "]: ", e);
		}
		
		chunk.successful = true;
	}
	
	private void readChunk(MediaReaderH264Chunk chunk)
	{
		// Worked example: timecodeStart 10000 and timecodeDuration 4000 give a stopTime of 14000
		// ms.
		long stopTime = chunk.timecodeStart + chunk.timecodeDuration;
		// sampleVideoStop only picks the end rule when there is a start video sample and a video
		// track. A value of 0 or more stops at that video sample, -1 reads to the end of the file,
		// and -2 (or no start sample) stops at stopTime.
		boolean hasVideoStart = chunk.sampleVideoStart >= 0 && cursor.containsVideo();
		boolean stopAtVideoSample = hasVideoStart && chunk.sampleVideoStop >= 0;
		boolean readToEnd = hasVideoStart && chunk.sampleVideoStop == -1;
		
		positionCursor(hasVideoStart ? chunk.sampleVideoStart : -1, chunk.timecodeStart);
		
		// Last sample description seen per track, [0] for audio and [1] for video. Starting at -1
		// forces a config packet before the first audio and the first video frame of every read.
		long[] lastSampleDesc = {-1, -1};
		while (!cursor.isAtEnd())
		{
			int type = cursor.getCurrentType();
			long timeMillis = cursor.getTimeMillis();
			long sample = cursor.getSample();
			
			if (stopAtVideoSample)
			{
				// In sample-stop mode, the first video sample at or past sampleVideoStop ends the
				// chunk. Audio and data frames past stopTime are skipped rather than ending the
				// loop, because video frames before the stop sample may still follow them.
				if (type == 9 && sample >= chunk.sampleVideoStop)
					break;
				if (type != 9 && timeMillis >= stopTime)
				{
					cursor.moveNextSample();
					continue;
				}
			}
			else if (!readToEnd && timeMillis >= stopTime)
				break;
			
			if (isIncluded(chunk, type, sample))
			{
				// Data frames get 90kHz ticks from milliseconds (1 ms = 90). Audio and video use
				// the track's exact 100ns time scaled by 9/1000, e.g. 10,000,000 (1 s) becomes
				// 90,000. Multiplying before dividing keeps the sub-millisecond part.
				long timecodeAlt = timeMillis * 90;
				if (type == 8)
					timecodeAlt = cursor.audioTimecodeToTimeSL(cursor.audioSampleToTimecode(sample)) * 9 / 1000;
				else if (type == 9)
					timecodeAlt = cursor.videoTimecodeToTimeSL(cursor.videoSampleToTimecode(sample)) * 9 / 1000;
				
				addFrame(chunk, type, sample, timeMillis, timecodeAlt, lastSampleDesc);
			}
			
			cursor.moveNextSample();
		}
	}
	
	private void readTrack(MediaReaderH264Chunk chunk, int readType)
	{
		// The requested track's start sample is converted to milliseconds so positionCursor can
		// line the other tracks up with it.
		long startTime = 0;
		if (readType == READ_AUDIO)
			startTime = cursor.audioTimecodeToTimeMillis(cursor.audioSampleToTimecode(chunk.startSample));
		else
			startTime = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(chunk.startSample));
		
		positionCursor(-1, startTime);
		// The requested track is then put back on exactly startSample, overriding the sample
		// positionCursor chose for it from the time.
		if (readType == READ_AUDIO)
		{
			cursor.setAudioSample(chunk.startSample);
			cursor.resetAudioAtEnd();
		}
		else
		{
			cursor.setVideoSample(chunk.startSample);
			cursor.resetVideoAtEnd();
		}
		
		long[] lastSampleDesc = {-1, -1};
		while (!cursor.isAtEnd())
		{
			int type = cursor.getCurrentType();
			// Frames of the other tracks are stepped over without being read.
			if (type != readType)
			{
				cursor.moveNextSample();
				continue;
			}
			
			long sample = cursor.getSample();
			// endSample is exclusive: an endSample of 120 reads up to sample 119.
			if (chunk.endSample >= 0 && sample >= chunk.endSample)
				break;
			
			long timecodeSL = (type == 8) ? cursor.audioTimecodeToTimeSL(cursor.audioSampleToTimecode(sample)) : cursor.videoTimecodeToTimeSL(cursor.videoSampleToTimecode(sample));
			// lastTimecode bounds the read only when no endSample is given. endTimecode applies in
			// both cases but only when positive, so 0 and -1 mean no time limit.
			if (chunk.endSample < 0 && chunk.lastTimecode >= 0 && timecodeSL >= chunk.lastTimecode)
				break;
			if (chunk.endTimecode > 0 && timecodeSL >= chunk.endTimecode)
				break;
			
			// The track's 100ns timecode goes out unchanged as timecodeAlt, unlike readChunk,
			// which converts it to 90kHz.
			addFrame(chunk, type, sample, cursor.getTimeMillis(), timecodeSL, lastSampleDesc);
			cursor.moveNextSample();
		}
	}
	
	private boolean isIncluded(MediaReaderH264Chunk chunk, int type, long sample)
	{
		switch (type)
		{
			// Type codes: 8 audio, 9 video, 15 and 18 data. Any other type is dropped.
			case 8:
				return chunk.includeAudio;
			case 9:
				return chunk.includeVideo && (!chunk.keyFrameOnly || cursor.isKeyFrame());
			case 15:
			case 18:
				// A data sample whose index equals onMetadataSample is left out whenever that
				// index is set (0 or more).
				return chunk.includeData && !(onMetadataSample >= 0 && sample == onMetadataSample);
		}
		return false;
	}
	
	/**
	 * Adds the frame at the cursor, preceded by the track's codec config when its sample
	 * description differs from the previous frame's (always for the first frame).
	 */
	private void addFrame(MediaReaderH264Chunk chunk, int type, long sample, long timeMillis, long timecodeAlt, long[] lastSampleDesc)
	{
		// chunkHeaderValues is a shared field reused for every frame. Slot 0 gets the track type,
		// slot 2 the millisecond time and slot 3 the first byte at the cursor before
		// getFramePacket builds the frame from it.
		chunkHeaderValues[0] = type;
		chunkHeaderValues[2] = (int)timeMillis;
		chunkHeaderValues[3] = getFirstByte(cursor);
		
		long sampleDesc = getSampleDesc(cursor, sample, type);
		
		// Only audio and video carry codec config; data frames never get a config packet.
		if (type == 8 || type == 9)
		{
			int descIndex = type == 8 ? 0 : 1;
			if (sampleDesc != lastSampleDesc[descIndex])
			{
				// The config packet goes ahead of the frame with the same times. The new
				// description is recorded as handled even when no packet could be built, so no
				// further attempt is made until the description changes again.
				AMFPacket configPacket = type == 8 ? buildAudioConfigPacket(getAudioCodecConfig(sampleDesc)) : buildVideoConfigPacket(getVideoCodecConfig(sampleDesc));
				if (configPacket != null)
				{
					configPacket.setAbsTimecode(timeMillis);
					MediaReaderH264Packet configReaderPacket = new MediaReaderH264Packet(configPacket, timecodeAlt, sample, sampleDesc, true);
					// These offsets skip the 2-byte audio and 5-byte video headers written by the
					// build methods.
					configReaderPacket.setDataOffset(type == 8 ? 2 : 5);
					chunk.packets.add(configReaderPacket);
				}
				lastSampleDesc[descIndex] = sampleDesc;
			}
		}
		
		AMFPacket packet = getFramePacket(chunkHeaderValues, sample);
		// A frame the parent reader cannot build is skipped, but any config packet already added
		// for it stays in the chunk.
		if (packet == null)
			return;
		
		packet.setAbsTimecode(timeMillis);
		MediaReaderH264Packet readerPacket = new MediaReaderH264Packet(packet, timecodeAlt, sample, sampleDesc, false);
		
		// Raw frame data starts after audioExtraSize bytes for audio, after the 5-byte header for
		// video, and at 0 for data.
		int dataOffset = 0;
		if (type == 8)
			dataOffset = audioExtraSize;
		else if (type == 9)
			dataOffset = 5;
		readerPacket.setDataOffset(dataOffset);
		chunk.packets.add(readerPacket);
		
		if (type == 8 && ((debugAACTimecodes && audioCodec == 10) || (debugMP3Timecodes && audioCodec == 2)))
			WMSLoggerFactory.getLogger(CLASS).info("MediaReaderH264HTTPBase.fillChunk[" + getContextStr() + "]: audio sample:" + sample + " time:" + timeMillis + " timecodeAlt:" + timecodeAlt + " size:" + packet.getSize());
	}
	
	/**
	 * Puts the cursor on the given video sample (or the video sample at timeMillis) and the
	 * audio and data tracks on their first sample at or after that time.
	 */
	private void positionCursor(long videoSample, long timeMillis)
	{
		// Without video, the requested time is used directly for audio and data.
		long seekTime = timeMillis;
		if (cursor.containsVideo())
		{
			long vSample = videoSample;
			// A given video sample defines the seek time, so audio and data line up with that
			// frame rather than with timeMillis. Otherwise the video sample is looked up from the
			// time.
			if (vSample >= 0)
				seekTime = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(vSample));
			else
				vSample = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(seekTime));
			
			if (vSample >= 0)
			{
				cursor.setVideoSample(vSample);
				cursor.resetVideoAtEnd();
			}
		}
		
		if (cursor.containsAudio())
		{
			long aSample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(seekTime));
			if (aSample >= 0)
			{
				long audioTime = cursor.audioTimecodeToTimeMillis(cursor.audioSampleToTimecode(aSample));
				// Audio moves one sample forward when the found sample starts before seekTime and
				// a next sample exists. For example, with seekTime 10000 and a found sample at
				// 9980 ms, the next sample is used.
				if (audioTime < seekTime && cursor.getAudioSampleValid(aSample + 1))
					aSample++;
				cursor.setAudioSample(aSample);
				cursor.resetAudioAtEnd();
			}
		}
		
		if (cursor.containsData())
		{
			long dSample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(seekTime));
			if (dSample >= 0)
			{
				cursor.setDataSample(dSample);
				cursor.resetDataAtEnd();
			}
			else
				cursor.setDataAtEnd();
		}
	}
	
	private AMFPacket buildVideoConfigPacket(byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;
		
		// Laid out as an FLV video tag: byte 0 is the key frame flag 0x10 plus the codec id, byte
		// 1 is zero for a sequence header, and bytes 2 to 4 are a zero composition time. The
		// config follows, so a 40-byte config gives a 45-byte packet.
		AMFPacket packet = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, 0, codecConfig.length + 5);
		byte[] data = packet.getData();
		data[0] = (byte)(0x10 | videoCodec);
		data[1] = 0;
		data[2] = 0;
		data[3] = 0;
		data[4] = 0;
		packet.addDataEx(codecConfig, 0, 5, codecConfig.length);
		return packet;
	}
	
	private AMFPacket buildAudioConfigPacket(byte[] codecConfig)
	{
		// Only AAC configs become packets; every other audio codec gets no config packet.
		if (codecConfig == null || audioCodec != 10)
			return null;
		
		AMFPacket packet = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, codecConfig.length + 2);
		byte[] data = packet.getData();
		// Byte 0 is the reader's FLV audio tag byte and byte 1 is zero for the AAC sequence
		// header; the config starts at offset 2.
		data[0] = (byte)audioType;
		data[1] = 0;
		packet.addDataEx(codecConfig, 0, 2, codecConfig.length);
		return packet;
	}
	
	/**
	 * When the chunk asks for a bitrate of the session's VOD transcoder, replaces its frames
	 * with the transcoded ones of that rendition.
	 */
	private void transcodeChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		// A bitrate of 0 or less (the default is -1) keeps the original frames.
		if (httpSession == null || chunk.bitrate <= 0)
			return;
		
		TranscoderVODSession vodSession = httpSession.getTranscoderVODSession();
		if (vodSession == null)
			return;
		
		IHTTPStreamerTranscoderVODDestinationIndex destinationIndex = httpSession.getTranscoderVODIndex(String.valueOf(chunk.bitrate));
		if (destinationIndex == null || destinationIndex.getTranscoderVODDestination() == null)
			return;
		
		TranscoderVODChunkContext context = vodSession.fillChunkStart(destinationIndex.getTranscoderVODDestination(), chunk);
		try
		{
			vodSession.fillChunkTranscode(context, chunk.packets);
		}
		finally
		{
			// fillChunkStop runs even when transcoding throws, so every context started above is
			// stopped.
			vodSession.fillChunkStop(context);
		}
	}
}
