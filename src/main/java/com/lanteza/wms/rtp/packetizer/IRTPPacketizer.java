/*
 * Declares what a per-track RTP packetizer must do. handleAMFPacket turns each incoming AMFPacket
 * into RTP packets written to an OutputStream. getDescribeInfo supplies the SDP text and timing
 * for the track, and the counters feed RTCP reporting. init has to run before handleAMFPacket,
 * because RTPPacketizerBase creates the RTCP sender there and its subclasses call that sender on
 * every packet.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public abstract interface IRTPPacketizer
{
	/**
	 * Payload type numbers placed in the RTP header. 96 and 97 are dynamic types, so several
	 * codecs share them; the smaller numbers are static assignments.
	 */
	public static final int RTPTYPE_RFC3984H264 = 97;
	public static final int RTPTYPE_RFCXXXXH265 = 97;
	public static final int RTPTYPE_MPEG4AAC = 96;
	public static final int RTPTYPE_MPEG4LATM = 96;
	public static final int RTPTYPE_RFC2190H263 = 96;
	public static final int RTPTYPE_SPEEX = 96;
	public static final int RTPTYPE_VORBIS = 97;
	public static final int RTPTYPE_OPUS = 97;
	public static final int RTPTYPE_VPX = 96;
	public static final int RTPTYPE_MPEG2 = 32;
	public static final int RTPTYPE_MP3 = 14;
	public static final int RTPTYPE_G711_ALAW = 8;
	public static final int RTPTYPE_G711_MULAW = 0;

	public static final int RTPTYPE_MP2T = 33;

	public static final String CRLF_STR = "\r\n";

	public abstract int handleAMFPacket(OutputStream outputstream, IMediaStream mediastream, RTPTrack rtptrack, AMFPacket amfpacket, long l);

	public abstract int flushPackets(OutputStream outputstream, IMediaStream mediastream, RTPTrack rtptrack);

	public abstract long getPacketCount();

	public abstract long getByteCount();

	public abstract long getRTCPOctetCount();

	public abstract void extractStreamInfo(RTPTrack rtptrack, AMFPacket amfpacket, AMFPacket amfpacket1);

	public abstract RTPDescribeInfo getDescribeInfo(RTPTrack rtptrack, IMediaStream mediastream, AMFPacket amfpacket, AMFPacket amfpacket1, int i, int j);

	public abstract boolean isRTPWrapped();

	public abstract void setRTPWrapped(boolean flag);

	public abstract int getSDPTypeId();

	public abstract void setSDPTypeId(int i);

	public abstract void resetSequence();

	/**
	 * Returns the sequence number the next packet will carry, wrapped to 16 bits.
	 */
	public abstract int getNextSequence();

	public abstract void init(IApplicationInstance appInstance, RTPSession rtpSession);
}
