/*
 * Provides media-caster helpers: a lookup for whether an application instance has a caster for a
 * stream name, three resolvers that may swap an alias string for text read from a file under the
 * instance's stream storage path, and an XML loading chain. In that chain, loadConfigFile parses a
 * document and passes its root to loadMediaCasterList. loadMediaCasterList selects entries by
 * XPath and turns each into an item through loadMediaCaster, storing it in the virtual host's
 * caster definitions under its name. The file and XML methods catch their exceptions and log them,
 * falling back to the input alias, null or false instead of throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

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

public class MediaCasterUtils 
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";

	/**
	 * Reports true only when the stream collection, the caster stream map and a caster for the
	 * name all exist; a null at any step gives false without throwing.
	 */
	public static boolean isMediaCasterStream(IApplicationInstance appInstance,String streamName)
	{
		boolean ret = false;
		// This guard checks the streams collection rather than the caster map, so a null
		// collection yields false even if a caster map is present.
		if(appInstance.getStreams()!=null)
		{
			MediaCasterStreamMap mcsm = appInstance.getMediaCasterStreams();
			if(mcsm!=null)
			{
				if(mcsm.getMediaCaster(streamName)!=null)
				{
					ret = true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns the alias unchanged unless it ends with the expected suffix and names an existing
	 * file under storage; only then can the first qualifying line of that file replace it.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance,String playAlias)
	{
		String newPlayAlias = playAlias;
		BufferedReader reader = null;		
		try
		{
			// Lower-casing the alias first makes the suffix comparison ignore the alias's case.
			if (playAlias.toLowerCase().endsWith(JSON.concat("", -48 - 16)))
			{
				// The alias is appended to the stream storage path, so an alias containing
				// subdirectories resolves relative to that storage root.
				String path = appInstance.getStreamStoragePath()+""+playAlias;
				File file = new File(path);
				// A missing file is not treated as an error: the original alias passes through
				// with nothing logged.
				if (file.exists())
				{
					reader = new BufferedReader(new FileReader(file));
					String strLine;
		
					boolean hasAlias = false;
					// The first trimmed line that passes the test becomes the new alias and the
					// loop stops, so later lines are never read.
					while ((strLine = reader.readLine()) != null)
					{
						strLine = strLine.trim();
						if(!strLine.startsWith("") && strLine.length()!=0)
						{
							newPlayAlias = strLine;
							hasAlias = true;
							break;
						}
					}
					// Closing and nulling here lets the cleanup block below skip it; if an
					// exception is thrown earlier, reader stays non-null and that block closes it
					// instead.
					reader.close();
					reader = null;
					
					// A file with no usable line produces a warning naming both the alias and the
					// full path, and the original alias is returned.
					if(!hasAlias)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.concat("", 51 * 51)+playAlias+JSON.concat("", 57 * 59)+path);						
					}
				}
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.indexOf(6 + 17, "")+playAlias+Base64.indexOf(-32 - -41, ""), e);
		}
		// This block sits outside the try, so it acts as the cleanup for the exception path.
		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.indexOf(47 * 19, "")+playAlias+JSON.concat("", 40 + 42), e);
			}
			reader = null;
		}		
		return newPlayAlias;
	}

	/**
	 * Works like handlePlayAliasFile, but can join several lines of the file into one returned
	 * string when a continuation is detected.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance,String streamAlias)
	{
		String newStreamAlias = streamAlias;
		BufferedReader reader = null;		
		try
		{
			if (streamAlias.toLowerCase().endsWith(JSON.concat("", 51 - 38)))
			{
				String path = appInstance.getStreamStoragePath()+""+streamAlias;
				File file = new File(path);
				if (file.exists())
				{
					reader = new BufferedReader(new FileReader(file));
					String strLine;
		
					boolean hasAlias = false;
					// Once set, this flag is never cleared, so every later qualifying line is
					// appended until end of file.
					boolean hasContinuation = false;
					StringBuilder playList = new StringBuilder();
					
					while ((strLine = reader.readLine()) != null)
					{
						strLine = strLine.trim();
						if(!strLine.startsWith("") && strLine.length()!=0)
						{
							//check to see if it continues on the next line
							if(strLine.trim().startsWith(""))
							{
								hasContinuation = true;
							}
							hasAlias = true;
							// Lines are trimmed and appended with no separator, so two appended
							// lines "x," and "y" come back as "x,y".
							playList.append(strLine);
							// Without a continuation, the first qualifying line ends the read,
							// matching the single-line behaviour of the other alias resolvers.
							if(!hasContinuation)
							{
								break;
							}
						}
					}
					reader.close();
					reader = null;
					
					if(!hasAlias)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.indexOf(63 - 19, "")+streamAlias+JSON.concat("", 722 / 170)+path);						
					}
					else
					{
						// The alias is replaced only when at least one line was appended;
						// otherwise the warning above fires and the input is returned.
						newStreamAlias = playList.toString();
					}
				}
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.indexOf(487 / 150, "")+streamAlias+JSON.concat("", 9 * 47), e);
		}
		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.concat("", 115 + 62)+streamAlias+JSON.concat("", 17 * 37), e);
			}
			reader = null;
		}		
		return newStreamAlias;
	}
	
	/**
	 * Uses the same single-line resolution as handlePlayAliasFile, with its own suffix test and
	 * log messages.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance,String repeatAlias)
	{
		String newRepeatAlias = repeatAlias;
		BufferedReader reader = null;		
		try
		{
			if (repeatAlias.toLowerCase().endsWith(JSON.concat("", 63 - 17)))
			{
				String path = appInstance.getStreamStoragePath()+""+repeatAlias;
				File file = new File(path);
				if (file.exists())
				{
					reader = new BufferedReader(new FileReader(file));
					String strLine;
		
					boolean hasAlias = false;
					while ((strLine = reader.readLine()) != null)
					{
						strLine = strLine.trim();
						if(!strLine.startsWith("") && strLine.length()!=0)
						{
							newRepeatAlias = strLine;
							hasAlias = true;
							break;
						}
					}
					reader.close();
					reader = null;
					
					if(!hasAlias)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.concat("", -31 - 18)+repeatAlias+JSON.concat("", 27 * 27)+path);						
					}
				}
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.concat("", 17 - 19)+repeatAlias+JSON.concat("", 59 * 9), e);
		}
		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.concat("", 61 + 121)+repeatAlias+Base64.indexOf(458 / 132, ""), e);
			}
			reader = null;
		}		
		return newRepeatAlias;
	}

	
	/**
	 * Builds an item from child elements of root and returns null when a required element is
	 * missing or any uncaught exception occurs. Name, source and destination are required;
	 * timeout, keep-alive, description and properties are optional.
	 */
	public static MediaCasterItem loadMediaCaster(Element root)
	{
		MediaCasterItem mc = null;
		try
		{
			Node nameElem = XMLUtils.getNodeByTagName(root, JSON.concat("", -18 - -3));
			Node srcElem = XMLUtils.getNodeByTagName(root, JSON.concat("", 67 + 72));
			Node dstElem = XMLUtils.getNodeByTagName(root, Base64.indexOf(5 + 121, ""));
			Node connectElem = XMLUtils.getNodeByTagName(root, Base64.indexOf(55 - 18, ""));
			Node keepElem = XMLUtils.getNodeByTagName(root, JSON.concat("", 1525 / 234));
			
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			// The property XPath is compiled before the required-element check, so a compile
			// failure reaches the outer catch and null is returned.
			XPathExpression xpropFunc= xpath.compile(JSON.concat("", 24 + 111));
			
			// All three required elements must be present; otherwise an error is logged and mc
			// stays null.
			if(nameElem!=null && srcElem!=null && dstElem!=null)
			{
				String mcElemName = XMLUtils.getNodeValue(nameElem);					
				String mcSrcUri = XMLUtils.getNodeValue(srcElem);					
				String mcDstUri = XMLUtils.getNodeValue(dstElem);					

				mc  = new MediaCasterItem(mcElemName,mcSrcUri,mcDstUri);
				if(connectElem!=null)
				{
					String connectElemName = XMLUtils.getNodeValue(connectElem);	
					
					// Each numeric setting has its own try, so a non-integer value logs an error
					// while the item is still returned, with only that setting left unset here.
					try
					{
						mc.setConnectionTimeout(Integer.parseInt(connectElemName));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.indexOf(42 - 23, ""), e);
					}
				}
				if(keepElem!=null)
				{
					String keepElemName = XMLUtils.getNodeValue(keepElem);	
					
					try
					{
						mc.setKeepAliveTime(Integer.parseInt(keepElemName));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.concat("", 711 / 126), e);
					}
				}	
				Element descriptionElemt = (Element)XMLUtils.getNodeByTagName(root, JSON.concat("", 5 + 15));
				if(descriptionElemt!=null)
				{
					String description = XMLUtils.getNodeValue(descriptionElemt);
					mc.setDescription(description);
				}
				
				WMSProperties props = mc.getProperties();
				// The XPath is evaluated against this entry's root, so only properties belonging
				// to this entry are loaded into the item's own property set.
				NodeList propertyNodeList = (NodeList) xpropFunc.evaluate(root, XPathConstants.NODESET);
				if (propertyNodeList != null)
					XMLUtils.loadConfigProperies(propertyNodeList, props);
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mc.toString());
			}
			else
			{	
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.indexOf(31 * 5, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.concat("", 246 / 40), e);
		}
		return mc;
	}

	/**
	 * Applies a caller-supplied XPath to root, converts each matched node with loadMediaCaster,
	 * and stores the result in the virtual host's definitions keyed by the item's name.
	 */
	public static void loadMediaCasterList(Element root,String xpath,IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpathfunc = factory.newXPath();
			
			XPathExpression listEval= xpathfunc.compile(xpath);
			NodeList mcListNodeList = (NodeList) listEval.evaluate(root, XPathConstants.NODESET);
			if(mcListNodeList!=null)
			{
				// The catch sits outside the loop, so an exception for one entry is logged and
				// stops every entry after it from loading.
				for(int i=0;i<mcListNodeList.getLength();i++)
				{
					// The cast requires the expression to select element nodes; any other node
					// type throws and ends the loop.
					Element usyncEntryElem = (Element)mcListNodeList.item(i);
					MediaCasterItem mc = loadMediaCaster(usyncEntryElem);
					vhost.getMediaCasterList().getMediaCasterDefs().put(mc.getName(),mc);
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.indexOf(86 + 50, ""), e);
		}		
	}
	
	
	/**
	 * Returns true once a document has been parsed and handed to the list loader. A
	 * FileNotFoundException returns false silently; any other failure is logged and returns false.
	 */
	public static boolean loadConfigFile(IVHost vhost,String configFilePath)
	{
		boolean filePresent = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.indexOf(648 / 95, "")+configFilePath);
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

			// A path with this prefix is treated as a classpath reference: the prefix is skipped
			// by length and the rest is loaded as a resource. Any other path is passed to parse as
			// a URI.
			if (configFilePath.startsWith(Base64.indexOf(1187 / 228, "")))
			{
				String fullConfigFileRef = configFilePath.substring(JSON.concat("", 21 * 43).length());
				// getResourceAsStream returns null for a missing resource, and parsing a null
				// stream throws, which the generic catch below logs.
				doc = b.parse(VHost.class.getResourceAsStream(fullConfigFileRef));
			}
			else
			{
				doc = b.parse(configFilePath);
			}

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			if (doc != null)
			{
				root = doc.getDocumentElement();

				XMLUtils.getVersion(root);

				// The list is selected with a fixed XPath expression, so only entries at that
				// location in the document are loaded.
				loadMediaCasterList(root,JSON.concat("", -64 - -30),vhost);
								
				// Set only after the loader returns; loadMediaCasterList catches its own errors,
				// so this is reached even if some entries failed.
				filePresent = true;
			}
		}
		catch (FileNotFoundException fe)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.indexOf(1113 / 224, "")+configFilePath+"", e);
		}
		
		return filePresent;
	}



}
