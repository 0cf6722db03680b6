/*
 * Receives a stream, the request function that triggered the call and that function's AMF
 * parameter list, through one callback method.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface IMediaStreamCallback
{
	public abstract void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params);
}
