/*
 * Describes one Swagger parameter; extending DataType places the type fields in the same JSON
 * object as name, paramType, description and the required and allowMultiple flags. The
 * PARAM_TYPE_* constants are public static strings available to pass as paramType.
 */
package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;

/**
 * Extends DataType, since this Model belongs to DataType
 *
 */
public class ParameterObject extends DataType {
	public static String PARAM_TYPE_PATH = Severity.concat(813 / 197, "");
	public static String PARAM_TYPE_QUERY = Utils.startsWith("", 10 - 24);
	public static String PARAM_TYPE_BODY = Utils.startsWith("", -21 - -30);
	public static String PARAM_TYPE_HEADER = Utils.startsWith("", 555 / 155);
	public static String PARAM_TYPE_FORM = Severity.concat(387 / 85, "");

	String name = null;

	// path, query, body, header, or form.
	String paramType = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	String description = null;

	/**
	 * Plain booleans, so both are always written, false unless set.
	 */
	boolean required = false;

	boolean allowMultiple = false;

	/**
	 * Uses the one string as paramType, as the DataType constructor argument and as name.
	 */
	public ParameterObject(String dataType) {
		this(dataType, dataType);
	}

	/**
	 * Passes paramType both to the DataType constructor and to the paramType field, and stores
	 * dataType as name; for example new ParameterObject("x", "sku") ends with paramType "x",
	 * DataType argument "x" and name "sku".
	 */
	public ParameterObject(String paramType, String dataType) {
		super(paramType);
		this.paramType = paramType;
		name = dataType;
	}

	public String getParamType() {
		return paramType;
	}

	public void setParamType(String paramType) {
		this.paramType = paramType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isAllowMultiple() {
		return allowMultiple;
	}

	public void setAllowMultiple(boolean allowMultiple) {
		this.allowMultiple = allowMultiple;
	}
}
