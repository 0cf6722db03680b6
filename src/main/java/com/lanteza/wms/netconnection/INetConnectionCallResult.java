package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * Handler of the result of a call made on an outgoing (server to server) net connection.
 */
public interface INetConnectionCallResult
{
	/**
	 * function and params can be null: the handshake result is called with both null once the
	 * handshake reply has been answered.
	 */
	public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
