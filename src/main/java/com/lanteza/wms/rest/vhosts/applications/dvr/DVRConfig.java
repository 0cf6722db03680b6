/*
 * Holds one application's basic DVR settings and maps them between a REST resource and
 * Application.xml. Most fields are bound to an XML property or to XPath element text by their
 * annotations, while licenseType and inUse are filled from the thread's ServerStatusConfig each
 * time an XML node is loaded. Jackson reads only fields marked @JsonProperty, because every
 * auto-detect visibility is NONE. loadXMLNode fills the license fields before handing the node to
 * the superclass. saveObject resolves the vhost and app names, refreshes the application info
 * cache with this object and then saves. getObjectFromREST fetches a copy from a server using a
 * URL built from the vhost and app names.
 */
package com.lanteza.wms.rest.vhosts.applications.dvr;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.ServerStatusConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

/**
 * This class is used to configure DVR to be enabled or disabled on a particular application.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("DVR")
@WMSDescription
(
    text="Application DVR", 
    get="Retrieves the DVR configuration for the specified Application",
    put="Updates the DVR configuration for the specified Application"
)
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/dvr", restVerbs = "GET,PUT", xmlFilename = "Application.xml", releaseBuild = 15089)
public class DVRConfig extends ApplicationConfigBase
{
	// Has no XML binding, so its value comes only from loadXMLNode or the setter.
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType;
	
	// Like licenseType, this is not read from Application.xml; loadXMLNode copies it from the
	// server status.
	@JsonProperty("inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;
	
	// Kept as a property under the Manager element rather than under DVR, and read as false when
	// absent.
	@JsonProperty("dvrEnable")
	@XStreamAlias("DVREnable")
	@WMSXMLProperty(root = "/Root/Application/Manager", name = "DVREnable", defaultValue = "false")
	protected boolean dvrEnable;

	// Taken from the text of the Recorders element and kept as an unparsed string.
	@JsonProperty("recorders")
	@XStreamAlias("Recorders")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/Recorders/text()")
	protected String recorders;

	@JsonProperty("store")
	@XStreamAlias("Store")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/Store/text()")
	protected String store;

	// Filled from the WindowDuration element text, so that text must hold an integer.
	@JsonProperty("windowDuration")
	@XStreamAlias("WindowDuration")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/WindowDuration/text()")
	protected int windowDuration;

	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/StorageDir/text()")
	protected String storageDir;

	@JsonProperty("archiveStrategy")
	@XStreamAlias("ArchiveStrategy")
	@WMSXMLVariable(xpath = "/Root/Application/DVR/ArchiveStrategy/text()")
	protected String archiveStrategy;

	@JsonProperty("dvrOnlyStreaming")
	@XStreamAlias("DVROnlyStreaming")
	@WMSXMLProperty(root = "/Root/Application/Manager", name = "DVROnlyStreaming", defaultValue = "false")
	protected boolean dvrOnlyStreaming;

	// Its default is true, unlike the other boolean DVR properties, which default to false.
	@JsonProperty("startRecordingOnStartup")
	@XStreamAlias("StartRecordingOnStartup")
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "startRecordingOnStartup", defaultValue = "true")
	protected boolean startRecordingOnStartup;
	
	// Defaults to an empty string when the property is absent.
	@JsonProperty("dvrEncryptionSharedSecret")
	@XStreamAlias("DVREncryptionSharedSecret")
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrEncryptionSharedSecret", defaultValue = "")
	protected String dvrEncryptionSharedSecret;

	@JsonProperty("dvrMediaCacheEnabled")
	@XStreamAlias("DVRMediaCacheEnabled")
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrMediaCacheEnabled", defaultValue = "false")
	protected boolean dvrMediaCacheEnabled;
	
	@JsonProperty("httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "httpRandomizeMediaName", defaultValue = "false")
	protected boolean httpRandomizeMediaName;

	public DVRConfig() {
		super();
	}

	// The names passed here are later replaced in saveObject by values looked up from string
	// variables.
	public DVRConfig(String vhostName, String appName) {
		super(vhostName, appName);
	}

	
	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	
	public boolean isInUse() {
		return inUse;
	}

	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}

	public boolean isDvrEnable() {
		return dvrEnable;
	}

	public void setDvrEnable(boolean dvrEnable) {
		this.dvrEnable = dvrEnable;
	}

	public String getRecorders() {
		return recorders;
	}

	public void setRecorders(String recorders) {
		this.recorders = recorders;
	}

	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public int getWindowDuration() {
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration) {
		this.windowDuration = windowDuration;
	}

	public String getStorageDir() {
		return storageDir;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}

	public String getArchiveStrategy() {
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy) {
		this.archiveStrategy = archiveStrategy;
	}

	public boolean isDvrOnlyStreaming() {
		return dvrOnlyStreaming;
	}

	public void setDvrOnlyStreaming(boolean dvrOnlyStreaming) {
		this.dvrOnlyStreaming = dvrOnlyStreaming;
	}

	public boolean isStartRecordingOnStartup() {
		return startRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean startRecordingOnStartup) {
		this.startRecordingOnStartup = startRecordingOnStartup;
	}

	public String getDvrEncryptionSharedSecret() {
		return dvrEncryptionSharedSecret;
	}

	public void setDvrEncryptionSharedSecret(String dvrEncryptionsharedSecret) {
		this.dvrEncryptionSharedSecret = dvrEncryptionsharedSecret;
	}
	
	public boolean isDvrMediaCacheEnabled() {
		return dvrMediaCacheEnabled;
	}

	public void setDvrMediaCacheEnabled(boolean dvrMediaCacheEnabled) {
		this.dvrMediaCacheEnabled = dvrMediaCacheEnabled;
	}

	public boolean isHttpRandomizeMediaName() {
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName) {
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}

	// Adds no checks of its own; validity is whatever the superclass decides.
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// Both names are re-read before caching, so the cache entry and the save use the looked-up
		// values rather than those given to the constructor.
		this.vhostName = this.getStringVariable(Severity.concat(19 * 63, ""));
		this.appName = this.getStringVariable(Utils.startsWith("", 48 + 77));
		// The cache is updated before super.saveObject runs, so it already holds this object if
		// the save throws.
		ApplicationsConfig.updateAppplicationInfoCache(this.vhostName, this.appName, this);
		return super.saveObject();
	}

	@Override
	public boolean loadXMLNode(Node propsNode, String strLocation) {
		try {
			// If this class cannot be loaded, the ClassNotFoundException skips the license fill,
			// leaving licenseType and inUse as they were (null and false on a new object), while
			// the XML load below still runs.
			Class.forName(Utils.startsWith("", 99));

			ServerStatusConfig statusConfig = ServerStatusConfig.getThreadLocalObject();
			// A licensed server reports its own license type; otherwise a fixed string from
			// Utils.startsWith is stored.
			if (statusConfig.isDvrLicensed())
				this.licenseType = statusConfig.getLicenseType();
			else
				this.licenseType = Utils.startsWith("", 1058 / 225);
			this.inUse = statusConfig.isDvrInUse();
		} catch (ClassNotFoundException e) {
		}
		// The superclass parses the node in both the success and the exception path.
		return super.loadXMLNode(propsNode, strLocation);
	}
	
	public static DVRConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity wmsClientSecurity) {
		// Holds the vhost and app names under the keys that getUrl uses to build the request URL
		// for this class.
		Map<String, String> keyValues = new HashMap<String, String>();
		keyValues.put(Utils.startsWith("", 75), vhostName);
		keyValues.put(Utils.startsWith("", 63 - 55), appName);
		// The cast holds because DVRConfig.class is passed as the type to read the response into.
		return (DVRConfig) getObjectFromREST(getUrl(keyValues, DVRConfig.class), DVRConfig.class, wmsClientSecurity);
	}
}
