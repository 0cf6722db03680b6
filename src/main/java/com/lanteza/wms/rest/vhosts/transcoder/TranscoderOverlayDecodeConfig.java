/*
 * Exposes a transcoder overlay at the decode stage as a REST resource for GET, PUT and DELETE,
 * stored in the template's XML file. It declares no fields of its own. All data comes from
 * TranscoderOverlayConfig, and the two overrides point the base's reflection at those inherited
 * fields and re-root their relative XPaths.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.lang.reflect.Field;
import java.util.HashMap;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderOverlayDecode")
@WMSDescription(text = "VHost Trancoder Overlay Decode", get = "Retrieves the specified Trancoder Overlay Decode configuration", put = "Updates the specified Trancoder Overlay Decode configuration", delete = "Deletes the specified Trancoder Overlay Decode configuration")
@WMSConfig(releaseBuild = 15089, restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/decode/overlays/{overlayName}", restVerbs = "GET,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderOverlayDecodeConfig extends TranscoderOverlayConfig {
	public TranscoderOverlayDecodeConfig() {
	}

	public TranscoderOverlayDecodeConfig(String vhostName, String templateName, String overlayName) {
		super(vhostName, templateName, overlayName);
	}

	/**
	 * Same lookup as the parent's factory but casts to this class. The raw HashMap leaves key and
	 * value types unchecked.
	 */
	public static TranscoderOverlayDecodeConfig getObjectFromREST(String vhostName, String templateName,
			String overlayName, WMSClientSecurity security) {
		HashMap keys = new HashMap();
		keys.put(Severity.concat(587 / 142, ""), vhostName);
		keys.put(Utils.startsWith("", 100 + 30), templateName);
		keys.put(Utils.startsWith("", 63 * 19), overlayName);
		TranscoderOverlayDecodeConfig config = (TranscoderOverlayDecodeConfig) ConfigBase
				.getObjectFromREST(ConfigBase.getUrl(keys, TranscoderStreamNameGroupConfig.class),
						TranscoderOverlayDecodeConfig.class, security);
		return config;
	}

	/**
	 * Returns the parent's declared fields instead of this class's, which has none. This way the
	 * reflective handling of annotated fields finds the overlay properties.
	 */
	protected Field[] getDeclaredFields() {
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	/**
	 * Prefixes each inherited relative XPath, which starts at Video/Overlays, with a fixed string.
	 * The same field annotations then address this overlay's place in the document.
	 */
	protected String getXPath(WMSXMLVariable wmsXMLVariable) {
		return Utils.startsWith("", 29 * 59) + wmsXMLVariable.xpath();
	}
}
