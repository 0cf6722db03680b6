/*
 * Declares one push publisher for a source stream. It is configured through init from settings and
 * properties maps, with setters for host, port, stream names and map-file position. It is then
 * connected and disconnected, and it reports its type, connection state and message counts. init
 * has two forms: one for a source stream name, and one for a map file entry that also takes the
 * owning IPushPublisher. createPushPublishSession yields session objects tied to the publisher.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

public interface IPushPublish
{
	/**
	 * Type codes are separate bits (1 and 2), with 0 for a type not known.
	 */
	public static final int PUSHPUBLISH_TYPE_UNKNOWN = 0x000;
	public static final int PUSHPUBLISH_TYPE_RTMP = 0x001;
	public static final int PUSHPUBLISH_TYPE_RTP = 0x002;

    /**
     * Connection states rise from 0 (not connected) through waiting and connecting to 3
     * (connected).
     */
    public static final int CONNECTED_STATE_NOT_CONNECTED =0x00;
    public static final int CONNECTED_STATE_WAITING =0x01;
    public static final int CONNECTED_STATE_CONNECTING =0x02;
    public static final int CONNECTED_STATE_CONNECTED =0x03;

	public void connect();	
	public void disconnect();
	public void disconnect(boolean permanent);
	public void resetConnection();
	public WMSProperties getProperties();

	public int getMapFileIndex();
	public void setMapFileIndex(String mapFileIndex);
	public String getEntryName();
	public void setEntryName(String entryName);

	public String getSrcStreamName();
	public void setSrcStreamName(String srcStreamName);
	public String getDstStreamName();
	public void setDstStreamName(String dstStreamName);
	public void setStreamName(String srcStreamName);
	public String getHostname();
	public void setHost(String hostname);
	public void setHostname(String hostname);
	public void setDebugLog(boolean pushPublishStreamDebug);

	public int getPort();
	public void setPort(int port);
	public void setPort(String port);

	public int getReconnectWaitTime();
	public void setReconnectWaitTime(int reconnectWaitTime);

	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> settings, HashMap<String, String> properties, boolean pushPublishStreamDebug);
	public void init(IApplicationInstance appInstance, String entryName, IMediaStream srcStream, Map<String, String> settings, Map<String, String> properties, IPushPublisher pushPublisher, boolean pushPublishStreamDebug);

	public int getPushPublishType();
	public IPushPublishSession createPushPublishSession();

	public IMediaStream getSrcStream();
	public void setSrcStream(IMediaStream srcStream);

	public String getContextStr();
	public int getConnectedState();

	public long getMessagesAttemptedCount();
	public long getMessagesRetriedCount();
	public long getMessagesFailedCount();

}
