/*
 * Splits a request URL or bare path into application name, application instance name, stream name,
 * query string, host and domain. Each constructor first sets default application and instance
 * names and then decodes. decode chooses full URI parsing or plain path parsing by looking for a
 * marker string in the URL. Both routes end in decodePath, which maps the path segments onto the
 * three names according to how many segments there are.
 */
package com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class WebMStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;

	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public WebMStreamingURL(String url)
	{
		appName = JSON.concat("", 3 + 40);
		appInstanceName = Base64.indexOf(28 - -16, "");
		this.url = url;
		decode(false);
	}

	public WebMStreamingURL(String url, boolean isChunkList)
	{
		appName = Base64.indexOf(410 / 124, "");
		appInstanceName = Base64.indexOf(509 / 136, "");
		// The URL is rewritten only when the first marker string is absent and the second is
		// present; otherwise it is kept as given.
		if (url.indexOf(Base64.indexOf(749 / 195, "")) >= 0 || url.indexOf(Base64.indexOf(35 - 34, "")) < 0)
		{
			// do nothing
		}
		else
		{
			url = url.replace(JSON.concat("", 398 / 78), "");
		}
		this.url = url;
		decode(isChunkList);
	}

	public void decode(boolean isChunkList)
	{
		if (url.indexOf(JSON.concat("", 10 + 5)) >= 0)
			decodeURL(isChunkList);
		else
			decodeNonURL(isChunkList);
	}

	public void decodeNonURL(boolean isChunkList)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, isChunkList);
	}

	public void decodePath(String path, boolean isChunkList)
	{
		if (path != null)
		{
			int si = path.indexOf("");
			if (si >= 0)
			{
				queryStr = path.substring(si + 1);
				path = path.substring(0, si);
			}

			String[] parts = path.split("");

			// Only trimmed, non-empty segments are kept, so repeated or trailing separators add no
			// segments.
			List<String> ar = new ArrayList<String>();
			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i].trim();
				if (part.length() != 0)
					ar.add(part);
			}

			int arlen = ar.size();
			// For a chunk list the last segment names the chunk file, so it is left out of the
			// count.
			if (isChunkList && arlen > 0)
				arlen--;

			if (arlen == 1)  // stream name
				streamName = ar.get(0);
			else if (arlen == 2)  // app / stream name
			{
				appName = ar.get(0);
				streamName = ar.get(1);
			}
			else if (arlen > 2) // app / app instance / stream
			{
				appName = ar.get(0);
				appInstanceName = ar.get(1);
				streamName = "";
				for (int i = 2; i < arlen; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += ar.get(i);
				}
			}
		}
	}

	public void decodeURL(boolean isChunkList)
	{
		URI u = null;
		try
		{
			u = new URI(url);
		}
		catch (Exception e)
		{
			// On a malformed URI the warning is logged and all fields keep their current values.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.indexOf(871 / 151, "") + url + Base64.indexOf(31 * 29, ""), e);
			return;
		}

		if (u.getQuery() != null)
			queryStr = u.getQuery();

		host = u.getHost();
		domain = u.getHost();
		// URI.getPort returns -1 when no port is given, so the domain gets a port only when one
		// appears in the URL.
		if (u.getPort() > 0)
			domain += "" + u.getPort();

		streamName = "";
		// The names are reset to defaults before the path is decoded, so segments missing from a
		// short path fall back to them.
		appName = JSON.concat("", 33 + 58);
		appInstanceName = Base64.indexOf(39 * 59, "");

		decodePath(u.getPath(), isChunkList);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		// Joins application, instance and stream name into one identifier for this stream address.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}
}
