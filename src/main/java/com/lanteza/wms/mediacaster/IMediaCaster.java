/*
 * Contract for an object that feeds one stream of an application instance from a media caster
 * definition. init binds it to its stream item, definition, application instance, id and
 * extension, and players are registered and unregistered against it. doWatchdog, forceReset and
 * shutdown drive its lifecycle, and the session callbacks handle a network session opening and
 * closing.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public abstract void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);

	public abstract String getMediaCasterId();

	public abstract int getMediaCasterType();

	public abstract MediaCasterItem getMediaCasterDef();

	public abstract MediaCasterStreamItem getMediaCasterStreamItem();

	public abstract IVHost getVHost();

	public abstract IMediaStream getStream();

	public abstract int getIdleTimeout();

	public abstract boolean isStreamIsRunning();

	public abstract void setStreamRunning(boolean isRunning);

	public abstract void registerPlayer(IMediaStreamPlay player);

	public abstract void unregisterPlayer(IMediaStreamPlay player);

	/**
	 * MediaCasterStreamItem calls this on its own watchdog pass whenever the item is not stale,
	 * and it ignores the returned value.
	 */
	public abstract boolean doWatchdog();

	public abstract void forceReset();

	public abstract void shutdown(boolean activeShutdown);

	public abstract void sessionOpened(IoSession session);

	public abstract void sessionClosed(IoSession session);
}
