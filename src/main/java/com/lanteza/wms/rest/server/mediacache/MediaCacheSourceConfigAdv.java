/*
 * Holds the advanced settings for one media cache source, read from and written to MediaCache.xml
 * through annotated fields. Name, type, block size and read-ahead fields use direct XPath
 * variables. The file and HTTP options are named properties under the source element, and their
 * xpaths are keyed by {sourceName}. The source name reaches the string key map either through the
 * one-argument constructor or from the request in doInit. getDefaultConfigBaseAdv picks a template
 * instance of this class by testing the source name and then its type against fixed strings, and
 * getDefalutXMLFilename picks which defaults file applies.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE,getterVisibility=JsonAutoDetect.Visibility.NONE,isGetterVisibility=JsonAutoDetect.Visibility.NONE,setterVisibility=JsonAutoDetect.Visibility.NONE,creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("MediaCacheSourceAdv")
@WMSDescription(text="Server MediaCache Source, advanced settings",
	get="Retrieves the specified advanced MediaCache Source configuration",
	put="Updates the specified advanced MediaCache Source configuration",
	post="Adds the specified advanced MediaCache Source configuration"
)
@WMSConfig(restLocation="/v2/servers/{serverName}/mediacache/sources/{sourceName}/adv", restVerbs="GET,PUT,POST", xmlFilename="MediaCache.xml", releaseBuild=15089)
public class MediaCacheSourceConfigAdv extends ConfigBaseAdv {
	/**
	 * Every field carries XStreamOmitField and has no JsonProperty, and the class-level
	 * JsonAutoDetect turns all auto-detection off, so these values are reached only through the
	 * XML mapping annotations.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Name/text()")
	protected String sourceName;
	
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Type/text()")
	protected String type;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheSource", name="defaultBlockSize")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/DefaultBlockSize/text()")
	protected String defaultBlockSize;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheSource", name="readAhead")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAhead/text()")
	protected boolean readAhead;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheSource", name="readAheadThreshold")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAheadThreshold/text()")
	protected int readAheadThreshold;

	/**
	 * This field belongs to the FileSource advanced section but is stored as a property under the
	 * MediaCacheSource element; the fields below follow the same pattern with the HTTPSource
	 * section.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="FileSource", name="fileReadRetries")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "fileReadRetries")
	protected int fileReadRetries;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="httpReadTimeout")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpReadTimeout")
	protected int httpReadTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="maxPoolSize")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "maxPoolSize")
	protected int maxPoolSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="httpConnectionTimeout")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpConnectionTimeout")
	protected int httpConnectionTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="httpReadRetries")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpReadRetries")
	protected int httpReadRetries;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="httpSendBufferSize")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpSendBufferSize")
	protected int httpSendBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="httpReceiveBufferSize")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpReceiveBufferSize")
	protected int httpReceiveBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="closeConnectOnBadContentLength")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "closeConnectOnBadContentLength")
	protected boolean closeConnectOnBadContentLength;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="proxyHost")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "proxyHost")
	protected String proxyHost;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="proxyPort")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "proxyPort")
	protected int proxyPort;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPSource", name="requestFullURL")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "requestFullURL")
	protected boolean requestFullURL;
	
    public MediaCacheSourceConfigAdv()
    {
    	
    }

    /**
     * Binds the instance to one source by recording its name in the string key map under a key
     * produced by Severity.concat.
     */
    public MediaCacheSourceConfigAdv(String sourceName)
    {
    	this.sourceName=sourceName;
    	this.addToStringKeyMap(Severity.concat(62 - -19, ""), sourceName);
    }


	/**
	 * After the base entries, adds one entry whose field name and key are the same string from
	 * Utils.startsWith.
	 */
	@Override
	protected void initFieldsForKeyMap() 
	{
		super.initFieldsForKeyMap();
		String strKey = Utils.startsWith("", 40 - 60);
		this.addFieldForKeyMap(strKey, strKey);
	}
    
	@Override
	protected void doInit() throws ResourceException
	{
		// The base initialisation runs first, and then the source name key is taken from the
		// incoming request.
		super.doInit();
		this.addToStringKeyMapFromRequest(Severity.concat(-63 - 20, ""));
	}
	
    public String getSourceName()
    {
    	return sourceName;
    }

    public void setSourceName(String sourceName)
    {
        this.sourceName = sourceName;
    }
    
	/**
	 * Assigns a fresh list holding a single path, replacing whatever list the base subConstructor
	 * may have set.
	 */
	@Override
	protected void subConstructor(boolean onCreate)
	{
		super.subConstructor(onCreate);
        
		pathsForUndocumentedProperties=new ArrayList<String>();
		this.pathsForUndocumentedProperties.add(Severity.concat(1242 / 253, ""));
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	/**
	 * Starts from the base default and replaces it with a new instance of this class built with a
	 * fixed name. The checks run in order: first the source name is compared with one string, then
	 * the type is compared with four others. A name match therefore wins regardless of type. When
	 * nothing matches, the base default is returned unchanged. sourceName must be non-null, and
	 * type must be non-null whenever the name does not match, because equals is called on each.
	 */
	@Override
	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		ConfigBaseAdv cfg=super.getDefaultConfigBaseAdv();
		if(this.sourceName.equals(Severity.concat(37 * 15, "")))
		{
			cfg = new MediaCacheSourceConfigAdv(Utils.startsWith("", 955 / 140));
		}
		else if(this.type.equals(Severity.concat(106 + 36, "")))
		{
			cfg = new MediaCacheSourceConfigAdv(Utils.startsWith("", 9 * 45));
		}
		else if(this.type.equals(Severity.concat(28 - 8, "")))
		{
			cfg = new MediaCacheSourceConfigAdv(Severity.concat(679 / 170, ""));
		}
		else if(this.type.equals(Severity.concat(39 * 9, "")))
		{
			cfg = new MediaCacheSourceConfigAdv(Severity.concat(31 + 86, ""));
		}
		else if(this.type.equals(Utils.startsWith("", 47 * 59)))
		{
			cfg = new MediaCacheSourceConfigAdv(Severity.concat(49 * 37, ""));
		}
		return cfg;
	}

	/**
	 * Only a source whose name matches one fixed string uses the base class filename; every other
	 * source gets a fixed alternate filename. sourceName must be non-null.
	 */
	@Override
	protected String getDefalutXMLFilename()
	{
		if (this.sourceName.equals(Utils.startsWith("", 88 + 92)))
			return super.getDefalutXMLFilename();
		return Utils.startsWith("", -32 - 45);
	}
	
	public static MediaCacheSourceConfigAdv getObjectFromREST(String hostPort, WMSClientSecurity security)
	{
		// The URL comes from a fixed path string, the host and port, and this class's WMSConfig;
		// the fetched object is cast back to this type.
		String strURL=getUrl(Utils.startsWith("", 122 - 35), hostPort, MediaCacheSourceConfigAdv.class);
		return (MediaCacheSourceConfigAdv)getObjectFromREST(strURL,MediaCacheSourceConfigAdv.class, security);
	}
	
	public static MediaCacheSourceConfigAdv getObjectFromREST(String hostPort, String sourceName, WMSClientSecurity security)
	{
		String strURL=getUrl(Severity.concat(51 * 39, ""), hostPort, MediaCacheSourceConfigAdv.class);
		// The source name is appended only when it is non-null and non-empty; otherwise the bare
		// URL from getUrl is used as is.
		if(sourceName!=null && !sourceName.isEmpty())
			strURL+=""+sourceName;
		return (MediaCacheSourceConfigAdv)getObjectFromREST(strURL,MediaCacheSourceConfigAdv.class, security);
	}
}
