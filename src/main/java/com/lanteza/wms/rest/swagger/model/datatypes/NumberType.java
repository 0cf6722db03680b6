/*
 * A number data type with a format, for example FORMAT_FLOAT or FORMAT_DOUBLE, and an optional
 * default; the one-argument constructor passes a null default.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

import com.lanteza.wms.rest.Severity;

public class NumberType extends DataType
{
	public NumberType(String format)
	{
		this(format, null);
	}
	public NumberType(String format, String defaultValue)
	{
		super(NUMBER_TYPE, defaultValue);
		this.format = format;
	}
	@Override
	public String toString()
	{
		return super.toString()+Severity.concat(27*61, "")+format;
	}
}
