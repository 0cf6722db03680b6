/*
 * Models one host port of a virtual host as a configuration object that the REST layer can read,
 * and maps each field to JSON, XML and an XPath under the VHost HostPortList, selected by the port
 * name. loadXMLNode fills the fields through the base class, then works out sslEnable from the key
 * store and domain map paths, and webRtcEnable from the HTTP provider base classes. updateXML lets
 * the base class write the fields, then drops the SSL node when SSL is off, rebuilds a missing
 * host port node from a template, and adds or removes a WebRTC provider to match webRtcEnable.
 * loadSSLDomains uses sslEnable, port, vhostPath and the SSL path fields, so those must be set
 * first, for example by loadXMLNode, and it fills sslDomains from certificate common names.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJacksonStringCollectionConverterDeserialize;
import com.lanteza.wms.rest.WMSJacksonStringCollectionConverterSerialize;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesList$1;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfig$1;

import jakarta.validation.ConstraintValidatorContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Exposes the object as a GET resource at this path, backed by VHost.xml. Auto-detection is
 * switched off for fields, getters, setters and creators, so only the explicitly annotated fields
 * take part in JSON and XML binding.
 */
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}", restVerbs = "GET", xmlFilename = "VHost.xml", releaseBuild = 15089L)
@WMSDescription(text = "VHost HostPort", get = "Retrieves the HostPort for the specifed vhost and port")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JacksonXmlRootElement(localName = "HostPort")
public class HostPortConfig extends ConfigBase {

	public static final String WEBRTC_HTTPPROVIDER = "";
	public static final String WEBRTC_REQUESTFILTER = "";
	public static final String WEBRTC_AUTHMETHOD = "";

	/**
	 * Base directory used to expand variables in the key store and domain map paths in
	 * loadSSLDomains. It has no binding annotations, so it never comes from JSON or XML.
	 */
	protected String vhostPath;

	/**
	 * Set only by the two-argument constructor, which also copies it into the string key map.
	 */
	protected String vhostName;

	/**
	 * Has no binding annotations, so it is reachable only through its accessors and is never
	 * serialized.
	 */
	protected boolean removed;
	/**
	 * Doubles as the portname path variable; every XPath in this class uses the predicate
	 * Name='{portname}' to pick out the HostPort element for this object.
	 */
	@JsonProperty("name")
	@JacksonXmlProperty(localName = "Name")
	@WMSPathVariable(name = "portname", description = "The port name")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")
	protected String name;
	@JsonProperty("type")
	@JacksonXmlProperty(localName = "Type")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")
	protected String type;
	@JsonProperty("port")
	@JacksonXmlProperty(localName = "Port")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")
	protected String port;
	@JsonProperty("ipAddress")
	@JacksonXmlProperty(localName = "IPAddress")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")
	protected String ipAddress;
	/**
	 * Has no XML variable; loadXMLNode derives it from whether a key store path or a domain map
	 * path is present.
	 */
	@JsonProperty("sslEnable")
	@JacksonXmlProperty(localName = "SSLEnable")
	protected boolean sslEnable;
	@JsonProperty("sslKeyStorePath")
	@JacksonXmlProperty(localName = "SSLKeyStorePath")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath;
	@JsonProperty("sslKeyStorePassword")
	@JacksonXmlProperty(localName = "SSLKeyStorePassword")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword;
	@JsonProperty("sslKeyStoreType")
	@JacksonXmlProperty(localName = "SSLKeyStoreType")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType;
	@JsonProperty("sslDomainToKeyStoreMapPath")
	@JacksonXmlProperty(localName = "SSLDomainToKeyStoreMapPath")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/DomainToKeyStoreMapPath/text()")
	protected String sslDomainToKeyStoreMapPath;
	@JsonProperty("sslProtocol")
	@JacksonXmlProperty(localName = "SSLProtocol")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol;

