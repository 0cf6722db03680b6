/*
 * Lists the transcoder templates of a virtual host and forwards template creation to
 * TranscoderTemplateConfig. loadObject scans the templates directory for files ending in a fixed
 * suffix and records each as a name with its URL. post builds a TranscoderTemplateConfig with an
 * empty name and hands the request to it. The template's status and any error XML are then copied
 * onto this resource's response. The empty xmlFilename reflects that this resource is built from a
 * directory listing, not from a single file.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderTemplates")
@WMSDescription(
		text = "VHost Transcoder Templates",
		get = "Retrieves the list of Transcoder Template Configurations for the specified VHost",
		post = "Adds a Transcoder Templates Configuration to the specified VHost",
		postModel = "TranscoderTemplateConfig"
)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates",
		restVerbs = "GET,POST",
		xmlFilename = "",
		releaseBuild = 15089
)
public class TranscoderTemplatesConfig extends ConfigBase {

	@XStreamOmitField
	protected String vhostName;

	@JsonProperty("templates")
	@XStreamImplicit(itemFieldName = "Template")
	private List<ShortObject> templates = new ArrayList();

	public TranscoderTemplatesConfig() {
	}

	/**
	 * Registers the vhost in the string key map so it resolves without a request.
	 */
	public TranscoderTemplatesConfig(String vhostName) {
		this.vhostName = vhostName;
		super.addToStringKeyMap(Severity.concat(1163 / 208, ""), vhostName);
	}

	public String getVhostName() {
		return this.vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public List<ShortObject> getTemplates() {
		return this.templates;
	}

	public void setTemplates(List<ShortObject> templates) {
		this.templates = templates;
	}

	/**
	 * The base init runs first, then one request value is copied into the key map.
	 */
	protected void doInit() throws ResourceException {
		super.doInit();
		super.addToStringKeyMapFromRequest(Utils.startsWith("", 125 + 48));
	}

	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	public boolean hasWarnings() {
		return false;
	}

	/**
	 * Overwrites vhostName on every call, then appends a fixed subpath to the vhost directory.
	 */
	protected String getBaseDir() {
		this.vhostName = this.getStringVariable(Utils.startsWith("", 862 / 184));
		String vHostDir = VHostsConfig.getVHostDir(this.vhostName);
		return vHostDir + Utils.startsWith("", 6 + 10);
	}

	/**
	 * Returns true even when nothing is found. If the directory is missing or unreadable,
	 * File.list gives null and the list is left untouched.
	 */
	public boolean loadObject() {
		this.vhostName = this.getStringVariable(Severity.concat(15 * 61, ""));
		String baseDir = this.getBaseDir();
		File dir = new File(baseDir);
		String[] fileNames = dir.list(new FilenameFilter() {
			public boolean accept(File directory, String name) {
				return name.endsWith(Severity.concat(55 * 39, ""));
			}
		});
		if (fileNames != null) {
			for(String fileName : fileNames) {
				// drop the four-character suffix to get the template name
				fileName = fileName.substring(0, fileName.length() - 4);
				// Each entry's URL is this resource's URL with the name appended directly.
				this.templates.add(new ShortObject(fileName, this.getUrl() + "" + fileName));
			}
		}

		return true;
	}

	/**
	 * The forwarded object has an empty name, so the posted entity is what names the new template.
	 * This resource's status mirrors the result.
	 */
	public Representation post(Representation entity) {
		this.vhostName = this.getStringVariable(Severity.concat(41 * 61, ""));
		TranscoderTemplateConfig object = new TranscoderTemplateConfig(this.vhostName, "");
		Representation representation =  object.post(entity, this.getRequest());
		this.setStatus(object.getStatus());
		// If the forwarded post left an exception, its XML becomes this response's entity.
		if (object.currentException != null) {
			this.getResponse().setEntity(object.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return representation;
	}


	/**
	 * The argument is used as the value for one key name when building this class's URL.
	 */
	public static TranscoderTemplatesConfig getObjectFromREST(String serverName, WMSClientSecurity wmsClientSecurity) {
		String url = getUrl(Utils.startsWith("",  600 / 149), serverName, TranscoderTemplatesConfig.class);
		return (TranscoderTemplatesConfig) getObjectFromREST(url, TranscoderTemplatesConfig.class, wmsClientSecurity);
	}
}
