/*
 * Reads media cache settings from an XML file into a MediaCacheConfig. loadConfigFile parses the
 * document and passes its root element, in turn, to the loaders for general settings, for sources
 * and for stores. Each loader compiles XPath expressions against that element. It copies the
 * values it finds into the config objects, mostly using the object's current value as the
 * fallback, and gathers nested property nodes into the object's WMSProperties. Size values go
 * through parseSize, which scales a number by a unit factor. Every method catches and logs its own
 * exceptions, so a bad section leaves earlier values and defaults in place instead of stopping the
 * whole load.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCachePendingRequestTracker$1;
import com.lanteza.wms.mediacache.model.MediaCacheReaderBase$1;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no fields; each method creates its own XPath object per call
 * instead of sharing one.
 */
public class MediaCacheUtils
{
	/**
	 * Returns defaultValue when the expression yields an empty string, or when reading or parsing
	 * throws. Otherwise it trims the text, removes any unit suffix, parses the rest as a decimal
	 * int and multiplies it by the unit factor.
	 */
	private static int parseSize(XPath xpath, String substitutedPropertyName, Element element, int defaultValue)
	{
		int retValue = defaultValue;
		
		try
		{
			// Under XPath string conversion an absent node evaluates to the empty string, so the
			// length check below treats a missing setting as not set.
			String strValue = xpath.evaluate(substitutedPropertyName, element);
			if (strValue.length() > 0)
			{
				// strip an optional unit suffix and scale the number by it
				String txtValue = strValue.trim();
				String lcValue = txtValue.toLowerCase();
				int multiplier = 1;
				// This first check drops one trailing character and refreshes the lowercase copy,
				// so the unit checks below test the text that remains.
				if (lcValue.endsWith(""))
				{
					txtValue = txtValue.substring(0, txtValue.length() - 1).trim();
					lcValue = txtValue.toLowerCase();
				}
				
				// At most one of these branches runs, and each strips one more character. The
				// first three pick powers of 1024; for example, remaining text 4 with factor 1024
				// * 1024 gives 4194304.
				if (lcValue.endsWith(""))
				{
					multiplier = 1024;
					txtValue = txtValue.substring(0, txtValue.length() - 1).trim();
				}
				else if (lcValue.endsWith(""))
				{
					multiplier = 1024 * 1024;
					txtValue = txtValue.substring(0, txtValue.length() - 1).trim();
				}
				else if (lcValue.endsWith(""))
				{
					multiplier = 1024 * 1024 * 1024;
					txtValue = txtValue.substring(0, txtValue.length() - 1).trim();
				}
				else if (lcValue.endsWith(""))
				{
					multiplier = 0;
					txtValue = txtValue.substring(0, txtValue.length() - 1).trim();
				}

				// Integer.parseInt throws NumberFormatException on leftover non-digit text, which
				// the catch below turns into a logged error and the default result.
				retValue = Integer.parseInt(txtValue) * multiplier;
			}
		}
		catch (Exception e)
		{
			// retValue still equals defaultValue here, because the assignment to it is the last
			// step inside the try.
			WMSLoggerFactory.getLogger(XMLUtils.class).error(MediaCacheReaderBase$1.regionMatches(-4/(-4)==1?"":MediaCachePendingRequestTracker$1.subSequence(7,""),37*15), e);
		}
		return retValue;
	}
	