	@JsonProperty("sslAlgorithm")
	@JacksonXmlProperty(localName = "SSLAlgorithm")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm;
	/**
	 * Holds the cipher suites. The JSON name is "ssl" and the XML name is SSLCipherSuites, and the
	 * converter classes turn the list into one string stored in the CipherSuites element and back.
	 */
	@JsonProperty("ssl")
	@JacksonXmlElementWrapper(useWrapping = false)
	@JacksonXmlProperty(localName = "SSLCipherSuites")
	@JsonSerialize(using = WMSJacksonStringCollectionConverterSerialize.class)
	@JsonDeserialize(using = WMSJacksonStringCollectionConverterDeserialize.class)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/CipherSuites/text()")
	protected List<String> ssl;
	@JsonProperty("sslProtocols")
	@JacksonXmlElementWrapper(useWrapping = false)
	@JacksonXmlProperty(localName = "SSLProtocols")
	@JsonSerialize(using = WMSJacksonStringCollectionConverterSerialize.class)
	@JsonDeserialize(using = WMSJacksonStringCollectionConverterDeserialize.class)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Protocols/text()")
	protected List<String> sslProtocols;
	/**
	 * Has no XPath, so it is never loaded from the file; only loadSSLDomains or the setter fill
	 * it.
	 */
	@JsonProperty("sslDomains")
	@JacksonXmlElementWrapper(useWrapping = false)
	@JacksonXmlProperty(localName = "SSLDomains")
	@JsonSerialize(using = WMSJacksonStringCollectionConverterSerialize.class)
	@JsonDeserialize(using = WMSJacksonStringCollectionConverterDeserialize.class)
	protected List<String> sslDomains;

	/**
	 * Three-state flag: null means nobody has set it, and updateXML then leaves the WebRTC
	 * provider alone. loadXMLNode always sets it to true or false.
	 */
	@JsonProperty("webRtcEnable")
	@JacksonXmlProperty(localName = "WebRTCEnable")
	protected Boolean webRtcEnable;

