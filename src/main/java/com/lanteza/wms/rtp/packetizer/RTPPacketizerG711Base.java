/*
 * Sends G.711 audio as one RTP packet per AMFPacket. The one-byte audio tag header is stripped,
 * and the samples are copied after the RTP header. Each block is written on its own, so it gets
 * the marker bit. Timestamps are predicted from the running sample count so that rounding of
 * millisecond timecodes adds no jitter. getDescribeInfo sets channels, which handleAMFPacket
 * divides by, so it must run first; until then channels is -1.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.opus.OpusFrame;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerG711Base extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	private static final Class<RTPPacketizerG711Base> CLASS = RTPPacketizerG711Base.class;

	protected int timescale = -1;
	protected int channels = -1;

	protected int lastCodecSampleRate = -1;
	protected long lastCodecTimecode = -1;

	/**
	 * RTP timestamp expected for the next packet, or -1 when there is no prediction yet or the
	 * last one was off by more than a millisecond.
	 */
	protected long nextCodecTimecode = -1;

	protected OpusFrame opusFrame = new OpusFrame();
	
	protected int codec = -1;
	
	public RTPPacketizerG711Base()
	{}

	protected long lastTC = -1;
	protected String codecIdStr = "";

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int ret = 0;
		if (!inited)
		{
			postInit(outputStream, stream, rtpTrack, amfPacket, timecode);
			inited = true;
		}

		ret += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, timecode);

		try
		{
			int headerLen = 1;
			if (amfPacket.getSize() < headerLen + 2) // assume we have at least
														// one byte of data
			{
				return ret;
			}

			// skip codec config packets
			if (FLVUtils.getAudioCodec(amfPacket) != codec || FLVUtils.isAudioCodecConfig(amfPacket))
				return ret;

			byte[] inputBytes = amfPacket.getData();
			int inputLen = amfPacket.getSize() - headerLen;

			int timescale = rtpTrack.getTimescale();
			// Converts milliseconds to track units; for example, 20 ms at 8000 Hz gives 160.
			long adjustedTimecode = Math.round(timecode * timescale / 1000.0);
			if (nextCodecTimecode >= 0 && timescale >= 0)
			{
				// consider times within one millisecond equal
				long nextCodecTimecodeMillis = Math.round(nextCodecTimecode * 1000.0 / timescale);
				// For example, at 8000 Hz a 160-byte mono packet at 0 ms sets the prediction to
				// 160. A packet stamped 20 or 21 ms maps back to 20 ms and keeps 160, where direct
				// conversion of 21 ms would give 168.
				if ((int)Math.abs(nextCodecTimecodeMillis - timecode) <= 1)
				{
					adjustedTimecode = nextCodecTimecode;
				}
				else
				{
					nextCodecTimecode = -1;
				}
			}

			int packetCount = inputLen / channels; // assume one byte per
													// sample per channel

			if (nextCodecTimecode < 0)
			{
				nextCodecTimecode = Math.round(timecode * timescale / 1000.0);
			}

			// Advances by this packet's sample count so the next expected timestamp follows on
			// directly.
			nextCodecTimecode += packetCount;

			// The buffer reserves room for the SRTP trailer that encryptRTPPacket fills.
			int outputLen = RTPHEADERSIZE + inputLen + srtpFooterLen;
			PendingBlock block = new PendingBlock(new byte[outputLen], outputLen, adjustedTimecode);
			addPendingBlock(block);

			System.arraycopy(inputBytes, headerLen, block.data, RTPHEADERSIZE, inputLen);

			ret += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(21 + 50, ""), e);
		}

		return ret;
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	/**
	 * Defaults to mono at defaultTimescale, and takes the timescale and channel count from the
	 * stream's RTP audio track when one exists. Errors are logged and the partial SDP text is
	 * still returned.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket amfPacket, AMFPacket metaPacket, int mediaId, int defaultTimescale)
	{
		StringBuffer sdpStr = new StringBuffer();

		this.channels = 1;
		this.timescale = defaultTimescale;

		try
		{
			RTPStream rtpStream = stream.getRTPStream();
			if (rtpStream != null)
			{
				RTPTrack rtpTrackAudio = rtpStream.getAudioTrack();
				if (rtpTrackAudio != null)
				{
					this.timescale = rtpTrackAudio.getTimescale();
					this.channels = rtpTrackAudio.getChannelCount();
				}
			}
			sdpStr.append(Base64.indexOf(589 / 154, "") + sdpTypeId + " " + codecIdStr + "" + this.timescale + "" + this.channels + Base64.indexOf(79 + 2, ""));

			addSRTPDescription(rtpTrack, stream, amfPacket, metaPacket, sdpStr, 1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", -59 - -63), e);
		}

		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpStr.toString());
		rtpDescribeInfo.setTimescale(this.timescale);
		rtpDescribeInfo.setChannels(this.channels);
		rtpDescribeInfo.setSDPTypeId(this.sdpTypeId);

		return rtpDescribeInfo;
	}
}
