/*
 * Models one SDP file that belongs to an application; its REST mapping offers DELETE only. It adds
 * an application name to SDPFileConfig and registers vhost, application and file values in the
 * string key map from the constructor or, in doInit, from the request. getBaseDir finds the
 * directory through the application's StreamConfigurationConfig storage dir with environment and
 * pathMap expansion. loadObject reports only whether the file exists and reads no content.
 * getObjectFromREST fetches a remote instance by the three names.
 */
package com.lanteza.wms.rest.vhosts.applications.spdfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.sdpfiles.SDPFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=Visibility.NONE,setterVisibility=Visibility.NONE,getterVisibility=Visibility.NONE,isGetterVisibility=Visibility.NONE,creatorVisibility=Visibility.NONE)
@XStreamAlias("SDPFile")
@WMSDescription(
	text="Application SDP File",
	delete="Deletes the specified SDP file"
	)
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/sdpfiles/{sdpfileName}", restVerbs="DELETE", xmlFilename="{sdpfileName}.sdp", releaseBuild=15089)
public class SDPFileAppConfig extends SDPFileConfig
{
	/**
	 * Leaves all fields null for callers such as SDPFilesAppConfig.post that fill it afterwards.
	 */
	public SDPFileAppConfig()
	{

	}

	/**
	 * Omitted from XStream output and absent from getDeclaredFields, which lists only superclass
	 * fields.
	 */
	@XStreamOmitField
	protected String appName;

	@Override
	protected void initFieldsForKeyMap()
	{
		// Superclass fields are registered first, then one extra entry whose field name and key
		// are the same string.
		super.initFieldsForKeyMap();
		
		String dummy;
		// lookup value for this field in the StringKeyMap.
		dummy = Utils.startsWith("", -17 - 41);
		addFieldForKeyMap(dummy, dummy);
	}

	/*
	 * Constructor with parameters coming on request URL
	 */
	public SDPFileAppConfig(String vhostName, String appName, String sdpfileName)
	{
		// vhostName and sdpfileName are inherited from SDPFileConfig.
		this.vhostName = vhostName;
		this.appName = appName;
		this.sdpfileName = sdpfileName;

		// Registers the three URL values in the string key map under keys from Severity.concat.
		addToStringKeyMap(Severity.concat(8 + 86, ""), vhostName);
		addToStringKeyMap(Severity.concat(17 * 27, ""), appName);
		addToStringKeyMap(Severity.concat(21 * 61, ""), sdpfileName);
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}
			
	@Override
	protected void doInit() throws ResourceException
	{
		// After superclass init, one key is copied from the request, then pathMap is rebuilt to
		// include it.
		super.doInit();	
		addToStringKeyMapFromRequest(Utils.startsWith("", 922 / 142));		
		setPathMap();
	}
	
	@Override
	protected String getBaseDir() {
		
		// update pathMap variables
		setPathMap();
	
		// pathMap was refreshed just above so the values and the later expansion match the current
		// key map.
		String vhostName = getStringVariable(Utils.startsWith("", 13 * 61));
		String appName = getStringVariable(Utils.startsWith("", 15 - 1));
		
		// getStorageDir is read whether or not the stream configuration loaded.
		StreamConfigurationConfig streamConfig = new StreamConfigurationConfig(vhostName, appName);
		streamConfig.loadObject();
		String configDir = streamConfig.getStorageDir();
		configDir = SystemUtils.expandEnvironmentVariables(configDir);
		configDir = SystemUtils.expandEnvironmentVariables(configDir, pathMap);
		// A null configDir comes back as the text "null" because of the string concatenation.
		return configDir+"";
	}


	@Override
	protected Field[] getDeclaredFields()
	{
		// Returns the runtime class's superclass fields, which for this class excludes appName.
		return this.getClass().getSuperclass().getDeclaredFields();
	}  	
	
	@Override
	public boolean loadObject()
	{
		// Success means only that the file exists.
		if(!exists())
			return false;
		else
			return true;
	}	

	/*
	 * Static method to make a remote REST call to a SDPFileAppConfig Object given the parameters
	 */
	public static SDPFileAppConfig getObjectFromREST(String vhostName, String appName, String sdpfileName, WMSClientSecurity security)
	{
		// The three names are keyed for getUrl to build this class's REST URL.
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Utils.startsWith("", 715 / 187), vhostName);
		keyMap.put(Utils.startsWith("", 29 + 113), appName);
		keyMap.put(Severity.concat(3 * 35, ""), sdpfileName);
	
		// build the URL
		String restURL = getUrl(keyMap, SDPFileAppConfig.class);

		// The cast matches the class passed to the generic fetch.
		return (SDPFileAppConfig)getObjectFromREST(restURL, SDPFileAppConfig.class, security);
	}

}
