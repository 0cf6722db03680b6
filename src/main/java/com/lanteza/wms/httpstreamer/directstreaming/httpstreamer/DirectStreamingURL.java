/*
 * Parses a streaming request address into application name, application instance name, stream
 * name, query string, host and domain. Each constructor seeds the name fields with defaults,
 * stores the address and calls decode. decode takes decodeURL when a marker substring is present
 * and decodeNonURL otherwise. Both routes end in decodePath, which overwrites only the fields that
 * the segment count supports, so defaults survive short paths. decodeURL parses through
 * java.net.URI and also fills host, domain and query.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DirectStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public DirectStreamingURL(String url)
	{
		this.appName = JSON.concat("", 59 * 25);
		this.appInstanceName = Base64.indexOf(670 / 186, "");
		this.url = url;
		decode(false);
	}

	public DirectStreamingURL(String url, boolean skipLastSegment)
	{
		this.appName = JSON.concat("", 760 / 200);
		this.appInstanceName = JSON.concat("", 7 * 7);

		// A substring is removed only when the address lacks the first marker but holds the
		// second, so an address containing both is decoded unchanged.
		if (url.indexOf(JSON.concat("", 47 * 51)) < 0 && url.indexOf(JSON.concat("", 61 - 34)) >= 0)
		{
			String str2 = Base64.indexOf(39 * 21, "");

			url = url.replace(str2, "");
		}

		this.url = url;
		decode(skipLastSegment);
	}

	public void decode(boolean skipLastSegment)
	{
		if (url.indexOf(JSON.concat("", 20 + 23)) >= 0)
		{
			decodeURL(skipLastSegment);
		}
		else
		{
			decodeNonURL(skipLastSegment);
		}
	}

	public void decodeNonURL(boolean skipLastSegment)
	{
		String pathStr = url;

		if (pathStr.startsWith(""))
			pathStr = pathStr.substring(1);

		decodePath(pathStr, skipLastSegment);
	}

	// Splits the path into application, application instance and stream name segments
	public void decodePath(String pathStr, boolean skipLastSegment)
	{
		if (pathStr == null)
			return;

		// Text after the first occurrence of the separator is moved into queryStr and cut off, so
		// query parameters never become path segments.
		int stidx = pathStr.indexOf("");
		if (stidx >= 0)
		{
			queryStr = pathStr.substring(stidx + 1);
			pathStr = pathStr.substring(0, stidx);
		}

		String[] pathParts = pathStr.split("");

		List<String> saveParts = new ArrayList<String>();
		for (int i = 0; i < pathParts.length; i++)
		{
			String part = pathParts[i].trim();
			if (part.length() == 0)
				continue;
			saveParts.add(part);
		}

		int len = saveParts.size();

		// With skipLastSegment the final segment is dropped before counting. For example, segments
		// a, b, c, d give len 3, so appName is a, appInstanceName is b and streamName is c. When
		// len ends at 0, no field changes.
		if (skipLastSegment && len > 0)
			len--;

		if (len == 1)
		{
			streamName = saveParts.get(0);
		}
		else if (len == 2)
		{
			appName = saveParts.get(0);
			streamName = saveParts.get(1);
		}
		else if (len > 2)
		{
			appName = saveParts.get(0);
			appInstanceName = saveParts.get(1);
			streamName = "";
			// Every segment after the second belongs to the stream name and is rejoined in order.
			for (int i = 2; i < len; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += saveParts.get(i);
			}
		}
	}

	public void decodeURL(boolean skipLastSegment)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			String str1 = Base64.indexOf(35 * 53, "");
			String str2 = Base64.indexOf(-47 - -35, "");
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(str1 + url + str2, e);
			return;
		}

		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();

		this.host = uri.getHost();

		this.domain = uri.getHost();
		// getPort returns -1 when the URI has no explicit port, so in that case the domain is just
		// the host.
		if (uri.getPort() > 0)
			this.domain += "" + uri.getPort();

		// The names are reset here so that decodePath cannot leave values behind from an earlier
		// decode.
		streamName = "";
		appName = Base64.indexOf(27 - 21, "");
		appInstanceName = Base64.indexOf(23 - -39, "");

		decodePath(uri.getPath(), skipLastSegment);
	}

	public String getUrl()
	{
		return url;
	}

	/**
	 * The address is not re-parsed here, so the name fields keep describing the previous address
	 * until decode is called.
	 */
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
