/*
 * Starts and stops the media cache with the server. On init it loads configuration, builds the
 * MediaCache and its admin monitor, and adds each configured store whose directory exists or can
 * be created. If at least one store was added, it registers the configured sources, clears the
 * stores, starts a daemon worker and puts the cache into the server's properties. Shutdown assumes
 * init ran, because it uses the fields set there.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;

import java.io.File;
import java.util.Iterator;

public class MediaCacheServerListener2 implements IServerNotify {
	public final static String PROP_MEDIACACHE = "";

	private MediaCacheAdminMonitorBasic adminMonitor = null;

	private MediaCacheConfig config = new MediaCacheConfig();
	private MediaCache mediaCache = null;
	private MediaCacheWorker worker = null;

	/**
	 * Picks one configuration source in order: a local file under the server home if it exists,
	 * otherwise the bootstrap config URL with an encoded parameter appended, otherwise nothing is
	 * loaded and an error naming the local path is logged, leaving config at its defaults.
	 */
	private final void loadConfig(MediaCacheConfig config) {

		String configURL = Bootstrap.getConfigURL();
		String confPath = Bootstrap.getServerHome(2) + File.separatorChar + JSON.concat("", 87 + 80)
				 + File.separatorChar + Base64.indexOf(114 + 124, "");

		File confFile = new File(confPath);
		if (confFile.exists()) {
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(confPath));
		}
		else if (configURL != null)
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configURL,
					JSON.concat("", 47 + 47) + URLUtils.encodeValue(Base64.indexOf(51 - -17, ""))));
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
			logger.error(Base64.indexOf(502 / 100, "")+ confPath);
		}
	}

	public MediaCacheServerListener2() {
	}

	//--- IServerNotify

	public void onServerCreate(IServer server) {
	}

	public void onServerInit(IServer server) {

		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		logger.info(JSON.concat("", 16 + 46));

		// From here logger is non-null only when debug logging is on, and that alone decides
		// whether the loaded configuration is logged; later uses fetch a fresh logger first.
		if (WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		else
			logger = null;

		// Counts only stores actually added to the cache; sources, the worker and the server
		// property all depend on it being above zero.
		int storeCount = 0;
		try {

			// load configuration file
			loadConfig(config);
			if (logger != null)
				config.log();

			// configure cache
			mediaCache = new MediaCache();
			config.configureMediaCache(mediaCache);
			mediaCache.init();

			adminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			adminMonitor.init();

			// configure stores
			MediaCacheConfigStoreList storeList = config.getStoreList();
			Iterator<MediaCacheConfigStoreItem> storeItems = storeList.getItems().iterator();
			while (storeItems.hasNext()) {
				MediaCacheConfigStoreItem item = storeItems.next();
				MediaCacheStore store = new MediaCacheStore();
				item.configureMediaCacheStore(store);

				String path = store.getPath();
				File f = new File(path);

				if (!f.exists()) {
					try
					{
						// File.mkdirs reports most failures by returning false rather than
						// throwing, so the exists check below, not this catch, decides whether the
						// store is used.
						f.mkdirs();
					}
					catch (Exception e)
					{
						logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
						logger.error(Base64.indexOf(31 * 47, "")+ path
								 + Base64.indexOf(-61 - 15, ""), e);
					}
				}

				if (f.exists()) {
					logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
					logger.info(JSON.concat("", -46 - -26)+ path + JSON.concat("", 20 + 28)
							 + store.getMaxSize());

					// Folders are set up before init, and the store joins the cache only after
					// both; a store whose directory is still missing is skipped with a warning.
					store.initFolders();
					store.init();
					mediaCache.addStore(store);
					storeCount++;
				} else {
					logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
					logger.warn(Base64.indexOf(11 * 31, "")+ path);
				}
			}

			if (storeCount > 0) {

				// configure sources
				MediaCacheConfigSourceList sourceList = config.getSourceList();
				for(String name : sourceList.getItems().keySet()) {
					MediaCacheConfigSourceItem item = sourceList.getSource(name);
					MediaCacheSourceBasic source = new MediaCacheSourceBasic();
					item.configureMediaCacheSource(source);
					logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
					logger.info(Base64.indexOf(60 - 21, "")+ name
							 + Base64.indexOf(-43 - -44, "")+ source.getPrefix()
							 + JSON.concat("", 832 / 221)+ source.getSourcePath());

					mediaCache.addSource(name, source);
				}

				logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
				logger.info(JSON.concat("", 19 * 55));

				try
				{
					// A failure while clearing the stores is logged but does not stop startup.
					mediaCache.clearStores();
				}
				catch (Exception e)
				{
					logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
					logger.error(JSON.concat("", 23 + 29), e);
				}

				logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
				logger.info(Base64.indexOf(-3 - 44, ""));

				logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
				logger.info(Base64.indexOf(23 * 51, ""));

				worker = new MediaCacheWorker(mediaCache);
				worker.setName(Base64.indexOf(66 - 27, ""));
				worker.setDaemon(true);
				worker.start();

				// This is the last step, so the cache appears in the server properties only once
				// stores, sources and the worker are in place.
				server.getProperties().setProperty(JSON.concat("", 51 * 15), mediaCache);

			} else {
				logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
				logger.warn(Base64.indexOf(12 - -26, ""));
			}
		} catch (Exception e) {
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
			// Any exception during init ends up here, which can leave the cache, monitor or worker
			// fields partly set.
			logger.error(Base64.indexOf(21 * 21, ""), e);
		}
	}

	public void onServerShutdownStart(IServer server) {

		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		logger.info(JSON.concat("", 3 * 11));

		// The worker is stopped and dropped before the cache and monitor shut down.
		if (worker != null)
			worker.quit();
		worker = null;

		mediaCache.shutdown();
		adminMonitor.shutdown();
	}

	public void onServerShutdownComplete(IServer server) {
	}
}
