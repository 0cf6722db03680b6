package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

/**
 * Drives an RTP session that has no RTSP connection of its own (a stream pushed out over RTP):
 * each pass of the virtual host's idle workers lets its stream send what is pending.
 */
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	@Override
	public void onIdle(long currentTimeMillis)
	{
		// Only the most recently added stream is driven. It gets no connection and no response
		// list, because this session has no RTSP connection.
		RTPStream stream = rtpSession.getRTSPStream();
		if (stream != null)
			stream.idle(null, null);
	}
}
