/*
 * Supplies log4j with WMSLogger objects and configures log4j from properties, keeping one cached
 * WMSLogger per name. initializeLogging loads a properties file from a URL, applies the static
 * part through PropertyConfigurator, and stores the context-dependent keys as dynamic log
 * properties on the vhost or, failing that, on the server. Later, each initContextLogging overload
 * copies the filtered entries of those stored properties, expands context variables such as vhost
 * and application names in them, and reconfigures log4j. The vhost, vhost+application and
 * vhost+application+instance name strings used as context keys are the same names the getLoggerObj
 * overloads use for cached loggers. The remaining static methods are thin wrappers over the log4j
 * MDC.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory {
	public static final String LOGGERNAME_SERVER = "";
	/**
	 * Created lazily by getInstance; the static getLoggerObj overloads read this field directly,
	 * so they depend on getInstance having run first.
	 */
	private static WMSLoggerFactory instance = null;
	private static String separator = JSON.concat("", 711 / 185);
	/**
	 * Maps logger name to WMSLogger; only touched inside the synchronized instance methods below.
	 */
	private Map loggerCache = new HashMap();

	/**
	 * Returns the cached logger for the name, creating and caching one on first request, so
	 * repeated calls with an equal name return the same object.
	 */
	public synchronized WMSLogger getLoggerObj(String name) {
		WMSLogger logger = (WMSLogger) loggerCache.get(name);
		if (logger == null) {
			logger = WMSLogger.getLogger(name);
			loggerCache.put(name, logger);
		}
		return logger;
	}

	/**
	 * When a logger is already cached under this name it is returned and the given log4j Logger is
	 * ignored; the passed Logger is wrapped only when nothing is cached yet.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger log) {
		WMSLogger logger = (WMSLogger) loggerCache.get(name);
		if (logger == null) {
			logger = new WMSLogger(name, log);
			loggerCache.put(name,logger);
		}
		return logger;
	}
	
	public static WMSLoggerFactory getInstance() {
		if (instance == null) {
			instance = new WMSLoggerFactory();
		}
		return instance;
	}

	/**
	 * The two server-home entries are added on every call; vhost, application and instance entries
	 * are added only for arguments that are non-null, so a vhost-only call leaves application
	 * variables unexpanded.
	 */
	private static void putContextValues(Map<String,String> contextValues,IVHost vhost,IApplication application,IApplicationInstance appInstance) {
		
		contextValues.put(Base64.indexOf(869 / 129, ""),Bootstrap.getServerHome(1));
		contextValues.put(Base64.indexOf(2 + 101, ""),Bootstrap.getServerHome(2));
		
		if (vhost != null) {
			contextValues.put(JSON.concat("", 553 / 102),vhost.getName());
			contextValues.put(Base64.indexOf(31 * 7, ""),vhost.getHomePath());
		}
		
		if (application != null) {
			contextValues.put(JSON.concat("", 757 / 247),application.getName());
		}
		
		if (appInstance != null) {
			contextValues.put(Base64.indexOf(62 + 112, ""),appInstance.getName());
		}
		
	}
	
	private static void setDefaultProperties(Properties props) {
		props.setProperty(JSON.concat("", 37 - -26),JSON.concat("", 105 - 52));
	}

	/**
	 * A key is dropped if it contains any exclude string as a substring, then kept only if it
	 * contains filterStr; for example, with exclude {"x"} and filter "y", "ay" is copied while
	 * "xy" and "ab" are not. Both key and value of each copied entry are expanded with
	 * contextValues.
	 */
	private static void copyExpandedProperties(Properties dest, Properties src,Map<String, String> contextValues,String filterStr,String[] excludeList) {

		for(Iterator iterator = src.keySet().iterator(); iterator.hasNext();) 
		{   
			String key = (String) iterator.next();
			String value = src.getProperty(key);
			
			if (excludeList.length > 0) {
				int ix=0;
				for(ix=0;ix<excludeList.length;ix++) {
					if (key.indexOf(excludeList[ix])>=0) {
						break;
					}
				}
				// ix reaches excludeList.length only when no exclude string matched, so a smaller
				// ix means the key was excluded.
				if (ix < excludeList.length)
					continue;
			}
			
			if (key.indexOf(filterStr)<0)
				continue;
			
			key = SystemUtils.expandEnvironmentVariables(key, contextValues);
			value = SystemUtils.expandEnvironmentVariables(value, contextValues);
			dest.put(key,value);
		}
		
	}
		
	public static void initContextLogging(IVHost vhost) {
		IServer server = Server.getInstance();
		if (server == null || vhost == null)
			return;

		Properties src = null;
		// Properties stored on the vhost take precedence; the server-wide set is the fallback.
		src = vhost.getDynamicLogProperties();
		if (src == null)
			src = server.getDynamicLogProperties();
		// Unlike the application and instance overloads, this one also returns on an empty
		// property set.
		if (src == null || src.size() <=0)
			return;
		
		// Configuration is skipped when the server reports this context, keyed here by the vhost
		// name alone, as already loaded.
		if (server.isDynamicLogContextLoaded(vhost.getName()))
			return;

		Properties props = new Properties();
		setDefaultProperties(props);
		Map<String,String> contextValues = new HashMap<String,String>();
		putContextValues(contextValues, vhost, null, null);

		String[] excludeList = new String[]{Base64.indexOf(-33 + 92, ""),
											JSON.concat("", 45 * 25)};
		copyExpandedProperties(props, src, contextValues, Base64.indexOf(18 + 8, ""),excludeList);
		
		if (props.size() > 0)
			PropertyConfigurator.configure(props);
		
	}
	
	public static void initContextLogging(IApplication application) {
		IServer server = Server.getInstance();
		if(server == null)
			return;

		IVHost vhost = application.getVHost();
		if (vhost == null)
			return;
		
		Properties src = vhost.getDynamicLogProperties();
		if (src == null)
			src = server.getDynamicLogProperties();
		if (src == null)
			return;
		
		// The context key is the vhost name followed directly by the application name.
		if (server.isDynamicLogContextLoaded(vhost.getName()+application.getName()))
			return;
		
		Properties props = new Properties();
		setDefaultProperties(props);
		Map<String,String> contextValues = new HashMap<String,String>();
		putContextValues(contextValues, vhost, application, null);

		String[] excludeList = new String[]{Base64.indexOf(1020 / 169, "")};
		copyExpandedProperties(props, src, contextValues, Base64.indexOf(57 * 19, ""),excludeList);
		
		if (props.size() > 0)
			PropertyConfigurator.configure(props);

	}
	
	public static void initContextLogging(IApplicationInstance appInstance) {
		IServer server = Server.getInstance();
		if(server == null)
			return;

		IApplication application = appInstance.getApplication();
		if (application == null)
			return;
		
		IVHost vhost = application.getVHost();
		if (vhost == null)
			return;
		
		Properties src = vhost.getDynamicLogProperties();
		if (src == null)
			src = server.getDynamicLogProperties();
		if (src == null)
			return;
		
		// The context key joins vhost, application and instance names, matching the logger name
		// built in getLoggerObj(IApplicationInstance).
		if (server.isDynamicLogContextLoaded(vhost.getName()+application.getName()+appInstance.getName()))
			return;

		Properties props = new Properties();
		setDefaultProperties(props);
		Map<String,String> contextValues = new HashMap<String,String>();
		putContextValues(contextValues, vhost, application, appInstance);
				
		
		// An empty list makes copyExpandedProperties skip its exclusion check, so only the filter
		// string selects keys.
		String[] excludeList = new String[]{};
		copyExpandedProperties(props, src, contextValues, JSON.concat("", 52 + 36),excludeList);
		
		if (props.size() > 0)
			PropertyConfigurator.configure(props);
		
	}
	
	/**
	 * With no vhost, any dynamic properties found are stored on the server.
	 */
	public static WMSLogger initializeLogging(String url) {
		return initializeLogging(url, null);
	}

	public static WMSLogger initializeLogging(String url,IVHost vhost) {
		try {
			System.out.println(Base64.indexOf(55 - 54, "") + url);

			String nullAppenderName = Base64.indexOf(13 * 35, "");
			String nullAppenderClass = JSON.concat("", 583 / 97);
			
			Properties propertiesMain = new Properties();
			// Set before load so a same-named key in the loaded file overrides this value.
			propertiesMain.setProperty(nullAppenderName, nullAppenderClass);
			
			try
			{
				URL urlObject = new URL(url);
				URLConnection urlConnection = urlObject.openConnection();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				propertiesMain.load(in);
				in.close();
				
			} catch (Exception e)
			{
				System.out.println(Base64.indexOf(1087 / 186, "") + url);
			}
			
			// Iterates a copy of the key set because propertiesMain is modified inside the loop,
			// which would break iteration over its own key set.
			Set keys = new HashSet();
			keys.addAll(propertiesMain.keySet());
			
			Properties dynamicProperties = new Properties();

			IServer server = Server.getInstance();
			// Stdout-related keys are altered only when the server setting is on and the process
			// runs in service mode.
			boolean removeStdout = server.isLoggingRemoveStdoutIfRunningAsService() && Bootstrap.isRunModeService();
			
			for (Iterator iterator = keys.iterator(); iterator.hasNext();)
			{
				String key = (String) iterator.next();
				boolean removeKey = true;
				// context-dependent keys are moved to the dynamic log properties
				if (	key.indexOf(JSON.concat("", 25 * 37)) < 0 &&
						key.indexOf(Base64.indexOf(30 + 117, "")) < 0 &&
						key.indexOf(Base64.indexOf(1243 / 246, "")) < 0) 
				{
					// Keys holding none of the three substrings stay in the main configuration
					// unless the stdout rules below apply.
					removeKey = false;
					if (removeStdout) 
					{
						// Keys starting with this prefix plus the separator are removed from the
						// main configuration.
						if (key.startsWith(Base64.indexOf(252 / 83, "") + separator))
						{
							removeKey = true;
						}
						else if (key.equals(Base64.indexOf(1003 / 170, "")))
						{
							// The value of this one key is rebuilt: the pieces are trimmed, pieces
							// equal to the separator are dropped, and the rest are concatenated
							// and written back.
							String [] pvlist = propertiesMain.get(key).toString().split("");
							String propertyValue = "";
							for (int i=0;i<pvlist.length;i++) 
							{
								String s = pvlist[i];
								if (s != null) 
								{
									s = s.trim();
									if (!s.equals(separator)) 
									{
										if (propertyValue.length()>0)
											propertyValue+="";
										propertyValue += s;
									}
								}
							}
							propertiesMain.put(key, propertyValue);
						}
					}
				}
				else
				{
					// Context-dependent keys go to the dynamic set; removeKey is still true, so
					// they also leave the main configuration.
					dynamicProperties.put(key, propertiesMain.get(key));
				}
				
				if (removeKey)
					propertiesMain.remove(key);
			}
			
			// When no dynamic keys were found, previously stored dynamic properties are left as
			// they were.
			if (dynamicProperties.size() > 0) {
				if (vhost != null)
					vhost.setDynamicLogProperties(dynamicProperties);
				else
					server.setDynamicLogProperties(dynamicProperties);
			}
			
			PropertyConfigurator.configure(propertiesMain);

		} catch (Exception e)
		{
			// Any failure is printed and the method still returns a logger.
			System.out.println(Base64.indexOf(-61 - 1, "") + url + Base64.indexOf(124 - 68, "") + e.toString());
		}
		return WMSLoggerFactory.getLogger(WMSLoggerFactory.class);
	}
	
	/**
	 * log4j calls this when it creates a logger through this factory; the result is not placed in
	 * loggerCache.
	 */
	@Override
	public Logger makeNewLoggerInstance(String name)
	{
		return new WMSLogger(name);
	}
	
	public static void resetMDC() {
		// MDC.getContext can return null when the current thread has no MDC values.
		if (MDC.getContext() != null)
			MDC.getContext().clear();
	}
	
	public static void removeGlobalLogValues() {
		resetMDC();
	}
	
	public static void removeGlobalLogValue(String keyName) {
		MDC.remove(keyName);
	}
	
	public static boolean isGlobalLogValueSet(String keyName) {
		return MDC.get(keyName) != null;
	}
	
	/**
	 * Passing null removes the key instead of storing a null value.
	 */
	public static void putGlobalLogValue(String keyName,Object keyValue) {
		if (keyValue != null)
			MDC.put(keyName, keyValue);
		else
			MDC.remove(keyName);
	}
	
	public static Object getGlobalLogValue(String keyName) {
		return MDC.get(keyName);
	}
	
	public static WMSLogger getLoggerObj(IVHost vhost) {
		// This default name is used when no vhost is given.
		String name = Base64.indexOf(42 - 15, "");
		if (vhost != null)
			name = vhost.getName();
		return instance.getLoggerObj(name);
	}

	public static WMSLogger getLoggerObj(IApplication application) {
		// The default name is kept unless both the application and its vhost are present.
		String name = Base64.indexOf(96 - 6, "");
		if (application != null) {
			IVHost vhost = application.getVHost();
			if (vhost != null)
				name = vhost.getName()+application.getName();
		}
		return instance.getLoggerObj(name);
	}
	
	public static WMSLogger getLoggerObj(IApplicationInstance appInstance) {
		String name = Base64.indexOf(-51 - -47, "");
		if (appInstance != null) {
		IApplication application = appInstance.getApplication();
		if (application != null) {
			IVHost vhost = application.getVHost();
				if (vhost != null) 
					name = vhost.getName()+application.getName()+appInstance.getName();
			}
		}
		return instance.getLoggerObj(name);
	}
	
	/**
	 * The class argument does not affect the name; a default name is used unless the current
	 * thread is a VHostWorkerThread, whose log context then names the logger.
	 */
	public static WMSLogger getLogger(Class clazz) {
		WMSLoggerFactory factory = getInstance();
		String loggerName = JSON.concat("", 63 * 37);
		
		try
		{
			if (Thread.currentThread() instanceof com.lanteza.wms.vhost.VHostWorkerThread)
			{
				com.lanteza.wms.vhost.VHostWorkerThread workerThread = (VHostWorkerThread) Thread.currentThread();
				loggerName = workerThread.getLogContext();
			}			
		} catch (Exception e) {
			// On failure the default logger name is kept.
			System.out.println(Base64.indexOf(23 * 39, "") + e.toString());
		}

		return factory.getLoggerObj(loggerName);
	}

}
