package com.lanteza.util;

import com.lanteza.wms.bootstrap.Bootstrap;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL helpers for config file locations and query strings.
 */
public class URLUtils
{
	/**
	 * Form-encodes a query value (UTF-8), as Bootstrap.encodeValue.
	 */
	public static String encodeValue(String value)
	{
		return Bootstrap.encodeValue(value);
	}

	/**
	 * Appends params (e.g. "a=1&b=2") after '?' or, when the URL has a query already, after '&'.
	 */
	public static String appendParamsToUrl(String url, String params)
	{
		// Any '?' in url counts as a query start. params is appended as given, with no encoding.
		return url + (url.indexOf('?') < 0 ? "?" : "&") + params;
	}

	/**
	 * A file path as a file:// URL string (back slashes become slashes; a Windows drive path gets
	 * a leading slash).
	 */
	public static String pathToFileURL(String path)
	{
		String urlPath = path.replace('\\', '/');
		if (urlPath.length() > 1 && urlPath.charAt(1) == ':')
			urlPath = "/" + urlPath;
		return "file://" + urlPath;
	}

	/**
	 * Splits "a=1&b=2" into names and values, in order; a part without '=' gets an empty value.
	 * With decode, names and values are URL-decoded (UTF-8).
	 */
	public static Map<String, String> parseQueryStr(String queryStr, boolean decode)
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (queryStr == null)
			return params;

		String query = queryStr.startsWith("?") ? queryStr.substring(1) : queryStr;
		for (String part : query.split("&"))
		{
			// Empty parts from "a=1&&b=2" or a trailing '&' are skipped.
			if (part.length() == 0)
				continue;
			// Only the first '=' splits: "a=b=c" gives name "a" and value "b=c".
			int idx = part.indexOf('=');
			String name = idx < 0 ? part : part.substring(0, idx);
			String value = idx < 0 ? "" : part.substring(idx + 1);
			if (decode)
			{
				// If the name decodes but the value throws, the name stays decoded and the value
				// raw.
				try
				{
					name = URLDecoder.decode(name, StandardCharsets.UTF_8);
					value = URLDecoder.decode(value, StandardCharsets.UTF_8);
				}
				catch (IllegalArgumentException e)
				{
					// badly escaped text is kept as it is
				}
			}
			// A repeated name keeps its first position but takes the last value.
			params.put(name, value);
		}
		return params;
	}

	/**
	 * The value of a parameter, or null when it is not there.
	 */
	public static String getParamValue(Map<String, String> params, String name)
	{
		return params == null ? null : params.get(name);
	}
}
