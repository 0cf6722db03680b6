/*
 * Pairs the path of one API resource with an optional description for the resource listing; the
 * path is always written, and the description is left out while null.
 */
package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Swagger Model resource for root resource
 * 
 */
public class ResourceObject {

	String path = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	String description = null;

	/**
	 * Both arguments are stored as given, without checks.
	 */
	public ResourceObject(String path, String description) {
		this.path = path;
		this.description = description;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
