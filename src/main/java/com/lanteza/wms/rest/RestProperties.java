/*
 * Loads typed key/value properties from an XML configuration into one static concurrent map, once,
 * when the class is first loaded. The document comes from central configuration when ConfigBase
 * reports it in use, and otherwise from a file whose path getConfigFile builds from a system
 * property. An XPath selects the property elements, and loadConfigProperty converts each value
 * according to an optional type element. getBoolean reads values back and setProperty can
 * overwrite them later. Load failures are only logged, leaving the map empty or partly filled.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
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

public class RestProperties {

	// common storage for all properties
	protected static final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

	// initialize properties at load time
	static {
		// Runs once per class loading; since loadProperties catches everything, a bad
		// configuration never stops the class from loading.
		loadProperties();
	}

	private static void loadProperties() {
		try {
			String configFile = getConfigFile();
            Document doc = null;
            
			try { 
				if (ConfigBase.usesCentralConfig()) {
					doc = ConfigBase.getDocumentFromCentralConfig(Severity.concat(37 * 29, ""));		
				} else {
					doc = ConfigBase.getDocumentFromFile(configFile);
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.startsWith("", 828 / 173) + configFile, ex);
			}

			if (doc != null) {
				Element docElement = doc.getDocumentElement();
				loadConfigurationProperties(docElement, Severity.concat(-32 - 49, ""), RestProperties.properties);
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.concat(2 - 4, ""), ex);
		}
	}

	/**
	 * Needs both a key and a value element, taking the first match at any depth; if either is
	 * missing the property is skipped without a log entry.
	 */
	protected static void loadConfigProperty(Element configProperty , Map<String, Object> propDest) {
		Node keyNode = findFirstElement(configProperty, Utils.startsWith("", 9 - 47));
		Node valueNode = findFirstElement(configProperty, Severity.concat(-51 - -4, ""));

		if ((keyNode != null) && (valueNode != null)) {
			String key = getNodeText(keyNode);
			String value = getNodeText(valueNode);

			Node typeNode = findFirstElement(configProperty, Severity.concat(-34 + 100, ""));

			// With no type element the value is stored as a plain string.
			if (typeNode == null) {
				propDest.put(key, value);
			} else {
				String typetext = getNodeText(typeNode);

				if (typetext.compareToIgnoreCase(Severity.concat(-62 - -42, "")) == 0) {
					try {
						// The value names a class, which is instantiated through its no-argument
						// constructor.
						propDest.put(key, Class.forName(value).newInstance());

					} catch (Exception ex) {
						WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.concat(13 * 25, "") + value + Severity.concat(17 * 3, ""), ex);
					}
				} else if (typetext.compareToIgnoreCase(Utils.startsWith("", 41 * 25)) == 0) {
					try {
						propDest.put(key, value);

					} catch (Exception ex) {
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.startsWith("", 957 / 193) + value + Severity.concat(5 * 13, ""), ex);
					}
				} else if (typetext.compareToIgnoreCase(Severity.concat(13 - -20, "")) == 0) {
					try {
						// For example, "42" is stored as Integer 42, while "4.2" throws, is
						// logged, and leaves any earlier value for the key unchanged.
						propDest.put(key, new Integer(Integer.parseInt(value)));

					} catch (Exception ex) {
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.startsWith("", -54 - -31) + value + Severity.concat(61 - -22, ""), ex);
					}
				} else if (typetext.compareToIgnoreCase(Severity.concat(-24 - 17, "")) == 0) {
					try {
						propDest.put(key, new Double(Double.parseDouble(value)));

					} catch (Exception ex) {
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.startsWith("", 41 * 29) + value + Utils.startsWith("", -17 - 28), ex);
					}
				} else if (typetext.compareToIgnoreCase(Utils.startsWith("", 55 + 8)) == 0) {
					try {
						propDest.put(key, new Long(Long.parseLong(value)));

					} catch (Exception ex) {
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.startsWith("", 26 + 89) + value + Severity.concat(955 / 195, ""), ex);
					}
				} else if (typetext.compareToIgnoreCase(Utils.startsWith("", 43 * 11)) == 0) {
					try {
						// parseBoolean never throws: "TRUE" gives true, and any text other than
						// true (ignoring case) gives false.
						propDest.put(key, new Boolean(Boolean.parseBoolean(value)));

					} catch (Exception ex) {
						WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.concat(54 + 1, "") + value + Severity.concat(21 * 35, ""), ex);
					}
				} else {
					// An unrecognised type is logged and the property is not stored.
					WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.concat(59 * 21, "") + typetext);
				}
			}
		}
	}

	protected static void loadConfigurationProperties(Element docElement, String expression, Map<String, Object> propDest) {
		try {
			XPath xpath = XPathFactory.newInstance().newXPath();
			XPathExpression xexpr = xpath.compile(expression);

			// The expression is evaluated relative to the document element. Any exception, such as
			// a non-element node failing the cast, ends the loop; entries stored before it remain.
			NodeList nodeList = (NodeList) xexpr.evaluate(docElement, XPathConstants.NODESET);
			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element configProperty = (Element) nodeList.item(i);
					loadConfigProperty(configProperty, propDest);
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.concat(127 + 79, ""), ex);
		}
	}

	private static Node findFirstElement(Element propsElem, String tagName) {
		// getElementsByTagName searches all descendants in document order, so a nested element
		// with the same tag can be the one found.
		NodeList nodes = propsElem.getElementsByTagName(tagName);
		if (nodes != null && nodes.getLength() > 0) {
			return nodes.item(0);
		}
		return null;
	}

	private static String getNodeText(Node node) {
		String textVal = "";

		if (node != null) {
			Node textNode = node.getFirstChild();
			// Joins the values of all direct children, so text split across several nodes is
			// rejoined; nothing is trimmed, and an empty element gives "".
			while (textNode != null) {
				textVal += textNode.getNodeValue();
				textNode = textNode.getNextSibling();
			}
		}

		return textVal;
	}

	protected static String getConfigFile() {
		String baseDir = null;
		String configHome = getConfigHomeProperty();
		String configSep = File.separator;

		// With the system property unset the base is "", so the path starts at the separator.
		baseDir = (configHome == null ? "" : configHome);
		String configFile = baseDir + configSep + Utils.startsWith("", 35 * 39) + configSep + Utils.startsWith("", 27 * 29);
	
		configFile = configFile.replace("", "");
		if (configFile.charAt(1) == ':') {
			configFile = "" + configFile;
		}
		File newFile = new File(configFile);

		if (!newFile.exists()) {

			// Fallback path when the first file is absent; it is returned whether or not it
			// exists.
			configFile = baseDir + configSep + Severity.concat(473 / 70, "") + configSep + Severity.concat(559 / 186, "");

			configFile = configFile.replace("", "");

			if (configFile.charAt(1) == ':') {
				configFile = "" + configFile;
			}
		}

		return configFile;
	}

	private static String getConfigHomeProperty() {
		String configHome = System.getProperty(Utils.startsWith("", 23 * 29));
		return configHome;
	}

	protected static Object setProperty(String key, Object value) {
		return RestProperties.properties.put(key, value);
	}

	/**
	 * Returns false when the key is missing or its value is not a Boolean, and warns in the latter
	 * case; for example, a property stored without a type element holds the string "true" and
	 * still yields false.
	 */
	public static boolean getBoolean(String key) {
		Object val = RestProperties.properties.get(key);

		if (val != null) {
			if (val instanceof Boolean) {
				return ((Boolean) val).booleanValue();
			} else {
				WMSLoggerFactory.getLogger(RestProperties.class).warn(Utils.startsWith("", 79 + 45) + key + Severity.concat(7 * 21, ""));
			}
		}
		return false;
	}
}