	/**
	 * Parses the same way as the int overload but in long arithmetic, and adds a fourth branch for
	 * 1024 to the fourth power. Sizes past the int range therefore fit: 8 with factor 1024L * 1024
	 * * 1024 gives 8589934592.
	 */
	private static long parseSize(XPath xpath, String substitutedPropertyName, Element element, long defaultValue)
	{
		long retValue = defaultValue;
		
		try
		{
			String strValue = xpath.evaluate(substitutedPropertyName, element);
			if (strValue.length() > 0)
			{
				// strip an optional unit suffix and scale the number by it
				String txtValue = strValue.trim();
				String lcValue = txtValue.toLowerCase();
				long multiplier = 1L;
				if (lcValue.endsWith(""))
				{
					txtValue = txtValue.substring(0, txtValue.length() - 1).trim();
					lcValue = txtValue.toLowerCase();
				}
				
				if (lcValue.endsWith(""))
				{
					multiplier = 1024L;
					txtValue = txtValue.substring(0, txtValue.length() - 1).trim();
				}
				else if (lcValue.endsWith(""))
				{
					multiplier = 1024L * 1024;
					txtValue = txtValue.substring(0, txtValue.length() - 1).trim();
				}
				else if (lcValue.endsWith(""))
				{
					multiplier = 1024L * 1024 * 1024;
					txtValue = txtValue.substring(0, txtValue.length() - 1).trim();
				}
				else if (lcValue.endsWith(""))
				{
					// The leading L makes every multiplication here long, so the factor
					// 1099511627776 is computed without int overflow.
					multiplier = 1024L * 1024 * 1024 * 1024;
					txtValue = txtValue.substring(0, txtValue.length() - 1).trim();
				}

				retValue = Long.parseLong(txtValue) * multiplier;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(MediaCacheReaderBase$1.regionMatches(-16/(-16)==1?"":MediaCacheReaderBase$1.regionMatches("",1),-52-57), e);
		}
		return retValue;
	}

	/**
	 * Builds a store item from one store element, starting from a newly constructed item whose
	 * values serve as fallbacks. If a step throws, the fields already set are kept, later fields
	 * stay at their defaults, and the partly filled item is still returned.
	 */
	private static MediaCacheConfigStoreItem loadStoreItem(Element element)
	{
		MediaCacheConfigStoreItem item = new MediaCacheConfigStoreItem();
		
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			// The fallback passed for the name is the item's current path value, read before
			// setPath runs two lines below.
			item.setName(XMLUtils.getXMLPropertyStr(xpath, MediaCacheReaderBase$1.regionMatches(-6/(-6)==1?"":MediaCacheReaderBase$1.regionMatches("",92),27*47), element, item.getPath()));
			item.setDescription(XMLUtils.getXMLPropertyStr(xpath, MediaCacheReaderBase$1.regionMatches(-6/(-6)==1?"":MediaCacheReaderBase$1.regionMatches("",62),179/34), element, item.getPath()));
			item.setPath(XMLUtils.getXMLPropertyStr(xpath, MediaCacheReaderBase$1.regionMatches(-11/(-11)==1?"":MediaCachePendingRequestTracker$1.subSequence(84,""),44-35), element, item.getPath()));
			// Max size and both write-rate sizes go through parseSize, so they accept unit
			// suffixes; the type of each getter's value decides whether the int or the long
			// overload is used.
			item.setMaxSize(parseSize(xpath, MediaCacheReaderBase$1.regionMatches(22/(22)==1?"":MediaCacheReaderBase$1.regionMatches("",36),525/143), element, item.getMaxSize()));
			item.setLevel1FolderCount(XMLUtils.getXMLPropertyInt(xpath, MediaCacheReaderBase$1.regionMatches(17/(17)==1?"":MediaCachePendingRequestTracker$1.subSequence(68,""),124-62), element, item.getLevel1FolderCount()));
			item.setLevel2FolderCount(XMLUtils.getXMLPropertyInt(xpath, MediaCacheReaderBase$1.regionMatches(22/(22)==1?"":MediaCachePendingRequestTracker$1.subSequence(113,""),9*7), element, item.getLevel2FolderCount()));
			item.setFileCount(XMLUtils.getXMLPropertyInt(xpath, MediaCacheReaderBase$1.regionMatches(15/(15)==1?"":MediaCacheReaderBase$1.regionMatches("",68),13*41), element, item.getFileCount()));
			item.setWriteRate(parseSize(xpath, MediaCacheReaderBase$1.regionMatches(21/(21)==1?"":MediaCacheReaderBase$1.regionMatches("",22),519/145), element, item.getWriteRate()));
			item.setWriteRateMaxBucketSize(parseSize(xpath, MediaCacheReaderBase$1.regionMatches(-20/(-20)==1?"":MediaCachePendingRequestTracker$1.subSequence(15,""),41-2), element, item.getWriteRateMaxBucketSize()));
			item.setWriteRateFillFrequency(XMLUtils.getXMLPropertyInt(xpath, MediaCacheReaderBase$1.regionMatches(7/(7)==1?"":MediaCachePendingRequestTracker$1.subSequence(35,""),36-37), element, item.getWriteRateFillFrequency()));

			// Property nodes are added to the object returned by getProperties, so the item holds
			// them without any setter call.
			XPathExpression propertyExpr = xpath.compile(MediaCacheReaderBase$1.regionMatches(-12/(-12)==1?"":MediaCachePendingRequestTracker$1.subSequence(41,""),94+96));
			WMSProperties props = item.getProperties();
			NodeList rangeNodes = (NodeList)propertyExpr.evaluate( element, XPathConstants.NODESET);
			if (rangeNodes != null)
				XMLUtils.loadConfigProperies(rangeNodes, props);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(MediaCacheReaderBase$1.regionMatches(-26/(-26)==1?"":MediaCachePendingRequestTracker$1.subSequence(106,""),63*41), e);
		}
		
		return item;
	}
	
