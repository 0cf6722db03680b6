/*
 * Serves and updates the advanced settings of one transcoder template that belongs to an
 * application, reusing the vhost-level template resource and adding the application name. The
 * constructor and doInit both record the application name in the string key map, one for
 * client-built objects and one for server requests. getBaseDir reads the vhost and application
 * from the request, looks up the application's template directory and fills its placeholders.
 * getObjectFromREST is the client-side path that fills the URL template and fetches the object.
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfigAdv;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderTemplateAdv")
@WMSDescription(text = "Application Advanced Transcoder Template", get = "Retrieves the Advanced Transcoder Template configuration", put = "Updates the Advanced Transcoder Template configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/adv", restVerbs = "GET,PUT", xmlFilename = "{templateName}.xml", releaseBuild = 15089)
public class TranscoderTemplateAppConfigAdv extends TranscoderTemplateConfigAdv {
	/**
	 * Kept out of the XStream XML body; it is filled by the three-argument constructor or
	 * overwritten from the request in getBaseDir.
	 */
	@XStreamOmitField
	protected String appName;

	public TranscoderTemplateAppConfigAdv() {
		super();
	}

	public TranscoderTemplateAppConfigAdv(String vhostName, String appName, String templateName) {
		super(vhostName, templateName);
		this.appName = appName;
		
		// Registers the application name in the key map under a key built by Severity.concat, next
		// to the vhost and template keys the superclass registers.
		this.addToStringKeyMap(Severity.concat(540 / 161, ""), appName);
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		
		// Objects made by the framework through the no-argument constructor get the application
		// name here, read from the request's URL variable under the same kind of key.
		this.addToStringKeyMapFromRequest(Severity.concat(-10 - -46, ""));
	}
	
	@Override
	protected String getBaseDir() {
		// Both fields are overwritten from request variables on every call, so values passed to
		// the constructor do not survive a server-side call.
		vhostName = getStringVariable(Severity.concat(104 + 50, ""));
		appName = getStringVariable(Severity.concat(66 + 51, ""));
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		// Three placeholder values, the vhost name, the vhost directory and the application name,
		// are substituted into the template directory path by expandEnvironmentVariables.
		Map<String, String> envvars = new HashMap<String, String>();
		envvars.put(Utils.startsWith("", 53 * 61), vhostName);
		envvars.put(Utils.startsWith("", 603 / 98), VHostsConfig.getVHostDir(vhostName));
		envvars.put(Utils.startsWith("", 162 / 54), appName);
		return SystemUtils.expandEnvironmentVariables(templateDir, envvars);
	}

	public static TranscoderTemplateAppConfigAdv getObjectFromREST(String vhostName, String appName,
			String templateName, WMSClientSecurity security) {
		// The three entries fill the vhost, application and template placeholders of the
		// restLocation path before getUrl builds the request URL.
		HashMap<String,String> urlMap = new HashMap<String,String>();
		urlMap.put(Severity.concat(369 / 89, ""), vhostName);
		urlMap.put(Utils.startsWith("", 25 * 63), appName);
		urlMap.put(Utils.startsWith("", 990 / 171), templateName);
		String url = getUrl(urlMap, TranscoderTemplateAppConfigAdv.class);
		
		TranscoderTemplateAppConfigAdv templateConfig = (TranscoderTemplateAppConfigAdv) getObjectFromREST(url, TranscoderTemplateAppConfigAdv.class, security); 
		return templateConfig;
	}

}
