package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A sparse data (text) track that a data track handler adds to the live Smooth Streaming
 * manifest: the StreamIndex type, subtype, name and language and its quality levels.
 */
public class SmoothStreamingDataTrack
{
	private String type = null;
	private String subType = null;
	private String name = null;
	private String language = null;
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
	
	public SmoothStreamingDataTrack(String type, String subType, String name, String language, List<SmoothStreamingDataTrackQualityLevel> qualityLevels)
	{
		this.type = type;
		this.subType = subType;
		this.name = name;
		this.language = language;
		// The given list is copied into this track's own list, so later changes to the caller's
		// list do not show here. A null list gives no quality levels.
		if (qualityLevels != null)
			this.qualityLevels.addAll(qualityLevels);
	}
	
	public String getType()
	{
		return type;
	}
	
	public String getSubType()
	{
		return subType;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getLanguage()
	{
		return language;
	}
	
	/**
	 * This returns the track's own list, not a copy, so changes made through it change the track.
	 */
	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return qualityLevels;
	}
}
