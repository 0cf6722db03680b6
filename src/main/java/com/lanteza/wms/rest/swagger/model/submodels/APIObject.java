/*
 * Groups the operations served under one path, with an optional description that is omitted from
 * JSON when null.
 */
package com.lanteza.wms.rest.swagger.model.submodels;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.swagger.model.OperationObject;

import java.util.ArrayList;
import java.util.List;

public class APIObject
{
	String path = null;
	/**
	 * Starts empty rather than null so addOperation works at once; setOperations replaces the
	 * list, and passing null there makes later addOperation calls throw NullPointerException.
	 */
	List<OperationObject> operations = new ArrayList<OperationObject>();
	
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	String description = null;
	
	public APIObject(String path)
	{
		this.path = path;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public List<OperationObject> getOperations()
	{
		return operations;
	}
	
	public void setOperations(List<OperationObject> operations)
	{
		this.operations = operations;
	}
	
	public void addOperation(OperationObject operation)
	{
		this.operations.add(operation);
	}
	
}
