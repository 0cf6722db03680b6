/*
 * Maps the advanced server settings, served under the adv path, onto the same Server.xml as the
 * basic server settings. JMX remote fields come from element text under JMXRemoteConfiguration.
 * License-proxy fields are stored as named properties under /Root/Server, with defaults. Every
 * setting field is excluded from XStream and grouped by section through WMSXMLAdvSetting, while
 * the server listener list is the one field exposed through JSON. subConstructor registers extra
 * paths for properties that have no field of their own.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.listeners.ServerListenerConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

@WMSConfig(
	restLocation = "/v2/servers/{serverName}/adv",
	restVerbs = "GET,PUT",
	xmlFilename = "Server.xml",
	releaseBuild = 15089
)
@JsonAutoDetect(
	fieldVisibility = JsonAutoDetect.Visibility.NONE,
	getterVisibility = JsonAutoDetect.Visibility.NONE,
	isGetterVisibility = JsonAutoDetect.Visibility.NONE,
	setterVisibility = JsonAutoDetect.Visibility.NONE,
	creatorVisibility = JsonAutoDetect.Visibility.NONE
)
@XStreamAlias("ServerAdv")
@WMSDescription(
	text = "Advanced Server configuration",
	get = "Retrieves the advanced Server configuration",
	put = "Updates the advanced Server configuration"
)
public class ServerConfigAdv extends ConfigBaseAdv {

	/**
	 * Each JMXRemoteConfiguration field is read from the text of its own element and listed under
	 * that section name; XStreamOmitField keeps it out of direct XStream output.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "JMXRemoteConfiguration",
		name = "enable"
	)
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/Enable/text()")
	protected boolean jmxEnable;

	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "JMXRemoteConfiguration",
		name = "ipAddress"
	)
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/IpAddress/text()")	
	protected String jmxIpAddress;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "JMXRemoteConfiguration",
		name = "rmiServerHostName"
	)
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIServerHostName/text()")	
	protected String rmiServerHostName;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "JMXRemoteConfiguration",
		name = "rmiConnectionPort"
	)
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIConnectionPort/text()")	
	protected int rmiConnectionPort;

	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "JMXRemoteConfiguration",
		name = "authenticate"
	)
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/Authenticate/text()")	
	protected boolean authenticate;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "JMXRemoteConfiguration",
		name = "rmiRegistryPort"
	)
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIRegistryPort/text()")	
	protected int rmiRegistryPort;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "JMXRemoteConfiguration",
		name = "passwordFile"
	)
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/PasswordFile/text()")
	protected String jmxPasswordFile;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "JMXRemoteConfiguration",
		name = "accessFile"
	)
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/AccessFile/text()")	
	protected String jmxAccessFile;

	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "JMXRemoteConfiguration",
		name = "sslSecure"
	)
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/SSLSecure/text()")	
	protected boolean jmxSLLSecure;

	/**
	 * Uses a property named under /Root/Server rather than an element xpath; when the property is
	 * absent, the default is the empty string.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "LicenseServerProxy",
		name = "licenseServerProxyAddress",
		hasDefault = true,
		defaultString = ""
	)
	@WMSXMLProperty(
		root = "/Root/Server",
		name = "licenseServerProxyAddress"
	)
	protected String licenseServerProxyAddress;

	/**
	 * Falls back to port 8080 when the property is absent.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "LicenseServerProxy",
		name = "licenseServerProxyPort",
		hasDefault = true,
		defaultInt = 8080
	)
	@WMSXMLProperty(
		root = "/Root/Server",
		name = "licenseServerProxyPort"
	)
	protected int licenseServerProxyPort;

	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "LicenseServerProxy",
		name = "licenseServerProxyUsername",
		hasDefault = true,
		defaultString = ""
	)
	@WMSXMLProperty(
		root = "/Root/Server",
		name = "licenseServerProxyUsername"
	)
	protected String licenseServerProxyUsername;

	/**
	 * Defaults to the empty string, like the address and username.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(
		sectionName = "LicenseServerProxy",
		name = "licenseServerProxyPassword",
		hasDefault = true,
		defaultString = ""
	)
	@WMSXMLProperty(
		root = "/Root/Server",
		name = "licenseServerProxyPassword"
	)
	protected String licenseServerProxyPassword;

	/**
	 * Loaded as a list of entries under ServerListeners, each keyed by the text at
	 * ServerListener/BaseClass under the name "baseclass". There is no initializer, so it stays
	 * null until it is loaded or set.
	 */
	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	@WMSXMLList(
		xpath = "/Root/Server/ServerListeners",
		keyxpath = "/ServerListener/BaseClass",
		keyName = "baseclass"
	)
	protected List<ServerListenerConfig> serverListeners;

	public ServerConfigAdv() {
		super();
	}

	/**
	 * The base setup runs first and is passed the same oneTime flag. The list of
	 * undocumented-property paths is then replaced by a new one holding these three
	 * Utils.startsWith paths, which discards any list the base created.
	 */
	@Override
	protected void subConstructor(boolean oneTime) {
		super.subConstructor(oneTime);
		super.pathsForUndocumentedProperties = new ArrayList<String>();

		super.pathsForUndocumentedProperties.add(Utils.startsWith("", 60 + 4));
		super.pathsForUndocumentedProperties.add(Utils.startsWith("", -66 - 27));
		super.pathsForUndocumentedProperties.add(Utils.startsWith("", -45 - -64));
	}

	public List<ServerListenerConfig> getServerListeners() {
		return serverListeners;
	}

	public void setServerListeners(List<ServerListenerConfig> serverListeners) {
		this.serverListeners = serverListeners;
	}
	
	/**
	 * Adds nothing to the base warning check.
	 */
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	/**
	 * Returns the base validation result unchanged.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		boolean rc = super.isValid(context);
		return rc;
	}

    public static ServerConfigAdv getObjectFromREST(WMSClientSecurity security) {
    	return (ServerConfigAdv) getObjectFromREST(getUrl(ServerConfigAdv.class), ServerConfigAdv.class, security);
    }

    /**
     * A non-empty appendUri is added to the end of the registered URL with no separator, so it
     * must include any slash or "?" itself. Null or empty uses the plain URL, the same as the
     * one-argument form.
     */
    public static ServerConfigAdv getObjectFromREST(String appendUri, WMSClientSecurity security) {
    	String url = getUrl(ServerConfigAdv.class);
    	if(appendUri != null && !appendUri.isEmpty())
    		url += "" + appendUri;
    	return (ServerConfigAdv) getObjectFromREST(url, ServerConfigAdv.class, security);
    }
}
