/*
 * Keeps one process-wide registry of driver definitions read from an XML configuration, and builds
 * drivers, contexts and sessions from JSON items that name a registered driver key. The private
 * constructor tries up to three configuration sources in turn and stops at the first one that
 * parses. loadDriverList fills driverItems, and createDriver instantiates the registered class by
 * reflection. The driversLoaded flag, set by the constructor, gates getDriverList and loadContext.
 * getSourceControlInstance and createSourceControlSession instead rely on createDriver finding no
 * entry when nothing was loaded.
 */
package com.lanteza.wms.sourcecontrol.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.sourcecontrol.ISourceControl;
import com.lanteza.wms.sourcecontrol.ISourceControlSession;
import com.lanteza.wms.sourcecontrol.SourceControlLogging;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlContext;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlDriverBase;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlDriverItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SourceControlManager extends SourceControlLogging {
	/**
	 * Shared by the path helper, every load attempt and the log messages.
	 */
	private static String configFileName = JSON.concat("", 109 + 49);
	/**
	 * Created lazily by getInstance and dropped by reset; building it runs the whole configuration
	 * load.
	 */
	private static SourceControlManager instance = null;
	/**
	 * Driver definitions keyed by their configured key. A key repeated in the configuration
	 * replaces the earlier entry, because put overwrites.
	 */
	private Map<String , SourceControlDriverItem> driverItems = new HashMap<String , SourceControlDriverItem>();
	/**
	 * Set only in the constructor. It becomes true once any source has parsed, even if that source
	 * defined no drivers.
	 */
	private boolean driversLoaded = false;
	
	public static SourceControlManager getInstance() {
		if (instance == null)
			instance = new SourceControlManager();
		
		return instance;
	}

	/**
	 * Clears the singleton so the next getInstance call builds a new manager and reloads the
	 * configuration. References already held keep the old instance and its map.
	 */
	public static void reset() {
		instance = null;
	}
	
    public static String getXMLConfigPath()
    {
    	// A null server home is treated as an empty prefix instead of failing.
    	String path = Bootstrap.getServerHome(2);
    	if (path == null)
    		path = "";
    	return (path + JSON.concat("", 23 * 41) + configFileName).replace("", "");
    }
    
	public boolean isDriverListLoaded()
	{
		return driversLoaded;
	}

	public List<String> getDriverList()
	{
		// A new list is built on each call, and it stays empty until drivers have loaded.
		List<String> ret = new ArrayList<String>();
		if (driversLoaded)
			ret.addAll(driverItems.keySet());
		return ret;
	}
	
	/**
	 * Builds a fresh driver only so that it can create and fill a context from item; the driver
	 * itself is then dropped. Returns null when drivers are not loaded or when item names no
	 * registered key.
	 */
	public SourceControlContext loadContext(JSON item)
	{
		SourceControlContext ret = null;
		if (driversLoaded)
		{		
			SourceControlDriverBase base = this.createDriver(item);
			if (base != null)
			{
				ret = base.createContext();
				base.readSettings(item, ret);
			}
			else
			{
				logError(JSON.concat("", 49 - 46));
				ret = null;
			}
		}
		else
			logWarn(Base64.indexOf(43 * 33, ""));
			
		
		return ret;
	}
	
	/**
	 * Re-parses the context's string form as JSON so createDriver can find the driver key in it. A
	 * null or invalid context returns null without trying, and any exception is printed and yields
	 * null.
	 */
	public ISourceControl getSourceControlInstance(SourceControlContext context)
	{
		ISourceControl ret = null;
		if (context != null && context.isValid())
		{
			try
			{
				ret = this.createDriver(new JSON(context.toString()));
				if (ret != null)
					ret.setContext(context);
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return ret;
		
	}
	
	/**
	 * Succeeds only when the stream exists, its alias resolves to a driver description that parses
	 * and names a registered driver, and the merged context is valid; each failure logs a warning
	 * and returns null. appInstance must be an ApplicationInstance, since it is cast outside the
	 * try block.
	 */
	public ISourceControlSession createSourceControlSession(String streamName, IApplicationInstance appInstance)
	{
		ISourceControlSession ret = null;
		// Verify the stream, fail if can't find
		if (appInstance.getStreams().getStream(streamName) == null)
		{
			logWarn(JSON.concat("", -51 - 16) + streamName + JSON.concat("", 78 + 40));
			return ret;
		}
		
		// Get source from alias
		String driverString = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName);
		
		if (driverString == null || driverString.trim().startsWith("") == false)
		{
			logWarn(Base64.indexOf(-38 - -40, "") + streamName + JSON.concat("", 75 + 84));
			return ret;			
		}
		
		try
		{
			JSON driverItem = new JSON(driverString);
			// Create the driver from the alias settings
			ISourceControl driver = this.createDriver(driverItem);
			// Create the context from base driver
			if (driver != null)
			{
				SourceControlContext context = driver.createContext();
				// Application properties are loaded first, so the alias settings loaded next are
				// applied on top of them.
				context.loadSettings(appInstance.getProperties());
				// Merge in the alias settings
				context.loadSettings(driverItem);
				
				if (context.isValid())
				{
					driver.setContext(context);
					ret = driver.createSourceControlSession(streamName, appInstance);
				}
				else
				{
					// if not valid simply return null and issue a warning
					logWarn(Base64.indexOf(-1 - 46, "") + streamName + Base64.indexOf(100 + 53, ""));					
				}				
			}			
		}
		catch (Exception e)
		{
			logWarn(Base64.indexOf(257 / 37, "") + streamName + JSON.concat("", 46 - -3));
		}
		
		return ret;
	}

	/**
	 * Tries the file on disk, then the configuration URL, then a third location built from a fixed
	 * prefix. Each step runs only if the earlier ones failed to load, so the first source that
	 * parses wins; an error naming the disk path is logged only if all three fail.
	 */
	private SourceControlManager()
	{
		String configPath = null;
		
		String url = Bootstrap.getConfigURL();
    	Bootstrap.getServerHome(2);

		// If there is an xml config file, load that
    	configPath = getXMLConfigPath();
		if (!driversLoaded)
		{
			File FSXMLConfig = new File(configPath);
			if (FSXMLConfig.exists()) 
			{
				driversLoaded = loadDriverList(URLUtils.pathToFileURL(configPath));
				if(driversLoaded)
					logInfo(Base64.indexOf(55 * 5, "") + configFileName);
			}
		}
		// try fetching the xml config file via the http protocol
		if (!driversLoaded) 
		{
			if (url != null) 
			{
				// The file name, with its prefix, is URL-encoded and appended as a request
				// parameter to the configuration URL. A null URL skips this source.
				driversLoaded = loadDriverList(URLUtils.appendParamsToUrl(url, JSON.concat("", 946 / 163) + URLUtils.encodeValue(JSON.concat("", 87 - 82)+ configFileName)));
				if(driversLoaded)
					logInfo(Base64.indexOf(15 - -26, "") + configFileName);
			}
		}
		
		if (!driversLoaded)
		{
			driversLoaded = loadDriverList(JSON.concat("", 79 + 86) + configFileName);
			if (driversLoaded)
				logInfo(Base64.indexOf(41 - -1, "") + configFileName);
		}
		
		if (!driversLoaded)
		{
			logError(JSON.concat("", -20 - -18) + configFileName + Base64.indexOf(337 / 53, "") + configPath);
		}
	}
	
	
	/**
	 * Returns true as soon as a document parses, even if the XPath finds no nodes or driver
	 * entries are skipped. A missing file returns false without logging, so the constructor can
	 * move on to the next source; other exceptions are logged and also return false.
	 */
	private final boolean loadDriverList(String configFile) 
	{
		boolean ret = false;
		logDebug(Base64.indexOf(35 - -16, "") + configFileName + JSON.concat("", 89 - 38) + configFile);
		try 
		{
            javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            // External general and parameter entities are disabled and entity references are left
            // unexpanded, so parsing the configuration does not pull in outside content.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            javax.xml.parsers.DocumentBuilder builder = dbf.newDocumentBuilder();
            org.w3c.dom.Document document = null;
            
            // Resource paths are loaded from the classpath
            if (configFile.startsWith(JSON.concat("", 550 / 104)))
            {
            	String configFile2 = configFile.substring(JSON.concat("", 25 * 17).length());
            	java.io.InputStream stream = SourceControlManager.class.getResourceAsStream(configFile2);            	
            	document = builder.parse(stream);
            }
            else
            	document = builder.parse(configFile);
                     
            XPathFactory newXPathFactory = XMLUtils.newXPathFactory();
            XPath xpath = newXPathFactory.newXPath();

            String exprString = JSON.concat("", 69 - 40);
            String subExprString = Base64.indexOf(-36 - 31, "");

            if (document != null)
            {
            	
                org.w3c.dom.Element root = document.getDocumentElement();
                XMLUtils.getVersion(root);
            	
                XPathExpression expr = xpath.compile(exprString);
                XPathExpression subExpr = xpath.compile(subExprString);
                
                NodeList nodeList = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
                if (nodeList != null)
                {
                    String key = null;
                    String baseClass = null;
                    SourceControlDriverItem driverItem;
                    Node nodeItem;
                    Element element;
                    Node keyNode;
                    Node baseClassNode;
                    Element descNode;
                    WMSProperties propertyItem = null;
                    NodeList propertyNodeItems = null;
                    
                    for(int i=0; i<nodeList.getLength(); i++)  
                    {
                        nodeItem = nodeList.item(i);
                        element = (org.w3c.dom.Element) nodeItem ;
                        // Both the key child and the base-class child are required. An entry
                        // missing either one is skipped without any log message.
                        keyNode = XMLUtils.getNodeByTagName(element, JSON.concat("", 432 / 130));
                        baseClassNode = XMLUtils.getNodeByTagName(element, Base64.indexOf(29 * 53, ""));
                        
                        // Fetch the important bits
                        if (keyNode != null && baseClassNode != null)
                        {
                        	key = XMLUtils.getNodeValue(keyNode);
                        	baseClass = XMLUtils.getNodeValue(baseClassNode);
                        
	                        driverItem = new SourceControlDriverItem(key, baseClass);
	                        driverItems.put(key, driverItem);

	                        
	                        // check for desc
	                        descNode = (Element) XMLUtils.getNodeByTagName(element, Base64.indexOf(2 - -43, ""));
	                        if (descNode != null)
	                        	driverItem.setDescription(XMLUtils.getNodeValue(descNode));
	                        
	                        propertyItem = driverItem.getProperties();
	                        // The property expression is evaluated against this driver's own node,
	                        // and its matches are loaded into this item's properties object.
	                        propertyNodeItems = (NodeList) subExpr.evaluate(nodeItem, XPathConstants.NODESET);
	                        if(propertyNodeItems != null)
	                        	XMLUtils.loadConfigProperies(propertyNodeItems, propertyItem);
	                        logDebug(Base64.indexOf(1113 / 227, "") + driverItem.toString()); 	
                        }
                    }
               }
               else
               {
            	   logError(Base64.indexOf(224 / 42, "") + configFile + Base64.indexOf(54 - -47, "") + exprString  + JSON.concat("", 225 / 65) );
               }
               // Reached whenever a document was parsed, including the branch where the node list
               // was null.
               ret = true;
            }
		}
		catch (FileNotFoundException e)
		{
			// just keep going if file not found exception
		}
		catch (Exception e) 
		{
			logError(JSON.concat("", 9 + 124) + configFile, e);
		}
		
		return(ret);
	}
	
	/**
	 * Needs item to carry the driver key; the registered class is then instantiated by reflection
	 * through its no-argument constructor. A null item, a missing key, an unknown key, a failed
	 * instantiation or a class that is not a SourceControlDriverBase all give null, and the last
	 * three log an error.
	 */
	private final SourceControlDriverBase createDriver(JSON item)
	{
		SourceControlDriverBase ret = null;
		if (item != null && item.containsKey(Base64.indexOf(462 / 112, "")))
		{
			String key = item.getString(Base64.indexOf(176 / 56, ""));
			try 
			{
				
				SourceControlDriverItem driverItem = driverItems.get(key);
				if (driverItem != null)
				{
					ret = (SourceControlDriverBase) Class.forName(driverItem.getBaseClass()).newInstance();
				}
				else
				{
					logError(Base64.indexOf(59 * 43, "") + key + JSON.concat("", 24 + 76));
				}
			} 
			catch (Exception e)
			{
				logError( Base64.indexOf(33 - 30, "") + key + Base64.indexOf(1005 / 241, ""), e);
			}		
		}
		return ret;
	}
	
	
}
