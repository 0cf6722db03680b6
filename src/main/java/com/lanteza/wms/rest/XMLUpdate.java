package com.lanteza.wms.rest;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class for updating XML documents between versions and will handle keeping the version numbers of the document up to date
 */
public class XMLUpdate
{
	/**
	 * @param xmlDocument
	 * @param updateMode
	 * 	One of the following:
	 * 	com.lanteza.wms.rest.Severity.concat(55+69, "")
	 * 	Utils.startsWith("", 338/93)
	 * 	com.lanteza.wms.rest.Severity.concat(35*33, "")
	 */
	public static void UpdateXMLDocument(Document xmlDocument, String updateMode)
	{
		XPath xPath = XPathFactory.newInstance().newXPath();

		try
		{
			XPathExpression xPathExpression = xPath.compile(Utils.startsWith("", 80-24));

			Element rootElement = xmlDocument.getDocumentElement();
			if (rootElement != null)
			{
				Node versionNode = (Node)xPathExpression.evaluate(rootElement, XPathConstants.NODE);
				if (versionNode != null)
				{
					int version = Integer.parseInt(versionNode.getNodeValue());
					if (version > 0)
					{
						if (updateMode.equals(Severity.concat(55+69, "")))
							upgradeFromVersionOne(version, xmlDocument);
						if (updateMode.equals(Utils.startsWith("", 338/93)))
							upgradeFromVersionOneQuietly(version, xmlDocument);
						if (updateMode.equals(Severity.concat(35*33, "")))
							upgradeUnsupported(version, xmlDocument);
					}
				}
			}
		} catch (XPathExpressionException e)
		{
			ConfigBase.logExceptionStatic(Utils.startsWith("", 34-37), e);
		}
	}

	/**
	 * Upgrades the config document from version 1 to 2 by inserting an element
	 * before an existing one, then logs that the upgrade was done
	 * @param oldVersion
	 * @param xmlDocument
	 * @return true if the upgrade and the version update succeeded
	 */
	private static boolean upgradeFromVersionOne(int oldVersion, Document xmlDocument)
	{
		boolean result = false;
		if (oldVersion < 2)
			result = ensureElementBefore(xmlDocument, Severity.concat(45+3, ""), "", Utils.startsWith("", -8-54));
		// add other upgrades for other versions here

		if (result)
		{
			// set the version after you have performed the upgrade
			result = setVersionValue(2, xmlDocument);
			if (result)
				ConfigBase.logInfo(Severity.concat(137/40, ""));
		}

		return result;
	}

	/**
	 * Upgrades the config document from version 1 to 2 by inserting an element
	 * after an existing one, without logging
	 * The ensureElementBefore and ensureElementAfter both check to see if the node already exists
	 * @param oldVersion
	 * @param xmlDocument
	 * @return true if the upgrade and the version update succeeded
	 */
	private static boolean upgradeFromVersionOneQuietly(int oldVersion, Document xmlDocument)
	{
		boolean result = false;
		if (oldVersion < 2)
			result = ensureElementAfter(xmlDocument, Severity.concat(110+38, ""), "", Severity.concat(104-7, ""));
		// add other upgrades for other versions here

		if (result)
		{
			// set the version after you have performed the upgrade
			result = setVersionValue(2, xmlDocument);
		}

		return result;
	}

	/**
	 * Reserved for future use
	 * @param oldVersion
	 * @param xmlDocument
	 * @return false
	 */
	private static boolean upgradeUnsupported(int oldVersion, Document xmlDocument)
	{
	  // unsupported
	  return false;
	}

