/*
 * Properties of one DVR store as used by a conversion: its name, which tracks it carries, whether
 * it is live, its time range on the DVR timeline and in UTC, its duration, the output file name
 * and the status of its conversion.
 */
package com.lanteza.wms.dvr.converter;

/**
 * A DVR store as the converter sees it.
 */
public interface IDvrConverterStore
{
	public String getDvrStoreName();

	public void setDvrStoreName(String dvrStoreName);

	public boolean getAudioAvailable();

	public void setAudioAvailable(boolean audioAvailable);

	public boolean getVideoAvailable();

	public void setVideoAvailable(boolean videoAvailable);

	public boolean isLive();

	public void setLive(boolean isLive);

	public long getDvrStartTime();

	public void setDvrStartTime(long dvrStartTime);

	public long getDvrEndTime();

	public void setDvrEndTime(long dvrEndTime);

	public long getDuration();

	public void setDuration(long duration);

	public long getUtcStart();

	public void setUtcStart(long utcStart);

	public long getUtcEnd();

	public void setUtcEnd(long utcEnd);

	public String getOutputFilename();

	public void setOutputFilename(String outputFilename);

	/**
	 * Status of the conversion that reads this store.
	 */
	public DvrConverterStatus getConversionStatus();

	public void setConversionStatus(DvrConverterStatus conversionStatus);
}
