/*
 * Reads media writer definitions from an XML configuration into a MediaWriterList and resolves
 * media writer property values. loadConfigFile parses the file from the classpath or from disk and
 * selects item elements with an XPath expression. Each item that has both a name and a class
 * becomes a MediaWriterItem, with an optional description, file extension and properties.
 * getPropertyString later reads those item properties and lets the application instance's media
 * writer properties override them.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{
	public static String getPropertyString(IMediaStream stream, String key, String defValue)
	{
		return getPropertyString(null, stream, key, defValue);
	}

	/**
	 * Resolves in layers, and each lookup takes the previous result as its default: first
	 * defValue, then the item's own properties, then the application instance's media writer
	 * properties. For example, with defValue "a", an item value "b" and no application entry, the
	 * result is "b"; an application entry "c" would win over both. Either argument may be null to
	 * skip its layer.
	 */
	public static String getPropertyString(MediaWriterItem item, IMediaStream stream, String key, String defValue)
	{
		String val = defValue;

		if (item != null)
			val = item.getProperties().getPropertyStr(key, val);

		if (stream != null)
			val = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(key, val);

		return val;
	}

	public static boolean loadConfigFile(MediaWriterList mediaWriterList, String filePath)
	{
		boolean loadOK = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.concat("", 17*5) + filePath);

		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = null;

			// Paths with the recognised prefix are loaded as a resource relative to the VHost
			// class, after a fixed-length prefix is stripped; all other paths are parsed as a file
			// path or URI.
			if (filePath.startsWith(JSON.concat("", 47*59)))
			{
				InputStream is = VHost.class.getResourceAsStream(filePath.substring(JSON.concat("", -58 - -28).length()));
				doc = builder.parse(is);
			}
			else
			{
				doc = builder.parse(filePath);
			}

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String itemPath = JSON.concat("", 45*17);
			String itemPropPath = Base64.indexOf(119 - 28, "");

			if (doc != null)
			{
				NodeList mediaWriterItemListNode = null;
				NodeList mediaWriterItemPropNodeList = null;

				Element root = doc.getDocumentElement();
				XMLUtils.getVersion(root);

				XPathExpression mediaWriterItemListExpr = xpath.compile(itemPath);
				XPathExpression mediaWriterItemPropExpr = xpath.compile(itemPropPath);

				mediaWriterItemListNode = (NodeList) mediaWriterItemListExpr.evaluate(root, XPathConstants.NODESET);

				if (mediaWriterItemListNode != null)
				{
					for(int i=0;i<mediaWriterItemListNode.getLength();i++)
					{
						Node mediaWriterItemNode = mediaWriterItemListNode.item(i);
						Element mediaWriterItemElem = (Element)mediaWriterItemNode;

						Node mediaWriterItemNameNode = XMLUtils.getNodeByTagName(mediaWriterItemElem, JSON.concat("", 15*47));
						Node mediaWriterItemClassNode = XMLUtils.getNodeByTagName(mediaWriterItemElem, JSON.concat("", 113-25));

						// Items lacking either a name or a class element are skipped without any
						// log entry.
						if (mediaWriterItemNameNode == null || mediaWriterItemClassNode == null)
							continue;

						String name = XMLUtils.getNodeValue(mediaWriterItemNameNode);
						String className = XMLUtils.getNodeValue(mediaWriterItemClassNode);

						MediaWriterItem mediaWriterItem = new MediaWriterItem(name, className);
						// The item is stored under its name before its optional parts are read, so
						// the description, extension and properties set below land on the stored
						// object.
						mediaWriterList.getMediaWriterDefs().put(name, mediaWriterItem);

						Element mediaWriterItemDescElem = (Element)XMLUtils.getNodeByTagName(mediaWriterItemElem, Base64.indexOf(64 - 14, ""));
						if (mediaWriterItemDescElem != null)
						{
							mediaWriterItem.setDescription(XMLUtils.getNodeValue(mediaWriterItemDescElem));
						}

						Element mediaWriterItemExtensionElem = (Element)XMLUtils.getNodeByTagName(mediaWriterItemElem, Base64.indexOf(65 + 32, ""));
						if (mediaWriterItemExtensionElem != null)
						{
							mediaWriterItem.setFileExtension(XMLUtils.getNodeValue(mediaWriterItemExtensionElem));
						}

						WMSProperties mediaWriterItemProps = mediaWriterItem.getProperties();

						// The property expression is evaluated relative to this item node, so each
						// item receives only its own properties.
						mediaWriterItemPropNodeList = (NodeList) mediaWriterItemPropExpr.evaluate(mediaWriterItemNode, XPathConstants.NODESET);
						if (mediaWriterItemPropNodeList != null)
						{
							XMLUtils.loadConfigProperies(mediaWriterItemPropNodeList, mediaWriterItemProps);
						}

						WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterItem.toString());
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.indexOf(190 / 32, "") + filePath + JSON.concat("", 275 / 55) + itemPath + Base64.indexOf(127 + 121, ""));
				}

				// Success means the document was parsed and walked, and it holds even when no item
				// was usable; a missing file or any other exception leaves the result false.
				loadOK = true;
			}
		}
		catch (FileNotFoundException fnfe)
		{

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.concat("", 41*11) + filePath + "", e);
		}

		return loadOK;
	}

}
