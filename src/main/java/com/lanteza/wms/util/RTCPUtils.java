package com.lanteza.wms.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	protected static final long msb0baseTime = 2085978496000L; // 2036-02-07 06:28:16 UTC
	protected static final long msb1baseTime = -2208988800000L; // 1900-01-01 00:00:00 UTC

	public static final byte[] SR_PACKET = {};

	public static byte[] createSenderReport(RTPTrack track, long ntpts, long rtpts, long senderPacketCount,
			long senderOctetCount)
	{
		byte[] pabSenderReport = null;
		try
		{
			pabSenderReport = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, pabSenderReport, 0, pabSenderReport.length);
			int k = 4; // first 4 bytes are the packet header
			long ssrc = track.getSSRC();
			// insert ssrc
			BufferUtils.longToByteArray(ssrc, pabSenderReport, k, 4);
			k += 4;
			// insert ntp timestamp
			BufferUtils.longToByteArray(ntpts, pabSenderReport, k, 8);
			k += 8;
			// insert rtp timestamp
			BufferUtils.longToByteArray(rtpts, pabSenderReport, k, 4);
			k += 4;
			// sender packet count
			BufferUtils.longToByteArray(senderPacketCount, pabSenderReport, k, 4);
			k += 4;
			// sender octet count
			BufferUtils.longToByteArray(senderOctetCount, pabSenderReport, k, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(JSON.concat("", 104 + 68), e);
		}
		return pabSenderReport;
	}

	public static long toNtpTime(long t)
	{
		boolean useBase1 = t < msb0baseTime; // time < Feb-2036
		long baseTime;
		if (useBase1)
			baseTime = t - msb1baseTime; // dates <= Feb-2036
		else
			// if base0 needed for dates >= Feb-2036
			baseTime = t - msb0baseTime;
		long seconds = baseTime / 1000; // seconds
		long fraction = ((baseTime % 1000) * 0x100000000L) / 1000; // milliseconds to fraction
		if (useBase1)
			seconds |= 0x80000000L; // set high-order bit if msb1baseTime 1900 used
		long time = seconds << 32 | fraction;
		return time;
	}
}
