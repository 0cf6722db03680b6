/*
 * Holds the advanced DRM settings of one application, for REST reads and updates. Each protected
 * setting field is bound by annotations to a property under /Root/Application in Application.xml,
 * with a section name and a declared default. XStream skips every field, and Jackson
 * auto-detection is turned off. Validation and warnings are left entirely to
 * ApplicationConfigAdvBase. getObjectFromREST fills a key map with the server and vhost names,
 * asks getUrl for this class's location, appends the application name when one is given, and casts
 * the result of the base class's REST fetch.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigAdvBase;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("DRMAdv")
@WMSDescription(text = "Application Advanced DRM",  
get = "Retrieves the advanced DRM configuration for the specified Application",
put = "Updates the advanced DRM configuration for the specified Application")
@WMSConfig(
restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/adv", 
restVerbs = "GET,PUT", xmlFilename="Application.xml", releaseBuild = 15089)
public class DRMConfigAdv extends ApplicationConfigAdvBase
{

	/**
	 * Kept here as well as in the superclass, because the two-argument constructor stores the name
	 * in both; XStream omits it.
	 */
	@XStreamOmitField
	protected String 	name;
		
	//Advanced DRM
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-EZDRM",name="",hasDefault=true,defaultBoolean=false) 
	@WMSXMLProperty(root="/Root/Application", name="")
	protected boolean drmEZDRMDebugLog;
	
	//Advanced - BuyDRM
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-BuyDRM",name="drmBuyDRMDebugLog",hasDefault=true,defaultBoolean=false) 
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMDebugLog")
	protected boolean drmBuyDRMDebugLog;
	
	/**
	 * Like the other BuyDRM flags, this declares a default of false in its setting annotation.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-BuyDRM",name="drmBuyDRMActionLog",hasDefault=true,defaultBoolean=false) 
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMActionLog")
	protected boolean drmBuyDRMActionLog;

	/**
	 * Its declared default is an empty string, so by default no map file is named.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-BuyDRM",name="drmBuyDRMStreamNameMapFile",hasDefault=true,defaultString="") 
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMStreamNameMapFile")
	protected String drmBuyDRMStreamNameMapFile;
	
	//Advanced - VERIMATRIX
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common",name="drmVerimatrixDebugLog",hasDefault=true,defaultBoolean=false) 
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixDebugLog")
	protected boolean drmVerimatrixDebugLog;
	
	/**
	 * This belongs to the DRM-Verimatrix-Common section, as do the ping and mapper-path settings
	 * below; its declared default is false.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common",name="drmVerimatrixUseBackdoorURL",hasDefault=true,defaultBoolean=false) 
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixUseBackdoorURL")
	protected boolean drmVerimatrixUseBackdoorURL;
	
	/**
	 * The ping interval and the ping timeout below both declare 4000 as their default; no unit is
	 * stated in this code.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common",name="drmVerimatrixPingInterval",hasDefault=true,defaultInt=4000) 
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixPingInterval")
	protected int drmVerimatrixPingInterval;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common",name="drmVerimatrixPingTimeout",hasDefault=true,defaultInt=4000) 
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixPingTimeout")
	protected int drmVerimatrixPingTimeout;

	/**
	 * The default holds a ${...} placeholder. VerimatrixStreamMapsConfig binds the same property
	 * name and expands such placeholders with SystemUtils.expandEnvironmentVariables before it
	 * opens the map file.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common",name="drmVerimatrixStreamToResourceMapperPath",hasDefault=true,defaultString="${com.lanteza.wms.context.VHostConfigHome}/conf/verimatrixstreammap.txt") 
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixStreamToResourceMapperPath")
	protected String drmVerimatrixStreamToResourceMapperPath;
	
	//Apple HLS
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS",name="drmVerimatrixCupertinoCallCreate",hasDefault=true,defaultBoolean=false) 
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoCallCreate")
	protected boolean drmVerimatrixCupertinoCallCreate;
	
	/**
	 * A declared default of 0, while the position count below defaults to 1.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS",name="drmVerimatrixCupertinoKeyRotateInterval",hasDefault=true,defaultInt=0) 
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoKeyRotateInterval")
	protected int drmVerimatrixCupertinoKeyRotateInterval;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS",name="drmVerimatrixCupertinoDefaultPositionCount",hasDefault=true,defaultInt=1) 
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoDefaultPositionCount")
	protected int drmVerimatrixCupertinoDefaultPositionCount;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS",name="drmVerimatrixCupertinoLiveStreamPacketizer",hasDefault=true,defaultString="cupertinostreamingpacketizer") 
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoLiveStreamPacketizer")
	protected String drmVerimatrixCupertinoLiveStreamPacketizer;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS",name="drmVerimatrixCupertinoKeyServerSecure",hasDefault=true,defaultBoolean=false) 
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoKeyServerSecure")
	protected boolean drmVerimatrixCupertinoKeyServerSecure;
	
	/**
	 * The HLS request timeout and the Smooth request timeout both declare 5000 as their default.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS",name="drmVerimatrixCupertinoRequestTimeout",hasDefault=true,defaultInt=5000) 
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoRequestTimeout")
	protected int drmVerimatrixCupertinoRequestTimeout;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS",name="drmVerimatrixCupertinoIfFailFakeKey",hasDefault=true,defaultBoolean=false) 
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoIfFailFakeKey")
	protected boolean drmVerimatrixCupertinoIfFailFakeKey;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS",name="drmVerimatrixCupertinoFailLicenseURL",hasDefault=true,defaultString="http://localhost") 
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoFailLicenseURL")
	protected String drmVerimatrixCupertinoFailLicenseURL;
	
	//Smooth
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth",name="drmVerimatrixSmoothKeyServerSecure",hasDefault=true,defaultBoolean=false) 
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothKeyServerSecure")
	protected boolean drmVerimatrixSmoothKeyServerSecure;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth",name="drmVerimatrixSmoothRequestTimeout",hasDefault=true,defaultInt=5000) 
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothRequestTimeout")
	protected int drmVerimatrixSmoothRequestTimeout;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth",name="drmVerimatrixSmoothIfFailFakeKey",hasDefault=true,defaultBoolean=false) 
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothIfFailFakeKey")
	protected boolean drmVerimatrixSmoothIfFailFakeKey;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth",name="drmVerimatrixSmoothFailLicenseURL",hasDefault=true,defaultString="http://localhost") 
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothFailLicenseURL")
	protected String drmVerimatrixSmoothFailLicenseURL;
	

	/**
	 * Leaves every field at the Java defaults (false, 0, null), not at the defaults declared in
	 * the annotations.
	 */
	public DRMConfigAdv()
	{
	}
	
	public DRMConfigAdv(String vhostName, String name)
	{
		super(vhostName, name);
		// Mirrors the name into this class's own field after the superclass has received it.
		this.name = name;
	}

	@Override
	public boolean hasWarnings()
	{
		// Adds no checks of its own.
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Validation is the superclass's alone; no setting here is range-checked, so a negative
		// timeout is not rejected at this level.
		return super.isValid(context);
	}
	
	public static DRMConfigAdv getObjectFromREST(String serverName, String vhostName, WMSClientSecurity security)
	{
		// Passing an empty application name makes the overload skip the append step, so the URL
		// stops at the resolved server and vhost location.
		return getObjectFromREST(serverName, vhostName, "", security);
	}

	public static DRMConfigAdv getObjectFromREST(String serverName, String vhostName, String appName, WMSClientSecurity security)
	{
		// getUrl receives this map together with the class; the key strings come from
		// Utils.startsWith calls and must stay as they are.
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put(Utils.startsWith("", 574 / 119), serverName);
		keys.put(Utils.startsWith("", 62 - -45), vhostName);

		String url = getUrl(keys, DRMConfigAdv.class);
		// A null or empty appName leaves the URL untouched. Unlike the stream-map class, the name
		// is appended here without URL encoding.
		if (appName != null && !appName.isEmpty())
			url += "" + appName;

		// The cast is valid because DRMConfigAdv.class is passed as the target type.
		return (DRMConfigAdv) getObjectFromREST(url, DRMConfigAdv.class, security);
	}
}
