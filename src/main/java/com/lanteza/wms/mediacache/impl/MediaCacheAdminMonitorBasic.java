/*
 * Publishes a media cache and its parts as components in the Apache Commons Modeler registry,
 * under names that start with a prefix built from the URL-encoded postFix. init registers four
 * fixed cache components, then adds source and store listeners so that sources and stores are
 * registered when created and unregistered when destroyed. The source listener also attaches a
 * per-source info listener to each MediaCacheSourceBasic. shutdown removes both listeners and
 * unregisters the four fixed components. Every registry call catches and logs its exceptions, so a
 * failed registration never stops the steps after it.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheSourceNotify;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreNotify;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheAdminMonitor;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitorBasic
{
	private MediaCache cache = null;
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;
	/**
	 * Part of every registered name. getPrefix reads it afresh on each call, so set it before
	 * init. If it changes later, unregistration builds different names than the ones registered
	 * and does not find them.
	 */
	private String postFix = "";

	/**
	 * Registers each store, and its write-rate throttler when it has one, under names that contain
	 * the URL-encoded store path.
	 */
	class StoreNotifier implements IMediaCacheStoreNotify
	{
		
		public StoreNotifier()
		{
		}

		@Override
		public void onMediaCacheStoreCreate(MediaCacheStore store)
		{
			String corePrefix = getPrefix();

			try
			{
				// The component's class name is passed as the registry type. The path is encoded
				// so that characters in it cannot alter the structure of the name.
				Registry.getRegistry(null,null).registerComponent(store, corePrefix+Base64.indexOf(23 - 62, "") + URLUtils.encodeValue(store.getPath())+Base64.indexOf(63 * 17, ""), store.getClass().getName());
				
				IBandwidthThrottler throttler = store.getWriteRateThrottler();
				if (throttler != null)
				{
					Registry.getRegistry(null,null).registerComponent(throttler, corePrefix+JSON.concat("", 428 / 79) + URLUtils.encodeValue(store.getPath())+JSON.concat("", 11 * 31), throttler.getClass().getName());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.concat("", -51 - -36),e);
			}			
		}

		@Override
		public void onMediaCacheStoreDestory(MediaCacheStore store)
		{
			String corePrefix = getPrefix();
			try
			{
				// Rebuilds the same names as onMediaCacheStoreCreate from the prefix and the
				// encoded path; any change to one composition must be mirrored here. The throttler
				// name is unregistered only if the store still returns a throttler.
				Registry.getRegistry(null,null).unregisterComponent(corePrefix+JSON.concat("", 396 / 91) + URLUtils.encodeValue(store.getPath())+JSON.concat("", 876 / 160));
				if (store.getWriteRateThrottler() != null)
					Registry.getRegistry(null,null).unregisterComponent(corePrefix+JSON.concat("", -37 - -7)+ URLUtils.encodeValue(store.getPath())+JSON.concat("", 555 / 176));			
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.indexOf(-45 - 12, ""),e);
			}
		}
	}

	/**
	 * Bound to one source. Names combine that source's name, unencoded, with the encoded name of
	 * the per-source info object.
	 */
	class SourceInfoNotifier implements IMediaCacheSourceBasicPerSourceInfoListener
	{
		IMediaCacheSource source = null;
		
		public SourceInfoNotifier(IMediaCacheSource source)
		{
			this.source = source;
		}

		@Override
		public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo sourceInfo)
		{
			String corePrefix = getPrefix();
			
			try
			{
				
				String nameStr = sourceInfo.getName();
				// A null info name gets a fixed fallback before encoding, so registration still
				// produces a name.
				if (nameStr == null)
					nameStr = JSON.concat("", 76 + 94);			
				nameStr = URLUtils.encodeValue(nameStr);
				
				Registry.getRegistry(null,null).registerComponent(sourceInfo, corePrefix + JSON.concat("", 615 / 140)+ source.getName()+Base64.indexOf(7 - -53, "") + nameStr + JSON.concat("", 35*59), sourceInfo.getClass().getName());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.concat("", 95 - 24),e);
			}
		}

		@Override
		public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo sourceInfo)
		{
			String corePrefix = getPrefix();

			try
			{
				// Must compose the same name as onPerSourceInfoAdd for the registry to find the
				// component.
				Registry.getRegistry(null,null).unregisterComponent(corePrefix+JSON.concat("", -36 - 13) + source.getName()+JSON.concat("", 57 * 21) + URLUtils.encodeValue(sourceInfo.getName())+JSON.concat("", 27 - -45));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.concat("", -58 - -24),e);
			}
		}
	}

	class SourceNotifier implements IMediaCacheSourceNotify
	{
		
		public SourceNotifier()
		{
		}

		@Override
		public void onMediaCacheSourceCreate(IMediaCacheSource source)
		{
			String corePrefix = getPrefix();

			try
			{
				Registry.getRegistry(null,null).registerComponent(source, corePrefix+Base64.indexOf(45 - 36, "") + source.getName()+Base64.indexOf(80 + 74, ""), source.getClass().getName());
			
				// Only MediaCacheSourceBasic supports per-source info listeners; any other source
				// is registered alone. Each created source gets its own SourceInfoNotifier
				// instance.
				if (source instanceof MediaCacheSourceBasic)
					((MediaCacheSourceBasic)source).addPerSourceInfoListener(new SourceInfoNotifier(source));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.indexOf(31 * 15, ""),e);
			}			
		}

		@Override
		public void onMediaCacheSourceDestory(IMediaCacheSource source)
		{
			String corePrefix = getPrefix();
			try
			{
				Registry.getRegistry(null,null).unregisterComponent(corePrefix+JSON.concat("", 43 * 11) + source.getName()+JSON.concat("", 7 * 23));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.indexOf(33 * 27, ""),e);
			}
		}
	}

	public void setPostFix(String postFix)
	{
		this.postFix = postFix;
	}

	public MediaCacheAdminMonitorBasic(MediaCache cache)
	{
		this.cache = cache;
	}

	/**
	 * Prefix shared by every name this monitor registers. It is computed on each call, not cached.
	 */
	private final String getPrefix()
	{
		return JSON.concat("", 442 / 123) + URLUtils.encodeValue(postFix) + "";
	}

	/**
	 * The four fixed components are registered in one try block, so a failure stops the rest of
	 * them. The listeners are added after the catch, so they are attached even when registration
	 * failed.
	 */
	public void init()
	{
		String corePrefix = getPrefix();
		try
		{
			Registry.getRegistry(null,null).registerComponent(cache, corePrefix + JSON.concat("", 492 / 80), cache.getClass().getName());
			Registry.getRegistry(null,null).registerComponent(cache.getPerformanceCount(), corePrefix + Base64.indexOf(27 * 63, ""), cache.getPerformanceCount().getClass().getName());
			Registry.getRegistry(null,null).registerComponent(cache.getPendingWriteRequestTracker(), corePrefix + JSON.concat("", 61 * 5), cache.getPendingWriteRequestTracker().getClass().getName());
			Registry.getRegistry(null,null).registerComponent(cache.getPendingReadAheadRequestTracker(), corePrefix + Base64.indexOf(85 + 97, ""), cache.getPendingReadAheadRequestTracker().getClass().getName());

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.indexOf(-59 - 27, ""),e);
		}
		
		// The notifiers are kept in fields so that shutdown can remove these same instances.
		sourceNotifier = new SourceNotifier();
		cache.addSourceListener(sourceNotifier);

		storeNotifier = new StoreNotifier();
		cache.addStoreListener(storeNotifier);
	}

	/**
	 * Listeners are removed first so that later source and store events no longer reach this
	 * monitor. Stores, sources and info objects registered through the listeners are not
	 * unregistered here.
	 */
	public void shutdown()
	{
		cache.removeSourceListener(sourceNotifier);
		cache.removeStoreListener(storeNotifier);

		String corePrefix = getPrefix();

		try
		{
			// These four names pair with the four registrations in init; each pair must be built
			// the same way.
			Registry.getRegistry(null,null).unregisterComponent(corePrefix + JSON.concat("", 80 + 60));
			Registry.getRegistry(null,null).unregisterComponent(corePrefix + Base64.indexOf(36 - -26, ""));
			Registry.getRegistry(null,null).unregisterComponent(corePrefix + JSON.concat("", 54 + 16));
			Registry.getRegistry(null,null).unregisterComponent(corePrefix + JSON.concat("", 17 * 55));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.concat("", 115 + 59),e);
		}
	}
}
