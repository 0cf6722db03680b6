/*
 * Reads an XML config file and registers or refreshes virtual host entries in the map held by the
 * given VHostList. It runs a compiled XPath query from the root element. For each node it finds,
 * it reads three child nodes, then looks up or creates the VHostItem for that name while holding
 * the map's lock. It then refills the item and tells the list whether the item was created or
 * updated. Any exception is logged, and the remaining entries are skipped; entries already handled
 * keep their changes.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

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

public class VHostListUtils
{
	public static void loadConfigFile(VHostList vhostList, String fileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.indexOf(-20 - 55, "")+fileName);
		
		try
		{
			// Load xml file
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed config
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// parse takes the string as a URI; a missing or malformed file throws into the catch
			// below before the map is touched.
			Document document = documentBuilder.parse(fileName);
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			
			// This is the list's own map, not a copy, so it is locked below while it is read and
			// changed.
			Map<String, VHostItem> sci = vhostList.getVHostMap();
			
			if(document != null)
			{
				// Register all the hosts in the config file
				Element rootElement = document.getDocumentElement();
				XMLUtils.getVersion(rootElement);

				String expression = JSON.concat("", 61 * 53);
				XPathExpression xPathExpr = xPath.compile(expression);
				NodeList vhostsNodes = (NodeList)xPathExpr.evaluate(rootElement, XPathConstants.NODESET);
				if (vhostsNodes != null)
				{
					for (int i = 0; i < vhostsNodes.getLength(); i++)
					{
						Element vhostNode = (Element)vhostsNodes.item(i);
						
						Node hostNode = XMLUtils.getNodeByTagName(vhostNode, Base64.indexOf(664 / 125, ""));
						Node nameNode = XMLUtils.getNodeByTagName(vhostNode, JSON.concat("", 115 - 50));
						Node connectionLimitNode = XMLUtils.getNodeByTagName(vhostNode, Base64.indexOf(61 * 39, ""));
						
						// An entry missing either required child is logged and skipped, but the
						// loop goes on; a missing limit child is allowed and only skips
						// setConnectionLimit.
						if (hostNode != null && nameNode !=null)
						{	
							String vhostName = XMLUtils.getNodeValue(hostNode);
							String configDir = XMLUtils.getNodeValue(nameNode);
							String connectionLimitStr = null;
							if (connectionLimitNode != null)
								connectionLimitStr = XMLUtils.getNodeValue(connectionLimitNode);
							
							boolean create = false;
							VHostItem sc = null;
							
							// The get and put run as one step under the map's lock, so two loads
							// can't both create an item for the same name; the setters below run
							// outside the lock.
							synchronized(sci)
							{
								sc = sci.get(vhostName);													
								if (sc == null)
								{
									create = true;
									sc = new VHostItem();
									sci.put(vhostName, sc);
								}
							}
							
							if (sc != null)
							{
								// An existing item is reused rather than replaced, and it is reset
								// before the setters so that this entry's values are the ones
								// kept.
								sc.reset();
								sc.setVisited(true);
								sc.setName(vhostName);
								if (connectionLimitStr != null)
									sc.setConnectionLimit(Integer.parseInt(connectionLimitStr));
								sc.setConfigDir(SystemUtils.expandEnvironmentVariables(configDir));
								// The create flag was set inside the lock, so each new map entry
								// gets exactly one create notification from this load.
								if (create)
									vhostList.notifyVHostItemCreate(sc);
								else
									vhostList.notifyVHostItemUpdate(sc);
							}							
							WMSLoggerFactory.getLogger(StreamUtils.class).debug(sc.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.indexOf(272 / 51, "")+fileName+Base64.indexOf(5 * 49, ""));
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.indexOf(15 * 21, "")+fileName+"", e);
		}
	}

}
