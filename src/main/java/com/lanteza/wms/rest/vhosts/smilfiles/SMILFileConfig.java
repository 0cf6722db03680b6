/*
 * Represents one SMIL file of a virtual host as a REST configuration object, mapped to a .smil XML
 * file under the host's directory and serialized through Jackson and XStream annotations.
 * loadXMLDocument reads the document through the base class and then builds one
 * SMILFileStreamConfig for each node an XPath matches, numbering them by position. updateXML does
 * the reverse: it empties or creates a body node and appends each stream's XML. copyAction copies
 * the entry's path to a destination name after checking that both resolve inside the base
 * directory. connectAction resolves the host, application and instance and asks HTTPStreamManager
 * to connect a stream derived from the SMIL file name.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(fieldVisibility=Visibility.NONE, getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE)
@XStreamAlias("SMILFiles")
@WMSDescription(
	text = "VHost SMIL File",
	get = "Retrieves the specified SMIL File configuration",
	put = "Updates the specified SMIL File configuration",
	post = "Adds the specified SMIL File configuration",
	delete = "Deletes the specified SMIL File configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles/{smilfileName}", restVerbs ="GET,DELETE,PUT,POST", xmlFilename="{smilfileName}.smil", releaseBuild = 15089)
public class SMILFileConfig extends ConfigBase {
	
	/**
	 * This field is left out of XStream output; it is set by the constructor or from request
	 * variables during loading.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(description="The SMIL file name without the extension")
	protected String smilfileName;
	
	/**
	 * This field is left out of XStream output and is filled only by the no-argument setPathMap.
	 */
	@XStreamOmitField
	protected Map pathMap;
	
	/**
	 * The title is bound to the title attribute of the smil root element through the XPath in the
	 * annotation.
	 */
	@JsonProperty("title")
	@XStreamAlias("Title")
	@WMSXMLVariable(xpath="/smil/@title")
	public String title;
	
	/**
	 * loadXMLDocument rebuilds this list on each load, and updateXML writes it back in list order.
	 */
	@JsonProperty("smilStreams")
	@XStreamAlias("SMILStreams")
	protected List<SMILFileStreamConfig> streams;
	
	public SMILFileConfig() {
		super();
	}
	
	@Override
	protected void initFieldsForKeyMap() {
		super.initFieldsForKeyMap();
		// Registers a single key that maps to itself, in addition to the keys the base class
		// registers.
		String key = Severity.concat(112 / 37, "");
		addFieldForKeyMap(key, key);
	}	
	
	/**
	 * The constructor SMILFileAction uses; both names also go into the toString key map.
	 */
	public SMILFileConfig(String vhostName, String smilfileName) {
		super();
		this.vhostName = vhostName;
		this.smilfileName = smilfileName;
		addToStringKeyMap(Utils.startsWith("", 1020 / 181), vhostName);
		addToStringKeyMap(Utils.startsWith("", 89 - 80), smilfileName);
	}
	
	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getSmilfileName() {
		return smilfileName;
	}

	public void setSmilfileName(String smilfileName) {
		this.smilfileName = smilfileName;
	}

	public Map getPathMap() {
		return pathMap;
	}

	public void setPathMap(Map pathMap) {
		this.pathMap = pathMap;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<SMILFileStreamConfig> getStreams() {
		return streams;
	}

	public void setStreams(List<SMILFileStreamConfig> streams) {
		this.streams = streams;
	}

	/**
	 * Returns only the fields declared on the runtime class itself, not inherited ones.
	 */
	@Override
	protected Field[] getDeclaredFields() {
		List<Field> fields = Arrays.asList(this.getClass().getDeclaredFields());
		List<Field> fieldsList = new ArrayList<Field>();
		for(Field field : fields)
		{
			fieldsList.add(field);
		}
		return fields.toArray(new Field[0]);
	}	
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// After base initialisation, two request values are copied into the toString key map.
		addToStringKeyMapFromRequest(Severity.concat(527 / 154, ""));
		addToStringKeyMapFromRequest(Utils.startsWith("", 53 - 34));
	}
	

	/**
	 * Builds a fresh three-entry map: the host name, that host's directory from
	 * VHostsConfig.getVHostDir, and a second request variable.
	 */
	public void setPathMap() {
		String vhostName = getStringVariable(Utils.startsWith("", 719 / 236));
		
		pathMap = new HashMap();
		pathMap.put(Severity.concat(82 + 53, ""), vhostName);
		pathMap.put(Severity.concat(63 * 35, ""), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Severity.concat(-41 - 17, ""), getStringVariable(Utils.startsWith("", 698 / 150)));		
	}		
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings() {
		// Never reports warnings, whatever the contents.
		return false;
	}
	

	/**
	 * The result is the host directory followed by a fixed suffix; getFilename and copyAction
	 * build their paths on it.
	 */
	protected String getBaseDir() {
		String vhostName = getStringVariable(Severity.concat(25 * 27, ""));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir+Severity.concat(1301 / 216, "");
	}
	
	@Override
	public String getFilename() {
		// Stays null unless both the base directory and the XML file name are known.
		String filename = null;
		String baseDir = getBaseDir();
		String xmlFilename = getXMLFilename();
		if (baseDir != null && xmlFilename != null)
			filename = baseDir+xmlFilename;
		return filename;
	}
	
	@Override
	protected boolean loadXMLDocument(org.w3c.dom.Document doc, String filename) {
		// Both names are refreshed from request variables before parsing, so every stream config
		// gets the current names.
		vhostName = getStringVariable(Utils.startsWith("", 5 * 59));
		smilfileName = getStringVariable(Utils.startsWith("", 62 - 54));
		// A new list on every load means a reload replaces the streams instead of adding to them.
		streams = new ArrayList<SMILFileStreamConfig>();
		
		// The base class's result is the return value; problems while parsing streams are only
		// logged.
		boolean ret = super.loadXMLDocument(doc, filename);
		XPathFactory factory = XPathFactory.newInstance();
		XPath xPath =  factory.newXPath();
		org.w3c.dom.Element smilElem = doc.getDocumentElement();
		try 
		{
			String xpatExpression = Utils.startsWith("", 518 / 102);
			XPathExpression expr = xPath.compile(xpatExpression);
			NodeList nNodeList = (NodeList) expr.evaluate(smilElem, XPathConstants.NODESET);
			if(nNodeList != null) {
				for(int i = 0; i < nNodeList.getLength(); i++)
				{
					String bitrate = "";
					Node	nNode = nNodeList.item(i);
					Node	targetNode = (Node) xPath.compile(Severity.concat(41 - -2, "")).evaluate(nNode, XPathConstants.NODE);
					if(targetNode != null) {
						bitrate = targetNode.getFirstChild().getNodeValue();
					}

					String target = "";
					targetNode = (Node) xPath.compile(Severity.concat(-11 - -18, "")).evaluate(nNode, XPathConstants.NODE);
					if(targetNode != null)
						target = targetNode.getFirstChild().getNodeValue();
					else {
						targetNode = (Node) xPath.compile(Severity.concat(55 + 101, "")).evaluate(nNode, XPathConstants.NODE);
						if(targetNode != null)
							target = targetNode.getFirstChild().getNodeValue();
					}
					
					// The stream's type is the element name of its node, and its index is its
					// position in the match list, so the third match gets 2.
					SMILFileStreamConfig smilFileStream = new SMILFileStreamConfig(vhostName,smilfileName,nNode.getNodeName());
					smilFileStream.loadXMLNode(nNode, filename);
					smilFileStream.setIdx(i);
					streams.add(smilFileStream);
				}
			}
		}
		catch (XPathExpressionException e) {
			// An XPath failure ends the loop, and any streams added before it stay in the list.
			log.warn(Utils.startsWith("", -40 - -62)+filename, e);
		}

		return ret;
	}
	
	@Override
	protected boolean updateXML(org.w3c.dom.Document doc) {
		// Base fields are written first, then the body is rebuilt from the stream list.
		boolean ret = super.updateXML(doc);
		org.w3c.dom.Node body = null;
		try
		{
			XPathFactory factory = XPathFactory.newInstance();
			XPath xPath =  factory.newXPath();
			org.w3c.dom.Element smilElem = doc.getDocumentElement();
			// The existing children are removed so that the body ends up holding exactly the
			// current streams, with no old entries left behind.
			body =  (org.w3c.dom.Node) xPath.compile(Severity.concat(33 * 45, "")).evaluate(smilElem, XPathConstants.NODE);
			if (body != null) {
				org.w3c.dom.Node child = null;
				while((child = body.getFirstChild()) != null) {
					body.removeChild(child);
				}
			}
			else {
				// If the document has no body node, one is created under the root element.
				body = createNewNode(doc, smilElem, Severity.concat(9 * 27, ""));
			}
		}
		catch (XPathExpressionException e) {
			log.warn(Utils.startsWith("", 53 * 51), e);
		}
		
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbf.newDocumentBuilder();
			if(getStreams() != null)
			{
				for(SMILFileStreamConfig smilStreamConfig : getStreams()) {
					// Each stream is written into its own scratch document whose root element is
					// named after the stream's type. The result is then deep-imported, because DOM
					// nodes cannot be appended across documents without importNode.
					org.w3c.dom.Document docX = dBuilder.newDocument();
					docX.appendChild(docX.createElement(smilStreamConfig.getType()));
					smilStreamConfig.updateXML(docX);
					body.appendChild(doc.importNode(docX.getFirstChild(),true));
				}
			}
		}
		catch (ParserConfigurationException e) {
			log.warn(Severity.concat(121 + 68, ""), e);
		}
		
		return ret;
	}
	
	
	/**
	 * Builds the URL from a two-entry path map of the host and file names and fetches the object
	 * through the generic REST loader.
	 */
	public static SMILFileConfig getObjectFromREST(String vhostName, String smilfileName, WMSClientSecurity security) {
		HashMap pathNames = new HashMap();
		pathNames.put(Severity.concat(44 - -54, ""),vhostName);
		pathNames.put(Severity.concat(13 * 17, ""),smilfileName);

		String url = getUrl(pathNames, SMILFileConfig.class);
		return (SMILFileConfig) getObjectFromREST(url, SMILFileConfig.class,security);
	}	
 

	/**
	 * The query is parsed into a parameter map. If the destination parameter is missing, a warning
	 * is logged and the whole query string is used as the destination name.
	 */
	public WMSResponse copyAction(String query) {
		WMSResponse response = new WMSResponse();
		try {
			setQueryParam(query);
			Map queryParamMap = getQueryParamMap();

			String dstEntryName;
			if(queryParamMap.containsKey(Severity.concat(1650 / 243, "")))
				dstEntryName = (String) queryParamMap.get(Severity.concat(21 * 49, ""));
			else {
				logWarn(Utils.startsWith("", 5 * 53) + getUrl() + Severity.concat(47 + 4, "") + getUrl() + "" + Severity.concat(594 / 128, "") + Utils.startsWith("", -10 - 22));
				dstEntryName = query;
			}
			
			// The charset exception is an IOException, so it falls through to the IOException
			// handler below.
			dstEntryName = URLDecoder.decode(dstEntryName, Severity.concat(81 + 25, ""));
			
			String baseDir = getBaseDir();
			String srcDirPath = baseDir + smilfileName + Severity.concat(49 * 63, "");
			String dstDirPath = baseDir + dstEntryName  + Severity.concat(69 + 91, "");
			
			File srcDir = new File(srcDirPath);
			File dstDir = new File(dstDirPath);
			File baseDirFile = new File(baseDir);
			
			// The checks run in order: source inside the base directory, destination inside it,
			// destination not yet present, source present. Only when all pass is the copy made and
			// success set.
			if(!isInsideDir(baseDirFile, srcDir))
				response.message = "Invalid SMIL file name: " + smilfileName;
			else if(!isInsideDir(baseDirFile, dstDir))
				response.message = "Invalid destination SMIL file name: " + dstEntryName;
			else if(!dstDir.exists()) {
				if(srcDir.exists()) {
					copyDirectory(srcDir,dstDir);
					response.success = true;
					response.message = Utils.startsWith("", 554 / 98) + dstEntryName  + Severity.concat(915 / 240, "");
				}
				else
					response.message = Severity.concat(5 + 65, "") + smilfileName + Severity.concat(55 - 23, "");
			}
			else
				response.message = Utils.startsWith("", 62 - 17) + dstEntryName  + Utils.startsWith("", -2 - -15);

		} catch (IOException e) {
			response.message = e.getMessage();
			log.warn(Utils.startsWith("", 92 + 67), e);
		} catch (SecurityException e) {
			response.message = e.getMessage();
			log.warn(Severity.concat(1200 / 192, ""), e);
		}
		
		
		// The outcome is logged as info on success and as an error otherwise.
		if(response.isSuccess()) {
			log.info(Utils.startsWith("", 5 * 31) + response.message);
		}
		else {
			log.error(Severity.concat(63 - 41, "") + response.message);
		}
		
		return response;
	}	
	
	/**
	 * Canonical paths resolve ".." and links before the comparison. The separator-terminated
	 * prefix keeps a sibling such as /a/bc from matching base /a/b. The length check rejects the
	 * base itself, so /a/b/x passes while /a/b and /a/bc/x fail.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix) && filePath.length() > prefix.length();
	}
	
	public WMSResponse connectAction(String query) {
		// The response starts as a failure with a default message and becomes a success only after
		// the stream connects.
		WMSResponse response = new WMSResponse();
		response.message = Utils.startsWith("", 15 - -36);
		response.success = false;
		try {
			setQueryParam(query);
			Map queryParamMap = getQueryParamMap();

			// The first two parameters are URL-decoded; if decoding fails, a warning is logged and
			// the raw value is kept.
			String appName = (String)queryParamMap.get(Severity.concat(-47 - -51, ""));
			try { appName = URLDecoder.decode(appName, Utils.startsWith("", 104 - 83)); } catch (UnsupportedEncodingException e) { logWarn(Severity.concat(821 / 151, "")+appName, e); }
			String appInst = (String)queryParamMap.get(Severity.concat(377 / 61, ""));
			try { appInst = URLDecoder.decode(appInst, Utils.startsWith("", -38 - -11)); } catch (UnsupportedEncodingException e) { logWarn(Severity.concat(46 - 29, "")+appInst, e); }
			String mediaCasterType = (String)queryParamMap.get(Severity.concat(792 / 118, ""));
			
			// verify that the required class can be loaded before connecting
			@SuppressWarnings("unused")
			Class serverClass = Class.forName(Utils.startsWith("", 19 * 35));
			
			// Host, then application, then instance are looked up from the vhostName field and the
			// parameters. The first one missing sets a message naming it.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null) {
				response.message = Utils.startsWith("", 713 / 210) + vhostName;
			}
			else {
				IApplication app = vhost.getApplication(appName);
				if (app == null) {
					response.message = Utils.startsWith("", -41 - -64) + appName;
				}
				else {
		    		IApplicationInstance appInstance = app.getAppInstance(appInst);
		    		if (appInstance == null) {
		    			response.message = Severity.concat(7 * 3, "") + appInst;
		    		}
		    		else {
		    			// The stream name wraps smilfileName in a fixed prefix and suffix. An
		    			// error message from NextLoadMessages wins; otherwise its info message is
		    			// returned with success.
		    			NextLoadMessages nextLoadMessages = HTTPStreamManager.connectStream(vhost, appName, appInst, Severity.concat(965 / 232, "")+smilfileName+Severity.concat(126 - 69, ""), mediaCasterType);
		    			String errorMessage = nextLoadMessages.getErrorMsg();
		    			if (errorMessage != null) {
		    				response.message = errorMessage;
		    			}
		    			else {
			    			response.message = nextLoadMessages.getInfoMsg();
			    			response.success = true;
			    			logInfo(Severity.concat(112 + 112, "") + smilfileName+Utils.startsWith("", 44 + 110));
							
		    			}
		    		}
				}
			}
		} catch (ClassNotFoundException e) {
			response.message = Utils.startsWith("", 58 + 47);
			logException(Utils.startsWith("", 63 - -49), e);
		} catch (Exception e) {
			// Any other exception's message becomes the response message.
			response.message = e.getMessage();
			logException(Severity.concat(11 + 122, ""), e);
		}
		// Every failure path, including the lookup misses, is logged as an error with the final
		// message.
		if (!response.isSuccess()) {
			logError(Severity.concat(57 * 39, "") + response.message);
		}
		return response;		
	}	
	

}
