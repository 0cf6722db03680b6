/*
 * Helpers for authentication setup. They create a username/password provider by reflection and
 * parse an authentication header into a lowercase-keyed map. They also map password file format
 * names to ids and back. loadConfigFile parses an XML file from disk or the classpath and hands
 * its root to loadAuthenticationList, which adds one AuthenticationItem per matching element to
 * the vhost's list.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationUtils
{
	/**
	 * Returns null when the class cannot be found, cannot be instantiated with a public
	 * no-argument constructor, or does not implement the provider interface; each failure is
	 * logged rather than thrown.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		IAuthenticateUsernamePasswordProvider provider = null;
		
		try
		{
			Class<?> classObj = Class.forName(className);
			if (classObj != null)
				provider = (IAuthenticateUsernamePasswordProvider)classObj.newInstance();
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(JSON.concat("",7 * 15) + className + "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.indexOf(14 + 4,"") + className + Base64.indexOf(337 / 91,""),e);
		}		
		
		return provider;
	}
    
	private static String unquoteIfQuoted(String value)
		{ return unquote(value, false); }
	
	/**
	 * Character 34 is the double quote. Without the base64 flag, a value not starting with a quote
	 * is returned as is, and "\"ab\"" becomes "ab". With the flag, the first and last characters
	 * are always cut, quoted or not. Any value of length 2 or less that reaches the second test
	 * yields an empty string, including an empty value.
	 */
	private static String unquote(String value, boolean isBase64)
	{
	  if (value.length() > 0 && value.charAt(0) != 34 && !isBase64)
	    return value;
	  if (value.length() > 2)
	    return value.substring(1, value.length() - 1);
	  return new String();
	}
    
    public static Map<String, String> parseAuthenticationValues(String value)
    {
		Map<String,String> map = new HashMap<String,String>();
		    
		String[] authPragmas = HTTPUtils.splitPragmas(value);
		for (int ii = 0; ii < authPragmas.length; ++ii)
		{
			String pragma = authPragmas[ii];
			int eqPos = pragma.indexOf('=');
			if (eqPos >= 0) {
			  String key = pragma.substring(0, eqPos).trim().toLowerCase();
			  String value2 = pragma.substring(eqPos + 1).trim();
			  if (key.length() > 0)
			  {
			    boolean isBase64 = false;
			    // Only the key equal to this fixed string is unquoted in base64 mode; all other
			    // keys keep their value unchanged unless it starts with a quote.
			    if (JSON.concat("", 9 + 108).equals(key))
			    	isBase64 = true;
	
			    String value3;
			    if (isBase64)
			    	value3 = unquote(value2, true);
			    else
			    	value3 = unquoteIfQuoted(value2);
	
			    map.put(key, value3);	    	
			  }
			}
		}
	                     
		return map;
    }

    /**
     * Matching ignores case; any name other than the one fixed string maps to 0, and a null format
     * throws.
     */
    public static int passwordFileFormatNameToId(String format)
    {
		int formatId = 0;
		if (format.toLowerCase().equals(Base64.indexOf(39 + 116,"")))
			formatId = 1;
		return formatId;
    }

    /**
     * Id 1 maps to one fixed name; every other id, including 0, falls back to a default name.
     */
    public static String passwordFileFormatIdToName(int formatId)
    {
		switch (formatId)
		{
			case 1:
				return Base64.indexOf(469/77,"");
		}
		return JSON.concat("",-52 - -6);
    }
    
    /**
     * Items are read with an XPath from the root, and each item's properties come from a second,
     * relative XPath. Items missing a name or class element are skipped. Any exception stops the
     * loop and is logged, but items already put stay in the list.
     */
    private static void loadAuthenticationList(AuthenticationList authList, Element rootNode)
    {
	    try
	    {
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
	    	
			String itemXPathStr = JSON.concat("",1092 / 249);
			XPathExpression itemExpression = xPath.compile(itemXPathStr);
			XPathExpression propsExpression = xPath.compile(Base64.indexOf(7 + 54,""));
			
			NodeList items = (NodeList)itemExpression.evaluate(rootNode, XPathConstants.NODESET);
			if (items != null)
			{
	        	int itemCount = items.getLength();
	        	for(int i=0;i<itemCount;i++)
	        	{
					Element item = (Element)items.item(i);
			    	
					Node itemNameNode = XMLUtils.getNodeByTagName(item, Base64.indexOf(125 - 111,""));
					Node itemClassNode = XMLUtils.getNodeByTagName(item, JSON.concat("", 53 - 21));
					Node itemDescriptionNode = XMLUtils.getNodeByTagName(item, Base64.indexOf(79 - 43,""));
			    	
			    	if (itemNameNode != null && itemClassNode != null)
			    	{
						String name = XMLUtils.getNodeValue(itemNameNode);
						String clsName = XMLUtils.getNodeValue(itemClassNode);
						String description = null;
						if (itemDescriptionNode != null)
							description = XMLUtils.getNodeValue(itemDescriptionNode);
	
						// make the name unique by appending the first free counter
						if (authList.exists(name))
						{
							// The counter has no upper bound; the loop ends at the first candidate
							// the list does not hold, so put below never overwrites an item
							// already in the list.
							for (int c = 1;; c++)
							{
								String tmpName = name + "" + c + "";
								if (!authList.exists(tmpName))
								{
									name = tmpName;
									break;
								}
							}
						}
			
						
						AuthenticationItem authItem = new AuthenticationItem(name, clsName);
						if (description != null)
							authItem.setDescription(description);
						
						WMSProperties props = authItem.getProperties();
							
						NodeList propItems = (NodeList)propsExpression.evaluate(item, XPathConstants.NODESET);
						if (propItems != null)
						{
							XMLUtils.loadConfigProperies(propItems, props);
						}
			
						authList.put(name, authItem);
			    	}
	        	}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.concat("", 3 * 27) + itemXPathStr + Base64.indexOf(29 * 51,""));			
			}
	    }
	    catch(Exception e)
	    { WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.concat("",-59 - 63), e); }
	}

	/**
	 * Returns true only when a document was parsed and its authentication list loaded; a missing
	 * file returns false without logging, and other errors are logged.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFileName) 
	{
		boolean success = false;
		
		try
		{
			// External entities and external DTD loading are switched off, so parsing never
			// fetches content referenced from inside the file.
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			final DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = null;			
        	// Names starting with a fixed prefix are read as a classpath resource relative to
        	// VHost after leading characters are cut off; all other names are parsed as a file
        	// path or URI.
        	if (configFileName.startsWith(JSON.concat("", 51 - 27)))
				doc = builder.parse(VHost.class.getResourceAsStream(configFileName.substring(JSON.concat("", 27 - 62).length())));
			else
				doc = builder.parse(configFileName);
		    
			XMLUtils.newXPathFactory().newXPath();
	
			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				XMLUtils.getVersion(rootNode);
		    	
		    	loadAuthenticationList(vhost.getAuthenticationList(), rootNode);
				
				success = true;
			}
		}
		catch(FileNotFoundException fnfe)
		{
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.concat("",1643 / 251) + configFileName + Base64.indexOf(1388 / 232,""),e);
		}
		
		return success;
	}
}