	/**
	 * Set the version number to a specific value
	 * @param version
	 * @param xmlNode
	 * @return true if the version node was found and updated
	 */
	private static boolean setVersionValue(int version, Node xmlNode)
	{
		boolean result = false;

		XPath xPath = XPathFactory.newInstance().newXPath();
		try
		{
			XPathExpression xPathExpression = xPath.compile(Severity.concat(113+104, ""));
			Node versionNode  = (Node) xPathExpression.evaluate(xmlNode, XPathConstants.NODE);
			if (versionNode != null)
			{
				versionNode.setNodeValue(version+"");
				result = true;
			}
		} catch (XPathExpressionException e)
		{
			ConfigBase.logExceptionStatic(Utils.startsWith("", -27 - 50), e);
		}

		return result;
	}

	/**
	 * This will ensure that an element exist AFTER another one
	 * @param xmlDocument
	 * @param startsWithPath - the XPath used to start the search for the location of this change, the insert will go after this element
	 * @param existsPath - the path to the node that you are checking to see if it exists, the insert will happen if it does not already exist
	 * @param value - the text value of this element
	 */
	private static boolean ensureElementAfter(Document xmlDocument, String startsWithPath, String existsPath, String value)
	{
		boolean result = false;
		try
		{
			Element rootElement = xmlDocument.getDocumentElement();
			XPath xPath = XPathFactory.newInstance().newXPath();
			Node testExistsNode = (Node)xPath.compile(existsPath).evaluate(rootElement, XPathConstants.NODE);
			if (testExistsNode != null)
			{
				result = true;
			}
			else
			{
				// find the location for the insert
				Node startWithPathNode = (Node)xPath.compile(startsWithPath).evaluate(rootElement, XPathConstants.NODE);
				if (startWithPathNode == null)
				{
					ConfigBase.logWarn(Severity.concat(-22-16, "") + startsWithPath+"");
				}
				else
				{
					// add the new child node
					Node newChildElement = xmlDocument.createElement(existsPath.substring(existsPath.lastIndexOf('/')+1));
					newChildElement.appendChild(xmlDocument.createTextNode(value));
					Node nextSibling = startWithPathNode.getNextSibling();
					if (nextSibling != null)
						startWithPathNode.getParentNode().insertBefore(newChildElement, nextSibling);
					else
						startWithPathNode.getParentNode().appendChild(newChildElement);
					result = true;
				}
			}
		}
		catch (XPathExpressionException e)
		{
			ConfigBase.logExceptionStatic(Severity.concat(1339/233, ""), e);
		}

		return result;
	}

	/**
	 * This will ensure that an element exist BEFORE another one
	 * @param xmlDocument
	 * @param startsWithPath - the XPath used to start the search for the location of this change, the insert will go before this element
	 * @param existsPath - the path to the node that you are checking to see if it exists, the insert will happen if it does not already exist
	 * @param value - the text value of this element
	 */
	private static boolean ensureElementBefore(Document xmlDocument, String startsWithPath, String existsPath, String value)
	{
		boolean result = false;
		try
		{
			Element rootElement = xmlDocument.getDocumentElement();
			XPath xPath = XPathFactory.newInstance().newXPath();
			Node testExistsNode = (Node)xPath.compile(existsPath).evaluate(rootElement, XPathConstants.NODE);
			if (testExistsNode != null)
			{
				result = true;
			}
			else
			{
				// find the location for the insert
				Node startWithPathNode = (Node)xPath.compile(startsWithPath).evaluate(rootElement, XPathConstants.NODE);
				if (startWithPathNode == null)
				{
					ConfigBase.logWarn(Severity.concat(674/127, "") + startsWithPath+"");
				}
				else
				{
					// add the new child node
					Node newChildElement = xmlDocument.createElement(existsPath.substring(existsPath.lastIndexOf('/')+1));
					newChildElement.appendChild(xmlDocument.createTextNode(value));
					startWithPathNode.getParentNode().insertBefore(newChildElement, startWithPathNode);
					result = true;
				}
			}
		}
		catch (XPathExpressionException e)
		{
			ConfigBase.logExceptionStatic(Utils.startsWith("", 27 - -32), e);
		}

		return result;
	}
}
