/*
 * Builds, runs and tears down a media cache for one of three scopes: the whole server, a vhost, or
 * an application instance. start reads that scope's configuration from a local file or from a
 * configuration server, then creates the cache, its admin monitor and every store whose folder
 * exists or can be made. If at least one store is usable, start also adds the configured sources,
 * reloads or clears the stores, launches a daemon worker thread and stores the cache as a property
 * on the scope. The static getMediaCache overloads read those properties back, falling from
 * application to vhost to server level unless only the default is wanted. stop relies on start
 * having built the cache and the admin monitor.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCachePendingRequestTracker$1;
import com.lanteza.wms.mediacache.model.MediaCacheReaderBase$1;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>Implementation of MediaCache for the server, VHosts and application instances.</p>
 */
public class MediaCacheImpl
{
	public static final String PROP_MEDIACACHE = "";

	/**
	 * Cache built by start; it stays null until start gets past configuration loading, and stop
	 * calls shutdown on it without a null check.
	 */
	private MediaCache mediaCache = null;
	/**
	 * Admin monitor wrapping mediaCache, created right after the cache is initialized and shut
	 * down last by stop.
	 */
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	/**
	 * Filled in place by one of the loadConfigFrom methods, then used to configure the cache, its
	 * stores and its sources; the same instance is kept across calls to start.
	 */
	private MediaCacheConfig config = new MediaCacheConfig();
	/**
	 * Daemon thread working on mediaCache; it is only created when at least one store was added,
	 * so it may stay null, which stop checks for.
	 */
	private MediaCacheWorker worker = null;
	/**
	 * This field and the next two record the scope given to start; they are assigned before any
	 * configuration is read, so they hold the last requested scope even when setup fails.
	 */
	private IVHost vHost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Suffix added to log lines, the admin monitor and the worker thread name so that several
	 * caches can be told apart; it stays empty for the server-level cache.
	 */
	private String logPrefix = "";
	
	public MediaCacheImpl()
	{
	}

	/**
	* <p>Returns the configured MediaCache.</p>
	*/	
	public static MediaCache getMediaCache()
	{
		// Passes a null instance, so the application and vhost steps are skipped and only the
		// server-level property is read; the result is null when nothing is registered there.
		try	{ return getMediaCache((IApplicationInstance)null); } catch(MediaCacheImpl$Exception e) {};
		return null;
	}

	/**
	* <p>Returns the configured MediaCache.</p>
	*    @param vhost IVHost
	*/	
	public static MediaCache getMediaCache(IVHost vhost)
	{
		// Same lookup as the two-argument form with the server fallback enabled: the vhost's
		// property first, then the server's.
		try	{ return getMediaCache(vhost,false); } catch(MediaCacheImpl$Exception e) {};
		return null;
	}

	/**
	* <p>Returns the configured MediaCache.</p>
	*    @param vhost IVHost
	*	 @param getDefault boolean
	* @returns MediaCache
	*/	
	public static MediaCache getMediaCache(IVHost vhost, boolean getDefault)
	{
		MediaCache mediaCache = null;
		// get vhost media cache (if it exists)
		if(mediaCache == null && vhost != null)
		{
			// Reads the cache that start(vhost) registers on this vhost's own properties; a null
			// vhost skips this step.
			WMSProperties vHostProps = vhost.getProperties();
			int key = MediaCacheReaderBase$1.regionMatches();
			mediaCache = (MediaCache)vHostProps.get(MediaCacheReaderBase$1.regionMatches(key*5%key==0?"":MediaCacheReaderBase$1.regionMatches("",91), 92 - 51));
		}

		// get server level media cache (if it exists)
		if(!getDefault && mediaCache == null)
		{
			// Reached only when getDefault is false and the vhost step found nothing, so passing
			// true limits the result to the vhost's own cache and may give null.
			IServer server = Server.getInstance();
			WMSProperties serverProps = server.getProperties();
			int key = MediaCacheReaderBase$1.regionMatches();
			mediaCache = (MediaCache)serverProps.get(MediaCacheReaderBase$1.regionMatches(key*5%key==0?"":MediaCachePendingRequestTracker$1.subSequence(29, ""), 45 - -54));
		}
		
		return mediaCache;
	}
	
	/**
	* <p>Returns the configured MediaCache.</p>
	*    @param appInstance IApplicationInstance
	*/	
	public static MediaCache getMediaCache(IApplicationInstance appInstance)
	{
		// Full fallback chain: application, then vhost, then server; a null instance goes straight
		// to the server step.
		try	{ return getMediaCache(appInstance,false); } catch(MediaCacheImpl$Exception e) {};
		return null;
	}

