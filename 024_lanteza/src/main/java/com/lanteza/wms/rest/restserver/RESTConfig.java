/*
 * Holds the REST interface settings read from Server.xml and, after a successful load, turns them
 * into authentication flags, process-wide debug and mode settings, CORS headers and a map of extra
 * HTTP headers. Fields carrying WMSXMLVariable or WMSXMLProperty are filled by the inherited
 * loadObject. Most of the unannotated authentication flags are derived afterwards by this class's
 * loadObject override, not read from the file. Callers must run loadObject before trusting the
 * is...Enabled getters, the CORS headers or the header map. A successful load also overwrites
 * static fields on ConfigBase and ActionBase, so the latest successful load of any instance sets
 * them for the whole process.
 */
package com.lanteza.wms.rest.restserver;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.httpstreamer.model.HTTPCORSHeaders;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfig$1;

import jakarta.validation.ConstraintValidatorContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Ties this configuration to Server.xml; the restLocation and restVerbs values are empty here.
 */
@JacksonXmlRootElement(localName = "RESTConfig")
@WMSConfig(restLocation = "", restVerbs = "", xmlFilename = "Server.xml", releaseBuild = 15089L)
public class RESTConfig extends ConfigBase
{
	public static final boolean DEFAULT_RESTINTERACE_ENABLED = false;
	public static final String XPATH_RESTINTERFACE_ENABLED = "";
	
	public static final boolean DEFAULT_RESTDOCUMENTATIONSERVER_ENABLED = false;
	public static final String XPATH_RESTDOCUMENTATIONSERVER_ENABLED = "";
	
	
	public static final String AUTH_BASIC = "";
	public static final String AUTH_DIGEST = "";
	public static final String AUTH_DIGESTFILE = "";
	public static final String AUTH_REMOTEHTTP = "";
	public static final String AUTH_NONE = "";
	
	public static final String AUTH_ENCODING_SHA256 = "";
	public static final String AUTH_ENCODING_MD5 = "";

	/**
	 * Master switch for the REST interface; stays false unless the Enable element sets it.
	 */
	@JsonProperty("enable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Enable/text()")
	protected boolean enable = false;

	@JsonProperty("ipAddress")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPAddress/text()")
	protected String ipAddress = TranscoderOverlayDecodeAppConfig$1.valueOf(53, "");
	
	@JsonProperty("port")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/Port/text()")
	protected int port = 8087;

	/**
	 * Raw method name from the file. Null means no method was configured, and loadObject then
	 * turns on digest authentication for the main interface.
	 */
	@JsonProperty("authenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/AuthenticationMethod/text()")
	protected String authenticationMethod;

	/**
	 * The JSON name is passwordEncodingScheme although the field is passwordEncoder. A successful
	 * load copies the value into the static ConfigBase.passwordEncoder.
	 */
	@JsonProperty("passwordEncodingScheme")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/PasswordEncodingScheme/text()")
	protected String passwordEncoder = TranscoderOverlayDecodeAppConfig$1.valueOf(-50, "");
		
	@JsonProperty("authenticationURL")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/AuthenticationURL/text()")
	protected String authenticationURL;

	@JsonProperty("authenticationURLIdentity")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/AuthenticationURLIdentity/text()")
	protected String authenticationURLIdentity;

	@JsonProperty("authenticationURLSharedSecret")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/AuthenticationURLSharedSecret/text()")
	protected String authenticationURLSharedSecret;

	/**
	 * The backup-file settings are only exposed through getters here; nothing in this class acts
	 * on them.
	 */
	@JsonProperty("authenticationURLBackupFile")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/AuthenticationURLBackupFile/text()")
	protected boolean authenticationURLBackupFile = false;
	
	@JsonProperty("authenticationURLBackupFileConditions")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/AuthenticationURLBackupFileConditions/text()")
	protected String authenticationURLBackupFileConditions = "";
	
	@JsonProperty("authenticationURLBackupFileRetry")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/AuthenticationURLBackupFileRetry/text()")
	protected int authenticationURLBackupFileRetry = 10000;

	/**
	 * Among the XML-mapped boolean toggles in this class, this is the only one that starts as
	 * true. It can also be changed at runtime through setDiagnosticURLEnable.
	 */
	@JsonProperty("diagnosticURLEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DiagnosticURLEnable/text()")
	protected boolean diagnosticURLEnable = true;

