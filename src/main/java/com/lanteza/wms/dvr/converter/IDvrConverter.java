/*
 * Contract for converting one DVR store to a file: the converter control and output file name are
 * supplied through setters, convert runs the work, stop ends it early, and getStatus and
 * getExpireTime report on it.
 */
package com.lanteza.wms.dvr.converter;

/**
 * Converts one DVR store to a file.
 */
public interface IDvrConverter
{
	public enum DVRCONVERTER_STATE
	{
		STOPPED,
		INITIALIZING,
		RUNNING,
		SUCCESSFUL,
		ERROR
	}

	public enum DVRCONVERTER_STATUS_CODE
	{
		NONE,
		UNKNOWN,
		CONVERSION_IN_PROGRESS,
		SOURCE_ERRORS,
		ERROR_UNKNOWN_APP_INSTANCE,
		ERROR_MISSING_STORE,
		ERROR_MISSING_STORES_LIST,
		ERROR_UNKNOWN_MBR_CONVERSION_ID,
		ERROR_READING,
		ERROR_WRITING
	}

	public void setConverterControl(DvrConverterControlBase converterControl);

	public void setFilename(String filename);

	public boolean convert();

	public void stop();

	public DvrConverterStatus getStatus();

	public long getExpireTime();
}
