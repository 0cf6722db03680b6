/*
 * Base for RTCP senders: init stores the application, session and packetizer, and subclasses
 * implement sendRTCP. Subclasses can size packets with getSRTPRCTPFooterLen and protect a finished
 * packet in place with encryptRTCPPacket. The crypto object is created on first encryption, and
 * srtpRTCPSeq keeps counting across calls.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.SRTPCrypto;
import com.lanteza.wms.rtp.model.SRTPKeyContext;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public abstract class RTPPacketizerRTCPSenderBase implements IRTPPacketizerRTCPSender
{
	protected IRTPPacketizer rtpPacketizer = null;
	protected IApplicationInstance appInstance = null;
	protected RTPSession rtpSession = null;
	protected SRTPCrypto srtpCryptoRTCP = null;
	/**
	 * Starts at 1, rises after each encrypted packet and is masked to 31 bits when used.
	 */
	protected long srtpRTCPSeq = 1;

	@Override
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer=rtpPacketizer;
		this.appInstance = appInstance;
		this.rtpSession = rtpSession;
	}

	@Override
	public abstract int sendRTCP(OutputStream out, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack audioTrack, AMFPacket videoPacket, long timecode);

	/**
	 * Returns 0 when the track has no outbound key context, so unencrypted packets get no footer
	 * room.
	 */
	public int getSRTPRCTPFooterLen(RTPTrack rtpTrack)
	{
		int srtpFooterLen = 0;
		SRTPKeyContext srtpKeyContextOut = rtpTrack.getSRTPKeyContextOut();
		if (srtpKeyContextOut != null)
			srtpFooterLen = srtpKeyContextOut.getEncFooterLen(2);
		return srtpFooterLen;		
	}
	
	/**
	 * The array must already end with room for the 4-byte index, the MKI and the auth tag;
	 * encryption and tagging happen in place.
	 */
	public void encryptRTCPPacket(RTPTrack rtpTrack, byte[] packetData)
	{
		int packetOffset = 0;
		int len = packetData.length;
		
		SRTPKeyContext srtpKeyContextOut = rtpTrack.getSRTPKeyContextOut();
		if (srtpKeyContextOut == null)
			return;
		
		if (srtpCryptoRTCP == null)
			srtpCryptoRTCP = new SRTPCrypto(2); 
		
		int authLen = srtpKeyContextOut.getAuthLen();
		int mkiLen = srtpKeyContextOut.getMKILen();
		int srtpFooterLen = 4 + mkiLen + authLen;
		
		// Packets no longer than the 8-byte header plus the footer are left unchanged and do not
		// advance the sequence.
		if (len <= 8 + srtpFooterLen)
			return;
		
		boolean flagEncrypt = true;

		// The SSRC is read from bytes 4-7, and the first 8 header bytes stay unencrypted.
		long SSRC = BufferUtils.byteArrayToLong(packetData, packetOffset+4, 4);
		int headerOffset = 8;
		long ROC = -1;
		long rtcpSeq = srtpRTCPSeq & 0x7FFFFFFF;
		srtpKeyContextOut.updateCrypto(srtpCryptoRTCP, ROC, rtcpSeq, SSRC);
		
		if (mkiLen > 0)
			BufferUtils.longToByteArray(ROC, packetData, packetOffset+len-(mkiLen+authLen), mkiLen);

		// The top bit flags encryption: sequence 5 is written as 0x80000005.
		long rtcpIndex = rtcpSeq | (flagEncrypt ? 0x80000000L : 0L);
		BufferUtils.longToByteArray(rtcpIndex, packetData, packetOffset+len-srtpFooterLen, 4);		
		srtpRTCPSeq++;

		// encrypt payload
		if (flagEncrypt)
			srtpCryptoRTCP.encrypt(packetData, packetOffset, len, headerOffset);

		//write auth hash
		srtpCryptoRTCP.writeAuth(packetData, packetOffset, len, -1, authLen);
	}
	
}
