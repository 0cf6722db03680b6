/*
 * Checks that the stream manager page escapes HTML special characters in stream names. Stubs build
 * a vhost with one application folder "live" and one instance "_definst_". That instance has a
 * media caster stream map whose manager reports the single name "a<b&c". The provider's private
 * template field is set by reflection, and then a request for /streammanager is sent. The page
 * written to a byte buffer is searched for the escaped form and for the raw one.
 */
package com.lanteza.wms.http.streammanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HTTPStreamManagerTest
{
	@Test
	public void theManagerPageListsStreamNamesEncoded() throws Exception
	{
		// This anonymous subclass overrides getStreamManager so that every call returns a new
		// manager with a fixed stream list. The one name holds both '<' and '&', so both escapes
		// are checked at once.
		MediaCasterStreamMap casterStreams = new MediaCasterStreamMap(TestStubs.stub(null, IApplicationInstance.class))
		{
			public MediaCasterStreamManager getStreamManager()
			{
				return new MediaCasterStreamManager(this)
				{
					public List<String> getStreamList()
					{
						return Arrays.asList("a<b&c");
					}
				};
			}
		};
		IApplicationInstance inst = TestStubs.stub(null, IApplicationInstance.class, "getMediaCasterStreams", casterStreams, "getStreams", new MediaStreamMap(null));
		IApplication app = TestStubs.stub(null, IApplication.class, "getAppInstanceNames", Arrays.asList("_definst_"), "getAppInstance", inst);
		IVHost vhost = TestStubs.stub(null, IVHost.class, "getApplicationFolderNames", Arrays.asList("live"), "getApplication", app);
		// the page template is read with a hidden (empty) charset name, which fails: the test gives an empty one
		HTTPStreamManager provider = new HTTPStreamManager();
		Field template = HTTPStreamManager.class.getDeclaredField("template");
		template.setAccessible(true);
		template.set(provider, "");
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		provider.onHTTPRequest(vhost, TestStubs.stub(null, IHTTPRequest.class, "getHeader", "/streammanager"),
			TestStubs.stub(null, IHTTPResponse.class, "getOutputStream", page));
		// '<' must become &lt; and '&' must become &amp;. The second assertion catches a page that
		// holds an escaped copy and a raw copy side by side.
		assertTrue(page.toString().contains("a&lt;b&amp;c"));
		assertFalse(page.toString().contains("a<b"));
	}
}
