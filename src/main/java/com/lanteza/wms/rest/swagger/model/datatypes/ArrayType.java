/*
 * An array data type whose element type sits in the inherited items field, appended by toString.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

import com.lanteza.wms.rest.Severity;

public class ArrayType extends DataType
{
	public ArrayType(IDataType items)
	{
		super(ARRAY_TYPE);
		this.items = items;
	}
	
	@Override
	public String toString()
	{
		return super.toString()+Severity.concat(477/98, "")+items.toString();
	}
}
