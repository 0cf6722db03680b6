package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Built-in RTCP sender of the packetizers: once RTP packets have gone out, sends a compound
 * RTCP packet (sender report and SDES CNAME, RFC 3550 sections 6.4.1 and 6.5) every
 * REPORT_INTERVAL milliseconds. The sender report pairs the wall-clock time with the RTP
 * timestamp of the media packet about to be sent.
 */
public class RTPPacketizerRTCPSender extends RTPPacketizerRTCPSenderBase
{
	/**
	 * Minimum gap in milliseconds between two reports from one sender instance.
	 */
	public static final int REPORT_INTERVAL = 5000;
	/**
	 * Seconds from the NTP epoch (1900) to the Unix epoch (1970), added to Unix seconds to get NTP
	 * seconds.
	 */
	public static final long NTP_EPOCH_OFFSET = 2208988800L;

	/**
	 * Negative until the first report, so the first eligible call reports at once.
	 */
	private long lastReportTime = -1;

	@Override
	public int sendRTCP(OutputStream out, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		// A sender report carries packet and octet counts, so nothing is sent before the first RTP
		// packet is counted or when the track has no RTCP.
		if (rtpTrack == null || !rtpTrack.isRTCP() || packetizer.getPacketCount() <= 0)
			return 0;

		long now = System.currentTimeMillis();
		if (lastReportTime >= 0 && now - lastReportTime < REPORT_INTERVAL)
			return 0;
		// Set before the report is built, so a report that fails still waits a full interval
		// before the next try.
		lastReportTime = now;

		int ret = 0;
		try
		{
			byte[] packet = buildReport(rtpTrack, packetizer, timecode, now);
			encryptRTCPPacket(rtpTrack, packet);
			ret = rtpTrack.sendRCTPMessage(out, packet, 0, packet.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSender.class).error("RTPPacketizerRTCPSender.sendRTCP: ", e);
		}
		return ret;
	}

	protected byte[] buildReport(RTPTrack rtpTrack, IRTPPacketizer packetizer, long timecode, long now)
	{
		long ssrc = rtpTrack.getSSRC();
		String cname = (rtpSession != null && rtpSession.getSessionId() != null) ? rtpSession.getSessionId() : Long.toHexString(ssrc);
		byte[] cnameBytes = cname.getBytes(StandardCharsets.UTF_8);
		// The SDES item length is one byte, so the CNAME is cut to its first 255 bytes.
		if (cnameBytes.length > 255)
		{
			byte[] tmp = new byte[255];
			System.arraycopy(cnameBytes, 0, tmp, 0, tmp.length);
			cnameBytes = tmp;
		}

		// SDES chunk: SSRC, CNAME item, end item, padded to 32 bits
		int sdesLen = 4 + 4 + 2 + cnameBytes.length + 1;
		// Rounds up to a multiple of 4; a 16-byte CNAME gives 4+4+2+16+1 = 27, padded to 28.
		sdesLen = (sdesLen + 3) & ~3;
		int srLen = 28;
		// The extra bytes after the compound packet have the length getSRTPRCTPFooterLen returns.
		byte[] packet = new byte[srLen + sdesLen + getSRTPRCTPFooterLen(rtpTrack)];

		// sender report
		packet[0] = (byte)0x80;
		packet[1] = (byte)200;
		writeInt(packet, 2, (srLen / 4) - 1, 2);
		writeInt(packet, 4, ssrc, 4);
		writeInt(packet, 8, (now / 1000L) + NTP_EPOCH_OFFSET, 4);
		// Milliseconds scaled to units of 2^-32 seconds; 500 ms gives 2^31.
		writeInt(packet, 12, ((now % 1000L) << 32) / 1000L, 4);
		int timescale = rtpTrack.getTimescale();
		// Media timecode in ms converted to the track clock; 2000 ms at 48000 gives 96000.
		writeInt(packet, 16, Math.round(timecode * (double)timescale / 1000.0), 4);
		writeInt(packet, 20, packetizer.getPacketCount(), 4);
		writeInt(packet, 24, packetizer.getRTCPOctetCount(), 4);

		// source description
		int pos = srLen;
		packet[pos] = (byte)0x81;
		packet[pos + 1] = (byte)202;
		writeInt(packet, pos + 2, (sdesLen / 4) - 1, 2);
		writeInt(packet, pos + 4, ssrc, 4);
		packet[pos + 8] = 1;
		packet[pos + 9] = (byte)cnameBytes.length;
		System.arraycopy(cnameBytes, 0, packet, pos + 10, cnameBytes.length);
		return packet;
	}

	/**
	 * Big-endian: writes the low len bytes of value and drops higher bits, so NTP seconds wrap at
	 * 32 bits.
	 */
	private static void writeInt(byte[] buf, int offset, long value, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buf[offset + i] = (byte)(value & 0xff);
			value >>= 8;
		}
	}
}
