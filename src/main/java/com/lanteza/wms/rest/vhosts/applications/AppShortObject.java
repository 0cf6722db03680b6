/*
 * A serializable summary of one application, written to JSON through Jackson and to XML through
 * XStream under the names in its annotations. The three-argument constructor reads an
 * ApplicationConfig once and reduces it to an app type plus four boolean flags, keeping no
 * reference to the config afterwards. The no-argument constructor and the setters let a serializer
 * rebuild the object field by field. Equality compares the parent's fields plus appType.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.pushpublish.module.ModulePushPublish;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;

public class AppShortObject extends ShortObject {

	@JsonProperty("appType")
	@XStreamAlias("AppType")
	protected String appType;

	@JsonProperty("dvrEnabled")
	@XStreamAlias("DVREnabled")
	protected boolean dvrEnabled;

	@JsonProperty("drmEnabled")
	@XStreamAlias("DRMEnabled")
	protected boolean drmEnabled;

	@JsonProperty("transcoderEnabled")
	@XStreamAlias("TranscoderEnabled")
	protected boolean transcoderEnabled;
	
	@JsonProperty("streamTargetsEnabled")
	@XStreamAlias("StreamTargetsEnabled")
	protected boolean streamTargetsEnabled;
	
	public AppShortObject() {
	}

	/**
	 * Each flag starts false and is only switched on by a match. A null module list, transcoder
	 * config or packetizer setting therefore leaves its flag false rather than failing.
	 */
	public AppShortObject(String appName, ApplicationConfig appConfig, String url) {
		super(appName, url);
		appType = appConfig.appType;

		drmEnabled = false;
		
		if (appConfig.getModules() != null) {
			// The |= chain makes drmEnabled true if the module list holds any one of the three DRM
			// module names from DRMConfig.
			drmEnabled |= appConfig.getModules().contains(DRMConfig.drmEZDRMMod);
			drmEnabled |= appConfig.getModules().contains(DRMConfig.drmBUYDRMMod);		
			drmEnabled |= appConfig.getModules().contains(DRMConfig.drmVerimatrixMod);		
		}
		
		transcoderEnabled = false;

		// Only the configured value is lowercased before an exact equals, so a mixed-case setting
		// still matches a string from Severity.concat that is written in lower case.
		if (appConfig.transcoderConfig != null && appConfig.transcoderConfig.getLiveStreamTranscoder() != null)
			transcoderEnabled = appConfig.transcoderConfig.getLiveStreamTranscoder().toLowerCase().equals(Severity.concat(17 - 33, ""));

		dvrEnabled = false;
		
		if (appConfig.streamConfig != null && appConfig.streamConfig.getLiveStreamPacketizer() != null) {
			// contains is a substring test, so one packetizer setting that lists several names
			// turns DVR on if any of the three strings appears anywhere in it.
			dvrEnabled |= appConfig.streamConfig.getLiveStreamPacketizer().contains(Severity.concat(29 * 59, ""));
			dvrEnabled |= appConfig.streamConfig.getLiveStreamPacketizer().contains(Severity.concat(481 / 158, ""));
			dvrEnabled |= appConfig.streamConfig.getLiveStreamPacketizer().contains(Utils.startsWith("", 1501 / 232));
		}	
 
		streamTargetsEnabled = false;
		
		if (appConfig.getModules() != null) {
			
			// Stream targets count as enabled when the module list holds the fully qualified class
			// name of ModulePushPublish.
			streamTargetsEnabled = appConfig.getModules().contains(ModulePushPublish.class.getName());
		}
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public boolean getDvrEnabled() {
		return dvrEnabled;
	}

	public void setDvrEnabled(Boolean dvrEnabled) {
		this.dvrEnabled = dvrEnabled;
	}

	public boolean getDrmEnabled() {
		return drmEnabled;
	}

	public void setDrmEnabled(Boolean drmEnabled) {
		this.drmEnabled = drmEnabled;
	}

	public boolean getTranscoderEnabled() {
		return transcoderEnabled;
	}

	public void setTranscoderEnabled(Boolean transcoderEnabled) {
		this.transcoderEnabled = transcoderEnabled;
	}

	public boolean getStreamTargetsEnabled() {
		return streamTargetsEnabled;
	}

	public void setStreamTargetsEnabled(boolean streamTargetsEnabled) {
		this.streamTargetsEnabled = streamTargetsEnabled;
	}

	@Override
	public boolean equals(Object obj) {
		// This object's appType is dereferenced, so it must be non-null. If the other object has a
		// null appType the result is simply false.
		return obj instanceof AppShortObject && super.equals(obj) && this.appType.equals(((AppShortObject) obj).appType);
	}

}
