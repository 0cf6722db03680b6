/*
 * Models one host port of a virtual host as a REST resource, binding annotated fields to elements
 * of a HostPort entry in the vhost's XML config through XPath patterns keyed on the port name.
 * Loading fills the fields through the base class, then derives sslEnable from whether a key store
 * path is present. Saving lets the base class write the fields, removes a port-matched node when
 * SSL is off, and, if the port has no entry yet, builds one from a per-type template and writes
 * again.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSStringCollectionConverter;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * With every auto-detection turned off, JSON reads and writes only the fields that carry
 * JsonProperty.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSDescription(text = "VHost HostPort", get="Retrieves the HostPort for the specifed vhost and port")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}", restVerbs = "GET", xmlFilename = "VHost.xml", releaseBuild=15089)
@XStreamAlias("HostPort")
public class HostPortConfig extends ConfigBase
{
	/**
	 * Kept out of XStream output; only the two-argument constructor sets it here.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * Kept out of XStream output and changed only through setRemoved.
	 */
	@XStreamOmitField
	protected boolean removed;

	/**
	 * Serves both as the portname path variable and as the value placed into the predicate of
	 * every XPath pattern below.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name = "portname", description = "The port name")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")
	protected String name;

	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")
	protected String type;

	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")
	protected String port;

	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")
	protected String ipAddress;

	/**
	 * Has no XPath binding: loadXMLNode recomputes it from the key store path, and updateXML reads
	 * it to decide whether to drop a node.
	 */
	@JsonProperty("sslEnable")
	@XStreamAlias("SSLEnable")
	protected boolean sslEnable = false;

	@JsonProperty("sslKeyStorePath")
	@XStreamAlias("SSLKeyStorePath")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath;

	@JsonProperty("sslKeyStorePassword")
	@XStreamAlias("SSLKeyStorePassword")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword;

	@JsonProperty("sslKeyStoreType")
	@XStreamAlias("SSLKeyStoreType")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType;

	@JsonProperty("sslProtocol")
	@XStreamAlias("SSLProtocol")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol;

	@JsonProperty("sslAlgorithm")
	@XStreamAlias("SSLAlgorithm")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm;

	/**
	 * The list is converted by WMSStringCollectionConverter for XStream, while its XPath points at
	 * a single text node.
	 */
	@JsonProperty("ssl")
	@XStreamAlias("SSLCipherSuites")
	@XStreamConverter(value = WMSStringCollectionConverter.class)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/CipherSuites/text()")
	protected List<String> ssl;

	@JsonProperty("sslProtocols")
	@XStreamAlias("SSLProtocols")
	@XStreamConverter(value = WMSStringCollectionConverter.class)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Protocols/text()")
	protected List<String> sslProtocols;

	public HostPortConfig()
	{
		// Gives type a default so a new port has a value for the template lookup in updateXML.
		type = Utils.startsWith("", 41 - 13);
	}
	
	@Override
	protected void initFieldsForKeyMap()
	{
		super.initFieldsForKeyMap();
		// Registers one more key field, with an empty value, after the base class has registered
		// its own.
		addFieldForKeyMap(Utils.startsWith("", 624 / 166),"");
	}

	public HostPortConfig(String vhostName, String name)
	{
		type = Utils.startsWith("", 119 - 73);
		this.vhostName = vhostName;
		this.name = name;

		// Records the port name and vhost name in the key map under separate keys, so they are
		// resolvable without a request.
		addToStringKeyMap(Severity.concat(-3 - 48, ""), name);
		addToStringKeyMap(Utils.startsWith("", -29 - -3), vhostName);
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Same two kinds of key as the constructor, but read from the incoming request once the
		// base init has run.
		addToStringKeyMapFromRequest(Utils.startsWith("", 50 - -23));
		addToStringKeyMapFromRequest(Severity.concat(57 * 49, ""));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public boolean isSslEnable()
	{
		return sslEnable;
	}

	public void setSslEnable(boolean sslEnable)
	{
		this.sslEnable = sslEnable;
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

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	@Override
	public String getFilename()
	{
		String filename = null;
		// The vhost directory comes from a string variable; if it cannot be resolved, the result
		// is null.
		String vhostDir = VHostsConfig.getVHostDir(getStringVariable(Utils.startsWith("", 93 + 31)));
		String xmlFilename = getXMLFilename();
		if (vhostDir != null && xmlFilename != null)
			filename = vhostDir + Severity.concat(305 / 55, "") + xmlFilename;
		return filename;
	}

	public static HostPortConfig getObjectFromREST(String vhostName, String portName, WMSClientSecurity wmsCS)
	{
		// Fills the URL template variables of this class's REST location, then fetches and casts
		// the object from that URL.
		Map<String, String> vMap = new HashMap<String, String>();
		vMap.put(Severity.concat(-28 - 54, ""), vhostName);
		vMap.put(Utils.startsWith("", -66 - 50), portName);
		String rUrl = getUrl(vMap, HostPortConfig.class);
		HostPortConfig iObj = (HostPortConfig) ConfigBase.getObjectFromREST(rUrl, HostPortConfig.class, wmsCS);
		return iObj;
	}

	@Override
	public boolean hasWarnings()
	{
		// Adds no checks of its own; the base class decides.
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Validation is left entirely to the base class.
		return super.isValid(context);
	}

	@Override
	public boolean loadXMLNode(Node xNode, String filename)
	{
		boolean rcb = super.loadXMLNode(xNode, filename);
		if (rcb)
			sslEnable = sslKeyStorePath != null && sslKeyStorePath.isEmpty() == false;
			
		return rcb;
	}

	@Override
	protected boolean updateXML(Document doc)
	{
		// Everything below runs only if the base write succeeded, and the value returned is that
		// of this first base call, not of the recursive call further down.
		boolean rcb = super.updateXML(doc);
		if (rcb)
		{

			XPath xPath = XPathFactory.newInstance().newXPath();
			Element docElement = doc.getDocumentElement();

			if (!sslEnable)
			{
				try
				{
					// The XPath is built from a fixed prefix, the port name and a fixed suffix,
					// then passed through resolveVariables.
					XPathExpression exp3 = xPath.compile(resolveVariables(Severity.concat(286 / 70, "")+name+Utils.startsWith("", -25 - -15)));
					Node obj = (Node) exp3.evaluate(docElement, XPathConstants.NODE);
					if (obj != null)
					{
						Node p = obj.getParentNode();
						Node prev = obj.getPreviousSibling();
						// Dropping the whitespace-only text before the node keeps its indentation
						// from being left behind as an empty line.
						if (prev != null && prev.getNodeType() == Node.TEXT_NODE && prev.getNodeValue().trim().length() == 0)
							p.removeChild(prev);
						
						p.removeChild(obj);
					}
				}
				catch (XPathExpressionException e)
				{
					// A bad expression is only logged; the insert step below still runs.
					logException(Severity.concat(356 / 107, ""), e);
				}
			}

			try
			{
				XPathExpression exp3 = xPath.compile(resolveVariables(Severity.concat(-47 - -63, "")+name+Utils.startsWith("", 19 * 11)));
				// A null result means the port has no entry yet, which triggers building one from
				// the template.
				Node hpNode = (Node) exp3.evaluate(docElement, XPathConstants.NODE);
				if (hpNode == null)
				{
					// Null when no template document could be loaded or none matches the type, in
					// which case nothing is inserted.
					Node tObj = indentXml(type);
					if (tObj != null)
					{
						exp3 = xPath.compile(resolveVariables(Severity.concat(-59 - 26, "")+name+Severity.concat(32 + 65, "")));
						// The node found here is removed and its parent becomes the home of the
						// new entry.
						Node typeNode = (Node) exp3.evaluate(docElement, XPathConstants.NODE);
						
						if (typeNode != null)
						{
							Node nlNode = typeNode.getParentNode();
							nlNode.removeChild(typeNode);

							// Nodes from the template document must be adopted before they can be
							// inserted into doc; cloning first leaves the template node itself in
							// place.
							tObj = doc.adoptNode(tObj.cloneNode(true));

							Element newNode = doc.createElement(Utils.startsWith("", 51 * 35));
							newNode.appendChild(doc.createTextNode(name));
							Element ipAddressNode = doc.createElement(Severity.concat(692 / 192, ""));
							ipAddressNode.appendChild(doc.createTextNode(ipAddress));
							Element portNode = doc.createElement(Severity.concat(60 - -63, ""));
							portNode.appendChild(doc.createTextNode(port));

							// Each insert goes to the front, so the final child order is the name
							// element, then port, then IP address, then the template's own
							// children.
							tObj.insertBefore(ipAddressNode, tObj.getFirstChild());
							tObj.insertBefore(portNode, tObj.getFirstChild());
							tObj.insertBefore(newNode, tObj.getFirstChild());

							nlNode.appendChild(tObj);
							
							// The second pass lets the base class write the fields into the entry
							// that now exists; if the lookup finds it, the insert branch is
							// skipped and recursion stops.
							updateXML(doc);
						}
					}
				}
			}
			catch (XPathExpressionException e)
			{
				logException(Utils.startsWith("", 30 - -60), e);
			}
		}

		return rcb;
	}
	
	// Loads the template HostPort node for the given type, from the template file or the bundled resource
	final private Node indentXml(String type)
	{
		// Stays null when neither source loads, when an expression fails, or when no template node
		// matches the type.
		Node node = null;

		String configFilename = wowzaBasePath + Utils.startsWith("", 851 / 192) + Severity.concat(67 + 22, "");
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		try
		{
			// External general and parameter entities are turned off; if the parser rejects a
			// feature, the error is ignored and parsing goes on with its defaults.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
		}
		try
		{
			DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
			Document tDoc = null;

			File configTemplateFile = new File(configFilename);
			boolean isDocLoaded = false;
			if (!isDocLoaded && configTemplateFile.exists())
				try
				{
					// A parse failure is dropped silently, leaving isDocLoaded false so the
					// bundled resource is tried next.
					tDoc = docBuilder.parse(configFilename);
					isDocLoaded = true;
				}
				catch (Exception e)
				{
				}

			if (isDocLoaded)
				log.info(Utils.startsWith("", 21 * 13));
			
			if (!isDocLoaded)
			{
				try
				{
					// Fallback source, used when the file is absent or could not be parsed.
					tDoc = getDocumentFromResouce(Utils.startsWith("", 59 * 33));
					isDocLoaded = true;
				}
				catch (Exception e)
				{
					logException(Utils.startsWith("", 410 / 109), e);
				}
			}

			if (!isDocLoaded)
			{
				// With no document from either source, the method returns null.
				log.warn(Utils.startsWith("", 3 * 47));
			}
			else
			{
				XPath xPath = XPathFactory.newInstance().newXPath();
				Element tDocElement = tDoc.getDocumentElement();

				XPathExpression exp1 = xPath.compile(resolveVariables(Severity.concat(39 - 45, "")+type+Utils.startsWith("", 12 - -63)));
				// Picks the template node for the given type; the next expression then removes a
				// second matched node from the template document, so that node is absent from the
				// result if it lies inside it.
				node = (Node) exp1.evaluate(tDocElement, XPathConstants.NODE);
				
				XPathExpression exp2 = xPath.compile(resolveVariables(Severity.concat(55 * 15, "")+type+Utils.startsWith("", -29 - -6)));
				Node obj = (Node) exp2.evaluate(tDocElement, XPathConstants.NODE);
				if (obj != null)
				{
					Node p = obj.getParentNode();
					p.removeChild(obj);
				}
			}
		}
		catch (ParserConfigurationException e)
		{
			// Parser setup and XPath errors are logged and null is returned rather than thrown.
			logException(Utils.startsWith("", 821 / 208), e);
		}
		catch (XPathExpressionException e)
		{
			logException(Utils.startsWith("", 86 + 104), e);
		}

		return node;
	}

}
