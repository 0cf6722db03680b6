/*
 * Adds overloads to the alias provider that also receive the requester. Play names can come with a
 * client, an HTTP streamer session, an RTP session or a live stream packetizer, and stream names
 * can come with a media caster. An implementation can resolve the same name differently for each
 * kind of connection. It must still supply the two-argument methods it inherits from the base
 * interface.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IMediaStreamNameAliasProvider2 extends IMediaStreamNameAliasProvider
{
	public abstract String resolvePlayAlias(IApplicationInstance appInstance, String name, IClient client);

	public abstract String resolvePlayAlias(IApplicationInstance appInstance, String name, IHTTPStreamerSession httpSession);

	public abstract String resolvePlayAlias(IApplicationInstance appInstance, String name, RTPSession rtpSession);

	public abstract String resolvePlayAlias(IApplicationInstance appInstance, String name, ILiveStreamPacketizer liveStreamPacketizer);

	public abstract String resolveStreamAlias(IApplicationInstance appInstance, String name, IMediaCaster mediaCaster);
}
