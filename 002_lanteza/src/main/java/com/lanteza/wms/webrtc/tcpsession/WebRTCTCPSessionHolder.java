package com.lanteza.wms.webrtc.tcpsession;

import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.webrtc.model.WebRTCMessageHandler;
import com.lanteza.wms.webrtc.model.WebRTCSession;
import com.lanteza.wms.webrtc.model.WebRTCTransportPacket;

import java.net.SocketAddress;

import org.apache.mina.common.IoSession;

/**
 * A WebRTC session over TCP: packets travel framed with a 16-bit length (RFC 4571, RFC 6544).
 * Received frames are told apart by their first byte (RFC 7983 section 7): STUN 0-3, DTLS 20-63,
 * RTP/RTCP 128-191. The session's outgoing packets are sent after each read and on idle.
 */
public class WebRTCTCPSessionHolder extends WebRTCTCPSessionHolderBase
{
	private WebRTCSession session = null;
	private WebRTCMessageHandler messageHandler = null;

	public WebRTCTCPSessionHolder(IVHost vhost, WebRTCSession session)
	{
		this.session = session;
		this.messageHandler = new WebRTCMessageHandler(vhost, session);
	}

	@Override
	public int messageReceived(byte[] buf, int offset, int len)
	{
		IoSession ioSession = getIoSession();
		SocketAddress remoteAddress = ioSession == null ? null : ioSession.getRemoteAddress();

		int pos = 0;
		while (len - pos >= 2)
		{
			int frameLen = ((buf[offset + pos] & 0xff) << 8) | (buf[offset + pos + 1] & 0xff);
			if (len - pos - 2 < frameLen)
				break;
			if (frameLen > 0)
				handleFrame(remoteAddress, buf, offset + pos + 2, frameLen);
			pos += 2 + frameLen;
		}

		sendPendingPackets();
		return pos;
	}

	private void handleFrame(SocketAddress remoteAddress, byte[] buf, int offset, int len)
	{
		int first = buf[offset] & 0xff;
		if (first <= 3)
			messageHandler.handleSTUNMessage(remoteAddress, buf, offset, len);
		else if (first >= 20 && first <= 63)
			messageHandler.handleDTLSMessage(remoteAddress, buf, offset, len);
		else if (first >= 128 && first <= 191)
			messageHandler.handleRTPMessage(remoteAddress, buf, offset, len);
	}

	private void sendPendingPackets()
	{
		while (true)
		{
			WebRTCTransportPacket packet = messageHandler.getNextTransportPacket();
			if (packet == null)
				break;
			byte[] frame = new byte[packet.len + 2];
			frame[0] = (byte)((packet.len >> 8) & 0xff);
			frame[1] = (byte)(packet.len & 0xff);
			System.arraycopy(packet.buffer, packet.offset, frame, 2, packet.len);
			sendMessage(frame, 0, frame.length);
		}
	}

	@Override
	public void sessionIdle()
	{
		sendPendingPackets();
	}

	@Override
	public void sessionClosed()
	{
		messageHandler.close();
		session.shutdown();
	}

	@Override
	public int getIdleTimeout()
	{
		return session.getIdleTimeout();
	}
}
