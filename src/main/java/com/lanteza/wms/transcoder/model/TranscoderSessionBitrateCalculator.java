/*
 * Estimates the audio and video bitrates of a live stream for a transcoder session. Packets arrive
 * through the outer handlePacket. Audio and video frames, except codec config packets, go to one
 * CalculatorValues per track, and data packets go to inspectOnMetaData. The getters prefer
 * bitrates found in stream metadata over the measured ones. init should run before any packets so
 * the configured gap limits reach both CalculatorValues. calculating turns false once both
 * metadata rates are known or the wall-clock window has passed.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

public class TranscoderSessionBitrateCalculator
{

	/**
	 * Accumulates bytes and time for one track from the timecodes of successive packets; a
	 * startTimecode of -1 means no packet has been seen yet.
	 */
	class CalculatorValues
	{
		long startTimecode = -1;
		long lastTimecode = -1;
		int lastSize = -1;
		long totalBytes = -1;
		long totalTime = -1;
		/**
		 * Gap limits for this track; init overwrites them with the configured per-track values.
		 */
		int defaultDuration = 30;
		int maxDuration = 1000;
		int minDuration = 5;
		String contextStr = "";
		
		/**
		 * The first packet only sets the start. Each later packet adds the gap since the previous
		 * packet and the previous packet's size, so the newest packet's bytes are counted only
		 * when the next packet arrives.
		 */
		public void handlePacket(IMediaStream stream, AMFPacket packet)
		{
			long timecode = packet.getAbsTimecode();
			int size = packet.getSize();
			if (startTimecode < 0)
			{
				startTimecode = timecode;
			}
			else
			{
				long duration = timecode - lastTimecode;

				// Gaps outside minDuration..maxDuration are replaced by defaultDuration, and so
				// are negative gaps from timecodes going backwards. With the defaults 5, 1000 and
				// 30, a gap of 2 or of 1500 counts as 30.
				if (duration < minDuration)
					duration = defaultDuration;
				else if (duration > maxDuration)
					duration = defaultDuration;

				totalTime += duration;
				totalBytes += lastSize;
			}
			lastTimecode = timecode;
			lastSize = size;
		}
		
		public long getBitrate()
		{
			// Returns 0 until a gap has raised totalTime above zero, which also keeps the division
			// below from dividing by zero.
			if (totalTime <= 0)
				return 0;
			// Bytes times 8 times 1000, divided by time: 5000 bytes over a time of 1000 gives
			// 40000.
			return totalBytes * 8 * 1000 / totalTime;
		}
	}

	protected boolean calculating = true;
	protected long startTimecode = -1;
	/**
	 * Length of the measuring window, compared against wall-clock milliseconds in handlePacket.
	 */
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;
	protected int bitrateCalculatorMinAudioDuration = 5;
	protected int bitrateCalculatorMinVideoDuration = 5;

	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();
	
	/**
	 * Set from stream metadata; when true, the matching getter returns the metadata rate instead
	 * of the measured one.
	 */
	protected boolean haveAudioDataRate = false;
	protected int audioDataRate = -1;
	protected boolean haveVideoDataRate = false;
	protected int videoDataRate = -1;
		
	/**
	 * Reads configured overrides, passing each field's current value alongside its key, then
	 * copies the per-track limits into audioValues and videoValues.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		WMSProperties props = liveStreamTranscoder.getProperties();

		// property keys are resolved from encoded strings
		int durationKey = TranscoderEncodeFrameHolder$1.valueOf();
		this.bitrateCalculatorDuration = props.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf(durationKey * 5 % durationKey != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(105, "") : "", 57 * 55), this.bitrateCalculatorDuration);
		int defaultAudioKey = TranscoderEncodeFrameHolder$1.valueOf();
		this.bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf(defaultAudioKey * 4 % defaultAudioKey != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 27) : "", 885 / 144), this.bitrateCalculatorDefaultAudioDuration);
		int defaultVideoKey = TranscoderEncodeFrameHolder$1.valueOf();
		this.bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf(defaultVideoKey * 3 % defaultVideoKey != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(116, "") : "", -5 - -7), this.bitrateCalculatorDefaultVideoDuration);
		int maxAudioKey = TranscoderEncodeFrameHolder$1.valueOf();
		this.bitrateCalculatorMaxAudioDuration = props.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf(maxAudioKey * 4 % maxAudioKey != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 86) : "", 32 + 7), this.bitrateCalculatorMaxAudioDuration);
		int maxVideoKey = TranscoderEncodeFrameHolder$1.valueOf();
		this.bitrateCalculatorMaxVideoDuration = props.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf(maxVideoKey * 2 % maxVideoKey == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 113), 57 * 33), this.bitrateCalculatorMaxVideoDuration);
		int minAudioKey = TranscoderEncodeFrameHolder$1.valueOf();
		this.bitrateCalculatorMinAudioDuration = props.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf(minAudioKey * 2 % minAudioKey != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(85, "") : "", 99 + 112), this.bitrateCalculatorMinAudioDuration);
		int minVideoKey = TranscoderEncodeFrameHolder$1.valueOf();
		this.bitrateCalculatorMinVideoDuration = props.getPropertyInt(TranscoderEncodeFrameHolder$1.valueOf(minVideoKey * 2 % minVideoKey == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(44, ""), 1607 / 251), this.bitrateCalculatorMinVideoDuration);
		
		// Common prefix for the contextStr of both tracks; each track appends its own suffix
		// below.
		String tmp = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();

		this.audioValues.defaultDuration = this.bitrateCalculatorDefaultAudioDuration;
		this.audioValues.maxDuration = this.bitrateCalculatorMaxAudioDuration;
		this.audioValues.minDuration = this.bitrateCalculatorMinAudioDuration;
		int audioKey = TranscoderEncodeFrameHolder$1.valueOf();
		this.audioValues.contextStr = tmp+TranscoderEncodeFrameHolder$1.valueOf(audioKey * 2 % audioKey != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 49) : "", 61 * 37);
		
		this.videoValues.defaultDuration = this.bitrateCalculatorDefaultVideoDuration;
		this.videoValues.maxDuration = this.bitrateCalculatorMaxVideoDuration;
		this.videoValues.minDuration = this.bitrateCalculatorMinVideoDuration;
		int videoKey = TranscoderEncodeFrameHolder$1.valueOf();
		this.videoValues.contextStr = tmp+TranscoderEncodeFrameHolder$1.valueOf(videoKey * 2 % videoKey != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 87) : "", 11 * 43);
	}
	
	public void inspectOnMetaData(IMediaStream stream, AMFPacket dataAmfPacket)
	{
		// Packets that yield no metadata are ignored.
		OnMetadataBasic metadata = FLVUtils.getOnMetadataData(dataAmfPacket);
		if (metadata == null)
			return;

		// Only positive rates are taken, and a later metadata packet with a positive rate replaces
		// the earlier one. For example, 128 becomes 128 * 1024 = 131072.
		if (metadata.audiodatarate > 0)
		{
			haveAudioDataRate = true;
			audioDataRate = (int)(metadata.audiodatarate * 1024);
		}

		if (metadata.videodatarate > 0)
		{
			haveVideoDataRate = true;
			videoDataRate = (int)(metadata.videodatarate * 1024);
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// The window runs on server wall-clock time, not packet timecodes, so time between calls
		// counts even when packet timecodes stall.
		long timecode = System.currentTimeMillis();
		if (startTimecode < 0)
			startTimecode = timecode;

		switch(amfPacket.getType())
		{
			case IVHost.CONTENTTYPE_VIDEO: // video
			{
				// Codec config packets are skipped so their sizes and timecodes stay out of the
				// averages.
				if (!FLVUtils.isVideoCodecConfig(amfPacket))
					videoValues.handlePacket(stream, amfPacket);
				break;
			}
			case IVHost.CONTENTTYPE_AUDIO: // audio
			{
				if (!FLVUtils.isAudioCodecConfig(amfPacket))
					audioValues.handlePacket(stream, amfPacket);
				break;
			}
			case IVHost.CONTENTTYPE_DATA: // data
			{
				inspectOnMetaData(stream, amfPacket);
				break;
			}
		}
		
		// Checked after every packet; with the default 3000, a packet arriving 3001 ms after the
		// first one ends the window. handlePacket itself never reads calculating, so callers
		// decide whether to keep feeding packets once it turns false.
		if ((haveAudioDataRate && haveVideoDataRate) ||
			(timecode - startTimecode) > this.bitrateCalculatorDuration)
			this.calculating = false;
	}
	
	public boolean isCalculating()
	{
		return this.calculating;
	}

	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}

	/**
	 * The metadata rate wins over the measured estimate, and the measured estimate is 0 until a
	 * gap has been recorded.
	 */
	public long getVideoBitrate()
	{
		if (haveVideoDataRate)
			return videoDataRate;
		return videoValues.getBitrate();
	}
	
	public long getAudioBitrate()
	{
		if (haveAudioDataRate)
			return audioDataRate;
		return audioValues.getBitrate();
	}
}
