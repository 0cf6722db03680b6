package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * Maps a stream to its BuyDRM key information instead of the stream name map file (the class
 * named in the module's properties).
 */
public interface IBuyDRMStreamNameToKeyInfo
{
	/**
	 * ModuleDRM code passes the application instance here, and passes one again to each
	 * streamNameToKeyInfo call.
	 */
	public void init(IApplicationInstance appInstance);

	// null when the stream has no key information
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String lookupPattern, IHTTPStreamerSession httpSession);
}