	/**
	* <p>Returns the configured MediaCache.</p>
	*    @param appInstance IApplicationInstance
	*	 @param getDefault boolean
	* @returns MediaCache
	*/	
	public static MediaCache getMediaCache(IApplicationInstance appInstance, boolean getDefault)
	{
		MediaCache mediaCache = null;
		
		// get application media cache (if it exists)
		if(mediaCache == null && appInstance != null)
		{
			// Reads the application's properties rather than the instance's, matching where start
			// registers an application-scoped cache, so every instance of one application finds
			// the same cache.
			IApplication app = appInstance.getApplication();
			WMSProperties appInstanceProps = app.getProperties();
			int key = MediaCacheReaderBase$1.regionMatches();
			mediaCache = (MediaCache)appInstanceProps.get(MediaCacheReaderBase$1.regionMatches(key*4%key==0?"":MediaCacheReaderBase$1.regionMatches("",69), -44 - 46));
		}
		
		// With getDefault true the search stops at application level and may return null even when
		// a vhost or server cache exists.
		if(!getDefault)
		{
			// get vhost media cache (if it exists)
			if(mediaCache == null && appInstance != null)
			{
				// appInstance.getVHost() must be non-null here, because its properties are read
				// without a check.
				IVHost vhost = appInstance.getVHost();
				WMSProperties vHostProps = vhost.getProperties();
				int key = MediaCacheReaderBase$1.regionMatches();
				mediaCache = (MediaCache)vHostProps.get(MediaCacheReaderBase$1.regionMatches(key*5%key!=0?MediaCachePendingRequestTracker$1.subSequence(12, ""):"", 49 * 39));
			}

			// get server level media cache (if it exists)
			if(mediaCache == null)
			{
				// Last resort; the result is null when no server-level cache was registered.
				IServer server = Server.getInstance();
				WMSProperties serverProps = server.getProperties();
				int key = MediaCacheReaderBase$1.regionMatches();
				mediaCache = (MediaCache)serverProps.get(MediaCacheReaderBase$1.regionMatches(key*2%key==0?"":MediaCachePendingRequestTracker$1.subSequence(62, ""), 1452 / 244));
			}
		}
		
		
		return mediaCache;
	}

