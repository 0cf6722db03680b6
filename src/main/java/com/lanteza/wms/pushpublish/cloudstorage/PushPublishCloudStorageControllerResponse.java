package com.lanteza.wms.pushpublish.cloudstorage;

/**
 * Outcome of a cloud storage request: success, the HTTP status, a message and the data returned (the response body
 * as byte[] when there is one).
 */
public class PushPublishCloudStorageControllerResponse
{
	/**
	 * Defaults describe a failed request with no HTTP status (0) until the request fills them in.
	 */
	public boolean success = false;
	public int status = 0;
	public String message = null;
	public Object data = null;

	public PushPublishCloudStorageControllerResponse()
	{
	}
}
