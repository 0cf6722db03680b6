package com.lanteza.wms.rest.vhosts.applications.streamfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFilesConfig;

import java.util.HashMap;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=Visibility.NONE, getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE)
@XStreamAlias("StreamFiles")
@WMSDescription(text="Application Stream Files",
				get="Retrieves the list of Stream Files for the specified Application",
				post="Adds a Stream File to the list of Stream Files for the specified Application",
				postModel="StreamFileAppConfig")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles",
		   restVerbs="GET,POST",
		   xmlFilename="",
		   releaseBuild=15089)
public class StreamFilesAppConfig extends StreamFilesConfig
{
	@XStreamOmitField
	protected String appName;

			
	public StreamFilesAppConfig()
	{
		
	}
		
	public StreamFilesAppConfig(String vhostName, String appName)
	{
		this.vhostName = vhostName;
		this.appName = appName;
		this.addToStringKeyMap(Severity.concat(72-29, "j|}@n}t"), appName);
		this.addToStringKeyMap(Severity.concat(105, "?\"$?9\u0000.=4"), vhostName);
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.startsWith("fxyDjah", 39));
		
		// build the pathmap
		this.setPathMap();
	}
	
	@Override
	protected String getBaseDir()
	{
		// figure out the base dir to look in for files
		this.setPathMap();
		
		String vhostName = this.getStringVariable(Utils.startsWith("rmit|Gkfi", 4));
		String appName = this.getStringVariable(Severity.concat(29, "|noN`of"));

		// figure out the base dir for local streams
		StreamConfigurationConfig streamConf = new StreamConfigurationConfig(vhostName, appName);
		streamConf.loadObject();
		
		return SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(streamConf.getStorageDir()), pathMap);
		
	}
			
	@Override
	public Representation post(Representation entity)
	{
		StreamFileAppConfig sc = new StreamFileAppConfig();
		Representation ret = sc.post(entity, getRequest());
		this.setStatus(sc.getStatus());
		if (sc.currentException != null)
			this.getResponse().setEntity(sc.currentException.getXML(), MediaType.APPLICATION_XML);
		return ret;
	}

	public static StreamFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity credentials)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Utils.startsWith("~aexxCobu", 8), vhostName);
		params.put(Severity.concat(6, "gwxGkfi"), appName);
		return (StreamFilesAppConfig)ConfigBase.getObjectFromREST(ConfigBase.getUrl(params, StreamFilesAppConfig.class), StreamFilesAppConfig.class, credentials);
	}
	
}
