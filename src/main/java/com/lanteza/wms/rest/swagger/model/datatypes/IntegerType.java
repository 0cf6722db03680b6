/*
 * An integer data type carrying a format such as FORMAT_INT32 or FORMAT_INT64 and an optional
 * default; toString appends the format.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

import com.lanteza.wms.rest.Severity;

public class IntegerType extends DataType
{
	public IntegerType(String format)
	{
		this(format, null);
	}
	
	public IntegerType(String format, String defaultValue)
	{
		super(INTEGER_TYPE, defaultValue);
		this.format = format;
	}
	
	@Override
	public String toString()
	{
		return super.toString()+Severity.concat(1041/184, "")+format;
	}
}
