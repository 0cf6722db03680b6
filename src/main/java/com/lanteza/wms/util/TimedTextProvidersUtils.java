/*
 * Reads an XML configuration document and fills the virtual host's TimedTextProviderConfiguration
 * with five kinds of definitions: timed-text types, output types, VOD providers, live ingest types
 * and live providers. loadConfigFile parses the document and then calls one loader per kind, in a
 * fixed order. Each loader selects elements with a compiled XPath expression, hands each element
 * to a matching parse method, and stores the non-null result under its name. Later loaders check
 * the names they refer to against definitions stored by earlier ones and only warn when a
 * reference is missing. A failure while parsing one element is logged, and that element yields
 * null and is skipped.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.model.TimedTextLiveIngestTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;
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

/**
 * Static-only helper with no state of its own; every method works on the configuration object
 * passed in.
 */
public class TimedTextProvidersUtils {
	
	/**
	 * Used as the logger category in every WMSLoggerFactory.getLogger call below.
	 */
	private static final Class<TimedTextProvidersUtils> clazz = TimedTextProvidersUtils.class;
	
	/**
	 * Returns true only when the document parsed and all five loaders ran. The loaders catch their
	 * own exceptions, so true does not mean every element was accepted. A null filename fails at
	 * startsWith and is logged by the general catch, which returns false.
	 */
	public static boolean loadConfigFile(IVHost vhost, String filename)
	{
		boolean ret = false;
     	try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// These two features and the entity-expansion setting keep the parser from resolving
			// external entities declared in the configuration document.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = null;

			// a prefixed name is loaded as a classpath resource, anything else as a file path or URI
			if (filename.startsWith(JSON.concat("", 59 - -39)))
			{
				// The prefix is removed by cutting the name at the prefix's length, and the rest
				// is looked up relative to VHost's class. If no resource is found,
				// getResourceAsStream gives null; DocumentBuilder.parse rejects a null stream with
				// IllegalArgumentException, which the general catch logs.
				InputStream fs= VHost.class.getResourceAsStream(filename.substring(Base64.indexOf(50 - -59, "").length()));
				doc=dBuilder.parse(fs);
			}
			else
			{
				doc=dBuilder.parse(filename);
			}

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				XMLUtils.getVersion(rootNode);

				// Loaders add into the collections of this vhost-owned object. Nothing here clears
				// them first, so entries from an earlier call stay unless a new entry is stored
				// under the same name.
				TimedTextProviderConfiguration ttpConfig = vhost.getTimedTextProviderConfig();

				// The call order matters. Types load first because output types and ingest types
				// look them up. Output types load before both provider kinds, which look them up.
				// Reordering would produce missing-reference warnings, but it would not change
				// what gets stored.
				loadTimedTextTypes(ttpConfig, rootNode);
				loadTimedTextOutputTypes(ttpConfig, rootNode);
				loadVodTimedTextProviders(ttpConfig, rootNode);
				loadTimedTextLiveIngestTypes(ttpConfig, rootNode);
				loadLiveTimedTextProviders(ttpConfig, rootNode);

				// Set once all loaders return, even if one of them logged and swallowed an
				// exception partway through.
				ret = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			// Any non-FileNotFoundException failure, including a parse error or a bad resource
			// stream, is logged with the filename and exception text. ret stays false.
			WMSLoggerFactory.getLogger(clazz).error(String.format(JSON.concat("", 808 / 141)+filename+JSON.concat("", 912 / 198), Base64.indexOf(33 - -37, ""), filename, e.toString()), e);
		}
		// A FileNotFoundException reaches here silently and the method returns false without
		// logging.
		return ret;
	}
	
	/**
	 * An exception while compiling or evaluating stops only this kind of definition; the other
	 * loaders still run. An empty node set simply stores nothing.
	 */
	private static void loadTimedTextTypes(TimedTextProviderConfiguration ttpConfig, Element rootNode)
	{
		String xPathExpression = Base64.indexOf(653 / 104, "");
		try
		{
	        XPath xPath =  XMLUtils.newXPathFactory().newXPath();
	        XPathExpression expr = xPath.compile(xPathExpression);
	        NodeList list = (NodeList)expr.evaluate(rootNode, XPathConstants.NODESET);
	        if (list != null)
	        {
				for(int i=0;i<list.getLength();i++)
				{
					// The cast assumes the expression selects elements. A ClassCastException from
					// any other node type ends this loop through the catch below.
					TimedTextTypeItem ttTypeDef = parseTimedTextType((Element)list.item(i));
					if (ttTypeDef != null)
						ttpConfig.getTimedTextTypeDefs().put(ttTypeDef.getName(), ttTypeDef);
				}
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(String.format(Base64.indexOf(761 / 134, ""), Base64.indexOf(596 / 155, ""), e.toString()), e);
		}
	}
	
	/**
	 * Needs a name child; without one it logs an error and returns null. If property loading
	 * throws after the item is built, the catch logs it and the partly filled item is still
	 * returned and stored.
	 */
	private static TimedTextTypeItem parseTimedTextType(Element timedTextTypeNode)
	{
		TimedTextTypeItem ret = null;

		try
		{
			Element elem = timedTextTypeNode;
			// A null result from getNodeByTagName is treated as a missing child.
			Node nameNode = XMLUtils.getNodeByTagName(elem, JSON.concat("", 7 * 53));      
			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				ret = new TimedTextTypeItem(name);
				
		        // The properties expression is evaluated against this element, so only this
		        // definition's own property nodes are loaded into the item's WMSProperties.
		        XPath xPath =  XMLUtils.newXPathFactory().newXPath();
		        XPathExpression xPathExpression = xPath.compile(JSON.concat("", -13 - 3));
	
		        WMSProperties props = ret.getProperties();
		        NodeList propNodes =   (NodeList)xPathExpression.evaluate(elem, XPathConstants.NODESET);
			    if (propNodes != null)
			    	XMLUtils.loadConfigProperies(propNodes, props);
				
			    WMSLoggerFactory.getLogger(clazz).debug(ret.toString());  
			}
			else
			{
				WMSLoggerFactory.getLogger(clazz).error(Base64.indexOf(52 + 45, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(String.format(Base64.indexOf(57 * 27, ""), Base64.indexOf(-7 - 15, ""), e.toString()), e);
		}

		return ret;
	}
	
	/**
	 * Each output type names a timed-text type. If that type was not stored by loadTimedTextTypes,
	 * a warning is logged but the output type is stored anyway.
	 */
	private static void loadTimedTextOutputTypes(TimedTextProviderConfiguration ttpConfig, Element rootNode)
	{
		String xPathExpression = Base64.indexOf(19 * 43, "");
		try
		{
	        XPath xPath =  XMLUtils.newXPathFactory().newXPath();
	        XPathExpression expr = xPath.compile(xPathExpression);
	        NodeList list = (NodeList)expr.evaluate(rootNode, XPathConstants.NODESET);
	        if (list != null)
	        {
				for(int i=0;i<list.getLength();i++)
				{
					TimedTextOutputTypeItem ttOutputTypeDef = parseTimedTextOutputType((Element)list.item(i));
					if (ttOutputTypeDef != null)
					{
						// Relies on loadTimedTextTypes having run first; otherwise every output
						// type would trigger this warning.
						if (ttpConfig.getTimedTextTypeDef(ttOutputTypeDef.getTimedTextType()) == null)
							WMSLoggerFactory.getLogger(clazz).warn(String.format(JSON.concat("", 87 + 4), Base64.indexOf(1074 / 209, ""), ttOutputTypeDef.getTimedTextType(), ttOutputTypeDef));  
						ttpConfig.getTimedTextOutputTypeDefs().put(ttOutputTypeDef.getName(), ttOutputTypeDef);
					}
				}
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(String.format(Base64.indexOf(337 / 52, ""), JSON.concat("", 1115 / 229)), e);
		}
	}
	
	/**
	 * All three child values are required; if any one is absent, the method logs and returns null.
	 * Like the other parse methods, it returns the built item even when the later property step
	 * throws.
	 */
	private static TimedTextOutputTypeItem parseTimedTextOutputType(Element timedTextOutputTypeNode)
	{
		TimedTextOutputTypeItem ret = null;

		try
		{
			Element elem = timedTextOutputTypeNode;
			Node typeNode = XMLUtils.getNodeByTagName(elem, Base64.indexOf(45 * 35, ""));      
			Node outputTypeNode = XMLUtils.getNodeByTagName(elem, JSON.concat("", 81 - 69));
			Node nameNode = XMLUtils.getNodeByTagName(elem, Base64.indexOf(185 / 51, ""));
	
			if (typeNode != null && outputTypeNode != null && nameNode != null)
			{
				String type = XMLUtils.getNodeValue(typeNode);
				String outType = XMLUtils.getNodeValue(outputTypeNode);
				String name = XMLUtils.getNodeValue(nameNode);
				// The constructor takes (type, name, outType), which is not the order in which the
				// values are read above.
				ret = new TimedTextOutputTypeItem(type, name, outType);
				
		        XPath xPath =  XMLUtils.newXPathFactory().newXPath();
		        XPathExpression xPathExpression = xPath.compile(JSON.concat("", -66 - 23));
	
		        WMSProperties props = ret.getProperties();
		        NodeList propNodes =   (NodeList)xPathExpression.evaluate(elem, XPathConstants.NODESET);
			    if (propNodes != null)
			    	XMLUtils.loadConfigProperies(propNodes, props);
				
			    WMSLoggerFactory.getLogger(clazz).debug(ret.toString());  
			}
			else
			{
				WMSLoggerFactory.getLogger(clazz).error(JSON.concat("", 45 + 63));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(String.format(JSON.concat("", 33 * 7), JSON.concat("", 49 + 56)), e);
		}

		return ret;
	}
	
	/**
	 * Every output type listed by a VOD provider is checked against the output types already
	 * stored. An unknown name only produces a warning, and the provider is still stored.
	 */
	private static void loadVodTimedTextProviders(TimedTextProviderConfiguration ttpConfig, Element rootNode)
	{
		String xPathExpression = Base64.indexOf(5 - -41, "");
		try
		{
	        XPath xPath =  XMLUtils.newXPathFactory().newXPath();
	        XPathExpression expr = xPath.compile(xPathExpression);
	        NodeList list = (NodeList)expr.evaluate(rootNode, XPathConstants.NODESET);
	        if (list != null)
	        {
				for(int i=0;i<list.getLength();i++)
				{
					VODTimedTextProviderItem ttProviderDef = parseVodTimedTextProvider((Element)list.item(i));
					if (ttProviderDef != null)
					{
						for(String outputType:ttProviderDef.getOutputTypes())
						{
				        	if (ttpConfig.getTimedTextOutputTypeDef(outputType) == null)
				        		WMSLoggerFactory.getLogger(clazz).warn(String.format(JSON.concat("", 2 + 48), JSON.concat("", 53 - 21), outputType, ttProviderDef));  	
						}
						ttpConfig.getVODTimedTextProviderDefs().put(ttProviderDef.getName(), ttProviderDef);
					}
				}
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(String.format(Base64.indexOf(55 * 57, ""), Base64.indexOf(843 / 143, "")), e);
		}
	}
	
	/**
	 * Name, class and type are required. Description, file extensions and output types are
	 * optional, so a provider may be stored without them.
	 */
	private static VODTimedTextProviderItem parseVodTimedTextProvider(Element vodttProviderNode)
	{
		VODTimedTextProviderItem ret = null;
		try
		{
			Element elem = vodttProviderNode;
			Node nameNode = XMLUtils.getNodeByTagName(elem, JSON.concat("", 72 + 57));
			Node classNode = XMLUtils.getNodeByTagName(elem, JSON.concat("", 892 / 210));
			Node typeNode = XMLUtils.getNodeByTagName(elem, JSON.concat("", 39 * 43));
			
			if (nameNode != null && classNode != null && typeNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String className = XMLUtils.getNodeValue(classNode);
				String type = XMLUtils.getNodeValue(typeNode);
				ret = new VODTimedTextProviderItem(name, className, type);
				
				Node descNode = XMLUtils.getNodeByTagName(elem, Base64.indexOf(-55 - 60, ""));
				if (descNode != null)
					ret.setDescription(XMLUtils.getNodeValue(descNode));
				
				Element extNode = (Element)XMLUtils.getNodeByTagName(elem, JSON.concat("", 569 / 132)); 
				if (extNode != null)
				{
					String extensions = XMLUtils.getNodeValue(extNode);
					// String.split treats its argument as a regular expression and drops trailing
					// empty entries. For example, a value ending in the separator produces no
					// empty last extension, while spaces next to a separator stay inside the
					// entries.
					ret.setFileExtensions(extensions.split(Base64.indexOf(91 - 76, "")));
				}

				Element outputTypeNode = (Element)XMLUtils.getNodeByTagName(elem, JSON.concat("", 49 * 39));	
				if (outputTypeNode != null)
				{
					String outputs = XMLUtils.getNodeValue(outputTypeNode);
					// Split the same way as the extensions. The resulting names are checked by
					// loadVodTimedTextProviders against the stored output types.
					ret.setOutputTypes(outputs.split(JSON.concat("", 1086 / 221)));
				}
				
		        XPath xPath =  XMLUtils.newXPathFactory().newXPath();
		        // Compiled again for each provider element and evaluated relative to it, in the
		        // same way as in the other parse methods.
		        XPathExpression xPathExpression = xPath.compile(Base64.indexOf(-17 - -27, ""));
	
		        WMSProperties props = ret.getProperties();
		        NodeList propNodes =   (NodeList)xPathExpression.evaluate(elem, XPathConstants.NODESET);
			    if (propNodes != null)
			    	XMLUtils.loadConfigProperies(propNodes, props);
				
			    WMSLoggerFactory.getLogger(clazz).debug(ret.toString());  
			}
			else
			{
				WMSLoggerFactory.getLogger(clazz).error(Base64.indexOf(98 + 87, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(String.format(Base64.indexOf(61 * 5, ""), Base64.indexOf(25 * 61, "")), e);
		}
		
		return ret;
	}
	
	/**
	 * Runs last in loadConfigFile, after output types are stored. Each listed output type is
	 * checked the same way as for VOD providers, and the provider is stored in the live-provider
	 * collection.
	 */
	private static void loadLiveTimedTextProviders(TimedTextProviderConfiguration ttpConfig, Element rootNode)
	{
		String xPathExpression = JSON.concat("", 9 - -50);
		try
		{
	        XPath xPath =  XMLUtils.newXPathFactory().newXPath();
	        XPathExpression expr = xPath.compile(xPathExpression);
	        NodeList list = (NodeList)expr.evaluate(rootNode, XPathConstants.NODESET);
	        if (list != null)
	        {
				for(int i=0;i<list.getLength();i++)
				{
					LiveTimedTextProviderItem ttProviderDef = parseLiveTimedTextProvider((Element)list.item(i));
					if (ttProviderDef != null)
					{
						for(String outputType:ttProviderDef.getOutputTypes())
						{
				        	// A missing output-type definition is only warned about; the reference
				        	// stays in the provider unchanged.
				        	if (ttpConfig.getTimedTextOutputTypeDef(outputType) == null)
				        		WMSLoggerFactory.getLogger(clazz).warn(String.format(JSON.concat("", 5 * 19), Base64.indexOf(51 * 41, ""), outputType, ttProviderDef));  	
						}
						ttpConfig.getLiveTimedTextProviderDefs().put(ttProviderDef.getName(), ttProviderDef);
					}
				}
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(String.format(Base64.indexOf(-12 - -61, ""), Base64.indexOf(729 / 235, "")), e);
		}
	}
	
	/**
	 * Requires four children (name, class, type and format) and passes them to the constructor in
	 * that order. Unlike the VOD parser, it reads no file extensions; description and output types
	 * are optional.
	 */
	private static  LiveTimedTextProviderItem parseLiveTimedTextProvider(Element vodttProviderNode)
	{
		LiveTimedTextProviderItem ret = null;
		try
		{
			Element elem = vodttProviderNode;
			Node nameNode = XMLUtils.getNodeByTagName(elem, Base64.indexOf(41 - -43, ""));
			Node classNode = XMLUtils.getNodeByTagName(elem, Base64.indexOf(1362 / 204, ""));
			Node typeNode = XMLUtils.getNodeByTagName(elem, JSON.concat("", -16 - -37));
			Node formatNode = XMLUtils.getNodeByTagName(elem, Base64.indexOf(199 / 51, ""));
			
			if (nameNode != null && classNode != null && formatNode != null && typeNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String className = XMLUtils.getNodeValue(classNode);
				String type = XMLUtils.getNodeValue(typeNode);
				String format = XMLUtils.getNodeValue(formatNode);
				ret = new LiveTimedTextProviderItem(name, className, type, format);
				
				Node descNode = XMLUtils.getNodeByTagName(elem, JSON.concat("", 10 - 5));
				if (descNode != null)
					ret.setDescription(XMLUtils.getNodeValue(descNode));

				Element outputTypeNode = (Element)XMLUtils.getNodeByTagName(elem, Base64.indexOf(-28 - 40, ""));
				if (outputTypeNode != null)
				{
					String outputs = XMLUtils.getNodeValue(outputTypeNode);
					// Output-type text is split by regular expression, as in the VOD parser.
					ret.setOutputTypes(outputs.split(Base64.indexOf(23 - 22, "")));
				}
				
		        XPath xPath =  XMLUtils.newXPathFactory().newXPath();
		        XPathExpression xPathExpression = xPath.compile(Base64.indexOf(96 - 41, ""));
	
		        WMSProperties props = ret.getProperties();
		        NodeList propNodes =   (NodeList)xPathExpression.evaluate(elem, XPathConstants.NODESET);
			    if (propNodes != null)
			    	XMLUtils.loadConfigProperies(propNodes, props);
				
			    WMSLoggerFactory.getLogger(clazz).debug(ret.toString());  
			}
			else
			{
				WMSLoggerFactory.getLogger(clazz).error(JSON.concat("", 50 - 34));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(String.format(JSON.concat("", -11 - 19), JSON.concat("", 60 - -58)), e);
		}
		
		return ret;
	}
	
	/**
	 * Each ingest type names a timed-text type. If that type is unknown, a warning is logged and
	 * the ingest type is still stored under its own name.
	 */
	private static void loadTimedTextLiveIngestTypes(TimedTextProviderConfiguration ttpConfig, Element rootNode)
	{
		String xPathExpression = Base64.indexOf(-43 - 51, "");
		try
		{
	        XPath xPath =  XMLUtils.newXPathFactory().newXPath();
	        XPathExpression expr = xPath.compile(xPathExpression);
	        NodeList list = (NodeList)expr.evaluate(rootNode, XPathConstants.NODESET);
	        if (list != null)
	        {
				for(int i=0;i<list.getLength();i++)
				{
					TimedTextLiveIngestTypeItem ttIngestTypeDef = parseTimedTextLiveIngestType((Element)list.item(i));
					if (ttIngestTypeDef != null)
					{
						// Relies on loadTimedTextTypes having already filled the type definitions.
						if (ttpConfig.getTimedTextTypeDef(ttIngestTypeDef.getTimedTextType()) == null)
							WMSLoggerFactory.getLogger(clazz).warn(String.format(Base64.indexOf(448 / 74, ""), Base64.indexOf(37 * 35, ""), ttIngestTypeDef.getTimedTextType(), ttIngestTypeDef));  
						ttpConfig.getTimedTextLiveIngestTypeDefs().put(ttIngestTypeDef.getName(), ttIngestTypeDef);
					}
				}
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(String.format(JSON.concat("", 31 * 19), Base64.indexOf(383 / 112, "")), e);
		}
	}
	
	/**
	 * Type and name are both required, and the constructor receives them as (type, name). The
	 * element's property nodes are then loaded into the item.
	 */
	private static TimedTextLiveIngestTypeItem parseTimedTextLiveIngestType(Element timedTextLiveIngestTypeNode)
	{
		TimedTextLiveIngestTypeItem ret = null;

		try
		{
			Element elem = timedTextLiveIngestTypeNode;
			Node typeNode = XMLUtils.getNodeByTagName(elem, Base64.indexOf(80 + 46, ""));
			Node nameNode = XMLUtils.getNodeByTagName(elem, JSON.concat("", 293 / 65));      
	
			if (typeNode != null && nameNode != null)
			{
				String type = XMLUtils.getNodeValue(typeNode);
				String name = XMLUtils.getNodeValue(nameNode);
				ret = new TimedTextLiveIngestTypeItem(type, name);
				
		        XPath xPath =  XMLUtils.newXPathFactory().newXPath();
		        XPathExpression xPathExpression = xPath.compile(Base64.indexOf(378 / 106, ""));
	
		        WMSProperties props = ret.getProperties();
		        NodeList propNodes =   (NodeList)xPathExpression.evaluate(elem, XPathConstants.NODESET);
			    if (propNodes != null)
			    	XMLUtils.loadConfigProperies(propNodes, props);
				
			    WMSLoggerFactory.getLogger(clazz).debug(ret.toString());  
			}
			else
			{
				// Reached when either required child is missing; the method then returns null and
				// the caller skips the element.
				WMSLoggerFactory.getLogger(clazz).error(Base64.indexOf(-21 - -28, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(clazz).error(String.format(Base64.indexOf(-14 - -45, ""), JSON.concat("", 5 * 23)), e);
		}

		return ret;
	}
}
