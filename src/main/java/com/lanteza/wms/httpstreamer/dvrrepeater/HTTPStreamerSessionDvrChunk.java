/*
 * Configures an HTTP streamer session for DVR chunk delivery by fixing its connection type,
 * session protocol and timeout in the constructor, and adds one global logging value on top of the
 * base class's logging values.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk> clazz = HTTPStreamerSessionDvrChunk.class;

	public HTTPStreamerSessionDvrChunk()
	{
		super();
		connectionHolder.setConnectionType(7);
		setSessionProtocol(5);
		setSessionTimeout(20000);
	}

	@Override
	public void shutdown()
	{
		super.shutdown();

	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Called after the base update, so this global entry is set alongside the values the base
		// class adds.
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(381 / 122, ""), "");

	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();

	}

}
