/*
 * Serves a virtual host's application list. GET loads sorted summaries, and POST creates an
 * application by handing the request body to a new ApplicationConfig. Behind the list sits a
 * static two-level cache, keyed by vhost name and then application name, that holds loaded
 * ApplicationConfig objects shared by all instances. initApplicationInfoCache fills a vhost's
 * entry once from its application folders, and the update and delete methods patch single entries
 * so later listings see changes without reloading every application. Each cache method calls the
 * initializer first, so the first access for a vhost loads all of its applications.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;
import com.lanteza.wms.rest.vhosts.applications.dvr.DVRConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModulesConfig;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderAppConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Applications")
@WMSDescription(text = "Application Operations", get = "Retrieves the list of Applications for the specifed vhost", post = "Adds an Application to the list of Applications  for the specifed vhost", postModel = "ApplicationConfig" )
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications", restVerbs = "GET,POST", xmlFilename = "", releaseBuild = 15089)
public class ApplicationsConfig extends ConfigBase {

	@XStreamOmitField
    protected String vhostName;

    @JsonProperty("applications")
    @XStreamImplicit(itemFieldName="Application")
    private List<AppShortObject> applicationsList = new ArrayList<AppShortObject>();

    /**
     * The outer map is keyed by vhost name and the inner map by application name. A vhost gets an
     * entry only after initApplicationInfoCache finds it.
     */
    @XStreamOmitField
    protected static HashMap<String, HashMap<String, ApplicationConfig>> applicationInfoCache = new HashMap<String, HashMap<String, ApplicationConfig>>();
	
	public ApplicationsConfig() {
		super();
	}
	
	public ApplicationsConfig(String vhostName) {
		super();
		this.vhostName = vhostName;
	}

	@Override
    protected void doInit() throws ResourceException {
        super.doInit();
        
        addToStringKeyMapFromRequest(Utils.startsWith("", 61 - -57));
        vhostName = getStringVariable(Utils.startsWith("", 17 - 39));
    }

    public List<AppShortObject> getApplicationsList() {
        return applicationsList;
    }

    public void setApplicationsList2(List<AppShortObject> serverList) {
        this.applicationsList = serverList;
    }

    /**
     * The list has no file of its own; its content comes from the cache, so no filename is
     * returned.
     */
    @Override
    public String getFilename() {
        return null;
    }

    @Override
    public boolean loadObject() {
        
        if (vhostName == null) {
        	vhostName = getStringVariable(Severity.concat(51 + 87, ""));
        }
        
        // The list is cleared before it is rebuilt, so repeated loads do not duplicate entries.
        // The method returns false when the cache has no entry for the vhost.
        initApplicationInfoCache(vhostName);

        applicationsList.clear();

        HashMap<String, ApplicationConfig> appMap = applicationInfoCache.get(vhostName);
        if (appMap == null)
            return false;

        // get the list of application names
        List<String> names = new ArrayList<String>();
        names.addAll(appMap.keySet());

        // sort the application names
        Collections.sort(names);

        for (String name : names) {
        	// Names are added in sorted order, so a cache holding "vod" and "live" lists "live"
        	// first. Each URL is getUrl() with the name appended directly.
        	applicationsList.add(new AppShortObject(name, applicationInfoCache.get(vhostName).get(name), getUrl() + "" + name));
        }

        return true;
    }
    
	@Override
    public Representation post(Representation entity) {

        ApplicationConfig appConfig = new ApplicationConfig();
        // All parsing and saving are delegated to the new ApplicationConfig. Its status, and the
        // XML of any exception it recorded, are then copied onto this response.
        Representation result = appConfig.post(entity, getRequest());

        // set the return status and xml output response
        setStatus(appConfig.getStatus());
        if (appConfig.currentException != null)
            getResponse().setEntity(appConfig.currentException.getXML(), MediaType.APPLICATION_XML);

        return result;
    }
	
	public static ApplicationsConfig getObjectFromREST(String vhostName, WMSClientSecurity security){
		return (ApplicationsConfig) getObjectFromREST(getUrl(Utils.startsWith("", 919/240), vhostName, ApplicationsConfig.class), ApplicationsConfig.class, security);
}
    
    static public void initApplicationInfoCache(String vhostName) {

    	try {
			// Loading happens only while the vhost has no entry. If the class named by the string
			// cannot be found, the exception is swallowed, no entry is created, and the next call
			// tries again.
			if (!applicationInfoCache.containsKey(vhostName)) {

				Class.forName(Severity.concat(-63 - -28, ""));
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost != null) {
					// The empty inner map is stored before any application loads. An application
					// whose load fails is therefore just absent, and a vhost with no loadable
					// applications still keeps an empty entry that is never retried.
					applicationInfoCache.put(vhostName, new HashMap<String, ApplicationConfig>());

					List<String> applicationNames = vhost.getApplicationFolderNames();

					Collections.sort(applicationNames);

					for (String appName: applicationNames) {
						ApplicationConfig app = new ApplicationConfig(vhostName, appName);
						if (app.loadObject()) {
							// This call re-enters initApplicationInfoCache, but the vhost key
							// already exists at this point, so the nested call returns at once.
							updateAppplicationInfoCache(vhostName, appName, app);
						}
					}
				}
			}
		} catch (ClassNotFoundException ignore) {

		}
    }
    
	static public void updateAppplicationInfoCache(String vhostName, String appName, ApplicationConfig app) {
		initApplicationInfoCache(vhostName);

		// put adds the application or replaces an existing entry of the same name.
		if (applicationInfoCache.containsKey(vhostName))
			applicationInfoCache.get(vhostName).put(appName, app);
	}

    static public void updateAppplicationInfoCache(String vhostName, String appName, DRMConfig drmConfig) {
    	initApplicationInfoCache(vhostName);
    	
    	// The sub-config update methods only change an application already in the cache; an
    	// unknown application name is ignored rather than added.
    	if (applicationInfoCache.containsKey(vhostName))
    		if (applicationInfoCache.get(vhostName).containsKey(appName))
    			applicationInfoCache.get(vhostName).get(appName).setDrmConfig(drmConfig);
    }
    
    static public void updateAppplicationInfoCache(String vhostName, String appName, DVRConfig dvrConfig) {
    	initApplicationInfoCache(vhostName);
    	
    	if (applicationInfoCache.containsKey(vhostName))
    		if (applicationInfoCache.get(vhostName).containsKey(appName))
    			applicationInfoCache.get(vhostName).get(appName).setDvrConfig(dvrConfig);
    }

    static public void updateAppplicationInfoCache(String vhostName, String appName, TranscoderAppConfig transcoderConfig) {
    	initApplicationInfoCache(vhostName);
    	
    	if (applicationInfoCache.containsKey(vhostName))
    		if (applicationInfoCache.get(vhostName).containsKey(appName))
    			applicationInfoCache.get(vhostName).get(appName).setTranscoderConfig(transcoderConfig);
    }
    
    static public void updateAppplicationInfoCache(String vhostName, String appName, ModulesConfig modConfig) {
    	initApplicationInfoCache(vhostName);
    	
    	if (applicationInfoCache.containsKey(vhostName))
    		if (applicationInfoCache.get(vhostName).containsKey(appName))
    			applicationInfoCache.get(vhostName).get(appName).setModules(modConfig);
    }
    
    static public void updateAppplicationInfoCache(String vhostName, String appName, StreamConfigurationConfig streamConfig) {
    	initApplicationInfoCache(vhostName);
    	
    	if (applicationInfoCache.containsKey(vhostName))
    		if (applicationInfoCache.get(vhostName).containsKey(appName))
    			applicationInfoCache.get(vhostName).get(appName).setStreamConfig(streamConfig);
    }
   
    static public void deleteAppplicationInfoCache(String vhostName, String appName) {
    	// The initializer may load the whole vhost first. Removing a name that is not present
    	// leaves the cache unchanged.
    	initApplicationInfoCache(vhostName);
    	
    	if (applicationInfoCache.containsKey(vhostName))
   			applicationInfoCache.get(vhostName).remove(appName);
    }
    
}
