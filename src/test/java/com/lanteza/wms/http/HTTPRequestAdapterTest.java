package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.Base64;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestDecoder;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.Test;

/**
 * An HTTP request on a host port: bytes the test writes, read by the port's decoder, then the
 * request message handed by HTTPRequestAdapter to the port's HTTP providers.
 */
public class HTTPRequestAdapterTest
{
	/**
	 * The blank line ends the header; the request has no body.
	 */
	private static final String HEADER = "GET /ServerVersion HTTP/1.1\r\nHost: localhost\r\nUser-Agent: test\r\n\r\n";

	/**
	 * A session that only keeps attributes; every other method returns null, so a method with a
	 * primitive return type would throw.
	 */
	private static IoSession newSession()
	{
		final Map<Object, Object> attributes = new HashMap<Object, Object>();
		return (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] {IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getAttribute"))
					return attributes.get(args[0]);
				if (method.getName().equals("setAttribute"))
					return attributes.put(args[0], args.length > 1 ? args[1] : Boolean.TRUE);
				return null;
			}
		});
	}

	@Test
	public void theDecoderTakesTheRequestForRtmpWhileItsMagicWordsAreHidden()
	{
		IoSession session = newSession();
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		// stored as ServerHandler.sessionCreated stores it
		session.setAttribute(Base64.indexOf(1412 / 245, ""), sessionInfo);

		MessageDecoderResult result = new RtmpRequestDecoder().decodable(session, ByteBuffer.wrap(HEADER.getBytes()));

		// OK only means the decoder takes the bytes; the protocol it chose is read back from the
		// session info.
		assertEquals(MessageDecoderResult.OK, result);
		// "GET " matches none of the (hidden, so empty) HTTP method words: the session is taken
		// for RTMP (1) instead of HTTP (32), so ServerHandler never hands it to HTTPRequestAdapter
		assertEquals(1, sessionInfo.getProtocol());
	}

	@Test
	public void theHostPortHandsTheRequestToAProviderWhoseFilterTakesIt()
	{
		byte[] bytes = HEADER.getBytes();
		// the request message as RtmpRequestDecoder.fillMessage fills it for an HTTP request
		RtmpRequestMessage req = new RtmpRequestMessage();
		req.setProtocol(32);
		// The header is the whole buffer, so the header length equals the byte count.
		req.setHeaderLength(bytes.length);
		req.setContentLength(0);
		req.setMethod("GET");
		req.setPath("ServerVersion");
		req.setProtocolStr("HTTP/1.1");
		req.setBody(ByteBuffer.wrap(bytes));

		HTTPServerVersion provider = new HTTPServerVersion();
		// The filter "*" lets the provider take any path.
		provider.setRequestFilters("*");
		// Filters are set before init, which reads them.
		provider.init();
		HostPort hostPort = new HostPort();
		hostPort.addHttpProvider(provider);
		req.setHostPort(hostPort);

		RtmpResponseMessage resp = new RtmpResponseMessage("_defaultVHost_");
		HTTPRequestAdapter.service(req, resp);

		assertEquals(200, resp.getResponseCode());
		// Only the first getBodyLength bytes are read, since the backing array may be longer than
		// the body.
		String body = new String(resp.getBody().array(), 0, resp.getBodyLength());
		// The body is passed as the message, so a failure shows what was served.
		assertTrue(body, body.contains(MediaStreamBase.productName + " " + ReleaseInfo.getVersion()));
		assertTrue(body, body.contains(String.valueOf(ReleaseInfo.getBuildNumber())));

		// the provider gets no headers: HTTPRequest decodes the header bytes with a hidden
		// charset name, which fails
		assertNull(new HTTPRequest(req).getHeader("User-Agent"));
	}
}
