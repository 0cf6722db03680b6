/*
 * Implements ILiveReceiver by counting the bytes of each incoming audio, video and data packet
 * without storing them, so the getXMissing methods can report how much of the current packet is
 * still due. Packet, timecode, flush and statistics queries return fixed empties: null, -1 or 0.
 * Codec ids, source id and maximum latency are only stored and returned, and isPublishStreamReady
 * always reports ready.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

/**
 * A live receiver that keeps nothing: it only counts the bytes of each packet as they come in.
 * The start of the live repeater receivers, which override what they do with the data.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	// bytes of the current audio, video and data packet received so far
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	protected int src = 0;
	/**
	 * Defaults to 8000 and changes only through setMaximumLiveLatency.
	 */
	protected int maximumLiveLatency = 8000;
	/**
	 * -1 until a setter stores an id.
	 */
	protected int videoCodecId = -1;
	protected int audioCodecId = -1;

	public NullLiveReceiver()
	{
	}

	public void init(IMediaStream stream)
	{
	}

	public void resetTimecodes()
	{
	}

	/**
	 * Bytes of the current video packet still to come: size minus what has arrived, e.g. 1000 -
	 * 600 = 400.
	 */
	public int getVideoMissing(int size)
	{
		return size - videoLevel;
	}

	public int getDataMissing(int size)
	{
		return size - dataLevel;
	}

	public int getAudioMissing(int size)
	{
		return size - audioLevel;
	}

	public void startVideoPacket()
	{
	}

	/**
	 * The level grows by each chunk and drops to 0 once it reaches the packet size. A 1000-byte
	 * packet arriving as 600 then 400 leaves the level at 0, so the next packet starts out missing
	 * its full size; a chunk that overshoots also resets it to 0. The bytes themselves are not
	 * kept.
	 */
	public void addVideoData(byte[] data, int offset, int length, int size, long timecode)
	{
		videoLevel += length;
		if (videoLevel >= size)
			videoLevel = 0;
	}

	public void startDataPacket()
	{
	}

	public void addDataData(byte[] data, int offset, int length, int size, long timecode)
	{
		dataLevel += length;
		if (dataLevel >= size)
			dataLevel = 0;
	}

	public void startAudioPacket()
	{
	}

	public void addAudioData(byte[] data, int offset, int length, int size, long timecode)
	{
		audioLevel += length;
		if (audioLevel >= size)
			audioLevel = 0;
	}

	public int getPacketCount()
	{
		return 0;
	}

	/**
	 * -1 stands for no timecode; this receiver tracks none.
	 */
	public long getLastPacketTC()
	{
		return -1;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	/**
	 * Returns null rather than an empty list, as getLastPacket and getLastKeyFrame do.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public void trim(List<AMFPacket> stopPlayingList)
	{
	}

	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return maximumLiveLatency;
	}

	public void setMaximumLiveLatency(int max)
	{
		this.maximumLiveLatency = max;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Zeroing the levels drops any partly received packet, so the next publish starts counting
	 * from 0.
	 */
	public void close()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public long getTimecodeOffset()
	{
		return 0;
	}

	public void updateLoggingValues()
	{
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public void onStreamStart(List packets, long firstAbsTime)
	{
	}

	public void flush()
	{
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return null;
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	/**
	 * Always reports ready, whatever the arguments.
	 */
	public boolean isPublishStreamReady(boolean hasVideo, boolean hasAudio)
	{
		return true;
	}

	public void setMaximumPacketsPerSecond(int maxSize)
	{
	}

	public void shutdown()
	{
	}

	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public int getPublishBitrateVideo()
	{
		return 0;
	}

	public int getPublishBitrateAudio()
	{
		return 0;
	}

	public int getPublishBitrateVideo(int duration)
	{
		return 0;
	}

	public int getPublishBitrateAudio(int duration)
	{
		return 0;
	}

	public double getPublishFramerateVideo()
	{
		return 0;
	}

	/**
	 * Returns null, not an empty array.
	 */
	public int[] getPublishKeyFrameIntervalsVideo()
	{
		return null;
	}

	public double getPublishFramerateVideo(int duration)
	{
		return 0;
	}

	public long getPublishFrameCountVideo()
	{
		return 0;
	}

	public long getPublishFrameCountAudio()
	{
		return 0;
	}

	public long getPublishFrameCountData()
	{
		return 0;
	}
}
