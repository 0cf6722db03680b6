package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/**
 * One QualityLevel of a Smooth Streaming data track: its FourCC and bitrate as written to the
 * manifest.
 */
public class SmoothStreamingDataTrackQualityLevel
{
	private String fourCC = null;
	/**
	 * The bitrate is kept as text exactly as it is written to the manifest. No number check is
	 * made here.
	 */
	private String bitrate = null;
	
	public SmoothStreamingDataTrackQualityLevel(String fourCC, String bitrate)
	{
		this.fourCC = fourCC;
		this.bitrate = bitrate;
	}
	
	public String getFourCC()
	{
		return fourCC;
	}
	
	public String getBitrate()
	{
		return bitrate;
	}
}
