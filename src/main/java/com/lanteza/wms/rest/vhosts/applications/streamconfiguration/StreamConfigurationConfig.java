/*
 * Binds an application's stream settings between the REST representation and Application.xml,
 * using the XPath and property annotations on each field. loadObject and isValid both call
 * loadOptions first, which fills sorted lists of the stream type and packetizer names the virtual
 * host defines. isValid checks submitted values against those lists and normalizes them.
 * loadXMLNode records whether the expanded storage directory exists on disk. saveObject refreshes
 * the application info cache and can create the storage directory before the base class writes the
 * file.
 */
package com.lanteza.wms.rest.vhosts.applications.streamconfiguration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSStringCollectionConverter;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE,getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamConfiguration")
@WMSDescription
(
	text = "Application Stream Configuration",
	get = "Retrieves the Stream configuration for the specified Application",
	put = "Updates the Stream configuration for the specified Application"
)
@WMSConfig
(
	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamconfiguration",
	restVerbs = "GET,PUT",
	xmlFilename = "Application.xml",
	releaseBuild=15089	
)
public class StreamConfigurationConfig extends ApplicationConfigBase
{

	// Read from the Streams/StreamType text node; isValid trims it and rejects names missing from
	// streamTypeOptions.
	@JsonProperty("streamType")
	@XStreamAlias("StreamType")
	@WMSXMLVariable(
	xpath = "/Root/Application/Streams/StreamType/text()"
	)	
	protected String streamType;
	
	// Raw path that may hold placeholders; loadXMLNode expands it with pathMap, while saveObject
	// expands it with its own three-entry map.
	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(
	xpath = "/Root/Application/Streams/StorageDir/text()"
	)	
	protected String storageDir;
	
	// Has no XML mapping, so it only comes from a request; when true, saveObject tries to create
	// the expanded storage directory.
	@JsonProperty("createStorageDir")
	@XStreamAlias("CreateStorageDir")
	protected boolean createStorageDir;

	// Derived, not stored: loadXMLNode sets it from a disk check after each load.
	@JsonProperty("storageDirExists")
	@XStreamAlias("StorageDirExists")
	protected boolean storageDirExists;
	
	@JsonProperty("keyDir")
	@XStreamAlias("KeyDir")
	@WMSXMLVariable(
	xpath = "/Root/Application/Streams/KeyDir/text()"
	)	
	protected String keyDir;
	
	// Serialized as one collection through WMSStringCollectionConverter; isValid trims it, removes
	// blanks and duplicates, and sorts it.
	@JsonProperty("liveStreamPacketizer")
	@XStreamAlias("LiveStreamPacketizers")
	@XStreamConverter(WMSStringCollectionConverter.class)
	@WMSXMLVariable(
	xpath = "/Root/Application/Streams/LiveStreamPacketizers/text()"
	)	
	protected List<String> liveStreamPacketizer;
	
	
	// Stored as a named property under the LiveStreamPacketizer root, and taken as false when the
	// property is absent.
	@JsonProperty("httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(
		root = "/Root/Application/LiveStreamPacketizer",
		name = "httpRandomizeMediaName",
		defaultValue = "false"
	)
	protected boolean httpRandomizeMediaName;
	
	// Has no JSON annotation and is omitted by XStream, so it only serves validation; it stays
	// null until loadOptions finds a virtual host.
	@XStreamOmitField
	protected List<String> streamTypeOptions;
	
	@XStreamOmitField
	protected List<String> liveStreamPacketizerOptions;
	
	// Leaves vhostName and appName unset; saveObject later reads both from request variables.
	public StreamConfigurationConfig()
	{
	}
	
	public StreamConfigurationConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public void setCreateStorageDir(boolean createStorageDir)
	{
		this.createStorageDir = createStorageDir;
	}

	public boolean isStorageDirExists()
	{
		return storageDirExists;
	}

	public void setStorageDirExists(boolean storageDirExists)
	{
		this.storageDirExists = storageDirExists;
	}

	public String getKeyDir()
	{
		return keyDir;
	}

	public void setKeyDir(String keyDir)
	{
		this.keyDir = keyDir;
	}

