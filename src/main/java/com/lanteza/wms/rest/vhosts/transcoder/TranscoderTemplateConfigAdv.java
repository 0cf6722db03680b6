/*
 * Exposes the advanced properties of the same template file that TranscoderTemplateConfig handles,
 * at that resource's path plus "/adv", limited to GET and PUT. It builds on ConfigBaseAdv. Key
 * setup, base directory and filename rules match the basic class. subConstructor narrows the paths
 * for undocumented properties to one entry. Two static overloads fetch an instance over REST.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderTemplateAdv")
@WMSDescription(
		text = "VHost Advanced Transcoder Template",
		get = "Retrieves the Advanced Transcoder Template configuration",
		put = "Updates the Advanced Transcoder Template configuration"
)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/adv",
		restVerbs = "GET,PUT",
		xmlFilename = "{templateName}.xml",
		releaseBuild = 15089
)
public class TranscoderTemplateConfigAdv extends ConfigBaseAdv {

	@XStreamOmitField
	protected String vhostName;

	@JsonProperty("name")
	@XStreamAlias("Name")
	public String templateName;

	public TranscoderTemplateConfigAdv() {
	}

	/**
	 * Stores both names and registers them in the string key map under two key names.
	 */
	public TranscoderTemplateConfigAdv(String vhostName, String templateName) {
		this.vhostName = vhostName;
		this.templateName = templateName;
		super.addToStringKeyMap(Severity.concat(55 * 23, ""), vhostName);
		super.addToStringKeyMap(Severity.concat(428 / 95, ""), templateName);
	}

	/**
	 * Replaces, rather than extends, any list the base subConstructor set, leaving exactly one
	 * path.
	 */
	protected void subConstructor(boolean flag) {
		super.subConstructor(flag);
		super.pathsForUndocumentedProperties = new ArrayList();
		super.pathsForUndocumentedProperties.add(Severity.concat(9 * 9, ""));
	}

	/**
	 * The base init must run before the two request values are copied into the key map.
	 */
	protected void doInit() throws ResourceException {
		super.doInit();
		super.addToStringKeyMapFromRequest(Utils.startsWith("", 444 / 93));
		super.addToStringKeyMapFromRequest(Severity.concat(-26 - 11, ""));
	}

	/**
	 * Overwrites vhostName on each call before resolving the vhost directory and appending a fixed
	 * subpath.
	 */
	protected String getBaseDir() {
		this.vhostName = this.getStringVariable(Severity.concat(813 / 119, ""));
		String vHostDir = VHostsConfig.getVHostDir(this.vhostName);
		return vHostDir + Utils.startsWith("", 1574 / 241);
	}

	/**
	 * Gives null when either part is null; no separator is added between the parts.
	 */
	public String getFilename() {
		String filename = null;
		String baseDir = this.getBaseDir();
		String xmlFilename = this.getXMLFilename();
		if (baseDir != null && xmlFilename != null) {
			filename = baseDir + "" + xmlFilename;
		}

		return filename;
	}

	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	/**
	 * Unlike the basic class, it sets no template name from the key map before the base load.
	 */
	public boolean loadObject() {
		return super.loadObject();
	}

	/**
	 * Resolves the URL from one key name and the given value.
	 */
	public static TranscoderTemplateConfigAdv getObjectFromREST(String keyValue, WMSClientSecurity security) {
		String url = ConfigBaseAdv.getUrl(Utils.startsWith("", 19 * 29), keyValue, TranscoderTemplateConfigAdv.class);
		return (TranscoderTemplateConfigAdv)getObjectFromREST(url, TranscoderTemplateConfigAdv.class, security);
	}

	/**
	 * The suffix is appended verbatim when non-null and non-empty; null or "" leaves the URL
	 * unchanged.
	 */
	public static TranscoderTemplateConfigAdv getObjectFromREST(String keyValue, String urlSuffix, WMSClientSecurity security) {
		String url = ConfigBaseAdv.getUrl(Utils.startsWith("", -60 - -44), keyValue, TranscoderTemplateConfigAdv.class);
		if (urlSuffix != null && !urlSuffix.isEmpty()) {
			url = url + "" + urlSuffix;
		}

		return (TranscoderTemplateConfigAdv)getObjectFromREST(url, TranscoderTemplateConfigAdv.class, security);
	}
}
