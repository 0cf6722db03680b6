/*
 * Turns incoming Opus audio AMF packets into RTP packets and builds the SDP description for the
 * track. handleAMFPacket initialises once and sends RTCP. Then, for each packet with codec id 12
 * that is not codec config, it copies the bytes after the first two into a new RTP-sized buffer
 * and queues it with a timestamp. That timestamp comes from a running counter, nextCodecTimecode,
 * which advances by each decoded frame's sample count, so consecutive frames get sample-exact
 * stamps while the packet clock agrees with it. getDescribeInfo takes timescale and channels from
 * its arguments and the stream metadata.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.opus.OpusFrame;
import com.lanteza.wms.media.opus.OpusUtils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerOpus extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	private static final Class<RTPPacketizerOpus> loggerClass = com.lanteza.wms.rtp.packetizer.RTPPacketizerOpus.class;
	/**
	 * Set by getDescribeInfo; handleAMFPacket uses the track's timescale in a local variable
	 * instead.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	protected int lastCodecSampleRate = -1;
	protected long lastCodecTimecode = -1;
	/**
	 * Expected RTP timestamp of the next frame in track timescale units, or -1 when it must be
	 * resynchronised from the packet timecode.
	 */
	protected long nextCodecTimecode = -1;
	protected OpusFrame opusFrame = new OpusFrame();

	public RTPPacketizerOpus()
	{
		sdpTypeId = 97;
	}

	private long lastTimecode = -1;

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrack, AMFPacket packet, long packetTimecode)
	{
		int packetsOut = 0;

		// postInit runs once, on the first packet, before any RTCP or media output.
		if(!inited)
		{
			postInit(outputStream, stream, videoTrack, packet, packetTimecode);
			inited = true;
		}

		// RTCP output is counted even when the media packet is skipped or fails below.
		packetsOut += rtcpSender.sendRTCP(outputStream, this, stream, videoTrack, packet, packetTimecode);

		try
		{
			if (packet.getSize() >= 3 && (FLVUtils.getAudioCodec(packet)) == 12 && !FLVUtils.isAudioCodecConfig(packet))
			{
				byte[] opusPayload;
					
				opusPayload = packet.getData();
				int offset = 2;
				int opusPayloadLength = packet.getSize() - offset;

				long mpegtsTimecode;
				int timescale = videoTrack.getTimescale();
				// Millisecond timecode scaled to track units, e.g. 1000 ms at 48000 gives 48000;
				// this is used whenever the running counter has been reset.
				mpegtsTimecode = Math.round(packetTimecode * (timescale)/1000.0);
				
				long calculatedTimecode;
				calculatedTimecode = mpegtsTimecode;
				// keep the running codec timecode while it stays within 1ms of the packet timecode
				if (nextCodecTimecode >= 0 && timescale >= 0)
				{
					long convertedNextAudioPacketTimecode;
					convertedNextAudioPacketTimecode = Math.round(nextCodecTimecode * 1000.0 / timescale);
					
					// Example at 48000: a counter of 48960 converts to 1020 ms, so a packet at
					// 1020 or 1021 ms takes 48960, while one at 1025 ms clears the counter and
					// falls back to 49200.
					if ((int) Math.abs(convertedNextAudioPacketTimecode - packetTimecode) <= 1)
					{
						calculatedTimecode = nextCodecTimecode;
					}
					else
					{
						nextCodecTimecode = -1;
					}
				}
	
				OpusUtils.decodeFrame(opusFrame, opusPayload, offset, opusPayloadLength);
				int samplesPerFrame;
				samplesPerFrame = opusFrame.getSamplesPerFrame();
				// After a reset the counter restarts from this packet's timecode and then advances
				// by the frame's samples, e.g. 49200 + 960 = 50160 for a 960-sample frame.
				if(nextCodecTimecode < 0)
					nextCodecTimecode = Math.round(packetTimecode * timescale/1000.0);
				nextCodecTimecode += samplesPerFrame; 
	
				// 12 bytes before the payload are left for the RTP fixed header, and srtpFooterLen
				// bytes follow the payload.
				int packetLen = 12 + opusPayloadLength + srtpFooterLen;
				byte[] outPacket = new byte[packetLen];
				PendingBlock outBlocks = new PendingBlock(outPacket, packetLen, calculatedTimecode);
				addPendingBlock(outBlocks);
				
				System.arraycopy(opusPayload, offset, outPacket, 12, opusPayloadLength);

				packetsOut += writePendingBlocks(outputStream, videoTrack, sdpTypeId);
			}

		}
		catch (Exception e)
		{
			// Errors are logged, and the method still returns the count of packets already
			// written.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(64 - 36, ""), e);
		}
		return packetsOut;
	}

	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrack)
	{
		int packetsOut = 0;

		return packetsOut;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack audioTrack, IMediaStream stream,
			AMFPacket audioConfigPacket, AMFPacket metaDataPacket, int bufferTime, int timescale)
	{
		StringBuffer sdpBuf = new StringBuffer();

		// Defaults to 2 channels; the timescale argument is used unless it is zero or negative, in
		// which case the metadata sample rate replaces it.
		channels = 2;
		this.timescale = timescale;

		MediaCodecInfoAudio infoAudio = null;

		try
		{
			if(audioConfigPacket != null)
			{
				// The metadata packet is parsed only when a config packet is present; a null
				// result keeps the defaults.
				infoAudio = WebMUtils.webmTrackToAudioCodecConfig(metaDataPacket);
				if(infoAudio != null)
				{
					if(this.timescale <= 0)
						this.timescale = infoAudio.getAudioSampleFrequency();
					channels = infoAudio.getAudioChannels();
				}
			}

			sdpBuf.append(Base64.indexOf(28 + 55, "") + sdpTypeId + JSON.concat("", -53 - 45) + this.timescale + "" + channels + Base64.indexOf(-42 - 55, ""));
			addSRTPDescription(audioTrack, stream, audioConfigPacket, metaDataPacket, sdpBuf, 1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(5 * 59, ""), e);
		}
		// Built even after an exception, so the SDP string may be partial or empty.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuf.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}
}