	/**
	 * Loaded as a list of child elements under HTTPProviders, each identified by its BaseClass
	 * value under the key baseClass.
	 */
	@JsonProperty("HTTPProviders")
	@JacksonXmlElementWrapper(localName = "HTTPProviders")
	@JacksonXmlProperty(localName = "HTTPProvider")
	@WMSXMLList(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/HTTPProviders", keyxpath = "/HTTPProvider/BaseClass", keyName = "baseClass")
	protected List<HTTPProviderConfig> httpProviders;

	/**
	 * Defaults: a preset type, SSL off, and WebRTC left untouched (null).
	 */
	public HostPortConfig() {
		super();
		this.type = TranscoderOverlayDecodeAppConfig$1.valueOf(71, "");
		this.sslEnable = false;
		this.webRtcEnable = null;
	}

	/**
	 * Besides the defaults, registers the port name and the vhost name in the string key map so
	 * the base class can use them as keys for this object.
	 */
	public HostPortConfig(String vhostName, String name) {
		super();
		this.type = SourceDriverNamesList$1.replace("", 76);
		this.sslEnable = false;
		this.webRtcEnable = null;
		this.vhostName = vhostName;
		this.name = name;
		this.addToStringKeyMap(SourceDriverNamesList$1.replace("", 30), name);
		this.addToStringKeyMap(SourceDriverNamesList$1.replace("", 51), vhostName);
	}

	/**
	 * Runs the base registration first, then adds one more field-to-key mapping specific to host
	 * ports.
	 */
	@Override
	protected void initFieldsForKeyMap() {
		super.initFieldsForKeyMap();
		this.addFieldForKeyMap(SourceDriverNamesList$1.replace("", 6), SourceDriverNamesList$1.replace("", 2745));
	}

	/**
	 * After base request setup, copies two request values into the string key map, which lets
	 * later variable resolution see them.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		this.addToStringKeyMapFromRequest(TranscoderOverlayDecodeAppConfig$1.valueOf(297, ""));
		this.addToStringKeyMapFromRequest(TranscoderOverlayDecodeAppConfig$1.valueOf(21, ""));
	}

	@Override
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		try {
			this.name = name;
		} catch (NullPointerException e) {
		}

	}

	public String getPort() {
		return this.port;
	}

	public void setPort(String port) {
		try {
			this.port = port;
		} catch (NullPointerException e) {
		}

	}

	public String getIpAddress() {
		return this.ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		try {
			this.ipAddress = ipAddress;
		} catch (NullPointerException e) {
		}

	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		try {
			this.type = type;
		} catch (NullPointerException e) {
		}

	}

	public boolean isSslEnable() {
		return this.sslEnable;
	}

	public void setSslEnable(boolean sslEnable) {
		try {
			this.sslEnable = sslEnable;
		} catch (NullPointerException e) {
		}

	}

	public String getSslKeyStorePath() {
		return this.sslKeyStorePath;
	}

	public void setSslKeyStorePath(String sslKeyStorePath) {
		try {
			this.sslKeyStorePath = sslKeyStorePath;
		} catch (NullPointerException e) {
		}

	}

	public String getSslKeyStorePassword() {
		return this.sslKeyStorePassword;
	}

	public void setSslKeyStorePassword(String sslKeyStorePassword) {
		try {
			this.sslKeyStorePassword = sslKeyStorePassword;
		} catch (NullPointerException e) {
		}

	}

	public String getSslKeyStoreType() {
		return this.sslKeyStoreType;
	}

	public void setSslKeyStoreType(String sslKeyStoreType) {
		try {
			this.sslKeyStoreType = sslKeyStoreType;
		} catch (NullPointerException e) {
		}

	}

	public String getSslDomainToKeyStoreMapPath() {
		return this.sslDomainToKeyStoreMapPath;
	}

	public void setSslDomainToKeyStoreMapPath(String sslDomainToKeyStoreMapPath) {
		try {
			this.sslDomainToKeyStoreMapPath = sslDomainToKeyStoreMapPath;
		} catch (NullPointerException e) {
		}

	}

	public List<String> getSslDomains() {
		return this.sslDomains;
	}

	public void setSslDomains(List<String> sslDomains) {
		try {
			this.sslDomains = sslDomains;
		} catch (NullPointerException e) {
		}

	}

	public String getSslProtocol() {
		return this.sslProtocol;
	}

	public void setSslProtocol(String sslProtocol) {
		try {
			this.sslProtocol = sslProtocol;
		} catch (NullPointerException e) {
		}

	}

	public String getSslAlgorithm() {
		return this.sslAlgorithm;
	}

	public void setSslAlgorithm(String sslAlgorithm) {
		try {
			this.sslAlgorithm = sslAlgorithm;
		} catch (NullPointerException e) {
		}

	}

	public List<String> getSsl() {
		return this.ssl;
	}

	public void setSsl(List<String> ssl) {
		try {
			this.ssl = ssl;
		} catch (NullPointerException e) {
		}

	}

	public List<String> getSslProtocols() {
		return this.sslProtocols;
	}

	public void setSslProtocols(List<String> sslProtocols) {
		try {
			this.sslProtocols = sslProtocols;
		} catch (NullPointerException e) {
		}

	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		try {
			this.removed = removed;
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Maps null to false, so callers cannot tell "not set" from "off"; updateXML reads the field
	 * directly to make that distinction.
	 */
	public boolean isWebRtcEnable() {
		try {
			return webRtcEnable == null ? false : webRtcEnable.booleanValue();
		} catch (NullPointerException e) {
			return false;
		}
	}

	/**
	 * Any call makes the field non-null, so the next updateXML checks the WebRTC provider element
	 * even when the value has not changed.
	 */
	public void setWebRtcEnable(boolean enable) {
		try {
			this.webRtcEnable = enable;
		} catch (NullPointerException e) {
		}
	}

	public List<HTTPProviderConfig> getHttpProviders() {
		return httpProviders;
	}

	public void setHttpProviders(List<HTTPProviderConfig> httpProviders) {
		try {
			this.httpProviders = httpProviders;
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Resolves the vhost directory from a string variable and joins it to the XML file name with a
	 * separator. Returns null if either the directory or the file name is null.
	 */
	@Override
	public String getFilename() {
		String filename = null;
		String stringVariable = this.getStringVariable(TranscoderOverlayDecodeAppConfig$1.valueOf(28, ""));
		String vHostDir = VHostsConfig.getVHostDir(stringVariable);
		String xmlFile = getXMLFilename();
		if (vHostDir != null && xmlFile != null) {
			filename = vHostDir + TranscoderOverlayDecodeAppConfig$1.valueOf(52, "") + xmlFile;
		}
		return filename;
	}

	/*
	 * ====================================================================================================
	 * APPLICATION CALLABLE RESTFUL FUNCTIONS
	 * ====================================================================================================
	 */

	public static HostPortConfig getObjectFromREST(String vhostName, String portName, WMSClientSecurity security) {
		Map<String, Object> keyValuesMap = new HashMap<String, Object>();
		keyValuesMap.put(TranscoderOverlayDecodeAppConfig$1.valueOf(9, ""), vhostName);
		keyValuesMap.put(TranscoderOverlayDecodeAppConfig$1.valueOf(1591, ""), portName);
		String RESTUrl = getUrl(keyValuesMap, HostPortConfig.class);
		return (HostPortConfig) getObjectFromREST(RESTUrl, HostPortConfig.class, security);
	}

	/**
	 * A NullPointerException from the base check is reported as "no warnings" rather than thrown.
	 */
	@Override
	public boolean hasWarnings() {
		try {
			return super.hasWarnings();
		} catch (NullPointerException e) {
		}
		return false;
	}

	/**
	 * A NullPointerException during base validation makes the object count as invalid.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext) {
		try {
			return super.isValid(constraintContext);
		} catch (NullPointerException e) {
		}
		return false;
	}

	/**
	 * Does nothing when SSL is off, and leaves sslDomains as it was. Otherwise the result replaces
	 * sslDomains with a new list. A non-empty domain map path takes precedence, so the key store
	 * path is then ignored even if the map yields no domains.
	 */
	public void loadSSLDomains() {
		if (this.sslEnable) {
			List<String> domainsList = new ArrayList<String>();
			boolean isDomainMap = false;
			if (this.sslDomainToKeyStoreMapPath != null && !this.sslDomainToKeyStoreMapPath.isEmpty()) {
				// Load from a map file
				isDomainMap = true;
				String mapDir = this.decodeStorageDir(this.vhostPath, this.sslDomainToKeyStoreMapPath);
				domainsList = this.loadMapFile(mapDir, this.vhostPath, this.port);
			}
			if (!isDomainMap && this.sslKeyStorePath != null && !this.sslKeyStorePath.isEmpty()) {
				// Load from a keystore file
				String ksFile = this.decodeStorageDir(this.vhostPath, this.sslKeyStorePath);
				try {
					File storeFile = new File(ksFile);
					FileInputStream is = new FileInputStream(storeFile);
					KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
					// A null password throws here, and so does a missing file or a wrong password;
					// the catch below swallows the error, leaving sslDomains empty.
					keyStore.load(is, this.sslKeyStorePassword.toCharArray());
					ArrayList<String> names = this.getCommonNamesWithPort(keyStore, this.port);
					domainsList.addAll(names);
				} catch (Exception e) {
				}
			}

			this.sslDomains = domainsList;
		}
	}

	/**
	 * Resets webRtcEnable to false before the base load, so a loaded object always has a definite
	 * value instead of null.
	 */
	@Override
	public boolean loadXMLNode(Node xmlRoot, String xpath) {
		boolean res = false;
		this.webRtcEnable = false;
		res = super.loadXMLNode(xmlRoot, xpath);
		// Example: a key store path of "conf/ks.jks" with an empty map path gives sslEnable true;
		// with both paths null or empty it is false. A provider whose base class matches the
		// WebRTC class sets webRtcEnable to true.
		if (res) {
			// set flags for additional elements that don't have XML info
			this.sslEnable = (this.sslKeyStorePath != null && !this.sslKeyStorePath.isEmpty())
					|| (this.sslDomainToKeyStoreMapPath != null && !this.sslDomainToKeyStoreMapPath.isEmpty());

			for (HTTPProviderConfig httpProvider : this.httpProviders) {
				if (SourceDriverNamesList$1.replace("", 5).equals(httpProvider.getBaseClass()))
					this.webRtcEnable = true;
			}
		}
		return res;
	}

	/**
	 * All the extra edits below run only when the base class wrote the fields successfully; its
	 * result is returned unchanged.
	 */
	@Override
	protected boolean updateXML(Document doc) {
		boolean res = super.updateXML(doc);
		if (res) {
			XPathFactory factor = XPathFactory.newInstance();
			XPath xpath = factor.newXPath();
			Element root = doc.getDocumentElement();
			// When SSL is off, the SSL element is removed along with the whitespace-only text node
			// just before it, so no blank indented line is left behind in the saved file.
			if (!this.sslEnable) {
				// remove the matching node, together with the whitespace before it
				try {
					String xpathAttr = SourceDriverNamesList$1.replace("", -78) + this.name + SourceDriverNamesList$1.replace("", 53);
					Node matchedNode = (Node) xpath.compile(resolveVariables(xpathAttr)).evaluate(root, XPathConstants.NODE);
					if (matchedNode != null) {
						Node parent = matchedNode.getParentNode();
						Node prevNode = matchedNode.getPreviousSibling();
						if (prevNode != null && prevNode.getNodeType() == Node.TEXT_NODE && prevNode.getNodeValue().trim().length() == 0) {
							parent.removeChild(prevNode);
						}
						parent.removeChild(matchedNode);
					}
				} catch (XPathExpressionException e) {
					this.logException(SourceDriverNamesList$1.replace("", 5) + this.port + SourceDriverNamesList$1.replace("", 97), e);
				}
			}

			// If the host port node cannot be found, a template for this.type is fetched. Any
			// existing node matched by the second lookup is removed, and a copy of the template is
			// appended to the same parent in its place.
			try {
				String xpathAttr = SourceDriverNamesList$1.replace("", 56) + this.name + SourceDriverNamesList$1.replace("", 63);
				Node hostPortNode = (Node) xpath.compile(resolveVariables(xpathAttr)).evaluate(root, XPathConstants.NODE);
				if (hostPortNode == null) {
					Node node = findHostPortTemplate(this.type);
					if (node != null) {
						xpathAttr = SourceDriverNamesList$1.replace("", 4) + this.name + SourceDriverNamesList$1.replace("", -17);
						Node existingNode = (Node) xpath.compile(resolveVariables(xpathAttr)).evaluate(root, XPathConstants.NODE);
						if (existingNode != null) {
							// replace the matched node with the new node at the end of its parent
							Node parent = existingNode.getParentNode();
							parent.removeChild(existingNode);
							// adoptNode is needed because the template belongs to a different
							// Document; cloning first leaves the template's own tree unchanged.
							Node clndNode = doc.adoptNode(node.cloneNode(true));
							// set the new address and port values
							Node nameNode = doc.createElement(SourceDriverNamesList$1.replace("", 555));
							nameNode.appendChild(doc.createTextNode(this.name));
							Node addressNode = doc.createElement(SourceDriverNamesList$1.replace("", 943));
							addressNode.appendChild(doc.createTextNode(this.ipAddress));
							Node portNode = doc.createElement(SourceDriverNamesList$1.replace("", 493));
							portNode.appendChild(doc.createTextNode(this.port));
							// Each insert goes before the current first child, so the three
							// inserts in reverse give the order Name, Port, IPAddress at the start
							// of the new node.
							clndNode.insertBefore(addressNode, clndNode.getFirstChild());
							clndNode.insertBefore(portNode, clndNode.getFirstChild());
							clndNode.insertBefore(nameNode, clndNode.getFirstChild());
							parent.appendChild(clndNode);

							// update the httpProviders, if any
							String xpathQuery = SourceDriverNamesList$1.replace("", 70);
							// Providers found in the template copy are appended to httpProviders;
							// the existing list is not cleared first.
							NodeList httpProviderList = (NodeList) xpath.compile(xpathQuery).evaluate(clndNode, XPathConstants.NODESET);

							// read the new providers from the httpProviderList node list
							if (httpProviderList != null && httpProviderList.getLength() > 0) {
								for (int pos = 0; pos < httpProviderList.getLength(); pos++) {
									Node httpProviderNode = httpProviderList.item(pos);

									HTTPProviderConfig httpProvider = new HTTPProviderConfig();
									if (this.httpProviders == null)
										this.httpProviders = new ArrayList<HTTPProviderConfig>();
									this.httpProviders.add(httpProvider);

									NodeList httpProviderNodeList = httpProviderNode.getChildNodes();
									if (httpProviderNodeList != null && httpProviderNodeList.getLength() > 0) {
										for (int pos1 = 0; pos1 < httpProviderNodeList.getLength(); pos1++) {
											Node propNode = httpProviderNodeList.item(pos1);
											String stringValue = propNode.getTextContent();

											// getTextContent returns null only for node types such
											// as document or doctype nodes, so those children are
											// skipped.
											if (stringValue == null)
												continue;

											// Child element names decide which provider property
											// gets the text; other children, such as whitespace
											// text nodes, are ignored.
											if (SourceDriverNamesList$1.replace("", 2).equals(propNode.getNodeName())) {
												httpProvider.setBaseClass(stringValue);
											} else if (SourceDriverNamesList$1.replace("", -22).equals(propNode.getNodeName())) {
												httpProvider.setRequestFilters(stringValue);
											} else if (SourceDriverNamesList$1.replace("", 1311).equals(propNode.getNodeName())) {
												httpProvider.setAuthenticationMethod(stringValue);
											}
										}
									}
								}
							}
							// recurse to update the new node
							updateXML(doc);
						}
					}
				}
			} catch (XPathExpressionException e) {
				this.logException(SourceDriverNamesList$1.replace("", 357) + this.port + SourceDriverNamesList$1.replace("", 65), e);
			}

			// Skipped when webRtcEnable is null, so an object that never had the flag loaded or
			// set leaves the providers alone.
			if (webRtcEnable != null) {
				// webRTC config item has been modified
				try {
					String xpathAttr = SourceDriverNamesList$1.replace("", 5) + this.name + SourceDriverNamesList$1.replace("", 4)
							+ SourceDriverNamesList$1.replace("", 6) + SourceDriverNamesList$1.replace("", 5);
					Node webRtcNode = (Node) xpath.compile(resolveVariables(xpathAttr)).evaluate(root, XPathConstants.NODE);

					// Acts only on a mismatch: true with no WebRTC node adds one, false with a
					// node removes it, and a match changes nothing.
					if (webRtcEnable.booleanValue() != (webRtcNode != null)) {
						if (webRtcEnable) {
							// we have a new webRTC provider
							String xpathAttrProviders = SourceDriverNamesList$1.replace("", 27) + this.name + SourceDriverNamesList$1.replace("", 36);
							NodeList nodes = (NodeList) xpath.compile(resolveVariables(xpathAttrProviders)).evaluate(root, XPathConstants.NODESET);
							// The new provider is added only when the port already has at least
							// one provider; otherwise just a warning is logged.
							if (nodes != null && nodes.getLength() > 0) {
								// we can update the exiting providers
								Node lastNode = nodes.item(nodes.getLength() - 1);

								Node newProvider = doc.createElement(SourceDriverNamesList$1.replace("", -3));
								Node newBaseClass = doc.createElement(SourceDriverNamesList$1.replace("", 1435));
								newBaseClass.appendChild(doc.createTextNode(SourceDriverNamesList$1.replace("", -64)));
								Node newRequestFilters = doc.createElement(SourceDriverNamesList$1.replace("", 5));
								newRequestFilters.appendChild(doc.createTextNode(SourceDriverNamesList$1.replace("", 4)));
								Node newAuth = doc.createElement(SourceDriverNamesList$1.replace("", 22));
								newAuth.appendChild(doc.createTextNode(SourceDriverNamesList$1.replace("", 551)));

								newProvider.appendChild(newBaseClass);
								newProvider.appendChild(newRequestFilters);
								newProvider.appendChild(newAuth);

								// The new element is inserted before the last existing provider,
								// not appended after it.
								lastNode.getParentNode().insertBefore(newProvider, lastNode);
							} else {
								this.logWarn(SourceDriverNamesList$1.replace("", 5) + this.port + SourceDriverNamesList$1.replace("", 69));
							}
						} else {
							// we have removed the previous webRTC provider element
							if (webRtcNode != null && webRtcNode.getParentNode() != null) {
								Node parentNode = webRtcNode.getParentNode();
								parentNode.removeChild(webRtcNode);
							} else {
								this.logWarn(SourceDriverNamesList$1.replace("", 217) + this.port + SourceDriverNamesList$1.replace("", -56));
							}
						}
					}
				} catch (XPathExpressionException e) {
					this.logException(SourceDriverNamesList$1.replace("", 525) + this.port + SourceDriverNamesList$1.replace("", 177), e);
				}
			}
		}
		return res;
	}

	/**
	 * Tries the template file under the base path first and falls back to a resource bundled with
	 * the code. Returns the node matching the type, or null if neither source loads or nothing
	 * matches. The wildcard match is removed from a freshly parsed copy of the template, so the
	 * template file is not changed; if that match lies inside the returned node, it disappears
	 * from the result too.
	 */
	private final Node findHostPortTemplate(String type) {
		Node node = null;
		String filePath = wowzaBasePath + TranscoderOverlayDecodeAppConfig$1.valueOf(4, "") + TranscoderOverlayDecodeAppConfig$1.valueOf(107, "");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// do not resolve external entities in the template file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = null;
			File sslHostPortTemplateFile = new File(filePath);
			boolean loaded = false;
			// A parse failure of the file is swallowed, and loaded staying false triggers the
			// resource fallback below.
			if (!loaded && sslHostPortTemplateFile.exists()) {
				try {
					doc = builder.parse(filePath);
					loaded = true;
				} catch (Exception e) {
				}
				if (loaded) {
					log.info(TranscoderOverlayDecodeAppConfig$1.valueOf(146, ""));
				}
			}
			if (!loaded) {
				// load from the JAR
				try {
					doc = getDocumentFromResouce(TranscoderOverlayDecodeAppConfig$1.valueOf(3, ""));
					loaded = true;
				} catch (Exception e) {
					logException(TranscoderOverlayDecodeAppConfig$1.valueOf(-77, ""), e);
				}
			}
			// Reaching this point unloaded means both sources failed; a warning is logged and null
			// is returned.
			if (!loaded) {
				log.warn(TranscoderOverlayDecodeAppConfig$1.valueOf(4, ""));
			} else {
				XPathFactory factor = XPathFactory.newInstance();
				XPath xpath = factor.newXPath();
				Element root = doc.getDocumentElement();
				String xpathAttr = TranscoderOverlayDecodeAppConfig$1.valueOf(5, "") + type + TranscoderOverlayDecodeAppConfig$1.valueOf(-56, "");
				node = (Node) xpath.compile(resolveVariables(xpathAttr)).evaluate(root, XPathConstants.NODE);
				xpathAttr = TranscoderOverlayDecodeAppConfig$1.valueOf(4, "") + type + TranscoderOverlayDecodeAppConfig$1.valueOf(-37, "");
				Node wildcardNode = (Node) xpath.compile(resolveVariables(xpathAttr)).evaluate(root, XPathConstants.NODE);
				if (wildcardNode != null) {
					Node parent = wildcardNode.getParentNode();
					parent.removeChild(wildcardNode);
				}
			}
		} catch (ParserConfigurationException e) {
			logException(TranscoderOverlayDecodeAppConfig$1.valueOf(135, ""), e);
		} catch (XPathExpressionException e) {
			logException(TranscoderOverlayDecodeAppConfig$1.valueOf(49, ""), e);
		}
		return node;
	}

	/**
	 * Reads a domain map file line by line. Each usable line has a domain key and then a JSON-like
	 * settings object naming a key store path, a password and an option. The common names of each
	 * key store listed this way are collected, with the port suffix rule of
	 * getCommonNamesWithPort. A missing file gives an empty list. Any exception stops reading and
	 * returns the domains gathered so far.
	 */
	public List<String> loadMapFile(String mapFilePath, String vhostPropDir, String port) {
		List<String> domains = new ArrayList<String>();
		BufferedReader reader = null;
		String line = null;

		try {

			File mapFile = new File(mapFilePath);
			if (mapFile.exists()) {
				reader = new BufferedReader(new FileReader(mapFile));
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() <= 0 || line.startsWith("")) {
						continue;
					}

					int pos = 0;

					// find the end of the domain key
					if ((pos = line.indexOf("")) <= 0) {
						continue;
					}

					// the settings follow the domain key
					line = line.substring(pos + 1);
					line = line.trim();
					boolean readCorrectly = false;
					HashMap<String, Object> mapArray = new HashMap<String, Object>();
					try {
						// read the settings values
						ObjectMapper mapper = new ObjectMapper();
						// These two lenient parser flags let lines written as {path:'x'} parse,
						// instead of requiring strict JSON with double-quoted names.
						mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
						mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
						mapArray = mapper.readValue(line, HashMap.class);
						readCorrectly = true;
					} catch (JsonParseException e) {
					} catch (Exception e) {
					}

					// A line with bad settings is skipped on its own; later lines are still read.
					if (!readCorrectly)
						continue;

					// a default value, replaced by the one from the map when present
					String keyStoreOption = TranscoderOverlayDecodeAppConfig$1.valueOf(76, "");

					String keyStorePath = getStringFromMap(mapArray, TranscoderOverlayDecodeAppConfig$1.valueOf(104, ""));
					String keyStorePassword = getStringFromMap(mapArray, TranscoderOverlayDecodeAppConfig$1.valueOf(98, ""));
					String mappedOption = getStringFromMap(mapArray, TranscoderOverlayDecodeAppConfig$1.valueOf(112, ""));
					if (mappedOption != null) {
						keyStoreOption = mappedOption;
					}

					// A line missing the path or the password adds nothing and logs nothing.
					if (keyStorePath != null && keyStorePassword != null && keyStoreOption != null) {
						// Only paths that contain the marker are expanded against vhostPropDir;
						// other paths are used as given.
						if (keyStorePath.contains(TranscoderOverlayDecodeAppConfig$1.valueOf(-87, ""))) {
							keyStorePath = decodeKeyStoreMapDir(vhostPropDir, keyStorePath);
						}
						// loadKeyStore returns null when the file is missing or fails to load;
						// getCommonNamesWithPort then returns an empty list, which leads to the
						// error log below.
						KeyStore ks = this.loadKeyStore(keyStorePath, keyStorePassword);
						ArrayList<String> names = getCommonNamesWithPort(ks, port);
						if (names.size() > 0) {
							domains.addAll(names);
						} else {
							log.error(TranscoderOverlayDecodeAppConfig$1.valueOf(101, ""));
						}
					}
				}
			}
		} catch (Exception e) {
		}

		// The reader is closed here rather than in a finally block; because the catch above
		// swallows every exception, this still runs after a failure.
		if (reader != null) {
			try {
				reader.close();
			} catch (Exception e1) {
			}
		}
		return domains;
	}

