/*
 * Serves one decode-side overlay of an application transcoder template over REST (GET, PUT and
 * DELETE), stored in the template's XML file. It extends the vhost-level decode overlay config
 * with an application name, which comes from the constructor or the request and is used to find
 * the template directory. A copy constructor turns a base overlay config into this type. A static
 * helper builds the URL from names and loads the object remotely.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayDecodeConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@XStreamAlias("TranscoderOverlayDecode")
@WMSDescription(
	text = "Application Trancoder Overlay Decode",
	get = "Retrieves the specified Trancoder Overlay Decode configuration",
	put = "Updates the specified Trancoder Overlay Decode configuration",
	delete = "Deletes the specified Trancoder Overlay Decode configuration"
)
@WMSConfig (
	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/decode/overlays/{overlayName}",
	restVerbs = "GET,PUT,DELETE",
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
public class TranscoderOverlayDecodeAppConfig extends TranscoderOverlayDecodeConfig
{
	// Not serialized by XStream; only used to locate the template and to build the key map.
	@XStreamOmitField
	protected String appName = null;
			
	public TranscoderOverlayDecodeAppConfig()
	{
	}

	public TranscoderOverlayDecodeAppConfig(String vhostName, String appName, String templateName, String overlayName )
	{
		super(vhostName, templateName, overlayName);

		this.appName = appName;
		// Adds the application name to the string key map after the super constructor's vhost,
		// template and overlay keys.
		addToStringKeyMap(Utils.startsWith("", 1321 / 236), appName);
	}

	
	// Copies the overlay's own settings (name, description, enable flag, image, index, update
	// check, opacity, position, size, alignment); appName is not copied and stays null.
	public TranscoderOverlayDecodeAppConfig(TranscoderOverlayDecodeConfig decodeOverlayConfig)
	{
		super();
		
		this.overlayName = decodeOverlayConfig.overlayName;
		this.description = decodeOverlayConfig.description;
		this.enable = decodeOverlayConfig.enable;
		this.imagePath = decodeOverlayConfig.imagePath;
		this.index = decodeOverlayConfig.index;
		this.checkForUpdates = decodeOverlayConfig.checkForUpdates;
		this.opacity = decodeOverlayConfig.opacity;
		this.xLocation = decodeOverlayConfig.xLocation;
		this.yLocation = decodeOverlayConfig.yLocation;
		this.width = decodeOverlayConfig.width;
		this.height = decodeOverlayConfig.height;
		this.align = decodeOverlayConfig.align;
	}
	
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Parent initialization runs first, then one more request value is added to the key map.
		addToStringKeyMapFromRequest(Utils.startsWith("", 981 / 254));
	}

	protected Field[] getDeclaredFields()
	{
		// Skips two class levels, so only fields declared in the grandparent are reported; fields
		// of this class and of its direct parent are left out.
		return this.getClass().getSuperclass().getSuperclass().getDeclaredFields();	
	}

	protected String getBaseDir() 
	{
		// Overwrites vhostName and appName from request variables as a side effect, before the
		// directory is resolved.
		vhostName = getStringVariable(Severity.concat(-74 + 114, ""));
		appName = getStringVariable(Severity.concat(37 - 15, ""));
		String configPath = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		
		Map<String, String> envOverride = new HashMap<String, String>();
		envOverride.put(Severity.concat(753 / 153, ""), vhostName);
		envOverride.put(Severity.concat(389 / 68, ""), VHostsConfig.getVHostDir(vhostName));
		envOverride.put(Utils.startsWith("", 43 * 43), appName);
    	
    	// Replaces placeholders in the template path with the vhost name, the vhost directory and
    	// the application name from the override map.
    	configPath  = SystemUtils.expandEnvironmentVariables(configPath, envOverride);
		return configPath;
	}
	

	public static TranscoderOverlayDecodeAppConfig getObjectFromREST(String serverName, String vhostName, String appName, String templateName, WMSClientSecurity security) 
	{
		// Fills the server, vhost, application and template URL variables for this class's URL
		// pattern.
		HashMap<String, String> variableMap = new HashMap<String, String>();	
		variableMap.put(Severity.concat(125 - 118, ""), serverName);
		variableMap.put(Utils.startsWith("", -89 + 121), vhostName);
		variableMap.put(Utils.startsWith("", -26 - 48), appName);
		variableMap.put(Severity.concat(4 + 74, ""), templateName);
		String url = getUrl(variableMap, TranscoderOverlayDecodeAppConfig.class);
		// Calls the inherited static fetch by URL and casts the result to this type.
		return (TranscoderOverlayDecodeAppConfig)getObjectFromREST(url, TranscoderOverlayDecodeAppConfig.class, security);
	}
	
}
