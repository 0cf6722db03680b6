/*
 * Contract of a live stream packetizer: init binds it to a stream name, packetizer name,
 * application instance and packetizer definition, and startStream, handlePacket and resetStream
 * then take the stream's events. setRepeaterEdge marks it as a repeater edge, and
 * getRepeaterLastSeqence returns a long sequence value.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public abstract void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);

	public abstract WMSProperties getProperties();

	public abstract void shutdown();

	public abstract int getLiveStreamPacketizerId();

	public abstract void setLiveStreamPacketizerId(int id);

	public abstract void setRepeaterEdge(boolean isEdge);

	public abstract long getRepeaterLastSeqence();

	public abstract void handlePacket(IMediaStream stream, AMFPacket packet);

	public abstract void startStream(IMediaStream stream);

	public abstract void resetStream(IMediaStream stream);

	public abstract IMediaStream getAndSetStartStream(IMediaStream realStream);
}