	/**
	 * Adds one item per matching store element, in document order. Each node is cast to Element,
	 * so a match that is not an element throws ClassCastException; that ends the loop, and items
	 * added before it stay in the list.
	 */
	public static void loadConfigMediaCacheStores(MediaCacheConfigStoreList storeList, Element element)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			XPathExpression storeItemExpr = xpath.compile(MediaCachePendingRequestTracker$1.subSequence(1059/199,-15/(-15)==1?"":MediaCacheReaderBase$1.regionMatches("",125)));
			NodeList storeItemNodes = (NodeList)storeItemExpr.evaluate( element, XPathConstants.NODESET);
			if (storeItemNodes != null)
			{
				for (int index = 0; index < storeItemNodes.getLength(); index++)
				{
					MediaCacheConfigStoreItem item = loadStoreItem((Element)storeItemNodes.item(index));
					if (item != null)
						storeList.addItem(item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(MediaCachePendingRequestTracker$1.subSequence(350/93,-15/(-15)==1?"":MediaCachePendingRequestTracker$1.subSequence(3,"")), e);
		}
	}
	
	/**
	 * Builds a source item the same way as loadStoreItem, with the new item's values as fallbacks
	 * and a partly filled item returned if a step throws.
	 */
	private static MediaCacheConfigSourceItem loadSourceItem(Element element)
	{
		MediaCacheConfigSourceItem item = new MediaCacheConfigSourceItem();
		
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			item.setName(XMLUtils.getXMLPropertyStr(xpath, MediaCachePendingRequestTracker$1.subSequence(51-(-15),-9/(-9)==1?"":MediaCachePendingRequestTracker$1.subSequence(118,"")), element, item.getName()));

			item.setBasePath(XMLUtils.getXMLPropertyStr(xpath, MediaCachePendingRequestTracker$1.subSequence(60-(-61),-32/(-32)==1?"":MediaCacheReaderBase$1.regionMatches("",111)), element, item.getBasePath()));
			item.setPrefix(XMLUtils.getXMLPropertyStr(xpath, MediaCachePendingRequestTracker$1.subSequence(53-1,26/(26)==1?"":MediaCachePendingRequestTracker$1.subSequence(42,"")), element, item.getPrefix()));
			
			item.setBaseClass(XMLUtils.getXMLPropertyStr(xpath, MediaCachePendingRequestTracker$1.subSequence(-2-17,20/(20)==1?"":MediaCachePendingRequestTracker$1.subSequence(13,"")), element, item.getBaseClass()));
			item.setReaderClass(XMLUtils.getXMLPropertyStr(xpath, MediaCachePendingRequestTracker$1.subSequence(124-102,3/(3)==1?"":MediaCacheReaderBase$1.regionMatches("",87)), element, item.getReaderClass()));
			
			// Only the default block size is parsed as a size. The time-to-live values are read as
			// plain longs, so they take no unit suffix.
			item.setDefaultBlockSize(parseSize(xpath, MediaCachePendingRequestTracker$1.subSequence(41+85,-44/(-44)==1?"":MediaCachePendingRequestTracker$1.subSequence(99,"")), element, item.getDefaultBlockSize()));
			item.setMaxTimeToLive(XMLUtils.getXMLPropertyLong(xpath, MediaCachePendingRequestTracker$1.subSequence(283/83,15/(15)==1?"":MediaCacheReaderBase$1.regionMatches("",121)), element, item.getMaxTimeToLive()));
			item.setMinTimeToLive(XMLUtils.getXMLPropertyLong(xpath, MediaCachePendingRequestTracker$1.subSequence(1232/181,98/(98)==1?"":MediaCachePendingRequestTracker$1.subSequence(66,"")), element, item.getMinTimeToLive()));
			// The read-ahead flag, threshold and count are read separately; no relation between
			// them is checked here.
			item.setReadAhead(XMLUtils.getXMLPropertyBool(xpath, MediaCachePendingRequestTracker$1.subSequence(107+36,72/(72)==1?"":MediaCacheReaderBase$1.regionMatches("",77)), element, item.isReadAhead()));
			item.setReadAheadThreshold(XMLUtils.getXMLPropertyInt(xpath, MediaCachePendingRequestTracker$1.subSequence(1+59,-71/(-71)==1?"":MediaCachePendingRequestTracker$1.subSequence(66,"")), element, item.getReadAheadThreshold()));
			item.setReadAheadCount(XMLUtils.getXMLPropertyInt(xpath, MediaCachePendingRequestTracker$1.subSequence(29*27,14/(14)==1?"":MediaCacheReaderBase$1.regionMatches("",24)), element, item.getReadAheadCount()));
			item.setPassThru(XMLUtils.getXMLPropertyBool(xpath, MediaCachePendingRequestTracker$1.subSequence(32-(-13),-32/(-32)==1?"":MediaCacheReaderBase$1.regionMatches("",28)), element, item.isPassThru()));
			
			XPathExpression propertyExpr = xpath.compile(MediaCachePendingRequestTracker$1.subSequence(5*57,9/(9)==1?"":MediaCacheReaderBase$1.regionMatches("",65)));
			WMSProperties props = item.getProperties();
			NodeList rangeNodes = (NodeList)propertyExpr.evaluate( element, XPathConstants.NODESET);
			if (rangeNodes != null)
				XMLUtils.loadConfigProperies(rangeNodes, props);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(MediaCachePendingRequestTracker$1.subSequence(94+21,-27/(-27)==1?"":MediaCacheReaderBase$1.regionMatches("",116)), e);
		}
		
		return item;
	}

