package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Extends the 16-bit RTP sequence number of the packets of one stream to a long that keeps
 * counting across wraps (RFC 3550 appendix A.1). Counting starts one cycle up (at 65536 plus
 * the first sequence number) so that late packets from before the first one stay positive.
 */
public class RTPSequence
{
	private long cycles = 65536;
	private int maxSeq = -1;
	private long value = -1;

	public void handleRTPPacket(RTPTrack track, byte[] buffer, int offset, int len)
	{
		if (len < 4)
			return;
		int seq = ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
		if (maxSeq < 0)
		{
			maxSeq = seq;
			value = cycles + seq;
			return;
		}
		// Delta is not masked, so a jump of more than half the range is read as a wrap. Example:
		// maxSeq 65500 and seq 10 give -65490, which is the next cycle.
		int delta = seq - maxSeq;
		if (delta < -32768)
		{
			// wrapped forward into the next cycle
			cycles += 65536;
			maxSeq = seq;
			value = cycles + seq;
		}
		else if (delta > 32768)
		{
			// late packet from the previous cycle
			value = cycles - 65536 + seq;
		}
		else
		{
			// Only forward packets move maxSeq; duplicates get the same value again.
			if (delta > 0)
				maxSeq = seq;
			value = cycles + seq;
		}
	}

	public long longValue()
	{
		// -1 until the first packet of at least 4 bytes.
		return value;
	}
}
