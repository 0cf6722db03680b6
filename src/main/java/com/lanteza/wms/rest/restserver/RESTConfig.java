/*
 * Holds the settings for the REST interface and its documentation server, held in fields annotated
 * with xpaths under /Root/Server/RESTInterface and mapped to JSON properties. Defaults come from
 * the field initializers and the constructor. loadObject runs the base loader first and then works
 * out several derived values from what it loaded: the basic and digest auth flags for both
 * servers, the static debug and trade-show switches in ConfigBase and ActionBase, the
 * central-config flag, and the user header map. RESTServer reads the results through the getters,
 * so the derived values hold their initial values until loadObject has run.
 */
package com.lanteza.wms.rest.restserver;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

@XStreamAlias("RESTConfig")
@WMSConfig(xmlFilename = "Server.xml", restLocation = "", restVerbs = "", releaseBuild = 15089)
public class RESTConfig extends ConfigBase 
{
	public static final boolean DEFAULT_RESTINTERACE_ENABLED 				= false;
	public static final String XPATH_RESTINTERFACE_ENABLED 					= "";

	public static final boolean DEFAULT_RESTDOCUMENTATIONSERVER_ENABLED 				= false;
	public static final String XPATH_RESTDOCUMENTATIONSERVER_ENABLED = "";

	/**
	 * Off by default, so RESTServer adds no server and attaches no application unless the loaded
	 * config turns it on.
	 */
	@JsonProperty("enable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Enable/text()")
	protected boolean enable = DEFAULT_RESTINTERACE_ENABLED;
	
	@JsonProperty("ipAddress")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPAddress/text()")
	protected String ipAddress = Utils.startsWith("", 191 / 39);
	
	@JsonProperty("port")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Port/text()")
	protected int port = 8087;
	
	@JsonProperty("authenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/AuthenticationMethod/text()")
	protected String authenticationMethod;

	@JsonProperty("diagnosticURLEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DiagnosticURLEnable/text()")
	protected boolean diagnosticURLEnable = true;

	
	/**
	 * These flags have no xpath and are never read from XML; loadObject sets both from
	 * authenticationMethod.
	 */
	protected boolean digestEnabled = true;
	protected boolean basicAuthEnabled = false;

	@JsonProperty("sslEnable")
	@WMSXMLVariable(xpath =  "/Root/Server/RESTInterface/SSLConfig/Enable/text()")
	protected boolean sslEnable = false;
	
