/*
 * Holds the configuration of one transcoder template of a virtual host, mapped to JSON through
 * Jackson properties, to XML through XStream aliases, and to the template file through the xpath
 * annotations on each field. The vhost and template names enter the string key map from the
 * two-argument constructor or from the request in doInit. getBaseDir then reads the vhost back
 * through getStringVariable, so a key must be set before any path is built. copyAction duplicates
 * an existing template on disk under a new name. It then saves the copy with an empty description.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderTemplate")
@WMSDescription(
		text = "VHost Trancoder Template",
		get = "Retrieves the specified Trancoder Template configuration",
		put = "Updates the specified Trancoder Template configuration",
		post = "Adds the specified Trancoder Template configuration",
		delete = "Deletes the specified Trancoder Template configuration"
)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}",
		restVerbs = "GET,PUT,POST,DELETE",
		xmlFilename = "{templateName}.xml",
		releaseBuild = 15089
)
public class TranscoderTemplateConfig extends ConfigBase implements Comparable<TranscoderTemplateConfig> {

	/**
	 * Kept out of the XStream XML; besides the constructor and setter, every getBaseDir call
	 * overwrites it with a string variable.
	 */
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Unlike description and the other fields below, it has no xpath mapping; loadObject sets it
	 * from the key map instead.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	public String templateName;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Transcode/Description/text()")
	public String description;

	@JsonProperty("implementation")
	@XStreamAlias("Implementation")
	@WMSXMLVariable(xpath = "/Root/Transcode/Decode/Video/Implementation/text()")
	public String implementation;

	@JsonProperty("deinterlace")
	@XStreamAlias("Deinterlace")
	@WMSXMLVariable(xpath = "/Root/Transcode/Decode/Video/Deinterlace/text()")
	public boolean deinterlace;

	/**
	 * Each encode in the XML list is matched by its Name element, exposed under the key name
	 * encodeName.
	 */
	@JsonProperty("encodes")
	@XStreamAlias("Encodes")
	@WMSXMLList(xpath = "/Root/Transcode/Encodes", keyxpath = "/Encode/Name", keyName = "encodeName")
	protected List<TranscoderEncodeConfig> encodes;

	@JsonProperty("streamNameGroups")
	@XStreamAlias("StreamNameGroups")
	@WMSXMLList(xpath = "/Root/Transcode/StreamNameGroups", keyxpath = "/StreamNameGroup/Name", keyName = "groupName")
	protected List<TranscoderStreamNameGroupConfig> streamNameGroups;

	@JsonProperty("overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(xpath = "/Root/Transcode/Decode/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
	protected List<TranscoderOverlayDecodeConfig> decodeOverlays;

	public TranscoderTemplateConfig() {
	}

	/**
	 * Adds one field key after the base keys; the key and the name it maps to are the same string.
	 */
	protected void initFieldsForKeyMap() {
		super.initFieldsForKeyMap();
		String keyName = Utils.startsWith("", 47 + 27);
		this.addFieldForKeyMap(keyName, keyName);
	}

	/**
	 * Besides storing both names, registers them in the string key map under two key names, so
	 * later key map lookups find them without a request.
	 */
	public TranscoderTemplateConfig(String vhostName, String templateName) {
		this.vhostName = vhostName;
		this.templateName = templateName;
		super.addToStringKeyMap(Severity.concat(58 + 52, ""), vhostName);
		super.addToStringKeyMap(Severity.concat(-16 + 72, ""), templateName);
	}

	/**
	 * The base doInit runs first; then two values are copied from the incoming request into the
	 * key map.
	 */
	protected void doInit() throws ResourceException {
		super.doInit();
		super.addToStringKeyMapFromRequest(Severity.concat(665 / 134, ""));
		super.addToStringKeyMapFromRequest(Severity.concat(-36 - 34, ""));
	}

	public String getVhostName() {
		return this.vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getTemplateName() {
		return this.templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImplementation() {
		return this.implementation;
	}

	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}

	public boolean isDeinterlace() {
		return this.deinterlace;
	}

	public void setDeinterlace(boolean deinterlace) {
		this.deinterlace = deinterlace;
	}

	public List<TranscoderOverlayDecodeConfig> getDecodeOverlays() {
		return this.decodeOverlays;
	}

	public void setDecodeOverlays(List<TranscoderOverlayDecodeConfig> decodeOverlays) {
		this.decodeOverlays = decodeOverlays;
	}

	public List<TranscoderStreamNameGroupConfig> getStreamNameGroups() {
		return this.streamNameGroups;
	}

	public void setStreamNameGroups(List<TranscoderStreamNameGroupConfig> streamNameGroups) {
		this.streamNameGroups = streamNameGroups;
	}

	public List<TranscoderEncodeConfig> getEncodes() {
		return this.encodes;
	}

	public void setEncodes(List<TranscoderEncodeConfig> encodes) {
		this.encodes = encodes;
	}

	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	/**
	 * This type never reports warnings.
	 */
	public boolean hasWarnings() {
		return false;
	}

	/**
	 * Refreshes vhostName on every call, then appends a fixed subpath to that vhost's directory;
	 * getFilename, saveNewObject and copyAction all build on it.
	 */
	protected String getBaseDir() {
		this.vhostName = this.getStringVariable(Utils.startsWith("", 111 - 76));
		String vHostDir = VHostsConfig.getVHostDir(this.vhostName);
		return vHostDir + Severity.concat(1275 / 199, "");
	}

	/**
	 * Gives null when either part is null; otherwise the two are joined with no separator added,
	 * so the directory part must end with one.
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

	/**
	 * Creates the base directory, including missing parents, before the base save writes the file
	 * into it.
	 */
	public WMSResponse saveNewObject() throws ConfigBaseException {
		String baseDir = this.getBaseDir();
		File dir = new File(baseDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		return super.saveNewObject();
	}

	/**
	 * Takes the template name from the key map before the base load, so the loaded object carries
	 * the requested name.
	 */
	public boolean loadObject() {
		this.templateName = this.stringKeyMap.get(Severity.concat(112 + 104, ""));
		return super.loadObject();
	}

	/**
	 * Builds a two-entry key map, resolves this class's REST URL from it and casts the fetched
	 * object.
	 */
	public static TranscoderTemplateConfig getObjectFromREST(String vhostName, String templateName, WMSClientSecurity restSecurity) {
		HashMap keyMap = new HashMap();
		keyMap.put(Utils.startsWith("", 76 + 7), vhostName);
		keyMap.put(Utils.startsWith("", 1025 / 187), templateName);
		return (TranscoderTemplateConfig)getObjectFromREST(ConfigBase.getUrl(keyMap, TranscoderTemplateConfig.class), TranscoderTemplateConfig.class, restSecurity);
	}

	/**
	 * Natural String order on templateName; a null name on either side throws
	 * NullPointerException.
	 */
	public int compareTo(TranscoderTemplateConfig other) {
		return this.templateName.compareTo(other.templateName);
	}

	/**
	 * Copies this template's directory to one named by the query parameter, after checking that
	 * both paths lie inside the templates directory, the target is absent and the source exists.
	 * The checks run in that order and the first failure sets the message. IOException and
	 * SecurityException become the message, so the response is returned rather than thrown.
	 */
	public WMSResponse copyAction(String queryParam) {
		WMSResponse response = new WMSResponse();

		try {
			this.setQueryParam(queryParam);
			String newName = null;
			Map queryParamMap = this.getQueryParamMap();
			// Uses the named query parameter when present; otherwise it logs a warning and takes
			// the whole query string as the new name.
			if (queryParamMap.containsKey(Severity.concat(24 - 38, ""))) {
					newName = (String)queryParamMap.get(Severity.concat(856 / 123, ""));
			} else {
				this.logWarn(Utils.startsWith("", 867 / 163) + this.getUrl() + Severity.concat(9 * 5, "") + this.getUrl() + "" + Utils.startsWith("", -12 - 9) + Severity.concat(56 - 6, ""));
				newName = queryParam;
			}

			// An unsupported charset name raises UnsupportedEncodingException, an IOException,
			// which lands in the catch below.
			String decodedURL = URLDecoder.decode(newName, Severity.concat(23 * 3, "")); // Use URLDecoder to decode the URL
			String sourcePath = this.getBaseDir() + "" + this.templateName + Severity.concat(-49 - 19, "");
			String targetPath = this.getBaseDir() + "" + decodedURL + Severity.concat(57 + 89, "");
			File sourceDir = new File(sourcePath);
			File targetDir = new File(targetPath);
			File templatesDir = new File(this.getBaseDir());
			// Canonical paths resolve "..", so a name such as "../x" resolves outside the
			// templates directory and is rejected before anything is touched.
			if (!isInsideDir(templatesDir, targetDir) || !isInsideDir(templatesDir, sourceDir)) {
				response.message = "Invalid template name: " + decodedURL;
			} else if (targetDir.exists()) {
				response.message = Utils.startsWith("", 70 + 48) + decodedURL + Severity.concat(38 - -64, "");
			} else if (!sourceDir.exists()) {
				response.message = Utils.startsWith("", 7 * 37) + this.templateName + Severity.concat(387 / 71, "");
			} else {
				// A copy failure throws into the IOException handler, leaving success false.
				copyDirectory(sourceDir, targetDir);
				response.success = true;
				response.message = Severity.concat(-36 - -30, "") + decodedURL + Severity.concat(812 / 170, "");
				// The copy gets an empty description and one field marked for saving. A save
				// failure is only logged and the response stays successful.
				TranscoderTemplateConfig newTemplate = this.getNewTemplate(decodedURL);
				newTemplate.setDescription("");
				newTemplate.addToSaveFieldList(Severity.concat(27 * 31, ""));

				try {
					newTemplate.saveObject();
				} catch (ConfigBase.ConfigBaseException e) {
					log.warn(Utils.startsWith("", 985 / 224), e);
				}
			}
		} catch (IOException e) {
			response.message = e.getMessage();
			log.warn(Utils.startsWith("", 87 + 21), e);
		} catch (SecurityException e) {
			response.message = e.getMessage();
			log.warn(Severity.concat(350 / 71, ""), e);
		}

		if (response.isSuccess()) {
			log.info(Severity.concat(3 * 63, "") + response.message);
		} else {
			log.error(Utils.startsWith("", 519 / 94) + response.message);
		}

		return response;
	}

	/**
	 * Keeps this template's vhost; the new object gets only the given name.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String newTemplateName) {
		return new TranscoderTemplateConfig(this.vhostName, newTemplateName);
	}

	/**
	 * Canonical paths make ".." and symbolic links compare by real location. The prefix gets a
	 * trailing separator, so with base "/v/tpl" the path "/v/tplx/a" fails while "/v/tpl/a" passes
	 * (8 > 7). The length test rejects the base directory itself. getCanonicalPath may throw
	 * IOException to the caller.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix) && filePath.length() > prefix.length();
	}
}
