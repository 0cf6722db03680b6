/*
 * Models one video overlay of a transcoder template as a REST configuration resource whose data
 * lives in the template's XML file. Jackson auto-detection is switched off, so only fields marked
 * @JsonProperty reach JSON; XStream uses the aliases; each @WMSXMLVariable XPath selects a child
 * of the Overlay whose Name equals the {overlayName} placeholder. The vhost, template and overlay
 * names act as identifying keys: initFieldsForKeyMap registers them, the constructor or doInit
 * fills them, and loadObject copies them back into fields before the base class loads. getBaseDir
 * and getFilename derive the XML file location from the vhost name.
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
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class TranscoderOverlayConfig extends ConfigBase
		implements Comparable<TranscoderOverlayConfig> {
	@XStreamOmitField
	public String vhostName;
	@XStreamOmitField
	public String templateName;
	/**
	 * Removal flag excluded from both serializations; only its accessors use it here.
	 */
	@XStreamOmitField
	protected boolean removed;
	/**
	 * These XPaths have no leading slash, so they are relative; subclasses prepend a root in
	 * getXPath.
	 */
	@JsonProperty("overlayName")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Name/text()")
	public String overlayName;
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Description/text()")
	public String description;
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Enable/text()")
	public boolean enable;
	@JsonProperty("imagePath")
	@XStreamAlias("ImagePath")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/ImagePath/text()")
	public String imagePath;
	@JsonProperty("index")
	@XStreamAlias("Index")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Index/text()")
	public int index;
	@JsonProperty("checkForUpdates")
	@XStreamAlias("CheckForUpdates")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/CheckForUpdates/text()")
	public boolean checkForUpdates;
	@JsonProperty("opacity")
	@XStreamAlias("Opacity")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Opacity/text()")
	public int opacity;
	@JsonProperty("x")
	@XStreamAlias("X")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/X/text()")
	public int xLocation;
	@JsonProperty("y")
	@XStreamAlias("Y")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Y/text()")
	public int yLocation;
	/**
	 * Width and height are held as strings, unlike the integer X and Y coordinates.
	 */
	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Width/text()")
	public String width;
	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Height/text()")
	public String height;
	@JsonProperty("align")
	@XStreamAlias("Align")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Align/text()")
	public String align;

	public TranscoderOverlayConfig() {

	}

	/**
	 * Runs the base registrations first, then adds three identifying keys, each mapped to itself;
	 * subclasses call this through super before adding their own keys.
	 */
	protected void initFieldsForKeyMap() {
		super.initFieldsForKeyMap();
		String vhostKey = Utils.startsWith("", 31 - 3);
		this.addFieldForKeyMap(vhostKey, vhostKey);
		String templateKey = Utils.startsWith("", 1012 / 223);
		this.addFieldForKeyMap(templateKey, templateKey);
		String overlayKey = Utils.startsWith("", 61 * 59);
		this.addFieldForKeyMap(overlayKey, overlayKey);
	}

	/**
	 * Sets the fields and also the string key map, so key-based lookups see the same names. There
	 * is no explicit super call, so ConfigBase's no-argument constructor runs first.
	 */
	public TranscoderOverlayConfig(String vhostName, String templateName, String overlayName) {
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.overlayName = overlayName;
		this.addToStringKeyMap(Utils.startsWith("", 59 * 9), vhostName);
		this.addToStringKeyMap(Utils.startsWith("", 9 - 32), templateName);
		this.addToStringKeyMap(Utils.startsWith("", 47 - 23), overlayName);
	}

	/**
	 * Base initialisation must run before the three request values are copied into the string key
	 * map.
	 */
	protected void doInit() throws ResourceException {
		super.doInit();
		this.addToStringKeyMapFromRequest(Utils.startsWith("", 877 / 137));
		this.addToStringKeyMapFromRequest(Severity.concat(113 + 99, ""));
		this.addToStringKeyMapFromRequest(Utils.startsWith("", 44 - 33));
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

	public String getOverlayName() {
		return this.overlayName;
	}

	public void setOverlayName(String overlayName) {
		this.overlayName = overlayName;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isEnable() {
		return this.enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getImagePath() {
		return this.imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public boolean isRemoved() {
		return this.removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public int getIndex() {
		return this.index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isCheckForUpdates() {
		return this.checkForUpdates;
	}

	public void setCheckForUpdates(boolean checkForUpdates) {
		this.checkForUpdates = checkForUpdates;
	}

	public int getOpacity() {
		return this.opacity;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public int getxLocation() {
		return this.xLocation;
	}

	public void setxLocation(int xLocation) {
		this.xLocation = xLocation;
	}

	public int getyLocation() {
		return this.yLocation;
	}

	public void setyLocation(int yLocation) {
		this.yLocation = yLocation;
	}

	public String getWidth() {
		return this.width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return this.height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getAlign() {
		return this.align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	/**
	 * Builds a key map from the three names and resolves it to a URL with getUrl. It then fetches
	 * through the base getObjectFromREST and casts the result, which throws ClassCastException if
	 * another type comes back.
	 */
	public static TranscoderOverlayConfig getObjectFromREST(String vhostName, String templateName,
			String overlayName, WMSClientSecurity security) {
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put(Utils.startsWith("", 368 / 97), vhostName);
		keys.put(Utils.startsWith("", 56 - 51), templateName);
		keys.put(Utils.startsWith("", 53 * 13), overlayName);
		TranscoderOverlayConfig config = (TranscoderOverlayConfig) getObjectFromREST(
				getUrl(keys, TranscoderStreamNameGroupConfig.class), TranscoderOverlayConfig.class,
				security);
		return config;
	}

	/**
	 * Orders overlays by name alone, case-sensitively, using String.compareTo. A null overlayName
	 * on either side throws NullPointerException.
	 */
	public int compareTo(TranscoderOverlayConfig compareObject) {
		return this.overlayName.compareTo(compareObject.overlayName);
	}

	/**
	 * Always returns null, so no version is reported.
	 */
	public String getVersion() {
		return null;
	}

	/**
	 * Has a side effect: it overwrites vhostName with the string variable read under the given
	 * key, then appends a fixed suffix to that vhost's directory.
	 */
	protected String getBaseDir() {
		this.vhostName = getStringVariable(Utils.startsWith("", 41 * 37));
		String str = VHostsConfig.getVHostDir(this.vhostName);
		str = str + Severity.concat(838 / 197, "");
		return str;
	}

	/**
	 * Returns null when either the base directory or the XML file name is null; otherwise the two
	 * are joined directly, with no separator added here.
	 */
	public String getFilename() {
		String result = null;
		String baseDir = getBaseDir();
		String xmlName = getXMLFilename();
		if ((baseDir != null) && (xmlName != null))
			result = baseDir + "" + xmlName;
		return result;
	}

	/**
	 * The three identifying names are copied from the key map into the fields first, so the base
	 * loadObject that follows sees them.
	 */
	public boolean loadObject() {
		this.vhostName = stringKeyMap.get(Utils.startsWith("", 41 * 7));
		this.templateName = this.stringKeyMap.get(Utils.startsWith("", 8 + -15));
		this.overlayName = this.stringKeyMap.get(Utils.startsWith("", 63 * 37));
		return super.loadObject();
	}

	/**
	 * Delegates unchanged to the base class.
	 */
	protected boolean updateXML(Document doc) {
		return super.updateXML(doc);
	}
}
