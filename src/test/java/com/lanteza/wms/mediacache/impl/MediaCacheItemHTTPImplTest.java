package com.lanteza.wms.mediacache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.vhost.IVHost;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaCacheItemHTTPImplTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theCacheFindsNoConfigAndAnHTTPSourceSendsARequestWithoutMethodOrProtocol() throws Exception
	{
		// MediaCacheImpl.start(vHost) as the VHost starts it: the MediaCache.xml path is built from hidden names,
		// so it names the VHost home folder itself, no store is configured and no cache is put in the VHost properties
		WMSProperties vHostProperties = new WMSProperties();
		// The proxy answers only the three methods below and returns null for every other one, so
		// any method with a primitive return type would throw on unboxing.
		IVHost vHost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IVHost.class}, (proxy, method, args) ->
		{
			switch (method.getName())
			{
				case "getHomePath":
					return tmp.getRoot().getAbsolutePath();
				case "getName":
					return "_defaultVHost_";
				case "getProperties":
					return vHostProperties;
				default:
					return null;
			}
		});
		new MediaCacheImpl().start(vHost);
		assertNull(MediaCacheImpl.getMediaCache(vHost, true));
		assertTrue(vHostProperties.isEmpty());

		// The origin thread accepts one connection and adds at most one request.
		BlockingQueue<String> requests = new ArrayBlockingQueue<String>(4);
		// Port 0 picks a free port, and the socket is bound to loopback only.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			// The bounded accept lets the origin thread end even if no request comes.
			server.setSoTimeout(5000);
			Thread origin = new Thread(() ->
			{
				try (Socket s = server.accept())
				{
					s.setSoTimeout(5000);
					InputStream in = s.getInputStream();
					byte[] buf = new byte[4096];
					// One read is taken as the whole request; -1 at end of stream becomes an empty
					// string through Math.max.
					int n = in.read(buf);
					// ISO-8859-1 maps each byte to one char, so the text compares byte for byte.
					requests.add(new String(buf, 0, Math.max(n, 0), "ISO-8859-1"));
					// The reply body is the 8 bytes that Content-Length announces.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 8\r\n\r\n12345678".getBytes("ISO-8859-1"));
				}
				catch (Exception e)
				{
				}
			});
			// A daemon thread still waiting in accept does not keep the JVM alive.
			origin.setDaemon(true);
			origin.start();

			// an HTTP source set up as MediaCacheConfigSourceItem.configureMediaCacheSource would, handed to the cache directly
			MediaCacheSourceBasic source = new MediaCacheSourceBasic();
			source.setName("http");
			source.setPrefix("http/");
			source.setSourcePath("http://127.0.0.1:" + server.getLocalPort() + "/vod/");
			source.setBaseClass("com.lanteza.wms.mediacache.impl.MediaCacheItemHTTPImpl");
			MediaCache mediaCache = new MediaCache();
			mediaCache.addSource("http", source);

			// the item reaches the origin, but MediaCacheHTTPByteReader writes the method word, protocol, header
			// names and line ends from hidden strings: only the path, host and port go out, so no item and no reader
			assertNull(mediaCache.acquireReader("http/clip.mp4"));
			// This waits up to 5 s, and null means no request reached the origin.
			String request = requests.poll(5, TimeUnit.SECONDS);
			// With port 8080 the expected text would be "/vod/clip.mp4127.0.0.18080": path, host
			// and port with nothing between them.
			assertEquals("/vod/clip.mp4127.0.0.1" + server.getLocalPort(), request);
			assertFalse(request.contains("\r\n"));
		}
	}
}