	public List<String> getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(List<String> liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public List<String> getLiveStreamPacketizerOptions()
	{
		return liveStreamPacketizerOptions;
	}

	public void setLiveStreamPacketizerOptions(
			List<String> liveStreamPacketizerOptions)
	{
		this.liveStreamPacketizerOptions = liveStreamPacketizerOptions;
	}

	public List<String> getStreamTypeOptions()
	{
		return streamTypeOptions;
	}

	public void setStreamTypeOptions(List<String> streamTypeOptions)
	{
		this.streamTypeOptions = streamTypeOptions;
	}

	
	public boolean isHttpRandomizeMediaName()
	{
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName)
	{
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}
		
	
	// Rebuilds both option lists from the virtual host's definition maps, so repeated calls
	// replace rather than append.
	private final void loadOptions()
	{
		try
		{
			// If this class lookup throws ClassNotFoundException, the catch below skips
			// everything, so both option lists keep their earlier values, possibly null.
			Class.forName(Severity.concat(23 * 5, ""));
			// When no virtual host is returned, the lists are not replaced, and the null checks in
			// isValid then skip both option checks.
			IVHost vhost = VHostSingleton.getInstance(Utils.startsWith("", -63 - 34));
			
			if (vhost != null)
			{
				streamTypeOptions = new ArrayList<String>();
				liveStreamPacketizerOptions = new ArrayList<String>();

				// The keys are viewed as strings through a raw Set cast; only the key names are
				// kept.
				Set<String> packetizers = (Set<String>)(Set)vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().keySet();
				
				for (String packetizer : packetizers)
				{
					liveStreamPacketizerOptions.add(packetizer);
				}
				
				// Sorting gives a stable, alphabetical option order whatever order the map
				// iterates in.
				Collections.sort(liveStreamPacketizerOptions);
				
				Set<String> streamTypes = (Set<String>)(Set)vhost.getStreamTypes().getStreamDefs().keySet();
				
				for (String streamType : streamTypes)
				{
					streamTypeOptions.add(streamType);
				}
				
				Collections.sort(streamTypeOptions);
			}
		}
		catch(ClassNotFoundException e)
		{
			// ignore
		}
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
        // Overwrites any values set by the constructor with the request's key-map variables, so
        // the cache update and the save target the requested application.
        vhostName = getStringVariable(Utils.startsWith("", 1364 / 216));
        appName = getStringVariable(Utils.startsWith("", 63 - -62));
        
        // Runs before the write and whatever the value of createStorageDir.
        ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
        
        if (createStorageDir)
        {
            // Three placeholder values (vhost name, vhost directory, app name) used to expand
            // storageDir before the directory is created.
            Map<String, String> envVarMap = new HashMap<String, String>();
            
            envVarMap.put(Utils.startsWith("", 306 / 96), vhostName);
            envVarMap.put(Severity.concat(32 - -36, ""), VHostsConfig.getVHostDir(vhostName));
            envVarMap.put(Severity.concat(5 * 11, ""), appName);
            try
            {
                // File.mkdir creates only the last path level and just returns false if it exists
                // or its parent is missing; any exception is logged and the save still goes ahead.
                new File(SystemUtils.expandEnvironmentVariables(storageDir, envVarMap)).mkdir();
            }
            catch (Exception e)
            {
                logException(Severity.concat(57 * 13, ""), e);
            }
        }
        
		return super.saveObject();
	}
	
	@Override
	public boolean loadObject()
	{
		// Options are loaded before the base load so they are ready when the object is returned.
		loadOptions();
		return super.loadObject();
	}
	
	@Override
	public boolean loadXMLNode(Node root, String xpathRoot)
	{
		boolean result = super.loadXMLNode(root, xpathRoot);
		
        // Reset first, so a failed load or a null storageDir reports false rather than a stale
        // value.
        storageDirExists = false;

        if (result && storageDir != null)
        {
            // Fills pathMap, which the next line uses to expand the storage path.
            setPathMap();

            String storagePath = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);
            storageDirExists = new File(storagePath).exists();	
        }
        
		return result;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{	
		// The base result is kept and can only be turned to false below, so errors from every
		// check build up.
		boolean isValid = super.isValid(context);
		
		loadOptions();
				
		// streamType
		
		if ((saveFieldList == null || saveFieldList.contains(Utils.startsWith("", 295 / 60))) && streamType != null)
		{
			// Reached only when saveFieldList is null (all fields) or names this field; the
			// trimmed value replaces the field, so it is what gets saved.
			streamType = streamType.trim();
			
			// With no options loaded, any stream type passes.
			if (streamTypeOptions != null && streamTypeOptions.contains(streamType) == false)
			{
				addErrorMessage(context, Severity.concat(527 / 122, ""), Utils.startsWith("", 1024 / 213) + streamType);
				isValid = false;
			}
		}
		
		if ((saveFieldList == null || saveFieldList.contains(Utils.startsWith("", 7 * 29))) && liveStreamPacketizer != null && liveStreamPacketizerOptions != null)
		{
			// Collects trimmed, non-blank names in first-seen order without repeats. Example: ["
			// a", "b", "a ", " "] becomes ["a", "b"]. Unknown names are still kept after their
			// error is added.
			List<String> packetizerList = new ArrayList<String>();

			for (String packetizer : liveStreamPacketizer)
			{
				if (packetizer.trim().length() > 0 && liveStreamPacketizerOptions != null)
				{
					if (liveStreamPacketizerOptions.contains(packetizer.trim()) == false)
					{
						addErrorMessage(context, Severity.concat(15 * 25, ""), Severity.concat(25 * 13, "") + packetizer);
						isValid = false;
					}
					
					if (packetizerList.contains(packetizer.trim()) == false)
					{
						packetizerList.add(packetizer.trim());
					}
				}
			}		
			
			// Replaces the contents in place, so the caller's list must be mutable.
			liveStreamPacketizer.clear();
			liveStreamPacketizer.addAll(packetizerList);
			
			Collections.sort(liveStreamPacketizer);
		}
		
		return isValid;
	}

	@Override
	public boolean hasWarnings()
	{
		boolean isValid = super.hasWarnings();

		// Adds a warning when the trimmed stream type begins with the looked-up prefix; the return
		// value reports whether any warning exists.
		if ((saveFieldList == null || saveFieldList.contains(Utils.startsWith("", 81 + 74))) && streamType != null && streamType.startsWith(Severity.concat(917 / 165, "")))
		{
			addWarningMessage(Utils.startsWith("", 46 - -21), "");
			isValid = true;
		}
		
		return isValid;
	}
	
	// Fills the URL template variables with the vhost and app names, then fetches and deserializes
	// this class from the REST endpoint.
	public static StreamConfigurationConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> vars = new HashMap<String, String>();
		vars.put(Utils.startsWith("", 425 / 70), vhostName);
		vars.put(Severity.concat(21 * 63, ""), appName);
		
		return (StreamConfigurationConfig)ConfigBase.getObjectFromREST(ConfigBase.getUrl(vars, StreamConfigurationConfig.class), StreamConfigurationConfig.class, security);
	}
	
}
