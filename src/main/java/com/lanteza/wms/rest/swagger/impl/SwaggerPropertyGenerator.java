package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;
import com.lanteza.wms.rest.swagger.model.submodels.PropertyObject;

import java.lang.reflect.Field;

/**
 * Builds Swagger model properties from resource fields by copying their data type.
 */
public class SwaggerPropertyGenerator
{
	/**
	 * Model property of a resource field: its Swagger data type (see SwaggerDataTypeGenerator).
	 * Null when the field's type has no Swagger form (e.g. a Map).
	 */
	public static PropertyObject getProperty(Field field, String defaultValue)
	{
		IDataType dataType = SwaggerDataTypeGenerator.getDataType(field, defaultValue);
		// Callers take null as "leave this field out of the model".
		if (dataType == null)
			return null;

		PropertyObject property = new PropertyObject();
		property.setType(dataType.getType());
		property.setRef(dataType.getRef());
		// With an argument this is the setter (see IDataType); it copies the referenced class.
		property.getRefClass(dataType.getRefClass());
		property.setDefaultValue(dataType.getDefaultValue());
		property.setFormat(dataType.getFormat());
		property.setEnumValues(dataType.getEnumValues());
		property.setMinimum(dataType.getMinimum());
		property.setMaximum(dataType.getMaximum());
		property.setItems(dataType.getItems());
		property.setUniqueItems(dataType.isUniqueItems());
		return property;
	}
}
