/*
 * Describes one DVR store chosen for conversion: where it lives, its name, whether audio and video
 * are present, whether it is live, its DVR and UTC time ranges, duration, output file name and the
 * DvrConverterStatus of its conversion. The vhost, application and instance names are set only by
 * the constructor and are left out of XML output. Fields other than the store name start at false,
 * zero or null until their setters run. The Jackson and XStream annotations give the serialized
 * key names.
 */
package com.lanteza.wms.dvr.converter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

public class DvrConverterStore implements IDvrConverterStore
{
	@XStreamOmitField
	private static final Class<DvrConverterStore> CLASS = DvrConverterStore.class;
	
	/**
	 * Set only through the constructor; this class has no accessors for the three location fields,
	 * so only subclasses or package code read them.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	@XStreamOmitField
	protected String appName;
	
	@XStreamOmitField
	protected String instanceName;
	
	@JsonProperty("dvrStoreName")
	@XStreamAlias("DvrStoreName")
	protected String dvrStoreName = null;
	
	@JsonProperty("audioAvailable")
	@XStreamAlias("AudioAvailable")
	protected boolean audioAvailable = false;
	
	@JsonProperty("videoAvailable")
	@XStreamAlias("VideoAvailable")
	protected boolean videoAvailable = false;
	
	/**
	 * No initializer, so it is false until setLive is called.
	 */
	@JsonProperty("isLive")
	@XStreamAlias("IsLive")
	protected boolean isLive;
	
	@JsonProperty("dvrStartTime")
	@XStreamAlias("DvrStartTime")
	protected long dvrStartTime;
	
	/**
	 * No initializer; the DVR range and the UTC range below are separate pairs and nothing here
	 * converts between them, so each pair must be set on its own.
	 */
	@JsonProperty("dvrEndTime")
	@XStreamAlias("DvrEndTime")
	protected long dvrEndTime;
	
	/**
	 * Stored as given; it is not computed from the start and end values.
	 */
	@JsonProperty("duration")
	@XStreamAlias("Duration")
	protected long duration;
	
	@JsonProperty("utcStart")
	@XStreamAlias("UtcStart")
	protected long utcStart;
	
	@JsonProperty("utcEnd")
	@XStreamAlias("UtcEnd")
	protected long utcEnd;
	
	@JsonProperty("outputFilename")
	@XStreamAlias("OutputFilename")
	protected String outputFilename;
	
	@JsonProperty("conversionStatus")
	@XStreamAlias("ConversionStatus")
	protected DvrConverterStatus conversionStatus;
	
	/**
	 * Takes vhost, application, instance and store name in that order; none are checked, so null
	 * values are stored unchanged.
	 */
	public DvrConverterStore(String vhostname, String appname, String instanceName, String dvrStoreName)
	{
		this.vhostName = vhostname;
		this.appName = appname;
		this.instanceName = instanceName;
		this.dvrStoreName = dvrStoreName;
	}

	@Override
	public String getDvrStoreName()
	{
		return this.dvrStoreName;
	}

	@Override
	public void setDvrStoreName(String dvrStoreName)
	{
		this.dvrStoreName = dvrStoreName;
	}

	@Override
	public boolean getAudioAvailable()
	{
		return this.audioAvailable;
	}

	@Override
	public void setAudioAvailable(boolean audioAvailable)
	{
		this.audioAvailable = audioAvailable;
	}

	@Override
	public boolean getVideoAvailable()
	{
		return this.videoAvailable;
	}

	@Override
	public void setVideoAvailable(boolean videoAvailable)
	{
		this.videoAvailable = videoAvailable;
	}

	@Override
	public boolean isLive()
	{
		return this.isLive;
	}

	@Override
	public void setLive(boolean isLive)
	{
		this.isLive = isLive;
	}

	@Override
	public long getDvrStartTime()
	{
		return this.dvrStartTime;
	}

	@Override
	public void setDvrStartTime(long dvrStartTime)
	{
		this.dvrStartTime = dvrStartTime;
	}

	@Override
	public long getDvrEndTime()
	{
		return this.dvrEndTime;
	}

	@Override
	public void setDvrEndTime(long dvrEndTime)
	{
		this.dvrEndTime = dvrEndTime;
	}

	@Override
	public long getDuration()
	{
		return this.duration;
	}

	@Override
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	@Override
	public long getUtcStart()
	{
		return this.utcStart;
	}

	@Override
	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	@Override
	public long getUtcEnd()
	{
		return this.utcEnd;
	}

	@Override
	public void setUtcEnd(long utcEnd)
	{
		this.utcEnd = utcEnd;
	}
	
	@Override
	public void setOutputFilename(String outputFilename)
	{
		this.outputFilename = outputFilename;
	}
	
	@Override
	public String getOutputFilename()
	{
		return this.outputFilename;
	}
	
	@Override
	public DvrConverterStatus getConversionStatus()
	{
		return conversionStatus;
	}

	@Override
	public void setConversionStatus(DvrConverterStatus cvs)
	{
		// Stores the reference, so later updates to that status object show through this store and
		// in its serialized form.
		this.conversionStatus = cvs;
	}
}
