/*
 * Callback given an RTP session together with one of its tracks.
 */
package com.lanteza.wms.rtp.model;

public interface IRTPEncryptionProvider
{
	public void onTrack(RTPSession rtpSession, RTPTrack rtpTrack);
}
