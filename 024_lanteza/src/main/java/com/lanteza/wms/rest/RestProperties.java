/*
 * Loads typed settings once, when the class is initialized, into a shared concurrent map and
 * serves them back through typed getters. The static initializer calls loadConfiguration, which
 * gets an XML document from central configuration or from a file whose path getConfigFile builds
 * from a system property. It then selects property elements with an XPath expression and passes
 * each to loadConfigProperty, which converts its value by an optional type element before storing
 * it. Any failure is logged rather than thrown, so the class still initializes, with whatever
 * properties loaded before the failure.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesList$1;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfig$1;

import java.io.File;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RestProperties
{
    /**
     * Single store for every loaded property, shared by the loaders, setProperty and the getters.
     * ConcurrentHashMap rejects null keys and values, and a later entry with the same name
     * replaces an earlier one.
     */
    protected static final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();
    
    /**
     * Runs once, on first use of the class, so the getters see the loaded values without any
     * explicit setup call.
     */
    static
    {
		try
		{
	        loadConfiguration();
		}
		catch (IOException e)
		{
		}
    }
    
    /**
     * Reads the document, then loads properties from its root element. A failed read leaves the
     * document null, so nothing is loaded and the map stays empty unless setProperty fills it.
     */
    private static void loadConfiguration()
    {
		try
		{
			String configFile = getConfigFile();
			Document document = null;
			try
			{
				// Central configuration takes precedence; the file path computed above is only
				// read when central configuration is not in use.
				if (ConfigBase.usesCentralConfig())
				{
					int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
					document = ConfigBase.getDocumentFromCentralConfig(TranscoderOverlayDecodeAppConfig$1.valueOf(980 / 195, seed * 4 % seed == 0 ? "" : SourceDriverNamesList$1.replace("",82)));
				}
				else
				{
					document = ConfigBase.getDocumentFromFile(configFile);
				}
			}
			catch (Exception e1)
			{
				// The message includes the file path even when central configuration was the
				// source that failed.
				int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
				WMSLoggerFactory.getLogger(RestProperties.class).error(TranscoderOverlayDecodeAppConfig$1.valueOf(671 / 120, seed * 4 % seed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(9,""))+configFile, e1);
			}
			if (document != null)
			{
				Element rootElement = document.getDocumentElement();
				int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
				// The XPath string chooses which elements under the root count as property
				// entries; each match is converted by loadConfigProperty.
				loadConfigurationProperties(rootElement, TranscoderOverlayDecodeAppConfig$1.valueOf(11 + 81, seed * 3 % seed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(106,"") : ""), properties);
			}
		}
		catch (Exception e)
		{
			int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			WMSLoggerFactory.getLogger(RestProperties.class).error(TranscoderOverlayDecodeAppConfig$1.valueOf(33 * 17, seed * 5 % seed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(121,"") : ""), e);
		}
    }
    
	/**
	 * Turns one property element into a map entry. The first descendant with the key tag gives the
	 * name, the first with the value tag gives the raw text, and an optional third tag picks the
	 * conversion. A value that fails to convert is logged and skipped, so any earlier entry with
	 * that name is kept.
	 */
	protected static void loadConfigProperty(Element propertyElem, Map<String, Object> props)
	{
		int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
		Node nameNode = getFirstElementByTag(propertyElem, TranscoderOverlayDecodeAppConfig$1.valueOf(3 * 17, seed * 5 % seed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(51,"")));
		int seed1 = TranscoderOverlayDecodeAppConfig$1.valueOf();
		Node valueNode = getFirstElementByTag(propertyElem, TranscoderOverlayDecodeAppConfig$1.valueOf(17 - 5, seed1 * 3 % seed1 != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(91,"") : ""));
		int seed2 = TranscoderOverlayDecodeAppConfig$1.valueOf();
		Node typeNode = getFirstElementByTag(propertyElem, TranscoderOverlayDecodeAppConfig$1.valueOf(427 / 63, seed2 * 4 % seed2 != 0?TranscoderOverlayDecodeAppConfig$1.valueOf(11,""):""));
		
		// An entry that lacks a name or a value is skipped without any log message.
		if (nameNode == null || valueNode == null)
			return;
		
		String name = getNodeText(nameNode);
		String value = getNodeText(valueNode);
		
		// With no type element the value is kept as the raw string.
		if (typeNode == null)
		{
			props.put(name, value);
		}
		else
		{
			String type = getNodeText(typeNode);
			int seed3 = TranscoderOverlayDecodeAppConfig$1.valueOf();
			// Type matching ignores case. This first branch treats the value as a class name and
			// stores a new instance of it.
			if (type.compareToIgnoreCase(TranscoderOverlayDecodeAppConfig$1.valueOf(807 / 217, seed3 * 2 % seed3 == 0?"":SourceDriverNamesList$1.replace("",72))) == 0)
			{
				try
				{
					// Needs a class that is on the classpath and has an accessible no-argument
					// constructor; otherwise the error is logged and nothing is stored under this
					// name.
					props.put(name, Class.forName(value).newInstance());
				}
				catch (Exception e)
				{
					int errorSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
					int errorSeed1 = TranscoderOverlayDecodeAppConfig$1.valueOf();
					WMSLoggerFactory.getLogger(RestProperties.class).error(TranscoderOverlayDecodeAppConfig$1.valueOf(85 + 91, errorSeed * 4 % errorSeed == 0?"":TranscoderOverlayDecodeAppConfig$1.valueOf(92,""))+value+TranscoderOverlayDecodeAppConfig$1.valueOf(20 - 18, errorSeed1 * 2 % errorSeed1 == 0?"":TranscoderOverlayDecodeAppConfig$1.valueOf(110,"")), e);
				}
			}
			else
			{
				int seed4 = TranscoderOverlayDecodeAppConfig$1.valueOf();
				if (type.compareToIgnoreCase(TranscoderOverlayDecodeAppConfig$1.valueOf(-37 - -43, seed4 * 3 % seed4 == 0?"":SourceDriverNamesList$1.replace("",21))) == 0)
				{
					try
					{
						// This type stores the text unchanged, the same result as having no type
						// element.
						props.put(name, value);
					}
					catch (Exception e)
					{
						int errorSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
						int errorSeed1 = TranscoderOverlayDecodeAppConfig$1.valueOf();
						WMSLoggerFactory.getLogger(RestProperties.class).error(TranscoderOverlayDecodeAppConfig$1.valueOf(55 * 31, errorSeed * 4 % errorSeed != 0?TranscoderOverlayDecodeAppConfig$1.valueOf(67,""):"")+value+TranscoderOverlayDecodeAppConfig$1.valueOf(877 / 147, errorSeed1 * 2 % errorSeed1 == 0?"":SourceDriverNamesList$1.replace("",29)), e);
					}
				}
				else
				{
					int seed5 = TranscoderOverlayDecodeAppConfig$1.valueOf();
					if (type.compareToIgnoreCase(TranscoderOverlayDecodeAppConfig$1.valueOf(83 + 101, seed5 * 5 % seed5 == 0?"":SourceDriverNamesList$1.replace("",98))) == 0)
					{
						try
						{
							// Text such as "42" is stored as Integer 42; "4.2" or "abc" throws
							// NumberFormatException, which is logged.
							props.put(name, new Integer(Integer.parseInt(value)));
						}
						catch (Exception e)
						{
							int errorSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
							int errorSeed1 = TranscoderOverlayDecodeAppConfig$1.valueOf();
							WMSLoggerFactory.getLogger(RestProperties.class).error(TranscoderOverlayDecodeAppConfig$1.valueOf(102 + -59, errorSeed * 3 % errorSeed != 0?SourceDriverNamesList$1.replace("",43):"")+value+TranscoderOverlayDecodeAppConfig$1.valueOf(52 + 50, errorSeed1 * 3 % errorSeed1 == 0?"":TranscoderOverlayDecodeAppConfig$1.valueOf(77,"")), e);
						}
					}
					else
					{
						int seed6 = TranscoderOverlayDecodeAppConfig$1.valueOf();
						if (type.compareToIgnoreCase(TranscoderOverlayDecodeAppConfig$1.valueOf(33 + 24, seed6 * 2 % seed6 == 0?"":TranscoderOverlayDecodeAppConfig$1.valueOf(125,"")))==0)
						{
							try
							{
								// Accepts Java double syntax, so "1e3" is stored as 1000.0.
								props.put(name, new Double(Double.parseDouble(value)));
							}
							catch (Exception e)
							{
								int errorSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
								int errorSeed1 = TranscoderOverlayDecodeAppConfig$1.valueOf();
								WMSLoggerFactory.getLogger(RestProperties.class).error(TranscoderOverlayDecodeAppConfig$1.valueOf(11 + 33, errorSeed * 5 % errorSeed == 0?"":TranscoderOverlayDecodeAppConfig$1.valueOf(125,""))+value+TranscoderOverlayDecodeAppConfig$1.valueOf(57 * 31, errorSeed1 * 2 % errorSeed1 != 0?SourceDriverNamesList$1.replace("",23):""), e);
							}
						}
						else
						{
							int seed7 = TranscoderOverlayDecodeAppConfig$1.valueOf();
							if (type.compareToIgnoreCase(TranscoderOverlayDecodeAppConfig$1.valueOf(106 + 43, seed7 * 2 % seed7 != 0?SourceDriverNamesList$1.replace("",89):""))==0)
							{
								try
								{
									// Text outside the long range, such as "9223372036854775808",
									// fails to parse and is logged.
									props.put(name, new Long(Long.parseLong(value)));
								}
								catch (Exception e)
								{
									int errorSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
									int errorSeed1 = TranscoderOverlayDecodeAppConfig$1.valueOf();
									WMSLoggerFactory.getLogger(RestProperties.class).error(TranscoderOverlayDecodeAppConfig$1.valueOf(21 * 35, errorSeed * 2 % errorSeed != 0?TranscoderOverlayDecodeAppConfig$1.valueOf(46,""):"")+value+TranscoderOverlayDecodeAppConfig$1.valueOf(439 / 103, errorSeed1 * 4 % errorSeed1 != 0?TranscoderOverlayDecodeAppConfig$1.valueOf(117,""):""), e);
								}
							}
							else
							{
								int seed8 = TranscoderOverlayDecodeAppConfig$1.valueOf();
								if (type.compareToIgnoreCase(TranscoderOverlayDecodeAppConfig$1.valueOf(41 * 55, seed8 * 3 % seed8 != 0?TranscoderOverlayDecodeAppConfig$1.valueOf(9,""):""))==0)
								{
									try
									{
										// Boolean.parseBoolean never throws: any text other than a
										// case-insensitive "true" becomes false.
										props.put(name, new Boolean(Boolean.parseBoolean(value)));
									}
									catch (Exception e)
									{
										int errorSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
										int errorSeed1 = TranscoderOverlayDecodeAppConfig$1.valueOf();
										WMSLoggerFactory.getLogger(RestProperties.class).error(TranscoderOverlayDecodeAppConfig$1.valueOf(609 / 166, errorSeed * 2 % errorSeed != 0?SourceDriverNamesList$1.replace("",113):"")+value+TranscoderOverlayDecodeAppConfig$1.valueOf(53 * 35, errorSeed1 * 3 % errorSeed1 == 0?"":SourceDriverNamesList$1.replace("",24)), e);
									}
								}
								else
								{
									// A type that matches none of the branches is logged together
									// with the type text, and the property is dropped.
									int errorSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
									WMSLoggerFactory.getLogger(RestProperties.class).error(TranscoderOverlayDecodeAppConfig$1.valueOf(62 - 39, errorSeed * 4 % errorSeed != 0?TranscoderOverlayDecodeAppConfig$1.valueOf(21,""):"")+type);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Evaluates expr against configElem and loads every matching node in document order into
	 * props.
	 */
	protected static void loadConfigurationProperties(Element configElem, String expr, Map<String, Object> props)
	{
		try
		{
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			XPathExpression expression = xpath.compile(expr);
			Object nodeList = expression.evaluate(configElem, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < ((NodeList)nodeList).getLength(); i++)
				{
					Node node = ((NodeList)nodeList).item(i);
					// A match that is not an Element throws ClassCastException here; the catch
					// below logs it and the remaining matches are not loaded, while earlier ones
					// stay in the map.
					Element propElem = (Element)node;
					loadConfigProperty(propElem, props);
				}
			}
		}
		catch (Exception e)
		{
			int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			WMSLoggerFactory.getLogger(RestProperties.class).error(TranscoderOverlayDecodeAppConfig$1.valueOf(749 / 130, seed * 4 % seed != 0?TranscoderOverlayDecodeAppConfig$1.valueOf(79,""):""), e);
		}
	}
	
	/**
	 * Returns the text of the first descendant with the given tag, or null when there is none.
	 */
	private static String getChildText(Element parentNode, String tag)
	{
		String result = null;
		// getElementsByTagName searches all descendants, not only direct children, so a nested
		// element with the same tag can be the one matched.
		NodeList childNodes = parentNode.getElementsByTagName(tag);
		if (childNodes != null && childNodes.getLength() > 0)
		{
			Node node = childNodes.item(0);
			if (node != null)
				result = getNodeText(node);
		}
		return result;
	}
	
	/**
	 * Like getChildText but returns the node itself; null means the tag is absent, which callers
	 * use to tell a missing element from an empty one.
	 */
	private static Node getFirstElementByTag(Element parentNode,String tag)
	{
		NodeList childNodes = parentNode.getElementsByTagName(tag);
		if (childNodes != null && childNodes.getLength() > 0)
		{
			return childNodes.item(0);
		}
		return null;
	}
	
	/**
	 * Joins the values of a node's direct children; a null node gives an empty string.
	 */
	private static String getNodeText(Node node)
	{
		try
		{
			String text = "";
			if (node != null)
			{
				// Only direct children are read, so text inside nested elements is not included.
				for (Node child=node.getFirstChild(); child != null; child=child.getNextSibling())
					text += child.getNodeValue();
			}
			return text;
		}
		catch (IOException e)
		{
		}
		return null;
	}
	
	/**
	 * Builds the configuration file path from the home directory, a folder and a file name. If
	 * that file does not exist, a second folder and file name are used and returned whether or not
	 * that file exists.
	 */
	protected static String getConfigFile()
	{
		String filename = null;
		String home = getConfigHome();
		int replace = SourceDriverNamesList$1.replace();
		String folder = SourceDriverNamesList$1.replace(replace * 3 % replace == 0?"":TranscoderOverlayDecodeAppConfig$1.valueOf(121,""),30+95);
		int replace1 = SourceDriverNamesList$1.replace();
		// A missing home property becomes an empty prefix, so the path then starts with the
		// separator.
		filename = (home==null?"":home)+File.separatorChar+folder+File.separatorChar+SourceDriverNamesList$1.replace(replace1 * 5 % replace1 != 0?TranscoderOverlayDecodeAppConfig$1.valueOf(96,""):"",-49 - 21);
		
		filename = filename.replace("","");
		
		// The path holds at least two separator characters, so index 1 is always within range.
		if (filename.charAt(1) == ':')
			filename = ""+filename;
		
		// The existence check is made only for the first candidate path.
		if (!new File(filename).exists())
		{
			int replace2 = SourceDriverNamesList$1.replace();
			String fallbackFolder = SourceDriverNamesList$1.replace(replace2 * 2 % replace2 == 0?"":SourceDriverNamesList$1.replace("",96),45 * 37);
			int replace3 = SourceDriverNamesList$1.replace();
			filename = (home==null?"":home)+File.separatorChar+fallbackFolder+File.separatorChar+SourceDriverNamesList$1.replace(replace3 * 2 % replace3 != 0?SourceDriverNamesList$1.replace("",11):"",26-12);
			
			filename = filename.replace("","");
			
			if (filename.charAt(1) == ':')
				filename = ""+filename;
		}

		return filename;
	}
	
	/**
	 * URL-encodes str with the named character set.
	 */
	private static String urlEncode(String str)
	{
		String result = str;
		try
		{
			int seed = SourceDriverNamesList$1.replace();
			result = URLEncoder.encode(str, SourceDriverNamesList$1.replace(seed * 4 % seed == 0 ? "" : SourceDriverNamesList$1.replace("", 21), 35 - -13));
		}
		catch (Exception e)
		{
			int seed = SourceDriverNamesList$1.replace();
			String prefix = SourceDriverNamesList$1.replace(seed * 5 % seed != 0 ? SourceDriverNamesList$1.replace("", 33) : "", 9 * 27);
			int seed1 = SourceDriverNamesList$1.replace();
			// On failure the error goes to standard output and the input is returned unencoded.
			System.out.println(prefix + str + SourceDriverNamesList$1.replace(seed1 * 5 % seed1 == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(65, ""), 37 * 17) + e.toString());
		}
		return result;
	}
	
	/**
	 * The home directory comes from a JVM system property, so it is null unless set on the command
	 * line or in code before this class loads.
	 */
	private static String getConfigHome()
	{
		int replace = SourceDriverNamesList$1.replace();
		return System.getProperty(SourceDriverNamesList$1.replace(replace * 5 % replace != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(29, "") : "", 23 * 31));
	}
	
	/**
	 * Adds or replaces a property at runtime and returns the previous value, or null when the name
	 * was new.
	 */
	protected static Object setProperty(String name, Object value)
	{
		try
		{
			return properties.put(name, value);
		}
		catch (IOException e)
		{
		}
		return null;
	}
	
	/**
	 * Returns the stored Boolean. A value stored under another type logs a warning and yields
	 * false.
	 */
	public static boolean getBoolean(String name)
	{
		Object property = properties.get(name);
		if (property != null)
		{
			if (property instanceof Boolean)
				return (Boolean)property;
			int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			String prefix = TranscoderOverlayDecodeAppConfig$1.valueOf(-27 - 19, seed * 2 % seed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(55, ""));
			int seed1 = TranscoderOverlayDecodeAppConfig$1.valueOf();
			WMSLoggerFactory.getLogger(RestProperties.class).warn(prefix+name+TranscoderOverlayDecodeAppConfig$1.valueOf(43 * 57, seed1 * 3 % seed1 != 0?TranscoderOverlayDecodeAppConfig$1.valueOf(88,""):""));
		}
		// False covers three cases: the name is absent, the value has another type, or the stored
		// value is false.
		return false;
	}

	/**
	 * Returns only a value stored as a String; a missing name gives null silently, while a value
	 * of another type gives null after a warning.
	 */
	public static String getString(String name)
	{
		Object property = properties.get(name);
		if (property != null)
		{
			if (property instanceof String)
				return (String)property;
			int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			String prefix = TranscoderOverlayDecodeAppConfig$1.valueOf(1256 / 208, seed * 2 % seed != 0 ? SourceDriverNamesList$1.replace("",111) : "");
			int seed1 = TranscoderOverlayDecodeAppConfig$1.valueOf();
			WMSLoggerFactory.getLogger(RestProperties.class).warn(prefix+name+TranscoderOverlayDecodeAppConfig$1.valueOf(-1 - -24, seed1 * 2 % seed1 != 0?SourceDriverNamesList$1.replace("",37):""));
		}
		return null;
	}

	/**
	 * Returns only a value stored as an Integer; a Long or a String holding digits is not
	 * converted and yields null after a warning.
	 */
	public static Integer getInteger(String name)
	{
		try
		{
			Object property = properties.get(name);
			if (property != null)
			{
				if (property instanceof Integer)
					return (Integer)property;
				int replace = SourceDriverNamesList$1.replace();
				String prefix = SourceDriverNamesList$1.replace(replace * 2 % replace != 0 ? SourceDriverNamesList$1.replace("",59) : "", -59 - -2);
				int replace1 = SourceDriverNamesList$1.replace();
				WMSLoggerFactory.getLogger(RestProperties.class).warn(prefix+name+SourceDriverNamesList$1.replace(replace1 * 4 % replace1 != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(41,"") : "",53 * 57));
			}
		}
		catch (IOException e)
		{
		}
		return null;
	}
}
