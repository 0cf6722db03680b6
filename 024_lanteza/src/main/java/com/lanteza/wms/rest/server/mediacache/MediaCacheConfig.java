/*
 * Binds the server media-cache settings to JSON and XML REST bodies and to paths in
 * MediaCache.xml. Every Jackson auto-detection is switched off, so only annotated fields take
 * part. Plain settings map to XPath text nodes, while the store and source lists are matched by
 * name. loadObject fills the four read-only auto-value fields from the server tuning handler, then
 * hands off to ConfigBase.loadObject. isValid and getObjectFromREST turn a
 * MediaCacheConfigException into false or null instead of letting it escape.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesList$1;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfig$1;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import jakarta.validation.ConstraintValidatorContext;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JacksonXmlRootElement(localName = "MediaCache")
@WMSDescription(get = "Retrieves the server MediaCache configuration", put = "Updates the server MediaCache configuration", text = "Server MediaCache")
@WMSConfig(restVerbs="GET,PUT", restLocation ="/v2/servers/{serverName}/mediacache", xmlFilename="MediaCache.xml",
	releaseBuild=15089)
public class MediaCacheConfig extends ConfigBase
{
	/**
	 * Held as text and written to the PoolSize node of the WriterThreadPool element through the
	 * XPath binding.
	 */
	@JsonProperty("writerThreadPoolSize")
	@JacksonXmlProperty(localName = "WriterThreadPoolSize")
	@WMSXMLVariable(xpath="/Root/MediaCache/WriterThreadPool/PoolSize/text()")
	protected String writerThreadPoolSize;

	/**
	 * Has no XPath binding and no setter, so it is never written to MediaCache.xml. loadObject
	 * sets it from the tuning handler, and it is reported next to the configured value.
	 */
	@JsonProperty("writerThreadPoolSizeAutoValue")
	@JacksonXmlProperty(localName = "WriterThreadPoolSizeAutoValue")
	protected String writerThreadPoolSizeAutoValue;

	@JsonProperty("readAheadThreadPoolSize")
	@JacksonXmlProperty(localName = "ReadAheadThreadPoolSize")
	@WMSXMLVariable(xpath="/Root/MediaCache/ReadAheadThreadPool/PoolSize/text()")
	protected String readAheadThreadPoolSize;

	@JsonProperty("readAheadThreadPoolSizeAutoValue")
	@JacksonXmlProperty(localName = "ReadAheadThreadPoolSizeAutoValue")
	protected String readAheadThreadPoolSizeAutoValue;

	@JsonProperty("maxPendingWriteRequestSize")
	@JacksonXmlProperty(localName = "MaxPendingWriteRequestSize")
	@WMSXMLVariable(xpath="/Root/MediaCache/MaxPendingWriteRequestSize/text()")
	protected String maxPendingWriteRequestSize;

	@JsonProperty("maxPendingWriteRequestSizeAutoValue")
	@JacksonXmlProperty(localName = "MaxPendingWriteRequestSizeAutoValue")
	protected String maxPendingWriteRequestSizeAutoValue;

	@JsonProperty("maxPendingReadAheadRequestSize")
	@JacksonXmlProperty(localName = "MaxPendingReadAheadRequestSize")
	@WMSXMLVariable(xpath="/Root/MediaCache/MaxPendingReadAheadRequestSize/text()")
	protected String maxPendingReadAheadRequestSize;

	@JsonProperty("maxPendingReadAheadRequestSizeAutoValue")
	@JacksonXmlProperty(localName = "MaxPendingReadAheadRequestSizeAutoValue")
	protected String maxPendingReadAheadRequestSizeAutoValue;

	/**
	 * Each store element is matched to its list entry by its Name child, which is exposed as the
	 * storeName key.
	 */
	@JsonProperty("stores")
	@JacksonXmlElementWrapper(localName = "Stores")
	@JacksonXmlProperty(localName = "MediaCacheStore")
	@WMSXMLList(keyName="storeName", xpath="/Root/MediaCacheStores", keyxpath="/MediaCacheStore/Name")
	protected List<MediaCacheStoreConfig> mediaCacheStores;

	/**
	 * Sources follow the same keyed-list rule as stores, with the Name child used as sourceName.
	 */
	@JsonProperty("sources")
	@JacksonXmlElementWrapper(localName = "Sources")
	@JacksonXmlProperty(localName = "MediaCacheSource")
	@WMSXMLList(keyName="sourceName", xpath="/Root/MediaCacheSources", keyxpath="/MediaCacheSource/Name")
	protected List<MediaCacheSourceConfig> mediaCacheSources;

    public String getWriterThreadPoolSize()
	{
		return writerThreadPoolSize;
	}
    public void setWriterThreadPoolSize(String poolSize)
	{
    	this.writerThreadPoolSize = poolSize;
	}

    public String getReadAheadThreadPoolSize()
	{
		return readAheadThreadPoolSize;
	}
    public void setReadAheadThreadPoolSize(String poolSize)
	{
    	this.readAheadThreadPoolSize = poolSize;
	}

	public List<MediaCacheSourceConfig> getMediaCacheSources()  {
		return mediaCacheSources;
	}
    public void setMediaCacheSources(List<MediaCacheSourceConfig> mediaCacheSources)
	{
    	this.mediaCacheSources = mediaCacheSources;
	}

	public List<MediaCacheStoreConfig> getMediaCacheStores()  {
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
    public void setMaxPendingWriteRequestSize(String size)
	{
    	this.maxPendingWriteRequestSize = size;
	}

    public String getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}
    public void setMaxPendingReadAheadRequestSize(String size)
	{
    	this.maxPendingReadAheadRequestSize = size;
	}
	public String getWriterThreadPoolSizeAutoValue() {
		return writerThreadPoolSizeAutoValue;
	}

	public String getReadAheadThreadPoolSizeAutoValue() {
		return readAheadThreadPoolSizeAutoValue;
	}

	public String getMaxPendingWriteRequestSizeAutoValue() {
		return maxPendingWriteRequestSizeAutoValue;
	}

	public String getMaxPendingReadAheadRequestSizeAutoValue() {
		return maxPendingReadAheadRequestSizeAutoValue;
	}

	/**
	 * Delegates to ConfigBase validation. Only a MediaCacheConfigException is turned into false;
	 * any other runtime exception still propagates.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
        
    	try {
    		return super.isValid(context);
    	}catch (MediaCacheConfigException e)
    	{
    		return false;
    	}


	}
	
	/**
	 * Always reports no warnings, whatever the field values are.
	 */
	@Override
    public boolean hasWarnings()
    {
		return false;
    }

    
    /**
     * The auto values are filled before super.loadObject runs, and the base result is returned as
     * is.
     */
    @Override
    public boolean loadObject() {
    	try{
			int key = TranscoderOverlayDecodeAppConfig$1.valueOf();
			// Builds a class name through helper calls; which literal is used depends on the key
			// expression.
			String className = TranscoderOverlayDecodeAppConfig$1.valueOf(3, key * 3 % key != 0 ? SourceDriverNamesList$1.replace("n<k88\"rp>uv#u5-+}$0&zc5/affg>>98m;km", 11) : "`kh(pg~pj\"zc|>bwabpd9K|hmyoJjnhldLdhcdlx");
    		// If this class cannot be loaded, the ClassNotFoundException is swallowed. The four
    		// auto values then keep their earlier contents, but the base load still runs.
    		Class.forName(className);
            ServerTuningHandler sth = null;
            MediaCacheConfig vhc = null;
            int value = 1;
            // The parsed value is always 0, so case 0 always runs. sth and vhc are therefore set
            // before the dereferences below.
            switch (Integer.parseInt("0")) {
                case 0:
                    sth = Server.getInstance().getTuningHandler();
                    vhc = this;
                    value = sth.getSuggestedMediaCacheThreadsWriterCount();
            }
            // Concatenating with an empty string turns the suggested count into its decimal text;
            // for example, 4 becomes "4".
            vhc.writerThreadPoolSizeAutoValue = "" + value;
            switch (Integer.parseInt("0")) {
                case 0:
                    vhc = this;
                    // Uses the same tuning-handler call as the writer count, so both auto values
                    // end up holding the same number.
                    value = sth.getSuggestedMediaCacheThreadsWriterCount();
            }
            vhc.readAheadThreadPoolSizeAutoValue = "" + value;

            // The suggested pending-write size is held in a long and turned into text the same way
            // as the counts.
            long maxValue = 0;
            switch (Integer.parseInt("0")) {
                case 0:
                    vhc = this;
                    maxValue = sth.getSuggestedMediaCacheMaxPendingWriterRequestSize();
            }
            vhc.maxPendingWriteRequestSizeAutoValue = "" + maxValue;
            // Written through this rather than vhc; both refer to the same object at this point.
            this.maxPendingReadAheadRequestSizeAutoValue = "" + sth.getSuggestedMediaCacheMaxPendingReadAheadRequestSize();
        }
        catch (ClassNotFoundException e) {
        }
    	// Runs even when the auto-value step was skipped.
    	return super.loadObject();
    }



    /**
     * Builds the URL from this class's REST location and fetches it with the given credentials. A
     * MediaCacheConfigException yields null, so callers must check for it.
     */
    public static MediaCacheConfig getObjectFromREST(WMSClientSecurity security) {
    	try {
    		return (MediaCacheConfig)getObjectFromREST(ConfigBase.getUrl(MediaCacheConfig.class), MediaCacheConfig.class, security);
    	}catch (MediaCacheConfigException e)
    	{
    		return null;
    	}
    }


}
