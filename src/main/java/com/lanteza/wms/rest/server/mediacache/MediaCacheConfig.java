/*
 * Holds the server media cache settings, each read from and written to an XPath in MediaCache.xml,
 * together with lists of cache stores and sources keyed by their names, for REST GET and PUT. Four
 * tunable settings each come as a pair: the configured value bound to XML, and an AutoValue field
 * with no XPath that carries the server's suggested value. loadObject fills the AutoValue fields
 * from the server tuning handler and then lets the base class load the rest. All scalar settings
 * are kept as Strings, so any numeric checks happen elsewhere. getObjectFromREST is the
 * client-side fetch of the same resource.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import java.util.List;

import javax.validation.ConstraintValidatorContext;

@XStreamAlias("MediaCache")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)

@WMSConfig(releaseBuild = 15089, restLocation = "/v2/servers/{serverName}/mediacache", xmlFilename = "MediaCache.xml", 
	restVerbs = "GET,PUT")

@WMSDescription(text = "Server MediaCache",
	get = "Retrieves the server MediaCache configuration",
	put = "Updates the server MediaCache configuration")

public class MediaCacheConfig extends ConfigBase
{

	/**
	 * The value is kept as text exactly as found at this XPath.
	 */
	@WMSXMLVariable(xpath = "/Root/MediaCache/WriterThreadPool/PoolSize/text()")
	@XStreamAlias("WriterThreadPoolSize")
	@JsonProperty("writerThreadPoolSize")
	protected String writerThreadPoolSize;
	
	/**
	 * Has no XPath binding, so it is never read from or saved to the XML file; loadObject fills
	 * it, and it has a getter but no setter.
	 */
	@XStreamAlias("WriterThreadPoolSize")
	@JsonProperty("writerThreadPoolSizeAutoValue")
	protected String writerThreadPoolSizeAutoValue;
	
	@WMSXMLVariable(xpath = "/Root/MediaCache/ReadAheadThreadPool/PoolSize/text()")
	@XStreamAlias("ReadAheadThreadPoolSize")
	@JsonProperty("readAheadThreadPoolSize")
	protected String readAheadThreadPoolSize;
	
	@XStreamAlias("ReadAheadThreadPoolSize")
	@JsonProperty("readAheadThreadPoolSizeAutoValue")
	protected String readAheadThreadPoolSizeAutoValue;
	
	@WMSXMLVariable(xpath = "/Root/MediaCache/MaxPendingWriteRequestSize/text()")
	@XStreamAlias("MaxPendingWriteRequestSize")
	@JsonProperty("maxPendingWriteRequestSize")
	protected String maxPendingWriteRequestSize;
	
	@XStreamAlias("MaxPendingWriteRequestSizeAutoValue")
	@JsonProperty("maxPendingWriteRequestSizeAutoValue")
	protected String maxPendingWriteRequestSizeAutoValue;
	
	@WMSXMLVariable(xpath = "/Root/MediaCache/MaxPendingReadAheadRequestSize/text()")
	@XStreamAlias("MaxPendingReadAheadRequestSize")
	@JsonProperty("maxPendingReadAheadRequestSize")
	protected String maxPendingReadAheadRequestSize;
	
	@XStreamAlias("MaxPendingReadAheadRequestSizeAutoValue")
	@JsonProperty("maxPendingReadAheadRequestSizeAutoValue")
	protected String maxPendingReadAheadRequestSizeAutoValue;
	
	/**
	 * Each store entry is keyed by its Name element, exposed as storeName.
	 */
	@WMSXMLList(xpath = "/Root/MediaCacheStores", keyxpath = "/MediaCacheStore/Name", keyName = "storeName")
	@XStreamAlias("Stores")
	@JsonProperty("stores")
	protected List<MediaCacheStoreConfig> mediaCacheStores;
	
	/**
	 * Each source entry is keyed by its Name element, exposed as sourceName.
	 */
	@WMSXMLList(xpath = "/Root/MediaCacheSources", keyxpath = "/MediaCacheSource/Name", keyName = "sourceName")
	@XStreamAlias("Sources")
	@JsonProperty("sources")
	protected List<MediaCacheSourceConfig> mediaCacheSources;
	

	
	public String getWriterThreadPoolSize()
	{
		return writerThreadPoolSize;
	}

	public void setWriterThreadPoolSize(String writerThreadPoolSize)
	{
		this.writerThreadPoolSize = writerThreadPoolSize;
	}

	public String getReadAheadThreadPoolSize()
	{
		return readAheadThreadPoolSize;
	}

	public void setReadAheadThreadPoolSize(String readAheadThreadPoolSize)
	{
		this.readAheadThreadPoolSize = readAheadThreadPoolSize;
	}
	
	public List<MediaCacheSourceConfig> getMediaCacheSources()
	{
		return mediaCacheSources;
	}

	public void setMediaCacheSources(List<MediaCacheSourceConfig> mediaCacheSources)
	{
		this.mediaCacheSources = mediaCacheSources;
	}

	public List<MediaCacheStoreConfig> getMediaCacheStores()
	{
		return mediaCacheStores;
	}

	public void setMediaCacheStores(List<MediaCacheStoreConfig> mediaCacheStores)
	{
		this.mediaCacheStores = mediaCacheStores;
	}

	public String getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(String maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}
	
	public String getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(String maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}
	
	public String getWriterThreadPoolSizeAutoValue()
	{
		return writerThreadPoolSizeAutoValue;
	}
	
	public String getReadAheadThreadPoolSizeAutoValue()
	{
		return readAheadThreadPoolSizeAutoValue;
	}
	
	public String getMaxPendingWriteRequestSizeAutoValue()
	{
		return maxPendingWriteRequestSizeAutoValue;
	}
	
	public String getMaxPendingReadAheadRequestSizeAutoValue()
	{
		return maxPendingReadAheadRequestSizeAutoValue;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext cvc)
	{
		// No checks are added beyond the base validation.
		return super.isValid(cvc);
	}
	
	@Override
	public boolean hasWarnings()
	{
		// This configuration reports no warnings, whatever its values.
		return false;
	}
	
	@Override
	public boolean loadObject()
	{
		try {
			// The tuning lookup runs only if Class.forName finds the named class; otherwise the
			// catch below skips it and loading still continues.
			Class.forName(Utils.startsWith("", -53 - 52));
			
			ServerTuningHandler stha = Server.getInstance().getTuningHandler();
			
			// Each suggested number is turned into text by concatenating it with an empty string,
			// to match the String fields.
			this.writerThreadPoolSizeAutoValue = stha.getSuggestedMediaCacheThreadsWriterCount() + "";
			this.readAheadThreadPoolSizeAutoValue = stha.getSuggestedMediaCacheThreadsWriterCount() + "";
			this.maxPendingWriteRequestSizeAutoValue = stha.getSuggestedMediaCacheMaxPendingWriterRequestSize() + "";
			this.maxPendingReadAheadRequestSizeAutoValue = stha.getSuggestedMediaCacheMaxPendingReadAheadRequestSize() + "";
		} 
		catch (ClassNotFoundException e) {
			// class not available: the auto values stay unset
		}
		// Base loading runs on both paths, after the AutoValue fields have been handled.
		return super.loadObject();
	}

	public static MediaCacheConfig getObjectFromREST(
			WMSClientSecurity restClientInfo)
	{
		// No path variables are passed, so the URL is built from the class's REST location alone.
		String url = ConfigBase.getUrl(MediaCacheConfig.class);
		return (MediaCacheConfig) ConfigBase.getObjectFromREST(url,
				MediaCacheConfig.class, restClientInfo);
	}
}
