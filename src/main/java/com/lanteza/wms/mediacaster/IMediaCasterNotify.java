/*
 * Listener told when a media caster is created or destroyed, when a player registers or
 * unregisters with it, and when its source stream is set.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

public interface IMediaCasterNotify
{
	public abstract void onMediaCasterCreate(IMediaCaster mediaCaster);

	public abstract void onMediaCasterDestroy(IMediaCaster mediaCaster);

	public abstract void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);

	public abstract void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);

	public abstract void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream);
}
