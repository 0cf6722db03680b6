/*
 * Lists the stream name groups of an application-level transcoder template and accepts POSTs that
 * add a group. loadObject loads the template and rebuilds the inherited streamNameGroups list as
 * short name-and-link entries. post hands the request body to a fresh
 * TranscoderStreamNameGroupAppConfig, then copies its status and any error XML onto this response.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupsConfig;

import java.util.HashMap;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderStreamNameGroups")
@WMSDescription(text="Application Transcoder Stream Name Groups", get="Retrieves the list of Transcoder Stream Name Groups for the specified Template", post="Adds a Transcoder Stream Name Groups Configuration to the specified Template", postModel="TranscoderStreamNameGroupAppConfig")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups", restVerbs="GET,POST", xmlFilename="", releaseBuild=15089)
public class TranscoderStreamNameGroupsAppConfig extends TranscoderStreamNameGroupsConfig
{
	/**
	 * Left out of XStream output; it is passed to the template so its files are found under this
	 * application.
	 */
	@XStreamOmitField protected String appName;
	
	protected void initFieldsForKeyMap()
	{
		super.initFieldsForKeyMap();
		String key = Severity.concat(9 * 21, "");
		// The key is registered as a field that maps to itself.
		addFieldForKeyMap(key, key);
	}

	public TranscoderStreamNameGroupsAppConfig()
	{
		super();
	}
	
	public TranscoderStreamNameGroupsAppConfig(String vhostName, String appName,String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		addToStringKeyMap(Severity.concat(1005 / 191, ""), appName);
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.concat(816 / 162, ""));
	}

	public boolean loadObject()
	{
		TranscoderTemplateAppConfig template = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		// The template's load result is not checked, and loadObject returns true in every case.
		template.loadObject();
		// The list is cleared before refilling, so calling loadObject again does not add duplicate
		// entries.
		streamNameGroups.clear();
		for (TranscoderStreamNameGroupConfig streamNameGroup : template.getStreamNameGroups())
			streamNameGroups.add(new ShortObject(streamNameGroup.groupName, getUrl()+ "" + streamNameGroup.groupName));
		return true;		
	}

	@Override
	public Representation post(Representation entity)  
	{
		TranscoderStreamNameGroupAppConfig newStreamNameGroup = new TranscoderStreamNameGroupAppConfig();
		Representation result = newStreamNameGroup.post(entity, this.getRequest());
		// The delegate's status is copied. The response entity is replaced with the delegate's
		// error XML only when the delegate recorded an exception.
		setStatus(newStreamNameGroup.getStatus());
		if (newStreamNameGroup.currentException !=null)
			this.getResponse().setEntity(newStreamNameGroup.currentException.getXML(), MediaType.APPLICATION_XML);
		return result;
	}
	
	public static TranscoderStreamNameGroupsAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> vars = new HashMap<String, String>();	
		vars.put(Utils.startsWith("", 548 / 90), vhostName);
		vars.put(Utils.startsWith("", 8 - -44), appName);	
		vars.put(Utils.startsWith("", 11 + 34), templateName);

		return (TranscoderStreamNameGroupsAppConfig) getObjectFromREST(getUrl(vars, TranscoderStreamNameGroupsAppConfig.class), TranscoderStreamNameGroupsAppConfig.class, clientSecurity);
	}
}
