/*
 * Wraps a MINA IoSession so callers can send a byte range as one datagram, optionally to an
 * explicit destination, counting each successful write on the associated RTPUDPHandler. init must
 * be called first; until then write does nothing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.BroadcastIoSession;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTPUDPTransportMinaSession implements IUDPTransportSession 
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public void init(IoSession session, RTPUDPHandler handler)
	{
		this.session = session;
		this.udpHandler = handler;
	}
	
	public void write(byte[] buff, int off, int len, SocketAddress socketAddress)
	{
		try
		{
			if (session != null)
			{
				// An explicit destination is honoured only by a BroadcastIoSession. Otherwise the
				// payload goes to the session's own remote address.
				if (socketAddress != null && session instanceof BroadcastIoSession)
					((BroadcastIoSession)session).write(ByteBuffer.wrap(buff, off, len), socketAddress);
				else
					session.write(ByteBuffer.wrap(buff, off, len));
				if (udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch (Exception descr)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(JSON.concat("", -16 - -42), descr);
		}
	}

}
