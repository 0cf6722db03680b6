/*
 * Drives one server connection for a PushPublishShoutcast: bound to it through
 * setPushPublishShoutcast, opened with connect, fed audio bytes and metadata, and shut with close,
 * which may send a disconnect first.
 */
package com.lanteza.wms.pushpublish.protocol.shoutcast;

import java.util.HashMap;

/**
 * Connection to a Shoutcast/Icecast server for one push publishing session.
 */
public interface IPushPublishShoutcastConnector
{
	public void setPushPublishShoutcast(PushPublishShoutcast publishSession);

	public void connect();
	public void close(boolean sendDisconnect);
	public boolean getConnected();

	public boolean sendData(byte[] data);
	public void sendMetaData(HashMap<String, String> metaData);

	public void setDebug(boolean debug);
	public boolean getDebug();

	public String getShoutcastType();
}
