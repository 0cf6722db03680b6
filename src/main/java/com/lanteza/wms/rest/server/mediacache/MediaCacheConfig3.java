/*
 * Serves the version 3 REST view of the same media-cache settings in MediaCache.xml, at the v3
 * location under the MediaCacheConfig3 root element. It uses the same XPath bindings as the v2
 * class, and only annotated fields are exchanged. The stores and sources use the version 3 element
 * types, while their XML keys are still read from MediaCacheStore/Name and MediaCacheSource/Name.
 * loadObject computes the read-only auto values from the tuning handler before the base load.
 * Validation and REST fetches turn a MediaCacheConfig3Exception into false or null.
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

import javax.validation.ConstraintValidatorContext;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JacksonXmlRootElement(localName = "MediaCacheConfig3")
@WMSDescription(get = "Retrieves the server MediaCache configuration", put = "Updates the server MediaCache configuration", text = "Server MediaCache Version 3")
@WMSConfig(restVerbs="GET,PUT", restLocation ="/v3/servers/{serverName}/mediacache", xmlFilename="MediaCache.xml",
	releaseBuild=15089)
public class MediaCacheConfig3 extends ConfigBase
{
	/**
	 * Shares its XPath with the v2 class, so both REST views read and write the same writer pool
	 * size node.
	 */
	@JsonProperty("writerThreadPoolSize")
	@JacksonXmlProperty(localName = "WriterThreadPoolSize")
	@WMSXMLVariable(xpath="/Root/MediaCache/WriterThreadPool/PoolSize/text()")
	protected String writerThreadPoolSize;

	/**
	 * Has no XPath and no setter; it is filled only by loadObject and is sent back to clients as
	 * the suggested value.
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
	 * The REST element name is MediaCacheStore3, but entries are keyed in the file by the
	 * MediaCacheStore Name child.
	 */
	@JsonProperty("stores")
	@JacksonXmlElementWrapper(localName = "Stores")
	@JacksonXmlProperty(localName = "MediaCacheStore3")
	@WMSXMLList(keyName="storeName", xpath="/Root/MediaCacheStores", keyxpath="/MediaCacheStore/Name")
	protected List<MediaCacheStoreConfig3> mediaCacheStores;

	/**
	 * The REST element name here is MediaCacheSourceConfig3, while the file key path still uses
	 * MediaCacheSource/Name.
	 */
	@JsonProperty("sources")
	@JacksonXmlElementWrapper(localName = "Sources")
	@JacksonXmlProperty(localName = "MediaCacheSourceConfig3")
	@WMSXMLList(keyName="sourceName", xpath="/Root/MediaCacheSources", keyxpath="/MediaCacheSource/Name")
	protected List<MediaCacheSourceConfig3> mediaCacheSources;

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

	public List<MediaCacheSourceConfig3> getMediaCacheSources()  {
		return mediaCacheSources;
	}
    public void setMediaCacheSources(List<MediaCacheSourceConfig3> mediaCacheSources)
	{
    	this.mediaCacheSources = mediaCacheSources;
	}

	public List<MediaCacheStoreConfig3> getMediaCacheStores()  {
		return mediaCacheStores;
	}
    public void setMediaCacheStores(List<MediaCacheStoreConfig3> mediaCacheStores)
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
	 * Only a MediaCacheConfig3Exception from the base check becomes false; other exceptions pass
	 * through to the caller.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
        
    	try {
    		return super.isValid(context);
    	}catch (MediaCacheConfig3Exception e)
    	{
    		return false;
    	}


	}
	
	/**
	 * Always returns false, so no warning state is ever reported for this view.
	 */
	@Override
    public boolean hasWarnings()
    {
		return false;
    }

    
    /**
     * Fills the four auto-value fields and then returns whatever ConfigBase.loadObject returns.
     */
    @Override
    public boolean loadObject() {
    	try{
			int key = TranscoderOverlayDecodeAppConfig$1.valueOf();
			// Produces a class name through helper calls; the key expression picks which literal
			// is passed in.
			String className = TranscoderOverlayDecodeAppConfig$1.valueOf(-1, key * 2 % key != 0 ? SourceDriverNamesList$1.replace("=88geuqsu~}#q,s(s\u007f+t\u007f`i0ibmdnb?<kjghkc9", 91) : "<ol,tkr|f&~gx\"~k}ft`=Gpda}kNnrtpxH`lgh`t");
    		// A missing class is caught below and silently skips all auto-value updates, leaving
    		// earlier values in place.
    		Class.forName(className);
            ServerTuningHandler sth = null;
            MediaCacheConfig3 vhc = null;
            int value = 1;
            // The switch value parses to 0, so this case always executes and the tuning handler is
            // fetched exactly once.
            switch (Integer.parseInt("0")) {
                case 0:
                    sth = Server.getInstance().getTuningHandler();
                    vhc = this;
                    value = sth.getSuggestedMediaCacheThreadsWriterCount();
            }
            // The suggested writer count is stored as decimal text; for example, 8 becomes "8".
            vhc.writerThreadPoolSizeAutoValue = "" + value;
            switch (Integer.parseInt("0")) {
                case 0:
                    vhc = this;
                    // Reads the writer-count suggestion again, so the read-ahead auto value
                    // matches the writer auto value.
                    value = sth.getSuggestedMediaCacheThreadsWriterCount();
            }
            vhc.readAheadThreadPoolSizeAutoValue = "" + value;

            // The pending-write suggestion is kept in a long before being turned into text.
            long maxValue = 0;
            switch (Integer.parseInt("0")) {
                case 0:
                    vhc = this;
                    maxValue = sth.getSuggestedMediaCacheMaxPendingWriterRequestSize();
            }
            vhc.maxPendingWriteRequestSizeAutoValue = "" + maxValue;
            // Uses sth directly, which relies on the first switch having already set it.
            this.maxPendingReadAheadRequestSizeAutoValue = "" + sth.getSuggestedMediaCacheMaxPendingReadAheadRequestSize();
        }
        catch (ClassNotFoundException e) {
        }
    	// Reached both after the auto values are set and after the class-load failure is
    	// swallowed.
    	return super.loadObject();
    }



    /**
     * Resolves the v3 URL for this class and fetches it with the caller's credentials. A
     * MediaCacheConfig3Exception makes the result null.
     */
    public static MediaCacheConfig3 getObjectFromREST(WMSClientSecurity security) {
    	try {
    		return (MediaCacheConfig3)getObjectFromREST(ConfigBase.getUrl(MediaCacheConfig3.class), MediaCacheConfig3.class, security);
    	}catch (MediaCacheConfig3Exception e)
    	{
    		return null;
    	}
    }


}
