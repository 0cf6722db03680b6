/*
 * Splits video packets whose codec id is 9 into RTP packets with at most maxPacketSize bytes of
 * payload, and describes the track in SDP. Each call initialises once, sends RTCP and strips the
 * first three bytes of packet data. It then writes consecutive slices behind a 2-byte payload
 * header, and every slice carries the same timestamp. Nothing is buffered between calls, so
 * flushPackets emits nothing.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;

	public RTPPacketizerRFC2190H263()
	{
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrack, AMFPacket packet, long packetTimecode)
	{
		int packetsOut = 0;

		if(!inited)
		{
			postInit(outputStream, stream, videoTrack, packet, packetTimecode);
			inited = true;
		}

		packetsOut += rtcpSender.sendRTCP(outputStream, this, stream, videoTrack, packet, packetTimecode);

		try
		{
			if (packet.getSize() >= 2)
			{
				int firstByte = packet.getFirstByte();
				packet.getSecondByte();
				
				if(FLVUtils.getVideoCodec(firstByte) == 9)
				{
					// skip the leading header bytes of the packet
					byte[] h263Payload = packet.getData();
					int strip = 3;
					int h263PayloadLength = packet.getSize() - strip;

					int timescale = videoTrack.getTimescale();
					// Two-byte payload header placed right after the 12-byte RTP header in every
					// fragment.
					int headerLen = 2;

					int totalLen = 0;
					// The do-while emits at least one packet, so a zero-length payload yields one
					// packet carrying only headers.
					do {
						// Example: maxPacketSize 1400 and 3000 payload bytes give slices of 1398,
						// 1398 and 204.
						int sendLen = maxPacketSize - headerLen;
						if (sendLen > h263PayloadLength - totalLen) {
							sendLen = h263PayloadLength - totalLen;
						}

						int packetLen = 12 + headerLen + sendLen + srtpFooterLen;
						byte[] outPacket = new byte[packetLen];

						// Every fragment shares the frame's timestamp, computed with integer
						// division, so 1234 ms at 90000 gives 111060.
						PendingBlock outBlocks = new PendingBlock(outPacket, packetLen, packetTimecode * timescale / 1000);

						addPendingBlock(outBlocks);

						// Only the first fragment sets value 4 in the first header byte; the
						// second header byte stays zero from array initialisation.
						outPacket[12] = (byte) (totalLen == 0 ? 4 : 0);
						System.arraycopy(h263Payload, strip + totalLen, outPacket, 12 + headerLen, sendLen);
						totalLen += sendLen;

					} while (totalLen < h263PayloadLength);

					packetsOut += writePendingBlocks(outputStream, videoTrack, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.concat("", 29 + 57), e);
		}
		return packetsOut;
	}

	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack videoTrack)
	{
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket videoConfigPacket, AMFPacket metaDataPacket, int cacheTime, int timescale)
	{
		StringBuffer sdpBuf = new StringBuffer();

		// A missing or non-positive timescale defaults to 90000, and that value is also reported
		// in the describe info.
		if(timescale <= 0)
			timescale = 90000;
		
		try
		{
			sdpBuf.append(JSON.concat("", 1151 / 212) + sdpTypeId + JSON.concat("", 54 + 75) + timescale + Base64.indexOf(1157 / 237, ""));
			addSRTPDescription(videoTrack, stream, videoConfigPacket, metaDataPacket, sdpBuf, 1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.indexOf(-45 - 20, ""), e);
		}
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuf.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}
}
