/*
 * Swagger boolean data type; the no-argument form passes a null default.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

public class BooleanType extends DataType
{
	public BooleanType()
	{
		this(null);
	}

	public BooleanType(String defaultValue)
	{
		super(BOOLEAN_TYPE, defaultValue);
	}
}
