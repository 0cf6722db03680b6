package com.lanteza.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Functions of the web manager's JSP pages (EL functions wmsutil:urlEncode and
 * wmsutil:escapeHtml). A null value gives an empty string.
 */
public class TaglibUtils
{
	public static String urlEncode(String value)
	{
		if (value == null)
			return "";
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public static String escapeHtml(String value)
	{
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++)
		{
			// Escapes the five characters that can close a text node or a quoted attribute, so the
			// result works in element text and in attributes with either quote.
			char c = value.charAt(i);
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&#39;");
					break;
				default:
					sb.append(c);
					break;
			}
		}
		return sb.toString();
	}
}
