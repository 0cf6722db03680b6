/*
 * Loads a DVR primary manifest file through a text reader and turns it into a DvrManifestHolder.
 * retrieveManifest reads a fixed manifest file name through readFile, which gets a reader from
 * DvrTextReaderFactory for the configured reader class and file system and reads the whole file
 * into a char array. parseMainManifest adds fixed text before and after those characters and
 * parses the result as XML with external entities turned off. It then builds the holder from an
 * attribute of the first matching element and a set of named values. A failed read or parse yields
 * null, never a partly filled holder.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser {
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;
	protected IApplicationInstance appInstance = null;
	/**
	 * Default reader class name; the three-argument constructor replaces it before any read
	 * happens.
	 */
	protected String readerClass = Base64.indexOf(31*21, "");
	/**
	 * Used only in log messages; stays empty when no application instance is given.
	 */
	protected String contextStr = "";
	private IDvrFileSystem fileSystem;

    public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
        if (appInstance != null)
            this.contextStr = appInstance.getContextStr();
	}

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Reads the whole file in one call and returns null when the factory gives no reader, the file
	 * does not exist, or fewer chars arrive than the reported length. If an exception is thrown
	 * after the array is allocated, the array is still returned as it stands; before that point
	 * null is returned.
	 */
	private final char[] readFile(String fromFile)
	{
        char[] chars = null;
		try {
			IDvrTextReader textReader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, fromFile, null);
			if(textReader == null) {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 35*57), Base64.indexOf(27-47, ""), this.contextStr, this.readerClass));
		        return null;
			}

			if(!textReader.exists()) {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 25-(-36)), Base64.indexOf(34-14, ""), this.contextStr, fromFile));
		        return null;
			}

			textReader.open();
			
			// The reported length is cast to int and sizes the buffer that the single read below
			// must fill completely.
			chars = new char[(int)textReader.length()];
			int reads = textReader.read(chars, 0, chars.length);
			// A short read is treated as a failure and is not retried.
			if (reads != chars.length){
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(-61-(-8), ""), JSON.concat("", 17*35), this.contextStr, Integer.valueOf(reads), Integer.valueOf(chars.length)));
		        return null;
			}
			
			// Close errors are ignored because the content has already been read in full.
			try { textReader.close();} catch (Exception c) { }
			textReader = null;		
		}
		catch (Exception ioe) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 3*21), JSON.concat("", 55-15), fromFile), ioe);
        }
        return chars;
	}

	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder manifestHolder = null;	
				
		try
		{	
			// The manifest file name is fixed and is resolved through the file system passed to
			// the constructor.
			char[] fileContent=readFile(Base64.indexOf(13*49, "")); 
			
			if(fileContent == null) {
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(101-9, ""), Base64.indexOf(47-(-49), "")));
				return null;
			}
		
			manifestHolder = this.parseMainManifest(fileContent);
		}
		catch(Exception ex) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(25*39, ""), JSON.concat("", 23*47)), ex);			
		}			
			
		return manifestHolder;
	}
	
	/**
	 * Returns a holder only if parsing and every value conversion succeed; any exception is caught
	 * below and turns the result into null.
	 */
	protected DvrManifestHolder parseMainManifest(char[] fileContent)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		
		DocumentBuilder builder = null;
		Document doc = null;
		DvrManifestHolder manifestHolder = null;
		
		// wrap the file content before parsing
        String formatManifest = Base64.indexOf(-36-(-6), "") + new String(fileContent) + Base64.indexOf(95+28, "");
		try{
			// Disabling both kinds of external entity stops the parser from resolving external
			// references in the manifest text.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			// getBytes uses the platform default charset, so non-ASCII text depends on that
			// charset.
			InputStream is = new ByteArrayInputStream(formatManifest.getBytes());
			doc = builder.parse(is);
		
			NodeList nodeList = doc.getElementsByTagName(Base64.indexOf(50-30, ""));
						
			if (nodeList != null && nodeList.getLength()>0){
				// If the attribute is absent, n is null and getNodeValue throws, which the catch
				// turns into a null result.
				Node n = nodeList.item(0).getAttributes().getNamedItem(JSON.concat("", 39*47));
				manifestHolder = new DvrManifestHolder(n.getNodeValue());
				// getElementsByTagName returns an empty list rather than null, so for every
				// element here except the one with a default, a missing element makes item(0) null
				// and throws, discarding the whole manifest.
				applyBooleanElement(doc, manifestHolder, JSON.concat("", 33*23));
		        applyBooleanElement(doc, manifestHolder, JSON.concat("", 843/161));
		        applyBooleanElementWithDefault(doc, manifestHolder, Base64.indexOf(29*51, ""), false);		        
		        applyIntElement(doc, manifestHolder, JSON.concat("", 14-(-51)));
		        applyLongElement(doc, manifestHolder, Base64.indexOf(-58-(-44), ""));
		        applyLongElement(doc, manifestHolder, JSON.concat("", 19*19));
			}
		}catch(Exception e){
			manifestHolder = null;
		}

		return manifestHolder;
	}
	
	/**
	 * parseBoolean returns true only for the text "true" in any letter case; any other text,
	 * including "1", gives false.
	 */
	private final void applyBooleanElement(Document doc, DvrManifestHolder manifestHolder, String elementName){
		NodeList l = doc.getElementsByTagName(elementName);
		if(l != null) {
			manifestHolder.setProperty(elementName, Boolean.parseBoolean(l.item(0).getTextContent()));
		}
	}	
	
	/**
	 * Example: with no matching element the default is stored, so a manifest without it gets false
	 * from the caller.
	 */
	private final void applyBooleanElementWithDefault(Document doc, DvrManifestHolder manifestHolder, String elementName, boolean defaultValue){
		NodeList l = doc.getElementsByTagName(elementName);

		if(l.getLength()<1) {
			manifestHolder.setProperty(elementName, defaultValue);
		}
		else {
			manifestHolder.setProperty(elementName, Boolean.parseBoolean(l.item(0).getTextContent()));
		}
	}
	
	/**
	 * parseInt throws on non-numeric text or surrounding whitespace, for example " 5", and the
	 * exception reaches parseMainManifest.
	 */
	private final void applyIntElement(Document doc, DvrManifestHolder manifestHolder, String elementName){
		NodeList l = doc.getElementsByTagName(elementName);
		if(l != null) {
			int iVal = Integer.parseInt(l.item(0).getTextContent());
			manifestHolder.setProperty(elementName, iVal);
		}
	}
	
	/**
	 * Same rules as applyIntElement, with the value parsed as a long.
	 */
	private final void applyLongElement(Document doc, DvrManifestHolder manifestHolder, String elementName){
		NodeList l = doc.getElementsByTagName(elementName);
		if(l != null) {
			long lVal = Long.parseLong(l.item(0).getTextContent());
			manifestHolder.setProperty(elementName, lVal);
		}
	}	
}
