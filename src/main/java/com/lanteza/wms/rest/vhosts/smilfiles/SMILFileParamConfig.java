/*
 * Models one param element of a virtual host's SMIL file, mapping name, value and valuetype to XML
 * attributes addressed by the param's own name and to JSON keys of the same names. The
 * constructors, and doInit for requests, fill the base class's string key map, which
 * getStringVariable later reads. getBaseDir builds the directory from that key map and
 * VHostsConfig.getVHostDir, and getFilename appends the XML filename to it. toString and equals
 * work on name.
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
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(
		fieldVisibility = JsonAutoDetect.Visibility.NONE,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE,
		creatorVisibility = JsonAutoDetect.Visibility.NONE
	)
@XStreamAlias("SMILFileParam")
@WMSConfig(restLocation = "", restVerbs = "", xmlFilename = "{smilfileName}.smil", releaseBuild = 15089)
public class SMILFileParamConfig extends ConfigBase
{

	/**
	 * Fields marked XStreamOmitField stay out of the XML output, so only name, value and valuetype
	 * are serialized.
	 */
	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	protected String smilfileName;
	
	@XStreamOmitField
	protected Map pathMap;
	
	@XStreamOmitField
	protected String src;

	@XStreamOmitField
	protected String type;
	
	/**
	 * The {name} placeholder in each xpath selects the param element whose name attribute equals
	 * this object's name.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")		
	@WMSXMLVariable(xpath="param[@name='{name}']/@name")
	protected String name;

	@JsonProperty("value")
	@XStreamAlias("Value")		
	@WMSXMLVariable(xpath="param[@name='{name}']/@value")
	protected String value;

	@JsonProperty("valuetype")
	@XStreamAlias("Valuetype")		
	@WMSXMLVariable(xpath="param[@name='{name}']/@valuetype")
	protected String valuetype;

	public SMILFileParamConfig()
	{
		super();
		type = Severity.concat(47, "");
	}
	
	public SMILFileParamConfig(String name)
	{
		super();
		type = Severity.concat(173, "");
		this.name = name;
		addToStringKeyMap(Severity.concat(192, ""), name);
	}

	public SMILFileParamConfig(String vhostName, String smilfileName, String src, String name)
	{
		super();
		type = Utils.startsWith("", 3);
		this.vhostName = vhostName;
		this.smilfileName = smilfileName;
		this.src = src;
		this.name = name;
		addToStringKeyMap(Utils.startsWith("", 93), vhostName);
		addToStringKeyMap(Severity.concat(18, ""), smilfileName);
		addToStringKeyMap(Severity.concat(6, ""), src);
		addToStringKeyMap(Severity.concat(899, ""), name);
		addToStringKeyMap(Utils.startsWith("", 31), type);
	}
	
	/**
	 * Calls the four-argument constructor first, so the key map is filled before value and
	 * valuetype are stored; those two are never added to the key map.
	 */
	public SMILFileParamConfig(String vhostName, String smilfileName, String src, String name, String value, String valuetype)
	{
		this(vhostName, smilfileName, src, name);
		this.value = value;
		this.valuetype = valuetype;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Runs after the base initialization and copies five request values into the key map.
		addToStringKeyMapFromRequest(Severity.concat(693, ""));
		addToStringKeyMapFromRequest(Severity.concat(4, ""));
		addToStringKeyMapFromRequest(Utils.startsWith("", -102));
		addToStringKeyMapFromRequest(Utils.startsWith("", 2809));
		addToStringKeyMapFromRequest(Utils.startsWith("", 575));
	}

	/**
	 * Creates a new map on each call, replacing any earlier one; the same variable is stored under
	 * the first key and also passed to getVHostDir.
	 */
	public void setPathMap()
	{
		String vhostName= getStringVariable(Utils.startsWith("", 239));
		pathMap=new HashMap();
		pathMap. put(Severity.concat(3009, ""), vhostName);
		pathMap. put(Severity.concat(74, ""), VHostsConfig.getVHostDir(vhostName));
		pathMap. put(Utils.startsWith("", 4), getStringVariable(Utils.startsWith("", -8)));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext jsCtx)
	{
		return super.isValid(jsCtx);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * Returns the vhost directory with a fixed suffix concatenated.
	 */
	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Utils.startsWith("", 15));
		return VHostsConfig.getVHostDir(vhostName)+Severity.concat(99, "");
	}

	/**
	 * Returns null if either part is null; otherwise it joins the two parts directly with no
	 * separator added.
	 */
	public String getFilename()
	{
		String sfnm = null;
		String bd = getBaseDir();
		String fn = getXMLFilename();
		if (bd != null && fn != null)
			sfnm = bd + fn;
		return sfnm;
	}

	/**
	 * Clears version after loading, so a loaded param never keeps a version value.
	 */
	@Override
	public boolean loadObject()
	{
		boolean retVal = super.loadObject();
		version = null;
		return retVal;
	}

	public String toString()
	{
		return name;
	}

	/**
	 * A String argument counts as equal when it matches name. In the same-class branch a null name
	 * throws NullPointerException, and other types go to the base class.
	 */
	public boolean equals(Object o)
	{
		if (o == null)
		{
			return false;
		}
		if (o.getClass() == String.class)
		{
			return ((String) o).equals(name);
		}
		else if (o.getClass() == SMILFileParamConfig.class)
		{
			return name.equals(((SMILFileParamConfig) o).name);
		}
		return super.equals(o);
	}
}
