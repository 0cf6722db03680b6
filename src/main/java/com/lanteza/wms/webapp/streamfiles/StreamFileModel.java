/*
 * Web UI model for the basic settings of one stream file: the form fields for URI and
 * source-control credentials, backed by a StreamFileConfig REST object. When appName is non-empty
 * the constructor and loadRESTObjects use the application-level StreamFileAppConfig; otherwise
 * they use the vhost-level StreamFileConfig. loadUIData copies the config's values into the form
 * fields, and commitUIData writes the URI and credentials back into the config. setFieldsToSave
 * builds saveFieldList, which controls both what is saved and whether isValid checks the URI.
 */
package com.lanteza.wms.webapp.streamfiles;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.vhosts.applications.streamfiles.StreamFileAppConfig;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfig;
import com.lanteza.wms.webapp.ModelBase;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.validation.Valid;

public class StreamFileModel extends ModelBase
{
	protected String vhost;
	protected String section;
	protected String appName;
	protected String appType;
	protected String streamName;
	protected String sourceControlUserName;
	protected String sourceControlPassword;
	protected String sourceControlPassword2;
	protected Boolean sourceControlEnabled = false;
	protected String uri;

	public StreamFileModel()
	{
	}

	/**
	 * A non-empty appName selects a config scoped to vhost, application and stream; a null or ""
	 * appName selects a config scoped to vhost and stream only.
	 */
	public StreamFileModel(String vhost, String appName, String appType, String streamName)
	{
		this.vhost = vhost;
		this.appName = appName;
		this.appType = appType;
		this.streamName = streamName;
		if (appName != null && !appName.isEmpty())
			setStreamFileConfig(new StreamFileAppConfig(this.vhost, this.appName, streamName));
		else
			setStreamFileConfig(new StreamFileConfig(this.vhost, streamName));
	}

	public String getVhost()
	{
		return vhost;
	}
	
	public void setVhost(String vhost)
	{
		this.vhost = vhost;
	}
	
	public String getSection()
	{
		return section;
	}

