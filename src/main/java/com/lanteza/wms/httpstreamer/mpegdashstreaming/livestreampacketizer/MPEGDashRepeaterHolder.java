/*
 * Records one packetizer event, and the constructor called decides its type: two ids alone give
 * RESET, the full chunk description gives START, a packet gives PACKET and an extra timecode gives
 * END. The two codec-info types have no constructor of their own and are reached only through
 * setRepeaterType, with the matching setCodecInfo call supplying the data. Fields that a type does
 * not use keep their defaults.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * One event of the live MPEG-DASH packetizer kept (by sequence number) for live repeaters: a
 * chunk start, a chunk end, a packet of the chunk, a stream reset or new audio/video codec info.
 */
public class MPEGDashRepeaterHolder
{
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_PACKET = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;

	private long sequence = 0;
	private long chunkId = 0;
	private int repeaterType = 0;
	private int chunkDuration = 0;
	/**
	 * -1 means no codec; only the START constructor sets these two fields.
	 */
	private int videoCodec = -1;
	private int audioCodec = -1;
	private long timecode = 0;
	private String originRepeaterContext = null;
	private CencInfo encInfo = null;
	private LiveStreamPacketizerPacketHolder packet = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	public MPEGDashRepeaterHolder(long sequence, long chunkId)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.repeaterType = REPEATER_RESET;
	}

	public MPEGDashRepeaterHolder(long sequence, long chunkId, int chunkDuration, int videoCodec, int audioCodec, long timecode, String originRepeaterContext, CencInfo encInfo)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.chunkDuration = chunkDuration;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.originRepeaterContext = originRepeaterContext;
		this.encInfo = encInfo;
		this.repeaterType = REPEATER_START;
	}

	/**
	 * The packet must not be null, because its timecode is read at once and copied into the
	 * holder's own timecode field.
	 */
	public MPEGDashRepeaterHolder(long sequence, long chunkId, LiveStreamPacketizerPacketHolder packet)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.packet = packet;
		this.timecode = packet.getTimecode();
		this.repeaterType = REPEATER_PACKET;
	}

	/**
	 * Differs from the RESET constructor only by the extra long timecode argument, so the argument
	 * count picks the event type.
	 */
	public MPEGDashRepeaterHolder(long sequence, long chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	public long getSequence()
	{
		return sequence;
	}

	public long getChunkId()
	{
		return chunkId;
	}

	/**
	 * Overrides the type the constructor set without clearing the fields that belonged to that
	 * type.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