	/**
	 * Starts true, but loadObject recomputes it on every call: true only when authenticationMethod
	 * is null or matches the digest comparison.
	 */
	protected boolean digestEnabled = true;

	protected boolean digestFileEnabled = false;

	protected boolean basicAuthEnabled = false;

	protected boolean remoteAuthEnabled = false;

	/**
	 * Becomes false only when authenticationMethod is non-null and matches none of the five values
	 * compared in loadObject.
	 */
	protected boolean authenticationMethodEnabled = true;

	@JsonProperty("sslEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Enable/text()")
	protected boolean sslEnable = false;

	@JsonProperty("sslKeyStorePath")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath = "";

	@JsonProperty("sslKeyStorePassword")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword = "";

	@JsonProperty("sslKeyStoreType")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType = TranscoderOverlayDecodeAppConfig$1.valueOf(423, "");

	@JsonProperty("sslDomainToKeyStoreMapPath")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/DomainToKeyStoreMapPath/text()")
	protected String sslDomainToKeyStoreMapPath = "";

	@JsonProperty("sslProtocol")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol = TranscoderOverlayDecodeAppConfig$1.valueOf(4, "");

	@JsonProperty("sslAlgorithm")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm = TranscoderOverlayDecodeAppConfig$1.valueOf(1, "");
	
	/**
	 * sslCipherSuites, sslprotocols and ipBlackList have no initializer, so their getters return
	 * null unless loading fills them.
	 */
	@JsonProperty("sslCipherSuites")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/CipherSuites/text()")
	protected List<String> sslCipherSuites;
	
	@JsonProperty("sslprotocols")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/SSLConfig/Protocols/text()")
	protected List<String> sslprotocols;
	
	@JsonProperty("ipWhiteList")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPWhiteList/text()")
	protected List<String> ipWhiteList;

	@JsonProperty("ipBlackList")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/IPBlackList/text()")
	protected List<String> ipBlackList;

	@JsonProperty("enableXMLFile")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/EnableXMLFile/text()")
	protected boolean enableXMLFile = false;

	/**
	 * The debug flags are not used by instance code. A successful load copies them into static
	 * ConfigBase settings.
	 */
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugEnable")
	protected boolean debugRESTEnabled = false;
	
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugMessageCapture")
	protected boolean debugMessageCapture = false;
	
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugMessageCaptureFileName")
	protected String debugMessageCaptureFileName = null;
	
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRestletEnable")
	protected boolean debugRestlet = false;
	
	/**
	 * Copied into both ConfigBase and ActionBase on a successful load. When true, loadObject also
	 * writes an info log entry.
	 */
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugTradeShowMode")
	protected boolean debugRESTTradeShowMode = false;
	
