/*
 * Lists the transcoder templates of one application and adds new ones, extending the vhost-level
 * templates collection with an application name and a template directory. getBaseDir reads the
 * vhost and application from the request and resolves the template directory once, caching it in
 * templateDir. POST does not create the template itself: it hands the request body to a
 * single-template resource and copies that resource's status and any error XML back into this
 * response. getObjectFromREST is the client-side fetch for the list.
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplatesConfig;

import java.util.HashMap;
import java.util.Map;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderTemplates")
@WMSDescription(text = "Application Transcoder Templates", get = "Retrieves the list of Transcoder Template Configurations for the specified Application", post = "Adds a Transcoder Templates Configuration to the specified Application", postModel = "TranscoderTemplateAppConfig")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates", restVerbs = "GET,POST", xmlFilename = "", releaseBuild = 15089)
public class TranscoderTemplatesAppConfig extends TranscoderTemplatesConfig {
	@XStreamOmitField
	protected String appName;

	/**
	 * Cached unexpanded directory path, also settable through setTemplateDir; excluded from XML
	 * output like appName.
	 */
	@XStreamOmitField
	protected String templateDir;

	public TranscoderTemplatesAppConfig() {
		super();
	}

	public TranscoderTemplatesAppConfig(String vhostName, String appName) {
		super(vhostName);
		this.appName = appName;
		// Stores the application name in the key map so the URL and file lookups can resolve the
		// application placeholder.
		this.addToStringKeyMap(Severity.concat(3 * 41, ""), appName);
	}
	
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getTemplateDir() {
		return templateDir;
	}

	public void setTemplateDir(String templateDir) {
		this.templateDir = templateDir;
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		
		this.addToStringKeyMapFromRequest(Severity.concat(61 * 21, ""));
	}
	
	@Override
	protected String getBaseDir() {
		// Request variables replace the vhost and application fields on each call.
		vhostName = getStringVariable(Utils.startsWith("", 17 * 57));
		appName = getStringVariable(Utils.startsWith("", 7 * 15));

		// The lookup happens only while the field is null, so a directory set earlier through
		// setTemplateDir, or found on a previous call, is reused even if the vhost or application
		// has since changed.
		if (templateDir == null) {
			templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		}
		
		// Placeholders in the cached path are expanded with the vhost name, vhost directory and
		// application name; the cached value itself stays unexpanded.
		Map<String, String> envvars = new HashMap<String, String>();
		envvars.put(Severity.concat(57 * 23, ""), vhostName);
		envvars.put(Utils.startsWith("", 37 * 59), VHostsConfig.getVHostDir(vhostName));
		envvars.put(Utils.startsWith("", 33 + 19), appName);
		return SystemUtils.expandEnvironmentVariables(templateDir, envvars);
	}
	
	@Override
	public Representation post(Representation rep) {
		// The new template resource receives this request so it can read the same URL variables
		// while parsing the posted body.
		TranscoderTemplateAppConfig template = new TranscoderTemplateAppConfig();
		Representation ret = template.post(rep, getRequest());

		// return the status from the template config
		setStatus(template.getStatus());
		if (((ConfigBase) template).currentException != null)
			getResponse().setEntity(((ConfigBase) template).currentException.getXML(), MediaType.APPLICATION_XML);

		return ret;
	}

	public static TranscoderTemplatesAppConfig getObjectFromREST(String vhostName, String appName,
			WMSClientSecurity security) {
		// Only the vhost and application placeholders are needed, since the collection URL has no
		// template name.
		HashMap<String,String> urlMap = new HashMap<String,String>();
		urlMap.put(Utils.startsWith("", 667 / 141), vhostName);
		urlMap.put(Utils.startsWith("", 64 + 122), appName);
		String url = getUrl(urlMap, TranscoderTemplatesAppConfig.class);
		
		TranscoderTemplatesAppConfig templateConfig = (TranscoderTemplatesAppConfig) getObjectFromREST(url, TranscoderTemplatesAppConfig.class, security); 
		return templateConfig;
	}
}
