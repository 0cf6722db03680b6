/*
 * Holds an application's DRM settings and exposes them as a configuration object that Jackson
 * (JSON) and XStream (XML) serialize, with most fields bound to properties under /Root/Application
 * in Application.xml. Both constructors call initModules, which lazily builds three static
 * ModuleConfig descriptors shared by every instance. loadXMLNode fills the license type and in-use
 * flag from the thread's ServerStatusConfig before the base class reads the XML node. isValid adds
 * Verimatrix key-server checks on top of the base validation, and saveObject refreshes the
 * application info cache before the base save runs.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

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
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.server.ServerStatusConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModuleConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("DRM")
@WMSDescription(text = "Application DRM", get = "Retrieves the DRM configuration for the specified Application", put = "Updates the DRM configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm", restVerbs = "GET,PUT", xmlFilename = "Application.xml", releaseBuild = 15089)
public class DRMConfig extends ApplicationConfigBase
{
	/**
	 * Has no WMSXMLProperty. loadXMLNode sets it from ServerStatusConfig rather than from
	 * Application.xml properties.
	 */
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType;

	/**
	 * Also set only in loadXMLNode, from ServerStatusConfig.isDrmInUse, when that lookup succeeds.
	 */
	@JsonProperty("inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;

	@JsonProperty("ezDRMUsername")
	@XStreamAlias("EZDRMUsername")
	@WMSXMLProperty(root="/Root/Application", name="", defaultValue="")
	protected String drmEZDRMUsername;

	@JsonProperty("ezDRMPassword")
	@XStreamAlias("EZDRMPassword")
	@WMSXMLProperty(root="/Root/Application", name="", defaultValue="")
	protected String drmEZDRMPassword;
	
	@JsonProperty("buyDRMUserKey")
	@XStreamAlias("BuyDRMUserKey")
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMUserKey", defaultValue="")
	protected String drmBuyDRMUserKey;

	@JsonProperty("buyDRMProtectSmoothStreaming")
	@XStreamAlias("BuyDRMProtectSmoothStreaming")
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMProtectSmoothStreaming", defaultValue="false")
	protected boolean drmBuyDRMProtectSmoothStreaming;

	@JsonProperty("buyDRMProtectCupertinoStreaming")
	@XStreamAlias("BuyDRMProtectCupertinoStreaming")
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMProtectCupertinoStreaming", defaultValue="false")
	protected boolean drmBuyDRMProtectCupertinoStreaming;

	@JsonProperty("buyDRMProtectMpegDashStreaming")
	@XStreamAlias("BuyDRMProtectMpegDashStreaming")
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMProtectMpegDashStreaming", defaultValue="false")
	protected boolean drmBuyDRMProtectMpegDashStreaming;

	@JsonProperty("verimatrixProtectCupertinoStreaming")
	@XStreamAlias("VerimatrixProtectCupertinoStreaming")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixProtectCupertinoStreaming", defaultValue="false")
	protected boolean drmVerimatrixProtectCupertinoStreaming;

	/**
	 * isValid rejects a null or zero-length value here only when
	 * drmVerimatrixProtectCupertinoStreaming is true.
	 */
	@JsonProperty("verimatrixCupertinoKeyServerIpAddress")
	@XStreamAlias("VerimatrixCupertinoKeyServerIpAddress")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoKeyServerIpAddress", defaultValue="")
	protected String drmVerimatrixCupertinoKeyServerIpAddress;

	/**
	 * Defaults to 0, which isValid rejects (port < 1) only while Cupertino protection is on. With
	 * protection off, 0 passes.
	 */
	@JsonProperty("verimatrixCupertinoKeyServerPort")
	@XStreamAlias("VerimatrixCupertinoKeyServerPort")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoKeyServerPort", defaultValue="0")
	protected int drmVerimatrixCupertinoKeyServerPort;

	/**
	 * No validation rule reads this flag.
	 */
	@JsonProperty("verimatrixCupertinoVODPerSessionKeys")
	@XStreamAlias("VerimatrixCupertinoVODPerSessionKeys")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixCupertinoVODPerSessionKeys", defaultValue="false")
	protected boolean drmVerimatrixCupertinoVODPerSessionKeys;

	@JsonProperty("verimatrixProtectSmoothStreaming")
	@XStreamAlias("VerimatrixProtectSmoothStreaming")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixProtectSmoothStreaming", defaultValue="false")
	protected boolean drmVerimatrixProtectSmoothStreaming;

	/**
	 * Checked by isValid for null or empty only when drmVerimatrixProtectSmoothStreaming is true.
	 */
	@JsonProperty("verimatrixSmoothKeyServerIpAddress")
	@XStreamAlias("VerimatrixSmoothKeyServerIpAddress")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothKeyServerIpAddress", defaultValue="")
	protected String drmVerimatrixSmoothKeyServerIpAddress;

	/**
	 * Defaults to 0. It must be at least 1 when Smooth protection is on, or isValid reports an
	 * error.
	 */
	@JsonProperty("verimatrixSmoothKeyServerPort")
	@XStreamAlias("VerimatrixSmoothKeyServerPort")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixSmoothKeyServerPort", defaultValue="0")
	protected int drmVerimatrixSmoothKeyServerPort;
	
	/**
	 * Not checked by isValid.
	 */
	@JsonProperty("cupertinoEncryptionAPIBased")
	@XStreamAlias("CupertinoEncryptionAPIBased")
	@WMSXMLProperty(root="/Root/Application", name="cupertinoEncryptionAPIBased", defaultValue="false")
	protected boolean cupertinoEncryptionAPIBased;
	
	/**
	 * Nested config with no WMSXMLProperty. Neither constructor here assigns it, so it stays null
	 * until set or deserialized.
	 */
	@JsonProperty("buyDRMStreamMaps")
	@XStreamAlias("BuyDRMStreamMaps")
	protected BuyDRMStreamMapsConfig buyDRMStreamMapObject;

	/**
	 * Same as buyDRMStreamMapObject: null until a setter or deserializer fills it.
	 */
	@JsonProperty("verimatrixStreamMaps")
	@XStreamAlias("VerimatrixStreamMaps")
	protected VerimatrixStreamMapsConfig verimatrixStreamMapObject;
	
	/**
	 * Calls initModules so the static module descriptors exist however the object is created.
	 */
	public DRMConfig()
	{
		super();
		initModules();
	}

	
	/**
	 * Scopes the config to a vhost and application through the base class, then ensures the static
	 * descriptors exist.
	 */
	public DRMConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
		initModules();
	}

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


	/**
	 * Returns the stored reference as is, which may be null.
	 */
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

	
	// skip declared fields matching the excluded prefix and suffix
	protected java.lang.reflect.Field[] getDeclaredFields()
	{
		// getClass() is the runtime class, so a subclass instance lists only the subclass's own
		// declared fields. Arrays.asList is fixed-size, so matches are skipped while copying into
		// a new list rather than removed in place.
		List<Field> fields= Arrays.asList(getClass().getDeclaredFields());
		List <Field> editedFields = new ArrayList<Field>();
		Iterator<Field> fieldsIt = fields.iterator();
		while(fieldsIt.hasNext())
		{
			Field field = fieldsIt.next();
			// A field is dropped only when its name has both the looked-up prefix and the
			// looked-up suffix. A match on just one keeps the field.
			if(field.getName().startsWith(Severity.concat(-41 - 30, "")) && field.getName().endsWith(Severity.concat(1481 / 233, "")))
				continue;
			editedFields.add(field);
		}
		// An empty result gives a zero-length array, not null.
		return editedFields.toArray(new Field[editedFields.size()]);		
	}
	
	@XStreamOmitField
	public static ModuleConfig drmEZDRMMod = null;
	@XStreamOmitField
	public static ModuleConfig drmBUYDRMMod = null;
	@XStreamOmitField
	public static ModuleConfig drmVerimatrixMod = null;

	/**
	 * Each descriptor is built only while its static field is null, so later constructions reuse
	 * the first objects. Each is fully configured in a local variable before being published to
	 * its field.
	 */
	public static void initModules()
	{
		if (drmEZDRMMod == null)
		{
			ModuleConfig drmMod = new ModuleConfig();
			drmMod.setName(Utils.startsWith("", 787 / 131));
			// All three descriptors use the same order value, 999.
			drmMod.setOrder(999);
			drmMod.setDescription(Severity.concat(1175 / 182, ""));
			drmMod.setClassName(Utils.startsWith("", 1429 / 238));	
			drmEZDRMMod = drmMod;		
		}

		if (drmBUYDRMMod == null)
		{
			ModuleConfig drmMod = new ModuleConfig();
			drmMod.setName(Utils.startsWith("", 1332 / 253));
			drmMod.setOrder(999);
			drmMod.setDescription(Severity.concat(26 - -3, ""));
			drmMod.setClassName(Utils.startsWith("", 452 / 103));
			drmBUYDRMMod = drmMod;
		}			
		
		if (drmVerimatrixMod == null)
		{
			ModuleConfig drmMod = new ModuleConfig();
			drmMod.setName(Utils.startsWith("", 37 + 2));
			drmMod.setOrder(999);
			drmMod.setDescription(Utils.startsWith("", 23 * 19));
			drmMod.setClassName(Severity.concat(55 + 105, ""));
			drmVerimatrixMod = drmMod;
		}
	}
	
	// add validation checks
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Starts from the base result, so base-class errors still make the result false.
		boolean valid = super.isValid(context);

		// For a partial save (saveFieldList set), the Verimatrix checks run only if both looked-up
		// field names are in the list. If either is missing, the base result is returned
		// unchanged. With a null list the checks always run.
		if (saveFieldList != null)
		{
			if (!saveFieldList.contains(Utils.startsWith("", 760 / 241)))
                return valid;
			else{
                if (!saveFieldList.contains(Severity.concat(61 * 11, ""))) {
                    return valid;
                }
            }
		}
			
		// The address and port checks are independent, so both errors can be reported. For
		// example, protection true, address "" and port 0 gives two messages and false.
		if (this.drmVerimatrixProtectCupertinoStreaming)
		{
			if (this.drmVerimatrixCupertinoKeyServerIpAddress == null || this.drmVerimatrixCupertinoKeyServerIpAddress.length() < 1)
			{
				addErrorMessage(context, Utils.startsWith("", 1649 / 247),"");
				valid = false;
			}

			if (this.drmVerimatrixCupertinoKeyServerPort < 1)
			{
				addErrorMessage(context, Utils.startsWith("", 53 - -40),"");
				valid = false;
			}
		}

		// Same rules as the Cupertino block, applied to the Smooth key server. The two blocks do
		// not depend on each other.
		if (this.drmVerimatrixProtectSmoothStreaming)
		{
			if (this.drmVerimatrixSmoothKeyServerIpAddress == null || this.drmVerimatrixSmoothKeyServerIpAddress.length() < 1)
			{
				addErrorMessage(context, Severity.concat(705 / 210, ""),"");
				valid = false;
			}

			if (this.drmVerimatrixSmoothKeyServerPort < 1)
			{
				addErrorMessage(context, Severity.concat(31 * 29, ""),"");
				valid = false;
			}
		}

		// True only if the base validation passed and no Verimatrix check added an error.
		return valid;
	}
	
	

	/**
	 * Adds no DRM-specific warnings and only passes on the base result.
	 */
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// vhost and appName need to be set before updateAppplicationInfoCache
		vhostName = getStringVariable(Utils.startsWith("", 56 + 107));
		// Both names come from string variables of the request and replace whatever the object
		// held before.
		appName = getStringVariable(Utils.startsWith("", -65 - 13));		
		// Runs before super.saveObject, so the cache is updated even if the base save later throws
		// ConfigBaseException.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		
		return super.saveObject();
	}
	
	public boolean loadXMLNode(Node node, String tag)
	{
		// take license type and in-use state from the server status config
		try {
			// Class.forName works as a presence check. If the class is missing, the catch below
			// swallows the exception and licenseType and inUse keep their current values (null and
			// false on a fresh object).
			Class.forName(Utils.startsWith("", 57 - 58));
			// Reads the status object bound to the current thread, so this depends on the caller
			// having set it for that thread.
			ServerStatusConfig statusConfig = ServerStatusConfig.getThreadLocalObject();
			
			// A licensed server supplies its own license type. Otherwise a fixed looked-up string
			// is stored instead.
			if(statusConfig.isDrmLicensed())
				licenseType = statusConfig.getLicenseType();
			else
				licenseType = Utils.startsWith("", 115 - 97);

			inUse = statusConfig.isDrmInUse();
						
		} catch(ClassNotFoundException ce){
		}
		
		// Runs on both paths, after the status fields are set, so the XML load goes ahead even
		// when the status lookup is skipped.
		return super.loadXMLNode(node, tag);
	}
	
	/**
	 * Builds a two-entry key map holding the vhost and application names. getUrl expands it into
	 * the REST URL for DRMConfig, and the fetched object is returned.
	 */
	public static DRMConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity wmsClientSecurity)
	{
		Map<String,String> keyMap = new HashMap<String,String>();
		keyMap.put(Severity.concat(41 * 55, ""), vhostName);
		keyMap.put(Utils.startsWith("", 882 / 155), appName);
		// The cast assumes the generic fetch returns a DRMConfig for the DRMConfig.class argument.
		return (DRMConfig)getObjectFromREST(getUrl(keyMap, DRMConfig.class), DRMConfig.class, wmsClientSecurity);
	}	

}
