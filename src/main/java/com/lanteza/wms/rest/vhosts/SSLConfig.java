/*
 * Holds the SSL settings of one host port within a virtual host and binds them to a REST resource,
 * to JSON, to XStream XML and to xpaths in the vhost's XML file. The vhost and port names reach
 * the string key map in one of two ways: from the two-argument constructor, or from the request in
 * doInit. Getters and setters only read and write fields. Loading and saving are left to
 * ConfigBase, and getFilename picks the file inside the vhost's directory.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.List;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE,getterVisibility=JsonAutoDetect.Visibility.NONE,isGetterVisibility=JsonAutoDetect.Visibility.NONE,setterVisibility=JsonAutoDetect.Visibility.NONE,creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("SSL")
@WMSDescription(
	text="VHost SSL",
	get="Retrieves the SSL configuration for the specified vhost and port",
	put="Updates the SSL configuration for the specified vhost and port"
)
@WMSConfig(
	restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}/ssl",
	restVerbs="GET,PUT",
	xmlFilename="VHost.xml",
	releaseBuild=15089
)

public class SSLConfig extends ConfigBase
{
	/**
	 * Set only by the two-argument constructor and excluded from XStream output.
	 */
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Matches the {portname} placeholder in the REST location and in every xpath below, and is
	 * excluded from XStream output.
	 */
	@XStreamOmitField
	@WMSPathVariable(name="portname",description="The port name")
	public String name;
		
	/**
	 * Defaults to false, so the port counts as non-SSL until a value is loaded or set.
	 */
	@JsonProperty("sslEnable")
	@XStreamAlias("SSLEnable")
	protected boolean sslEnable = false;
	
	@JsonProperty("sslKeyStorePath")
	@XStreamAlias("SSLKeyStorePath")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath;
	
	@JsonProperty("sslKeyStorePassword")
	@XStreamAlias("SSLKeyStorePassword")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword;

	@JsonProperty("sslKeyStoreType")
	@XStreamAlias("SSLKeyStoreType")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType;

	@JsonProperty("sslProtocol")
	@XStreamAlias("SSLProtocol")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol;
	
	@JsonProperty("sslAlgorithm")
	@XStreamAlias("SSLAlgorithm")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm;
	
	/**
	 * Serialized as sslCipherSuites and mapped to CipherSuites in the XML, although the Java field
	 * and its accessors use the name ssl.
	 */
	@JsonProperty("sslCipherSuites")
	@XStreamAlias("SSLCipherSuites")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/CipherSuites/text()")
	protected List<String> ssl;
	
	@JsonProperty("sslProtocols")
	@XStreamAlias("SSLProtocols")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Protocols/text()")
	protected List<String> sslProtocols;
	
	public SSLConfig()
	{
		super();
	}

	/**
	 * Stores both names in fields and in the string key map, so key lookups work without a
	 * request; the no-argument path fills the map in doInit instead.
	 */
	public SSLConfig(String vhostName,String name)
	{
		this.vhostName = vhostName;
		this.name = name;
		addToStringKeyMap(Utils.startsWith("", 118 + 5), name);
		addToStringKeyMap(Severity.concat(762 / 150, ""), vhostName);
	}

	/**
	 * Calls super.doInit before copying two entries from the request into the string key map,
	 * keeping the base initialisation first.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.concat(60 - 49, ""));
		addToStringKeyMapFromRequest(Utils.startsWith("", -39 - 58));
	}
	
	public boolean isSslEnable()
	{
		return sslEnable;
	}

	public void setSslEnable(boolean sslEnabled)
	{
		this.sslEnable = sslEnabled;
	}

	public String getSslKeyStorePath()
	{
		return sslKeyStorePath;
	}

	public void setSslKeyStorePath(String sslKeyStorePath)
	{
		this.sslKeyStorePath = sslKeyStorePath;
	}

	public String getSslKeyStorePassword()
	{
		return sslKeyStorePassword;
	}

	public void setSslKeyStorePassword(String sslKeyStorePassword)
	{
		this.sslKeyStorePassword = sslKeyStorePassword;
	}

	public String getSslKeyStoreType()
	{
		return sslKeyStoreType;
	}

	public void setSslKeyStoreType(String sslKeyStoreType)
	{
		this.sslKeyStoreType = sslKeyStoreType;
	}

	public String getSslProtocol()
	{
		return sslProtocol;
	}

	public void setSslProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}

	public String getSslAlgorithm()
	{
		return sslAlgorithm;
	}

	public void setSslAlgorithm(String sslAlgorithm)
	{
		this.sslAlgorithm = sslAlgorithm;
	}
	
	public List<String> getSsl()
	{
		return ssl;
	}

	public void setSsl(List<String> ssl)
	{
		this.ssl = ssl;
	}

	public List<String> getSslProtocols()
	{
		return sslProtocols;
	}

	public void setSslProtocols(List<String> sslProtocols)
	{
		this.sslProtocols = sslProtocols;
	}
	

	
	@Override
	public String getFilename()
	{
		String filename = null;
		String vhostDir = VHostsConfig.getVHostDir(getStringVariable(Severity.concat(45 * 47, "")));
		String fn = getXMLFilename();
		if (vhostDir != null && fn != null)
			filename = vhostDir+Severity.concat(118 + 63, "")+fn;
		return filename;
	}		
	
	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}

	/**
	 * Returns the base class response unchanged; the success branch does nothing extra.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		WMSResponse rb = super.saveObject();
		if (rb.isSuccess())
		{
		}
			    
		return rb;
	}
}
