/*
 * Advanced view of an application stream file that reuses StreamFileConfigAdv but places .stream
 * files in the application's stream storage directory. The vhost, app and stream file names enter
 * the string key map either through the three-argument constructor or from the request in doInit.
 * getBaseDir reads them back and loads a StreamConfigurationConfig for that application. It then
 * expands that config's storage path, which is the file's directory.
 */
package com.lanteza.wms.rest.vhosts.applications.streamfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfigAdv;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE,getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamFile")
@WMSDescription
(
	text = "Application Advanced Stream File",
	get = "Retrieves the Advanced Stream File configuration",
	put = "Updates the Advanced Stream File configuration"
)
@WMSConfig
(
	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles/{streamfileName}/adv",
	restVerbs = "GET,PUT",
	xmlFilename = "{streamfileName}.stream",
	releaseBuild=15089
)
public class StreamFileAppConfigAdv extends StreamFileConfigAdv
{

	// Omitted from XStream, and hidden from reflection because getDeclaredFields returns only the
	// superclass's fields.
	@XStreamOmitField
	protected String appName;
		
	public StreamFileAppConfigAdv()
	{
	}

	// Sets the inherited fields directly and registers key-map entries; getBaseDir later reads the
	// vhost and app names back through getStringVariable.
	public StreamFileAppConfigAdv(String vhostName, String appName, String streamFileName)
	{
		this.vhostName = vhostName;
		this.appName = appName;
		this.streamfileName = streamFileName;
		

		addToStringKeyMap(Severity.concat(61 * 27, ""), vhostName);	
		addToStringKeyMap(Severity.concat(640 / 178, ""), appName);	
		addToStringKeyMap(Utils.startsWith("", -20 - 17), streamFileName);
	}
	
	@Override
	protected void doInit() throws ResourceException
	{	
		super.doInit();
		
		// Adds one more request attribute to the key map after the base init; pathMap is rebuilt
		// afterwards so it sees that entry.
		addToStringKeyMapFromRequest(Severity.concat(52 - 19, ""));			
		setPathMap();
	}

	@Override
	protected String getBaseDir()
	{
		// pathMap must be current before the second expansion below.
		setPathMap();
				
        String vhostName = getStringVariable(Severity.concat(33 * 51, ""));
        String appName = getStringVariable(Severity.concat(52 + 99, ""));

		StreamConfigurationConfig streamConfigurationConfig = new StreamConfigurationConfig(vhostName, appName);

        // Each call reloads the application's stream configuration from its XML to get the storage
        // directory.
        streamConfigurationConfig.loadObject();
        String streamDir = streamConfigurationConfig.getStorageDir();
		// Expands the path in two passes: first with the default variable set, then with this
		// object's pathMap.
		streamDir = SystemUtils.expandEnvironmentVariables(streamDir);
		streamDir = SystemUtils.expandEnvironmentVariables(streamDir, pathMap);

        return streamDir + "";
	}
	
	@Override
	protected Field[] getDeclaredFields()
	{
		// For an instance of this class, this returns StreamFileConfigAdv's fields, so appName is
		// left out.
		return this.getClass().getSuperclass().getDeclaredFields();
	}
	
	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}
	
	// Fills the URL template variables with the three names, then fetches and deserializes this
	// class from the REST endpoint.
	public static StreamFileAppConfigAdv getObjectFromREST(String vhostName, String appName, String streamfileName, WMSClientSecurity security)
	{
		HashMap<String, String> vars = new HashMap<String, String>();
		vars.put(Utils.startsWith("", -9 + 18), vhostName);
		vars.put(Utils.startsWith("", 98 - 7), appName);
		vars.put(Severity.concat(25 * 31, ""), streamfileName);

		return (StreamFileAppConfigAdv)getObjectFromREST(getUrl(vars, StreamFileAppConfigAdv.class), StreamFileAppConfigAdv.class, security);
	}
	
	// Same as the four-argument form, except that a non-empty tagSuffix is appended as-is to the
	// end of the built URL; a null or empty suffix leaves the URL unchanged.
	public static StreamFileAppConfigAdv getObjectFromREST(String vhostName, String appName, String streamfileName, String tagSuffix, WMSClientSecurity security)
	{
		HashMap<String, String> vars = new HashMap<String, String>();
		vars.put(Severity.concat(-41 - 57, ""), vhostName);
		vars.put(Severity.concat(1266 / 192, ""), appName);
		vars.put(Utils.startsWith("", 697 / 178), streamfileName);

		String restURL = getUrl(vars, StreamFileAppConfigAdv.class);
		
		// The suffix is appended without encoding or a separator, so the caller must supply any
		// leading character it needs.
		if(tagSuffix!=null && !tagSuffix.isEmpty())
			restURL += "" + tagSuffix;
		
		return (StreamFileAppConfigAdv)getObjectFromREST(restURL, StreamFileAppConfigAdv.class, security);
	}
	
}
