package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

public interface ILiveStreamPacketizer
{
	public abstract void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);

	public abstract WMSProperties getProperties();

	public abstract void shutdown();

	public abstract int getLiveStreamPacketizerId();

	public abstract void setLiveStreamPacketizerId(int id);

	public abstract void setRepeaterEdge(boolean isEdge);

	public abstract long getRepeaterLastSeqence();
}
