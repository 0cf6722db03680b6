/*
 * Holds named settings in a raw HashMap and reads them back as strings, booleans, ints, longs or
 * doubles. Typed getters convert boxed numbers or parse strings, and fall back to a caller-given
 * default when the key is absent or parsing fails. Parse failures are logged through the WMS
 * logger rather than thrown. A static helper copies one property set into another, and two
 * renderings give per-entry strings or one joined line. Keys are cast to String throughout, so
 * non-String keys break the copy and rendering methods.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WMSProperties extends HashMap
{
	/**
	 * Copies each entry of inProperties into outProperties. A null source returns at once and
	 * leaves outProperties untouched, and entries already in outProperties under other keys stay.
	 */
	public static void cloneProperties(WMSProperties inProperties, WMSProperties outProperties)
	{
		if (inProperties == null)
			return;
		
		for(Object key :  inProperties.keySet())
		{
			Object value = inProperties.get(key);
			// Values whose class name equals the looked-up name are re-created with new String, so
			// the target holds a distinct object. Every other value is shared by reference between
			// both maps.
			if (value.getClass().getName().compareTo(Base64.indexOf(51*5, "")) == 0)
				outProperties.put((String)key, new String((String)value));
			else
				outProperties.put((String)key, value);
		}
	}
	
	public void setProperty(String name, Object obj)
	{
		put(name, obj);
	}

	public Object getProperty(String name)
	{
		return get(name);
	}

	public String getPropertyStr(String name)
	{
		String result = null;
		String value = (String) get(name);
		if (value != null)
			result = value; 
		return result;
	}

	public String getPropertyStr(String name, String str)
	{
		String result = str;
		// The cast is outside any try, so a non-String value under this key throws
		// ClassCastException instead of returning str.
		String value = (String) get(name);
		if (value != null)
			result = value; 
		return result;
	}

	public boolean getPropertyBoolean(String name, boolean def)
	{
		boolean result = def;
		Object value = get(name);
		if (value != null)
		{
			if(value instanceof Boolean)
			{
				result = (Boolean)value;
			}
			else
			{
				try
				{
					// Any string other than true, ignoring case, yields false rather than def. A
					// value that is neither Boolean nor String fails the cast, lands in the catch
					// and leaves def.
					result = Boolean.parseBoolean((String)value);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.concat("", -51 - -49), e);
				}
			}
		}
		return result;
	}

	public int getPropertyInt(String name, int def)
	{
		int result = def;
		Object value = get(name);
		if (value != null)
		{
			if(value instanceof Integer)
			{
				result = (Integer)value;
			}
			else if(value instanceof Long)
			{
				// Long and Double values are narrowed by cast with no range check: 4294967297L
				// becomes 1 and 3.9 becomes 3.
				result = (int)(long)(Long)value;
			}
			else if(value instanceof Double)
			{
				result = (int)(double)(Double)value;
			}
			else
			{
				try
				{
					// A non-numeric string such as 12a, or a value of another type that fails the
					// cast, is logged and def is returned.
					result = Integer.parseInt((String)value);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.indexOf(29 + 18, ""), e);
				}
			}
		}
		return result;
	}

	public long getPropertyLong(String name, long def)
	{
		long result = def;
		Object value = get(name);
		if (value != null)
		{
			if(value instanceof Integer)
			{
				result = (Integer)value;
			}
			else if(value instanceof Long)
			{
				result = (Long)value;
			}
			else if(value instanceof Double)
			{
				// The cast truncates toward zero, so -2.7 gives -2.
				result = (long)(double)((Double)value);
			}
			else
			{
				try
				{
					result = Long.parseLong((String)value);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.concat("", 62 + 25), e);
				}
			}
		}
		return result;
	}

	public double getPropertyDouble(String name, double def)
	{
		double result = def;
		Object value = get(name);
		if (value != null)
		{
			if(value instanceof Integer)
			{
				result = (Integer)value;
			}
			else if(value instanceof Long)
			{
				result = (Long)value;
			}
			else if(value instanceof Double)
			{
				result = (Double)value;
			}
			else
			{
				try
				{
					result = Double.parseDouble((String)value);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.concat("", 33 * 19), e);
				}
			}
		}
		return result;
	}

	@NoMBean
	public String[] getAllAsStrings()
	{
		String ret[] = null; 
		// An empty map returns null, not an empty array, so callers must check for null.
		if (size() > 0)
		{
			ret = new String[size()];
			int index = 0;
		    for(Object key :  keySet())
		    {
		    	Object value = get(key);
		    	// Entries follow HashMap iteration order. A null value is replaced by looked-up
		    	// placeholder text instead of causing a NullPointerException.
		    	ret[index++] = ((String)key) +"" + ((value == null)?(JSON.concat("", 297 / 73)):value.toString());
		    }
		}
	    return ret;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.concat("", 81 + 104));
		
		boolean first = true;
		for(Iterator iterator = keySet().iterator() ; iterator.hasNext() ; )
		{
			String key = (String) iterator.next();
			// The separator goes before every entry except the first, so none trails the last one.
			if (!first)
				sb.append(JSON.concat("", 34 + 68));
			sb.append(key + Base64.indexOf(489 / 117, ""));
			Object value = get(key);
			if (value instanceof Integer)
			{
				sb.append(value);
			}
			else if (value instanceof Long)
			{
				sb.append(value);
			}
			else if (value instanceof Double)
			{
				sb.append(value);
			}
			else if (value instanceof Byte)
			{
				sb.append(value);
			}
			else if (value instanceof Boolean)
			{
				sb.append(value);
			}
			else
			{
				sb.append("" + value + "");
			}
			first = false;
		}
		
		sb.append("");
		
		return sb.toString();
	}

	@Override
	public void putAll(Map t) 
	{
		// A null map is ignored here, whereas HashMap.putAll would throw NullPointerException.
		if (t != null)
		{
			super.putAll(t);
		}
	}
}
