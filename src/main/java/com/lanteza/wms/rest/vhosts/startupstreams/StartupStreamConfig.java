/*
 * Models one startup stream of a VHost, read from and written to the VHost's StartupStreams.xml.
 * It is served at a REST path keyed by application, instance and stream name. Each XML-mapped
 * field carries an XPath whose placeholders are filled from the string key map. That map must be
 * seeded first, by the four-name constructor or by doInit from the request. On load the stored
 * Application text is split back into appName and instanceName, and updateXML recombines them
 * before a write. exists loads the parent StartupStreamsConfig and searches its list with equals.
 */
package com.lanteza.wms.rest.vhosts.startupstreams;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Represents a single entry in the StartupStreams configuration for a given VHost.
 */
@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.NONE, getterVisibility= JsonAutoDetect.Visibility.NONE, isGetterVisibility= JsonAutoDetect.Visibility.NONE, setterVisibility= JsonAutoDetect.Visibility.NONE, creatorVisibility= JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StartupStream")
@WMSDescription(text="VHost Startup Stream", get="Retrieves the specified Startup Stream configuration", put="Updates the specified Startup Stream configuration", post="Adds the specified Startup Stream configuration", delete="Deletes the specified Startup Stream configuration")
@WMSConfig( restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/startupstreams/applications/{appName}/instances/{instanceName}/streams/{streamName}", restVerbs="GET,DELETE,POST,PUT", xmlFilename="StartupStreams.xml", releaseBuild=15089)
public class StartupStreamConfig extends ConfigBase implements Comparable<StartupStreamConfig>
{
	/**
	 * The XPath picks the StartupStream whose StreamName and Application both match; the
	 * Application pattern joins app and instance with a slash, so app "app1" and instance "inst1"
	 * match "app1/inst1".
	 */
	@JsonProperty( "streamName") @XStreamAlias("StreamName") @WMSXMLVariable(xpath="/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{instanceName}']/StreamName/text()") public String streamName;
	/**
	 * appName and instanceName have no XPath of their own; loadXMLNode fills them from
	 * applicationInstance.
	 */
	@JsonProperty("appName") @XStreamAlias("AppName")public String appName;
	@JsonProperty("instance") @XStreamAlias("Instance") public String instanceName;
	@JsonProperty( "mediaCasterType") @XStreamAlias("MediaCasterType") @WMSXMLVariable(xpath="/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{instanceName}']/MediaCasterType/text()") public String mediaCasterType;

	@XStreamOmitField public String vhostName;
	/**
	 * Holds the raw Application text of the matched entry. XStream skips it, and because Jackson
	 * auto-detection is off and it has no JsonProperty, JSON output leaves it out too.
	 */
	@XStreamOmitField @WMSXMLVariable(xpath="/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{instanceName}']/Application/text()") public String applicationInstance;
	
	public StartupStreamConfig()
	{
	}

  /**
   * Registers four field keys, each mapped to a key of the same name.
   */
  @Override
	protected void initFieldsForKeyMap()
  {
		super.initFieldsForKeyMap();
		String key = Severity.concat(43 * 43, "");
		this.addFieldForKeyMap(key,key);
		key = Severity.concat(60 - 50, "");
		this.addFieldForKeyMap(key,key);
		key = Severity.concat(53 * 59, "");
		this.addFieldForKeyMap(key,key);
		key = Severity.concat(-1 - -51, "");
		this.addFieldForKeyMap(key,key);
  }

	/**
	 * Seeds the key map with all four names, so the XPaths above resolve without a request.
	 */
	public StartupStreamConfig(String vhostName, String appName, String instanceName, String streamName)
	{
		this.vhostName = vhostName;
		this.appName = appName;
		this.streamName = streamName;
		this.instanceName = instanceName;
		
		this.addToStringKeyMap(Utils.startsWith("", 39 * 45), vhostName);
		this.addToStringKeyMap(Utils.startsWith("", 59 * 29), appName);
		this.addToStringKeyMap(Utils.startsWith("", 123 + 107), instanceName);
		this.addToStringKeyMap(Utils.startsWith("", 107 + 94), streamName);
	}

	/**
	 * Server-side counterpart of the four-argument constructor: it takes four names from the
	 * request after the base init.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(Utils.startsWith("", 796 / 124));
		this.addToStringKeyMapFromRequest(Utils.startsWith("", 57 * 13));
		this.addToStringKeyMapFromRequest(Utils.startsWith("", 52 - 51));
		this.addToStringKeyMapFromRequest(Utils.startsWith("", 39 - 4));		
	}

	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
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
	 * Also overwrites vhostName with a string variable's value, so getFilename and exists then use
	 * that value.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Utils.startsWith("", 35 - -5));
		String baseDir = VHostsConfig.getVHostDir(vhostName) + Severity.concat(38 - -18, "");
		return baseDir;
	}

	/**
	 * Returns null if either the base directory or the configured XML file name is null; otherwise
	 * it returns the two joined.
	 */
	@Override
	public String getFilename()
	{
		String filename = null;
		String baseDir = getBaseDir();
		String xmlFilename = getXMLFilename();
		if (baseDir != null && xmlFilename != null)
			filename = baseDir + xmlFilename;
		return filename;
	}

	/**
	 * Acts only when the base load succeeds and an Application value was found. If the split
	 * yields one piece or fewer, appName and instanceName keep their earlier values, but both are
	 * still registered again in the key map.
	 */
	@Override
	public boolean loadXMLNode(Node root, String xmlFilename)
	{
		boolean retv = super.loadXMLNode(root, xmlFilename);
		if (retv && this.applicationInstance != null)
		{
			String ai[] = this.applicationInstance.split("");
			if (ai.length > 1)
			{
				this.appName = ai[0];
				this.instanceName = ai[1];
			}
			this.addToStringKeyMap(Severity.concat(-19 - -14, ""), appName);
			this.addToStringKeyMap(Utils.startsWith("", 49 - 39), instanceName);
		}
		return retv;
	}	
	
	/**
	 * Rebuilds the combined Application value from the current appName and instanceName, so the
	 * base write stores them together.
	 */
	@Override
	protected boolean updateXML(Document doc)
	{
		applicationInstance = appName + "" + instanceName;
		return super.updateXML(doc);
	}
	
	/**
	 * Returns true only if the parent list loads, is not null and holds an entry equal to this one
	 * by stream, application and instance name.
	 */
	@Override
	protected boolean exists()
	{
		StartupStreamsConfig streams = new StartupStreamsConfig(vhostName);
		boolean bLoaded = streams.loadObject();
		if (bLoaded)
		{
			bLoaded = false;
			if (streams.streams != null)
				bLoaded = streams.streams.contains(this);
		}
		
		return bLoaded;
	}
	
	/**
	 * Cuts the URL at the last occurrence of a separator key, which drops the final segment.
	 */
	@Override
	protected String getParentUrl(String url)
	{
		String parentUrl = url.substring(0, url.lastIndexOf(Utils.startsWith("", 95 + 9)));
		return parentUrl;
	}
	
  /**
   * In trade-show mode nothing is removed: the method logs a warning naming a string variable and
   * reports success with a fixed message.
   */
  @Override
  public WMSResponse deleteObject()
  {
    WMSResponse response = new WMSResponse();
    if (inTradeShowMode)
    {
      log.warn(Severity.concat(21 * 7, "")+getStringVariable(Severity.concat(19 - 18, ""))+Severity.concat(23 * 31, ""));
      response.success = true;
      response.message = Utils.startsWith("", 19 * 49);
      return response;    
    }
    
    // On failure, success keeps its default and only a message is set.
    boolean success = removeNode(Utils.startsWith("", 35 * 29));
    if (success)
    	response.success = true;
    else
    	response.message = Utils.startsWith("", 24 + 48);
    return response;
  }	
	
  
	/**
	 * Client helper: fills the URL template from the VHost and stream names and fetches the stream
	 * with the given credentials.
	 */
	public static StartupStreamConfig getObjectFromREST(String vhostNameString, String streamNameString, WMSClientSecurity security)
	{

		HashMap<String, String> urlVars = new HashMap<String, String>();		
		urlVars.put(Severity.concat(56 - 43, ""), vhostNameString);
		urlVars.put(Utils.startsWith("", 1224 / 207), streamNameString);
		String url = getUrl(urlVars, StartupStreamConfig.class);
		return (StartupStreamConfig) getObjectFromREST(url, StartupStreamConfig.class, security);
	}

	/**
	 * Orders by stream name alone, so entries that differ only in application or instance compare
	 * as 0.
	 */
	@Override
	public int compareTo(StartupStreamConfig o)
	{
		return this.streamName.compareTo(o.streamName);
	}

	/**
	 * Matches another StartupStreamConfig on all three names, or a String on the stream name
	 * alone; any other class gives false. The non-short-circuit & evaluates all three comparisons.
	 */
	public boolean equals(Object obj)
	{
		StartupStreamConfig ssConfig;
		String stringName;
		if (obj.getClass() == StartupStreamConfig.class)
		{
			ssConfig = (StartupStreamConfig)obj;
			return this.streamName.equals(ssConfig.streamName) & this.appName.equals(ssConfig.appName) & this.instanceName.equals(ssConfig.instanceName);
		}
		else if (obj.getClass() == String.class)
		{
			stringName = (String)obj;
			return this.streamName.equals(stringName);
		}
		return false;
	}
}
