/*
 * Tests two parts of WebRTCSession. One is its outgoing transport packet queue, where each packet
 * names a handler id and -1 marks packets any handler may take. The other is how the SRTP key
 * contexts of a finished DTLS handshake reach the RTP session's tracks. The DTLS session is
 * subclassed only to return fixed key objects, so assertSame shows the tracks hold exactly those
 * instances.
 */
package com.lanteza.wms.webrtc.model;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.SRTPKeyContext;
import com.lanteza.wms.webrtc.dtls.WebRTCDTLSSession;

import org.junit.Test;

public class WebRTCSessionTest
{
	private static WebRTCTransportPacket packet(long handlerId)
	{
		return new WebRTCTransportPacket(new byte[] {1}, null, handlerId, WebRTCTransportPacket.MESSAGE_TYPE.STUN);
	}

	@Test
	public void packetsGoOutThroughTheirHandlerAndMediaThroughAny()
	{
		WebRTCSession session = new WebRTCSession(null, null);
		WebRTCTransportPacket forOne = packet(1);
		WebRTCTransportPacket media = packet(-1);
		WebRTCTransportPacket forTwo = packet(2);
		session.addTransportPacket(forOne);
		session.addTransportPacket(media);
		session.addTransportPacket(forTwo);

		// For handler 2 the queue passes over forOne, returns the earlier media packet, then
		// forTwo, then null. forOne stays queued for handler 1.
		assertSame(media, session.getNextTransportPacket(2));
		assertSame(forTwo, session.getNextTransportPacket(2));
		assertNull(session.getNextTransportPacket(2));
		assertSame(forOne, session.getNextTransportPacket(1));

		session.addTransportPacket(packet(1));
		// After shutdown nothing comes out, neither the packet queued before it nor one added
		// after.
		session.shutdown();
		session.addTransportPacket(packet(1));
		assertNull(session.getNextTransportPacket(1));
	}

	@Test
	public void handshakeKeysGoToTheRTPTracks()
	{
		final SRTPKeyContext keysIn = new SRTPKeyContext();
		final SRTPKeyContext keysOut = new SRTPKeyContext();
		RTPSession rtpSession = new RTPSession("session1");
		RTPStream rtpStream = new RTPStream(null, "stream1");
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		rtpSession.addRTSPStream(rtpStream);

		WebRTCSession session = new WebRTCSession(null, rtpSession);
		WebRTCDTLSSession dtlsSession = new WebRTCDTLSSession(null, session, 1)
		{
			@Override
			public SRTPKeyContext getSRTPKeyContextIn()
			{
				return keysIn;
			}

			@Override
			public SRTPKeyContext getSRTPKeyContextOut()
			{
				return keysOut;
			}
		};
		session.onDTLSHandshakeComplete(dtlsSession);

		assertSame(keysIn, track.getSRTPKeyContextIn());
		assertSame(keysOut, track.getSRTPKeyContextOut());
	}
}
