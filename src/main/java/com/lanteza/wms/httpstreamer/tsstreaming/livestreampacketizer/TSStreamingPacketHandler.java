package com.lanteza.wms.httpstreamer.tsstreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

public class TSStreamingPacketHandler
{
    private static final Class<TSStreamingPacketHandler> CLASS = TSStreamingPacketHandler.class;

	public final static int VIDEOTRACKID = 2;
	public final static int AUDIOTRACKID = 1;

	private Object lock = new Object();
	
	private boolean started = false;

	private int audioPacketCount = 0;
	private int videoPacketCount = 0;

	private int packetLimit = 120;

	private ITSChunkWriter chunkWriter = null;

	private AMFPacket audioConfigPacket = null;
	private AMFPacket videoConfigPacket = null;

	private boolean audioCodecPending = true;
	private boolean videoCodecPending = true;
	
	/**
	 * Initializes this handler with the chunk writer that receives the detected codecs.
	 * @param chunkWriter the writer to report codec information to
	 */
	public void init(ITSChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
	/**
	 * Returns the lock object used to synchronize method access. 
	 * @return the lock object
	 */
	public Object getLock()
	{
		return lock;
	}

	private final boolean isSupportedAudioCodec(int audioCodec)
	{
		return audioCodec == 9 || audioCodec == 12;
	}
	
	private final boolean isSupportedVideoCodec(int videoCodec)
	{
		return videoCodec == 8;
	}
		
	private final boolean processCodecConfig(IMediaStream stream, AMFPacket audioConfigPacket, AMFPacket videoConfigPacket)
	{
		return false;
	}

	/**
	 * Processes each packet added to the media stream
	 * @param stream IMediaStream that the packets belong to
	 * @param packet IPacket to process
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		int packetType = packet.getType();
		boolean codecConfigReady = false;

		switch (packetType)
		{
			case IVHost.CONTENTTYPE_AUDIO:	// audio
			case IVHost.CONTENTTYPE_VIDEO:	// video
				if (packetType == IVHost.CONTENTTYPE_AUDIO)
				{
					audioPacketCount++;
					
					int audioCodec = FLVUtils.getAudioCodec(packet);
					synchronized(lock)
					{
						if (audioCodecPending)
						{
							chunkWriter.setAudioCodec(audioCodec);
							audioCodecPending = false;
						}
					}

					if (isSupportedAudioCodec(audioCodec) && 
						FLVUtils.isAudioCodecConfig(packet))
					{
						audioConfigPacket = packet;
						codecConfigReady = processCodecConfig(stream, audioConfigPacket, videoConfigPacket);
					}
				}
				else if (packetType == IVHost.CONTENTTYPE_VIDEO)
				{
					videoPacketCount++;

					int videoCodec = FLVUtils.getVideoCodec(packet);
					synchronized(lock)
					{
						if (videoCodecPending)
						{
							chunkWriter.setVideoCodec(videoCodec);
							videoCodecPending = false;
						}
					}
					
					if (isSupportedVideoCodec(videoCodec) && 
						FLVUtils.isVideoCodecConfig(packet))
					{
						// get video codec config
						videoConfigPacket = packet;
						codecConfigReady = processCodecConfig(stream, audioConfigPacket, videoConfigPacket);
					}
				}
			default:
			break;
		}
	}
}
