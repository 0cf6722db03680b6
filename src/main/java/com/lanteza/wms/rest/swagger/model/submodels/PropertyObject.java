/*
 * A data type that also carries a description, left out of JSON when null; it uses the no-argument
 * DataType constructor, so type starts null.
 */
package com.lanteza.wms.rest.swagger.model.submodels;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;

public class PropertyObject extends DataType
{
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	String description = null;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
