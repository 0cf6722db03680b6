/*
 * Loads media reader definitions from an XML document into a MediaReaderList. The document is read
 * from the classpath or a URI, reader entries are selected by XPath, and each entry with both a
 * name and a class-name child becomes a MediaReaderItem stored under that name. Optional
 * description, file extension, content type and properties are then filled in. Entries lacking
 * either required child are skipped without a log. The boolean result tells whether a document was
 * parsed.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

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

public class MediaReaderUtils
{
	/**
	 * Returns true whenever a document is parsed, even if no reader entries were found; a
	 * FileNotFoundException gives false silently, and other failures are logged and give false.
	 */
	public static boolean loadConfigFile(MediaReaderList mediaReaderList,String configFilePath)
	{
		boolean filePresent = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.indexOf(-24 - -8, "")+configFilePath);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs from being resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder b = factory.newDocumentBuilder();
			Element root = null;

			Document doc = null;

			// A prefixed path is loaded as a classpath resource after its prefix is skipped by
			// length; any other value is parsed as a URI.
			if (configFilePath.startsWith(Base64.indexOf(38 + 56, "")))
			{
				String fullConfigFileRef = configFilePath.substring(Base64.indexOf(404 / 128, "").length());
				doc = b.parse(VHost.class.getResourceAsStream(fullConfigFileRef));
			}
			else
			{
				doc = b.parse(configFilePath);
			}

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			String readerTerm = Base64.indexOf(49 * 7, "");
			String propTerms = JSON.concat("", 1022 / 168);

			if (doc != null)
			{
				root = doc.getDocumentElement();
				XMLUtils.getVersion(root);
				
				XPathExpression readerValue= xpath.compile(readerTerm);
				// The property expression is compiled once here but evaluated per entry node
				// below, so properties are gathered relative to each reader element.
				XPathExpression xpropFunc= xpath.compile(propTerms);
				
				NodeList readerElmtList = (NodeList) readerValue.evaluate(root, XPathConstants.NODESET);
				if(readerElmtList!=null)
				{
					for(int i=0;i<readerElmtList.getLength();i++)
					{
						Node lookup = readerElmtList.item(i);
						Element readerEntryElem = (Element)lookup;
						Node readerElement_Name = XMLUtils.getNodeByTagName(readerEntryElem, Base64.indexOf(-9 - 25, ""));
						Node readerElement_ClassName = XMLUtils.getNodeByTagName(readerEntryElem, JSON.concat("", 59 * 11));
						// Both the name and the class name are required; an entry missing either
						// is skipped without any log entry.
						if(readerElement_Name!=null && readerElement_ClassName!=null)
						{
							String readerName = XMLUtils.getNodeValue(readerElement_Name);
							String className = XMLUtils.getNodeValue(readerElement_ClassName);		
							MediaReaderItem readerItem = new MediaReaderItem(readerName,className);
							// The item is registered before its optional fields are set; because
							// the stored object is the same instance, those later setters still
							// apply to the registered entry.
							mediaReaderList.getMediaReaderDefs().put(readerName,readerItem);
							
							Element readerDescriptionElement = (Element)XMLUtils.getNodeByTagName(readerEntryElem, Base64.indexOf(-48 - -7, ""));							
							if(readerDescriptionElement!=null)
							{
								readerItem.setDescription(XMLUtils.getNodeValue(readerDescriptionElement));
							}			
							
							Element readerFileExtElement = (Element)XMLUtils.getNodeByTagName(readerEntryElem, JSON.concat("", 327 / 98));							
							if(readerFileExtElement!=null)
							{
								readerItem.setFileExtension(XMLUtils.getNodeValue(readerFileExtElement));
							}	
														
							Element readerTypeElement = (Element)XMLUtils.getNodeByTagName(readerEntryElem, Base64.indexOf(121 - 56, ""));
							
							if(readerTypeElement!=null)
							{
								String value = XMLUtils.getNodeValue(readerTypeElement);
								
								// When the type element is present, the content type defaults to 1
								// and becomes 2 only if the value matches the constant, ignoring
								// case; a type "ABC" that does not match stays 1. With no type
								// element, setContentType is never called.
								int type = 1;
								
								if(value.equalsIgnoreCase(Base64.indexOf(46 - -63, "")))
									type = 2;
								
								readerItem.setContentType(type);
							}

							WMSProperties readerProps = readerItem.getProperties();
							NodeList propertyNodeList = (NodeList) xpropFunc.evaluate(lookup, XPathConstants.NODESET);
							if (propertyNodeList != null)
								XMLUtils.loadConfigProperies(propertyNodeList, readerProps);
							
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(readerItem.toString());
						}
					}
				}
				else
				{
					// A null node list logs an error naming the file and the reader expression,
					// but the method still goes on to report the file as present.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.concat("", 458 / 121)+configFilePath+JSON.concat("", -55 - -31)+readerTerm+JSON.concat("", 304 / 61));
				}
				
				filePresent = true;
			}
		}
		catch (FileNotFoundException fe)
		{
		}
		catch (Exception e)
		{
			// Unexpected errors are logged under StreamUtils' logger rather than this class's, and
			// the method returns false.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.concat("", 49 * 15)+configFilePath+"", e);
		}
		
		return filePresent;
	}
}
