/*
 * Contract of a live stream transcoder: init binds it to a stream name and stream, a transcoder
 * name, an application instance and a transcoder definition. Packets come in through handlePacket,
 * and metadata through handleOnMetadata with a timestamp and a force flag. getPublishers lists its
 * Publisher objects, and close and shutdown each take the stream.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.List;

public interface ILiveStreamTranscoder
{
	public abstract void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);

	public abstract void setTranscoderType(int transcoderType);

	public abstract boolean isTemplateLoaded();

	public abstract WMSProperties getProperties();

	public abstract List<Publisher> getPublishers();

	public abstract LicenseHolder getLicenseHolder();

	public abstract void close(IMediaStream stream);

	public abstract void shutdown(IMediaStream stream);

	public abstract void handlePacket(IMediaStream stream, AMFPacket amfPacket);

	public abstract void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long ts, boolean force);

	public abstract void resetStream(IMediaStream stream);
}
