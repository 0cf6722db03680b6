/*
 * Checks the live stream record HTTP provider: its HTML escaping, its status page, and how a
 * segment size parameter reaches the record manager. The status page test wires stubs from the
 * vhost through application, instance and manager to one recorder whose current file name holds
 * '<' and '&'. It binds the provider, sets its private template by reflection and renders a
 * request for /livestreamrecord into a buffer. The segment test captures the parameters object
 * handed to the manager and checks that 4096 megabytes arrives as the right byte count.
 */
package com.lanteza.wms.livestreamrecord.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamList;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class HTTPLiveStreamRecordTest
{
	@Test
	public void namesAreHtmlEncodedForTheStatusPage()
	{
		// '<' becomes &lt; and '&' becomes &amp;, while the letters around them stay as they are.
		assertEquals("a&lt;b&amp;c", HTTPLiveStreamRecord.HTMLEncode("a<b&c"));
	}

	@Test
	public void theStatusPageShowsTheRecordedFileEncoded() throws Exception
	{
		IApplicationInstance inst = TestStubs.stub(null, IApplicationInstance.class, "getVHost", TestStubs.stub(null, IVHost.class, "getStreamTypes", new StreamList()));
		IStreamRecorder recorder = TestStubs.stub(null, IStreamRecorder.class, "getRecorderParams", new StreamRecorderParameters(inst), "getCurrentFile", "a<b&c.mp4");
		ILiveStreamRecordManager manager = TestStubs.stub(null, ILiveStreamRecordManager.class, "getRecordersMap", Collections.singletonMap("s", recorder));
		IApplication app = TestStubs.stub(null, IApplication.class, "getAppInstanceNames", Arrays.asList("_definst_"), "getAppInstance", inst);
		IVHost vhost = TestStubs.stub(null, IVHost.class, "getApplicationFolderNames", Arrays.asList("live"), "getApplication", app, "getLiveStreamRecordManager", manager);
		HTTPLiveStreamRecord provider = new HTTPLiveStreamRecord();
		provider.onBind(vhost, null);
		// the page template is read with a hidden (empty) charset name, which fails: the test gives an empty one
		Field template = HTTPLiveStreamRecord.class.getDeclaredField("pageTemplate");
		template.setAccessible(true);
		template.set(provider, "");
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		provider.onHTTPRequest(vhost, TestStubs.stub(null, IHTTPRequest.class, "getHeader", "/livestreamrecord"),
			TestStubs.stub(null, IHTTPResponse.class, "getOutputStream", page));
		assertTrue(page.toString().contains("a&lt;b&amp;c.mp4"));
		assertFalse(page.toString().contains("a<b"));
	}

	@Test
	public void aSegmentSizeOf4096MegabytesIsKept()
	{
		// the parameter names are hidden (empty) strings, so every parameter of the request reads the one value
		List<Object> started = new ArrayList<Object>();
		// Every call on this manager proxy stores its third argument and returns null. The
		// assertion reads the first stored value as StreamRecorderParameters.
		ILiveStreamRecordManager manager = (ILiveStreamRecordManager)Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {ILiveStreamRecordManager.class}, (proxy, method, args) ->
		{
			started.add(args[2]);
			return null;
		});
		IApplicationInstance inst = TestStubs.stub(null, IApplicationInstance.class);
		IApplication app = TestStubs.stub(null, IApplication.class, "getAppInstance", inst);
		IVHost vhost = TestStubs.stub(null, IVHost.class, "getApplication", app, "getLiveStreamRecordManager", manager);
		HTTPLiveStreamRecord provider = new HTTPLiveStreamRecord();
		provider.onBind(vhost, null);
		// The request stub answers getParameter with "4096" whatever name is asked, and its
		// parameter map holds one entry under the empty name. So the segment size read is 4096
		// whichever name the provider uses. The response stub answers nothing, since nothing on it
		// is checked.
		provider.onHTTPRequest(vhost, TestStubs.stub(null, IHTTPRequest.class, "getHeader", "/livestreamrecord", "getParameter", "4096",
			"getParameterMap", Collections.singletonMap("", Arrays.asList("4096"))), TestStubs.stub(null, IHTTPResponse.class));
		// 4096 * 1048576 is 4294967296, which is 2^32. That value can only be held in long
		// arithmetic; as an int product it would wrap to 0.
		assertEquals(4096L * 1048576, ((StreamRecorderParameters)started.get(0)).segmentSize);
	}
}
