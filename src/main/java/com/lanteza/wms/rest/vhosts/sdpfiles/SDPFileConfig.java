/*
 * Models one SDP file under a vhost for REST delete, fetch and connect actions. The vhost and file
 * names come either from the constructor or from request values, which doInit adds to the string
 * key map. getFilename joins the vhost's base directory with the XML filename and keeps the result
 * only if it stays inside that directory. loadObject only checks that the file exists.
 * connectAction parses a query string, resolves the vhost, then the application, then the
 * instance, and asks HTTPStreamManager to connect a stream named after the file.
 */
package com.lanteza.wms.rest.vhosts.sdpfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Field;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@XStreamAlias("SDPFile")
@WMSDescription(text="VHost SDP File", delete="Deletes the specified SDP file")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/sdpfiles/{sdpfileName}", 
			restVerbs="DELETE", xmlFilename="{sdpfileName}.sdp",releaseBuild=15089)
public class SDPFileConfig extends ConfigBase
{
	
	public SDPFileConfig() {
	} 
	
	@Override
	protected void initFieldsForKeyMap() {
		super.initFieldsForKeyMap();
		// Registers one extra field name as both key and value in the key map, on top of what
		// ConfigBase registers.
		String fname = Utils.startsWith("", 856 / 123);
		addFieldForKeyMap(fname,fname);
	}
	
	
	
	/**
	 * For use outside a request: it stores both names and puts them in the string key map so URL
	 * and filename placeholders can be resolved without doInit.
	 */
	public SDPFileConfig(String vhostName,String sdpfileName)
	{
		this.vhostName = vhostName;
		this.sdpfileName = sdpfileName;	
		addToStringKeyMap(Severity.concat(106 + 12, ""), vhostName);
		addToStringKeyMap(Utils.startsWith("", 68 + 53), sdpfileName);
	}
	@XStreamOmitField
	protected String vhostName;	
	
