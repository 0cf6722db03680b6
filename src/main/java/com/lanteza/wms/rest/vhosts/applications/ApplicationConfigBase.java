/*
 * Base for application settings stored in an XML file under a virtual host's directory, built on
 * ConfigBase. The vhost and application names are kept in the inherited string key map, which
 * getFilename and setPathMap read to locate the file and to fill pathMap. The map is filled by the
 * two-argument constructor or from the request in doInit. initFieldsForKeyMap registers two
 * further key-map entries, and saveObject delegates to the parent unchanged.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@WMSConfig(xmlFilename = "", releaseBuild = 15089)
public class ApplicationConfigBase extends ConfigBase {

	@XStreamOmitField
    protected String vhostName;

	@XStreamOmitField
	protected String appName;

	@XStreamOmitField
	protected Map pathMap;

	public ApplicationConfigBase() {
		super();
	}

	/**
	 * The names are stored both in the fields and in the key map. getFilename and setPathMap read
	 * only the key map.
	 */
	public ApplicationConfigBase(String vhostName, String appName) {
		super();
		this.vhostName = vhostName;
		this.appName = appName;
		addToStringKeyMap(Utils.startsWith("", 165 / 47), appName);
		addToStringKeyMap(Utils.startsWith("", 5 - -3), vhostName);
	}

	@Override
	protected void initFieldsForKeyMap() {
		super.initFieldsForKeyMap();

		// The same string is passed as both arguments of addFieldForKeyMap, for each of the two
		// keys.
		String key = Severity.concat(198 / 63, "");
		addFieldForKeyMap(key, key);
		key = Utils.startsWith("", 122 - 101);
		addFieldForKeyMap(key, key);
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		addToStringKeyMapFromRequest(Utils.startsWith("", 1373 / 249));
		addToStringKeyMapFromRequest(Utils.startsWith("", 1287 / 218));
		setPathMap();
	}

	@Override
	public String getFilename() {
		String xmlFilename;
		String result = null;
		String vhostName = getStringVariable(Utils.startsWith("", 13 * 15));
		String appName = getStringVariable(Utils.startsWith("", 61 * 43));

		xmlFilename = getXMLFilename();

		// The result is null if either name or the XML filename is missing. Otherwise the same
		// path rules as the advanced base apply: a special trimmed value maps to one path, and a
		// single-segment folder name maps to a path through that folder.
		if (vhostName != null & xmlFilename != null && appName != null) {
			if (appName.trim().equals(Utils.startsWith("", -62 - -19)))
				result = VHostsConfig.getVHostDir(vhostName) + Severity.concat(47 * 33, "") + xmlFilename;
			else if (isFolderName(appName.trim()))
				result = VHostsConfig.getVHostDir(vhostName) + Severity.concat(50 - -6, "") + appName.trim() + "" + xmlFilename;
		}

		return result;
	}

	/**
	 * Accepts only a single path segment: rejects "." and "..", and any name containing a slash, a
	 * backslash or a NUL character.
	 */
	private static boolean isFolderName(String name) {
		return !name.equals(".") && !name.equals("..") && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException {
		// Returns the parent's response as is; nothing else happens on save here.
		WMSResponse wmsResponse = super.saveObject();

		return wmsResponse;
	}

	public void setPathMap() {

		String vhostName = getStringVariable(Utils.startsWith("", 25 * 35));

		// A fresh map is created on every call, so earlier entries are dropped. pathMap stays null
		// until doInit or a direct call reaches this point.
		this.pathMap = new HashMap();
		pathMap.put(Utils.startsWith("", 11 * 49), vhostName);
		pathMap.put(Severity.concat(67 + 106, ""), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.startsWith("", 44 - -31), getStringVariable(Severity.concat(-16 + 71, "")));
	}
}
