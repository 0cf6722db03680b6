/*
 * Holds three strings for an application instance's transcoding, a template name and the template
 * and profile folders, which are set and read through plain accessors.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

// The application's transcoder settings (Application.xml): template names, template and profile folders.
public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance appInstance = null;
	/**
	 * All three start as empty strings rather than null, so the getters return "" until a setter
	 * runs.
	 */
	private String templateName = "";
	private String templateDir = "";
	private String profileDir = "";

	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
