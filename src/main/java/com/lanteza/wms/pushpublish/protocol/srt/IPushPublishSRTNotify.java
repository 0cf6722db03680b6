package com.lanteza.wms.pushpublish.protocol.srt;

import com.lanteza.wms.protocol.srt.SRTSessionIO;

import java.nio.ByteBuffer;

/**
 * Listener of an SRT push publisher ({@link PushPublishSRT#addListener}): its sessions and the events of its SRT
 * connection.
 */
public interface IPushPublishSRTNotify
{
	/**
	 * These get the publisher whose session was created or destroyed; the other methods get the
	 * SRT session of the event.
	 */
	public void onPushPublisherSessionCreate(PushPublishSRT pushPublisher);
	public void onPushPublisherSessionDestroy(PushPublishSRT pushPublisher);

	public void onConnectStart(SRTSessionIO session);
	public void onConnectSuccess(SRTSessionIO session);
	public void onConnectFailure(SRTSessionIO session);
	public void onDisconnect(SRTSessionIO session);

	public void onDataRead(SRTSessionIO session, ByteBuffer data);
	public void onDataReadTimeout(SRTSessionIO session, long lastReadMs);
	public void onDataWriteFailure(SRTSessionIO session);
}
