package com.lanteza.wms.transport.mpeg2;

/**
 * PES packet processor of an audio PID: hands the audio elementary stream data to the listener.
 */
public class MPEG2AudioPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2AudioPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int length, MPEG2PESPacket.PESHeader pesH)
	{
		// Passes on the packet whose PES data is being handled; length bytes of its payload are
		// left to read.
		listener.audioAvailable(currentPacket, length, pesH);
	}
}
