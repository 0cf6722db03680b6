package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class HTTPStreamerAdapterDirectStreamerTest
{
	private final List<String> calls = new ArrayList<String>();

	private <T> T stub(Class<T> type, Object... answers)
	{
		return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
		{
			calls.add(method.getName());
			for (int i = 0; i < answers.length; i += 2)
				if (answers[i].equals(method.getName()))
					return answers[i + 1];
			Class<?> r = method.getReturnType();
			if (r == WMSProperties.class)
				return new WMSProperties();
			if (r == boolean.class)
				return false;
			return null;
		}));
	}

	@Test
	public void theAdapterIsMadeByNameButFindsNoPathInARequestWhoseHeadersItCannotRead() throws Exception
	{
		IVHost vhost = stub(IVHost.class, "getHTTPStreamerContext", new HTTPStreamerContext(stub(IVHost.class)));

		// made and set up as VHostUtils.loadHTTPStreamerAdapter and VHost.initHTTPStreamerAdapters do
		HTTPStreamerItem item = new HTTPStreamerItem("directstreaming", HTTPStreamerAdapterDirectStreamer.class.getName());
		IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter)Class.forName(item.getBaseClass()).newInstance();
		adapter.setID("directstreaming");
		adapter.setHTTPStreamerItem(item);
		adapter.setVHost(vhost);
		adapter.setProperties(item.getProperties());
		adapter.init();

		// a GET as ServerHandler hands it over
		byte[] head = "GET /live/_definst_/myStream HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(head));
		request.setHeaderLength(head.length);
		request.setType(RtmpRequestMessage.REQTYPE_SEND);
		request.setVHost(vhost);
		RtmpResponseMessage response = new RtmpResponseMessage("_defaultVHost_");
		calls.clear();
		adapter.service(stub(IoSession.class), request, response);

		// the header charset name is hidden, so no header (the URL path included) is read:
		// the request passes as valid, but no application is looked up and the reply stays a bare 200
		assertEquals(200, response.getResponseCode());
		assertFalse(calls.contains("getApplicationLock"));
	}
}
