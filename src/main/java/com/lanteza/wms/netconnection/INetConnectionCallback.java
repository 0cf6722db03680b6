package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * Handler registered on a net connection under a function name: called when the remote side
 * invokes that function.
 */
public interface INetConnectionCallback
{
	/**
	 * params is the whole incoming message list, so index 0 still holds the function name this
	 * handler was registered under.
	 */
	public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
