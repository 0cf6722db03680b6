package com.lanteza.wms.rest.swagger.model.datatypes;

import java.util.List;

/**
 * A Swagger data type: a primitive type (with format, default, enum values and range), a
 * reference to a model, or an array of items.
 */
public interface IDataType
{
	public String getType();

	public void setType(String type);

	public String getRef();

	public void setRef(String ref);

	public String getDefaultValue();

	public void setDefaultValue(String defaultValue);

	public String getFormat();

	public void setFormat(String format);

	public List<String> getEnumValues();

	public void setEnumValues(List<String> enumValues);

	/**
	 * Minimum and maximum are kept as text, not numbers.
	 */
	public String getMinimum();

	public void setMinimum(String minimum);

	public String getMaximum();

	public void setMaximum(String maximum);

	/**
	 * Element type of an array. SwaggerPropertyGenerator copies it as it is.
	 */
	public IDataType getItems();

	public void setItems(IDataType items);

	public boolean isUniqueItems();

	public void setUniqueItems(boolean uniqueItems);

	public Class<?> getRefClass();

	// sets the referenced class (the name is the one the implementations use)
	public void getRefClass(Class<?> refClass);
}