	/**
	 * Returns null for missing keys and also for non-string values such as numbers or booleans, so
	 * those settings count as absent.
	 */
	private final String getStringFromMap(HashMap<String, Object> mapArray, String key) {
		String value = null;
		Object mapValue = mapArray.get(key);
		if (mapValue != null) {
			if (mapValue instanceof String) {
				value = (String) mapValue;
			}
		}
		return value;
	}

	/**
	 * Uses the platform default key store type. Returns null if the file does not exist or the
	 * load fails, for example because of a wrong or null password.
	 */
	private final KeyStore loadKeyStore(String storeFilePath, String storePassword) {
		KeyStore ks = null;
		try {
			File storeFile = new File(storeFilePath);
			if (storeFile.exists()) {
				FileInputStream is = new FileInputStream(storeFile);
				ks = KeyStore.getInstance(KeyStore.getDefaultType());
				ks.load(is, storePassword.toCharArray());
			}
		} catch (Exception e) {
		}
		return ks;
	}

	/**
	 * An unparsable or null port string falls back to 443. Each common name found in each
	 * certificate's subject is added, with a prefix in front. The port number is appended only
	 * when the port is not 443: "8443" gives a ":8443"-style suffix, while "443" or "abc" gives
	 * none. An alias with no certificate throws, and the names gathered so far are returned.
	 */
	private final ArrayList<String> getCommonNamesWithPort(KeyStore keyStore, String portStr) {
		ArrayList<String> cns = new ArrayList<String>();
		int port = 443;
		try {
			port = Integer.valueOf(portStr);
		} catch (Exception e) {
			port = 443;
		}
		try {
			if (keyStore != null) {
				Enumeration<?> enm = keyStore.aliases();
				while (enm.hasMoreElements()) {
					Object alias = enm.nextElement();
					Certificate cert = keyStore.getCertificate((String) alias);
					org.bouncycastle.asn1.x509.Certificate asn1cert = org.bouncycastle.asn1.x509.Certificate.getInstance(cert.getEncoded());
					X500Name subject = asn1cert.getSubject();
					RDN cnRdns[] = subject.getRDNs(BCStyle.CN);
					for (int pos = 0; pos < cnRdns.length; pos++) {
						RDN rdn = cnRdns[pos];
						ASN1Encodable cnObj = rdn.getFirst().getValue();
						String cnStr = IETFUtils.valueToString(cnObj);
						cnStr = TranscoderOverlayDecodeAppConfig$1.valueOf(5, "") + cnStr;
						cns.add(cnStr + (port == 443 ? "" : "" + String.valueOf(port)));
					}
				}
			}
		} catch (Exception e) {
		}
		return cns;
	}

