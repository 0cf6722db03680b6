/*
 * Base for live stream types that hands almost all publish-side work to an ILiveReceiver: incoming
 * audio, video and data bytes, the packets players read, codec config packets, packetizer lookup
 * and publish statistics. init creates a LiveReceiver when a subclass has not set one, then gives
 * it the source id and this stream. The add*Data methods read the current packet's timecode and
 * size under the stream lock and call the receiver outside it. Close, shutdown and logging updates
 * reach the receiver only when this stream is not a play stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

/**
 * The base of live stream types: the published audio, video and data go to a live receiver, which
 * keeps the packets players read. A subclass may set another receiver before init; else a
 * LiveReceiver is used.
 */
public abstract class MediaStreamLiveAbstract extends MediaStream
{
	/**
	 * Null until init unless a subclass sets it first; most methods below call it without a null
	 * check, so they need init to have run.
	 */
	protected ILiveReceiver liveReceiver = null;

	public MediaStreamLiveAbstract()
	{
		super();
	}

	public void init(MediaStreamMap parent, int src, WMSProperties properties)
	{
		super.init(parent, src, properties);

		if (liveReceiver == null)
			liveReceiver = new LiveReceiver();
		// The source id is set before the receiver's init, so init already sees it.
		liveReceiver.setSrc(src);
		liveReceiver.init(this);
	}

	/**
	 * Keeps the receiver's src in step; the null check covers calls made before init.
	 */
	public void setSrc(int src)
	{
		super.setSrc(src);
		if (liveReceiver != null)
			liveReceiver.setSrc(src);
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public void addAudioData(byte[] buf, int pos, int len)
	{
		long audioTC;
		int audioSize;
		// Timecode and size are read together under the lock so the receiver gets a matching pair;
		// the receiver call itself stays outside the lock.
		synchronized(lock)
		{
			audioTC = this.audioTC;
			audioSize = this.audioSize;
		}
		liveReceiver.addAudioData(buf, pos, len, audioSize, audioTC);
	}

	public void addVideoData(byte[] buf, int pos, int len)
	{
		long videoTC;
		int videoSize;
		synchronized(lock)
		{
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}
		liveReceiver.addVideoData(buf, pos, len, videoSize, videoTC);
	}

	public void addDataData(byte[] buf, int pos, int len)
	{
		long dataTC;
		int dataSize;
		synchronized(lock)
		{
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}
		liveReceiver.addDataData(buf, pos, len, dataSize, dataTC);
	}

	/**
	 * Bytes still missing from the current audio packet, worked out by the receiver from the
	 * packet size; with NullLiveReceiver, a size of 1000 after 400 bytes gives 600.
	 */
	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(getAudioSize());
	}

	public int getVideoMissing()
	{
		return liveReceiver.getVideoMissing(getVideoSize());
	}

	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(getDataSize());
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	// publishing stopped: close() has already flushed and cleared the receiver
	public void publish()
	{
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	/**
	 * The stream's own close runs first; a play stream leaves the receiver alone.
	 */
	public void close()
	{
		super.close();
		if (!isPlay())
			liveReceiver.close();
	}

	public void shutdown()
	{
		super.shutdown();
		if (!isPlay())
			liveReceiver.shutdown();
	}

	/**
	 * The receiver picks the config for the given packet timecode; null means it holds none.
	 */
	public AMFPacket getAudioCodecConfigPacket(long packetTimecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(packetTimecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket codecConfig)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, codecConfig);
	}

	public AMFPacket getVideoCodecConfigPacket(long packetTimecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(packetTimecode);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket codecConfig)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, codecConfig);
	}

	/**
	 * Readiness is decided only by the receiver; NullLiveReceiver always answers true.
	 */
	public boolean isPublishStreamReady(boolean isPlayWaitForAudio, boolean isPlayWaitForVideo)
	{
		return liveReceiver.isPublishStreamReady(isPlayWaitForAudio, isPlayWaitForVideo);
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return liveReceiver.getLiveStreamPacketizer(packetizerName);
	}

	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraDataMap)
	{
		liveReceiver.addAudioExtraData(extraDataMap);
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraDataMap)
	{
		liveReceiver.addVideoExtraData(extraDataMap);
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraDataMap)
	{
		liveReceiver.addDataExtraData(extraDataMap);
	}

	/**
	 * The publish codec ids map onto the receiver's plain codec id getters and setters.
	 */
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}

	public int getPublishBitrateVideo()
	{
		return liveReceiver.getPublishBitrateVideo();
	}

	public int getPublishBitrateAudio()
	{
		return liveReceiver.getPublishBitrateAudio();
	}

	/**
	 * The duration overloads pass the measurement window straight to the receiver.
	 */
	public int getPublishBitrateVideo(int duration)
	{
		return liveReceiver.getPublishBitrateVideo(duration);
	}

	public int getPublishBitrateAudio(int duration)
	{
		return liveReceiver.getPublishBitrateAudio(duration);
	}

	public double getPublishFramerateVideo()
	{
		return liveReceiver.getPublishFramerateVideo();
	}

	public double getPublishFramerateVideo(int duration)
	{
		return liveReceiver.getPublishFramerateVideo(duration);
	}

	public int[] getPublishKeyFrameIntervalsVideo()
	{
		return liveReceiver.getPublishKeyFrameIntervalsVideo();
	}

	public long getPublishFrameCountVideo()
	{
		return liveReceiver.getPublishFrameCountVideo();
	}

	public long getPublishFrameCountAudio()
	{
		return liveReceiver.getPublishFrameCountAudio();
	}

	public long getPublishFrameCountData()
	{
		return liveReceiver.getPublishFrameCountData();
	}

	/**
	 * The stream's own values are updated first, and the receiver's only when publishing.
	 */
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if (!isPlay())
			liveReceiver.updateLoggingValues();
	}
}
