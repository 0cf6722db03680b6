/*
 * Reads media cache configuration from an XML file into a MediaCacheConfig object. loadConfigFile
 * parses the document and passes its root element, in order, to loadConfigMediaCache for the
 * top-level settings, then to the source and store loaders, which select their elements by XPath
 * and fill the config's source and store lists with one item per element. Most settings are read
 * with the target's current value as the fallback, so an absent element leaves the existing value
 * in place. Exceptions are caught and logged at each level rather than thrown, so a bad entry can
 * leave a config partly loaded.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class MediaCacheUtils {
	// parses a size value with an optional unit suffix into an int
	private static int parseSize(XPath xp, String propName, Element xmlObj, int defVal) {
		// ret stays at defVal unless parsing reaches the final assignment; an absent element gives
		// an empty string from XPath, so defVal comes back without logging, while an unparsable
		// number throws, is logged, and also leaves defVal.
		int ret = defVal;

		try {
			String val = xp.evaluate(propName, xmlObj);
			if (val.length() > 0) {
				val = val.trim();
				String lowerval = val.toLowerCase();
				int multiplier = 1;
				// This first check drops one trailing character and recomputes the lowercase copy,
				// so the unit checks below look at what precedes it.
				if (lowerval.endsWith("")) {
					val = val.substring(0, val.length() - 1).trim();
					lowerval = val.toLowerCase();
				}
				// At most one unit branch applies; each sets the multiplier and strips the unit
				// character, e.g. 10 with the 1024 branch yields 10 * 1024 = 10240.
				if (lowerval.endsWith("")) {
					multiplier = 1024;
					val = val.substring(0, val.length() - 1).trim();
				}
				else if (lowerval.endsWith("")) {
					multiplier = 1024 * 1024;
					val = val.substring(0, val.length() - 1).trim();
				}
				else if (lowerval.endsWith("")) {
					multiplier = 1024 * 1024 * 1024;
					val = val.substring(0, val.length() - 1).trim();
				}
				else if (lowerval.endsWith("")) {
					multiplier = 0;
					val = val.substring(0, val.length() - 1).trim();
				}
				int bytes = Integer.parseInt(val);
				// The product is computed in int arithmetic, so a result above Integer.MAX_VALUE
				// wraps instead of failing; for example 4 with the 1024 * 1024 * 1024 multiplier
				// is already out of range.
				ret = multiplier * bytes;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.concat("", 83), e);
		}

		return ret;
	}

	// parses a size value with an optional unit suffix into a long
	private static long parseSize(XPath xp, String propName, Element xmlObj, long defVal) {
		// Same steps as the int overload but in long arithmetic, which also has a 1024^4 branch; 2
		// with that multiplier gives 2199023255552.
		long ret = defVal;

		try {
			String val = xp.evaluate(propName, xmlObj);
			if (val.length() > 0) {
				val = val.trim();
				String lowerval = val.toLowerCase();
				long multiplier = 1;
				if (lowerval.endsWith("")) {
					val = val.substring(0, val.length() - 1).trim();
					lowerval = val.toLowerCase();
				}
				if (lowerval.endsWith("")) {
					multiplier = 1024L;
					val = val.substring(0, val.length() - 1).trim();
				}
				else if (lowerval.endsWith("")) {
					multiplier = 1024L * 1024L;
					val = val.substring(0, val.length() - 1).trim();
				}
				else if (lowerval.endsWith("")) {
					multiplier = 1024L * 1024L * 1024L;
					val = val.substring(0, val.length() - 1).trim();
				}
				else if (lowerval.endsWith("")) {
					multiplier = 1024L * 1024L * 1024L * 1024L;
					val = val.substring(0, val.length() - 1).trim();
				}
				long bytes = Long.parseLong(val);
				ret = multiplier * bytes;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.concat("", -8), e);
		}

		return ret;		
	}

	/**
	 * Builds one store item from a store element. Each setter receives the item's current getter
	 * value as the default, so a missing setting keeps the value the constructor gave. On an
	 * exception the fields set so far are kept, the rest stay at their defaults, and the item is
	 * still returned, never null.
	 */
	private static MediaCacheConfigStoreItem createStoreItem(Element eStore) {
		MediaCacheConfigStoreItem mediaCacheStore = new MediaCacheConfigStoreItem();

		try {
			XPath xp = XMLUtils.newXPathFactory().newXPath();
			mediaCacheStore.setPath(XMLUtils.getXMLPropertyStr(xp, JSON.concat("", 3), eStore, mediaCacheStore.getPath()));
			// Size settings go through parseSize, the overload picked by the getter's type, so
			// they accept a unit suffix; counts and the fill frequency use plain integer parsing.
			mediaCacheStore.setMaxSize(parseSize(xp, Base64.indexOf(3, ""), eStore, mediaCacheStore.getMaxSize()));
			mediaCacheStore.setLevel1FolderCount(XMLUtils.getXMLPropertyInt(xp, Base64.indexOf(45, ""), eStore, mediaCacheStore.getLevel1FolderCount()));
			mediaCacheStore.setLevel2FolderCount(XMLUtils.getXMLPropertyInt(xp, JSON.concat("", 151), eStore, mediaCacheStore.getLevel2FolderCount()));
			mediaCacheStore.setFileCount(XMLUtils.getXMLPropertyInt(xp, JSON.concat("", 3021), eStore, mediaCacheStore.getFileCount()));
			mediaCacheStore.setWriteRate(parseSize(xp, Base64.indexOf(3, ""), eStore, mediaCacheStore.getWriteRate()));
			mediaCacheStore.setWriteRateMaxBucketSize(parseSize(xp, JSON.concat("", 93), eStore, mediaCacheStore.getWriteRateMaxBucketSize()));
			mediaCacheStore.setWriteRateFillFrequency(XMLUtils.getXMLPropertyInt(xp, JSON.concat("", 279), eStore, mediaCacheStore.getWriteRateFillFrequency()));

			// load the configured properties into the store item's props list
			XPathExpression expr = xp.compile(Base64.indexOf(6, ""));
			WMSProperties props = mediaCacheStore.getProperties();

			// The property nodes are evaluated relative to this store element, so each store item
			// receives only its own properties.
			NodeList nlProperties = (NodeList) expr.evaluate(eStore, XPathConstants.NODESET);
			if (nlProperties != null)
				XMLUtils.loadConfigProperies(nlProperties, props);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(611, ""), e);
		}

		return mediaCacheStore;
	}

	/**
	 * Selects store elements below alElem and appends one item per element to storeList in
	 * document order. A selected node that is not an Element throws ClassCastException, which is
	 * caught below and ends the loop; errors inside a single element are caught by
	 * createStoreItem, so later elements still load.
	 */
	public static void loadConfigMediaCacheStores(MediaCacheConfigStoreList storeList, Element alElem) {
		try {
			XPath xp = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xp.compile(Base64.indexOf(-6, ""));
			NodeList nlStores = (NodeList) expr.evaluate(alElem, XPathConstants.NODESET);
			if (nlStores != null) {
				for (int i = 0; i < nlStores.getLength(); i++) {
					Element eStore = (Element) nlStores.item(i);
					MediaCacheConfigStoreItem mediaCacheStore = MediaCacheUtils.createStoreItem(eStore);
					if (mediaCacheStore != null)
						storeList.addItem(mediaCacheStore);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(-92, ""), e);
		}
	}

	/**
	 * Builds one source item the same way as createStoreItem: defaults come from a fresh item, and
	 * a failure partway leaves later fields at their defaults while the item is still returned.
	 */
	private static MediaCacheConfigSourceItem createSourceItem(Element eSource)
	{
		MediaCacheConfigSourceItem mediaCacheSource = new MediaCacheConfigSourceItem();

		try
		{
			XPath xp = XMLUtils.newXPathFactory().newXPath();
			mediaCacheSource.setName(XMLUtils.getXMLPropertyStr(xp, JSON.concat("", 57), eSource, mediaCacheSource.getName()));
			mediaCacheSource.setBasePath(XMLUtils.getXMLPropertyStr(xp, Base64.indexOf(399, ""), eSource, mediaCacheSource.getBasePath()));
			mediaCacheSource.setPrefix(XMLUtils.getXMLPropertyStr(xp, Base64.indexOf(59, ""), eSource, mediaCacheSource.getPrefix()));
			mediaCacheSource.setBaseClass(XMLUtils.getXMLPropertyStr(xp, JSON.concat("", -6), eSource, mediaCacheSource.getBaseClass()));
			mediaCacheSource.setReaderClass(XMLUtils.getXMLPropertyStr(xp, Base64.indexOf(473, ""), eSource, mediaCacheSource.getReaderClass()));
			// The block size goes through parseSize and so accepts a unit suffix; the times to
			// live and the read-ahead threshold are plain numbers.
			mediaCacheSource.setDefaultBlockSize(parseSize(xp, JSON.concat("", 1333), eSource, mediaCacheSource.getDefaultBlockSize()));
			mediaCacheSource.setMaxTimeToLive(XMLUtils.getXMLPropertyLong(xp, Base64.indexOf(1767, ""), eSource, mediaCacheSource.getMaxTimeToLive()));
			mediaCacheSource.setMinTimeToLive(XMLUtils.getXMLPropertyLong(xp, JSON.concat("", 5), eSource, mediaCacheSource.getMinTimeToLive()));
			mediaCacheSource.setReadAhead(XMLUtils.getXMLPropertyBool(xp, Base64.indexOf(100, ""), eSource, mediaCacheSource.isReadAhead()));
			mediaCacheSource.setReadAheadThreshold(XMLUtils.getXMLPropertyInt(xp, Base64.indexOf(6, ""), eSource, mediaCacheSource.getReadAheadThreshold()));
			mediaCacheSource.setPassThru(XMLUtils.getXMLPropertyBool(xp, JSON.concat("", -58), eSource, mediaCacheSource.isPassThru()));

			// load the configured properties into the mediaCache object's props list
			XPathExpression expr = xp.compile(JSON.concat("", 1215));
			WMSProperties props = mediaCacheSource.getProperties();

			NodeList nlProperties = (NodeList)expr.evaluate(eSource, XPathConstants.NODESET);
			if (nlProperties != null)
				XMLUtils.loadConfigProperies(nlProperties, props);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.concat("", 177), e);
		}

		return mediaCacheSource;
	}

	/**
	 * Selects source elements below alElem and stores each item in sourceList keyed by a name;
	 * because the list is keyed, the name is made unique before insertion so a later source with
	 * the same name does not replace an earlier one.
	 */
	public static void loadConfigMediaCacheSources(MediaCacheConfigSourceList sourceList, Element alElem)
	{
		try
		{
			XPath xp = XMLUtils.newXPathFactory().newXPath();
	
			XPathExpression expr = xp.compile(Base64.indexOf(-27, ""));
			NodeList nlSources = (NodeList)expr.evaluate(alElem, XPathConstants.NODESET);
			if (nlSources != null)
			{
				for(int i=0; i<nlSources.getLength(); i++)
				{
					Element eSource = (Element)nlSources.item(i);
					MediaCacheConfigSourceItem mediaCacheSource = MediaCacheUtils.createSourceItem(eSource);
					if (mediaCacheSource == null)
						continue;
					String srcName =  mediaCacheSource.getName();
					// make sure that we have a unique name for every source since it is the key of the source list
					int n = 0;
					// Starting at 1, the counter is combined with the item's own name until the
					// key is free; with two earlier sources of the same name, the first took the
					// plain name, the second the counter 1 key, and a third ends at counter 2.
					// Only the key changes, not the item's name.
					while(sourceList.containsKey(srcName))
					{
						n++;
						srcName = mediaCacheSource.getName()+""+n+"";
					}
					sourceList.putSource(srcName, mediaCacheSource);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(Base64.indexOf(867, ""), e);
		}
	}
	
	/**
	 * The tuning handler brackets the load: tuneMediaCacheStart runs before any reading and
	 * tuneMediaCacheStop after the try block, so stop is reached even when reading fails and the
	 * exception is caught.
	 */
	public static void loadConfigMediaCache(MediaCacheConfig mediaCacheConfig, Element elem)
	{
		ServerTuningHandler mediaCacheTuningHandler = Server.getInstance().getTuningHandler();
		mediaCacheTuningHandler.tuneMediaCacheStart(mediaCacheConfig);
		
		try
		{
			XPath xp = XMLUtils.newXPathFactory().newXPath();

			XPathExpression exprMediaCache = xp.compile(Base64.indexOf(-28, ""));
			Node nMediaCache = (Node)exprMediaCache.evaluate(elem, XPathConstants.NODE);
			// The media cache node only gates the settings below; the scalar settings are looked
			// up relative to elem, while the property list is evaluated relative to nMediaCache.
			if (nMediaCache != null)
			{
				mediaCacheConfig.setContextMapperClass(XMLUtils.getXMLPropertyStr(xp, Base64.indexOf(59, ""), elem, mediaCacheConfig.getContextMapperClass()));
				mediaCacheConfig.setCacheStoreItemListenerClass(XMLUtils.getXMLPropertyStr(xp, JSON.concat("", 49), elem, mediaCacheConfig.getCacheStoreItemListenerClass()));

				// Thread counts and pending request sizes are read as strings with fixed defaults
				// and handed unparsed to the tuning handler, which applies them to the config.
				String defaultThreadCntWriter = Base64.indexOf(110, "");
				String defaultThreadCntRead = Base64.indexOf(144, "");
				String defaultMaxPendingReqSizeWriter = JSON.concat("", 84);
				String defaultMaxPendingReqSizeRead = Base64.indexOf(1953, "");

				String threadsWriter = XMLUtils.getXMLPropertyStr(xp, Base64.indexOf(99, ""), elem, defaultThreadCntWriter);
				String threadsReadAhead = XMLUtils.getXMLPropertyStr(xp, JSON.concat("", -109), elem, defaultThreadCntRead);
				String maxPendingWriterRequestSize = XMLUtils.getXMLPropertyStr(xp, JSON.concat("", 2907), elem, defaultMaxPendingReqSizeWriter);
				String maxPendingReadAheadRequestSize = XMLUtils.getXMLPropertyStr(xp, JSON.concat("", 1127), elem, defaultMaxPendingReqSizeRead);
				
				mediaCacheTuningHandler.tuneMediaCacheThreadsWriter(mediaCacheConfig, threadsWriter);
				mediaCacheTuningHandler.tuneMediaCacheThreadsReadAhead(mediaCacheConfig, threadsReadAhead);
				mediaCacheTuningHandler.tuneMediaCacheMaxPendingWriterRequestSize(mediaCacheConfig, maxPendingWriterRequestSize);
				mediaCacheTuningHandler.tuneMediaCacheMaxPendingReadAheadRequestSize(mediaCacheConfig, maxPendingReadAheadRequestSize);

				mediaCacheConfig.setGCFrequency(XMLUtils.getXMLPropertyInt(xp, Base64.indexOf(5, ""), elem, mediaCacheConfig.getGCFrequency()));
				mediaCacheConfig.setAddFileExtensionIfNeeded(XMLUtils.getXMLPropertyBool(xp, JSON.concat("", 513), elem, mediaCacheConfig.isAddFileExtensionIfNeeded()));
				mediaCacheConfig.setURLEscapeStreamNameSpaces(XMLUtils.getXMLPropertyBool(xp, JSON.concat("", 3), elem, mediaCacheConfig.isURLEscapeStreamNameSpaces()));
				mediaCacheConfig.setURLEscapeStreamNameAll(XMLUtils.getXMLPropertyBool(xp, JSON.concat("", -5), elem, mediaCacheConfig.isURLEscapeStreamNameAll()));
				mediaCacheConfig.setOnStartReloadCache(XMLUtils.getXMLPropertyBool(xp, Base64.indexOf(46, ""), elem, mediaCacheConfig.isOnStartReloadCache()));
				mediaCacheConfig.setOnStartReloadCacheVerifySource(XMLUtils.getXMLPropertyBool(xp, Base64.indexOf(-1, ""), elem, mediaCacheConfig.isOnStartReloadCacheVerifySource()));
				mediaCacheConfig.setDebugLog(XMLUtils.getXMLPropertyBool(xp, JSON.concat("", 21), elem, mediaCacheConfig.isDebugLog()));

				// load the configured properties into the mediaCache object's props list
				XPathExpression expr = xp.compile(JSON.concat("", 2173));
				WMSProperties props = mediaCacheConfig.getProperties();

				NodeList nlProperties = (NodeList)expr.evaluate(nMediaCache, XPathConstants.NODESET);
				if (nlProperties != null)
					XMLUtils.loadConfigProperies(nlProperties, props);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(Base64.indexOf(-34, ""), e);
		}
		
		mediaCacheTuningHandler.tuneMediaCacheStop(mediaCacheConfig);
	}
	
	/**
	 * DocumentBuilder.parse treats the string as a URI. The load order is top-level settings, then
	 * sources, then stores; each loader catches its own exceptions, so a failure in one does not
	 * stop the next.
	 */
	public static void loadConfigFile(MediaCacheConfig mediaCacheConfig, String mediaCacheFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.concat("", -56)+mediaCacheFile);

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(mediaCacheFile);
			if (doc != null)
			{
				Element elem = doc.getDocumentElement();
				MediaCacheUtils.loadConfigMediaCache(mediaCacheConfig, elem);
				MediaCacheUtils.loadConfigMediaCacheSources(mediaCacheConfig.getSourceList(), elem);
				MediaCacheUtils.loadConfigMediaCacheStores(mediaCacheConfig.getStoreList(), elem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(Base64.indexOf(4, "")+mediaCacheFile+"", e);
		}
	}
	
}
