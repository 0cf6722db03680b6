/*
 * Splits each MPEG-2 video frame into RTP packets of near-equal size, each with a 4-byte video
 * header after the RTP header. handleAMFPacket reads an optional packet size property once and
 * scans for a sequence header and the first picture header. It then splits the bytes after the
 * 5-byte tag header and sends all pieces as one batch. getDescribeInfo takes frame size and rate
 * from the codec config packet for the SDP text.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG2 extends RTPPacketizerVideoBase implements IRTPPacketizer
{

	private static final Class<RTPPacketizerMPEG2> CLASS = RTPPacketizerMPEG2.class;

	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;

	protected int codecVersion = -1;
	protected String codecStr = Base64.indexOf(-8 - 27, "");

	public RTPPacketizerMPEG2()
	{
		sdpTypeId = RTPTYPE_MPEG2;
		codecStr = Base64.indexOf(35 + 38, "");
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int ret = 0;
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					maxPacketSize = props.getPropertyInt(JSON.concat("", 19 - -62), maxPacketSize);
			}

			postInit(outputStream, stream, rtpTrack, amfPacket, timecode);
			inited = true;
		}

		ret += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, timecode);

		try
		{
			int headerLen = 5;
			if (amfPacket.getSize() < 2)
			{
				return ret;
			}

			// skip codec config packets
			if (!(FLVUtils.getVideoCodec(amfPacket) == 11) || FLVUtils.isVideoCodecConfig(amfPacket))
				return ret;

			byte[] inputBytes = amfPacket.getData();
			int inputLen = amfPacket.getSize() - headerLen;

			int timescale = rtpTrack.getTimescale();

			int rtpHeaderLen = 4;
			int payloadSize = maxPacketSize - rtpHeaderLen;
			// Ceiling division spreads the frame evenly. For example, 3000 bytes with a 1356-byte
			// limit need 3 blocks, and the next line makes each block 1000 bytes instead of 1356,
			// 1356 and 288.
			int blockCount = (inputLen / payloadSize) + (inputLen % payloadSize == 0 ? 0 : 1);
			payloadSize = (inputLen / blockCount) + (inputLen % blockCount == 0 ? 0 : 1);

			boolean newPESPacket = false;
			int temporalReference = 0;
			int pictureCodingType = 0;
			int fullPelBackwardVector = 0;
			int backwardFCode = 0;
			int fullPelForwardVector = 0;
			int forwardFCode = 0;

			int pictureCount = 0;
			// Scans for 00 00 01 start codes up to the first picture header; a sequence header
			// code (0xB3, seen as -77 in a signed byte) found before it sets newPESPacket.
			for (int j = 0; j < inputLen - 3; j++)
			{
				if (inputBytes[headerLen + j + 0] == 0 && inputBytes[headerLen + j + 1] == 0 && inputBytes[headerLen + j + 2] == 1)
				{
					if (inputBytes[headerLen + j + 3] == -77)
					{
						// sequence header
						newPESPacket = true;
					}
					else if (inputBytes[headerLen + j + 3] == 0)
					{
						if (headerLen + j + 8 < inputLen)
						{
							// In these 32 bits, the top 10 hold the temporal reference and the
							// next 3 hold the picture coding type.
							int ph = BufferUtils.byteArrayToInt(inputBytes, headerLen + j + 4, 4);
							temporalReference = (ph & 0xFFC00000) >> 22;
							pictureCodingType = (ph & 0x00380000) >> 19;
							// Type 3 falls through into type 2, so it sets both backward and
							// forward vector fields; type 2 sets only the forward ones, and other
							// types leave them at zero.
							switch (pictureCodingType)
							{
								case 0x03:
									fullPelBackwardVector = (inputBytes[headerLen + j + 6] >> 6) & 0x01;
									backwardFCode = (inputBytes[headerLen + j + 6] >> 3) & 0x07;
								case 0x02:
									fullPelForwardVector = (inputBytes[headerLen + j + 6] >> 2) & 0x01;
									forwardFCode = ((inputBytes[headerLen + j + 6] & 0x03) << 1) | ((inputBytes[headerLen + j + 7] >> 7) & 0x01);
							}
						}

						// picture header
						pictureCount++;
						// Stops the scan at the first picture header, so pictureCount never
						// exceeds 1.
						break;
					}
				}
			}

			for (int i = 0; i < inputLen; i += payloadSize)
			{
				int blockSize = payloadSize;
				if (blockSize > inputLen - i)
					blockSize = inputLen - i;

				if (blockSize <= 0)
					break;

				int outputLen = RTPHEADERSIZE + rtpHeaderLen + blockSize + srtpFooterLen;
				// Timestamp in track units, shared by every block of the frame; for example, 40 ms
				// at 90000 gives 3600.
				PendingBlock block = new PendingBlock(new byte[outputLen], outputLen, timecode * timescale / 1000L);
				addPendingBlock(block);

				boolean isStartPacket = (i == 0);
				boolean isEndPacket = (i + blockSize >= inputLen);

				// Bits 13, 12 and 11 mark a sequence header in the frame, the first block and the
				// last block.
				int flags = 0;
				if (newPESPacket)
					flags |= 0x20 << 8;
				if (isStartPacket)
					flags |= 0x10 << 8;
				if (isEndPacket)
					flags |= 0x08 << 8;

				// Packs the 4-byte header: temporal reference from bit 16, picture type in bits
				// 8-10, backward vector in bit 7, backward code in bits 4-6, forward vector in bit
				// 3 and forward code in bits 0-2.
				int sword1 = 0;
				sword1 |= flags;
				sword1 |= fullPelBackwardVector << 7;
				sword1 |= backwardFCode << 4;
				sword1 |= fullPelForwardVector << 3;
				sword1 |= forwardFCode;
				sword1 |= temporalReference << 16;
				sword1 |= pictureCodingType << 8;

				BufferUtils.intToByteArray(sword1, block.data, RTPHEADERSIZE, rtpHeaderLen);

				// The payload goes after both headers and takes the frame bytes that follow the
				// 5-byte tag header.
				System.arraycopy(inputBytes, headerLen + i, block.data, rtpHeaderLen + RTPHEADERSIZE, blockSize);
			}

			ret += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 29 * 43), e);
		}

		return ret;
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket amfPacket, AMFPacket metaPacket, int mediaId, int defaultTimescale)
	{
		StringBuffer sdpStr = new StringBuffer();

		int timescale = defaultTimescale;
		try
		{
			// Falls back to the 90 kHz video clock when no positive timescale is given.
			if (timescale <= 0)
				timescale = 90000;

			String frameSize = null;
			String fmtp = null;
			double frameRate = 0;

			if (metaPacket != null)
			{
				byte[] bytes = metaPacket.getData();

				// The config packet's first 5 bytes are the tag header, so decoding starts after
				// them; the frame size is kept only when both dimensions are positive.
				MPEG2CodecConfigInfo mpeg2CodecConfig = MPEG2Utils.decodeConfigBytes(bytes, 5, bytes.length - 5);
				if (mpeg2CodecConfig != null)
				{
					int dispWidth = mpeg2CodecConfig.getDisplayWidth();
					int dispHeight = mpeg2CodecConfig.getDisplayHeight();
					if (dispWidth > 0 && dispHeight > 0)
						frameSize = dispWidth + "" + dispHeight;
					frameRate = mpeg2CodecConfig.getFrameRate();
				}
			}

			sdpStr.append(JSON.concat("", 78 + 42) + sdpTypeId + " " + codecStr + "" + timescale + Base64.indexOf(49 * 49, ""));
			if (fmtp != null)
				sdpStr.append(JSON.concat("", 27 * 5) + fmtp + JSON.concat("", 261 / 73));
			if (frameSize != null)
				sdpStr.append(Base64.indexOf(11 + 51, "") + sdpTypeId + " " + frameSize + Base64.indexOf(75 + 11, ""));
			if (frameRate > 0)
				sdpStr.append(JSON.concat("", 35 * 15) + frameRate + Base64.indexOf(37 * 7, ""));

			addSRTPDescription(rtpTrack, stream, amfPacket, metaPacket, sdpStr, 1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(-33 - -26, ""), e);
		}

		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpStr.toString());
		rtpDescribeInfo.setTimescale(timescale);
		rtpDescribeInfo.setSDPTypeId(this.sdpTypeId);
		return rtpDescribeInfo;
	}
}
