/*
 * Holds the info block of a Swagger resource listing: title and description come from the
 * constructor and are always written, even as null, while the terms-of-service URL, contact,
 * license and license URL are left out of the JSON until set.
 */
package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Swagger Info Model
 * 
 */
public class InfoObject {

	private String title = null;

	private String description = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String termsOfServiceUrl = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String contact = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String license = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String licenseUrl = null;

	/**
	 * Neither argument is checked, so null values are stored and serialized as null.
	 */
	public InfoObject(String title, String description) {
		this.title = title;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTermsOfServiceUrl() {
		return termsOfServiceUrl;
	}

	public void setTermsOfServiceUrl(String termsOfServiceUrl) {
		this.termsOfServiceUrl = termsOfServiceUrl;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getLicenseUrl() {
		return licenseUrl;
	}

	public void setLicenseUrl(String licenseUrl) {
		this.licenseUrl = licenseUrl;
	}
}
