package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class HTTPStreamerAdapterDirectStreamerTest
{
	private final List<String> calls = new ArrayList<String>();

	@Test
	public void theAdapterIsMadeByNameButFindsNoPathInARequestWhoseHeadersItCannotRead() throws Exception
	{
		// The streamer context is built on a second, bare vhost stub.
		IVHost vhost = TestStubs.stub(calls, IVHost.class, "getHTTPStreamerContext", new HTTPStreamerContext(TestStubs.stub(calls, IVHost.class)));

		// made and set up as VHostUtils.loadHTTPStreamerAdapter and VHost.initHTTPStreamerAdapters do
		HTTPStreamerItem item = new HTTPStreamerItem("directstreaming", HTTPStreamerAdapterDirectStreamer.class.getName());
		// Loaded by class name through the public no-argument constructor, as the vhost loads
		// adapters.
		IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter)Class.forName(item.getBaseClass()).newInstance();
		adapter.setID("directstreaming");
		adapter.setHTTPStreamerItem(item);
		adapter.setVHost(vhost);
		adapter.setProperties(item.getProperties());
		// Every setter runs before init.
		adapter.init();

		// a GET as ServerHandler hands it over
		byte[] head = "GET /live/_definst_/myStream HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(head));
		request.setHeaderLength(head.length);
		request.setType(RtmpRequestMessage.REQTYPE_SEND);
		request.setVHost(vhost);
		RtmpResponseMessage response = new RtmpResponseMessage("_defaultVHost_");
		// Cleared so that the check below sees only the calls made while serving, not those made
		// during setup.
		calls.clear();
		adapter.service(TestStubs.stub(calls, IoSession.class), request, response);

		// the header charset name is hidden, so no header (the URL path included) is read:
		// the request passes as valid, but no application is looked up and the reply stays a bare 200
		assertEquals(200, response.getResponseCode());
		assertFalse(calls.contains("getApplicationLock"));
	}
}
