/*
 * Interface for an RTP depacketizer. It is initialized with a context and its configured item,
 * canHandle reports whether it accepts a track, and startup and shutdown take that track. RTP and
 * RTCP packets arrive as a buffer slice given by offset and length, together with the sender's
 * address.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);
	public void setProperties(WMSProperties properties);
	public WMSProperties getProperties();
	public boolean canHandle(RTPTrack track);
	public void startup(RTPTrack track);
	public void shutdown(RTPTrack track);
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length);
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length);
	public RTPReceiverReportHandler getReceiverReportHandler();
}
