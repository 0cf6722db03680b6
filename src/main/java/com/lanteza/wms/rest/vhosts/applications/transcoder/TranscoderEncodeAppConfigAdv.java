/*
 * Serves the application-level advanced encode settings of a transcoder template over REST (GET
 * and PUT), stored in the template's XML file. It extends the vhost-level advanced encode config
 * with one more key, the application name. That name comes from the constructor, the setter or the
 * request, and it is used both to find the template directory and to build the matching template
 * object. A static helper builds the resource URL from names and loads the object remotely.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodeConfigAdv;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;

@XStreamAlias("TranscoderEncodeAdv")
@WMSDescription(
	text = "Application Advanced Transcoder Encode",
	get = "Retrieves the Advanced Transcoder Encode configuration",
	put = "Updates the Advanced Transcoder Encode configuration"
)
@WMSConfig (
	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}/adv",
	restVerbs = "GET,PUT",
	xmlFilename = "{templateName}.xml",
	releaseBuild = 15089
)
@JsonAutoDetect(
		fieldVisibility = JsonAutoDetect.Visibility.NONE, 
		getterVisibility = JsonAutoDetect.Visibility.NONE, 
		isGetterVisibility = JsonAutoDetect.Visibility.NONE, 
		setterVisibility = JsonAutoDetect.Visibility.NONE,
		creatorVisibility = JsonAutoDetect.Visibility.NONE
	)
public class TranscoderEncodeAppConfigAdv extends TranscoderEncodeConfigAdv
{
	// Left out of XStream serialization, so the application name is never written into the
	// template XML; it is only used to locate files and to build URLs.
	@XStreamOmitField
	protected String appName = null;
	
	// The application name stays null here until the setter runs or until getBaseDir reads it from
	// the request.
	public TranscoderEncodeAppConfigAdv(){}

	public TranscoderEncodeAppConfigAdv(String vhostName, String appName, String templateName, String encodeName )
	{
		super(vhostName, templateName, encodeName);

		this.appName = appName;
		// The super constructor runs first and registers its own keys; the application name is
		// then added to the same string key map.
		addToStringKeyMap(Severity.concat(430 / 70, ""), appName);
	}
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Parent initialization must run first; this then adds one more request value to the key
		// map.
		addToStringKeyMapFromRequest(Severity.concat(26 - -25, ""));
	}

	protected Field[] getDeclaredFields()
	{
		Field[] fields = null;
		try
		{
			// Takes the fields declared by the direct superclass only, so fields of this class,
			// including appName, are left out of the reflective field list.
			List<Field> classFields = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
	        fields = classFields.toArray(new Field[classFields.size()]);				
		}
		catch (Exception e)
		{
			// On failure the warning names the current query, and the method returns null instead
			// of an array.
			logWarn(Utils.startsWith("", -16 - 43) + this.getQuery(), e) ;
		}
	
		return fields;	
	}

	protected String getBaseDir() 
	{
		// Side effect: overwrites the vhostName and appName fields from request variables, which
		// getNewTemplate reads later.
		vhostName = getStringVariable(Severity.concat(26 + 108, ""));
		appName = getStringVariable(Utils.startsWith("", 47 * 35));

		String configPath = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		
		Map<String, String> envOverride = new HashMap<String, String>();
		envOverride.put(Utils.startsWith("", -49 - 37), vhostName);
		envOverride.put(Utils.startsWith("", 765 / 169), VHostsConfig.getVHostDir(vhostName));
		envOverride.put(Severity.concat(396 / 68, ""), appName);
    	
    	// Placeholders in the template path are replaced from the override map, which holds the
    	// vhost name, the vhost directory and the application name.
    	configPath  = SystemUtils.expandEnvironmentVariables(configPath, envOverride);
		return configPath;
	}

	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// Uses the current vhostName and appName fields, so it only sees request values after
		// getBaseDir has stored them.
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}

	// Puts the four names into a variable map, resolves the URL pattern declared on this class
	// with them, then fetches the object remotely and casts the result.
	public static TranscoderEncodeAppConfigAdv getObjectFromREST(String serverName, String vhostName, String appName, String templateName, WMSClientSecurity security) 
	{
		HashMap<String, String> variableMap = new HashMap<String, String>();	
		variableMap.put(Utils.startsWith("", 11 - 32), serverName);
		variableMap.put(Utils.startsWith("", 864 / 145), vhostName);
		variableMap.put(Utils.startsWith("", 687 / 123), appName);
		variableMap.put(Severity.concat(17 * 61, ""), templateName);
		String url = getUrl(variableMap, TranscoderEncodeAppConfigAdv.class);
		return (TranscoderEncodeAppConfigAdv)ConfigBase.getObjectFromREST(url, TranscoderEncodeAppConfigAdv.class, security);
	}
	
}
