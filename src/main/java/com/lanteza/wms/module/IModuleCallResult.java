package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * Handler of the result of a call made from the server to a client (IClient.call).
 */
public interface IModuleCallResult
{
	/**
	 * params is read with the same index rules as ModuleBase. Its getParam helpers return defaults
	 * or null for an index past the end.
	 */
	public void onResult(IClient client, RequestFunction function, AMFDataList params);
}
