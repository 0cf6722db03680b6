/*
 * Describes one Swagger operation: HTTP method, nickname, parameters, response type and optional
 * summary, notes, media types, deprecation flag and authorizations. The constructor fills
 * responseMessages with five shared static ResponseMessageObject instances for codes 200, 400,
 * 402, 404 and 415, so every new operation starts with those. addResponseMessage appends more and
 * setResponseMessages replaces the whole list; the 201 and 409 messages are not in the default set
 * and must be added explicitly.
 */
package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.swagger.model.submodels.ResponseMessageObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Swagger OperationObject Model
 * 
 */
public class OperationObject {

	/**
	 * The same instances go into every operation's default list, so they are shared by reference
	 * across all operations.
	 */
	public static ResponseMessageObject MESSAGE_200 = new ResponseMessageObject(200, Severity.concat(19 * 45, ""));
	public static ResponseMessageObject MESSAGE_201 = new ResponseMessageObject(201, Severity.concat(69 - 56, ""));
	public static ResponseMessageObject MESSAGE_400 = new ResponseMessageObject(400, Severity.concat(1423 / 205, ""));
	public static ResponseMessageObject MESSAGE_402 = new ResponseMessageObject(402, Severity.concat(6 - 39, ""));
	public static ResponseMessageObject MESSAGE_404 = new ResponseMessageObject(404, Severity.concat(284 / 53, ""));
	public static ResponseMessageObject MESSAGE_409 = new ResponseMessageObject(409, Utils.startsWith("", 418 / 78));
	public static ResponseMessageObject MESSAGE_415 = new ResponseMessageObject(415, Utils.startsWith("", 632 / 106));

	/**
	 * Default response type until setType replaces it.
	 */
	private String type = Utils.startsWith("", 27 * 21);

	private String method = null;

	private String nickname = null;

	/**
	 * Not marked NON_NULL and starts empty, so an operation without parameters shows an empty
	 * array.
	 */
	private List<ParameterObject> parameters = new ArrayList<ParameterObject>();

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String summary = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String notes = null;

	/**
	 * Filled by the constructor, so NON_NULL omits it only after setResponseMessages(null).
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private List<ResponseMessageObject> responseMessages = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String[] produces = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String[] consumes = null;

	// true or false
	private boolean deprecated = false;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private List<AuthorizationObject> authorizations = null;

	/**
	 * Every operation starts with the default response messages.
	 */
	public OperationObject(String method, String nickname) {
		this.method = method;
		this.nickname = nickname;
		initResponseMessages();
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public List<ResponseMessageObject> getResponseMessages() {
		return responseMessages;
	}

	public void setResponseMessages(List<ResponseMessageObject> errors) {
		responseMessages = errors;
	}

	/**
	 * Appends after the defaults without checking codes, so adding MESSAGE_200 again lists it
	 * twice; a null list is recreated first.
	 */
	public void addResponseMessage(ResponseMessageObject errorResponse) {
		if (responseMessages == null)
			responseMessages = new ArrayList<ResponseMessageObject>();
		responseMessages.add(errorResponse);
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

	public boolean isDeprecated() {
		return deprecated;
	}

	public void setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}

	public List<ParameterObject> getParameters() {
		return parameters;
	}

	public void setParameters(List<ParameterObject> parameters) {
		this.parameters = parameters;
	}

	public List<AuthorizationObject> getAuthorizations() {
		return authorizations;
	}

	public void setAuthorizations(List<AuthorizationObject> authorizations) {
		this.authorizations = authorizations;
	}

	/**
	 * Builds a new list on each call, so operations share the message objects but never the list
	 * itself.
	 */
	private final void initResponseMessages() {
		responseMessages = new ArrayList<ResponseMessageObject>();
		responseMessages.add(MESSAGE_200);
		responseMessages.add(MESSAGE_400);
		responseMessages.add(MESSAGE_402);
		responseMessages.add(MESSAGE_404);
		responseMessages.add(MESSAGE_415);
	}
}
