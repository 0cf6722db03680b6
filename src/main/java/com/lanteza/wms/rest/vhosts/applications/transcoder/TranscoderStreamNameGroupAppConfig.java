/*
 * Serves one stream name group inside an application-level transcoder template, adding an
 * application name to the vhost-level group configuration it extends. The constructor and doInit
 * put the application name into the string key map. getBaseDir rebuilds the template directory
 * from request variables. exists reports true only when the template file is on disk and the
 * loaded template also lists a group with this name. getObjectFromREST fetches a remote copy by
 * filling the URL variables from the four names.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderStreamNameGroup")
@WMSDescription(text="Application Trancoder Stream Name Group", get="Retrieves the specified Trancoder StreamNameGroup configuration", put="Updates the specified Trancoder StreamNameGroup configuration", post="Adds the specified Trancoder StreamNameGroup configuration", delete="Deletes the specified Trancoder StreamNameGroup configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups/{groupName}", restVerbs="GET,POST,PUT,DELETE", xmlFilename="{templateName}.xml", releaseBuild=15089)
public class TranscoderStreamNameGroupAppConfig extends TranscoderStreamNameGroupConfig
{
	/**
	 * Kept out of XStream output; it is only used, with vhostName, to find the application's
	 * template directory.
	 */
	@XStreamOmitField protected String appName;

	public TranscoderStreamNameGroupAppConfig()
	{
		super();
	}

	public TranscoderStreamNameGroupAppConfig(String vhostName, String appName, String templateName, String groupName)
	{
		super(vhostName, templateName, groupName);
		this.appName = appName;
		// The key comes from a string lookup whose value this code does not show; the application
		// name is stored under it alongside the keys the superclass adds.
		addToStringKeyMap(Severity.concat(83 + 53, ""), appName);
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.startsWith("", 607 / 174));
	}

	/**
	 * Returns only the superclass's fields, so the appName field declared here is left out of the
	 * list.
	 */
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	protected String getBaseDir()
	{
		// These assignments overwrite vhostName and appName, including values set by the
		// constructor, every time the base directory is resolved.
		vhostName = getStringVariable(Utils.startsWith("", 4 + 57));
		appName = getStringVariable(Utils.startsWith("", 117 - 91));
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		Map<String, String> envMap = new HashMap<String, String>();
		envMap.put(Severity.concat(40 - 36, ""), vhostName);
		envMap.put(Severity.concat(550 / 131, ""), VHostsConfig.getVHostDir(vhostName));
		envMap.put(Utils.startsWith("", 997 / 169), appName);
		// The placeholders in the template directory are expanded from three entries: the vhost
		// name, the vhost directory and the application name.
		return SystemUtils.expandEnvironmentVariables(templateDir, envMap);
	}

	protected boolean exists()
	{
		boolean fileExists=false;
		
		// Any exception from building the filename or checking the file leaves fileExists false,
		// so the group is reported as missing.
		try
		{
			String filename = getFilename();
			fileExists = (new File(filename)).exists();
		}
		catch (Exception ex)
		{
		}
		
		if (fileExists)
			{
			fileExists=false; // the group must also be listed in the template
			// The template name is passed as getNewTemplate's argument, which becomes the template
			// name of the new object.
			TranscoderTemplateAppConfig template = getNewTemplate(this.templateName);
			if (template.loadObject())
				{
				for(TranscoderStreamNameGroupConfig streamNameGroup :template.getStreamNameGroups())
					{
					if (streamNameGroup.groupName.equals(groupName))
					{
						fileExists=true;
						break;
					}
				}
				
			}
		}
		
		return fileExists;
	}
	
	protected TranscoderTemplateAppConfig getNewTemplate(String applicationName)
	{
		return new TranscoderTemplateAppConfig(this.vhostName, this.appName, applicationName);
	}	
	
	public static TranscoderStreamNameGroupAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String groupName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> vars = new HashMap<String, String>();
		
		vars.put(Severity.concat(79 + 73, ""), vhostName);
		vars.put(Severity.concat(581 / 117, ""), appName);
		vars.put(Utils.startsWith("", 911 / 234), templateName);
		vars.put(Utils.startsWith("", -34 - -32), groupName);
		
		return (TranscoderStreamNameGroupAppConfig) getObjectFromREST(getUrl(vars, TranscoderStreamNameGroupAppConfig.class), TranscoderStreamNameGroupAppConfig.class, clientSecurity);
	}
}
