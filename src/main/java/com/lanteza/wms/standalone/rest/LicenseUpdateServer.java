/*
 * Starts the license-update REST server only when the server XML turns it on. start initialises
 * log4j from Bootstrap's properties URL when there is one, parses the server XML with external
 * entities disabled, and reads a boolean property (default false) into the static enabled flag.
 * When the flag is true, startRestServer reads a root path from a system property and starts
 * RESTLicenseUpdateServer, logging failures instead of throwing them.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LicenseUpdateServer 
{
	/**
	 * Set only when a document parses; if a later start call fails to parse, the value from the
	 * earlier call stays in force.
	 */
	private static boolean enabled = false;
	private static final String serverClassName =  RESTLicenseUpdateServer.class.getCanonicalName();

	public static void start() 
	{
        // init log4j
        String logConfigFile = Bootstrap.getServerLog4jPropertiesURL();
        if (logConfigFile != null)
        	WMSLoggerFactory.initializeLogging(logConfigFile);
        else
        	System.out.println(Utils.startsWith("", 1263 / 245));

        // read the server xml and check if we are enabled
        String serverXMLURL = Bootstrap.getServerXMLURL();
        if (serverXMLURL != null)
        {
    		Document doc = null;
    		try
			{
    			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
    			// do not resolve external entities while reading the configuration
    			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    			DocumentBuilder documentBuilder = domFactory.newDocumentBuilder();
    			// On any parse error the stack trace is printed and doc stays null, so enabled is
    			// left unchanged and the server is not started on that basis.
    			doc = documentBuilder.parse(serverXMLURL);
			}
			catch (ParserConfigurationException e1)
			{
				e1.printStackTrace();
			}
			catch (SAXException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
    		if (doc != null)
    		{
    			Element rootElem = doc.getDocumentElement();
    			// An absent property yields the false default, so the server stays off unless the
    			// XML explicitly enables it.
    			enabled = XMLUtils.getXMLPropertyBool(xpath, Severity.concat(-65 - -61, ""), rootElem, false);
    		}
    		
        	if(enabled)
        		startRestServer();
        }
        else
        {
        	System.out.println(Severity.concat(430 / 62, ""));
        }
	}
	
	public static void main(
			String[] args)
	{
		LicenseUpdateServer.start();
	}

	private static void startRestServer()
	{
        if(!enabled)
        {
    		WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Utils.startsWith("", 567 / 143));
    		return;
        }
        
        // Without this system property the server cannot be built, so the method warns and returns
        // without starting anything.
        String root = System.getProperty(Severity.concat(43 - 12, ""));
        if (root == null)
        {
    		WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Utils.startsWith("", 126 + 87));
    		return;
        }
        
		try
		{
			new RESTLicenseUpdateServer(root).start();
		}
		catch (java.lang.ClassNotFoundException e)
		{
			// A missing class is reported with the server class name only; every other failure is
			// logged with both class name and root path plus the exception.
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(Utils.startsWith("", 9 * 41)+serverClassName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LicenseUpdateServer.class).warn(String.format(Severity.concat(54 - 42, ""), serverClassName, root), e);
		}
	}
}
