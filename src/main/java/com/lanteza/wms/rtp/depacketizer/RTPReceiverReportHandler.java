package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Reception statistics of the RTP packets of one source, for the report block of the RTCP
 * receiver reports sent back to it (RFC 3550 section 6.4.1 and appendices A.1, A.3 and A.8).
 */
public class RTPReceiverReportHandler
{
	private boolean started = false;
	private long ssrc = 0;
	private int baseSeq = 0;
	private int maxSeq = 0;
	private long cycles = 0;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;

	private double jitter = 0;
	private long lastTransit = 0;
	private boolean transitSet = false;

	private long lastSenderTime = -1;
	private long lastSenderTimeReceived = -1;

	public synchronized void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int len)
	{
		// Shorter than the 12-byte fixed RTP header: ignored and not counted as received.
		if (len < 12)
			return;

		int seq = ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
		long timestamp = ((long)(buffer[offset + 4] & 0xff) << 24) | ((buffer[offset + 5] & 0xff) << 16) | ((buffer[offset + 6] & 0xff) << 8) | (buffer[offset + 7] & 0xff);
		long packetSSRC = ((long)(buffer[offset + 8] & 0xff) << 24) | ((buffer[offset + 9] & 0xff) << 16) | ((buffer[offset + 10] & 0xff) << 8) | (buffer[offset + 11] & 0xff);

		// A new SSRC restarts every counter, so loss and jitter never mix two sources.
		if (!started || packetSSRC != ssrc)
		{
			started = true;
			ssrc = packetSSRC;
			baseSeq = seq;
			maxSeq = seq;
			cycles = 0;
			received = 0;
			expectedPrior = 0;
			receivedPrior = 0;
			jitter = 0;
			transitSet = false;
		}
		else
		{
			// Forward distance modulo 65536; 1 to 32767 counts as newer. Example: maxSeq 65530 and
			// seq 5 give delta 11, and since seq < maxSeq a cycle is added.
			int delta = (seq - maxSeq) & 0xffff;
			if (delta > 0 && delta < 32768)
			{
				if (seq < maxSeq)
					cycles += 65536;
				maxSeq = seq;
			}
		}
		// Duplicates and late packets leave maxSeq alone but are still counted here.
		received++;

		// interarrival jitter in timestamp units
		int timescale = track == null ? 0 : track.getTimescale();
		if (timescale > 0)
		{
			// Arrival time in RTP timestamp units from a monotonic millisecond clock. At timescale
			// 90000 that is 90 units per millisecond.
			long arrival = (System.nanoTime() / 1000000L) * timescale / 1000L;
			long transit = (arrival - timestamp) & 0xffffffffL;
			if (transitSet)
			{
				// The int cast takes the signed 32-bit difference, so a wrap of transit gives a
				// small value.
				long d = (int)(transit - lastTransit);
				if (d < 0)
					d = -d;
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
			transitSet = true;
		}
	}

	/**
	 * Writes a report block at offset (24 bytes). senderTime is the middle 32 bits of the NTP
	 * time of the sender report just received, or -1 if none came with this report.
	 * @return false if no RTP packet has been received yet (nothing written)
	 */
	public synchronized boolean fillInRTCP(byte[] buffer, int offset, long senderTime)
	{
		// The sender time is stored even before any RTP arrives, so a later DLSR still has its
		// reference.
		long now = System.currentTimeMillis();
		if (senderTime >= 0)
		{
			lastSenderTime = senderTime;
			lastSenderTimeReceived = now;
		}
		if (!started)
			return false;

		long extendedMax = cycles + maxSeq;
		long expected = extendedMax - baseSeq + 1;
		long lost = expected - received;
		// The cumulative loss field is 24-bit signed. It goes negative when duplicates outnumber
		// gaps.
		if (lost > 0x7fffff)
			lost = 0x7fffff;
		else if (lost < -0x800000)
			lost = -0x800000;

		long expectedInterval = expected - expectedPrior;
		expectedPrior = expected;
		long receivedInterval = received - receivedPrior;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		// Fraction lost is 8-bit fixed point: 10 lost of 40 expected gives 64. A negative interval
		// loss reports 0.
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		long lsr = 0;
		long dlsr = 0;
		if (lastSenderTime >= 0)
		{
			lsr = lastSenderTime & 0xffffffffL;
			// DLSR is in 1/65536 second units: 500 ms gives 32768.
			dlsr = ((now - lastSenderTimeReceived) * 65536L) / 1000L;
		}

		// Block layout: SSRC, fraction, 24-bit lost, extended highest seq, jitter, LSR, DLSR.
		writeInt(buffer, offset, ssrc);
		buffer[offset + 4] = (byte)(fraction & 0xff);
		buffer[offset + 5] = (byte)((lost >> 16) & 0xff);
		buffer[offset + 6] = (byte)((lost >> 8) & 0xff);
		buffer[offset + 7] = (byte)(lost & 0xff);
		writeInt(buffer, offset + 8, extendedMax);
		writeInt(buffer, offset + 12, (long)jitter);
		writeInt(buffer, offset + 16, lsr);
		writeInt(buffer, offset + 20, dlsr);
		return true;
	}

	private static void writeInt(byte[] buffer, int offset, long value)
	{
		buffer[offset] = (byte)((value >> 24) & 0xff);
		buffer[offset + 1] = (byte)((value >> 16) & 0xff);
		buffer[offset + 2] = (byte)((value >> 8) & 0xff);
		buffer[offset + 3] = (byte)(value & 0xff);
	}
}
