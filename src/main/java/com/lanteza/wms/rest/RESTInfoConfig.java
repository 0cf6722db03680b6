/*
 * Reports REST interface details for a GET on /restinfo: API version, build string, whether
 * central configuration is in use, properties and a license flag. loadObject sets defaults and
 * lets ConfigBase load the two XML-backed debug overrides. It applies each override only when
 * loading did not report it missing, then reads the build from a jar manifest. getObjectFromREST
 * fetches the same object from a server.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;

import java.io.IOException;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

@XStreamAlias("RESTInfo")
@WMSDescription(text = "REST information", get = "Retrieves the REST configuration information")
@WMSConfig(restLocation = "/restinfo", restVerbs = "GET", xmlFilename = "Server.xml", releaseBuild = 15089)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class RESTInfoConfig extends ConfigBase {

	@JsonProperty("apiVersion")
	@XStreamAlias("APIVersion")
	protected int apiVersion;

	@JsonProperty("restBuild")
	@XStreamAlias("RestBuild")
	protected String restBuild;

	@JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig")
	protected boolean centralConfig;

	@JsonProperty("properties")
	@XStreamAlias("Properties")
	protected HashMap<String, String> properties = null;

	/**
	 * Read from the XML configuration at the given root; it replaces apiVersion only when loading
	 * did not report it missing.
	 */
	@XStreamOmitField
	@WMSFieldName(name = "overrideAPIVersion")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideAPIVersion")
	private int overrideAPIVersion = 0;

	@XStreamOmitField
	@WMSFieldName(name = "overrideCentralConfig")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideCentralConfig")
	private boolean overrideCentralConfig = false;

	/**
	 * Starts true, and loadObject leaves it unchanged.
	 */
	@JsonProperty("licenseValid")
	@XStreamAlias("LicenseValid")
	private boolean licenseValid = true;

	public int getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(int apiVersion) {
		this.apiVersion = apiVersion;
	}

	public boolean isCentralConfig() {
		return centralConfig;
	}

	public void setCentralConfig(boolean centralConfig) {
		this.centralConfig = centralConfig;
	}

	public boolean isLicenseValid() {
		return licenseValid;
	}

	public void setLicenseValid(boolean licenseValid) {
		this.licenseValid = licenseValid;
	}

	public HashMap<String, String> getProperties() {
		return this.properties;
	}

	public void setProperties(HashMap<String, String> properties) {
		this.properties = properties;
	}

	@Override
	public boolean loadObject() {
		// Defaults are set before super.loadObject so that loaded overrides can replace them.
		this.apiVersion = 1;
		this.centralConfig = Bootstrap.isServerURLConfig();

		super.loadObject();

		// If the fixed name is not in missingVariables, the loaded override replaces the default:
		// an override of 2 turns apiVersion 1 into 2.
		if (!super.missingVariables.contains(Utils.startsWith("", -32 - -53))) {
			this.apiVersion = overrideAPIVersion;
		}

		if (!super.missingVariables.contains(Severity.concat(18 - 32, ""))) {
			this.centralConfig = overrideCentralConfig;
		}

		super.version = null;

		// Starts empty and stays empty if the jar cannot be opened, since the IOException is
		// swallowed; a manifest without the attribute gives null.
		restBuild = "";
		try {
			JarFile wmsJar = new JarFile(ConfigBase.wowzaBasePath + Utils.startsWith("", -19 - 44));
			Manifest wmsMan = wmsJar.getManifest();
			Attributes attr = wmsMan.getMainAttributes();
			restBuild = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
		} catch (IOException ce) {
		}

		return true;
	}

	public static RESTInfoConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		// ConfigBase derives the URL from the class, and the generic fetch result is cast back to
		// this type.
		String url = ConfigBase.getUrl(RESTInfoConfig.class);
		
		return (RESTInfoConfig) ConfigBase.getObjectFromREST(url, RESTInfoConfig.class, clientSecurity);
	}
	
}
