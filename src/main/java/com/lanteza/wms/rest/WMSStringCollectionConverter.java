package com.lanteza.wms.rest;

import com.thoughtworks.xstream.converters.SingleValueConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * XStream converter of a list of strings: written as one comma separated text, the way the
 * configuration files hold such lists, and read back split at the commas (entries trimmed).
 */
public class WMSStringCollectionConverter implements SingleValueConverter
{
	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type)
	{
		return type != null && Collection.class.isAssignableFrom(type);
	}

	public String toString(Object obj)
	{
		StringBuilder buf = new StringBuilder();
		// Items are written with their text form, so [a, b] becomes "a,b". An item holding a comma
		// comes back as two.
		for (Object item : (Collection<?>) obj)
		{
			if (buf.length() > 0)
				buf.append(',');
			buf.append(item);
		}
		return buf.toString();
	}

	public Object fromString(String str)
	{
		return split(str);
	}

	public static List<String> split(String str)
	{
		List<String> values = new ArrayList<String>();
		// Null or blank text gives an empty list, never null. " a , b " gives [a, b], and "a,,b"
		// gives [a, "", b].
		if (str != null && str.trim().length() > 0)
		{
			for (String value : str.split(","))
				values.add(value.trim());
		}
		return values;
	}
}
