package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

/**
 * One media caster stream of an application instance (an entry of MediaCasterStreamMap). It starts
 * its media caster when first acquired or played, counts the locks and players that use it, and
 * once it has been unused for the media caster's keep-alive time its watchdog shuts the caster
 * down and reports the item as stale.
 */
public class MediaCasterStreamItem
{
	private long uniqueId = 0;
	private String mediaCasterId = null;
	private String streamExt = null;
	private MediaCasterItem mediaCasterDef = null;
	private MediaCasterStreamMap streamMap = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;

	private IMediaCaster mediaCaster = null;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	private int lockCount = 0;
	private boolean valid = true;
	/**
	 * -1 means the idle timer is not running. It starts when the last lock and the last player are
	 * gone.
	 */
	private long idleStartTime = -1;
	private Object lock = new Object();

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterDef = mediaCasterDef;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	private final IApplicationInstance getAppInstance()
	{
		return streamMap == null ? null : streamMap.getApplicationInstance();
	}

	// starts the media caster if it is not running; returns it (null if it could not be created)
	private final IMediaCaster startMediaCaster()
	{
		// Creation happens under lock, so an item never gets two casters. The create notification
		// is sent after the lock is released. Returns null when there is no definition.
		IMediaCaster created = null;
		synchronized (lock)
		{
			if (mediaCaster != null || mediaCasterDef == null)
				return mediaCaster;
			created = MediaCasterFactory.createMediaCaster(this, mediaCasterDef, getAppInstance(), mediaCasterId, streamExt);
			mediaCaster = created;
		}
		if (created != null)
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaCasterCreate(created);
		}
		return created;
	}

	public void acquire()
	{
		synchronized (lock)
		{
			// The count rises before the caster starts, so the watchdog never sees a starting item
			// as unused.
			lockCount++;
			idleStartTime = -1;
		}
		startMediaCaster();
	}

	public void release()
	{
		synchronized (lock)
		{
			// Clamped at zero, so extra releases cannot make the count negative.
			if (lockCount > 0)
				lockCount--;
			if (lockCount == 0 && players.size() == 0)
				idleStartTime = System.currentTimeMillis();
		}
	}

	// starts the media caster without holding it: it stops after the keep-alive time unless used
	public void acquireAndRelease()
	{
		acquire();
		release();
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		synchronized (lock)
		{
			// A duplicate player is not added again, but it is still passed to the caster's
			// registerPlayer.
			if (!players.contains(player))
				players.add(player);
			idleStartTime = -1;
		}
		IMediaCaster caster = startMediaCaster();
		if (caster != null)
		{
			caster.registerPlayer(player);
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaCasterRegisterPlayer(caster, player);
		}
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster caster = null;
		boolean removed = false;
		synchronized (lock)
		{
			removed = players.remove(player);
			if (lockCount == 0 && players.size() == 0)
				idleStartTime = System.currentTimeMillis();
			caster = mediaCaster;
		}
		// Only a player that was actually removed is unregistered from the caster.
		if (removed && caster != null)
		{
			caster.unregisterPlayer(player);
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaCasterUnRegisterPlayer(caster, player);
		}
	}

	/**
	 * Called by the stream map's watchdog. Returns true when the item is stale: no longer valid, or
	 * unused (no locks, no players) for longer than the media caster's keep-alive time; the media
	 * caster is then shut down. Otherwise runs the media caster's own watchdog.
	 */
	public boolean doWatchdog()
	{
		boolean stale = false;
		IMediaCaster caster = null;
		synchronized (lock)
		{
			if (!valid)
				stale = true;
			else if (lockCount <= 0 && players.size() == 0)
			{
				long now = System.currentTimeMillis();
				// If the idle timer was never started, this pass only starts it; the item goes
				// stale on a later pass. Example: released at t with a keep-alive of 10000 ms, a
				// pass at t+12000 reports it stale.
				if (idleStartTime < 0)
					idleStartTime = now;
				else if (now - idleStartTime >= getKeepAliveTime())
				{
					// Once invalid, later passes report stale without checking the time.
					valid = false;
					stale = true;
				}
			}
			caster = mediaCaster;
		}

		if (stale)
		{
			shutdown(false);
			return true;
		}

		if (caster != null)
		{
			try
			{
				// A failure is logged and does not mark the item stale.
				caster.doWatchdog();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.doWatchdog: " + mediaCasterId, e);
			}
		}
		return false;
	}

	private final int getKeepAliveTime()
	{
		// With no definition the keep-alive is 0, so the item goes stale on the first pass after
		// its idle timer starts.
		return mediaCasterDef == null ? 0 : mediaCasterDef.getKeepAliveTime();
	}

	public void reset()
	{
		IMediaCaster caster = getMediaCaster();
		if (caster != null)
			caster.forceReset();
	}

	public void shutdown(boolean activeShutdown)
	{
		IMediaCaster caster = null;
		synchronized (lock)
		{
			// The caster is taken out under lock, so concurrent calls shut it down and send the
			// destroy notification only once. A later acquire or registerPlayer starts a new
			// caster.
			caster = mediaCaster;
			mediaCaster = null;
		}
		if (caster != null)
		{
			try
			{
				caster.shutdown(activeShutdown);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("MediaCasterStreamItem.shutdown: " + mediaCasterId, e);
			}
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaCasterDestroy(caster);
		}
	}

	public IMediaCaster getMediaCaster()
	{
		synchronized (lock)
		{
			return mediaCaster;
		}
	}

	public long getUniqueId()
	{
		return uniqueId;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public int getLockCount()
	{
		synchronized (lock)
		{
			return lockCount;
		}
	}

	public int getPlayerCount()
	{
		synchronized (lock)
		{
			return players.size();
		}
	}

	public boolean isValid()
	{
		synchronized (lock)
		{
			return valid;
		}
	}

	public void setValid(boolean valid)
	{
		synchronized (lock)
		{
			this.valid = valid;
		}
	}
}
