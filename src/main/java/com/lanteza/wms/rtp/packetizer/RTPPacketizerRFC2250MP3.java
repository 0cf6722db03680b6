/*
 * Packetizes audio packets with codec id 2 into RTP packets and builds the SDP description from
 * the first audio frame header. handleAMFPacket drops the first data byte and slices the rest to
 * fit maxPacketSize. Each slice sits behind a 4-byte header carrying its offset, and all slices
 * are sent with one timestamp. getDescribeInfo decodes an MPEG audio header from the config packet
 * to learn the sample rate and channel count. No data is held between calls.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Filled by getDescribeInfo; packetizing uses the track's timescale instead.
	 */
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3()
	{
		sdpTypeId = 14;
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

				if (FLVUtils.getAudioCodec(firstByte) == 2)
				{
					byte[] codecPayload = packet.getData();
					int strip = 1;
					int codecPayloadLength = packet.getSize() - strip;

					int timescale = videoTrack.getTimescale();
					// Four-byte header after the RTP header; only its last two bytes are written,
					// and the first two stay zero.
					int headerLen = 4;

					int totalLen = 0;
					do {
						// Example: maxPacketSize 1400 and 2000 payload bytes give 1396 bytes at
						// offset 0, then 604 bytes at offset 1396.
						int sendLen = maxPacketSize - 4;
						if (sendLen > codecPayloadLength - totalLen)
							sendLen = codecPayloadLength - totalLen;

						byte[] outPacket = new byte[12 + headerLen + sendLen + srtpFooterLen];
						// All slices of one frame share a timestamp computed from milliseconds
						// with integer division.
						PendingBlock outBlocks = new PendingBlock(outPacket, outPacket.length, packetTimecode * timescale / 1000);
						addPendingBlock(outBlocks);

						// fragment offset in the MPEG audio header
						BufferUtils.intToByteArray(totalLen, outPacket, 12 + 2, 2);
						System.arraycopy(codecPayload, strip + totalLen, outPacket, 12 + headerLen, sendLen);
						totalLen += sendLen;

					} while (totalLen < codecPayloadLength);

					packetsOut += writePendingBlocks(outputStream, videoTrack, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged, and packets written before the failure are still counted.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.indexOf(73 - 42, ""), e);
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
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket videoConfigPacket, AMFPacket metaDataPacket, int cacheTime, int timescale)
	{
		StringBuffer sdpBuf = new StringBuffer();

		// Channels stay 0 when there is no config packet or no valid frame header is found.
		channels = 0;
		this.timescale = timescale;
		
		try
		{
			if(videoConfigPacket != null)
			{
				byte[] buf = videoConfigPacket.getData();
				int headOffset = 1;
				int trimLength = videoConfigPacket.getSize() - headOffset;
				// Four bytes after the first data byte are read as a frame header; a config packet
				// shorter than five bytes throws, is logged, and leaves the SDP string empty.
				byte[] txtBytes = new byte[4];
				System.arraycopy(buf, headOffset, txtBytes, 0, txtBytes.length);
				MP3HeaderData mp3Header = new MP3HeaderData();
				
				// A zero return means no frame sync was found, which leaves timescale and channels
				// unchanged.
				int mp3Head = MP3BufferedDecoder.syncHeader((byte) 0, txtBytes, mp3Header);
				if(mp3Head != 0)
				{
					MP3BufferedDecoder.decodeHeader(mp3Head, 0, mp3Header);
					// The caller's timescale takes precedence; the decoded sample frequency is
					// used only when that timescale is zero or negative.
					if(this.timescale <= 0)
						this.timescale = MP3BufferedDecoder.frequency(mp3Header);
					channels = 0;
					// Mode 3 maps to one channel and the other three modes map to two; any other
					// value leaves 0.
					switch(mp3Header.h_mode)
					{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:	
							channels = 1;
							break;
					}
				}				
			}
			
			sdpBuf.append(Base64.indexOf(17 - 59, "") + sdpTypeId + Base64.indexOf(898 / 139, "") + this.timescale + "/" + channels + JSON.concat("", 38 + 14));
			addSRTPDescription(videoTrack, stream, videoConfigPacket, metaDataPacket, sdpBuf, 1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.indexOf(62 + 97, ""), e);
		}
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuf.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}
}
