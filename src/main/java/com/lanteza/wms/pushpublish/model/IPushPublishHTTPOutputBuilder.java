/*
 * Declares what an HTTP output builder supplies to code that sends packetized live stream chunks.
 * That covers the application instance, stream names, debug flags, a lock object per packetizer,
 * the last chunk id, the chunk duration target, the ingress address, timeouts, a retry limit and a
 * user agent. createOutputItem builds an item for a packetizer and chunk id, and sendOutput writes
 * it through an HTTPByteWriter within a retry limit.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteWriter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IPushPublishHTTPOutputBuilder
{
	public IApplicationInstance getAppInstance();

	public boolean isDebugLog();

	public boolean isHttpWriterDebug();

	public String getSrcStreamName();
	
	public String getDstStreamName();
	
	public String getLiveStreamPacketizerName();
	
	public Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer);

	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer);

	public int getChunkDurationTarget(ILiveStreamPacketizer currentPacketizer);
	
	public String getIngressDomain();

	public int getIngressPort();

	public boolean isIngressSecure();

	public String getIngressPath();

	public int getConnectionTimeout();

	public int getReadWriteTimeout();

	public int getMaxRetries();

	public String getUserAgent();

	public void resetNewPacketizer(ILiveStreamPacketizer currentPacketizer);

	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int currentLastChunkId);

	public void sendOutput(PushPublishHTTPOutputItem output, HTTPByteWriter httpWriter, int maxRetries);
}
