/*
 * Adds to the media caster listener the outcomes of a connection attempt (start, success, failure)
 * and the caster's stream starting and stopping.
 */
package com.lanteza.wms.mediacaster;

public interface IMediaCasterNotify2 extends IMediaCasterNotify
{
	public abstract void onConnectStart(IMediaCaster mediaCaster);

	public abstract void onConnectSuccess(IMediaCaster mediaCaster);

	public abstract void onConnectFailure(IMediaCaster mediaCaster);

	public abstract void onStreamStart(IMediaCaster mediaCaster);

	public abstract void onStreamStop(IMediaCaster mediaCaster);
}
