/*
 * Builds a MINA demultiplexing codec factory that pairs MediaCasterDecoder for incoming data with
 * MediaCasterEncoder for outgoing data, logging once when created.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{
	public MediaCasterCodecFactory()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.concat("", -31 - -61));
		super.register(MediaCasterDecoder.class);
		super.register(MediaCasterEncoder.class);
	}
}
