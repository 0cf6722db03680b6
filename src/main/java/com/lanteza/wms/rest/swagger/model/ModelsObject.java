/*
 * Describes one Swagger model: an id, a map from property name to IDataType, the names of required
 * properties, and an optional description, subtypes and discriminator. className lives only in
 * memory through @JsonIgnore and never reaches the JSON. All fields but className are
 * package-private, so classes in this package can read and write them directly.
 */
package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Swagger Models Model
 * 
 */
public class ModelsObject {

	String id = null;

	/**
	 * A HashMap, so properties come out in no fixed order; addProperty replaces an entry with the
	 * same name.
	 */
	Map<String, IDataType> properties = new HashMap<String, IDataType>();

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	String description = null;

	/**
	 * Starts as an empty list, so NON_NULL does not drop it and the JSON carries an empty array
	 * until names are added; addRequired does not check for duplicates.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	List<String> required = new ArrayList<String>();

	/**
	 * Starts null, so it is left out of the JSON until setSubTypes runs.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	List<String> subTypes = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	String discriminator = null;

	// not to be serialized
	@JsonIgnore
	private String className = null;

	public ModelsObject(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Map<String, IDataType> getProperties() {
		return properties;
	}

	/**
	 * Stores the given map itself; after passing null, addProperty throws NullPointerException.
	 */
	public void setProperties(Map<String, IDataType> hashMap) {
		properties = hashMap;
	}

	public void addProperty(String name, IDataType property) {
		properties.put(name, property);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getRequired() {
		return required;
	}

	public void setRequired(List<String> required) {
		this.required = required;
	}

	public void addRequired(String name) {
		required.add(name);
	}

	public List<String> getSubTypes() {
		return subTypes;
	}

	public void setSubTypes(List<String> subTypes) {
		this.subTypes = subTypes;
	}

	public String getDiscriminator() {
		return discriminator;
	}

	public void setDiscriminator(String discriminator) {
		this.discriminator = discriminator;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
}
