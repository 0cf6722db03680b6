package com.lanteza.wms.stream.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamList;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RTPPlayerTest
{
	@Test
	public void anRTPPushOfALiveStreamMakesNoRTPPlayerSinceItsStreamTypesAreHidden() throws Exception
	{
		// as Server.startServer does before any session gets an id
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());

		// the stream type names that the RTP stream asks the virtual host for
		List<String> typesAsked = new ArrayList<String>();
		StreamList streamTypes = TestStubs.streamTypes(typesAsked);

		// the virtual host finds the application instance by name, as VHost.getApplication does
		IApplicationInstance[] instance = new IApplicationInstance[1];
		// A proxy with a one-element array lets getAppInstance return an instance that is set only
		// after the stream map exists.
		IApplication app = (IApplication)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IApplication.class},
				(proxy, method, args) -> method.getName().equals("getAppInstance") ? instance[0] : method.getName().equals("getName") ? "live" : null);
		List<String> calls = new ArrayList<String>();
		IVHost vhost = TestStubs.stub(calls, IVHost.class, "getApplication", app, "getApplicationLock", new WMSReentrantReadWriteLock(),
				"getStreamTypes", streamTypes);
		// RTPContext takes the host, and the host must return the context, so this first host only
		// builds the context and the second one is used from here on.
		RTPContext rtpContext = new RTPContext(vhost);
		vhost = TestStubs.stub(calls, IVHost.class, "getRTPContext", rtpContext, "getApplication", app, "getApplicationLock", new WMSReentrantReadWriteLock(),
				"getStreamTypes", streamTypes);
		// The stream map's instance only needs the host and module functions.
		MediaStreamMap streams = new MediaStreamMap(TestStubs.stub(null, IApplicationInstance.class, "getVHost", vhost, "getModFunctions", new ModuleFunctions()));
		// the app instance's stream type is its hidden default (an empty string), as ApplicationInstance has it
		instance[0] = TestStubs.stub(calls, IApplicationInstance.class, "getVHost", vhost, "getApplication", app, "getName", "_definst_",
				"getStreams", streams, "getStreamType", "");

		// the live stream being published, and a receiver on this machine for the audio and video ports
		IMediaStream source = TestStubs.stub(null, IMediaStream.class, "getName", "myStream", "getStreams", streams);
		// The source is entered in the map under its name so the RTP stream can find it.
		streams.setStreamName(source, "myStream");
		// Port 0 takes any free port, and loopback keeps the datagrams on this machine.
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			RTPDestination destination = new RTPDestination();
			destination.setHost("127.0.0.1");
			destination.setAudioPort(receiver.getLocalPort());
			// Nothing listens on the video port; only the audio port is checked for traffic.
			destination.setVideoPort(receiver.getLocalPort() + 2);

			// as PushPublishRTPRunner starts it once the source stream is ready
			RTPPushPublishSession push = RTPUtils.startRTPPull(instance[0], "myStream", destination);

			// the session is registered with the RTP context and the app instance, and holds a play stream for myStream
			RTPSession session = push.getRTPSession();
			// The push registered its session under its id in the RTP context.
			assertTrue(rtpContext.getSessions().getSessionIds().contains(session.getSessionId()));
			assertTrue(calls.contains("addRTPSession"));
			RTPStream rtpStream = session.getRTSPStream();
			assertEquals(RTPStream.MODE_PLAY, rtpStream.getMode());
			assertEquals("myStream", rtpStream.getStreamName());
			assertTrue(rtpStream.getAppInstance() == instance[0]);

			// the stop: the stream types asked for are the app instance's (hidden) one, which would say whether the
			// stream is live, and the play type that createStream names by a hidden string. Neither names a stream
			// type, so the stream is not live (describe finds no media reader and gives no SDP) and no stream with
			// a MediaStreamRTPPlay (and its RTPPlayer) is made; no track is set up and nothing is sent
			assertEquals(List.of("", ""), typesAsked);
			assertNull(push.getSDPData());
			assertFalse(rtpStream.streamExists());
			assertTrue(rtpStream.getTrackNames().isEmpty());
			// 300 ms with no datagram on the audio port counts as nothing sent; the timeout is the
			// pass.
			receiver.setSoTimeout(300);
			try
			{
				receiver.receive(new DatagramPacket(new byte[2048], 2048));
				fail();
			}
			catch (SocketTimeoutException e)
			{
			}
		}
	}
}
