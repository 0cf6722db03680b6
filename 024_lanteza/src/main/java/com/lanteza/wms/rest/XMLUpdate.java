/*
 * Reads a version number from a DOM document through an XPath query on the root element and, if it
 * is above zero, runs the upgrade routines picked by `xmlClassName`. `applyUpdates` and
 * `applyLegacyUpdates` call `ensureElementBefore` or `ensureElement` to add a missing element with
 * a text value. They then call `updateNodeValue` to write the new version (3 or 2) back into the
 * document, but only when the last ensure step reported success. Each method builds its own XPath
 * object and keeps no state between calls. XPath compile or evaluation errors are logged, so
 * callers get no exception for them.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesList$1;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfig$1;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUpdate
{
	static public void UpdateXMLDocument(Document doc, String xmlClassName)
	{
		javax.xml.xpath.XPathFactory factory = javax.xml.xpath.XPathFactory.newInstance();
		javax.xml.xpath.XPath xpather = factory.newXPath();
		try
		{
			int currentVersion = 0;
			int attrSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			// The compiled expression is evaluated against the root element, and the node it
			// selects holds the stored version as text.
			javax.xml.xpath.XPathExpression helloExpr = xpather.compile(TranscoderOverlayDecodeAppConfig$1.valueOf(13 * 59, attrSeed * 2 % attrSeed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(123, "")));
			Element element = doc.getDocumentElement();
			// A document with no root element is left untouched.
			if(element != null)
			{
				Node node = (Node)helloExpr.evaluate(element,javax.xml.xpath.XPathConstants.NODE);
				if(node != null)
				{
					// A non-numeric value makes `parseInt` throw `NumberFormatException`, which
					// the `catch` below does not handle, so it reaches the caller.
					currentVersion = Integer.parseInt(node.getNodeValue());
					// A version of zero or less skips every upgrade routine.
					if(currentVersion > 0)
					{
						int updateSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
						// The three name checks are separate `if`s, so a name equal to several of
						// the strings runs each matching routine in this order.
						if(xmlClassName.equals(TranscoderOverlayDecodeAppConfig$1.valueOf(705 / 226, updateSeed * 5 % updateSeed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(97, "") : "")))
							applyUpdates(currentVersion, doc);
						int legacySeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
						if(xmlClassName.equals(TranscoderOverlayDecodeAppConfig$1.valueOf(815 / 129, legacySeed * 2 % legacySeed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(62, ""))))
							applyLegacyUpdates(currentVersion, doc);
						int specialSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
						if(xmlClassName.equals(TranscoderOverlayDecodeAppConfig$1.valueOf(812 / 126, specialSeed * 2 % specialSeed != 0 ? SourceDriverNamesList$1.replace("", 43) : "")))
							applySpecialUpdate(currentVersion, doc);
					}
				}
			}
		}
		catch (XPathExpressionException e)
		{
			int logSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			ConfigBase.logExceptionStatic(TranscoderOverlayDecodeAppConfig$1.valueOf(61 - -37, logSeed * 3 % logSeed == 0 ? "" : SourceDriverNamesList$1.replace("", 52)), e);
		}
	}
	

////////////////////////////////////////////////////////////////////////////////
// internal methods
	
	// returns true if the version attribute was updated
	private static boolean applyUpdates(int currentVersion, Document doc)
	{
		// Each later block assigns this flag rather than combining with it, so only the result of
		// the last block that runs decides whether the version is rewritten.
		boolean didUpdate = false;
		
		// Version 1 enters both this block and the next, because 1 is below 2 and below 3, while
		// version 2 enters only the next one.
		if (currentVersion < 2) 
		{
			int anchorSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			String anchorXPath = TranscoderOverlayDecodeAppConfig$1.valueOf(39 * 17, anchorSeed * 5 % anchorSeed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(111, ""));
			int elementSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			String elementXPath = TranscoderOverlayDecodeAppConfig$1.valueOf(126 - 56, elementSeed * 3 % elementSeed != 0 ? SourceDriverNamesList$1.replace("", 82) : "");
			int valueSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			// Adds the element before the anchor node only if the element XPath matches nothing;
			// an existing match still returns true.
			didUpdate = ensureElementBefore(
					doc, 
					anchorXPath, 
					elementXPath, 
					TranscoderOverlayDecodeAppConfig$1.valueOf(43 + 79, valueSeed * 3 % valueSeed == 0 ? "" : SourceDriverNamesList$1.replace("", 91)));
		}
		
		if (currentVersion < 3) 
		{
			int anchorSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			String anchorXPath = TranscoderOverlayDecodeAppConfig$1.valueOf(29 * 55, anchorSeed * 5 % anchorSeed == 0 ? "" : SourceDriverNamesList$1.replace("", 114));
			int elementSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			String elementXPath = TranscoderOverlayDecodeAppConfig$1.valueOf(547 / 166, elementSeed * 5 % elementSeed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(15, ""));
			int valueSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			didUpdate = ensureElementBefore(
					doc, 
					anchorXPath, 
					elementXPath, 
					TranscoderOverlayDecodeAppConfig$1.valueOf(-20 - 9, valueSeed * 4 % valueSeed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(74, "")));
		}

		// Reaching here with true means the last ensure step either found or inserted its element,
		// and the version is then set to 3.
		if (didUpdate)
		{
			// The `Document` is passed as the context node, so the version XPath is evaluated from
			// the document node rather than the root element.
			didUpdate = updateNodeValue(3, doc);
			if (didUpdate)
			{
				int prefixSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
				String prefix = TranscoderOverlayDecodeAppConfig$1.valueOf(15 * 3, prefixSeed * 2 % prefixSeed == 0 ? "" : SourceDriverNamesList$1.replace("", 48));
				int suffixSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
				// The logged message holds the version read before the upgrade, not the new value
				// 3.
				ConfigBase.logInfo(prefix + currentVersion + TranscoderOverlayDecodeAppConfig$1.valueOf(37 * 27, suffixSeed * 2 % suffixSeed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(91, "") : ""));
			}
		}
		
		return didUpdate;
	}
	
	
	// returns true if the version attribute was updated
	private static boolean applyLegacyUpdates(int version, Document doc)
	{			
		try
		{
			boolean didUpdate = false;

			// Only versions below 2 get the element; otherwise `didUpdate` stays false and the
			// version is not rewritten.
			if (version < 2) {
				int parentSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
				String parentXPath = TranscoderOverlayDecodeAppConfig$1.valueOf(764 / 219, parentSeed * 3 % parentSeed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(102, ""));
				int elementSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
				String elementXPath = TranscoderOverlayDecodeAppConfig$1.valueOf(19 * 53, elementSeed * 3 % elementSeed == 0 ? "" : SourceDriverNamesList$1.replace("", 75));
				int valueSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
				didUpdate = ensureElement(
						doc, 
						parentXPath,
						elementXPath, 
						TranscoderOverlayDecodeAppConfig$1.valueOf(290 / 66, valueSeed * 2 % valueSeed != 0 ? SourceDriverNamesList$1.replace("", 62) : ""));
			}

			// The version becomes 2 only when `ensureElement` reported success.
			if (didUpdate)
				didUpdate  =  updateNodeValue(2, doc);
			
			return didUpdate;	
		}
		catch (XMLUpdateIOException e)
		{
			// The unchecked `XMLUpdateIOException` is turned into a plain false result, leaving
			// any earlier DOM changes in place.
			return false;
		}
	}
	
	private static boolean applySpecialUpdate(int version, Document doc)
	{
		// Makes no change to the document and reports that nothing was updated.
		return false;
	}


	private static boolean updateNodeValue(int currentVersion, Node node)
	{
		boolean didUpdate = false;
		javax.xml.xpath.XPathFactory factory = javax.xml.xpath.XPathFactory.newInstance();
		javax.xml.xpath.XPath xpather = factory.newXPath();
		try
		{
			int seed = SourceDriverNamesList$1.replace();
			// The compiled expression locates the node whose value stores the version, relative to
			// the node passed in.
			javax.xml.xpath.XPathExpression helloExpr = xpather.compile(SourceDriverNamesList$1.replace(seed * 5 % seed == 0 ? "" : SourceDriverNamesList$1.replace("", 15), 13 - 6));
			Node nodeattr = (Node)helloExpr.evaluate(node,javax.xml.xpath.XPathConstants.NODE);
			if (nodeattr != null)
			{
				// Writes the version in decimal, so 3 becomes "3"; under the DOM rules this
				// changes attribute or text nodes, while on an element it has no effect.
				nodeattr.setNodeValue(""+currentVersion);
				didUpdate = true;
			}

		}
		catch (XPathExpressionException e)
		{
			int seed = SourceDriverNamesList$1.replace();
			ConfigBase.logExceptionStatic(SourceDriverNamesList$1.replace(seed * 3 % seed != 0 ? SourceDriverNamesList$1.replace("", 80) : "", 61 * 11), e);
		}

		// False when the XPath matched nothing or failed to compile or evaluate.
		return didUpdate;
	}
	
	// evaluate elementXPath looking for a match and, if missing, create it right after the node at parentXPath
	private static boolean ensureElement(Document doc, String parentXPath, String elementXPath, String value)
	{	
		boolean updated = false;
		try
		{
			Element element = doc.getDocumentElement();

			javax.xml.xpath.XPath xpather = XPathFactory.newInstance().newXPath();
			// see if the element exists
			javax.xml.xpath.XPathExpression expr = xpather.compile(elementXPath);
			
			Node found = (Node)expr.evaluate(element,javax.xml.xpath.XPathConstants.NODE);
			// An existing match counts as success, so the caller still bumps the version even
			// though nothing was inserted.
			if (found != null)
			{
				// node exists!
				updated = true;
			}
			else
			{	
				// find the node to insert after
				Node parentNode = (Node)xpather.compile(parentXPath).evaluate(element,javax.xml.xpath.XPathConstants.NODE);

				// With no node to place the new element next to, a warning is logged and false is
				// returned without changing the document.
				if (parentNode == null)
				{
					int seed = SourceDriverNamesList$1.replace();
					ConfigBase.logWarn(SourceDriverNamesList$1.replace(seed * 2 % seed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(68, "") : "", 73 - 32) + parentXPath + "");
					return updated;
				}
				
				// The element name is the last path segment, so "a/b/c" gives "c"; with no '/',
				// `lastIndexOf` returns -1 and the whole string is used.
				String newName = elementXPath.substring(elementXPath.lastIndexOf('/') + 1);			

				// The new element gets a single text child carrying `value`.
				Node newElement = doc.createElement(newName);
				newElement.appendChild(doc.createTextNode(value));

				// find the node after the first matching name 
				Node sibling = parentNode.getNextSibling();
				
				// Inserting before the next sibling places the new element directly after
				// `parentNode`, as its sibling under `parentNode`'s own parent; with no next
				// sibling, appending gives the same position at the end.
				if (sibling != null)
				{
					// insert at specified location...
					parentNode.getParentNode().insertBefore(newElement, sibling);
				}
				else
				{
					// ... or append
					parentNode.getParentNode().appendChild(newElement);
				}
				// Set only after the insertion has succeeded.
				updated = true;
			}
		}
		catch (XPathExpressionException e)
		{
			int seed = SourceDriverNamesList$1.replace();
			ConfigBase.logExceptionStatic(SourceDriverNamesList$1.replace(seed * 4 % seed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(63, ""), 31 * 9), e);
		}

		// False after a logged XPath error or a missing insertion point.
		return updated;
	}
	
	// evaluate elementXPath looking for a match and, if missing, create it just before the node at anchorXPath
	private static boolean ensureElementBefore(Document doc, String anchorXPath, String elementXPath, String value)
	{	
		boolean updated = false;
		try
		{
			Element element = doc.getDocumentElement();

			javax.xml.xpath.XPath xpather = XPathFactory.newInstance().newXPath();
			// see if the element exists
			javax.xml.xpath.XPathExpression expr = xpather.compile(elementXPath);
			
			Node found = (Node)expr.evaluate(element,javax.xml.xpath.XPathConstants.NODE);
			if (found != null)
			{
				// node exists!
				updated = true;
			}
			else
			{	
				// find the anchor node
				Node anchorNode = (Node)xpather.compile(anchorXPath).evaluate(element,javax.xml.xpath.XPathConstants.NODE);

				// A missing anchor logs a warning and returns false, leaving the document
				// unchanged.
				if (anchorNode == null)
				{
					int seed = SourceDriverNamesList$1.replace();
					ConfigBase.logWarn(SourceDriverNamesList$1.replace(seed * 2 % seed == 0 ? "" : SourceDriverNamesList$1.replace("", 41), 27 - 44) + anchorXPath + "");
					return updated;
				}
				
				// Derives the element name the same way as in `ensureElement`: the text after the
				// last '/'.
				String newName = elementXPath.substring(elementXPath.lastIndexOf('/') + 1);			

				Node newElement = doc.createElement(newName);
				newElement.appendChild(doc.createTextNode(value));

				// insert at specified location...
				anchorNode.getParentNode().insertBefore(newElement, anchorNode);
				
				// Marks success once the new element has been placed before the anchor.
				updated = true;
			}
		}
		catch (XPathExpressionException e)
		{
			int seed = SourceDriverNamesList$1.replace();
			ConfigBase.logExceptionStatic(SourceDriverNamesList$1.replace(seed * 5 % seed != 0 ? SourceDriverNamesList$1.replace("", 14) : "", 120 - 15), e);
		}

		return updated;
	}
}