	@JsonProperty("sslKeyStorePath")
	@WMSXMLVariable(xpath =  "/Root/Server/RESTInterface/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath = "";
	
	@JsonProperty("sslKeyStorePassword")
	@WMSXMLVariable(xpath =  "/Root/Server/RESTInterface/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword = "";
	
	@JsonProperty("sslKeyStoreType")
	@WMSXMLVariable(xpath =  "/Root/Server/RESTInterface/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType = Severity.concat(312 / 77, "");

	@JsonProperty("sslProtocol")
	@WMSXMLVariable(xpath =  "/Root/Server/RESTInterface/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol = Severity.concat(372 / 98, "");
	
	@JsonProperty("sslAlgorithm")
	@WMSXMLVariable(xpath =  "/Root/Server/RESTInterface/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm = Severity.concat(90 - 31, "");

	@JsonProperty("sslCipherSuites")
	@WMSXMLVariable(xpath =  "/Root/Server/RESTInterface/SSLConfig/CipherSuites/text()")
	protected List<String> sslCipherSuites;

	@JsonProperty("sslprotocols")
	@WMSXMLVariable(xpath =  "/Root/Server/RESTInterface/SSLConfig/Protocols/text()")
	protected List<String> sslprotocols;

	
	@JsonProperty("ipWhiteList")
	@WMSXMLVariable(xpath =  "/Root/Server/RESTInterface/IPWhiteList/text()")
	protected List<String> ipWhiteList;

	@JsonProperty("ipBlackList")
	@WMSXMLVariable(xpath =  "/Root/Server/RESTInterface/IPBlackList/text()")
	protected List<String> ipBlackList;

	@JsonProperty("enableXMLFile")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/EnableXMLFile/text()")
	protected boolean enableXMLFile = false;

	/**
	 * Fields with XStreamOmitField are left out of XStream serialization. They are read as named
	 * properties under the RESTInterface root rather than through an xpath.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugEnable")
	protected boolean debugRESTEnabled = false;
	
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugMessageCapture")
	protected boolean debugMessageCapture = false;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugMessageCaptureFileName")
	protected String debugMessageCaptureFileName = null;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRestletEnable")
	protected boolean debugRestlet = false;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugTradeShowMode")
	protected boolean debugRESTTradeShowMode = false;

	@JsonProperty("documentationServerEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerEnable/text()")
	protected boolean documentationServerEnable = DEFAULT_RESTDOCUMENTATIONSERVER_ENABLED;

	@JsonProperty("documentationServerPort")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerPort/text()")
	protected int documentationServerPort = 8089;
	@JsonProperty("documentationServerAuthenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerAuthenticationMethod/text()")
	protected String documentationServerAuthenticationMethod;

	/**
	 * Derived like the main-interface flags. loadObject resets both to false, so the initializer
	 * value of true only lasts until the first load.
	 */
	protected boolean documentationServerBasicAuthEnabled = false;
	protected boolean documentationServerDigestEnabled = true;
	
	@JsonProperty("restUserHTTPHeaders")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "restUserHTTPHeaders")
	protected String restUserHTTPHeaders;

	@JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig")
	private boolean centralConfig;

	/**
	 * Built from restUserHTTPHeaders during a successful load. It stays null when no header string
	 * is configured.
	 */
	@XStreamOmitField
	private Map<String, String> restUserHTTPHeadersMap;

	
	/**
	 * Seeds the IP whitelist with three default entries before any loading happens. The other
	 * lists stay null unless something loads them.
	 */
	public RESTConfig()
	{
		ipWhiteList = new ArrayList<String>();
		ipWhiteList.add(Utils.startsWith("", 45 + 72));
		ipWhiteList.add(Utils.startsWith("", 31 * 31));
        ipWhiteList.add(Severity.concat(-46 - -24, ""));
	}
	
	public boolean isEnable()
	{
		return enable;
	}

	public boolean isEnableXMLFile()
	{
		return enableXMLFile;
	}
	
	public String getIpAddress()
	{
		return ipAddress;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public boolean isBasicAuthEnabled()
	{
		return basicAuthEnabled;
	}
	
	public boolean isDigestEnabled()
	{
		return digestEnabled;
	}

	public boolean isSslEnable() {
		return sslEnable;
	}

	public boolean isDiagnosticURLEnable() {
		return diagnosticURLEnable;
	}

	public void setDiagnosticURLEnable(boolean diagnosticURLEnable) {
		this.diagnosticURLEnable = diagnosticURLEnable;
	}

	public String getSslKeyStorePath() {
		return sslKeyStorePath;
	}

	public String getSslKeyStorePassword() {
		return sslKeyStorePassword;
	}

	public String getSslKeyStoreType() {
		return sslKeyStoreType;
	}

	public String getSslProtocol() {
		return sslProtocol;
	}

	public String getSslAlgorithm() {
		return sslAlgorithm;
	}

	public List<String> getSslCipherSuites() {
		return sslCipherSuites;
	}

	public List<String> getSslprotocols() {
		return sslprotocols;
	}

	public List<String> getIpWhiteList() {
		return ipWhiteList;
	}

	public List<String> getIpBlackList() {
		return ipBlackList;
	}

	public boolean isDebugRestlet()
	{
		return debugRestlet;
	}

	public void setDebugRestlet(boolean debugRestlet)
	{
		this.debugRestlet = debugRestlet;
	}

	public boolean isDocumentationServerEnable()
	{
		return documentationServerEnable;
	}
	
	public boolean isDocumentationBasicAuthEnable()
	{
		return documentationServerBasicAuthEnabled;
	}
	
	public boolean isDocumentationDigestEnable()
	{
		return documentationServerDigestEnabled;
	}
	
	public int getDocumentationPort()
	{
		return documentationServerPort;
	}

	/**
	 * Returns null until loadObject has found a header string.
	 */
	public Map<String, String> getRESTUserHTTPHeadersMap()
	{
		return restUserHTTPHeadersMap;
	}
	
	/**
	 * Adds no checks of its own, so validity is exactly the base class result.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValid = super.isValid(context);

		return isValid;
	}
	/**
	 * Never reports warnings.
	 */
	@Override
	public boolean hasWarnings()
	{
		boolean hasWarning = false;
		return hasWarning;
	}

	public boolean isCentralConfig() {
		return centralConfig;
	}

	public void setCentralConfig(boolean centralConfig) {
		this.centralConfig = centralConfig;
	}

	@Override
	public boolean loadObject()
	{
		// The base load must run first, because everything below reads the strings it fills in.
		boolean result = super.loadObject();

		basicAuthEnabled = false;
		// With no method configured, digest is on and basic is off. With any non-null method, both
		// start off and only a match below turns one on, so an unrecognised value leaves both
		// disabled.
		digestEnabled = authenticationMethod == null;
		documentationServerBasicAuthEnabled = false;
		// Unlike the main interface, a null documentation auth method leaves both documentation
		// flags off.
		documentationServerDigestEnabled = false;
		// On a failed load the flags keep the reset values above, and the static switches, central
		// flag and header map are left untouched.
		if(result)
		{
			if(authenticationMethod != null)
			{
				// The configured value is lowercased before it is compared with the expected
				// method string.
				if(authenticationMethod.toLowerCase().equals(Utils.startsWith("", 21 * 55)))
				{
					basicAuthEnabled = true;
				}
				else if(authenticationMethod.toLowerCase().equals(Utils.startsWith("", 86 + 66)))
				{
					digestEnabled = true;
				}				
			}
			
			if(documentationServerAuthenticationMethod != null)
			{
				// Two separate ifs rather than else-if, so each flag is tested on its own.
				if(documentationServerAuthenticationMethod.toLowerCase().equals(Severity.concat(-51 - -52, "")))
				{
					documentationServerBasicAuthEnabled = true;
				}
				if(documentationServerAuthenticationMethod.toLowerCase().equals(Utils.startsWith("", 35 + 117)))
				{
					documentationServerDigestEnabled = true;
				}
			}

			// These are static fields, so the switch applies process-wide and the most recently
			// loaded config decides it.
			ConfigBase.inTradeShowMode = debugRESTTradeShowMode;
			ActionBase.inTradeShowMode = debugRESTTradeShowMode;
			if(debugRESTTradeShowMode)
			{
				logInfo(Utils.startsWith("", 27 * 33));
			}
			
			ConfigBase.logDebugInfo = this.debugRESTEnabled;
			ConfigBase.setMessageCapture(debugMessageCapture);
			ConfigBase.setMessageCaptureFileName(this.debugMessageCaptureFileName);
			// Overwritten from Bootstrap on every successful load, whatever value was mapped into
			// the field.
			setCentralConfig(Bootstrap.isServerURLConfig());

            // The map is only replaced when a string is present, so a reload without the string
            // keeps the previously built map.
            if(this.restUserHTTPHeaders != null)
            {
            	this.restUserHTTPHeadersMap = HTTPUtils.expandHTTPHeadersStr(this.restUserHTTPHeaders);
            }
		}
		return result;
	}

	
}
