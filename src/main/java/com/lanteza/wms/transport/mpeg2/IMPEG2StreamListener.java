package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;

/**
 * Receives what an MPEG2MPTS demultiplexer finds in a transport stream: the program tables,
 * SCTE-35 splice information, adaptation fields and the elementary stream (PES) payloads; also
 * does the logging of the parser.
 */
public interface IMPEG2StreamListener
{
	public void patAvailable(ProgramAssociationTable pat);
	public void pmtAvailable(ProgramMapTable pmt);
	public void sitAvailable(SpliceInformationTable sit);
	/**
	 * Called with each adaptation field read from a packet.
	 */
	public void adaptationFieldAvailable(AdaptationField adaptationField);

	// payloadLen bytes of elementary stream data are left to read from the packet's payload
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesHeader);
	/**
	 * As with videoAvailable, payloadLen bytes of audio data are left to read from the packet.
	 */
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesHeader);

	public boolean logThrottleDoLog();
	public void logFatal(String msg);
	public void logError(String msg);
	public void logError(String msg, Exception e);
	public void logWarn(String msg);
	public void logInfo(String msg);
	public void logDebug(String msg);
}
