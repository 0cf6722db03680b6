package com.lanteza.wms.dvr;

/**
 * Groups chunks into containers by time.
 */
public interface IDvrChunker
{
	public int getChunkGroupDuration();

	public void setChunkGroupDuration(int chunkGroupDuration);

	/**
	 * Both methods take epoch milliseconds.
	 */
	public long calculateChunkGroupTime(long epochTimeMS);

	public String determineChunkGroupIdentifier(long epochTimeMS);
}
