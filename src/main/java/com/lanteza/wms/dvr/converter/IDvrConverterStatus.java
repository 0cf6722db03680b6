/*
 * States what each conversion status must expose: store and file names, state, status code, error
 * strings, start, end and duration, chunk progress, and output file size and duration, with
 * DvrConverterStatus as the implementation.
 */
package com.lanteza.wms.dvr.converter;

import com.lanteza.wms.dvr.converter.IDvrConverter.DVRCONVERTER_STATE;
import com.lanteza.wms.dvr.converter.IDvrConverter.DVRCONVERTER_STATUS_CODE;

import java.util.List;

public interface IDvrConverterStatus
{
	public String getStoreName();

	/**
	 * The renditionName parameter sets the value getStoreName returns.
	 */
	public void setStoreName(String renditionName);

	public String getFileName();

	public void setFileName(String outputFilename);

	public DVRCONVERTER_STATE getState();

	public void setState(DVRCONVERTER_STATE state);

	public DVRCONVERTER_STATUS_CODE getStatusCode();

	/**
	 * The errorCode parameter sets the value getStatusCode returns.
	 */
	public void setStatusCode(DVRCONVERTER_STATUS_CODE errorCode);

	public List<String> getErrorStrings();

	/**
	 * DvrConverterStatus implements this by appending to its current list rather than replacing
	 * it.
	 */
	public void setErrorStrings(List<String> errorStrings);

	public void addErrorString(String errorString);

	public long getStartTime();

	public void setStartTime(long startTime);

	public long getEndTime();

	public void setEndTime(long endTime);

	public long getDuration();

	public void setDuration(long duration);

	public int getCurrentChunk();

	public void setCurrentChunk(int currentChunk);

	public int getChunkCount();

	public void setChunkCount(int chunkCount);

	public long getFileSize();

	public void setFileSize(long fileSize);

	public long getFileDuration();

	public void setFileDuration(long fileDuration);
}
