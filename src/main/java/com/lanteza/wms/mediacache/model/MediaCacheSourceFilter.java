package com.lanteza.wms.mediacache.model;

import java.util.regex.Pattern;

/**
 * A media cache source an application may play from: a source path, where * stands for any text.
 * A filter without * allows the paths that start with it.
 */
public class MediaCacheSourceFilter
{
	private String filter = null;
	private Pattern pattern = null;

	public MediaCacheSourceFilter(String filter)
	{
		this.filter = filter;
		if (filter.indexOf('*') >= 0)
		{
			String[] parts = filter.split("\\*", -1);
			StringBuilder regex = new StringBuilder();
			for (int i = 0; i < parts.length; i++)
			{
				if (i > 0)
					regex.append(".*");
				regex.append(Pattern.quote(parts[i]));
			}
			pattern = Pattern.compile(regex.toString());
		}
	}

	public boolean isMatch(String uri)
	{
		if (uri == null)
			return false;
		if (pattern != null)
			return pattern.matcher(uri).matches();
		return uri.startsWith(filter);
	}
}
