/*
 * Reads one remote file over HTTP: init joins the URLs, splits out host, port and path, and stores
 * the status, length and modified time from a HEAD request. open checks those stored values before
 * allowing read, which fetches the body directly.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;

	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean open = false;
	private long statusCode = 200;
	private long contentLength = -1;
	private long modifiedTime = -1;

	public HTTPDvrRawChunkReader()
	{
	}

	/**
	 * Any parse or request exception is logged and swallowed; a malformed URL leaves byteReader
	 * null, so the failure surfaces when open throws.
	 */
	public void init(String baseUrl, String url)
	{
		this.baseUrl = baseUrl;
		this.url = url;
		
		if (baseUrl != null)
			this.url = baseUrl+""+url;

		try
		{
			URL urlObj = new URL(this.url);

			host = urlObj.getHost();
			// getPort returns -1 when the URL names no port, so the default of 80 stays.
			if (urlObj.getPort() != -1)
			{
				port = urlObj.getPort();
			}
			
			path = urlObj.getPath();
			if (urlObj.getQuery() != null)
				path = path+""+urlObj.getQuery();

			byteReader = new HTTPDvrByteReader(host, port);
			if (byteReader != null)
			{
				// HEAD result: status code, content length, last modified time
				long[] statusArr = byteReader.head(path);
				// If HEAD yields nothing, statusCode keeps its default 200 but contentLength stays
				// -1, so exists reports true while open still throws.
				if (statusArr != null)
				{
					statusCode = statusArr[0];
					contentLength = statusArr[1];
					modifiedTime = statusArr[2];
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 639 / 122), e);
		}
	}

	public void open() throws IOException
	{
		if (byteReader == null)
		{
			throw new IOException(JSON.concat("", 88 + 5)+this.url);
		}
		
		// The 404 case is tested before the general range check so it gets its own message; a 304
		// passes this test and fails the next.
		if (statusCode == 404)
		{
			throw new IOException(JSON.concat("", -17 - -49)+this.url);
		}

		if (statusCode < 200 || statusCode >= 300)
		{
			throw new IOException(JSON.concat("", 125 + 94)+statusCode+JSON.concat("", -7 + 19)+this.url);
		}

		if (contentLength <= 0)
		{
			throw new IOException(Base64.indexOf(896 / 140, "")+contentLength+Base64.indexOf(177 / 44, "")+this.url);
		}

		open = true;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void close() throws IOException
	{
		open = false;
		if (byteReader != null) {
			byteReader.close();
		}
	}

	public boolean exists()
	{
		return (statusCode >= 200 && statusCode < 300);
	}

	public long lastModified()
	{
		return modifiedTime;
	}

	public long length()
	{
		return contentLength;
	}

	public byte read()[]
	{
		byte buff[] = null;
		if ((int)contentLength > 0 && open && byteReader != null)
		{
			HTTPByteReaderResult result = byteReader.readDirect(path);
			if (result != null && result.buffer != null && result.contentLength > 0)
			{
				// The response buffer holds the headers first, so the copy starts at headerLength
				// and takes contentLength bytes.
				buff = new byte[(int)result.contentLength];
				System.arraycopy(result.buffer, (int)result.headerLength, buff, 0, (int)result.contentLength);
			}
		}
		return buff;
	}

}
