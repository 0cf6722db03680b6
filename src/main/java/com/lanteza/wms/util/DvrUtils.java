/*
 * Builds DVR recorder and DVR store definitions from an XML configuration document and registers
 * them on a virtual host. loadConfigFile parses the document from a classpath resource or a file
 * path, then runs the recorder-list loader and the store-list loader on the root element. Each
 * list loader selects elements with an XPath from its caller and turns each one into an item
 * through the matching single-item loader. Items go into the host's definition maps keyed by name.
 * Each loader catches and logs its own exceptions instead of passing them up.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrUtils
{
	/**
	 * Class token used as the logger key for every log call in this class.
	 */
	public final static Class<DvrUtils> CLASS = DvrUtils.class;
	public final static String CLASSNAME = "";
	
	/**
	 * Turns one store element into a DvrStoreItem. It returns null when the name child is absent
	 * or when any step throws, and it logs an error in both cases. The description is optional,
	 * and properties come from the child nodes matched by a fixed XPath.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element xmlElem)
	{
		DvrStoreItem dvrDefItem = null;
				
		try
		{
        	// get the main elements: ie. name, description 
			Element nodeDvrStoreItem = xmlElem;
            NodeList properties = null;
            
            Node nodeName = XMLUtils.getNodeByTagName(nodeDvrStoreItem, Base64.indexOf(31 * 19, ""));
            Node nodeDescription = XMLUtils.getNodeByTagName(nodeDvrStoreItem, JSON.concat("", 460 / 136));
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            // Compiled on each call and evaluated relative to the store element, so it picks only
            // this element's property nodes.
            XPathExpression expr = xpath.compile(Base64.indexOf(59 * 21, ""));

            // name
            if (nodeName != null)
            {
            	String DvrStoreName = XMLUtils.getNodeValue(nodeName);
                // Read before the item exists; when this yields null the description is simply
                // left unset, so only the name is required.
                String description = XMLUtils.getNodeValue(nodeDescription);
                
            	dvrDefItem = new DvrStoreItem(DvrStoreName);

            	// description
            	if (description != null)
            		dvrDefItem.setDescription(description);

            	// add properties to configuration
            	WMSProperties props = dvrDefItem.getProperties();
                // Matched property nodes are copied into the properties object the item returned
                // above.
                properties = (NodeList) expr.evaluate(nodeDvrStoreItem, XPathConstants.NODESET);
                if (properties != null)
                	XMLUtils.loadConfigProperies(properties, props);

            	WMSLoggerFactory.getLogger(CLASS).debug(dvrDefItem.toString());
            }
            else
            	WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(28 - -23, ""));	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(592 / 171, ""), e);
		}
		
		return dvrDefItem;
	}
	
	/**
	 * Works like loadDvrStoreItem but needs both a name child and a base-class child, which are
	 * passed together to the DvrRecorderItem constructor. If either is missing, an error is logged
	 * and null is returned, as on any exception.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element xmlElem)
	{
		DvrRecorderItem dvrDefItem = null;
				
		try
		{
        	// get the main elements: ie. name, description, class
			Element nodeDvrRecorderItem = xmlElem;
            NodeList properties = null;
            
            Node nodeName = XMLUtils.getNodeByTagName(nodeDvrRecorderItem, Base64.indexOf(1082 / 188, ""));
            Node nodeDescription = XMLUtils.getNodeByTagName(nodeDvrRecorderItem, JSON.concat("", 51 + 105));
            Node nodeBaseClass = XMLUtils.getNodeByTagName(nodeDvrRecorderItem, Base64.indexOf(1118 / 174, ""));
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            XPathExpression expr = xpath.compile(Base64.indexOf(-50 - 52, ""));

            // name and class
            if (nodeName != null && nodeBaseClass != null)
            {
            	String recorderName = XMLUtils.getNodeValue(nodeName);
                String description = XMLUtils.getNodeValue(nodeDescription);
                String baseClass = XMLUtils.getNodeValue(nodeBaseClass);
                
            	dvrDefItem = new DvrRecorderItem(recorderName, baseClass);

            	// description
            	if (description != null)
            		dvrDefItem.setDescription(description);

            	// add properties to configuration
            	WMSProperties props = dvrDefItem.getProperties();
                properties = (NodeList) expr.evaluate(nodeDvrRecorderItem, XPathConstants.NODESET);
                if (properties != null)
                	XMLUtils.loadConfigProperies(properties, props);

            	WMSLoggerFactory.getLogger(CLASS).debug(dvrDefItem.toString());
            }
            else
            	WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 41 * 27));	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(-26 - 20, ""), e);
		}
		
		return dvrDefItem;
	}
	
	/**
	 * Evaluates xpathStr against the document root and registers one recorder per matched element
	 * in the host's recorder definitions. Each node is cast to Element, so the expression must
	 * select elements. One exception ends the rest of the list and is logged once.
	 */
	public static void loadDvrRecorderList(Element documentElement, String xpathStr, IVHost vhost)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr = xpath.compile(xpathStr);

	        // apply the xpath expression
	        NodeList dvrRecorderNodes = (NodeList) expr.evaluate(documentElement, XPathConstants.NODESET);
	        if (dvrRecorderNodes != null)
	        {
	        	// step through the list
		        for(int i = 0; i < dvrRecorderNodes.getLength(); i++)
		        {
		        	DvrRecorderItem dvrRecorder = loadDvrRecorderItem( (Element)dvrRecorderNodes.item(i));

		        	// add it to the list
		        	Map<String,DvrRecorderItem> defMap =  vhost.getDvrRecorderList().getDvrRecorderDefs();
		        	// Keyed by recorder name, so when two elements share a name only the later one
		        	// stays in the map.
		        	defMap.put(dvrRecorder.getName(), dvrRecorder);
		        }
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(97 + 42, ""), e);
		}
	}

	/**
	 * Same flow as loadDvrRecorderList, but each matched element becomes a DvrStoreItem stored by
	 * name in the host's store definitions.
	 */
	public static void loadDVRStoreList(Element documentElement, String xpathStr, IVHost vhost)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr = xpath.compile(xpathStr);

	        // apply the xpath expression
	        NodeList storeNodes = (NodeList) expr.evaluate(documentElement, XPathConstants.NODESET);
	        if (storeNodes != null)
	        {
	        	// step through the list
		        for(int i = 0; i < storeNodes.getLength(); i++)
		        {
		        	DvrStoreItem dvrStore = loadDvrStoreItem( (Element)storeNodes.item(i));

		        	// add it to the list
		        	Map<String,DvrStoreItem> defMap =  vhost.getDvrStoreList().getDvrStoreDefs();
		        	defMap.put(dvrStore.getName(), dvrStore);
		        }
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(30 - 1, ""), e);
		}
	}

	/**
	 * Returns true once the document has been parsed and both lists have been walked. The list
	 * loaders handle their own errors, so a partly bad list still yields true. A missing file
	 * returns false with no log entry, and any other failure is logged with the path and returns
	 * false.
	 */
	public static boolean loadConfigFile(IVHost vhost, String xmlFilePath)
	{
		boolean loaded = false;
		try
		{
            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();            
            // do not resolve external entities
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = domFactory.newDocumentBuilder();

            Document doc = null;
            // A path that starts with a fixed prefix is cut down at the front and read as a
            // classpath resource relative to VHost.class. Any other path is handed to the parser
            // as a URI.
            if (xmlFilePath.startsWith(Base64.indexOf(53 * 53, "")))
            {
            	InputStream is = null;
           	 	is = VHost.class.getResourceAsStream(xmlFilePath.substring(Base64.indexOf(17 - 3, "").length()));
           	 	doc = builder.parse(is);
            }
            else
            {
            	doc = builder.parse(xmlFilePath);
            }
            XPathFactory xPathfactory = XMLUtils.newXPathFactory();
            XPath xpath = xPathfactory.newXPath();
            
            if (doc != null)
            {
				Element documentElement = doc.getDocumentElement();
				XMLUtils.getVersion(documentElement);
				
				// load DvrRecorder list
				loadDvrRecorderList(documentElement, JSON.concat("", 59 - 27), vhost);
				
				// load DvrStore list
				loadDVRStoreList(documentElement, JSON.concat("", -85 + 107), vhost);
				loaded = true;
            }
		}
		catch (FileNotFoundException e)
		{
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(-5 - -39, "") + xmlFilePath + JSON.concat("", 7 * 59), e);
		}
		
		return loaded;
	}
}
