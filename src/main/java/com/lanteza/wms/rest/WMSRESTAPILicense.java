package com.lanteza.wms.rest;

import com.lanteza.wms.server.Server;

import org.restlet.Request;
import org.restlet.data.Status;

/**
 * Licence check of the REST API, made for each request before it is routed: requests pass only
 * when the server licence includes the REST API.
 */
public class WMSRESTAPILicense
{
	/**
	 * The request is not read; the answer depends only on the server licence: 200 when allowed,
	 * 403 otherwise.
	 */
	public static Status checkRESTAPIHeader(Request request)
	{
		if (Server.getInstance().isRESTAPIAvailable())
			return Status.SUCCESS_OK;
		return Status.CLIENT_ERROR_FORBIDDEN;
	}
}
