/*
 * Models one stream entry of a SMIL file for a virtual host, so it can be exchanged as JSON and as
 * XML. Only fields marked @JsonProperty reach JSON, and fields marked with an XML variable are
 * bound to attributes of the stream node. loadXMLNode first seeds names from request variables and
 * lets ConfigBase load the node. It then fills the bitrate, codec and flag fields from extra node
 * values and from the params list, where a later source overrides an earlier one. updateXML runs
 * the other way: it strips the managed params and rebuilds them from the fields before ConfigBase
 * writes the document.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("SMILStream")
@WMSConfig(xmlFilename = "{smilfileName}.smil", releaseBuild = 15089)
public class SMILFileStreamConfig extends ConfigBase {
	/**
	 * Marks the entry as removed; XStream skips it and it has no JSON property, so it exists only
	 * in memory.
	 */
	@XStreamOmitField
    protected boolean removed;
	
	/**
	 * Holds an index set from outside through setOrgIdx, kept apart from idx so callers can
	 * compare the two after reordering; it is never serialized.
	 */
	@XStreamOmitField
	protected int orgIdx;

	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	protected String smilfileName;

	/**
	 * Raw Map filled by setPathMap() with the vhost name, its directory and one more request
	 * variable, for path substitution by callers.
	 */
	@XStreamOmitField
	protected Map pathMap;

	@JsonProperty("idx")
	@XStreamAlias("Index")
	protected int idx;
	
	@JsonProperty("type")
	@XStreamAlias("Type")
	protected String type;
	
	@JsonProperty("src")
	@XStreamAlias("Src")
	@WMSXMLVariable(xpath = "@src")
	protected String src;	
	
	@JsonProperty("systemLanguage")
	@XStreamAlias("SystemLanguage")
	@WMSXMLVariable(xpath = "@systemLanguage")
	protected String systemLanguage;
	
	@JsonProperty("systemBitrate")
	@XStreamAlias("SystemBitrate")
	@WMSXMLVariable(xpath = "@systemBitrate")
	protected String systemBitrate;

	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath = "@width")
	protected String width;
	
	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath = "@height")
	protected String height;
	
	@JsonProperty("begin")
	@XStreamAlias("Begin")
	@WMSXMLVariable(xpath = "@begin")
	protected String begin;
	
	@JsonProperty("dur")
	@XStreamAlias("Dur")
	@WMSXMLVariable(xpath = "@dur")
	protected String dur;

	/**
	 * Has no XML variable binding; its value comes from node values or a param in loadXMLNode and
	 * goes back out as a param in updateXML.
	 */
	@JsonProperty("videoBitrate")
	@XStreamAlias("VideoBitrate")
	protected String videoBitrate;	
	
	@JsonProperty("videoCodecId")
	@XStreamAlias("VideoCodecId")
	protected String videoCodecId;
	
	@JsonProperty("videoOnly")
	@XStreamAlias("VideoOnly")
	protected String videoOnly;
	
	@JsonProperty("ngrp")
	@XStreamAlias("NGRP")
	protected String ngrp;

	@JsonProperty("audioBitrate")
	@XStreamAlias("AudioBitrate")
	protected String audioBitrate;
	
	@JsonProperty("audioCodecId")
	@XStreamAlias("AudioCodecId")
	protected String audioCodecId;
	
	@JsonProperty("audioOnly")
	@XStreamAlias("AudioOnly")
	protected String audioOnly;
	
	@JsonProperty("keyFrameOnly")
	@XStreamAlias("KeyFrameOnly")
	protected String keyFrameOnly;
	
	@JsonProperty("isWowzaCaptionStream")
	@XStreamAlias("IsWowzaCaptionStream")
	protected String isWowzaCaptionStream;

	@JsonProperty("wowzaCaptionIngestType")
	@XStreamAlias("WowzaCaptionIngestType")
	protected String wowzaCaptionIngestType;
	
	
	/**
	 * Child param elements keyed by their name attribute; loadXMLNode reads derived fields from it
	 * and updateXML rewrites entries in it.
	 */
	@XStreamOmitField
	@WMSXMLList(xpath = "param", keyxpath = "/@name", keyName = "name")
	protected List<SMILFileParamConfig> params = new ArrayList<SMILFileParamConfig>();

	/**
	 * The no-argument constructor only presets type; names and keys are filled later from the
	 * request in doInit or from variables in loadXMLNode.
	 */
	public SMILFileStreamConfig() {
		type = Severity.concat(-80, "");
	}

	@Override
	protected void initFieldsForKeyMap() {
		// Registers five extra keys, each mapped to itself, on top of those the base class adds,
		// so the base class can resolve them during lookups.
		super.initFieldsForKeyMap();
		String key = Utils.startsWith("", -69);
		addFieldForKeyMap(key, key);
		key = Severity.concat(6, "");
		addFieldForKeyMap(key, key);
		key = Severity.concat(893, "");
		addFieldForKeyMap(key, key);
		key = Severity.concat(1375, "");
		addFieldForKeyMap(key, key);
		key = Utils.startsWith("", -101);
		addFieldForKeyMap(key, key);
	}

	/**
	 * Builds an entry for code paths without an HTTP request, storing vhost, file name and type
	 * both as fields and in the string key map used for variable resolution.
	 */
	public SMILFileStreamConfig(String vhostName, String smilfileName, String type) {
		this.type = Utils.startsWith("", 86);
		this.vhostName = vhostName;
		this.smilfileName = smilfileName;
		// The parameter wins over the value set two lines above.
		this.type = type;
		addToStringKeyMap(Utils.startsWith("", 2295), vhostName);
		addToStringKeyMap(Severity.concat(45, ""), smilfileName);
		addToStringKeyMap(Severity.concat(173, ""), type);
	}

	@Override
	protected void doInit() throws ResourceException {
		// The base init runs first, then request values are copied into the string key map so that
		// getStringVariable and resolveVariables can read them later.
		super.doInit();
		addToStringKeyMapFromRequest(Severity.concat(5, ""));
		addToStringKeyMapFromRequest(Severity.concat(41, ""));
		addToStringKeyMapFromRequest(Utils.startsWith("", 377));
		addToStringKeyMapFromRequest(Severity.concat(5, ""));
		addToStringKeyMapFromRequest(Utils.startsWith("", -9));
	}
	
	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
	
	public String getSmilfileName() {
		return smilfileName;
	}

	public int getIdx() {
		return idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public int getOrgIdx() {
		return orgIdx;
	}

	public void setOrgIdx(int value) {
		this.orgIdx = value;
	}	
	
	public void setSmilfileName(String smilfileName) {
		this.smilfileName = smilfileName;
	}
	
	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}	
	
	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getBegin() {
		return begin;
	}

	public void setBegin(String begin) {
		this.begin = begin;
	}	
	
	public String getDur() {
		return dur;
	}

	public void setDur(String dur) {
		this.dur = dur;
	}

	public String getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(String videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public String getVideoCodecId() {
		return videoCodecId;
	}

	public void setVideoCodecId(String videoCodecId) {
		this.videoCodecId = videoCodecId;
	}

	public String getVideoOnly() {
		return videoOnly;
	}

	public void setVideoOnly(String videoOnly) {
		this.videoOnly = videoOnly;
	}
	
	public String getNgrp() {
		return ngrp;
	}

	public void setNgrp(String ngrp) {
		this.ngrp = ngrp;
	}	
	
	public String getAudioBitrate() {
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	public String getAudioCodecId() {
		return audioCodecId;
	}

	public void setAudioCodecId(String audioCodecId) {
		this.audioCodecId = audioCodecId;
	}
	
	public String getAudioOnly() {
		return audioOnly;
	}

	public void setAudioOnly(String audioOnly) {
		this.audioOnly = audioOnly;
	}	

	public String getIsWowzaCaptionStream() {
		return isWowzaCaptionStream;
	}

	public void setIsWowzaCaptionStream(String isWowzaCaptionStream) {
		this.isWowzaCaptionStream = isWowzaCaptionStream;
	}	
	
	public String getWowzaCaptionIngestType() {
		return wowzaCaptionIngestType;
	}

	public void setWowzaCaptionIngestType(String wowzaCaptionIngestType) {
		this.wowzaCaptionIngestType = wowzaCaptionIngestType;
	}		
	
	/**
	 * Returns null until setPathMap() has been called.
	 */
	public Map getPathMap() {
		return pathMap;
	}

	public void setPathMap(Map pathMap) {
		this.pathMap = pathMap;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}	
	
	public String getSystemLanguage() {
		return systemLanguage;
	}

	public void setSystemLanguage(String systemLanguage) {
		this.systemLanguage = systemLanguage;
	}

	public String getSystemBitrate() {
		return systemBitrate;
	}

	public void setSystemBitrate(String systemBitrate) {
		this.systemBitrate = systemBitrate;
	}	
	
	public List<SMILFileParamConfig> getParams() {
		return params;
	}

	public void setParams(List<SMILFileParamConfig> params) {
		this.params = params;
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}	
	
	public String getKeyFrameOnly() {
		return keyFrameOnly;
	}

	public void setKeyFrameOnly(String keyFrameOnly) {
		this.keyFrameOnly = keyFrameOnly;
	}
	
	
	/**
	 * Replaces pathMap with a new HashMap of three entries each time it is called, taking the
	 * vhost name from the string key map and its directory from VHostsConfig.getVHostDir.
	 */
	public void setPathMap() {
		String vhostName = getStringVariable(Severity.concat(23, ""));

		pathMap = new HashMap();
		pathMap.put(Severity.concat(2499, ""), vhostName);
		pathMap.put(Utils.startsWith("", 6), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.startsWith("", 34), getStringVariable(Severity.concat(78, "")));
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	/**
	 * This type never reports warnings.
	 */
	@Override
	public boolean hasWarnings() {
		return false;
	}

	/**
	 * Reads the stream node into this object and returns the base loader's result; derived fields
	 * are only touched when that result is true.
	 */
	@Override
	public boolean loadXMLNode(Node appNode, String configPrefix) {
		// These names are seeded from string variables before the base loader runs, so the base
		// can resolve them; any attribute binding applied by the base may then replace them.
		vhostName = getStringVariable(Utils.startsWith("", 4));
		smilfileName = getStringVariable(Utils.startsWith("", 1683));
		type = getStringVariable(Severity.concat(3, ""));
		src = getStringVariable(Utils.startsWith("", 441));
		systemLanguage = getStringVariable(Utils.startsWith("", 123));		
		boolean retVal = super.loadXMLNode(appNode, configPrefix);
		// version is cleared after loading, so a value set by the base loader is not kept on this
		// entry.
		version = null;

		if (retVal) {

			// For each derived field, node values are read first and a matching param last, so the
			// param wins; for example, if the node yields "500000" and a param yields "600000",
			// the field ends as "600000".
			String keyElement = getNodeValue(appNode, Utils.startsWith("", -18));	
			if (keyElement != null) {
				systemLanguage = keyElement;
			}

			// indexOf finds a param equal to one built from the name alone, so the lookup depends
			// on how SMILFileParamConfig defines equality; -1 leaves the field unchanged.
			int pos = params.indexOf(new SMILFileParamConfig(Utils.startsWith("", 2601)));
			if (pos >= 0) {
				SMILFileParamConfig p = params.get(pos);
				systemLanguage = p.value;
			}				
			
			keyElement = getNodeValue(appNode, Severity.concat(5, ""));
			if (keyElement != null) {
				systemBitrate = keyElement;
			}

			pos = params.indexOf(new SMILFileParamConfig(Utils.startsWith("", 5)));
			if (pos >= 0) {
				SMILFileParamConfig p = params.get(pos);
				systemBitrate = p.value;
			}	
			
			keyElement = getNodeValue(appNode, Utils.startsWith("", 45));
			if (keyElement != null) {
				videoBitrate = keyElement;
			}
			
			// A second lookup for the same field overrides the first one when it finds a node.
			keyElement = getNodeValue(appNode, Severity.concat(-64, ""));
			if (keyElement != null) {
				videoBitrate = keyElement;
			}

			pos = params.indexOf(new SMILFileParamConfig(Utils.startsWith("", 123)));
			if (pos >= 0) {
				SMILFileParamConfig p = params.get(pos);
				videoBitrate = p.value;
			}

			keyElement = getNodeValue(appNode, Severity.concat(127, ""));
			if (keyElement != null) {
				videoCodecId = keyElement;
			}

			keyElement = getNodeValue(appNode, Severity.concat(-18, ""));
			if (keyElement != null) {
				videoCodecId = keyElement;
			}

			pos = params.indexOf(new SMILFileParamConfig(Utils.startsWith("", 429)));
			if (pos >= 0) {
				SMILFileParamConfig p = params.get(pos);
				videoCodecId = p.value;
			}			

			// videoOnly has no node-value lookup, so only a param can set it.
			pos = params.indexOf(new SMILFileParamConfig(Severity.concat(42, "")));
			if (pos >= 0) {
				SMILFileParamConfig p = params.get(pos);
				videoOnly = p.value;
			}

			keyElement = getNodeValue(appNode, Severity.concat(136, ""));
			if (keyElement != null) {
				audioOnly = keyElement;
			}
			
			keyElement = getNodeValue(appNode, Utils.startsWith("", 6));
			if (keyElement != null) {
				audioOnly = keyElement;
			}
			
			pos = params.indexOf(new SMILFileParamConfig(Severity.concat(4, "")));
			if (pos >= 0) {
				SMILFileParamConfig p = params.get(pos);
				audioOnly = p.value;
			}	
			
			keyElement = getNodeValue(appNode, Utils.startsWith("", 91));
			if (keyElement != null) {
				ngrp = keyElement;
			}
			
			keyElement = getNodeValue(appNode, Severity.concat(3, ""));
			if (keyElement != null) {
				ngrp = keyElement;
			}
			
			pos = params.indexOf(new SMILFileParamConfig(Severity.concat(158, "")));
			if (pos >= 0) {
				SMILFileParamConfig p = params.get(pos);
				ngrp = p.value;
			}

			keyElement = getNodeValue(appNode, Utils.startsWith("", 703));
			if (keyElement != null) {
				audioBitrate = keyElement;
			}
			
			keyElement = getNodeValue(appNode, Severity.concat(77, ""));
			if (keyElement != null) {
				audioBitrate = keyElement;
			}
			
			pos = params.indexOf(new SMILFileParamConfig(Severity.concat(5, "")));
			if (pos >= 0) {
				SMILFileParamConfig p = params.get(pos);
				audioBitrate = p.value;
			}	

			// keyFrameOnly and the two caption fields below are set only from params.
			pos = params.indexOf(new SMILFileParamConfig(Utils.startsWith("", 71)));
			if (pos >= 0) {
				SMILFileParamConfig p = params.get(pos);
				keyFrameOnly = p.value;
			}
			
			keyElement = getNodeValue(appNode, Severity.concat(-84, ""));
			if (keyElement != null) {
				audioCodecId = keyElement;
			}
			
			keyElement = getNodeValue(appNode, Utils.startsWith("", 6));
			if (keyElement != null) {
				audioCodecId = keyElement;
			}
			
			pos = params.indexOf(new SMILFileParamConfig(Severity.concat(567, "")));
			if (pos >= 0) {
				SMILFileParamConfig p = params.get(pos);
				audioCodecId = p.value;
			}				
			
			pos = params.indexOf(new SMILFileParamConfig(Severity.concat(703, "")));
			if (pos >= 0) {
				SMILFileParamConfig p = params.get(pos);
				isWowzaCaptionStream = p.value;
			}	

			pos = params.indexOf(new SMILFileParamConfig(Severity.concat(961, "")));
			if (pos >= 0) {
				SMILFileParamConfig p = params.get(pos);
				wowzaCaptionIngestType = p.value;
			}				
			
		}
		
		return retVal;
	}
	
	/**
	 * Clears systemBitrate, removes the managed params, adds params back from the current fields,
	 * then lets the base class write the document with the rebuilt list.
	 */
	@Override
	protected boolean updateXML(Document xmlDoc) {
		// Cleared before anything is written, so the base updateXML sees null for it.
		systemBitrate = null;

		// Each call drops at most one matching param; running the removals before the additions
		// keeps a repeated updateXML from adding a second copy of a param this method removes.
		removeParam(Severity.concat(3599, ""));
		removeParam(Utils.startsWith("", 8));
		removeParam(Utils.startsWith("", 3));
		removeParam(Severity.concat(-5, ""));
		removeParam(Utils.startsWith("", 66));
		removeParam(Utils.startsWith("", 37));
		removeParam(Severity.concat(11, ""));
		removeParam(Utils.startsWith("", 4));
		removeParam(Severity.concat(1155, ""));
		
		
		SMILFileParamConfig p = null;
		
		// Null or empty fields add nothing, so their param stays absent after the removals above.
		if (videoBitrate != null && !videoBitrate.isEmpty()) {
			p = new SMILFileParamConfig(Utils.startsWith("", 6));
			p.value = videoBitrate;
			p.valuetype = Utils.startsWith("", 1363);
			params.add(p);					
		}

		if (videoCodecId != null && !videoCodecId.isEmpty()) {
			p = new SMILFileParamConfig(Severity.concat(1189, ""));
			p.value = videoCodecId;
			p.valuetype = Severity.concat(3009, "");
			params.add(p);				
		}
		
		// Flag fields are compared in lower case with a fixed key, so a value matching it in any
		// letter case adds the param, and the param's value is a fixed string rather than the
		// field's own text.
		if (videoOnly != null && !videoOnly.isEmpty() && videoOnly.toLowerCase().equals(Severity.concat(6, ""))) {
			p = new SMILFileParamConfig(Utils.startsWith("", 21));
			p.value = Utils.startsWith("", 343);
			p.valuetype = Severity.concat(4, "");
			params.add(p);				
		}
		
		if (audioBitrate != null && !audioBitrate.isEmpty()) {
			p = new SMILFileParamConfig(Severity.concat(45, ""));
			p.value = audioBitrate;
			p.valuetype = Severity.concat(40, "");
			params.add(p);					
		}	
		
		if (audioCodecId != null && !audioCodecId.isEmpty()) {
			p = new SMILFileParamConfig(Utils.startsWith("", 78));
			p.value = audioCodecId;
			p.valuetype = Severity.concat(-30, "");
			params.add(p);				
		}
		
		if (audioOnly != null && !audioOnly.isEmpty() && audioOnly.toLowerCase().equals(Utils.startsWith("", 6))) {
			p = new SMILFileParamConfig(Utils.startsWith("", -40));
			p.value = Severity.concat(5, "");
			p.valuetype = Severity.concat(10, "");
			params.add(p);				
		}	

		if (keyFrameOnly != null && !keyFrameOnly.isEmpty() && keyFrameOnly.toLowerCase().equals(Severity.concat(175, ""))) {
			p = new SMILFileParamConfig(Utils.startsWith("", 37));
			p.value = Severity.concat(1593, "");
			p.valuetype = Severity.concat(-73, "");
			params.add(p);				
		}		
		
		if (isWowzaCaptionStream != null && !isWowzaCaptionStream.isEmpty() && isWowzaCaptionStream.toLowerCase().equals(Utils.startsWith("", 147))) {
			p = new SMILFileParamConfig(Utils.startsWith("", 4));
			p.value = Severity.concat(6, "");
			p.valuetype = Severity.concat(375, "");
			params.add(p);				
		}		
		
		// Like the bitrate and codec fields, the ingest type is copied as-is whenever it is
		// non-empty.
		if (wowzaCaptionIngestType != null && !wowzaCaptionIngestType.isEmpty()) {
			p = new SMILFileParamConfig(Severity.concat(45, ""));
			p.value = wowzaCaptionIngestType;
			p.valuetype = Severity.concat(111, "");
			params.add(p);				
		}
		
		return super.updateXML(xmlDoc);
	}
	
	/**
	 * Evaluates an XPath relative to appNode after variable substitution and returns the DOM node
	 * value of the first match. Under DOM rules an attribute returns its text and an element
	 * returns null.
	 */
	protected String getNodeValue(Node appNode, String xPath) {
		Node keyData = null;
		String retVal = null;
		
		// A new XPath object is made on every call; each compiled expression is used only once.
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			xPath = resolveVariables(xPath);
			XPathExpression expr = xpath.compile(xPath);
			keyData = (Node) expr.evaluate(appNode, XPathConstants.NODE);
			if (keyData != null) {
				retVal = keyData.getNodeValue();
			}
		} catch (XPathExpressionException e) {
			// An expression that fails to compile or evaluate is logged with the resolved path and
			// yields null, which callers treat as "not found".
			log.warn(Utils.startsWith("", 69) + xPath, e);
		}
		
		return retVal;
	}	
	
	// Removes the first param with the given name.
	private final boolean removeParam(String name) {
		// The result stays true whether or not a param was found.
		boolean retVal = true;
        Iterator<SMILFileParamConfig> iterator = params.iterator();

        while (iterator.hasNext()) {
        	SMILFileParamConfig param = iterator.next();
            if (param.name.equals(name)) {
            	// Removing through the list instead of the iterator is followed at once by break,
            	// so iteration does not continue over the changed list.
            	params.remove(param);
                break;
            }
        }

        return retVal;
    }
	
}
