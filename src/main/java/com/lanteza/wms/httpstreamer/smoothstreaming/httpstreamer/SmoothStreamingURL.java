package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A Smooth Streaming request path ([app/[appInstance/]]stream[/request parts][?query], or a full
 * URL) split into application, application instance, stream name and query string. With
 * hasRequestParts the path ends in the request itself (Manifest, or QualityLevels(...) and
 * Fragments(...)), which is not part of the stream name. An application or instance name the
 * path leaves out stays empty (the default).
 */
public class SmoothStreamingURL
{
	private String appName = "";
	private String appInstanceName = "";
	private String streamName = "";
	private String queryStr = "";

	public SmoothStreamingURL(String url, boolean hasRequestParts)
	{
		String path = url;
		// Only a string with a scheme goes through URI, which also splits off the query; a plain
		// path keeps its query for the split below.
		if (url.indexOf("://") >= 0)
		{
			try
			{
				URI uri = new URI(url);
				path = uri.getPath();
				if (uri.getQuery() != null)
					queryStr = uri.getQuery();
			}
			catch (Exception e)
			{
				// An unparsable URL falls back to the raw string and is split by hand below.
				path = url;
			}
		}

		int qpos = path == null ? -1 : path.indexOf('?');
		if (qpos >= 0)
		{
			queryStr = path.substring(qpos + 1);
			path = path.substring(0, qpos);
		}

		if (path != null)
			decodePath(path, hasRequestParts);
	}

	private void decodePath(String path, boolean hasRequestParts)
	{
		List<String> parts = new ArrayList<String>();
		for(String part : path.split("/"))
		{
			part = part.trim();
			if (part.length() > 0)
				parts.add(part);
		}

		int nameLen = parts.size();
		if (hasRequestParts && nameLen > 0)
		{
			// the request (Manifest or Fragments(...)), then any QualityLevels(...) before it
			nameLen--;
			// Example: app/inst/folder/stream/QualityLevels(300000)/Fragments(video=0) leaves
			// nameLen 4.
			while(nameLen > 0 && parts.get(nameLen - 1).indexOf('(') >= 0)
				nameLen--;
		}

		if (nameLen == 1)
		{
			streamName = parts.get(0);
		}
		else if (nameLen == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (nameLen > 2)
		{
			// Parts after the instance are joined again with '/', so app/inst/folder/stream gives
			// the stream name folder/stream.
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			StringBuilder sb = new StringBuilder();
			for(int i = 2; i < nameLen; i++)
			{
				if (sb.length() > 0)
					sb.append('/');
				sb.append(parts.get(i));
			}
			streamName = sb.toString();
		}
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
}
