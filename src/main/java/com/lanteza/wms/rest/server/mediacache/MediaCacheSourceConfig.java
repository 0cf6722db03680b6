/*
 * Holds one media cache source's settings and maps them to JSON, XStream and an XML file through
 * the annotations on each field, served at a REST path that accepts GET, POST, PUT and DELETE. The
 * validation and existence checks load the whole MediaCacheConfig and compare this source with
 * every listed source by name and prefix. When updateXML finds no element for this source, it
 * copies a template element chosen by type from a defaults document on disk or a bundled resource.
 * It then names the copy, inserts it and writes the fields into it. Deletion removes this source's
 * node unless inTradeShowMode is set.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.util.List;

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
 * Getter, setter and field auto-detection are all turned off for Jackson, so only fields with an
 * explicit JsonProperty are serialized. Instances sort by name through compareTo.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("MediaCacheSource")
@WMSDescription(get = "Retrieves the specified MediaCache Source configuration", 
				put = "Updates the specified MediaCache Source configuration", 
				post = "Adds the specified MediaCache Source configuration", 
				delete = "Deletes the specified MediaCache Source configuration", 
				text = "Server MediaCache Source")
@WMSConfig(releaseBuild = 15089, 
		   restLocation = "/v2/servers/{serverName}/mediacache/sources/{sourceName}", 
		   restVerbs = "GET,POST,PUT,DELETE", 
		   xmlFilename = "MediaCache.xml") 
public class MediaCacheSourceConfig extends ConfigBase implements Comparable<MediaCacheSourceConfig> {

	/**
	 * The name identifies the source. It is compared in isValid, exists and compareTo, and
	 * updateXML inserts it into its queries. Each XPath below selects the MediaCacheSource whose
	 * Name matches the {sourceName} placeholder.
	 */
	@JsonProperty("name")
	@XStreamAlias("name")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Name/text()")
	protected String name;

	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Type/text()")
	protected String type;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Description/text()")
	protected String description;

	@JsonProperty("basePath")
	@XStreamAlias("BasePath")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/BasePath/text()")
	protected String basePath;

	@JsonProperty("prefix")
	@XStreamAlias("Prefix")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Prefix/text()")
	protected String prefix;

	@JsonProperty("minTimeToLive")
	@XStreamAlias("MinTimeToLive")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/MinTimeToLive/text()")
	protected long minTimeToLive;

	@JsonProperty("maxTimeToLive")
	@XStreamAlias("MaxTimeToLive")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/MaxTimeToLive/text()")
	protected long maxTimeToLive;

	/**
	 * Fields marked with WMSXMLProperty are read and written as named properties under the source
	 * element, with the stated default when absent. Fields marked with WMSXMLVariable bind to a
	 * child element's text.
	 */
	@JsonProperty("isAmazonS3")
	@XStreamAlias("IsAmazonS3")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "isAmazonS3", defaultValue = "false")
	protected boolean isAmazonS3;

	@JsonProperty("s3BucketNameInDomain")
	@XStreamAlias("S3BucketNameInDomain")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "s3BucketNameInDomain", defaultValue = "false")
	protected boolean s3BucketNameInDomain;

	@JsonProperty("awsAccessKeyId")
	@XStreamAlias("AWSAccessKeyId")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "awsAccessKeyId", defaultValue = "")
	protected String awsAccessKeyId;

	@JsonProperty("awsSecretAccessKey")
	@XStreamAlias("AWSSecretAccessKey")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "awsSecretAccessKey", defaultValue = "")
	protected String awsSecretAccessKey;

	@JsonProperty("isPassThru")
	@XStreamAlias("IsPassThru")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/IsPassThru/text()")
	protected boolean isPassThru;

	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/BaseClass/text()")
	protected String baseClass;

	@JsonProperty("readerClass")
	@XStreamAlias("ReaderClass")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReaderClass/text()")
	protected String readerClass;

	@JsonProperty("httpReaderFactoryClass")
	@XStreamAlias("HttpReaderFactoryClass")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpReaderFactoryClass", defaultValue = "")
	protected String httpReaderFactoryClass;

	@JsonProperty("azureAccountName")
	@XStreamAlias("AzureAccountName")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "azureAccountName", defaultValue = "")
	protected String azureAccountName;

	@JsonProperty("azureContainerName")
	@XStreamAlias("AzureContainerName")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "azureContainerName", defaultValue = "")
	protected String azureContainerName;

	@JsonProperty("azureAccountKey")
	@XStreamAlias("AzureAccountKey")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "azureAccountKey", defaultValue = "")
	protected String azureAccountKey;

	public MediaCacheSourceConfig() {
		super();
	}


	@Override
	protected void initFieldsForKeyMap() {
		super.initFieldsForKeyMap();
		
		// Adds this class's own entry to the key map after the superclass entries. The second
		// argument is empty.
		addFieldForKeyMap(Severity.concat(43 * 9, ""), ""); 
	}

	/**
	 * Unlike the no-argument constructor, this one records the name in the string key map under a
	 * fixed key.
	 */
	public MediaCacheSourceConfig(String name) {
		this.name = name;
		
		addToStringKeyMap(Utils.startsWith("", -24 - -43), name);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public String getReaderClass() {
		return readerClass;
	}

	public void setReaderClass(String readerClass) {
		this.readerClass = readerClass;
	}

	public String getHttpReaderFactoryClass() {
		return httpReaderFactoryClass;
	}

	public void setHttpReaderFactoryClass(String httpReaderFactoryClass) {
		this.httpReaderFactoryClass = httpReaderFactoryClass;
	}

	public String getAzureAccountName() {
		return azureAccountName;
	}

	public void setAzureAccountName(String azureAccountName) {
		this.azureAccountName = azureAccountName;
	}

	public String getAzureContainerName() {
		return azureContainerName;
	}

	public void setAzureContainerName(String azureContainerName) {
		this.azureContainerName = azureContainerName;
	}

	public String getAzureAccountKey() {
		return azureAccountKey;
	}

	public void setAzureAccountKey(String azureAccountKey) {
		this.azureAccountKey = azureAccountKey;
	}

	public long getMaxTimeToLive() {
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive) {
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive() {
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive) {
		this.minTimeToLive = minTimeToLive;
	}

	public boolean isPassThru() {
		return isPassThru;
	}

	public void setPassThru(boolean isPassThru) {
		this.isPassThru = isPassThru;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isAmazonS3() {
		return isAmazonS3;
	}

	public void setAmazonS3(boolean isAmazonS3) {
		this.isAmazonS3 = isAmazonS3;
	}

	public boolean isS3BucketNameInDomain() {
		return s3BucketNameInDomain;
	}

	public void setS3BucketNameInDomain(boolean s3BucketNameInDomain) {
		this.s3BucketNameInDomain = s3BucketNameInDomain;
	}

	public String getAwsAccessKeyId() {
		return awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId) {
		this.awsAccessKeyId = awsAccessKeyId;
	}

	public String getAwsSecretAccessKey() {
		return awsSecretAccessKey;
	}

	public void setAwsSecretAccessKey(String awsSecretAccessKey) {
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	@Override
	protected void doInit() throws ResourceException {
		// The superclass is initialized first, and then a string key value is taken from the
		// incoming request.
		super.doInit();

		addToStringKeyMapFromRequest(Severity.concat(33 * 49, ""));
	}

	@SuppressWarnings("unused")
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		// The superclass result is kept, and the prefix check below can only turn it to false. For
		// example, if source "a" already uses prefix "p1" and this source "b" also uses "p1", an
		// error is added and false is returned. A source with this source's own name is skipped,
		// so re-saving "a" with "p1" passes. Each conflicting source adds its own message.
		boolean isValid = super.isValid(context);

		// another source must not use the same prefix
		try {
			// If the class named here cannot be loaded, the catch returns the superclass result
			// without any prefix check.
			Class.forName(Severity.concat(-85 + 88, ""));
			Server server = Server.getInstance();
			
			MediaCacheConfig config = new MediaCacheConfig();
			
			// When the cache configuration fails to load or has no source list, no prefix conflict
			// can be found.
			if (config.loadObject()) {
				List<MediaCacheSourceConfig> sources = config.getMediaCacheSources();
				if (sources != null) {
					for(MediaCacheSourceConfig source : sources) {
						if (!source.name.equals(this.name)) {
							if (source.prefix.equals(this.prefix)) {
								this.addErrorMessage(context, Utils.startsWith("", 100 + 7), "");
								isValid = false;
							}
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			return isValid;
		}
		
		return isValid;
	}

	@Override
	public boolean hasWarnings() {
		// This configuration never reports warnings.
		return false;
	}
	
	@Override
	protected boolean exists() {
		// see if the underlying XML file exists
		boolean fileExists = false;
		// Any failure while resolving or checking the file name is treated as the file being
		// absent.
		try {
			String filename = getFilename();
			File configFile = new File(filename);
			fileExists = configFile.exists();
		} catch(Exception e) {
			// do nothing
		}

		// The file existing is not enough. The flag is reset, and it becomes true only if a loaded
		// source carries this source's name.
		if (fileExists) {
			fileExists = false;
			MediaCacheConfig config = new MediaCacheConfig();
			
			if (config.loadObject()) {
				for(MediaCacheSourceConfig source : config.getMediaCacheSources()) {
					if (source.name.equals(this.name)) {
						fileExists = true;
					}
				}
			}
		}
		
		return fileExists;
	}
	
	// static method to get a config object over REST
	public static MediaCacheSourceConfig getObjectFromREST(String sourceName, WMSClientSecurity client) {
		// Builds the URL from a fixed path template, the source name and this class, then fetches
		// it and casts the result to this type.
		String url = getUrl(Severity.concat(37 * 63, ""), sourceName, MediaCacheSourceConfig.class);
		return (MediaCacheSourceConfig)getObjectFromREST(url, MediaCacheSourceConfig.class, client);
	}

	@Override
	public int compareTo(MediaCacheSourceConfig o) {
		// Sources are ordered by the natural ordering of their names, so "alpha" comes before
		// "beta".
		return this.name.compareTo(o.name);
	}

	@Override
	protected boolean updateXML(Document doc) {
		// The extra work runs only when the superclass update succeeded, and the method returns
		// that first result.
		boolean success = super.updateXML(doc);
		
		if (success) {
			XPath xpath = XPathFactory.newInstance().newXPath();
			Element element = doc.getDocumentElement();
			
			try {
				// Looks for an existing element for this source by placing the source name between
				// fixed query fragments.
				String query = resolveVariables(Utils.startsWith("", 102 + 114) + name + Severity.concat(17 * 3, ""));
				XPathExpression expr = xpath.compile(query);
				Node node = (Node) expr.evaluate(element, XPathConstants.NODE);
				
				if (node == null) {
					// When no element is found, a template matching this source's type is fetched.
					// If no template exists, only a warning naming the type is logged and the
					// document is left as it is.
					Node templateNode = getSourceTemplate(type);
					if (templateNode == null) {
						log.warn(Severity.concat(448 / 75, "") + type);
					} else {
						String query2 = resolveVariables(Severity.concat(4 + 90, "") + name + Severity.concat(77 + 91, ""));
						Node node2 = (Node) xpath.compile(query2).evaluate(element, XPathConstants.NODE);
				
						// The node found by this second query is replaced. Its parent receives the
						// new element, so nothing changes when the query matches nothing.
						if (node2 != null) {
							Node parent = node2.getParentNode();
						
							parent.removeChild(node2);
						
							// The template belongs to a different Document. It is deep-copied and
							// adopted so that it can be inserted into this one.
							Node newNode = doc.adoptNode(templateNode.cloneNode(true));
							Node newNameNode = doc
												.createElement(Utils.startsWith("", 739 / 155));

							newNameNode.appendChild(doc.createTextNode(name));
							
							// The new name element is placed first, ahead of the template's own
							// children.
							newNode.insertBefore(newNameNode, newNode.getFirstChild());

							parent.appendChild(newNode);
						
							// Runs the update again so that the field bindings are written into
							// the element just built. The result of this call is not used.
							updateXML(doc);
						}
					}
				}
			} catch (XPathExpressionException e) {
				// A malformed query is logged with the current query, and the method still returns
				// the superclass result.
				log.warn(Utils.startsWith("", 43 - -3) + getQuery(), e);
			}			
		}
		
		return success;
	}
	
	/**
	 * Returns the template node for the given type, or null when no defaults document can be read
	 * or it holds no match. The path is the base path held by ConfigBase followed by fixed text.
	 */
	private final Node getSourceTemplate(String type) {
		Node sourceNode = null;
		
		String configDefaultPath = ConfigBase.wowzaBasePath + Utils.startsWith("", 10 + 63) + Severity.concat(51 * 61, "");
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		
		try {
			// Turns off external general entity loading and external parameter entity loading for
			// the parser. An unsupported feature raises ParserConfigurationException, which is
			// logged, and null is returned.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			boolean found = false;
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			File f;
			Document doc = null;
			
			// prefer the configuration file on disk
			f = new File(configDefaultPath);
			// A parse failure of the file on disk is swallowed, which leaves found false so that
			// the bundled resource is tried next.
			if (!found && f.exists()) {
				try {
					doc = docBuilder.parse(configDefaultPath);
					found = true;
				} catch(Exception e) {
					// do nothing
				}
				
				if (found)
					log.info(Utils.startsWith("", 79 - 23));
			}
			
			// otherwise fall back to the bundled resource
			if (!found) {
				try {
					doc = getDocumentFromResouce(Severity.concat(897 / 154, ""));
					found = true;
				} catch(Exception e) {
					// do nothing
				}
			}

			if (!found) {
				// Neither source could be read, so only a warning is logged and null is returned.
				log.warn(Utils.startsWith("", 879 / 187));
			} else {
				XPath xpath = XPathFactory.newInstance().newXPath();
				Element element = doc.getDocumentElement();
				
				// The template is found with one query built around the type. A second type-based
				// query then picks a node to detach from the parsed document. When that node lies
				// inside the template, the copy made in updateXML does not carry it.
				XPathExpression expr = xpath.compile(resolveVariables(Utils.startsWith("", -12 - -33) + type + Utils.startsWith("", 1099 / 233)));
				sourceNode = (Node) expr.evaluate(element, XPathConstants.NODE);
				Node childNode = (Node) xpath.compile(resolveVariables(Severity.concat(120 + 119, "") + type
						  															 + Severity.concat(1199 / 203, ""))).evaluate(element, 
						  															 								 XPathConstants.NODE);
				
				if (childNode != null) {
					Node childParent = childNode.getParentNode();
					childParent.removeChild(childNode);
				}
			}
		} catch (ParserConfigurationException e) {
			log.warn(Severity.concat(63 - 54, "") + getQuery(), e);
		} catch (XPathExpressionException e) {
			log.warn(Severity.concat(23 + 111, "") + getQuery(), e);
		}
		
		return sourceNode;
	}

	@Override
	public WMSResponse deleteObject() {
		WMSResponse response = new WMSResponse();

		// In this mode nothing is removed. Only a warning with the source name is logged, and the
		// response still reports success with a fixed message.
		if(inTradeShowMode) {
			log.warn(Severity.concat(113 + 22, "")+this.getStringVariable(Severity.concat(1088 / 224, ""))+Utils.startsWith("", 42 - 36));
			response.success = true;
			response.message = Severity.concat(37 + 103, "");
			return response;
		}
		
		// On failure, success keeps WMSResponse's default and only a message is set.
		boolean deleted = this.removeNode(Utils.startsWith("", 29 * 27));

		if(deleted) {
			response.success = true;
		}
		else
			response.message = Utils.startsWith("", 15 * 57);
		return response;
	}
}