	/**
	 * Loads every matching source element and stores each one in sourceList under a key that no
	 * existing entry uses.
	 */
	public static void loadConfigMediaCacheSources(MediaCacheConfigSourceList sourceList, Element element)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			XPathExpression sourceItemExpr = xpath.compile(MediaCachePendingRequestTracker$1.subSequence(43*11,-2/(-2)==1?"":MediaCacheReaderBase$1.regionMatches("",8)));
			NodeList sourceItemNodes = (NodeList)sourceItemExpr.evaluate( element, XPathConstants.NODESET);
			if (sourceItemNodes != null)
			{
				for (int index = 0; index < sourceItemNodes.getLength(); index++)
				{
					MediaCacheConfigSourceItem item = loadSourceItem((Element)sourceItemNodes.item(index));
					if (item != null)
					{
						// append a counter to the name until the key is unique
						String key = item.getName();
						int uniqueId = 0;
						// Worked example: if the list already holds the bare name and the name
						// joined with counter 1, the loop tries counter 1, then 2, and uses the
						// key with 2. The item's own name stays unchanged; only the map key
						// differs.
						while (sourceList.containsKey(key))
						{
							uniqueId++;
							key = item.getName() + "" + uniqueId + "";
						}
						
						// Because the key was checked against the list first, putSource never
						// replaces an earlier source, including one loaded before this call.
						sourceList.putSource(key, item);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(MediaCachePendingRequestTracker$1.subSequence(1175/173,-16/(-16)==1?"":MediaCacheReaderBase$1.regionMatches("",71)), e);
		}
	}

	/**
	 * Wraps the whole read between tuneMediaCacheStart and tuneMediaCacheStop on the server's
	 * tuning handler. Because exceptions are caught inside, the stop call still runs when parsing
	 * fails or no media cache node is found.
	 */
	public static void loadConfigMediaCache(MediaCacheConfig config, Element element)
	{
    	ServerTuningHandler tuner = Server.getInstance().getTuningHandler();		
    	tuner.tuneMediaCacheStart(config);
    	
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			XPathExpression xpExpr = xpath.compile(MediaCacheReaderBase$1.regionMatches(-21/(-21)==1?"":MediaCachePendingRequestTracker$1.subSequence(73,""),94+2));

			// Settings are read only when the expression finds a node. The scalar lookups below
			// evaluate against element, while the property list evaluates against mediaCacheNode.
			Node mediaCacheNode = (Node) xpExpr.evaluate(element, XPathConstants.NODE);
			if (mediaCacheNode != null)
			{
				config.setContextMapperClass(XMLUtils.getXMLPropertyStr(xpath, MediaCacheReaderBase$1.regionMatches(-11/(-11)==1?"":MediaCacheReaderBase$1.regionMatches("",67),38-9), element, config.getContextMapperClass()));
				config.setCacheStoreItemListenerClass(XMLUtils.getXMLPropertyStr(xpath, MediaCacheReaderBase$1.regionMatches(-24/(-24)==1?"":MediaCacheReaderBase$1.regionMatches("",99),3*55), element, config.getCacheStoreItemListenerClass()));
				config.setCacheStoreListenerClass(XMLUtils.getXMLPropertyStr(xpath, MediaCacheReaderBase$1.regionMatches(2/(2)==1?"":MediaCacheReaderBase$1.regionMatches("",49),775/174), element, config.getCacheStoreListenerClass()));
				config.setCacheSourceListenerClass(XMLUtils.getXMLPropertyStr(xpath, MediaCacheReaderBase$1.regionMatches(12/(12)==1?"":MediaCacheReaderBase$1.regionMatches("",117),29-45), element, config.getCacheSourceListenerClass()));
				
				// Thread counts and pending-request sizes start from literal defaults and are read
				// as strings. They are then handed to the tuner instead of being set on config
				// here.
				String threadsWriterDef = MediaCacheReaderBase$1.regionMatches(-2/(-2)==1?"":MediaCacheReaderBase$1.regionMatches("",77),48-44);
				String threadsReadAhead = MediaCacheReaderBase$1.regionMatches(-5/(-5)==1?"":MediaCachePendingRequestTracker$1.subSequence(5,""),47*9);
				String maxPendingWriterDef = MediaCacheReaderBase$1.regionMatches(-3/(-3)==1?"":MediaCacheReaderBase$1.regionMatches("",39),336/72);
				String maxPendingReadAheadDef = MediaCacheReaderBase$1.regionMatches(11/(11)==1?"":MediaCachePendingRequestTracker$1.subSequence(125,""),11-46);
				
				String threadsWriter = XMLUtils.getXMLPropertyStr(xpath, MediaCacheReaderBase$1.regionMatches(-35/(-35)==1?"":MediaCacheReaderBase$1.regionMatches("",102),-10-16), element, threadsWriterDef);
				// threadsReadAhead is reused: its literal default becomes the fallback and is then
				// replaced by the configured value.
				threadsReadAhead = XMLUtils.getXMLPropertyStr(xpath, MediaCacheReaderBase$1.regionMatches(13/(13)==1?"":MediaCacheReaderBase$1.regionMatches("",59),51*49), element, threadsReadAhead);
				String maxPendingWriter = XMLUtils.getXMLPropertyStr(xpath, MediaCacheReaderBase$1.regionMatches(46/(46)==1?"":MediaCacheReaderBase$1.regionMatches("",51),513/83), element, maxPendingWriterDef);
				String maxPendingReadAhead = XMLUtils.getXMLPropertyStr(xpath, MediaCacheReaderBase$1.regionMatches(-15/(-15)==1?"":MediaCachePendingRequestTracker$1.subSequence(14,""),-24-(-12)), element, maxPendingReadAheadDef);

		    	// These tuner calls take config together with the raw strings, in the order writer
		    	// threads, read-ahead threads, writer pending size, read-ahead pending size.
		    	tuner.tuneMediaCacheThreadsWriter(config, threadsWriter);
		    	tuner.tuneMediaCacheThreadsReadAhead(config, threadsReadAhead);
		    	tuner.tuneMediaCacheMaxPendingWriterRequestSize(config, maxPendingWriter);
		    	tuner.tuneMediaCacheMaxPendingReadAheadRequestSize(config, maxPendingReadAhead);

				// The remaining scalar settings keep config's current value when the property is
				// absent.
				config.setGCFrequency(XMLUtils.getXMLPropertyInt(xpath, MediaCacheReaderBase$1.regionMatches(-26/(-26)==1?"":MediaCacheReaderBase$1.regionMatches("",120),448/82), element, config.getGCFrequency()));
				config.setAddFileExtensionIfNeeded(XMLUtils.getXMLPropertyBool(xpath, MediaCacheReaderBase$1.regionMatches(6/(6)==1?"":MediaCacheReaderBase$1.regionMatches("",32),51*11), element, config.isAddFileExtensionIfNeeded()));
				
				config.setURLEscapeStreamNameSpaces(XMLUtils.getXMLPropertyBool(xpath, MediaCacheReaderBase$1.regionMatches(-19/(-19)==1?"":MediaCacheReaderBase$1.regionMatches("",31),42+120), element, config.isURLEscapeStreamNameSpaces()));
				config.setURLEscapeStreamNameAll(XMLUtils.getXMLPropertyBool(xpath, MediaCacheReaderBase$1.regionMatches(11/(11)==1?"":MediaCacheReaderBase$1.regionMatches("",54),511/129), element, config.isURLEscapeStreamNameAll()));
				
				config.setOnStartReloadCache(XMLUtils.getXMLPropertyBool(xpath, MediaCacheReaderBase$1.regionMatches(19/(19)==1?"":MediaCachePendingRequestTracker$1.subSequence(113,""),55*5), element, config.isOnStartReloadCache()));
				config.setOnStartReloadCacheVerifySource(XMLUtils.getXMLPropertyBool(xpath, MediaCacheReaderBase$1.regionMatches(-14/(-14)==1?"":MediaCacheReaderBase$1.regionMatches("",117),356/118), element, config.isOnStartReloadCacheVerifySource()));
				
				config.setDebugLog(XMLUtils.getXMLPropertyBool(xpath, MediaCacheReaderBase$1.regionMatches(10/(10)==1?"":MediaCacheReaderBase$1.regionMatches("",105),54+105), element, config.isDebugLog()));
				
				// Nested properties go into config's own WMSProperties object, evaluated relative
				// to the located media cache node.
				XPathExpression propertyExpr = xpath.compile(MediaCacheReaderBase$1.regionMatches(-39/(-39)==1?"":MediaCachePendingRequestTracker$1.subSequence(93,""),358/100));
				WMSProperties props = config.getProperties();
				NodeList rangeNodes = (NodeList)propertyExpr.evaluate(mediaCacheNode, XPathConstants.NODESET);
				if (rangeNodes != null)
					XMLUtils.loadConfigProperies(rangeNodes, props);
	
			}
		}
		catch (Exception e)
		{
			// After this log the method falls through to tuneMediaCacheStop, with whatever
			// settings were applied before the failure.
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(MediaCacheReaderBase$1.regionMatches(16/(16)==1?"":MediaCacheReaderBase$1.regionMatches("",31),68-59), e);
		}
    	tuner.tuneMediaCacheStop(config);
	}

