/*
 * Web UI model for the advanced settings of a stream file. It fetches a StreamFileConfigAdv over
 * REST at application or vhost scope, optionally restricted to one section, with "*" meaning all.
 * loadUIData hides sections that do not fit the stream's URI scheme and then fills advancedTables
 * for display. commitUIData fetches again and applies the edited tables to that fresh copy;
 * setFieldsToSave marks the tables and advanced settings for saving.
 */
package com.lanteza.wms.webapp.streamfiles;

import com.lanteza.wms.rest.AdvancedSetting;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.vhosts.applications.streamfiles.StreamFileAppConfigAdv;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfigAdv;
import com.lanteza.wms.webapp.ModelBaseAdv;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.validation.Valid;

public class StreamFileModelAdv extends ModelBaseAdv
{

	protected String vhost;
	protected String appName;
	protected String appType;
	protected String streamName;
	protected boolean ptzEnabled = false;

	/**
	 * Defaults to vhost "unknown", empty application, type and stream names, and advSection "*".
	 */
	public StreamFileModelAdv()
	{
		this("unknown", "", "", "");
	}

	public StreamFileModelAdv(String vhost, String appName, String appType, String streamName)
	{
		this(vhost, appName, appType, streamName, "*");
	}

	/**
	 * The streamFileConfigAdv field initializer runs before this body, so each section the empty
	 * config reports gets an empty table before any REST data is loaded.
	 */
	public StreamFileModelAdv(String vhost, String appName, String appType, String streamName, String advSection)
	{
		this.vhost = vhost;
		this.appName = appName;
		this.appType = appType;
		this.streamName = streamName;
		this.advSection = advSection;
		// setup the UI data objects
		for (String sec : streamFileConfigAdv.getAllSections())
		{
			advancedTables.put(sec, new ArrayList<>());
		}
	}

	public String getVhost()
	{
		return vhost;
	}

	public void setVhost(String vhost)
	{
		this.vhost = vhost;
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

	public boolean isPtzEnabled()
	{
		return ptzEnabled;
	}

	public void setPtzEnabled(boolean ptzEnabled)
	{
		this.ptzEnabled = ptzEnabled;
	}

	@Valid
	protected StreamFileConfigAdv streamFileConfigAdv = new StreamFileConfigAdv();

	public StreamFileConfigAdv getStreamFileConfigAdv()
	{
		return streamFileConfigAdv;
	}

	public void setStreamFileConfigAdv(StreamFileConfigAdv streamFileConfigAdv)
	{
		this.streamFileConfigAdv = streamFileConfigAdv;
	}

	// gets information from Server
	private void setServerAdvFromREST()
	{
		// appName decides application or vhost scope. A specific section adds the query
		// "s=<section>", so advSection "RTSP" sends "s=RTSP"; a null, "" or "*" section fetches
		// everything.
		if (appName != null && !appName.isEmpty())
		{
			if (advSection != null && !advSection.isEmpty() && !advSection.equals("*"))
				streamFileConfigAdv = StreamFileAppConfigAdv.getObjectFromREST(vhost, appName, streamName, "s=" + advSection, getClientSecurity());
			else
				streamFileConfigAdv = StreamFileAppConfigAdv.getObjectFromREST(vhost, appName, streamName, getClientSecurity());
		}
		else
		{
			if (advSection != null && !advSection.isEmpty() && !advSection.equals("*"))
				streamFileConfigAdv = StreamFileConfigAdv.getObjectFromREST(vhost, streamName, "s=" + advSection, getClientSecurity());
			else
				streamFileConfigAdv = StreamFileConfigAdv.getObjectFromREST(vhost, streamName, getClientSecurity());
		}
	}

	@Override
	public boolean hasWarnings()
	{
		boolean retVal = false;
		if (!ignoreWarnings)
		{
		
		}
		retVal |= super.hasWarnings();

		return (retVal);
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean retVal = true;

		// ask the parent class for it's assessment
		retVal &= super.isValid(context, retVal);

		return (retVal);
	}

	/**
	 * The advanced config is included only when advSection is one of its sections, "*" or
	 * "Custom".
	 */
	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		if (streamFileConfigAdv.getAllSections().contains(advSection) || advSection.equals("*") || advSection.equals("Custom"))
			retVal.add(streamFileConfigAdv);
		return retVal;
	}

	@Override
	public boolean loadUIData()
	{
		boolean retVal = false;

		setServerAdvFromREST();

		// The URI is read and then removed from Common, so it does not appear among the settings
		// passed to loadAdvancedData.
		AdvancedSetting advUri = streamFileConfigAdv.getAdvSetting("Common", "uri");
		streamFileConfigAdv.removeAdvSetting("Common", "uri");
		if (advUri != null && advUri.value != null && !advUri.value.isEmpty())
		{
			String uri = advUri.value.toLowerCase();
			if (uri.startsWith("udp"))
			{
				streamFileConfigAdv.removeSection("RTSP");
				streamFileConfigAdv.removeSection("LiveStreamRepeater");
				streamFileConfigAdv.removeSection("SHOUTcast-Icecast");
			}
			else if (uri.startsWith("rtsp") || (uri.startsWith("http") && uri.contains(".sdp")))
			{
				streamFileConfigAdv.removeSection("MPEG-TS");
				streamFileConfigAdv.removeSection("LiveStreamRepeater");
				streamFileConfigAdv.removeSection("SHOUTcast-Icecast");
			}
			else if (uri.startsWith("rtmp") || uri.startsWith("wowz"))
			{
				streamFileConfigAdv.removeSection("MPEG-TS");
				streamFileConfigAdv.removeSection("RTSP");
				streamFileConfigAdv.removeSection("SHOUTcast-Icecast");
			}
			else if (uri.startsWith("http"))
			{
				streamFileConfigAdv.removeSection("MPEG-TS");
				streamFileConfigAdv.removeSection("RTSP");
				streamFileConfigAdv.removeSection("LiveStreamRepeater");
			}
			// SourceControl is hidden only inside this branch, so a config with no URI keeps every
			// section, SourceControl included.
			if (streamFileConfigAdv.getSourceControlDriver() == null || streamFileConfigAdv.getSourceControlDriver().isEmpty())
				streamFileConfigAdv.removeSection("SourceControl");
		}

		// get the advancedTables data for the Web UI
		loadAdvancedData(streamFileConfigAdv);

		return retVal;
	}

	/**
	 * Fetches again so the edits are applied to the full server settings, not to the copy that
	 * loadUIData trimmed.
	 */
	@Override
	public boolean commitUIData()
	{	
		setServerAdvFromREST();
		commitUIDataAdv(streamFileConfigAdv);
		return true;
	}

	/**
	 * Saves the UI tables and marks the config's advancedSettings for saving as well.
	 */
	@Override
	public void setFieldsToSave()
	{
		saveFieldList = new ArrayList<String>();
		saveFieldList.add("advancedTables");
		streamFileConfigAdv.addToSaveFieldList("advancedSettings");
	}
}
