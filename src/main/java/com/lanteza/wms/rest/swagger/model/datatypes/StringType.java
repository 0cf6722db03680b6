/*
 * Swagger string data type; the no-argument form passes a null default.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

public class StringType extends DataType
{
	public StringType()
	{
		this(null);
	}

	public StringType(String defaultValue)
	{
		super(STRING_TYPE, defaultValue);
	}
}
