/*
 * Loads live stream transcoder definitions from an XML configuration into a virtual host.
 * loadConfigFile parses a file or classpath resource and passes the root to
 * loadLiveStreamTranscoderList. That method selects elements with an XPath and builds each through
 * loadLiveStreamTranscoderItem, storing the result in the vhost's transcoder definitions keyed by
 * name. Errors are logged instead of thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamTranscoderUtils
{
	/**
	 * The name and base-class children are required; without either, an error is logged and null
	 * is returned. Description and properties are optional.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element fileroot)
	{
		LiveStreamTranscoderItem livetranscoderitem = null;

		try
		{
			Element transcoderRoot = fileroot;

			Node transcoderNameNode = XMLUtils.getNodeByTagName(transcoderRoot, JSON.concat("", 94 - 5));
			Node transcoderDescriptionNode = XMLUtils.getNodeByTagName(transcoderRoot, JSON.concat("", 584 / 145));
			Node transcoderBaseClassNode = XMLUtils.getNodeByTagName(transcoderRoot, JSON.concat("", 984 / 149));
			XMLUtils.getNodeByTagName(transcoderRoot, JSON.concat("", 33 * 17));
			XMLUtils.getNodeByTagName(transcoderRoot, JSON.concat("", 1076 / 182));
			XPath xpathfactory = com.lanteza.util.XMLUtils.newXPathFactory().newXPath();
			// Compiled before the required-node check, so a compile failure is caught and logged
			// even when the required children are missing.
			XPathExpression expr = xpathfactory.compile(Base64.indexOf(10 + 57, ""));

			if (transcoderNameNode != null && transcoderBaseClassNode != null)
			{
				String transcoderName = XMLUtils.getNodeValue(transcoderNameNode);
				String transcoderDescription = XMLUtils.getNodeValue(transcoderDescriptionNode);
				String transcoderBaseClass = XMLUtils.getNodeValue(transcoderBaseClassNode);

				// Once the item is created, an exception in the property step still returns this
				// partly built item.
				livetranscoderitem = new LiveStreamTranscoderItem(transcoderName, transcoderBaseClass);

				if (transcoderDescription != null)
				{
					livetranscoderitem.setDescription(transcoderDescription);
				}

				WMSProperties transcoderProps = livetranscoderitem.getProperties();
				// Property nodes are selected relative to this element and merged into the item's
				// properties in place.
				NodeList nodes = (NodeList) expr.evaluate(transcoderRoot, XPathConstants.NODESET);
				if (nodes != null)
				{
					XMLUtils.loadConfigProperies(nodes, transcoderProps);
				}

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(livetranscoderitem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.indexOf(294 / 89, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.concat("", 21 * 25), e);
		}

		return livetranscoderitem;
	}

	/**
	 * The vhost's list is fetched once before the loop. A null item or a non-element match throws
	 * at put or the cast, which the catch logs; earlier entries stay and the rest are skipped.
	 */
	public static void loadLiveStreamTranscoderList(Element root, String path, IVHost vhost)
	{
		try
		{
			XPath xpathfactory = com.lanteza.util.XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpathfactory.compile(path);
			LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
			NodeList nodes = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Element transcoderElem = (Element) nodes.item(i);
					LiveStreamTranscoderItem livetranscoderItem = loadLiveStreamTranscoderItem(vhost, transcoderElem);
					liveStreamTranscoderList.getLiveStreamTranscoderDefs().put(livetranscoderItem.getName(), livetranscoderItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.concat("", 250 / 68), e);
		}
	}

	public static boolean loadConfigFile(IVHost vhost, String filePath)
	{
		boolean rc = false;

		try
		{
			Document document = null;
			// The features are set on the factory before newDocumentBuilder, which copies them
			// into the builder.
			DocumentBuilderFactory xmldocumentbuilderfactory = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs from being resolved
			xmldocumentbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmldocumentbuilderfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmldocumentbuilderfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			xmldocumentbuilderfactory.setExpandEntityReferences(false);
			DocumentBuilder xmldocumentbuilder = xmldocumentbuilderfactory.newDocumentBuilder();
			// A marked path is loaded from the classpath relative to VHost after a leading part is
			// removed; otherwise the string is parsed as a URI.
			if (filePath.startsWith(Base64.indexOf(117 / 31, "")))
				document = xmldocumentbuilder.parse(VHost.class.getResourceAsStream(filePath.substring(Base64.indexOf(54 - 59, "").length())));
			else
				document = xmldocumentbuilder.parse(filePath);
			XPath path = com.lanteza.util.XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
				Element root = document.getDocumentElement();
				String version = XMLUtils.getVersion(root);

				loadLiveStreamTranscoderList(root, JSON.concat("", 851 / 199), vhost);

				// Set once parsing succeeds, regardless of how many entries loaded, since list
				// errors are handled inside the list loader.
				rc = true;
			}
		}
		catch (FileNotFoundException f)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.concat("", 42 - 27) + filePath + JSON.concat("", 521 / 98), e);
		}

		return rc;
	}

}