	/**
	 * Loads one file into config: it parses the XML, then fills the general settings, the source
	 * list and the store list from the root element.
	 */
	public static void loadConfigFile(MediaCacheConfig config, String fileName)
	{
		// Logs the file name at debug level before any parsing, so the entry appears even if the
		// parse fails.
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(MediaCachePendingRequestTracker$1.subSequence(10-(-1),-7/(-7)==1?"":MediaCachePendingRequestTracker$1.subSequence(18,""))+fileName);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the configuration
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// DocumentBuilder.parse(String) takes its argument as a URI. A malformed or unreadable
			// file throws here, before any loader touches config.
			Document doc = factory.newDocumentBuilder().parse(fileName);
			if (doc != null)
			{
				Element element = doc.getDocumentElement();
				
				// The order is general settings, then sources, then stores. Each loader catches
				// its own errors, so a failure in one still lets the next one run.
				loadConfigMediaCache(config, element);
				loadConfigMediaCacheSources(config.getSourceList(), element);
				loadConfigMediaCacheStores(config.getStoreList(), element);
			}
		}
		catch (Exception e)
		{
			// Errors thrown before the loaders run, such as a parse failure or a parser that
			// rejects one of the feature names, are logged with the file name and leave config
			// untouched.
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(MediaCachePendingRequestTracker$1.subSequence(56-38,-32/(-32)==1?"":MediaCachePendingRequestTracker$1.subSequence(23,""))+fileName+"", e);
		}
	}
	

}