	public void setSection(String section)
	{
		this.section = section;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppType()
	{
		return appType;
	}
	
	public void setAppType(String appType)
	{
		this.appType = appType;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getSourceControlUserName()
	{
		return sourceControlUserName;
	}

	public void setSourceControlUserName(String sourceControlUserName)
	{
		this.sourceControlUserName = sourceControlUserName;
	}

	public String getSourceControlPassword()
	{
		return sourceControlPassword;
	}

	public void setSourceControlPassword(String sourceControlPassword)
	{
		this.sourceControlPassword = sourceControlPassword;
	}

	public String getSourceControlPassword2()
	{
		return sourceControlPassword2;
	}

	public void setSourceControlPassword2(String soruceControlPassword2)
	{
		this.sourceControlPassword2 = soruceControlPassword2;
	}

	/**
	 * Alias pair: both this name and getStreamFileConfig/setStreamFileConfig read and write the
	 * same streamFileConfig field.
	 */
	public StreamFileConfig getSmileFileConfig()
	{
		return getStreamFileConfig();
	}

	public void setSmileFileConfig(StreamFileConfig streamFileConfig)
	{
		setStreamFileConfig(streamFileConfig);
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public Boolean getSourceControlEnabled()
	{
		return sourceControlEnabled;
	}

	public void setSourceControlEnabled(Boolean enabled)
	{
		sourceControlEnabled = enabled;
	}

	@Valid
	private StreamFileConfig streamFileConfig = new StreamFileConfig();

	public StreamFileConfig getStreamFileConfig()
	{
		return streamFileConfig;
	}

	public void setStreamFileConfig(StreamFileConfig streamFileConfig)
	{
		this.streamFileConfig = streamFileConfig;
	}

	/**
	 * Adds the stream file config to whatever config objects the parent collects.
	 */
	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		retVal.add(getStreamFileConfig());
		return retVal;
	}

	/**
	 * Replaces the config with the server's copy, choosing application or vhost scope by the same
	 * appName rule as the constructor; it returns true whatever the fetch yields.
	 */
	@Override
	public boolean loadRESTObjects()
	{
		if (appName != null && !appName.isEmpty())
			setStreamFileConfig(StreamFileAppConfig.getObjectFromREST(vhost, appName, streamName, getClientSecurity()));
		else
			setStreamFileConfig(StreamFileConfig.getObjectFromREST(vhost, streamName, getClientSecurity()));
		return true;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean retVal = true;

		// Each credential check runs independently and adds its own message. For example, password
		// "a" with an empty confirmation gives two mismatch messages plus one empty message for
		// sourceControlPassword2, three in all.
		if (sourceControlEnabled)
		{
			if (!sourceControlPassword.equals(sourceControlPassword2))
			{
				addErrorMessage(context, "sourceControlPassword", "{streamFiles.StreamFile.sourceControlPassword.mismatch}");
				addErrorMessage(context, "sourceControlPassword2", "{streamFiles.StreamFile.sourceControlPassword.mismatch}");
				retVal = false;
			}
			if (sourceControlPassword.isEmpty())
			{
				addErrorMessage(context, "sourceControlPassword", "{streamFiles.StreamFile.sourceControlPassword.empty}");
				retVal = false;
			}
			if (sourceControlPassword2.isEmpty())
			{
				addErrorMessage(context, "sourceControlPassword2", "{streamFiles.StreamFile.sourceControlPassword.empty}");
				retVal = false;
			}
			if (sourceControlUserName.isEmpty())
			{
				addErrorMessage(context, "sourceControlUserName", "{streamFiles.StreamFile.sourceControlUserName.empty}");
				retVal = false;
			}
		}
		if (saveFieldList == null || saveFieldList.contains("uri"))
		{
			if(uri == null || uri.isEmpty())
			{
				addErrorMessage(context, "uri", "{streamFiles.StreamFile.uri.empty}");
				retVal = false;				
			}
			else if (!uri.startsWith("udp:") 
				&& !uri.startsWith("rtsp:") 
				&& !uri.startsWith("rtmp:")
				&& !uri.startsWith("rtmps:")
				&& !uri.startsWith("wowz:")
				&& !uri.startsWith("wowzs:")
				&& !uri.startsWith("http:"))
			{
				addErrorMessage(context, "uri", "{streamFiles.StreamFile.uri.invalidPrefix}");
				retVal = false;				
			}
			
		}
		
		// ask the parent class for it's assessment
		retVal &= super.isValid(context, retVal);

		return (retVal);
	}

	@Override
	public void loadOptions()
	{
	}

	/**
	 * Runs the parent's load and loadOptions before reading the config, then mirrors config values
	 * into the form fields; a null config leaves the fields unchanged.
	 */
	@Override
	public boolean loadUIData()
	{
		super.loadUIData();
		
		loadOptions();

		boolean retVal = false;
		
		StreamFileConfig config = getStreamFileConfig();
		if (config != null)
		{
			uri = config.getUri();
			sourceControlEnabled = config.isSourceControlEnabled();
			sourceControlUserName = config.getSourceControlUserName();
			sourceControlPassword = config.getSourceControlPassword();
			// Both password fields get the stored password, so the mismatch check in isValid
			// passes until the user edits one of them.
			sourceControlPassword2 = config.getSourceControlPassword();
			// A configured driver turns source control on even when the config's own enabled flag
			// is false.
			if(config.getSourceControlDriver() != null)
				setSourceControlEnabled(true);
		}
		
		return retVal;
	}

	/**
	 * Stops before touching the config if the parent commit fails. Only URI, user name and
	 * password are copied; sourceControlEnabled and the confirmation password stay in the form
	 * model.
	 */
	@Override
	public boolean commitUIData()
	{
		if (!super.commitUIData())
			return false;
		getStreamFileConfig().setUri(uri);
		getStreamFileConfig().setSourceControlUserName(sourceControlUserName);
		getStreamFileConfig().setSourceControlPassword(sourceControlPassword);
		
		return true;
	}

	/**
	 * The URI is always saved; the credentials join the list only while source control is enabled.
	 */
	@Override
	public void setFieldsToSave()
	{
		saveFieldList = new ArrayList<String>();
		saveFieldList.add("uri");
		if(sourceControlEnabled)
		{
			saveFieldList.add("sourceControlUserName");
			saveFieldList.add("sourceControlPassword");			
		}
	}

}