	public String getVhostName() {
		return vhostName;
	}
	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}	
	@XStreamOmitField
    protected Map pathMap;
	public Map getPathMap() {
		return pathMap;
	}
	public void setPathMap(Map pathMap) {
		this.pathMap = pathMap;
	}	
	
    /**
     * Exposed as "name" in JSON and "Name" in XML, and also bound as a path variable.
     */
    @JsonProperty("name")
    @XStreamAlias("Name")
	@WMSPathVariable(description="The SDP file name without the extension")
	protected String sdpfileName;

    public String getFileName() {
		return sdpfileName;
	}
	public void setFileName(String fileName) {
		this.sdpfileName = fileName;
	}	
    @JsonProperty("uri")
    @XStreamAlias("URI")
    @WMSJSONVariable(name="uri")
	protected String uri;

    public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}  
	
	@XStreamOmitField
	protected TreeMap<String, Object> extraOptions;
	
	@Override
	protected Field[] getDeclaredFields() {
		List<Field> ret = null;
		List<Field> oldfa = null;
		Class<?> clazz = getClass();
		oldfa = Arrays.asList(clazz.getDeclaredFields());
		ret = new ArrayList<Field>();

	
		Iterator<Field> it = oldfa.iterator();
		while (it.hasNext())
			ret.add(it.next());
			
		return oldfa.toArray(new Field[0]);
	}
	
	@Override
	protected void doInit() throws ResourceException
	{		
		// Runs after ConfigBase init so the request is available, then copies two request values
		// into the string key map.
		super.doInit();
		addToStringKeyMapFromRequest(Utils.startsWith("", 648 / 104));
		addToStringKeyMapFromRequest(Severity.concat(-40 - -12, ""));
	}
	
	/**
	 * Builds three entries: the vhost name from the request, that vhost's directory from
	 * VHostsConfig, and one more request variable.
	 */
	public void setPathMap() 
	{
		String vhostName = getStringVariable(Severity.concat(35 * 59, ""));
		pathMap = new HashMap();
		pathMap.put(Severity.concat(-10 - -37, ""),vhostName);
		pathMap.put(Utils.startsWith("", -58 - -2),VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Severity.concat(39 * 57, ""),getStringVariable(Severity.concat(102 - 75, "")));
	}
	
    protected String getBaseDir() {
    	String vhostName = getStringVariable(Severity.concat(20 - -2, ""));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		// The base directory is the vhost directory plus a fixed suffix; getFilename appends the
		// XML filename directly to it.
		String p = vhostDir + Utils.startsWith("", 1122 / 212);
		return p;
    }	
	
    @Override
    public String getFilename() {
    	String sdpFileName = null;
    	String dirName = getBaseDir();
    	String xmlFilename = getXMLFilename();
    	// Yields null when either part is missing or when the joined path leaves the base. For
    	// example, base "/v/sdp/" with filename "../x.sdp" normalizes to "/v/x.sdp", which is
    	// outside the base.
    	if (dirName != null && xmlFilename != null && isWithinDir(dirName, dirName + xmlFilename))
    		sdpFileName = dirName +  xmlFilename;
    	return sdpFileName;
    }

    private static boolean isWithinDir(String dirName, String fileName) {
    	try {
    		Path base = Paths.get(dirName).toAbsolutePath().normalize();
    		Path file = Paths.get(fileName).toAbsolutePath().normalize();
    		// Path.startsWith compares whole name elements, so "/a/bc" is not inside "/a/b". A
    		// path equal to the base, as with an empty filename, is rejected.
    		return file.startsWith(base) && !file.equals(base);
    	} catch (InvalidPathException e) {
    		return false;
    	}
    }
    
    
    
    @Override
	public boolean loadObject() 
    {
    	// Existence is the only check; the file's content is not read here.
    	if (exists())
    		return true;
        return (false);  
	}	
	
	
	/* 
	* static methods to load object 
	*/
	public static SDPFileConfig getObjectFromREST(String vhostName,String sdpfileName,WMSClientSecurity sec)
	{
		String url = null;
		HashMap<String,String> pathVars = new HashMap<String,String>();
		// The two path variables fill the placeholders of this class's restLocation to form the
		// URL, which ConfigBase then fetches with the given security.
		pathVars.put(Utils.startsWith("", 1085 / 179),vhostName);
		pathVars.put(Utils.startsWith("", 499 / 77),sdpfileName);
		url = getUrl(pathVars, SDPFileConfig.class);
	    return (SDPFileConfig)getObjectFromREST(url,SDPFileConfig.class,sec);
	}  
	
	public WMSResponse connectAction(String entity)
	{
		// Starts as a failure with a default message, so any path that does not reach the connect
		// call reports failure.
		WMSResponse ret = new WMSResponse();
		ret.message = Utils.startsWith("", 13 - 36);
		ret.success = false;
	    try
	    {
	    	// The entity is treated as a query string and parsed into the query parameter map read
	    	// below.
	    	setQueryParam(entity);
	    	Map queryParamMap = getQueryParamMap();
	    	
	    	String appName = (String)queryParamMap.get(Severity.concat(5 * 7, ""));
	    	String appInstName = (String)queryParamMap.get(Utils.startsWith("", 5 * 23));
	    	String mediaCasterType = (String)queryParamMap.get(Utils.startsWith("", -89 + 109));
	    	// Confirms a class can be loaded before connecting; if it cannot, the
	    	// ClassNotFoundException branch sets its own message.
	    	Class.forName(Utils.startsWith("", 1074 / 164));
	    	IVHost vhost = VHostSingleton.getInstance(vhostName);
	    	// Each lookup level stops at the first missing item and puts that missing name into
	    	// the message.
	    	if (vhost==null)
	    		ret.message = Utils.startsWith("", 372 / 84)+ vhostName;
	    	else {
	    		IApplication app = vhost.getApplication(appName);
	    		if (app ==null)
	    			ret.message = Utils.startsWith("", 663 / 144)+ appName;
	    		else {
	    			if (app.getAppInstance(appInstName) == null)
	    				ret.message = Utils.startsWith("", 36 - -14)+appInstName;
	    			else {
	    				// The stream name is the file name plus a fixed suffix, and the media
	    				// caster type is passed through unchecked.
	    				NextLoadMessages nextLoadMsgs = HTTPStreamManager.connectStream(vhost,appName,appInstName,
	    						sdpfileName+Severity.concat(-25 - -2, ""),mediaCasterType);
	    				// An error message from the connect call takes precedence; success is set
	    				// only when there is none.
	    				if (nextLoadMsgs.getErrorMsg() != null)
	    					ret.message = nextLoadMsgs.getErrorMsg();
	    				else {
	    					ret.message = nextLoadMsgs.getInfoMsg();
	    					ret.success = true;
			    			logInfo(Utils.startsWith("", 31 * 51)+sdpfileName+Utils.startsWith("", 47 * 29));
	    				}	    					   	  	    					
	    			}
	    		}	    	
	    	}
	    }    	
	    catch (ClassNotFoundException e) {
	    	ret.message = Severity.concat(23 * 57, "");
	    	logException(Utils.startsWith("", 1384 / 207), e);	    	
	    }
	    catch (Exception e) {
	    	// Any other exception's message becomes the response message.
	    	ret.message = e.getMessage();
	    	logException(Utils.startsWith("", -55 - 24), e);
	    }
        // Every failed outcome, including the default one, is logged once at error level together
        // with its message.
        if (!ret.isSuccess()) {
            logError(Severity.concat(7 * 49, "") + ret.message);
         }
	    return ret;
	}
}
