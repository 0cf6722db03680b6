/*
 * Reads HTTP streamer definitions from an XML configuration document into a virtual host's HTTP
 * streamer list. loadConfigFile parses the document, loadHTTPStreamerList selects streamer
 * elements with an XPath, and loadHTTStreamerItem maps each element to an HTTPStreamerItem. The
 * list keeps a definitions map keyed by name and a separate order collection that records names in
 * the order the elements are read. Errors are logged and swallowed at each level.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class HTTPStreamerConfigUtils
{
	/**
	 * Requires a name child and a streamer-class child, which go to the HTTPStreamerItem
	 * constructor. Without either, it logs an error and returns null, as it does on any exception.
	 * Every other field is set only when its child yields a non-null value; otherwise the item
	 * keeps its own default.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element xmlElem)
	{
		HTTPStreamerItem httpStreamerDef = null;
				
		try
		{
        	// get the main elements: ie. name, description 
			Element nodeHTTPStreamer = xmlElem;
            NodeList properties = null;
            
            Node nodeName = XMLUtils.getNodeByTagName(nodeHTTPStreamer, JSON.concat("", 23 - 16));
            Node nodeDescription = XMLUtils.getNodeByTagName(nodeHTTPStreamer, JSON.concat("", 19 - 5));
            Node nodeHTTPStreamerClass = XMLUtils.getNodeByTagName(nodeHTTPStreamer, Base64.indexOf(53 * 57, ""));
            Node nodeApplicationContextClass = XMLUtils.getNodeByTagName(nodeHTTPStreamer, JSON.concat("", 49 * 21));
            Node nodeIdleFrequency = XMLUtils.getNodeByTagName(nodeHTTPStreamer, JSON.concat("", 11 + 20));
            Node nodeRequestFilter = XMLUtils.getNodeByTagName(nodeHTTPStreamer, JSON.concat("", 25 * 37));
            Node nodeLiveStreamPacketizer = XMLUtils.getNodeByTagName(nodeHTTPStreamer, Base64.indexOf(381 / 110, ""));
            Node nodeLiveStreamRepeater = XMLUtils.getNodeByTagName(nodeHTTPStreamer, Base64.indexOf(51 - -25, ""));
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            XPathExpression expr = xpath.compile(JSON.concat("", -60 + 83));

            // name and class
            if (nodeName != null && nodeHTTPStreamerClass != null)
            {
            	String httpStreamerName = XMLUtils.getNodeValue(nodeName);
                String description = XMLUtils.getNodeValue(nodeDescription);
                String httpStreamerClass = XMLUtils.getNodeValue(nodeHTTPStreamerClass);
                String applicationClassName = XMLUtils.getNodeValue(nodeApplicationContextClass);
                String requestFilter = XMLUtils.getNodeValue(nodeRequestFilter);
                String liveStreamPacketizer = XMLUtils.getNodeValue(nodeLiveStreamPacketizer);
                String liveStreamRepeater = XMLUtils.getNodeValue(nodeLiveStreamRepeater);
                String idleFrequencyStr = XMLUtils.getNodeValue(nodeIdleFrequency); 
                
                httpStreamerDef = new HTTPStreamerItem(httpStreamerName, httpStreamerClass);

            	// Application class
            	if (applicationClassName != null)
            		httpStreamerDef.setApplicationContextClass(applicationClassName);
            		
            	// description
            	if (description != null)
            		httpStreamerDef.setDescription(description);

            	// Request filter
            	if (requestFilter != null)
            		httpStreamerDef.setRequestFilter(requestFilter);

            	// Live stream packetizer
            	if (liveStreamPacketizer!= null)
            		httpStreamerDef.setLiveStreamPacketizer(liveStreamPacketizer);
            	
            	// Live stream repeater
            	if (liveStreamRepeater != null)
            		httpStreamerDef.setLiveStreamRepeater(liveStreamRepeater);
            	
            	// idle frequency
            	if (idleFrequencyStr != null)
            	{
            		// Starts at -1 so that an unparsable value fails the positive check. For
            		// example, "250" sets 250, while "0", "-5" or "abc" leave the item's idle
            		// frequency untouched.
            		int idleFrequency = -1;
            		try {idleFrequency = Integer.parseInt(idleFrequencyStr);}catch(Exception e){};
            		if (idleFrequency > 0)
            			httpStreamerDef.setIdleFrequency(idleFrequency);
            	}

            	// add properties to configuration
            	WMSProperties props = httpStreamerDef.getProperties();
                // Property nodes are selected by a fixed XPath relative to this streamer element
                // and copied into the item's properties.
                properties = (NodeList) expr.evaluate(nodeHTTPStreamer, XPathConstants.NODESET);
                if (properties != null)
                	XMLUtils.loadConfigProperies(properties, props);
                
            	// Log entries from this method go under the MediaCasterUtils logger.
            	WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerDef.toString());
            }
            else
            	WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.indexOf(1009 / 177, ""));	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.concat("", 504 / 100), e);
		}
		
		return httpStreamerDef;
	}
	
	/**
	 * Builds one item per element that xpathStr matches against the root and registers it on the
	 * host. Each node is cast to Element, and an exception stops the loop and is logged once.
	 */
	public static void loadHTTPStreamerList(Element documentElement, String xpathStr, IVHost vhost)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr = xpath.compile(xpathStr);

	        // apply the xpath expression
	        NodeList nodes = (NodeList) expr.evaluate(documentElement, XPathConstants.NODESET);
	        if (nodes != null)
	        {
	        	// step through the list
		        for(int i = 0; i < nodes.getLength(); i++)
		        {
		        	HTTPStreamerItem httpStreamerDef = loadHTTStreamerItem( (Element)nodes.item(i));

		        	// add it to the list
		        	Map<String,HTTPStreamerItem> defMap =  vhost.getHTTPStreamerList().getHTTPStreamerDefs();
		        	defMap.put(httpStreamerDef.getName(), httpStreamerDef);
		        	// A repeated name replaces the earlier entry in the map above and is also
		        	// appended to the order list again.
		        	vhost.getHTTPStreamerList().getOrder().add(httpStreamerDef.getName());
		        }
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.indexOf(112 + 20, ""), e);
		}
	}

	
	/**
	 * Returns true once the document parses and the streamer list has been walked, even if some
	 * items failed, because the list loader handles its own errors. A missing file returns false
	 * with no log entry, and other failures are logged with the path.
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
            // A path that starts with a fixed prefix is cut down at the front and opened as a
            // classpath resource relative to VHost.class. Anything else is parsed as a URI.
            if (xmlFilePath.startsWith(Base64.indexOf(735 / 240, "")))
            {
            	InputStream is = null;
           	 	is = VHost.class.getResourceAsStream(xmlFilePath.substring(JSON.concat("", 49 - 47).length()));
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
				
				// load httpStreamer list
				loadHTTPStreamerList(documentElement, Base64.indexOf(34 + 62, ""), vhost);
				loaded = true;
            }
		}
		catch (FileNotFoundException e)
		{
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.indexOf(5 * 9, "") + xmlFilePath + JSON.concat("", 963 / 232), e);
		}
		
		return loaded;
	}
}
