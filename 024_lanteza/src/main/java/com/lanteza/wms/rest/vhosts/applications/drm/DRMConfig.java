/*
 * Holds one application's DRM settings, served over REST GET and PUT and stored in
 * Application.xml. Jackson maps the annotated fields to JSON and XML names, and the WMSXMLProperty
 * entries give each setting's XML location and default. Both constructors first build three static
 * module descriptors that all instances share. On load, the licence type and in-use flag come from
 * the thread's server status before the parent class parses the node. On save, validation requires
 * a key server address and port for each Verimatrix protection that is switched on, and the
 * application-info cache is refreshed before the parent class persists.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.server.ServerStatusConfig;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesListStrings;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModuleConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfigStrings;

import jakarta.validation.ConstraintValidatorContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JacksonXmlRootElement(localName = DRMConfig.JacksonXMLRootName)
@WMSDescription(text = "Application DRM", get = "Retrieves the DRM configuration for the specified Application", put = "Updates the DRM configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm", restVerbs = "GET,PUT", xmlFilename = "Application.xml", releaseBuild = 15089L)
public class DRMConfig extends ApplicationConfigBase
{
	public static final String JacksonXMLRootName = "DRM";

	/**
	 * Has no WMSXMLProperty mapping; loadXMLNode fills it from the thread's server status, or from
	 * a helper string when DRM is not licensed.
	 */
	@JsonProperty(value = "licenseType")
	@JacksonXmlProperty(localName = "LicenseType")
	protected String licenseType;

	/**
	 * Also has no WMSXMLProperty mapping; loadXMLNode copies it from the server status's
	 * DRM-in-use flag.
	 */
	@JsonProperty(value = "inUse")
	@JacksonXmlProperty(localName = "InUse")
	protected boolean inUse;

	@JsonProperty(value = "ezDRMUsername")
	@JacksonXmlProperty(localName = "EZDRMUsername")
	@WMSXMLProperty(root="/Root/Application", name="", defaultValue="")
	protected String drmEZDRMUsername;

	@JsonProperty(value = "ezDRMPassword")
	@JacksonXmlProperty(localName = "EZDRMPassword")
	@WMSXMLProperty(root="/Root/Application", name="", defaultValue="")
	protected String drmEZDRMPassword;

	/**
	 * Each WMSXMLProperty gives the XML root path, the property name under it and the default
	 * value text, which for booleans and ints is written as "false" or "0".
	 */
	@JsonProperty(value = "buyDRMUserKey")
	@JacksonXmlProperty(localName = "BuyDRMUserKey")
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMUserKey", defaultValue="")
	protected String drmBuyDRMUserKey;

	@JsonProperty(value = "buyDRMProtectSmoothStreaming")
	@JacksonXmlProperty(localName = "BuyDRMProtectSmoothStreaming")
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMProtectSmoothStreaming", defaultValue="false")
	protected boolean drmBuyDRMProtectSmoothStreaming;

	@JsonProperty(value = "buyDRMProtectCupertinoStreaming")
	@JacksonXmlProperty(localName = "BuyDRMProtectCupertinoStreaming")
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMProtectCupertinoStreaming", defaultValue="false")
	protected boolean drmBuyDRMProtectCupertinoStreaming;

	@JsonProperty(value = "buyDRMProtectMpegDashStreaming")
	@JacksonXmlProperty(localName = "BuyDRMProtectMpegDashStreaming")
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMProtectMpegDashStreaming", defaultValue="false")
	protected boolean drmBuyDRMProtectMpegDashStreaming;

	/**
	 * Switching this on makes isValid require both the Cupertino key server address and port
	 * below.
	 */
	@JsonProperty(value = "verimatrixProtectCupertinoStreaming")
	@JacksonXmlProperty(localName = "VerimatrixProtectCupertinoStreaming")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixProtectCupertinoStreaming", defaultValue="false")
	protected boolean drmVerimatrixProtectCupertinoStreaming;

	@JsonProperty(value = "verimatrixCupertinoKeyServerIpAddress")
	@JacksonXmlProperty(localName = "VerimatrixCupertinoKeyServerIpAddress")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoKeyServerIpAddress", defaultValue="")
	protected String drmVerimatrixCupertinoKeyServerIpAddress;

	/**
	 * Defaults to 0, which isValid rejects (it requires at least 1) whenever Cupertino protection
	 * is switched on.
	 */
	@JsonProperty(value = "verimatrixCupertinoKeyServerPort")
	@JacksonXmlProperty(localName = "VerimatrixCupertinoKeyServerPort")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoKeyServerPort", defaultValue="0")
	protected int drmVerimatrixCupertinoKeyServerPort;

	@JsonProperty(value = "verimatrixCupertinoVODPerSessionKeys")
	@JacksonXmlProperty(localName = "VerimatrixCupertinoVODPerSessionKeys")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoVODPerSessionKeys", defaultValue="false")
	protected boolean drmVerimatrixCupertinoVODPerSessionKeys;

	/**
	 * Switching this on makes isValid require both the Smooth key server address and port below,
	 * checked separately from the Cupertino pair.
	 */
	@JsonProperty(value = "verimatrixProtectSmoothStreaming")
	@JacksonXmlProperty(localName = "VerimatrixProtectSmoothStreaming")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixProtectSmoothStreaming", defaultValue="false")
	protected boolean drmVerimatrixProtectSmoothStreaming;

	@JsonProperty(value = "verimatrixSmoothKeyServerIpAddress")
	@JacksonXmlProperty(localName = "VerimatrixSmoothKeyServerIpAddress")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothKeyServerIpAddress", defaultValue="")
	protected String drmVerimatrixSmoothKeyServerIpAddress;

	/**
	 * Defaults to 0, so enabling Smooth protection without setting this fails validation.
	 */
	@JsonProperty(value = "verimatrixSmoothKeyServerPort")
	@JacksonXmlProperty(localName = "VerimatrixSmoothKeyServerPort")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothKeyServerPort", defaultValue="0")
	protected int drmVerimatrixSmoothKeyServerPort;

	@JsonProperty(value = "cupertinoEncryptionAPIBased")
	@JacksonXmlProperty(localName = "CupertinoEncryptionAPIBased")
	@WMSXMLProperty(root="/Root/Application", name="cupertinoEncryptionAPIBased", defaultValue="false")
	protected boolean cupertinoEncryptionAPIBased;

	/**
	 * Nested stream-map objects have no WMSXMLProperty mapping, and neither constructor creates
	 * them, so they hold whatever deserialization or the setters supply.
	 */
	@JsonProperty(value = "buyDRMStreamMaps")
	@JacksonXmlProperty(localName = "BuyDRMStreamMaps")
	protected BuyDRMStreamMapsConfig buyDRMStreamMapObject;

	@JsonProperty(value = "verimatrixStreamMaps")
	@JacksonXmlProperty(localName = "VerimatrixStreamMaps")
	protected VerimatrixStreamMapsConfig verimatrixStreamMapObject;

	/**
	 * Both constructors call initModules so the shared module descriptors exist before any
	 * instance is used; after the first call its null checks make later calls do no work.
	 */
	public DRMConfig()
	{
		initModules();
	}

	/**
	 * Passes the vhost and application names to the base class, which owns those fields.
	 */
	public DRMConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
		initModules();
	}

	/**
	 * Plain accessors; because auto-detection is off, Jackson does not use them, so they only
	 * serve Java callers.
	 */
	public String getLicenseType()
	{
		return licenseType;
	}

	public void setLicenseType(String licenseType)
	{
		this.licenseType = licenseType;
	}

	public boolean isInUse()
	{
		return inUse;
	}

	public void setInUse(boolean inUse)
	{
		this.inUse = inUse;
	}

	public String getDrmEZDRMUsername()
	{
		return drmEZDRMUsername;
	}

	public void setDrmEZDRMUsername(String drmEZDRMUsername)
	{
		this.drmEZDRMUsername = drmEZDRMUsername;
	}

	public String getDrmEZDRMPassword()
	{
		return drmEZDRMPassword;
	}

	public void setDrmEZDRMPassword(String drmEZDRMPassword)
	{
		this.drmEZDRMPassword = drmEZDRMPassword;
	}

	public String getDrmBuyDRMUserKey()
	{
		return drmBuyDRMUserKey;
	}

	public void setDrmBuyDRMUserKey(String drmBuyDRMUserKey)
	{
		this.drmBuyDRMUserKey = drmBuyDRMUserKey;
	}

	public boolean isDrmBuyDRMProtectSmoothStreaming()
	{
		return drmBuyDRMProtectSmoothStreaming;
	}

	public void setDrmBuyDRMProtectSmoothStreaming(boolean drmBuyDRMProtectSmoothStreaming)
	{
		this.drmBuyDRMProtectSmoothStreaming = drmBuyDRMProtectSmoothStreaming;
	}

	public boolean isDrmBuyDRMProtectCupertinoStreaming()
	{
		return drmBuyDRMProtectCupertinoStreaming;
	}

	public void setDrmBuyDRMProtectCupertinoStreaming(boolean drmBuyDRMProtectCupertinoStreaming)
	{
		this.drmBuyDRMProtectCupertinoStreaming = drmBuyDRMProtectCupertinoStreaming;
	}

	public boolean isDrmBuyDRMProtectMpegDashStreaming()
	{
		return drmBuyDRMProtectMpegDashStreaming;
	}

	public void setDrmBuyDRMProtectMpegDashStreaming(boolean drmBuyDRMProtectMpegDashStreaming)
	{
		this.drmBuyDRMProtectMpegDashStreaming = drmBuyDRMProtectMpegDashStreaming;
	}

	public BuyDRMStreamMapsConfig getBuyDRMStreamMapObject()
	{
		return buyDRMStreamMapObject;
	}

	public void setBuyDRMStreamMapObject(BuyDRMStreamMapsConfig buyDRMStreamMapObject)
	{
		this.buyDRMStreamMapObject = buyDRMStreamMapObject;
	}

	public boolean isDrmVerimatrixProtectCupertinoStreaming()
	{
		return drmVerimatrixProtectCupertinoStreaming;
	}

	public void setDrmVerimatrixProtectCupertinoStreaming(boolean drmVerimatrixProtectCupertinoStreaming)
	{
		this.drmVerimatrixProtectCupertinoStreaming = drmVerimatrixProtectCupertinoStreaming;
	}

	public String getDrmVerimatrixCupertinoKeyServerIpAddress()
	{
		return drmVerimatrixCupertinoKeyServerIpAddress;
	}

	public void setDrmVerimatrixCupertinoKeyServerIpAddress(String drmVerimatrixCupertinoKeyServerIpAddress)
	{
		this.drmVerimatrixCupertinoKeyServerIpAddress = drmVerimatrixCupertinoKeyServerIpAddress;
	}

	public int getDrmVerimatrixCupertinoKeyServerPort()
	{
		return drmVerimatrixCupertinoKeyServerPort;
	}

	public void setDrmVerimatrixCupertinoKeyServerPort(int drmVerimatrixCupertinoKeyServerPort)
	{
		this.drmVerimatrixCupertinoKeyServerPort = drmVerimatrixCupertinoKeyServerPort;
	}

	public boolean isDrmVerimatrixCupertinoVODPerSessionKeys()
	{
		return drmVerimatrixCupertinoVODPerSessionKeys;
	}

	public void setDrmVerimatrixCupertinoVODPerSessionKeys(boolean drmVerimatrixCupertinoVODPerSessionKeys)
	{
		this.drmVerimatrixCupertinoVODPerSessionKeys = drmVerimatrixCupertinoVODPerSessionKeys;
	}

	public boolean isDrmVerimatrixProtectSmoothStreaming()
	{
		return drmVerimatrixProtectSmoothStreaming;
	}

	public void setDrmVerimatrixProtectSmoothStreaming(boolean drmVerimatrixProtectSmoothStreaming)
	{
		this.drmVerimatrixProtectSmoothStreaming = drmVerimatrixProtectSmoothStreaming;
	}

	public String getDrmVerimatrixSmoothKeyServerIpAddress()
	{
		return drmVerimatrixSmoothKeyServerIpAddress;
	}

	public void setDrmVerimatrixSmoothKeyServerIpAddress(String drmVerimatrixSmoothKeyServerIpAddress)
	{
		this.drmVerimatrixSmoothKeyServerIpAddress = drmVerimatrixSmoothKeyServerIpAddress;
	}

	public int getDrmVerimatrixSmoothKeyServerPort()
	{
		return drmVerimatrixSmoothKeyServerPort;
	}

	public void setDrmVerimatrixSmoothKeyServerPort(int drmVerimatrixSmoothKeyServerPort)
	{
		this.drmVerimatrixSmoothKeyServerPort = drmVerimatrixSmoothKeyServerPort;
	}

	public VerimatrixStreamMapsConfig getVerimatrixStreamMapObject()
	{
		return verimatrixStreamMapObject;
	}

	public void setVerimatrixStreamMapObject(VerimatrixStreamMapsConfig verimatrixStreamMapObject)
	{
		this.verimatrixStreamMapObject = verimatrixStreamMapObject;
	}

	public boolean isCupertinoEncryptionAPIBased()
	{
		return cupertinoEncryptionAPIBased;
	}

	public void setCupertinoEncryptionAPIBased(boolean cupertinoEncryptionAPIBased)
	{
		this.cupertinoEncryptionAPIBased = cupertinoEncryptionAPIBased;
	}

	/**
	 * Supplies the field list that the base class works from, dropping any field whose name has
	 * both a prefix and a suffix taken from the string helper.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		// getClass() is the runtime class, so a subclass instance would list only its own declared
		// fields, not DRMConfig's; Arrays.asList wraps the array without copying it.
		List<Field> fieldList = Arrays.asList(this.getClass().getDeclaredFields());
		List<Field> onFieldList = new ArrayList<Field>();
		for(Field f : fieldList)
		{
			String fieldName = f.getName();
			// fields matching both the encoded prefix and suffix are left out
			int prefixKey = SourceDriverNamesListStrings.replace();
			// The suffix string is computed only for names that already match the prefix; a field
			// is kept unless both checks match.
			if(fieldName.startsWith(SourceDriverNamesListStrings.replace(prefixKey * 2 % prefixKey != 0 ? TranscoderOverlayDecodeAppConfigStrings.valueOf(56, "") : "", 850 / 144)))
			{
				int suffixKey = SourceDriverNamesListStrings.replace();
				if(fieldName.endsWith(SourceDriverNamesListStrings.replace(suffixKey * 5 % suffixKey == 0 ? "" : SourceDriverNamesListStrings.replace("", 36), 57 - -2)))
					continue;
			}
			onFieldList.add(f);
		}
		// Reflection order is kept as returned; Java does not promise any particular order for
		// getDeclaredFields.
		return (Field[]) onFieldList.toArray(new Field[onFieldList.size()]);
	}

	/**
	 * Shared, publicly writable module descriptors; each stays null until initModules builds it.
	 */
	public static ModuleConfig drmEZDRMMod = null;
	public static ModuleConfig drmBUYDRMMod = null;
	public static ModuleConfig drmVerimatrixMod = null;

	/**
	 * Builds each of the three descriptors independently, and only while its static field is still
	 * null, so assigning a descriptor from outside beforehand stops that one from being rebuilt.
	 */
	public static void initModules()
	{
		if (drmEZDRMMod == null)
		{
			// This local shadows the static field of the same name, so the static is assigned only
			// once name, order, description and class name are all set.
			ModuleConfig drmEZDRMMod = new ModuleConfig();
			int nameKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			drmEZDRMMod.setName(TranscoderOverlayDecodeAppConfigStrings.valueOf(45 * 53, nameKey * 3 % nameKey == 0 ? "" : SourceDriverNamesListStrings.replace("", 1)));
			// All three descriptors use the same order value, 999.
			drmEZDRMMod.setOrder(999);
			int descriptionKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			drmEZDRMMod.setDescription(TranscoderOverlayDecodeAppConfigStrings.valueOf(3 + 24, descriptionKey * 3 % descriptionKey == 0 ? "" : TranscoderOverlayDecodeAppConfigStrings.valueOf(50, "")));
			int classNameKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			drmEZDRMMod.setClassName(TranscoderOverlayDecodeAppConfigStrings.valueOf(37 * 17, classNameKey * 3 % classNameKey == 0 ? "" : SourceDriverNamesListStrings.replace("", 6)));
			// Qualified with the class name to reach the static field past the local variable of
			// the same name.
			DRMConfig.drmEZDRMMod = drmEZDRMMod;
		}

		if (drmBUYDRMMod == null)
		{
			ModuleConfig drmBUYDRMMod = new ModuleConfig();
			int nameKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			drmBUYDRMMod.setName(TranscoderOverlayDecodeAppConfigStrings.valueOf(47 * 15, nameKey * 4 % nameKey == 0 ? "" : SourceDriverNamesListStrings.replace("", 2)));
			drmBUYDRMMod.setOrder(999);
			int descriptionKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			drmBUYDRMMod.setDescription(TranscoderOverlayDecodeAppConfigStrings.valueOf(52 - -62, descriptionKey * 5 % descriptionKey != 0 ? SourceDriverNamesListStrings.replace("", 121) : ""));
			int classNameKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			drmBUYDRMMod.setClassName(TranscoderOverlayDecodeAppConfigStrings.valueOf(-66 - -3, classNameKey * 2 % classNameKey == 0 ? "" : TranscoderOverlayDecodeAppConfigStrings.valueOf(123, "")));
			DRMConfig.drmBUYDRMMod = drmBUYDRMMod;
		}

		if (drmVerimatrixMod == null)
		{
			ModuleConfig drmVerimatrixMod = new ModuleConfig();
			int nameKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			drmVerimatrixMod.setName(TranscoderOverlayDecodeAppConfigStrings.valueOf(-49 - 31, nameKey * 5 % nameKey != 0 ? TranscoderOverlayDecodeAppConfigStrings.valueOf(53, "") : ""));
			drmVerimatrixMod.setOrder(999);
			int descriptionKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			drmVerimatrixMod.setDescription(TranscoderOverlayDecodeAppConfigStrings.valueOf(43 * 59, descriptionKey * 4 % descriptionKey == 0 ? "" : SourceDriverNamesListStrings.replace("", 46)));
			int classNameKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			drmVerimatrixMod.setClassName(TranscoderOverlayDecodeAppConfigStrings.valueOf(61 * 7, classNameKey * 3 % classNameKey == 0 ? "" : TranscoderOverlayDecodeAppConfigStrings.valueOf(106, "")));
			DRMConfig.drmVerimatrixMod = drmVerimatrixMod;
		}
	}

	/**
	 * Starts from the parent's result and can only turn it false; each failed rule adds its own
	 * error message through addErrorMessage, so one call can report several problems.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValid = super.isValid(context);

		// When a save-field list exists and lacks either of two names from the string helper, the
		// DRM checks are skipped and the parent's result is returned unchanged; when the list is
		// null, the checks always run.
		if (saveFieldList != null)
		{
			int firstFieldKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			if (!saveFieldList.contains(TranscoderOverlayDecodeAppConfigStrings.valueOf(450 / 149, firstFieldKey * 3 % firstFieldKey == 0 ? "" : TranscoderOverlayDecodeAppConfigStrings.valueOf(15, ""))))
				return isValid;

			int secondFieldKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
			if (!saveFieldList.contains(TranscoderOverlayDecodeAppConfigStrings.valueOf(250 / 58, secondFieldKey * 3 % secondFieldKey != 0 ? TranscoderOverlayDecodeAppConfigStrings.valueOf(55, "") : "")))
				return isValid;
		}

		// Example: Cupertino protection on, address "" and port 0 gives two error messages and a
		// false result; with address set and port 8080 neither check fires.
		if (drmVerimatrixProtectCupertinoStreaming)
		{
			// The null test must come first; calling length() on a null address would throw.
			if (drmVerimatrixCupertinoKeyServerIpAddress == null || drmVerimatrixCupertinoKeyServerIpAddress.length() < 1)
			{
				int messageKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
				String message = TranscoderOverlayDecodeAppConfigStrings.valueOf(544 / 95, messageKey * 4 % messageKey == 0 ? "" : TranscoderOverlayDecodeAppConfigStrings.valueOf(18, ""));
				int fieldKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
				addErrorMessage(context, message, TranscoderOverlayDecodeAppConfigStrings.valueOf(1140 / 249, fieldKey * 5 % fieldKey == 0 ? "" : TranscoderOverlayDecodeAppConfigStrings.valueOf(94, "")));
				isValid = false;
			}

			if (drmVerimatrixCupertinoKeyServerPort < 1)
			{
				int messageKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
				String message = TranscoderOverlayDecodeAppConfigStrings.valueOf(78 + 6, messageKey * 2 % messageKey == 0 ? "" : TranscoderOverlayDecodeAppConfigStrings.valueOf(111, ""));
				int fieldKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
				addErrorMessage(context, message, TranscoderOverlayDecodeAppConfigStrings.valueOf(13 * 23, fieldKey * 4 % fieldKey == 0 ? "" : SourceDriverNamesListStrings.replace("", 31)));
				isValid = false;
			}
		}

		// Runs whether or not the Cupertino block failed, so both protections' errors show up
		// together.
		if (drmVerimatrixProtectSmoothStreaming)
		{
			if (drmVerimatrixSmoothKeyServerIpAddress == null || drmVerimatrixSmoothKeyServerIpAddress.length() < 1)
			{
				int messageKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
				String message = TranscoderOverlayDecodeAppConfigStrings.valueOf(90 - 55, messageKey * 4 % messageKey == 0 ? "" : TranscoderOverlayDecodeAppConfigStrings.valueOf(27, ""));
				int fieldKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
				addErrorMessage(context, message, TranscoderOverlayDecodeAppConfigStrings.valueOf(3 * 15, fieldKey * 4 % fieldKey == 0 ? "" : TranscoderOverlayDecodeAppConfigStrings.valueOf(124, "")));
				isValid = false;
			}

			if (drmVerimatrixSmoothKeyServerPort < 1)
			{
				int messageKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
				String message = TranscoderOverlayDecodeAppConfigStrings.valueOf(41 * 23, messageKey * 2 % messageKey != 0 ? SourceDriverNamesListStrings.replace("", 126) : "");
				int fieldKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
				addErrorMessage(context, message, TranscoderOverlayDecodeAppConfigStrings.valueOf(-60 - 47, fieldKey * 3 % fieldKey != 0 ? TranscoderOverlayDecodeAppConfigStrings.valueOf(123, "") : ""));
				isValid = false;
			}
		}

		// Carries the parent's result and any DRM failures together; a false from super stays
		// false even if every DRM check passes.
		return isValid;
	}

	/**
	 * Adds no DRM-specific warnings; the parent class alone decides.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	/**
	 * Re-reads the vhost and application names from string variables into the inherited fields
	 * before anything else, so the cache update below is keyed by the current request's names.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		int vhostKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
		vhostName = getStringVariable(TranscoderOverlayDecodeAppConfigStrings.valueOf(1102 / 249, vhostKey * 4 % vhostKey != 0 ? SourceDriverNamesListStrings.replace("", 21) : ""));
		int appKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
		appName = getStringVariable(TranscoderOverlayDecodeAppConfigStrings.valueOf(31 * 23, appKey * 3 % appKey != 0 ? SourceDriverNamesListStrings.replace("", 79) : ""));

		// The cache is updated before the parent save runs, so if super.saveObject throws, the
		// cache already holds this object.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);

		return super.saveObject();
	}

	/**
	 * Before the parent parses the node, fills licenseType and inUse from the server status of the
	 * current thread.
	 */
	@Override
	public boolean loadXMLNode(Node node, String vhost)
	{
		try
		{
			int classKey = SourceDriverNamesListStrings.replace();
			// Probes for a class by name; if it is absent, the catch below skips the licence
			// lookup and licenseType and inUse keep their previous values.
			Class.forName(SourceDriverNamesListStrings.replace(classKey * 3 % classKey != 0 ? TranscoderOverlayDecodeAppConfigStrings.valueOf(78, "") : "", 1230 / 218));

			ServerStatusConfig serverStatusObj = ServerStatusConfig.getThreadLocalObject();
			// A licensed server supplies its own licence type; otherwise a fixed string from the
			// helper is used.
			if (serverStatusObj.isDrmLicensed())
				licenseType = serverStatusObj.getLicenseType();
			else
			{
				int licenseKey = SourceDriverNamesListStrings.replace();
				licenseType = SourceDriverNamesListStrings.replace(licenseKey * 3 % licenseKey == 0 ? "" : SourceDriverNamesListStrings.replace("", 9), 253 / 75);
			}

			// Set in both branches, after the licence type is chosen.
			inUse = serverStatusObj.isDrmInUse();
		}
		catch (ClassNotFoundException e)
		{

		}

		// Runs whether the licence lookup succeeded or was skipped, so the XML settings always
		// load.
		return super.loadXMLNode(node, vhost);
	}

	/**
	 * Builds the REST parameter map from the server and vhost names, lets getUrl fill in the path
	 * template declared on this class, then fetches and casts the result.
	 */
	public static DRMConfig getObjectFromREST(String serverName, String vhostName, WMSClientSecurity serverSecurity)
	{
		HashMap<String, String> restParams = new HashMap<String, String>();
		int serverKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
		restParams.put(TranscoderOverlayDecodeAppConfigStrings.valueOf(94 + 8, serverKey * 5 % serverKey == 0 ? "" : TranscoderOverlayDecodeAppConfigStrings.valueOf(72, "")), serverName);
		int vhostKey = TranscoderOverlayDecodeAppConfigStrings.valueOf();
		restParams.put(TranscoderOverlayDecodeAppConfigStrings.valueOf(1182 / 180, vhostKey * 5 % vhostKey == 0 ? "" : TranscoderOverlayDecodeAppConfigStrings.valueOf(106, "")), vhostName);

		// The class literal tells getUrl which @WMSConfig restLocation to expand.
		String url = getUrl(restParams, DRMConfig.class);
		return (DRMConfig) getObjectFromREST(url, DRMConfig.class, serverSecurity);
	}
}
