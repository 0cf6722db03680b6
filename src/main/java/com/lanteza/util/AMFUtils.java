package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class AMFUtils
{
	/**
	 * Java values to AMF values, one for one: AMFData as it is, null as AMF null, String, Boolean,
	 * numbers and Date as items, Map as object, Collection and arrays as array, anything else as
	 * its text. Returns null for a null array.
	 */
	public static AMFData[] convertParams(Object[] params)
	{
		if (params == null)
			return null;
		AMFData[] out = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
			out[i] = convertParam(params[i]);
		return out;
	}

	/**
	 * Never returns a Java null, so arrays and objects built from the result hold AMF values only.
	 */
	private static AMFData convertParam(Object param)
	{
		// A null element becomes an AMF null item.
		if (param == null)
			return new AMFDataItem();
		if (param instanceof AMFData)
			return (AMFData)param;
		if (param instanceof String)
			return new AMFDataItem((String)param);
		if (param instanceof Boolean)
			return new AMFDataItem(((Boolean)param).booleanValue());
		// Integer, Short and Byte become int items and Long a long item. Any other Number (Double,
		// Float, BigDecimal ...) becomes a double, so digits beyond double precision are lost.
		if (param instanceof Integer || param instanceof Short || param instanceof Byte)
			return new AMFDataItem(((Number)param).intValue());
		if (param instanceof Long)
			return new AMFDataItem(((Long)param).longValue());
		if (param instanceof Number)
			return new AMFDataItem(((Number)param).doubleValue());
		if (param instanceof Date)
			return new AMFDataItem((Date)param);
		if (param instanceof Map)
		{
			AMFDataObj obj = new AMFDataObj();
			// Keys become text through String.valueOf, so a null key is stored as "null". Values
			// are converted by the same rules, nested to any depth.
			for (Object entry : ((Map<?, ?>)param).entrySet())
			{
				Map.Entry<?, ?> e = (Map.Entry<?, ?>)entry;
				obj.put(String.valueOf(e.getKey()), convertParam(e.getValue()));
			}
			return obj;
		}
		if (param instanceof Collection)
		{
			AMFDataArray array = new AMFDataArray();
			for (Object item : (Collection<?>)param)
				array.add(convertParam(item));
			return array;
		}
		// Primitive arrays are read through reflection, so int[] elements arrive boxed and take
		// the number branches above.
		if (param.getClass().isArray())
		{
			AMFDataArray array = new AMFDataArray();
			for (int i = 0; i < Array.getLength(param); i++)
				array.add(convertParam(Array.get(param, i)));
			return array;
		}
		return new AMFDataItem(param.toString());
	}
}
