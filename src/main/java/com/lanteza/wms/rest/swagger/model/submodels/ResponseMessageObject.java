/*
 * Pairs a numeric response code with a message and an optional response model name, which Jackson
 * omits when null.
 */
package com.lanteza.wms.rest.swagger.model.submodels;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public class ResponseMessageObject
{
	/**
	 * The 200 default is always overwritten, since the only constructor sets code from its
	 * argument.
	 */
	private int code = 200;
	private String message = null;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String responseModel = null;
	
	public ResponseMessageObject(int code, String message)
	{
		this.code = code;
		this.message = message;
	}
	
	public int getCode()
	{
		return code;
	}
	
	public void setCode(int code)
	{
		this.code = code;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getResponseModel()
	{
		return responseModel;
	}

	public void setResponseModel(String responseModel)
	{
		this.responseModel = responseModel;
	}
}
