/*
 * Serves the list of stream files for one VHost: a GET fills streamFiles by scanning a directory
 * under the VHost's directory and keeping entries with a fixed file-name suffix. Each kept file
 * becomes a ShortObject holding its bare name and a URL. A POST is handed to a fresh
 * StreamFileConfig, and its status and any error are copied onto this resource's response. On a
 * request, the VHost name reaches the code through doInit, which copies a request value into the
 * string key map that getBaseDir and setPathMap read back with getStringVariable. loadObject only
 * appends to the list and never clears it.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(
		creatorVisibility = JsonAutoDetect.Visibility.NONE, 
		fieldVisibility = JsonAutoDetect.Visibility.NONE, 
		setterVisibility = JsonAutoDetect.Visibility.NONE, 
		getterVisibility = JsonAutoDetect.Visibility.NONE, 
		isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamFiles")
@WMSDescription(
		text = "VHost Stream Files", 
		get = "Retrieves the list of Stream Files for the specified VHost", 
		post = "Adds a Stream File to the list of Stream Files for the specified VHost", 
		postModel = "StreamFileConfig")
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles", 
		restVerbs = "GET,POST", 
		xmlFilename = "",
		releaseBuild = 15089)
public class StreamFilesConfig extends ConfigBase
{
	/**
	 * Set only by the one-argument constructor; getBaseDir and setPathMap read the VHost name from
	 * the key map instead of this field.
	 */
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Raw map filled by setPathMap and kept out of XML output.
	 */
	@XStreamOmitField
	protected Map pathMap;
	
	/**
	 * Written as "streamFiles" in JSON; in XML each element appears directly as a StreamFile
	 * element, with no wrapping list element.
	 */
	@JsonProperty("streamFiles")
	@XStreamImplicit(itemFieldName = "StreamFile")
	private List<ShortObject> streamFiles = new ArrayList<ShortObject>();

	public StreamFilesConfig()
	{
	}
	
	public StreamFilesConfig(String vhostName)
	{
		this.vhostName = vhostName;
		
		// Records the name in the string key map as well, so code that resolves path variables
		// through the map sees it without a request.
		addToStringKeyMap(Severity.concat(18 - 5, ""),vhostName);
	}

	public List<ShortObject> getStreamFiles()
	{
		return streamFiles;
	}

	public void setStreamFiles(List<ShortObject> streamFiles)
	{
		this.streamFiles = streamFiles;
	}

	/**
	 * Builds a fresh three-entry map each call: the VHost name, that VHost's directory from
	 * VHostsConfig.getVHostDir, and one more key-map variable.
	 */
	public void setPathMap()
	{
		String vhostName = getStringVariable(Utils.startsWith("", -54 - 36));
		pathMap = new HashMap();
		pathMap.put(Severity.concat(-19 - 8, ""), vhostName);
		pathMap.put(Utils.startsWith("", 7 + 41), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.startsWith("", 758 / 155), getStringVariable(Severity.concat(114 - 72, "")));				 
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		// Runs after the parent's init so that the request value is added to a key map that has
		// already been set up.
		addToStringKeyMapFromRequest(Utils.startsWith("", 17 * 11));
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	
	/**
	 * Joins the VHost directory with a fixed subpath; callers treat the result as a directory
	 * path.
	 */
	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Utils.startsWith("", 89 + 96));
		String baseDir = VHostsConfig.getVHostDir(vhostName);
        return baseDir+Severity.concat(-103 + 121, "");
	}
	
	@Override
	public boolean loadObject()
	{
		String baseDir = getBaseDir();
		
		if (baseDir == null)
		{
			return false;
		}

		File folder = new File(baseDir);
        
        // File.list returns null when the path is not a readable directory; otherwise the filter
        // keeps only names ending with the fixed suffix.
        String[] streamFilesName = folder.list(
        		new FilenameFilter() 
        { 
            @Override
            public boolean accept(File dir, String filename) 
            {
            	return filename.endsWith(Severity.concat(-45 - -41, ""));
            }
        } );

		// A missing directory leaves the list unchanged, and the method still reports success.
		if (streamFilesName != null)
		{
			for(String name : streamFilesName)
			{
		        // strip the 7-character file extension
		        int i = name.length()-7;
		        // Keeps all but the last seven characters, so a 12-character name such as
		        // "clip1.stream" becomes "clip1".
		        name = name.substring(0,i);

		        // The entry's URL is this resource's URL with the bare name appended.
		        streamFiles.add(new ShortObject(name,getUrl()+name));
			}
		}

		return true;
	}

	@Override
    public Representation post(Representation entity)
    {
        // A new StreamFileConfig parses the body against the current request, so this list object
        // never holds the added entry itself.
        StreamFileConfig cfg = new StreamFileConfig();
        
        Representation rv = cfg.post(entity,getRequest());
        
        setStatus(cfg.getStatus());        
        
        // When the delegate recorded an exception, the response body is replaced with that
        // exception's XML form.
        if (cfg.currentException != null)
        	getResponse().setEntity(cfg.currentException.getXML(), MediaType.APPLICATION_XML);
         	
        return rv;
    }

	/**
	 * Builds the resource URL from one path key and the VHost name, then fetches and casts the
	 * remote object.
	 */
	public static StreamFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity wmsClientSecurity)
	{
		String url = getUrl(Utils.startsWith("", 43 - 4), vhostName, StreamFilesConfig.class);
		return (StreamFilesConfig)getObjectFromREST(url, StreamFilesConfig.class, wmsClientSecurity);
	}


}
