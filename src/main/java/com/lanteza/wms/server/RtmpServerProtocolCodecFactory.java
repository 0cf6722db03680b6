package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

/**
 * Codec of the streaming host ports (and of the server-to-server NetConnections): requests are
 * read by RtmpRequestDecoder, responses written by RtmpResponseEncoder.
 */
public class RtmpServerProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	public RtmpServerProtocolCodecFactory()
	{
		// Registered by class, so the demuxing factory makes new instances for each session.
		super.register(RtmpRequestDecoder.class);
		super.register(RtmpResponseEncoder.class);
	}
}
