/*
 * Jackson-bound holder for an MPEG-TS filter entry: a name, a program ID, a video PID and an audio
 * PID, all stored as strings. Each field is public and mapped to its JSON property by annotation,
 * so the getters and setters just read and write those same fields.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

@WMSFilterWhiteSpace
public class MpegTSFilter
{
	@JsonProperty("name")
	public String name;

	@JsonProperty("mpegtsProgramID")
	public String mpegtsProgramID;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@JsonProperty("mpegtsVideoPID")
	public String mpegtsVideoPID;
	
	@JsonProperty("mpegtsAudioPID")
	public String mpegtsAudioPID;

	public String getMpegtsProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMpegtsProgramID(String mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public String getMpegtsVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMpegtsVideoPID(String mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public String getMpegtsAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMpegtsAudioPID(String mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	
}
