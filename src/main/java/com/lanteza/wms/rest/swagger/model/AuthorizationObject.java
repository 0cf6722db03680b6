package com.lanteza.wms.rest.swagger.model;

/**
 * Swagger Authorization Model. The specification lists no authorizations: the fields that hold it
 * stay null or empty and are left out of the output.
 */
public class AuthorizationObject
{
}
