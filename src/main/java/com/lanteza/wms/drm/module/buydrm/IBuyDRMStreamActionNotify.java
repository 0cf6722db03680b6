/*
 * Callbacks for the classes named in the module's action listener property, one for each streaming
 * format and delivery kind, each given the application instance and the key information found for
 * the stream. The VOD callbacks also get the HTTP streamer session being served. The live
 * callbacks get only the stream name.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * Told when the BuyDRM module has key information for a stream (the classes named in the
 * module's action listener property).
 */
public interface IBuyDRMStreamActionNotify
{
	/**
	 * VOD variants: the session passed is the one whose request led to the key lookup.
	 */
	public void onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo);

	public void onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo);

	public void onBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo);

	/**
	 * Live variants: no session exists here, so the stream name identifies what the key is for.
	 */
	public void onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo);

	public void onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo);

	public void onBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo);
}
