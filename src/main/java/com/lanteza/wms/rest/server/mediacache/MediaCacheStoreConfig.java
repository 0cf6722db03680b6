/*
 * Represents one media cache store in MediaCache.xml, addressed by {storeName}: its name,
 * description, path, size and write-rate limits. Both validation and the existence check load the
 * whole MediaCacheConfig and scan its stores. isValid rejects a path already used by a store with
 * a different name. exists requires both the configuration file and a store with this name.
 * Instances sort by name, and deleteObject removes the store's node unless trade show mode is on.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.io.File;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE,getterVisibility=JsonAutoDetect.Visibility.NONE,isGetterVisibility=JsonAutoDetect.Visibility.NONE,setterVisibility=JsonAutoDetect.Visibility.NONE,creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("MediaCacheStore")
@WMSDescription(text="Server MediaCache Store",
	get="Retrieves the specified MediaCache Store configuration",
	put="Updates the specified MediaCache Store configuration",
	post="Adds the specified MediaCache Store configuration",
	delete="Deletes the specified MediaCache Store configuration"
)
@WMSConfig(restLocation="/v2/servers/{serverName}/mediacache/stores/{storeName}", restVerbs="GET,POST,PUT,DELETE", xmlFilename="MediaCache.xml", releaseBuild=15089)
public class MediaCacheStoreConfig extends ConfigBase implements Comparable<MediaCacheStoreConfig>
{
	@JsonProperty("name")
	@XStreamAlias("name")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Name/text()")
	protected String name;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Description/text()")
	protected String description;

	@JsonProperty("path")
	@XStreamAlias("Path")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Path/text()")
	protected String path;

	/**
	 * Size and write-rate values are kept as strings exactly as they appear in the XML; no numeric
	 * parsing happens in this class.
	 */
	@JsonProperty("maxSize")
	@XStreamAlias("MaxSize")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/MaxSize/text()")
	protected String maxSize;

	@JsonProperty("writeRate")
	@XStreamAlias("WriteRate")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/WriteRate/text()")
	protected String writeRate;

	@JsonProperty("writeRateMaxBucketSize")
	@XStreamAlias("WriteRateMaxBucketSize")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/WriteRateMaxBucketSize/text()")
	protected String writeRateMaxBucketSize;

	public MediaCacheStoreConfig()
	{
		
    }
	
	/**
	 * After the base entries, adds one key map entry with a fixed field key and an empty value.
	 */
	@Override
	protected void initFieldsForKeyMap() 
	{
		super.initFieldsForKeyMap();
		String strKey = Utils.startsWith("", -41 - 14);
		this.addFieldForKeyMap(strKey, "");
	}

	/**
	 * Binds the instance to one store by recording its name in the string key map under a key
	 * produced by Severity.concat.
	 */
	public MediaCacheStoreConfig(String name)
	{
		this.name=name;
    	this.addToStringKeyMap(Severity.concat(9 + 12, ""), name);
	}

    public String getName()
    {
    	return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPath()
    {
    	return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getDescription()
    {
    	return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getWriteRate()
    {
    	return writeRate;
    }

    public void setWriteRate(String writeRate)
    {
        this.writeRate = writeRate;
    }

    public String getWriteRateMaxBucketSize()
    {
    	return writeRateMaxBucketSize;
    }

    public void setWriteRateMaxBucketSize(String writeRateMaxBucketSize)
    {
        this.writeRateMaxBucketSize = writeRateMaxBucketSize;
    }

    
    public String getMaxSize()
    {
    	return maxSize;
    }

    public void setMaxSize(String maxSize)
    {
        this.maxSize = maxSize;
    }
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// The base initialisation runs first, and then the store name key is taken from the
		// request.
		this.addToStringKeyMapFromRequest(Severity.concat(33 * 5, ""));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isVallid=super.isValid(context);
		boolean canCheckCfg = true;
		try
		{
			// The duplicate-path check runs only if a class named by a fixed string can be loaded;
			// otherwise only the base validation decides.
			Class.forName(Severity.concat(55 - -56, ""));

		} catch (ClassNotFoundException e)
		{
			canCheckCfg=false;
		}
		if(canCheckCfg)
		{
			Server.getInstance();
			MediaCacheConfig mediaCacheCfg=new MediaCacheConfig();
			boolean isLoad=mediaCacheCfg.loadObject();
			// A failed load or a null store list skips the check and leaves the base result as it
			// is.
			if(isLoad && mediaCacheCfg.getMediaCacheStores()!=null)
			{
				for(MediaCacheStoreConfig cfg : mediaCacheCfg.getMediaCacheStores())
				{
					// For example, store a at path /x makes a new store b at /x invalid, while
					// re-saving a itself at /x passes. Every loaded store needs a non-null name
					// and path here.
					if(!cfg.name.equals(this.name) && cfg.path.equals(this.path))
					{
						// An error is added for each clashing store, so two clashes produce two
						// messages.
						addErrorMessage(context, Utils.startsWith("", 13 - -56), "");
						isVallid=false;
					}
				}
			}
		}		
		return isVallid;
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	
	@Override
	protected boolean exists()
	{
		boolean rtn=false;
		try
		{
			// Any exception while resolving or checking the file counts as not existing.
			String filename=this.getFilename();
			File fileObj=new File(filename);
			rtn=fileObj.exists();
		}
		catch(Exception e)
		{
			//rtn=false if anything throws an exception
		}
		if(rtn)
		{
			// The flag is reset so that a present file alone is not enough; a store with this
			// exact name must also be found in the loaded configuration.
			rtn = false;
			MediaCacheConfig mediaCacheCfg=new MediaCacheConfig();
			boolean isLoad=mediaCacheCfg.loadObject();
			if(isLoad)
			{
				for(MediaCacheStoreConfig cfg : mediaCacheCfg.getMediaCacheStores())
				{
					if(cfg.name.equals(this.name))
						rtn=true;
				}
			}
		}
		return rtn;
	}
	
	public static MediaCacheStoreConfig getObjectFromREST(String hostPort, WMSClientSecurity security)
	{
		String strURL=getUrl(Utils.startsWith("", -29 - 8), hostPort, MediaCacheStoreConfig.class);
		return (MediaCacheStoreConfig)getObjectFromREST(strURL,MediaCacheStoreConfig.class, security);
	}
	
	@Override
	public int compareTo(MediaCacheStoreConfig cfg)
	{
		// Uses String.compareTo, so the ordering is case-sensitive and both names must be
		// non-null.
		return this.name.compareTo(cfg.name);
	}
	
	@Override
	public WMSResponse deleteObject()
	{
    	WMSResponse response=new WMSResponse();
    	// In trade show mode nothing is removed: a warning naming the store is logged and success
    	// is reported with a fixed message.
    	if(inTradeShowMode)
    	{
    		log.warn(Utils.startsWith("", 74 - 63)+getStringVariable(Utils.startsWith("", 415 / 67))+Severity.concat(35 * 35, ""));
    		response.success=true;
    		response.message=Severity.concat(39 * 7, "");
    		return response;
    	}

    	// success becomes true only when removeNode reports removing the node at a fixed path;
    	// otherwise success is left unset and a fixed message is returned.
    	if(removeNode(Severity.concat(49 + 82, "")))
    		response.success=true;
    	else
    		response.message=Utils.startsWith("", 862 / 203);

    	return response;
	} 
}
