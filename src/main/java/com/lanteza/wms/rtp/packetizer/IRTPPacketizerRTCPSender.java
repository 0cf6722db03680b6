package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Both audio packetizers here call sendRTCP before writing each packet and add its return value to
 * the byte count they report.
 */
public interface IRTPPacketizerRTCPSender
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer);

	// called by the packetizer for each packet it handles; returns the number of bytes written
	public int sendRTCP(OutputStream out, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);
}
