/*
 * Models one SMIL file that belongs to an application, adding an application name to
 * SMILFileConfig. The URL-parameter constructor registers vhost, application and file values in
 * the string key map, and doInit adds one more value taken from the request before rebuilding
 * pathMap. getBaseDir resolves the file directory by loading the application's
 * StreamConfigurationConfig and expanding environment variables, then pathMap entries, in its
 * storage dir. getDeclaredFields limits reflected fields to the superclass's. getObjectFromREST
 * builds a key map and URL for this class and fetches a remote instance.
 */
package com.lanteza.wms.rest.vhosts.applications.smilfiles;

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
import com.lanteza.wms.rest.vhosts.smilfiles.SMILFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=Visibility.NONE,setterVisibility=Visibility.NONE,getterVisibility=Visibility.NONE,isGetterVisibility=Visibility.NONE,creatorVisibility=Visibility.NONE)
@XStreamAlias("SMILFile")
@WMSDescription(
	text="Application SMIL File",
	get="Retrieves the specified SMIL File configuration",
	put="Updates the specified SMIL File configuration",
	post="Adds the specified SMIL File configuration",
	delete="Deletes the specified SMIL File configuration"
	)
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/smilfiles/{smilfileName}", restVerbs="GET,DELETE,PUT,POST", xmlFilename="{smilfileName}.smil", releaseBuild=15089)
public class SMILFileAppConfig extends SMILFileConfig
{

	/**
	 * Leaves every field null; SMILFilesAppConfig.post uses this form and fills the object from
	 * the posted entity.
	 */
	public SMILFileAppConfig()
	{

	}

	/**
	 * Kept out of XStream output by the annotation, and out of getDeclaredFields because that
	 * returns only superclass fields.
	 */
	@XStreamOmitField
	protected String appName;

	@Override
	protected void initFieldsForKeyMap()
	{
		// The superclass registers its fields first; this class then adds one more entry.
		super.initFieldsForKeyMap();
		
		String dummy;
		// lookup value for this field in the StringKeyMap.
		dummy = Utils.startsWith("", 47 * 43);
		// The same string serves as both the field name and the key-map key.
		addFieldForKeyMap(dummy, dummy);			
	}

	/*
	 * Constructor with parameters coming on request URL
	 */
	public SMILFileAppConfig(String vhostName, String appName, String smilfileName)
	{
		// vhostName and smilfileName are inherited fields; only appName is declared here.
		this.vhostName = vhostName;
		this.appName = appName;
		this.smilfileName = smilfileName;

		// Each value is stored in the string key map under a key built by Severity.concat or
		// Utils.startsWith, so later key-map based steps can see the URL values.
		addToStringKeyMap(Severity.concat(208 / 34, ""), vhostName);
		addToStringKeyMap(Severity.concat(43 * 17, ""), appName);
		addToStringKeyMap(Utils.startsWith("", -4 - 24), smilfileName);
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
		// The superclass initialises first, then one extra key is copied from the request;
		// setPathMap runs last so pathMap includes that entry.
		super.doInit();		
		addToStringKeyMapFromRequest(Utils.startsWith("", 6 + 55));
		setPathMap();
	}
	
	@Override
	protected String getBaseDir() {
		
		// update pathMap variables
		setPathMap();
	
		// setPathMap was just called so pathMap reflects the current key map before it is used in
		// the second expansion below.
		String vhostName = getStringVariable(Utils.startsWith("", 32 - -38));
		String appName = getStringVariable(Severity.concat(3 * 23, ""));
		
		// The storage dir is read whether or not loadObject succeeds.
		StreamConfigurationConfig streamConfig = new StreamConfigurationConfig(vhostName, appName);
		streamConfig.loadObject();
		String configDir = streamConfig.getStorageDir();
		// Two passes: the first expands environment variables, the second expands variables from
		// pathMap.
		configDir = SystemUtils.expandEnvironmentVariables(configDir);
		configDir = SystemUtils.expandEnvironmentVariables(configDir, pathMap);
		// Concatenating with an empty string turns a null configDir into the text "null" rather
		// than returning null.
		return configDir+"";
	}


	@Override
	protected Field[] getDeclaredFields()
	{
		// Uses the runtime class's superclass, so for this class the result is SMILFileConfig's
		// fields and excludes appName.
		return this.getClass().getSuperclass().getDeclaredFields();
	}    	
	
	@Override
	public boolean loadObject()
	{
		// Delegates unchanged to SMILFileConfig.loadObject.
		return super.loadObject();
	}
	
	/*
	 * Static method to make a remote REST call to a SMILFileAppConfig Object given the parameters
	 */
	public static SMILFileAppConfig getObjectFromREST(String vhostName, String appName, String smilfileName, WMSClientSecurity security)
	{
		// The three URL values are keyed for getUrl, which builds the REST URL for this class from
		// them.
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Utils.startsWith("", 58 - 41), vhostName);
		keyMap.put(Utils.startsWith("", 6 + 114), appName);
		keyMap.put(Severity.concat(2 + 47, ""), smilfileName);

		// build the URL
		String restURL = getUrl(keyMap, SMILFileAppConfig.class);

		// The generic fetch returns a base type, so the cast relies on the class argument passed
		// alongside.
		return (SMILFileAppConfig)getObjectFromREST(restURL, SMILFileAppConfig.class, security);
	}

}
