/*
 * Shows the live stream transcoder as an on/off switch by reading and rewriting the comma
 * separated LiveStreamTranscoder value of the loaded transcoder configuration. loadRESTObjects
 * must run first, since loadUIData reads transcoderConfig directly. commitUIData then adds or
 * removes the name and writes the list back. The config object is added to the base class's list
 * so that it is saved with the rest.
 */
package com.lanteza.wms.webapp.application.transcoder;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderAppConfig;
import com.lanteza.wms.webapp.application.ApplicationModelBase;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

/**
 * The Transcoder page of an application: whether the live stream transcoder is on (the name
 * "transcoder" is in the application's comma separated LiveStreamTranscoder list) and the
 * application's transcoder settings.
 */
public class TranscoderAppModel extends ApplicationModelBase
{
	public static final String TRANSCODER_NAME = "transcoder";

	@Valid
	protected TranscoderAppConfig transcoderConfig = null;

	protected boolean enableTranscoder = false;

	public TranscoderAppModel()
	{
	}

	public TranscoderAppModel(String vhost, String appName, String appType, String section)
	{
		super(vhost, appName, appType, section);
	}

	public TranscoderAppConfig getTranscoderConfig()
	{
		return transcoderConfig;
	}

	public void setTranscoderConfig(TranscoderAppConfig transcoderConfig)
	{
		this.transcoderConfig = transcoderConfig;
	}

	public boolean isEnableTranscoder()
	{
		return enableTranscoder;
	}

	public void setEnableTranscoder(boolean enableTranscoder)
	{
		this.enableTranscoder = enableTranscoder;
	}

	@Override
	public boolean loadRESTObjects()
	{
		transcoderConfig = TranscoderAppConfig.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		return transcoderConfig != null;
	}

	@Override
	public boolean loadUIData()
	{
		boolean retVal = false;
		if (super.loadUIData())
		{
			loadOptions();
			// For example " transcoder , other" gives ["transcoder", "other"], so the switch shows
			// on.
			enableTranscoder = getTranscoders(transcoderConfig.getLiveStreamTranscoder()).contains(TRANSCODER_NAME);
			retVal = true;
		}
		return retVal;
	}

	/**
	 * The names of a comma separated transcoder list, trimmed, without empty names.
	 */
	public static List<String> getTranscoders(String list)
	{
		// A null list gives an empty result. For example "a,,b " gives ["a", "b"].
		List<String> retVal = new ArrayList<String>();
		if (list == null)
			return retVal;
		for (String name : list.split(","))
		{
			if (!name.trim().isEmpty())
				retVal.add(name.trim());
		}
		return retVal;
	}

	@Override
	public boolean commitUIData()
	{
		if (!super.commitUIData() || transcoderConfig == null)
			return false;

		List<String> transcoders = getTranscoders(transcoderConfig.getLiveStreamTranscoder());
		// The name is added only once, at the end. For example "other" with the switch on becomes
		// "other,transcoder".
		if (enableTranscoder && !transcoders.contains(TRANSCODER_NAME))
			transcoders.add(TRANSCODER_NAME);
		else if (!enableTranscoder)
			transcoders.remove(TRANSCODER_NAME);

		// Joining with bare commas means spaces and empty entries are dropped on every commit,
		// even when the switch did not change. For example " a , ,b" becomes "a,b".
		StringBuilder list = new StringBuilder();
		for (String name : transcoders)
		{
			if (list.length() > 0)
				list.append(",");
			list.append(name);
		}
		transcoderConfig.setLiveStreamTranscoder(list.toString());
		return true;
	}

	@Override
	public void setFieldsToSave()
	{
		saveFieldList = new ArrayList<String>();
		saveFieldList.add("enableTranscoder");
	}

	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		// Adding the transcoder configuration here makes it part of the objects the base class
		// handles, along with the base class's own objects.
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		if (transcoderConfig != null)
			retVal.add(transcoderConfig);
		return retVal;
	}
}
