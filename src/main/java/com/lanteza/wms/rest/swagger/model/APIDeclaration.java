/*
 * Holds one Swagger API declaration, serialized to JSON by Jackson. swaggerVersion and basePath
 * come from the constructor; apis, models, media types and authorizations are filled through
 * setters or the add methods. Fields marked NON_NULL are left out of the JSON while null, so
 * models stays absent until addModel or setModels supplies a map.
 */
package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.swagger.model.submodels.APIObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Swagger API Model
 * 
 */
public class APIDeclaration {

	private String swaggerVersion = null;

	private String basePath = null;

	/**
	 * Not marked NON_NULL, so it is always written; it starts as an empty list so addApi can
	 * append at once.
	 */
	private List<APIObject> apis = new ArrayList<APIObject>();

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String apiVersion = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String resourcePath = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private Map<String, ModelsObject> models = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String[] produces = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String[] consumes = null;

	/**
	 * Starts as an empty map, so despite NON_NULL it appears as an empty object unless set to
	 * null.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private Map<String, AuthorizationObject> authorizations = new HashMap<String, AuthorizationObject>();

	public APIDeclaration(String swaggerVersion, String basePath) {
		this.swaggerVersion = swaggerVersion;
		this.basePath = basePath;
	}

	public String getSwaggerVersion() {
		return swaggerVersion;
	}

	public void setSwaggerVersion(String swaggerVersion) {
		this.swaggerVersion = swaggerVersion;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public List<APIObject> getApis() {
		return apis;
	}

	/**
	 * Accepts only an ArrayList and stores the caller's list itself, so later changes to that list
	 * show here.
	 */
	public void setApis(ArrayList<APIObject> apis) {
		this.apis = apis;
	}

	public void addApi(APIObject api) {
		apis.add(api);
	}

	public Map<String, ModelsObject> getModels() {
		return models;
	}

	public void setModels(Map<String, ModelsObject> models) {
		this.models = models;
	}

	/**
	 * Creates the map on first use; a repeated name replaces the earlier model.
	 */
	public void addModel(String name, ModelsObject model) {
		if (models == null)
			models = new HashMap<String, ModelsObject>();
		models.put(name, model);
	}

	public String[] getProduces() {
		return produces;
	}

	public void setProduces(String[] produces) {
		this.produces = produces;
	}

	public String[] getConsumes() {
		return consumes;
	}

	public void setConsumes(String[] consumes) {
		this.consumes = consumes;
	}

	public Map<String, AuthorizationObject> getAuthorizations() {
		return authorizations;
	}

	public void setAuthorizations(Map<String, AuthorizationObject> authorizations) {
		this.authorizations = authorizations;
	}
}
