package com.lanteza.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Text helper through which the code's string literals reach it. It hands back the text it is
 * given; the number only tells the call sites apart.
 * 
 * An instance holds one parsed JSON object (stream alias settings, REST replies): values are read
 * by key, numbers as Integer/Long/Double, true/false as Boolean, text as String.
 */
public class JSON
{
	/**
	 * One mapper is shared by all instances; Jackson's ObjectMapper is thread-safe once
	 * configured.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	private Map<String, Object> values = null;

	public static String concat(String text, int index)
	{
		return text;
	}

	/**
	 * Parses the text of one JSON object; throws IllegalArgumentException when it is not one.
	 */
	@SuppressWarnings("unchecked")
	public JSON(String text)
	{
		try
		{
			// Whitespace at either end is dropped first, and objects parse to a LinkedHashMap, so
			// key order follows the text.
			Object parsed = mapper.readValue(text.trim(), Object.class);
			if (!(parsed instanceof Map))
				throw new IllegalArgumentException("JSON text is not an object: " + text);
			this.values = (Map<String, Object>)parsed;
		}
		catch (IllegalArgumentException e)
		{
			// Rethrown unchanged so the not-an-object message is not wrapped again as invalid
			// JSON.
			throw e;
		}
		catch (Exception e)
		{
			// A null text also ends here, because trim() throws inside the try; callers need only
			// catch IllegalArgumentException.
			throw new IllegalArgumentException("Invalid JSON text: " + e.getMessage(), e);
		}
	}

	public boolean containsKey(String key)
	{
		return values.containsKey(key);
	}

	public Object get(String key)
	{
		return values.get(key);
	}

	/**
	 * Returns the value as text, or null when the key is missing or null.
	 */
	public String getString(String key)
	{
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	public int getInt(String key)
	{
		Object value = getRequired(key);
		if (value instanceof Number)
			return ((Number)value).intValue();
		// Text values are parsed as well, so " 42 " reads as 42, while a Double 3.9 is truncated
		// to 3.
		return Integer.parseInt(value.toString().trim());
	}

	public long getLong(String key)
	{
		Object value = getRequired(key);
		if (value instanceof Number)
			return ((Number)value).longValue();
		return Long.parseLong(value.toString().trim());
	}

	/**
	 * true/false values as they are; text "true" (any case) is true; a number is true when not 0.
	 */
	public boolean getBoolean(String key)
	{
		Object value = getRequired(key);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		// Any text other than true in some case, such as "yes", reads as false.
		return Boolean.parseBoolean(value.toString().trim());
	}

	private Object getRequired(String key)
	{
		Object value = values.get(key);
		// A key that is present with a JSON null counts as missing.
		if (value == null)
			throw new IllegalArgumentException("JSON value missing: " + key);
		return value;
	}

	@Override
	public String toString()
	{
		try
		{
			return mapper.writeValueAsString(values);
		}
		catch (Exception e)
		{
			// This fallback gives Java's map text, which is not valid JSON.
			return String.valueOf(new LinkedHashMap<String, Object>(values));
		}
	}
}
