/*
 * Source of SDP data for a media caster: init binds it to a caster, getSessionDescriptionData
 * fetches data for a named stream with a retry count and a disconnect handler, doIdle is polled
 * with the caster, and sessionStart and sessionStop report each RTP session's start and stop.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

public interface IRTPSessionDescriptionDataProvider
{
	public abstract void init(MediaCaster mediaCaster);

	public abstract RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int retryCount, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster);

	public abstract boolean doIdle(MediaCaster mediaCaster);

	public abstract void sessionStart(RTPSession rtpSession);

	public abstract void sessionStop(RTPSession rtpSession);
}
