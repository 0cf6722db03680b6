/*
 * Builds RTP packets for the subclasses, which fill PendingBlock buffers with payload after a
 * reserved 12-byte header. writePendingBlocks then stamps the header on each block, applies SRTP
 * when the track has an outgoing key context, sends it and updates the counters. The sequence
 * counts up in a long across calls, and both getNextSequence and the SRTP rollover come from it.
 * init and postInit must both run before any packet is built.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.depacketizer.RTPSequence;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.SRTPCrypto;
import com.lanteza.wms.rtp.model.SRTPKeyContext;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12;
	public static final int RTCPHEADERSIZE = 8;
	public static final int RTCPINDEXSIZE = 4;
	public static final int UDPOVERHEAD = 28;

	/**
	 * One outgoing packet: data is the whole packet buffer, length is the number of bytes to send,
	 * and timecode is the RTP timestamp in track units.
	 */
	protected class PendingBlock
	{
		byte[] data = null;
		int length = 0;
		long timecode = 0L;

		public PendingBlock(byte[] data, int length, long timecode)
		{
			this.data = data;
			this.length = length;
			this.timecode = timecode;
		}
	}

	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	protected long sequence = 0L;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	protected boolean isRTPWrapped = false;
	protected String baseType = Base64.indexOf(45 + 88, "");
	protected int sdpTypeId = 0;
	protected SRTPCrypto srtpCryptoRTP = null;
	protected RTPSequence srtpSequence = new RTPSequence();
	/**
	 * Upper bound on packet size that subclasses use when splitting payloads; postInit lowers it
	 * by the SRTP trailer length.
	 */
	protected int maxPacketSize = 1360;
	protected boolean inited = false;
	protected int srtpFooterLen = 0;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		this.rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}

	/**
	 * Must run only once per packetizer, because each call subtracts the trailer again; the
	 * subclasses guard it with inited.
	 */
	public void postInit(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		this.srtpFooterLen = getSRTPRTPFooterLen(rtpTrack);
		this.maxPacketSize -= this.srtpFooterLen;
	}

	protected void addPendingBlock(PendingBlock block)
	{
		pendingBlocks.add(block);
	}

	public void addSRTPDescription(RTPTrack track, IMediaStream stream, AMFPacket amfPacket, AMFPacket metaPacket, StringBuffer sdpStr, int mediaId)
	{
		SRTPKeyContext srtlKeyContext = track.getSRTPKeyContextOut();
		if (srtlKeyContext != null)
		{
			String srtpCryptoStr = srtlKeyContext.toCryptoString(mediaId, -1L);
			if (srtpCryptoStr != null)
			{
				sdpStr.append(srtpCryptoStr + JSON.concat("][", -32 - -16));
			}
		}
	}

	public int getSRTPRTPFooterLen(RTPTrack track)
	{
		int footerLen = 0;
		SRTPKeyContext srtlKeyContext = track.getSRTPKeyContextOut();
		if (srtlKeyContext != null)
		{
			footerLen = srtlKeyContext.getEncFooterLen(1);
		}
		return footerLen;
	}

	/**
	 * The buffer must already hold the header, with room for the trailer at its end. Packets no
	 * longer than header plus auth tag plus MKI are sent unchanged.
	 */
	public void encryptRTPPacket(RTPTrack track, byte[] rtpBytes, boolean marker, long sequence, long timecode, long ssrc, int payloadType)
	{
		int offset = 0;
		int len = rtpBytes.length;

		SRTPKeyContext srtlKeyContext = track.getSRTPKeyContextOut();
		if (srtlKeyContext != null)
		{
			if (srtpCryptoRTP == null)
				srtpCryptoRTP = new SRTPCrypto(1);

			int authLen = srtlKeyContext.getAuthLen();
			int mkiLen = srtlKeyContext.getMKILen();
			int minimumLen = offset + 12 + authLen + mkiLen;
			if (len > minimumLen)
			{
				boolean encrypt = srtlKeyContext.getEncMethod() == 1;

				int headerLen = 12;
				// The sequence never wraps, so the rollover counter is its count of 16-bit cycles;
				// for example, sequence 70000 gives rollover 1.
				long rollover = sequence / 65536L;
				long mki = -1L;
				srtlKeyContext.updateCrypto(srtpCryptoRTP, mki, sequence, ssrc);
				if (mkiLen > 0)
				{
					int mkiOffset = offset + len - (authLen + mkiLen);
					BufferUtils.longToByteArray(mki, rtpBytes, mkiOffset, mkiLen);
				}

				// Only the payload after the 12-byte header is encrypted; the auth tag below is
				// written whether or not encryption is on.
				if (encrypt)
				{
					srtpCryptoRTP.encrypt(rtpBytes, offset, len, headerLen);
				}
				srtpCryptoRTP.writeAuth(rtpBytes, offset, len, rollover, authLen);
			}
		}
	}

	/**
	 * Writes the 12-byte RTP fixed header. 0x80 (-128) is version 2 with no padding, extension or
	 * CSRCs, and byte 1 holds the marker bit above the payload type.
	 */
	protected void fillHeader(byte[] bytes, boolean markerBit, long sequence, long timecode, long ssrc, int payloadType)
	{
		bytes[0] = -128;
		bytes[1] = (byte)((markerBit ? 128 : 0) + payloadType);
		BufferUtils.longToByteArray(sequence, bytes, 2, 2);
		BufferUtils.longToByteArray(timecode, bytes, 4, 4);
		BufferUtils.longToByteArray(ssrc, bytes, 8, 4);
	}

	public long getPacketCount()
	{
		return packetCount.get();
	}

	public long getByteCount()
	{
		return byteCount.get();
	}

	/**
	 * For example, 10 packets totalling 13720 bytes give 13720 - 120 = 13600; SRTP trailer bytes
	 * stay in the result because block lengths include them.
	 */
	public long getRTCPOctetCount()
	{
		return byteCount.get() - packetCount.get() * 12L; // subtract the RTP
															// header length
	}

	/**
	 * Sends the pending blocks in order and returns the number of bytes sent; only the last block
	 * of the batch gets the marker bit.
	 */
	protected int writePendingBlocks(OutputStream outputStream, RTPTrack track, int payloadType)
	{
		int byteCount = 0;
		int count = pendingBlocks.size();
		long ssrc = track.getSSRC();
		if (count > 0)
		{
			for (int i = 0; i < count; i++)
			{
				PendingBlock block = pendingBlocks.get(i);
				// Incremented before use, so after resetSequence the first packet carries sequence
				// 1.
				this.sequence++;
				boolean markerBit = (i == count - 1); // set the marker bit on
														// last packet of group
				fillHeader(block.data, markerBit, this.sequence, block.timecode, ssrc, payloadType);
				// Runs after fillHeader because the whole buffer, header included, is handed to
				// writeAuth.
				encryptRTPPacket(track, block.data, markerBit, this.sequence, block.timecode, ssrc, payloadType);
				track.sendRTPMessage(outputStream, block.data, 0, block.length);
				byteCount += block.length;
				this.packetCount.incrementAndGet();
				this.byteCount.addAndGet(block.length);
			}

			pendingBlocks.clear();
		}
		return byteCount;
	}

	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	public void resetSequence()
	{
		sequence = 0L;
	}

	public int getNextSequence()
	{
		// For example, sequence 65535 gives 0.
		return (int)((sequence + 1) & 0xFFFF);
	}

	/**
	 * No-op default for packetizers that need nothing from the stream.
	 */
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amfPacket, AMFPacket metaPacket)
	{

	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
