/*
 * Records the progress and result of converting one DVR store: store and output file names, state
 * and status code, error strings, start, end and duration values, chunk progress, and the size and
 * duration of the output file. Instances appear in a group's renditionStatusList and in a
 * DvrConverterStore's conversionStatus. All values are plain fields with matching getters and
 * setters; nothing here derives one value from another. New instances start STOPPED with code
 * NONE, zero numbers, null names and an empty error list.
 */
package com.lanteza.wms.dvr.converter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.dvr.converter.IDvrConverter.DVRCONVERTER_STATE;
import com.lanteza.wms.dvr.converter.IDvrConverter.DVRCONVERTER_STATUS_CODE;

import java.util.ArrayList;
import java.util.List;

public class DvrConverterStatus implements IDvrConverterStatus
{

	@JsonProperty("storeName")
	@XStreamAlias("StoreName")
	public String				storeName			= null;

	@JsonProperty("fileName")
	@XStreamAlias("FileName")
	public String				fileName			= null;

	@JsonProperty("state")
	@XStreamAlias("State")
	public DVRCONVERTER_STATE	state				= DVRCONVERTER_STATE.STOPPED;

	/**
	 * Named statusCode here, while the group status calls the same enum errorCode; the JSON and
	 * XML keys follow these field names.
	 */
	@JsonProperty("statusCode")
	@XStreamAlias("StatusCode")
	public DVRCONVERTER_STATUS_CODE			statusCode			= DVRCONVERTER_STATUS_CODE.NONE;

	@JsonProperty("errorStrings")
	@XStreamAlias("ErrorStrings")
	public List<String>			errorStrings		= new ArrayList<String>();

	@JsonProperty("startTime")
	@XStreamAlias("StartTime")
	public long					startTime			= 0L;

	@JsonProperty("endTime")
	@XStreamAlias("EndTime")
	public long					endTime				= 0L;

	/**
	 * Stored independently of startTime and endTime; no setter recomputes it when either end
	 * changes.
	 */
	@JsonProperty("duration")
	@XStreamAlias("Duration")
	public long					duration			= 0L;

	@JsonProperty("currentChunk")
	@XStreamAlias("CurrentChunk")
	public int					currentChunk		= 0;

	@JsonProperty("chunkCount")
	@XStreamAlias("ChunkCount")
	public int					chunkCount			= 0;

	@JsonProperty("fileSize")
	@XStreamAlias("FileSize")
	public long					fileSize			= 0L;

	@JsonProperty("fileDuration")
	@XStreamAlias("FileDuration")
	public long					fileDuration		= 0L;

	@Override
	public String getStoreName()
	{
		return storeName;
	}

	@Override
	public void setStoreName(String renditionName)
	{
		// The parameter renditionName is stored as the store name.
		this.storeName = renditionName;
	}

	@Override
	public String getFileName()
	{
		return fileName;
	}

	@Override
	public void setFileName(String outputFilename)
	{
		this.fileName = outputFilename;
	}

	@Override
	public DVRCONVERTER_STATE getState()
	{
		return state;
	}

	@Override
	public void setState(DVRCONVERTER_STATE state)
	{
		this.state = state;
	}

	@Override
	public DVRCONVERTER_STATUS_CODE getStatusCode()
	{
		return statusCode;
	}

	@Override
	public void setStatusCode(DVRCONVERTER_STATUS_CODE statusCode)
	{
		this.statusCode = statusCode;
	}

	@Override
	public List<String> getErrorStrings()
	{
		// Returns the live list; callers that modify it change this status directly.
		return errorStrings;
	}

	@Override
	public void setErrorStrings(List<String> errorStrings)
	{
		// Appends rather than replaces: a list holding ["x"] given ["y"] ends as ["x","y"]; a null
		// argument throws NullPointerException from addAll.
		this.errorStrings.addAll(errorStrings);
	}

	@Override
	public void addErrorString(String errorString)
	{
		this.errorStrings.add(errorString);
	}

	@Override
	public long getStartTime()
	{
		return this.startTime;
	}

	@Override
	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	@Override
	public long getEndTime()
	{
		return this.endTime;
	}

	@Override
	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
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
	public int getCurrentChunk()
	{
		return this.currentChunk;
	}

	@Override
	public void setCurrentChunk(int currentChunk)
	{
		this.currentChunk = currentChunk;
	}

	@Override
	public int getChunkCount()
	{
		return this.chunkCount;
	}

	@Override
	public void setChunkCount(int chunkCount)
	{
		this.chunkCount = chunkCount;
	}

	@Override
	public long getFileSize()
	{
		return fileSize;
	}

	@Override
	public void setFileSize(long fileSize)
	{
		this.fileSize = fileSize;
	}

	@Override
	public long getFileDuration()
	{
		return fileDuration;
	}

	@Override
	public void setFileDuration(long fileDuration)
	{
		this.fileDuration = fileDuration;
	}

}
