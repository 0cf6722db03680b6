/*
 * Watches incoming audio and video packets for one live stream and prepares what the WebM
 * packetizer needs. The codec of the first packet of each type is reported once to the chunk
 * writer. Whenever a config packet for a supported codec arrives, it becomes the held config for
 * its type, and the WebM header is rebuilt from both held configs and handed to the writer as the
 * stream start data.
 */
package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

public class WebMStreamingPacketHandler
{
	/**
	 * These track ids must match the ids the packetizer writes into each frame header.
	 */
	public static final int VIDEOTRACKID = 2;
	public static final int AUDIOTRACKID = 1;

	private Object lock = new Object();

	private boolean abortMessaging = false;

	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataUnusedLimit = 120;
	private IWebMChunkWriter chunkWriter = null;

	private AMFPacket audioConfigPacket = null;
	private AMFPacket videoConfigPacket = null;

	private boolean audioCodecPending = true;
	private boolean videoCodecPending = true;

	public WebMStreamingPacketHandler()
	{
		super();
	}

	public void init(IWebMChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public Object getLock()
	{
		return lock;
	}

	private final boolean isAudioCodec(int codec)
	{
		return codec == 9 || codec == 12;
	}

	private final boolean isVideoCodec(int codec)
	{
		return codec == 8;
	}

	/**
	 * Returns false and stores nothing when WebMUtils yields no header; handlePacket ignores the
	 * result.
	 */
	private final boolean writeHeader(IMediaStream stream, AMFPacket audioConfig, AMFPacket videoConfig)
	{
		byte[] header = WebMUtils.getWebMHeader(stream, audioConfig, AUDIOTRACKID, videoConfig, VIDEOTRACKID);
		if (header != null)
		{
			int audioCodecId = stream.getPublishAudioCodecId();
			int videoCodecId = stream.getPublishVideoCodecId();
			// Logs the stream context with the video and audio codec names.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(JSON.concat("", 950 / 227) + stream.getContextStr() + JSON.concat("Y?&qamod6", 641 / 150) + FLVUtils.videoCodecToString(videoCodecId) + JSON.concat("", 51 * 53) + FLVUtils.audioCodecToString(audioCodecId));
			synchronized (lock)
			{
				chunkWriter.setStreamStartData(header);
			}
			return true;
		}
		return false;
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		int type = amfPacket.getType();
		if (type == IVHost.CONTENTTYPE_AUDIO || type == IVHost.CONTENTTYPE_VIDEO)
		{
			if (type == IVHost.CONTENTTYPE_AUDIO)
			{
				audioPacketCount++;

				int codec = FLVUtils.getAudioCodec(amfPacket);

				synchronized (lock)
				{
					// Only the first audio packet sets the codec, even when it is unsupported; for
					// example a first packet with codec 10 makes the packetizer return empty
					// lists.
					if (audioCodecPending)
					{
						chunkWriter.setAudioCodec(codec);
						audioCodecPending = false;
					}
				}

				// A new config replaces the old one and the header is rebuilt with whatever video
				// config is held, which may still be null.
				if (isAudioCodec(codec) && FLVUtils.isAudioCodecConfig(amfPacket))
				{
					audioConfigPacket = amfPacket;
					writeHeader(stream, audioConfigPacket, videoConfigPacket);
				}

			}
			else if (type == IVHost.CONTENTTYPE_VIDEO)
			{
				videoPacketCount++;

				int codec = FLVUtils.getVideoCodec(amfPacket);

				synchronized (lock)
				{
					if (videoCodecPending)
					{
						chunkWriter.setVideoCodec(codec);
						videoCodecPending = false;
					}
				}

				// Same as audio: the header is rebuilt with the current audio config, which may
				// still be null.
				if (isVideoCodec(codec) && FLVUtils.isVideoCodecConfig(amfPacket))
				{
					videoConfigPacket = amfPacket;
					writeHeader(stream, audioConfigPacket, videoConfigPacket);
				}
			}
		}
	}
}