	/**
	 * Loads server-level configuration from a file under the server home's configuration folder if
	 * it exists, otherwise from the configuration server URL given by Bootstrap with an encoded
	 * parameter appended. If neither is available it only logs an error naming the local path that
	 * was tried, leaving config untouched.
	 */
	private final void loadConfigFromServerHome(MediaCacheConfig config)
	{
		String configPath = null;
		String configServerURL = Bootstrap.getConfigURL();
		String configURL = null;
		
		File configFile = null;
		String serverHome = Bootstrap.getServerHome(2);
		int key = MediaCachePendingRequestTracker$1.subSequence();
		String confDir = MediaCachePendingRequestTracker$1.subSequence(-19 - -25, key*4%key!=0?MediaCacheReaderBase$1.regionMatches("",35):"");
		key = MediaCachePendingRequestTracker$1.subSequence();
		configPath = serverHome + File.separatorChar + confDir + File.separatorChar + MediaCachePendingRequestTracker$1.subSequence(887 / 156, key*3%key!=0?MediaCacheReaderBase$1.regionMatches("",54):"");
		configFile = new File(configPath);
		
		// A local file wins over the configuration server, even when a server URL is set.
		if(configFile.exists())
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configPath));
		else if(configServerURL != null)
		{
			key = MediaCachePendingRequestTracker$1.subSequence();
			configURL = MediaCachePendingRequestTracker$1.subSequence(764 / 239, key*5%key!=0?MediaCachePendingRequestTracker$1.subSequence(9, ""):"");
			key = MediaCachePendingRequestTracker$1.subSequence();
			// The parameter value is URL-encoded before appendParamsToUrl joins the query to the
			// configuration server URL.
			configURL = URLUtils.appendParamsToUrl(configServerURL, configURL + URLUtils.encodeValue(MediaCachePendingRequestTracker$1.subSequence(106 - 64, key*4%key==0?"":MediaCachePendingRequestTracker$1.subSequence(72, ""))));
			MediaCacheUtils.loadConfigFile(config, configURL);
		}		
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
			key = MediaCachePendingRequestTracker$1.subSequence();
			logger.error(MediaCachePendingRequestTracker$1.subSequence(50 - 53, key*2%key!=0?MediaCacheReaderBase$1.regionMatches("",19):"")+configPath);
		}
	}
	
	/**
	 * Reports whether vhost-level configuration can be loaded: true when the local file exists,
	 * and also true whenever a configuration server URL is set, with no check that the server has
	 * configuration for this vhost.
	 */
	static boolean configExist(IVHost vhost)
	{
		boolean bFound = false;
		String configPath = null;
		String configServerURL = Bootstrap.getConfigURL();
		
		File configFile = null;
		String homePath = vhost.getHomePath();
		int key = MediaCachePendingRequestTracker$1.subSequence();
		String confDir = MediaCachePendingRequestTracker$1.subSequence(634 / 183, key*2%key==0?"":MediaCachePendingRequestTracker$1.subSequence(45, ""));
		key = MediaCachePendingRequestTracker$1.subSequence();
		configPath = homePath + File.separatorChar + confDir + File.separatorChar + MediaCachePendingRequestTracker$1.subSequence(25 * 31, key*4%key==0?"":MediaCacheReaderBase$1.regionMatches("",26));
		configFile = new File(configPath);
		
		if(configFile.exists())
			bFound = true;
		else if(configServerURL != null)
			bFound = true;
		
		return bFound;
	}

	/**
	 * Vhost counterpart of loadConfigFromServerHome: the local file lives under the vhost's home
	 * path, and the remote request carries the encoded vhost name followed by one more encoded
	 * value.
	 */
	private final void loadConfigFromVHost(MediaCacheConfig config, IVHost vhost)
	{
		String configPath = null;
		String configServerURL = Bootstrap.getConfigURL();
		String configURL = null;
		
		File configFile = null;
		String homePath = vhost.getHomePath();
		int key = MediaCacheReaderBase$1.regionMatches();
		String confDir = MediaCacheReaderBase$1.regionMatches(key*5%key==0?"":MediaCachePendingRequestTracker$1.subSequence(30, ""), 33 * 33);
		key = MediaCacheReaderBase$1.regionMatches();
		configPath = homePath + File.separatorChar + confDir + File.separatorChar + MediaCacheReaderBase$1.regionMatches(key*4%key!=0?MediaCacheReaderBase$1.regionMatches("",101):"", -45 + 72);
		configFile = new File(configPath);
		
		if(configFile.exists())
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configPath));
		else if(configServerURL != null)
		{
			key = MediaCacheReaderBase$1.regionMatches();
			configURL = MediaCacheReaderBase$1.regionMatches(key*5%key==0?"":MediaCacheReaderBase$1.regionMatches("",77), 37 * 43);
			// The vhost name is URL-encoded so that names with reserved characters do not break
			// the query string.
			configURL = configURL + URLUtils.encodeValue(vhost.getName());
			key = MediaCacheReaderBase$1.regionMatches();
			configURL = configURL + MediaCacheReaderBase$1.regionMatches(key*3%key==0?"":MediaCacheReaderBase$1.regionMatches("",107), 278 / 74);
			key = MediaCacheReaderBase$1.regionMatches();
			configURL = configURL + URLUtils.encodeValue(MediaCacheReaderBase$1.regionMatches(key*2%key==0?"":MediaCachePendingRequestTracker$1.subSequence(98, ""), 117 + 8));
			configURL = URLUtils.appendParamsToUrl(configServerURL, configURL);
			MediaCacheUtils.loadConfigFile(config, configURL);
		}		
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
			key = MediaCacheReaderBase$1.regionMatches();
			logger.error(MediaCacheReaderBase$1.regionMatches(key*5%key!=0?MediaCachePendingRequestTracker$1.subSequence(90, ""):"", 19 * 23)+configPath);
		}
	}
	
	/**
	 * Same test as the vhost form, but the file sits one folder deeper, in a subfolder named after
	 * the application; it is also true whenever a configuration server URL is set.
	 * appInstance.getVHost() must be non-null.
	 */
	static boolean configExist(IApplicationInstance appInstance)
	{
		boolean bFound = false;
		
		IVHost vhost = appInstance.getVHost();
		String configPath = null;
		String configServerURL = Bootstrap.getConfigURL();
		
		File configFile = null;
		String homePath = vhost.getHomePath();
		int key = MediaCachePendingRequestTracker$1.subSequence();
		String confDir = MediaCachePendingRequestTracker$1.subSequence(59 - -22, key*4%key==0?"":MediaCacheReaderBase$1.regionMatches("",1));
		String appName = appInstance.getApplication().getName();
		key = MediaCachePendingRequestTracker$1.subSequence();
		configPath = homePath + File.separatorChar + confDir + File.separatorChar + appName + File.separatorChar + MediaCachePendingRequestTracker$1.subSequence(17 * 13, key*5%key!=0?MediaCacheReaderBase$1.regionMatches("",94):"");
		configFile = new File(configPath);
		
		if(configFile.exists())
			bFound = true;
		else if(configServerURL != null)
			bFound = true;

		return bFound;
	}

	/**
	 * Application-level loader: the local path adds the application name as a folder, and the
	 * remote request carries the encoded vhost name, a second encoded value and the encoded
	 * application name, each preceded by its own fragment.
	 */
	private final void loadConfigFromApplicationInstance(MediaCacheConfig config, IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		
		String configPath = null;
		String configServerURL = Bootstrap.getConfigURL();
		String configURL = null;
		
		File configFile = null;
		String homePath = vhost.getHomePath();
		int key = MediaCacheReaderBase$1.regionMatches();
		String confDir = MediaCacheReaderBase$1.regionMatches(key*5%key!=0?MediaCacheReaderBase$1.regionMatches("",124):"", 888 / 164);
		String appName = appInstance.getApplication().getName();
		key = MediaCacheReaderBase$1.regionMatches();
		configPath = homePath + File.separatorChar + confDir + File.separatorChar + appName + File.separatorChar + MediaCacheReaderBase$1.regionMatches(key*5%key!=0?MediaCachePendingRequestTracker$1.subSequence(23, ""):"", 1063 / 171);
		configFile = new File(configPath);
		
		if(configFile.exists())
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configPath));
		else if(configServerURL != null)
		{
			key = MediaCacheReaderBase$1.regionMatches();
			configURL = MediaCacheReaderBase$1.regionMatches(key*5%key!=0?MediaCacheReaderBase$1.regionMatches("",109):"", 1023 / 243);
			configURL = configURL + URLUtils.encodeValue(vhost.getName());
			key = MediaCacheReaderBase$1.regionMatches();
			configURL = configURL + MediaCacheReaderBase$1.regionMatches(key*4%key!=0?MediaCachePendingRequestTracker$1.subSequence(123, ""):"", 4 - 46);
			key = MediaCacheReaderBase$1.regionMatches();
			configURL = configURL + URLUtils.encodeValue(MediaCacheReaderBase$1.regionMatches(key*2%key!=0?MediaCachePendingRequestTracker$1.subSequence(69, ""):"", 301 / 67));
			key = MediaCacheReaderBase$1.regionMatches();
			configURL = configURL + MediaCacheReaderBase$1.regionMatches(key*5%key!=0?MediaCachePendingRequestTracker$1.subSequence(87, ""):"", 382 / 76);
			configURL = configURL + URLUtils.encodeValue(appInstance.getApplication().getName());
			// Only here is the assembled query joined to the configuration server URL; the
			// fragments above are concatenated in order, so reordering them changes the request.
			configURL = URLUtils.appendParamsToUrl(configServerURL, configURL);
			MediaCacheUtils.loadConfigFile(config, configURL);
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
			key = MediaCacheReaderBase$1.regionMatches();
			logger.error(MediaCacheReaderBase$1.regionMatches(key*2%key!=0?MediaCacheReaderBase$1.regionMatches("",123):"", 50 - -23)+configPath);
		}
	}

	/**
	 * <p>Start the media cache using the server level configuration.</p>
	 */
	public void start()
	{
		// Server-level start; failures inside start(vhost, appInstance) are logged there rather
		// than thrown.
		try	{ start(null,null); } catch(MediaCacheImpl$Exception e) {};
	}

	/**
	 * <p>Start the media cache using the configuration of the application instance.</p>
	 * @param appInstance IApplicationInstance
	 */
	public void start(IApplicationInstance appInstance)
	{
		// Takes the vhost from the instance, so the application branch always has a vhost for its
		// log prefix; a null appInstance fails at getVHost before any setup begins.
		try	{ start(appInstance.getVHost(),appInstance); } catch(MediaCacheImpl$Exception e) {};
	}

	/**
	 * <p>Start the media cache using the configuration of the vhost.</p>
	 * @param vhost IVHost
	 */
	public void start(IVHost vhost)
	{
		// Vhost-level start; a null vhost falls back to server-level configuration.
		try	{ start(vhost,null); } catch(MediaCacheImpl$Exception e) {};
	}

	/**
	 * <p>Start the media cache using the configuration of the application instance or, if it is null, of the vhost.</p>
	 * @param vhost IVHost
	 * @param appInstance IApplicationInstance 
	 */
	public void start(IVHost vhost, IApplicationInstance appInstance)
	{
		// Set only when debug logging is on, which decides whether the configuration is dumped
		// below; it is reassigned before every later log call.
		WMSLogger logger = null;
		if(WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		
		IServer server = Server.getInstance();
		IApplication app = null;
		if(appInstance != null)
			app = appInstance.getApplication();
		
		// Assigned before the try block, so these fields reflect the request even if loading
		// fails.
		this.vHost = vhost;
		this.application = app;
		this.applicationInstance = appInstance;
		
		logPrefix = "";
		// When appInstance is given, vhost must be non-null, because its name is read here outside
		// the try block.
		if(appInstance != null)
			logPrefix += ""+vhost.getName()+""+appInstance.getContextStr();
		else if(vhost != null)
			logPrefix += ""+vhost.getName();
		
		int key;
		String part1;
		String part2;
		String part3;
		try
		{		
			// The most specific scope given wins: instance first, then vhost, then server home.
			if(appInstance != null)
				loadConfigFromApplicationInstance(config, appInstance);
			else if(vhost != null)
				loadConfigFromVHost(config, vhost);
			else
				loadConfigFromServerHome(config);

			// Variables substituted into store paths and source base paths by
			// expandEnvironmentVariables: two server home values, plus the vhost name and home
			// path and the application and instance names when those scopes are present.
			Map<String, String> sendVars = new HashMap<String, String>();
			key = MediaCachePendingRequestTracker$1.subSequence();
			sendVars.put(MediaCachePendingRequestTracker$1.subSequence(21 - -18, key*5%key!=0?MediaCachePendingRequestTracker$1.subSequence(31, ""):""),Bootstrap.getServerHome(2));
			key = MediaCachePendingRequestTracker$1.subSequence();
			sendVars.put(MediaCachePendingRequestTracker$1.subSequence(1334 / 221, key*2%key==0?"":MediaCachePendingRequestTracker$1.subSequence(31, "")),Bootstrap.getServerHome(1));
			if(vhost != null)
			{
				key = MediaCachePendingRequestTracker$1.subSequence();
				sendVars.put(MediaCachePendingRequestTracker$1.subSequence(539 / 142, key*5%key==0?"":MediaCachePendingRequestTracker$1.subSequence(70, "")),vhost.getName());
				key = MediaCachePendingRequestTracker$1.subSequence();
				sendVars.put(MediaCachePendingRequestTracker$1.subSequence(-2 - 53, key*5%key==0?"":MediaCachePendingRequestTracker$1.subSequence(121, "")),vhost.getHomePath());
			}
			if(appInstance != null)
			{
				key = MediaCachePendingRequestTracker$1.subSequence();
				sendVars.put(MediaCachePendingRequestTracker$1.subSequence(37 * 27, key*2%key==0?"":MediaCachePendingRequestTracker$1.subSequence(11, "")),appInstance.getApplication().getName());
				key = MediaCachePendingRequestTracker$1.subSequence();
				sendVars.put(MediaCachePendingRequestTracker$1.subSequence(947 / 248, key*5%key!=0?MediaCachePendingRequestTracker$1.subSequence(40, ""):""),appInstance.getName());
			}

			// config.log() runs only when debug logging was enabled on entry to start.
			if(logger != null)
				config.log();

			// Picks the properties used for registration: the instance's, else the vhost's, else
			// the server's; an application-scoped cache is registered on the application instead,
			// further down.
			WMSProperties props = server.getProperties();
			if(appInstance != null)
				props = appInstance.getProperties();
			else if(vhost != null)
				props = vhost.getProperties();

			// Order matters: the cache is configured and initialized before the monitor wraps it
			// and before any store or source is added.
			mediaCache = new MediaCache();
			config.configureMediaCache(mediaCache);
			mediaCache.init();

			adminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			adminMonitor.setPostFix(logPrefix);
			adminMonitor.init();

			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
			key = MediaCachePendingRequestTracker$1.subSequence();
			part1 = MediaCachePendingRequestTracker$1.subSequence(9 + 87, key*2%key!=0?MediaCachePendingRequestTracker$1.subSequence(25, ""):"");
			key = MediaCachePendingRequestTracker$1.subSequence();
			logger.info(part1+logPrefix+MediaCachePendingRequestTracker$1.subSequence(53 * 11, key*3%key!=0?MediaCacheReaderBase$1.regionMatches("",89):"")+mediaCache.getCacheWriterPoolSize()+""+mediaCache.getCacheReadAheadPoolSize());
			
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
			key = MediaCachePendingRequestTracker$1.subSequence();
			part1 = MediaCachePendingRequestTracker$1.subSequence(9 - 3, key*4%key==0?"":MediaCacheReaderBase$1.regionMatches("",43));
			key = MediaCachePendingRequestTracker$1.subSequence();
			part2 = MediaCachePendingRequestTracker$1.subSequence(18 + 18, key*3%key==0?"":MediaCachePendingRequestTracker$1.subSequence(101, ""));
			// Converts bytes to whole megabytes by integer division, e.g. 104857600 / 1048576 =
			// 100, while 1572864 bytes gives 1 because the half is truncated.
			long maxPendingWriteMB = mediaCache.getMaxPendingWriteRequestSize()/(1024L*1024L);
			key = MediaCachePendingRequestTracker$1.subSequence();
			logger.info(part1+logPrefix+part2+maxPendingWriteMB+MediaCachePendingRequestTracker$1.subSequence(222 / 33, key*3%key!=0?MediaCacheReaderBase$1.regionMatches("",30):"")+mediaCache.getMaxPendingReadAheadRequestSize()/(1024L*1024L)+"");
				
			int nCountStores = 0;
			// Each store item's path is expanded with sendVars and written back into the config
			// item before the store is built from it.
			for(MediaCacheConfigStoreItem item : config.getStoreList().getItems())
			{
				item.setPath(SystemUtils.expandEnvironmentVariables(item.getPath(), sendVars));
				MediaCacheStore store = new MediaCacheStore();
				item.configureMediaCacheStore(store);
				String storePath = store.getPath();
				File f = new File(storePath);
				// A missing folder is created with mkdirs; a failure either throws, which is
				// logged here, or leaves the folder absent, which the exists check below catches.
				if(!f.exists())
				{
					try
					{
						f.mkdirs();
					}
					catch(Exception exception)
					{
						logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
						key = MediaCachePendingRequestTracker$1.subSequence();
						part1 = MediaCachePendingRequestTracker$1.subSequence(56 - 32, key*3%key!=0?MediaCachePendingRequestTracker$1.subSequence(42, ""):"");
						key = MediaCachePendingRequestTracker$1.subSequence();
						part2 = MediaCachePendingRequestTracker$1.subSequence(19 + 33, key*3%key!=0?MediaCachePendingRequestTracker$1.subSequence(119, ""):"");
						key = MediaCachePendingRequestTracker$1.subSequence();
						logger.error(part1+logPrefix+part2+storePath+MediaCachePendingRequestTracker$1.subSequence(23 * 41, key*5%key!=0?MediaCacheReaderBase$1.regionMatches("",102):""),exception);
					}
				}
				// Only a folder that exists now is initialized and added; otherwise the store is
				// skipped with a warning and not counted.
				if(f.exists())
				{
					logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
					key = MediaCachePendingRequestTracker$1.subSequence();
					part1 = MediaCachePendingRequestTracker$1.subSequence(1109 / 223, key*4%key!=0?MediaCachePendingRequestTracker$1.subSequence(125, ""):"");
					key = MediaCachePendingRequestTracker$1.subSequence();
					part2 = MediaCachePendingRequestTracker$1.subSequence(756 / 236, key*2%key==0?"":MediaCacheReaderBase$1.regionMatches("",32));
					key = MediaCachePendingRequestTracker$1.subSequence();
					logger.info(part1+logPrefix+part2+storePath+MediaCachePendingRequestTracker$1.subSequence(750 / 114, key*5%key==0?"":MediaCachePendingRequestTracker$1.subSequence(21, ""))+store.getMaxSize());
					// initFolders runs before init, and the store is added to the cache and
					// counted only after both return.
					store.initFolders();
					store.init();
					mediaCache.addStore(store);
					nCountStores++;
				}
				else
				{
					logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
					key = MediaCachePendingRequestTracker$1.subSequence();
					part1 = MediaCachePendingRequestTracker$1.subSequence(-46 - 19, key*4%key==0?"":MediaCachePendingRequestTracker$1.subSequence(1, ""));
					key = MediaCachePendingRequestTracker$1.subSequence();
					logger.warn(part1+logPrefix+MediaCachePendingRequestTracker$1.subSequence(33 * 17, key*2%key!=0?MediaCacheReaderBase$1.regionMatches("",84):"")+storePath);
				}
			}
			// With no usable store nothing else is set up: no sources, no worker and no
			// registration, so getMediaCache will not find this cache.
			if(nCountStores > 0)
			{
				MediaCacheConfigSourceList sourceList = config.getSourceList();
				// Sources are walked by name from the source map; each base path is expanded with
				// the same variables as the stores, then the source is configured and added under
				// that name.
				Iterator<String> sources = sourceList.getItems().keySet().iterator();
				String sourceName;
				while(sources.hasNext())
				{
					sourceName = sources.next();
					MediaCacheConfigSourceItem sourceItem = sourceList.getSource(sourceName);
					sourceItem.setBasePath(SystemUtils.expandEnvironmentVariables(sourceItem.getBasePath(), sendVars));
					
					MediaCacheSourceBasic mediaCacheSource = new MediaCacheSourceBasic();
					sourceItem.configureMediaCacheSource(mediaCacheSource);
					logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
					key = MediaCachePendingRequestTracker$1.subSequence();
					part1 = MediaCachePendingRequestTracker$1.subSequence(-19 - 23, key*4%key==0?"":MediaCacheReaderBase$1.regionMatches("",16));
					key = MediaCachePendingRequestTracker$1.subSequence();
					part2 = MediaCachePendingRequestTracker$1.subSequence(600 / 155, key*4%key!=0?MediaCachePendingRequestTracker$1.subSequence(35, ""):"");
					key = MediaCachePendingRequestTracker$1.subSequence();
					part3 = MediaCachePendingRequestTracker$1.subSequence(42 + 108, key*5%key!=0?MediaCachePendingRequestTracker$1.subSequence(76, ""):"");
					String sourcePrefix = mediaCacheSource.getPrefix();
					key = MediaCachePendingRequestTracker$1.subSequence();
					logger.info(part1+logPrefix+part2+sourceName+part3+sourcePrefix+MediaCachePendingRequestTracker$1.subSequence(21 * 11, key*3%key==0?"":MediaCachePendingRequestTracker$1.subSequence(58, ""))+mediaCacheSource.getSourcePath());
					mediaCache.addSource(sourceName,mediaCacheSource);
				}

				// Either rebuilds the cache from what is already in the stores, optionally
				// checking against the sources, or clears the stores; a failure in either is
				// logged and startup continues.
				if(config.isOnStartReloadCache())
				{
					logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
					key = MediaCachePendingRequestTracker$1.subSequence();
					part1 = MediaCachePendingRequestTracker$1.subSequence(-22 - -31, key*2%key==0?"":MediaCacheReaderBase$1.regionMatches("",27));
					key = MediaCachePendingRequestTracker$1.subSequence();
					part2 = MediaCachePendingRequestTracker$1.subSequence(1553 / 253, key*5%key==0?"":MediaCacheReaderBase$1.regionMatches("",100));
					boolean verifySource = config.isOnStartReloadCacheVerifySource();
					key = MediaCachePendingRequestTracker$1.subSequence();
					logger.info(part1+logPrefix+part2 + verifySource+MediaCachePendingRequestTracker$1.subSequence(-13 - -56, key*2%key==0?"":MediaCachePendingRequestTracker$1.subSequence(69, "")));
					try { mediaCache.loadStores(config.isOnStartReloadCacheVerifySource()); } catch(Exception e) 
					{
						logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
						key = MediaCachePendingRequestTracker$1.subSequence();
						part1 = MediaCachePendingRequestTracker$1.subSequence(88 - 19, key*4%key==0?"":MediaCachePendingRequestTracker$1.subSequence(15, ""));
						key = MediaCachePendingRequestTracker$1.subSequence();
						logger.error(part1+logPrefix+MediaCachePendingRequestTracker$1.subSequence(212 / 51, key*2%key!=0?MediaCacheReaderBase$1.regionMatches("",95):""),e);
					}
					logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
					key = MediaCachePendingRequestTracker$1.subSequence();
					part1 = MediaCachePendingRequestTracker$1.subSequence(45 * 7, key*3%key==0?"":MediaCachePendingRequestTracker$1.subSequence(47, ""));
					key = MediaCachePendingRequestTracker$1.subSequence();
					logger.info(part1+logPrefix+MediaCachePendingRequestTracker$1.subSequence(47 * 27, key*2%key==0?"":MediaCacheReaderBase$1.regionMatches("",92)));
				}
				else
				{
					logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
					key = MediaCachePendingRequestTracker$1.subSequence();
					part1 = MediaCachePendingRequestTracker$1.subSequence(11 * 61, key*3%key==0?"":MediaCacheReaderBase$1.regionMatches("",66));
					key = MediaCachePendingRequestTracker$1.subSequence();
					logger.info(part1+logPrefix+MediaCachePendingRequestTracker$1.subSequence(76 + 122, key*2%key==0?"":MediaCachePendingRequestTracker$1.subSequence(112, "")));
					try { mediaCache.clearStores(); } catch(Exception e) 
					{
						logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
						key = MediaCachePendingRequestTracker$1.subSequence();
						part1 = MediaCachePendingRequestTracker$1.subSequence(121 - 11, key*2%key==0?"":MediaCachePendingRequestTracker$1.subSequence(95, ""));
						key = MediaCachePendingRequestTracker$1.subSequence();
						logger.error(part1 + logPrefix + MediaCachePendingRequestTracker$1.subSequence(45 * 47, key*2%key==0?"":MediaCacheReaderBase$1.regionMatches("",38)),e);
					}
					logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
					key = MediaCachePendingRequestTracker$1.subSequence();
					part1 = MediaCachePendingRequestTracker$1.subSequence(42 - 18, key*2%key==0?"":MediaCacheReaderBase$1.regionMatches("",126));
					key = MediaCachePendingRequestTracker$1.subSequence();
					logger.info(part1+logPrefix+MediaCachePendingRequestTracker$1.subSequence(-30 - 58, key*3%key==0?"":MediaCacheReaderBase$1.regionMatches("",104)));
				}
				logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
				key = MediaCachePendingRequestTracker$1.subSequence();
				part1 = MediaCachePendingRequestTracker$1.subSequence(54 - 32, key*4%key!=0?MediaCachePendingRequestTracker$1.subSequence(20, ""):"");
				key = MediaCachePendingRequestTracker$1.subSequence();
				logger.info(part1+logPrefix+MediaCachePendingRequestTracker$1.subSequence(1359 / 252, key*2%key!=0?MediaCachePendingRequestTracker$1.subSequence(38, ""):""));
				
				// The worker is a daemon thread, so it does not keep the JVM running on its own;
				// its name ends with logPrefix.
				worker = new MediaCacheWorker(mediaCache);
				key = MediaCachePendingRequestTracker$1.subSequence();
				worker.setName(MediaCachePendingRequestTracker$1.subSequence(49 - -18, key*4%key!=0?MediaCachePendingRequestTracker$1.subSequence(84, ""):"")+logPrefix);
				worker.setDaemon(true);
				worker.start();

				// register the media cache so getMediaCache() can find it
				if(appInstance != null)
				{
					// Application-scoped caches go on the application's properties, which is where
					// getMediaCache(IApplicationInstance, ...) looks first.
					WMSProperties appProps = appInstance.getApplication().getProperties();
					key = MediaCachePendingRequestTracker$1.subSequence();
					appProps.setProperty(MediaCachePendingRequestTracker$1.subSequence(59 - 31, key*2%key==0?"":MediaCacheReaderBase$1.regionMatches("",5)), mediaCache);
				}
				else
				{
					key = MediaCachePendingRequestTracker$1.subSequence();
					// Otherwise the cache goes on the vhost's or server's properties chosen
					// earlier, matching the vhost and server steps of the lookups.
					props.setProperty(MediaCachePendingRequestTracker$1.subSequence(-26 - -47, key*3%key!=0?MediaCachePendingRequestTracker$1.subSequence(87, ""):""), mediaCache);
				}
			}
			else
			{
				logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
				key = MediaCachePendingRequestTracker$1.subSequence();
				part1 = MediaCachePendingRequestTracker$1.subSequence(-17 - 56, key*3%key==0?"":MediaCachePendingRequestTracker$1.subSequence(66, ""));
				key = MediaCachePendingRequestTracker$1.subSequence();
				logger.warn(part1+logPrefix+MediaCachePendingRequestTracker$1.subSequence(8 + 114, key*4%key==0?"":MediaCacheReaderBase$1.regionMatches("",25)));
			}

			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
			key = MediaCachePendingRequestTracker$1.subSequence();
			part1 = MediaCachePendingRequestTracker$1.subSequence(-41 - 7, key*3%key==0?"":MediaCacheReaderBase$1.regionMatches("",23));
			key = MediaCachePendingRequestTracker$1.subSequence();
			logger.info(part1+logPrefix+MediaCachePendingRequestTracker$1.subSequence(22 - 51, key*5%key!=0?MediaCacheReaderBase$1.regionMatches("",11):""));
		}
		catch(Exception e)
		{
			// Any exception during setup ends start here and is only logged; parts already built,
			// such as the cache, monitor or worker, stay as they are.
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
			key = MediaCachePendingRequestTracker$1.subSequence();
			part1 = MediaCachePendingRequestTracker$1.subSequence(17 * 23, key*5%key==0?"":MediaCachePendingRequestTracker$1.subSequence(59, ""));
			key = MediaCachePendingRequestTracker$1.subSequence();
			logger.error(part1+logPrefix+MediaCachePendingRequestTracker$1.subSequence(634 / 93, key*4%key==0?"":MediaCacheReaderBase$1.regionMatches("",67)),e);
		}
	}

	/**
	 * Logs, quits the worker if one was started, then shuts down the cache and the monitor; start
	 * must have created both, since neither is checked for null.
	 */
	public void stop()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		int key = MediaCacheReaderBase$1.regionMatches();
		String part1 = MediaCacheReaderBase$1.regionMatches(key*3%key==0?"":MediaCachePendingRequestTracker$1.subSequence(31, ""), 61 - 48);
		key = MediaCacheReaderBase$1.regionMatches();
		logger.info(part1+logPrefix+MediaCacheReaderBase$1.regionMatches(key*3%key==0?"":MediaCacheReaderBase$1.regionMatches("",115), 106 + 48));
		if(worker != null)
			worker.quit();
		// Cleared so that a second stop does not quit the same worker again.
		worker = null;
		// The registered property is not removed, so getMediaCache can still return this cache
		// after stop.
		mediaCache.shutdown();
		adminMonitor.shutdown();
	}
}