	/**
	 * When true, loadObject still creates an HTTPCORSHeaders object but neither enables nor fills
	 * it.
	 */
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "DisableCORSHeaders")
	protected boolean disableCORSHeaders = false;

	@JsonProperty("documentationServerEnable")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerEnable/text()")
	protected boolean documentationServerEnable = false;

	@JsonProperty("documentationServerPort")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerPort/text()")
	protected int documentationServerPort = 8089;

	@JsonProperty("documentationServerBasePath")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerBasePath/text()")
	protected String documentationServerBasePath = TranscoderOverlayDecodeAppConfig$1.valueOf(94, "");

	@JsonProperty("documentationServerRemoveRequestPath")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerRemoveRequestPath/text()")
	protected String documentationServerRemoveRequestPath;

	@JsonProperty("documentationServerAuthenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerAuthenticationMethod/text()")
	protected String documentationServerAuthenticationMethod;

	@JsonProperty("documentationServerAuthenticationURL")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerAuthenticationURL/text()")
	protected String documentationServerAuthenticationURL;
	
	@JsonProperty("documentationServerAuthenticationIdentity")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/documentationServerAuthenticationIdentity/text()")
	protected String documentationServerAuthenticationIdentity;
	
	@JsonProperty("documentationServerAuthenticationURLSharedSecret")
	@WMSXMLVariable(xpath = "/Root/Server/RESTInterface/DocumentationServerAuthenticationURLSharedSecret/text()")
	protected String documentationServerAuthenticationURLSharedSecret;

	/**
	 * The initializers set the documentation digest and digest-file flags to true, but loadObject
	 * resets both to false first. After any load, all four flags it handles start false and at
	 * most one is set. The bcrypt-file flag is never changed in this class.
	 */
	protected boolean documentationServerBasicAuthEnabled = false;

	protected boolean documentationServerBcryptFileEnabled = false;

	protected boolean documentationServerDigestEnabled = true;

	protected boolean documentationServerDigestFileEnabled = true;

	protected boolean documentationServerRemoteAuthEnabled = false;

	/**
	 * Raw header string. loadObject expands it into restUserHTTPHeadersMap through
	 * HTTPUtils.expandHTTPHeadersStr.
	 */
	@JsonProperty("restUserHTTPHeaders")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "restUserHTTPHeaders")
	protected String restUserHTTPHeaders;

	/**
	 * Any value read for CentralConfig is replaced on a successful load by
	 * Bootstrap.isServerURLConfig().
	 */
	@JsonProperty("centralConfig")
	@JacksonXmlProperty(localName = "CentralConfig")
	private boolean centralConfig;

	/**
	 * Both stay null until a successful load builds them, so their getters can return null before
	 * then.
	 */
	private Map<String, String> restUserHTTPHeadersMap;
	private HTTPCORSHeaders corsHeaders;

	/**
	 * Seeds the whitelist with three default entries before any loading takes place.
	 */
	public RESTConfig()
	{	
		this.ipWhiteList = new ArrayList<String>();
		this.ipWhiteList.add(TranscoderOverlayDecodeAppConfig$1.valueOf(-69, ""));
		this.ipWhiteList.add(TranscoderOverlayDecodeAppConfig$1.valueOf(30, ""));
		this.ipWhiteList.add(TranscoderOverlayDecodeAppConfig$1.valueOf(20, ""));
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
	
	public boolean isRemoteAuthEnabled()
	{
		return remoteAuthEnabled;
	}
	
	public boolean isDigestFileEnabled()
	{
		return digestFileEnabled;
	}
	
	public boolean isSslEnable()
	{
		return sslEnable;
	}

	public boolean isDiagnosticURLEnable()
	{
		return diagnosticURLEnable;
	}

	public void setDiagnosticURLEnable(boolean state)
	{
		diagnosticURLEnable = state;
	}
	
	public String getSslKeyStorePath()
	{
		return sslKeyStorePath;
	}
	
	public String getSslKeyStorePassword()
	{
		return sslKeyStorePassword;
	}
	
	public String getSslKeyStoreType()
	{
		return sslKeyStoreType;
	}
	
	public String getSslDomainToKeyStoreMapPath()
	{
		return sslDomainToKeyStoreMapPath;
	}
	
	public String getSslProtocol()
	{
		return sslProtocol;
	}
	
	public String getSslAlgorithm()
	{
		return sslAlgorithm;
	}
	
	public List<String> getSslCipherSuites()
	{
		return sslCipherSuites;
	}
	
	public List<String> getSslprotocols()
	{
		return sslprotocols;
	}
	
	/**
	 * Returns the field's list itself, not a copy, so changes made by a caller alter this
	 * configuration.
	 */
	public List<String> getIpWhiteList()
	{
		return ipWhiteList;
	}
	
	public List<String> getIpBlackList()
	{
		return ipBlackList;
	}

	public boolean isDebugRestlet()
	{
		return debugRestlet;
	}
	
	public void setDebugRestlet(boolean b)
	{
		debugRestlet = b;
	}

	public boolean isDocumentationServerEnable()
	{
		return documentationServerEnable;
	}
	
	public boolean isDocumentationBasicAuthEnable()
	{
		return documentationServerBasicAuthEnabled;
	}

	public boolean isDocumentationServerBcryptFileAuthEnable()
	{
		return documentationServerBcryptFileEnabled;
	}

	public boolean isDocumentationDigestEnable()
	{
		return documentationServerDigestEnabled;
	}

	public boolean isDocumentationDigestFileEnable()
	{
		return documentationServerDigestFileEnabled;
	}

	public boolean isDocumentationRemoteAuthEnable()
	{
		return documentationServerRemoteAuthEnabled;
	}

	public int getDocumentationPort()
	{
		return documentationServerPort;
	}
	
	public void setDocumentationServerBasePath(String path)
	{
		this.documentationServerBasePath = path;
	}

	public String getDocumentationServerBasePath()
	{
		return documentationServerBasePath;
	}
	
	public String getAuthenticationURL()
	{
		return authenticationURL;
	}
	
	public void setAuthenticationURL(String url)
	{
		this.authenticationURL = url;
	}
	
	public String getAuthenticationURLIdentity()
	{
		return authenticationURLIdentity;
	}
	
	public void setAuthenticationURLIdentity(String identity)
	{
		this.authenticationURLIdentity = identity;
	}
	
	public String getAuthenticationURLSharedSecret()
	{
		return this.authenticationURLSharedSecret;
	}
	
	public void setAuthenticationURLSharedSecret(String sharedSecret)
	{
		this.authenticationURLSharedSecret = sharedSecret;
	}
	
	/**
	 * Boolean getter with a get prefix, unlike the is... getters in the rest of this class.
	 */
	public boolean getAuthenticationURLBackupFile()
	{
		return this.authenticationURLBackupFile;
	}

	public String getAuthenticationURLBackupFileConditions()
	{
		return this.authenticationURLBackupFileConditions;
	}

	public int getAuthenticationURLBackupFileRetry()
	{
		return this.authenticationURLBackupFileRetry;
	}
	
	public void setDocumentationServerAuthenticationURL(String url)
	{
		this.documentationServerAuthenticationURL = url;
	}

	public String getDocumentationServerAuthenticationURL()
	{
		return documentationServerAuthenticationURL;
	}
	
	public void setDocumentationServerAuthenticationURLIdentity(String identity)
	{
		this.documentationServerAuthenticationIdentity = identity;
	}

	public String getDocumentationServerAuthenticationURLIdentity()
	{
		return documentationServerAuthenticationIdentity;
	}
	
	public void setDocumentationServerAuthenticationURLSharedSecret(String sharedSecret)
	{
		this.documentationServerAuthenticationURLSharedSecret = sharedSecret;
	}
	
	public String getDocumentationServerAuthenticationURLSharedSecret()
	{
		return documentationServerAuthenticationURLSharedSecret;
	}
	
	public void setDocumentationServerRemoveRequestPath(String removePath)
	{
		this.documentationServerRemoveRequestPath = removePath;
	}
	
	public String getDocumentationServerRemoveRequestPath()
	{
		return documentationServerRemoveRequestPath;
	}
	
	/**
	 * Null until a successful load with restUserHTTPHeaders set. A later load without that value
	 * keeps the earlier map.
	 */
	public Map<String, String> getRESTUserHTTPHeadersMap()
	{
		return restUserHTTPHeadersMap;
	}
	
	/**
	 * Null before the first successful load. Each successful load replaces it with a new object.
	 */
	public HTTPCORSHeaders getRESTCORSHeaders()
	{
		return corsHeaders;
	}

	public String getPasswordEncoder()
	{
		return this.passwordEncoder;
	}

	/**
	 * Adds no checks of its own, so REST settings pass exactly when the superclass rules pass.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	/**
	 * Always false, so this configuration never reports warnings.
	 */
	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	public boolean isCentralConfig()
	{
		return centralConfig;
	}

	public void setCentralConfig(boolean centralConfig)
	{
		this.centralConfig = centralConfig;
	}
	
	public boolean isAuthenticationMethodEnabled()
	{
		return authenticationMethodEnabled;
	}

	/**
	 * Lets the superclass fill the mapped fields, then derives the authentication flags, then
	 * publishes shared static settings, CORS headers and the header map. Only the flag reset runs
	 * when the superclass load fails.
	 */
	@Override
	public boolean loadObject()
	{
		boolean rc = super.loadObject();

		// The reset runs before the rc check, so even a failed load leaves the flags in their
		// reset state: digest set only when no method is configured, all others off, and
		// authenticationMethodEnabled true.
		basicAuthEnabled = false;
		// Example: with authenticationMethod null, digestEnabled becomes true and the branch below
		// is skipped. With any value, digestEnabled starts false and only a matching branch can
		// set a flag.
		digestEnabled = authenticationMethod == null;
		digestFileEnabled = false;
		remoteAuthEnabled = false;
		authenticationMethodEnabled = true;
		documentationServerBasicAuthEnabled = false;
		documentationServerDigestEnabled = false;
		documentationServerDigestFileEnabled = false;
		documentationServerRemoteAuthEnabled = false;
		
		if (rc)
		{
			if (authenticationMethod != null)
			{
				// an unrecognized method disables authentication
				String method = authenticationMethod.toLowerCase();
				// The configured value is lowercased, then compared against five values in order,
				// and the first match wins. A match on the first value sets only basicAuthEnabled.
				// A match on the fifth leaves all four method flags false while
				// authenticationMethodEnabled stays true.
				if (method.equals(TranscoderOverlayDecodeAppConfig$1.valueOf(63, "")))
					basicAuthEnabled = true;
				else if (method.equals(TranscoderOverlayDecodeAppConfig$1.valueOf(583, "")))
					digestEnabled = true;
				else if (method.equals(TranscoderOverlayDecodeAppConfig$1.valueOf(561, "")))
					digestFileEnabled = true;
				else if (method.equals(TranscoderOverlayDecodeAppConfig$1.valueOf(3, "")))
					remoteAuthEnabled = true;
				else if (method.equals(TranscoderOverlayDecodeAppConfig$1.valueOf(87, "")))
				{
				}
				else
					authenticationMethodEnabled = false;
			}
			
			// Unlike the main interface, this chain has no else branch. An unrecognized
			// documentation method leaves every documentation flag false and sets no separate
			// disable flag.
			if (documentationServerAuthenticationMethod != null)
			{
				String method = documentationServerAuthenticationMethod.toLowerCase();
				if (method.equals(TranscoderOverlayDecodeAppConfig$1.valueOf(987, "")))
					documentationServerBasicAuthEnabled = true;
				else if (method.equals(TranscoderOverlayDecodeAppConfig$1.valueOf(46, "")))
					documentationServerDigestEnabled = true;
				else if (method.equals(TranscoderOverlayDecodeAppConfig$1.valueOf(114, "")))
					documentationServerDigestFileEnabled = true;
				else if (method.equals(TranscoderOverlayDecodeAppConfig$1.valueOf(5, "")))
					documentationServerRemoteAuthEnabled = true;
			}

			// These are static fields, so the values written here apply to every ConfigBase and
			// ActionBase user in the process until another successful load overwrites them.
			ConfigBase.inRemoteAuthMode = this.remoteAuthEnabled;
			ConfigBase.inDigestFileMode = this.digestFileEnabled;
			ConfigBase.inTradeShowMode = this.debugRESTTradeShowMode;
			ConfigBase.passwordEncoder = this.passwordEncoder;
			ActionBase.inTradeShowMode = this.debugRESTTradeShowMode;
			
			// The log entry is written on every successful load while trade-show mode is on, not
			// only the first time.
			if (this.debugRESTTradeShowMode)
				logInfo(TranscoderOverlayDecodeAppConfig$1.valueOf(297, ""));

			// The message capture flag and file name are passed on as read.
			// debugMessageCaptureFileName can still be null if the file did not set it.
			ConfigBase.logDebugInfo = this.debugRESTEnabled;
			ConfigBase.setMessageCapture(this.debugMessageCapture);
			ConfigBase.setMessageCaptureFileName(this.debugMessageCaptureFileName);

			// Runs after the superclass load, so it replaces any CentralConfig value that load
			// produced.
			setCentralConfig(Bootstrap.isServerURLConfig());
			
			// A new object on each successful load, discarding headers set up by a previous load.
			corsHeaders = new HTTPCORSHeaders();
			if (!this.disableCORSHeaders)
			{
				corsHeaders.setEnabled(true);
				// Enabling comes first, then init, then the three setHeader calls that fill in the
				// header values.
				corsHeaders.init(null, TranscoderOverlayDecodeAppConfig$1.valueOf(40, ""));
				
				corsHeaders.setHeader(TranscoderOverlayDecodeAppConfig$1.valueOf(3, ""), TranscoderOverlayDecodeAppConfig$1.valueOf(144, ""));
				corsHeaders.setHeader(TranscoderOverlayDecodeAppConfig$1.valueOf(4, ""), TranscoderOverlayDecodeAppConfig$1.valueOf(435, ""));
				corsHeaders.setHeader(TranscoderOverlayDecodeAppConfig$1.valueOf(80, ""), TranscoderOverlayDecodeAppConfig$1.valueOf(-38, ""));
			}
			
			// The map is replaced only when a header string is present. Otherwise it keeps its
			// previous value, which is null if no earlier load built one.
			if (this.restUserHTTPHeaders != null)
				restUserHTTPHeadersMap = HTTPUtils.expandHTTPHeadersStr(this.restUserHTTPHeaders);

		}

		// Returns the superclass result unchanged; the derivation steps above cannot turn a
		// successful load into a failure.
		return rc;
	}

}
