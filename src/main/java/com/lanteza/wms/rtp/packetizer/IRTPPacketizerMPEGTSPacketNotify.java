/*
 * Hook into an MPEG-TS RTP packetizer. init binds it to the packetizer, media stream and track,
 * and handleAMFPacket gets an AMF packet with its timecode and an output stream.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizerMPEGTSPacketNotify
{
	public void init(RTPPacketizerMPEGTS packetizer, IMediaStream stream, RTPTrack rtpTrack);
	public void handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);
}
