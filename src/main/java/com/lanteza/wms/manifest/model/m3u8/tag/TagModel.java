package com.lanteza.wms.manifest.model.m3u8.tag;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One m3u8 tag line (RFC 8216 section 4): "#NAME", "#NAME:value" or "#NAME:" followed by an
 * attribute list. Attributes keep their order; quoted-string values are written in double quotes.
 */
public class TagModel
{
	protected String name = null;
	protected String value = null;
	protected Map<String, String> attributes = new LinkedHashMap<String, String>();
	protected Map<String, Boolean> quotedAttributes = new LinkedHashMap<String, Boolean>();
	
	public TagModel(String name)
	{
		this.name = name;
	}
	
	public TagModel(String name, String value)
	{
		this.name = name;
		this.value = value;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getValue()
	{
		return value;
	}
	
	/**
	 * Sets an attribute; quoted for quoted-string values (URI, CODECS, ...), unquoted for
	 * numbers and enumerated strings.
	 */
	public TagModel setAttribute(String attributeName, String attributeValue, boolean quoted)
	{
		attributes.put(attributeName, attributeValue);
		// Setting a name again replaces its value and quoting but keeps its first position in the
		// output.
		quotedAttributes.put(attributeName, Boolean.valueOf(quoted));
		return this;
	}
	
	public String getAttribute(String attributeName)
	{
		return attributes.get(attributeName);
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append('#').append(name);
		// A plain value wins: attributes are not written when a value is set.
		if (value != null)
		{
			sb.append(':').append(value);
		}
		else if (!attributes.isEmpty())
		{
			sb.append(':');
			boolean first = true;
			for(Map.Entry<String, String> entry : attributes.entrySet())
			{
				if (!first)
					sb.append(',');
				first = false;
				
				sb.append(entry.getKey()).append('=');
				// Example: TYPE=PART,URI="p.mp4". Values are written as given, without escaping.
				if (quotedAttributes.get(entry.getKey()).booleanValue())
					sb.append('"').append(entry.getValue()).append('"');
				else
					sb.append(entry.getValue());
			}
		}
		return sb.toString();
	}
}