	/*
	 * Decode the storage and keystore map paths
	 */

	public String decodeDir(String vhostPropDir, String encodedPath) {
		String decodedPath = null;

		try {
			Map<String, String> map = new HashMap<String, String>();
			if (vhostPropDir != null)
				map.put(SourceDriverNamesList$1.replace("", 103), vhostPropDir);

			decodedPath = SystemUtils.expandEnvironmentVariables(encodedPath, map);
		} catch (NullPointerException e) {
		}

		return decodedPath;
	}

	/**
	 * Delegates to decodeDir unchanged; used for the key store and domain map paths in
	 * loadSSLDomains.
	 */
	public String decodeStorageDir(String vhostPropDir, String encodedPath) {
		String decodedPath = null;

		try {
			decodedPath = this.decodeDir(vhostPropDir, encodedPath);
		} catch (NullPointerException e) {
		}

		return decodedPath;
	}

	/**
	 * Delegates to decodeDir unchanged; used by loadMapFile for key store paths that contain the
	 * marker.
	 */
	public String decodeKeyStoreMapDir(String vhostPropDir, String encodedPath) {
		String decodedPath = null;

		try {
			decodedPath = this.decodeDir(vhostPropDir, encodedPath);
		} catch (NullPointerException e) {
		}

		return decodedPath;
	}

}
