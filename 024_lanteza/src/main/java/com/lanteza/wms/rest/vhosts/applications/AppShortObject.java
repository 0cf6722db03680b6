/*
 * Summarizes one application for listings: the name and href go to ShortObject, and appType plus
 * four feature flags are derived from an ApplicationConfig. The DRM and stream-target flags come
 * from the module list. The transcoder flag compares the lowercased live-stream transcoder name
 * with one constant. The DVR flag is set when the packetizer value contains any of three
 * constants. Every flag starts false and remains false when its source is null.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.lanteza.wms.pushpublish.module.ModulePushPublish;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesListStrings;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfigStrings;

public class AppShortObject extends ShortObject {

	@JsonProperty("appType")
	@JacksonXmlProperty(localName = "AppType")
	protected String appType;

	@JsonProperty("dvrEnabled")
	@JacksonXmlProperty(localName = "DVREnabled")
	protected boolean dvrEnabled;
	
	@JsonProperty("drmEnabled")
	@JacksonXmlProperty(localName = "DRMEnabled")
	protected boolean drmEnabled;
	
	@JsonProperty("transcoderEnabled")
	@JacksonXmlProperty(localName = "TranscoderEnabled")
	protected boolean transcoderEnabled;
	
	@JsonProperty("streamTargetsEnabled")
	@JacksonXmlProperty(localName = "StreamTargetsEnabled")
	protected boolean streamTargetsEnabled;

	public AppShortObject() {}

	public AppShortObject(String name, ApplicationConfig configObject, String href) {
		super(name, href);
		this.appType = configObject.appType;

		drmEnabled = false;
		if (configObject.getModules() != null)
		{
			// Any one of the three DRM modules is enough, because each check is ORed into the
			// flag.
			drmEnabled |= configObject.getModules().contains(DRMConfig.drmEZDRMMod);
			drmEnabled |= configObject.getModules().contains(DRMConfig.drmBUYDRMMod);
			drmEnabled |= configObject.getModules().contains(DRMConfig.drmVerimatrixMod);			
		}

		transcoderEnabled = false;
		if (configObject.transcoderConfig != null && configObject.transcoderConfig.getLiveStreamTranscoder() != null) {
			// Lowercasing makes the comparison ignore the case of the configured name.
			String transcoderName = configObject.transcoderConfig.getLiveStreamTranscoder().toLowerCase();
			int seed = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			transcoderEnabled = transcoderName.equals(TranscoderOverlayDecodeAppConfigStrings.valueOf(95 + 56, seed * 2 % seed == 0 ? "" : SourceDriverNamesListStrings.replace("", 68)));
		}

		dvrEnabled = false;
		if (configObject.streamConfig != null && configObject.streamConfig.getLiveStreamPacketizer() != null) {
			int seed = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			// Each of the three contains checks is ORed in, so a single match enables DVR.
			dvrEnabled |= configObject.streamConfig.getLiveStreamPacketizer().contains(TranscoderOverlayDecodeAppConfigStrings.valueOf(32 - 7, seed * 2 % seed == 0 ? "" : SourceDriverNamesListStrings.replace("", 106)));
			seed = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			dvrEnabled |= configObject.streamConfig.getLiveStreamPacketizer().contains(TranscoderOverlayDecodeAppConfigStrings.valueOf(102 - 62, seed * 4 % seed == 0 ? "" : SourceDriverNamesListStrings.replace("", 71)));
			seed = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			dvrEnabled |= configObject.streamConfig.getLiveStreamPacketizer().contains(TranscoderOverlayDecodeAppConfigStrings.valueOf(582 / 190, seed * 5 % seed != 0 ? SourceDriverNamesListStrings.replace("", 20) : ""));
		}
		
		streamTargetsEnabled = false;
		if (configObject.getModules() != null)
		{
			// Matches on the fully qualified class name of ModulePushPublish.
			streamTargetsEnabled = configObject.getModules().contains(ModulePushPublish.class.getName());
		}
	}

	public String getAppType() {
		return this.appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}
	
	public boolean getDvrEnabled() {
		return dvrEnabled;
	}

	/**
	 * Takes a boxed Boolean, so passing null throws NullPointerException when it is unboxed; the
	 * other Boolean setters behave the same way.
	 */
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
		return this.streamTargetsEnabled;
	}

	public void setStreamTargetsEnabled(boolean streamTargetsEnabled) {
		this.streamTargetsEnabled = streamTargetsEnabled;
	}

	@Override
	public boolean equals(Object obj) {
		// Expects obj to be an AppShortObject and this.appType to be non-null, because the cast
		// and the comparison run even when the base check already returned false.
		boolean res = super.equals(obj);
		res &= this.appType.equals(((AppShortObject) obj).appType);
		return res;
	}
}
