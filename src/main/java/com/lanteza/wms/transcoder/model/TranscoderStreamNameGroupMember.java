/*
 * Tracks one named output rendition of a transcoder stream and fills a MediaListRendition with its
 * bitrate, codec string and display size once those are known. checkRediness looks up the stream
 * destination and the session destination by this member's name. It takes values from the
 * destination's configured encoder settings, or from the session's source when the configured
 * codec is -1, and records any gaps in the shared readiness object. Once a check finds nothing
 * missing, isAllReady latches true and later checks return at once. The lock guards name, the
 * rendition reads and the ready flag, and an owner can replace it so many members share one
 * monitor.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	/**
	 * Monitor for name, the rendition getter and isAllReady; setLock swaps it so a container can
	 * guard all its members with one monitor.
	 */
	protected Object lock = new Object();
	protected String name;
	protected MediaListRendition mediaListRendition;
	/**
	 * When false, video lookups are skipped: geVideoCodec returns -1 and checkRediness marks no
	 * video value missing.
	 */
	protected boolean isVideo;
	/**
	 * Starts true, but checkRediness may clear it on a last check when video flows and no audio
	 * does. From then on, audio is ignored by both the check and getAudioCodec.
	 */
	protected boolean isAudio;
	/**
	 * Set true only when a single check finds nothing missing, and nothing in this class sets it
	 * back to false.
	 */
	protected boolean isAllReady;
	
	/**
	 * Starts with an empty name, both audio and video expected, and not ready.
	 */
	public TranscoderStreamNameGroupMember()
	{
		name = "";
		mediaListRendition = new MediaListRendition();
		isVideo = true;
		isAudio = true;
		isAllReady = false;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * Returns the configured audio codec of the destination named by this member, or the session's
	 * source audio codec when the configured value is -1. Returns -1 if audio is off, either
	 * destination lookup fails, or the destination has no audio block. Example: configured -1 with
	 * source 10 yields 10.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcoderStream)
	{
		int ret = -1;
		if (isAudio)
		{
			
			TranscoderStreamDestination transcoderStreamDestination = transcoderStream.getDestination(name);
	
			TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination transcoderSessionDestination = transcoderSession.getSessionDestination(name);
			
			if (transcoderStreamDestination != null && transcoderSessionDestination != null)
			{
				TranscoderStreamDestinationAudio audio = transcoderStreamDestination.getAudio();
				if (audio != null)
				{
					ret = audio.getCodec();
					if (ret == -1)
						ret = transcoderSession.getSourceAudioCodec();
				}
			}
		}
		
		return ret;
	}
	
	
	/**
	 * Video counterpart of getAudioCodec, with the same lookups and the same -1 fallback, here to
	 * the session's source video codec.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcoderStream)
	{
		int ret = -1;
		if (isVideo)
		{
			
			TranscoderStreamDestination transcoderStreamDestination = transcoderStream.getDestination(name);
	
			TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination transcoderSessionDestination = transcoderSession.getSessionDestination(name);
			
			if (transcoderStreamDestination != null && transcoderSessionDestination != null)
			{
				TranscoderStreamDestinationVideo video = transcoderStreamDestination.getVideo();
				if (video != null)
				{
					ret = video.getCodec();
					if (ret == -1)
						ret = transcoderSession.getSourceVideoCodec();
				}
			}
		}
		
		return ret;
	}

	
	/**
	 * Only the ready-flag read and the final write hold the lock; the lookups and rendition
	 * updates in between run without it. Each gap sets a local flag that is copied into rediness.
	 * Those copies only ever set fields to true, so one rediness object can gather gaps from
	 * several members.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness,LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcoderStream)
	{
		synchronized(lock)
		{
			if (isAllReady)
				return;			
		}
		
		TranscoderStreamDestination transcoderStreamDestination = transcoderStream.getDestination(name);

		TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination transcoderSessionDestination = transcoderSession.getSessionDestination(name);

		// Without both destinations the method returns before touching rediness, so this member
		// adds no gaps and does not latch ready.
		if (transcoderStreamDestination == null || transcoderSessionDestination == null)
			return;

		
		// The rendition name is the destination's stream extension followed directly by its stream
		// name, with no separator; the empty string adds nothing.
		String dstName = transcoderSessionDestination.getDstStreamExt()+""+transcoderSessionDestination.getDstStreamName();
		this.mediaListRendition.setName(dstName);


		
		boolean audioBitrateMissing = false;
		boolean audioCodecMissing = false;
		boolean videoBitrateMissing = false;
		boolean videoCodecMissing = false;
		boolean sizeMissing = false;

		// A disabled destination, or one without an audio block, marks no audio value missing.
		if (transcoderStreamDestination.isEnable() && isAudio)
		{
			TranscoderStreamDestinationAudio audio = transcoderStreamDestination.getAudio();
			if (audio != null)
			{
				int codec = audio.getCodec();
				// A configured codec of -1 means no encoder codec is set, so bitrate and codec
				// come from the session's source instead.
				if (codec == -1)
				{
					//get codec from source
					
					if (transcoderSession.isSourceAudioBitrateAvailable())
						mediaListRendition.setBitrateAudio((int)transcoderSession.getSourceAudioBitrate());
					else
						audioBitrateMissing = true;
					
					// codec id
					int sourceCodec = transcoderSession.getSourceAudioCodec();
					if (sourceCodec == -1)
					{
						// On the last check, a member that also expects video drops audio when
						// video packets were processed but no audio packets were. An audio-less
						// source then stops blocking the codec; the bitrate gap from above can
						// still remain.
						if 
						(
							rediness.isLastCheck() && 
							isVideo && 
							transcoderSession.getMediaPacketsVideoProcessed()>0 && 
							transcoderSession.getMediaPacketsAudioProcessed() <= 0
						)
							isAudio = false;
						else
							audioCodecMissing = true;
					}
					else if (sourceCodec == 10)
					{
						// For source codecs 10 and 2 the codec string needs the session's parsed
						// audio info, and the codec counts as missing until that info exists.
						MediaCodecInfoAudio mediaCodecAudioInfo = transcoderSession.getSessionAudio().getCodecInfo();
						if (mediaCodecAudioInfo != null)
							mediaListRendition.setAudioCodecId(mediaCodecAudioInfo.toCodecsStr());
						else
							audioCodecMissing = true;
					}
					else if (sourceCodec == 2)
					{
						MediaCodecInfoAudio mediaCodecAudioInfo = transcoderSession.getSessionAudio().getCodecInfo();
						if (mediaCodecAudioInfo != null)
							mediaListRendition.setAudioCodecId(mediaCodecAudioInfo.toCodecsStr());
						else
							audioCodecMissing = true;
					}
					else
					{
						// Any other source codec yields a codec string built from the id alone,
						// which never counts as missing.
						MediaCodecInfoAudio mediaCodecAudioInfo = new MediaCodecInfoAudio();
						mediaCodecAudioInfo.setCodecId(sourceCodec);
						mediaListRendition.setAudioCodecId(mediaCodecAudioInfo.toCodecsStr());
					}
				}
				else if (codec == 10 || codec == 9 || codec == 12)
				{
					// codec info comes from the encoder
					int bitrate = audio.getBitrate();
					if (bitrate > 0)
						mediaListRendition.setBitrateAudio(bitrate);
					else
						audioBitrateMissing = true;
					
					MediaCodecInfoAudio mediaCodecAudioInfo = null;
					// For these configured codecs the codec string comes from this member's own
					// encoder in the session, looked up by name. No encoder, or no info from it
					// yet, means missing.
					TranscoderSessionAudioEncode transcoderSessionAudioEncode = transcoderSession.getSessionAudio().getEncode(name);
					if (transcoderSessionAudioEncode != null)
						mediaCodecAudioInfo = transcoderSessionAudioEncode.getCodecInfo();
					
					if (mediaCodecAudioInfo != null)
						mediaListRendition.setAudioCodecId(mediaCodecAudioInfo.toCodecsStr());
					else
						audioCodecMissing = true;
				}
				else
				{
					// Other configured codecs take the bitrate from settings and a codec string
					// built from the id alone.
					int bitrate = audio.getBitrate();
					if (bitrate > 0)
						mediaListRendition.setBitrateAudio(bitrate);
					else
						audioBitrateMissing = true;
					
					MediaCodecInfoAudio mediaCodecAudioInfo = new MediaCodecInfoAudio();
					mediaCodecAudioInfo.setCodecId(codec);
					mediaListRendition.setAudioCodecId(mediaCodecAudioInfo.toCodecsStr());
				}
			}
		}

		if (transcoderStreamDestination.isEnable() && isVideo)
		{
			TranscoderStreamDestinationVideo video = transcoderStreamDestination.getVideo();
			// Unlike audio, a missing video block marks bitrate, codec and size all missing.
			if (video == null)
			{
				videoBitrateMissing = true;
				videoCodecMissing = true;
				sizeMissing = true;
			}
			else
			{
				int codec = video.getCodec();
				if (codec == -1)
				{
					//get codec from source
					
					if (transcoderSession.isSourceVideoBitrateAvailable())
						mediaListRendition.setBitrateVideo((int)transcoderSession.getSourceVideoBitrate());
					else
						videoBitrateMissing = true;

					// codec id
					int sourceCodec = transcoderSession.getSourceVideoCodec();
					// With no source video codec known yet, codec and size are both missing; the
					// bitrate was judged separately above.
					if (sourceCodec == -1)
					{
						videoCodecMissing = true;
						sizeMissing = true;
					}
					else if (sourceCodec == 7 || sourceCodec == 12 || sourceCodec == 8)
					{
						// For source codecs 7, 12 and 8, the codec string and display size both
						// come from the session's parsed video info.
						MediaCodecInfoVideo mediaCodecVideoInfo = transcoderSession.getSessionVideo().getCodecInfo();
						if (mediaCodecVideoInfo != null)
						{
							mediaListRendition.setVideoCodecId(mediaCodecVideoInfo.toCodecsStr());
							mediaListRendition.setSize(mediaCodecVideoInfo.getDisplayWidth(),mediaCodecVideoInfo.getDisplayHeight());
						}
						else
						{
							videoCodecMissing = true;
							sizeMissing = true;
						}
					}
					else
					{
						// Other source codecs give an id-based codec string but set no size, and
						// size is not marked missing either.
						MediaCodecInfoVideo mediaCodecVideoInfo = new MediaCodecInfoVideo();
						mediaCodecVideoInfo.setCodecId(sourceCodec);
						mediaListRendition.setVideoCodecId(mediaCodecVideoInfo.toCodecsStr());
					}
				}
				else if (codec == 7 || codec == 12 || codec == 8)
				{
					// codec info and size come from the encoder
					int bitrate = video.getBitrate();
					if (bitrate > 0)
					{
						mediaListRendition.setBitrateVideo(bitrate);
						
						int vbrMaxBitrateFactor = video.getVBRMaxBitrateFactor();
						// The factor is a percentage of the average bitrate. Example: bitrate
						// 2000000 with factor 150 gives a peak of 3000000; factors below 100 set
						// no peak.
						if (vbrMaxBitrateFactor >= 100)
						{
							int peakBitrate = (bitrate*vbrMaxBitrateFactor)/100;
							mediaListRendition.setBitrateVideoPeak(peakBitrate);
						}
					}
					else
						videoBitrateMissing = true;
					
					MediaCodecInfoVideo mediaCodecVideoInfo = null;
					// Codec string and display size come from this member's encoder in the
					// session, found by name.
					TranscoderSessionVideoEncode transcoderSessionVideoEncode = transcoderSession.getSessionVideo().getEncode(name);
					if (transcoderSessionVideoEncode != null)
						mediaCodecVideoInfo = transcoderSessionVideoEncode.getCodecInfo();
					
					if (mediaCodecVideoInfo != null)
					{
						mediaListRendition.setVideoCodecId(mediaCodecVideoInfo.toCodecsStr());
						mediaListRendition.setSize(mediaCodecVideoInfo.getDisplayWidth(),mediaCodecVideoInfo.getDisplayHeight());
					}
					else
					{
						videoCodecMissing = true;
						sizeMissing = true;
					}
				}
				else
				{
					// Other configured video codecs set the bitrate and an id-based codec string
					// but never a size.
					int bitrate = video.getBitrate();
					if (bitrate > 0)
						mediaListRendition.setBitrateVideo(bitrate);
					else
						videoBitrateMissing = true;
					
					MediaCodecInfoVideo mediaCodecVideoInfo = new MediaCodecInfoVideo();
					mediaCodecVideoInfo.setCodecId(codec);
					mediaListRendition.setVideoCodecId(mediaCodecVideoInfo.toCodecsStr());
				}
			}
		}
		
		// Audio and video bitrate gaps merge into one bitrateMissing flag, while the codec gaps
		// stay separate.
		if (audioBitrateMissing || videoBitrateMissing)
			rediness.bitrateMissing = true;
		
		if (audioCodecMissing)
			rediness.audioCodecIdMissing = true;

		if (videoCodecMissing)
			rediness.videoCodecIdMissing = true;

		if (sizeMissing)
			rediness.sizeMissing = true;

		synchronized(lock)
		{		
			// The locals describe only this call. A disabled destination, or one with audio and
			// video both skipped, therefore latches ready.
			if (!audioBitrateMissing && !audioCodecMissing && !videoBitrateMissing && !videoCodecMissing && !sizeMissing)
				isAllReady = true;
		}
	}
	
	/**
	 * Builds the output stream name from a template. It takes the locked name, or a helper-built
	 * prefix plus the raw name field when that is null, then replaces a helper-supplied token with
	 * streamNameSource.
	 */
	public String getName(String streamNameSource)
	{
		String tmpStreamName = getName();
		if (tmpStreamName == null)
		{
			int key = TranscoderEncodeFrameHolder$1.valueOf();
			tmpStreamName = TranscoderEncodeFrameHolder$1.valueOf(key*3%key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 8), 799/172)+this.name;
		}
		int key = TranscoderEncodeFrameHolder$1.valueOf();
		tmpStreamName = tmpStreamName.replace(TranscoderEncodeFrameHolder$1.valueOf(key*5%key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 30) : "", 208/69), streamNameSource);
		return tmpStreamName;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String nameValue)
	{
		synchronized(lock)
		{
			name = nameValue;
		}
	}

	/**
	 * Returns the live rendition object, which checkRediness keeps writing into, rather than a
	 * copy.
	 */
	public MediaListRendition getMediaListRendition()
	{
		synchronized(lock)
		{
			return mediaListRendition;
		}
	}


}
