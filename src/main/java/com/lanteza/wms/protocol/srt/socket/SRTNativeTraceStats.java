package com.lanteza.wms.protocol.srt.socket;

/**
 * Statistics of an SRT socket as the native srt_bistats call fills them in (the fields keep the
 * names and types of the SRT library's trace statistics).
 */
public class SRTNativeTraceStats
{
	// data packets sent in the interval
	public long pktSent = 0;
	// data packets retransmitted since the socket was opened
	public int pktRetransTotal = 0;
	// data packets the receiver found lost in the interval
	public int pktRcvLoss = 0;

	@Override
	public String toString()
	{
		// One line with the three counters, for logs.
		return "pktSent:" + pktSent + " pktRetransTotal:" + pktRetransTotal + " pktRcvLoss:" + pktRcvLoss;
	}
}
