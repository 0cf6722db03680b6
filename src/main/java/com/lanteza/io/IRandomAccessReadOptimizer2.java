package com.lanteza.io;

/**
 * Collects read requests on a reader and carries them out together, joining requests that lie
 * close to each other into one read.
 */
public interface IRandomAccessReadOptimizer2
{
	/**
	 * Asks for length bytes at offset of the file, to be put into data at destOffset.
	 */
	public void addRequest(long offset, int length, byte[] data, int destOffset);

	/**
	 * Returns nothing, so a caller that needs to know whether a read failed uses flushReads2
	 * instead.
	 */
	public void flushReads();

	/**
	 * Carries out the pending requests; returns false when a read failed.
	 */
	public boolean flushReads2();

	public String getContextStr();

	public void setContextStr(String contextStr);

	public int getBufferSize();

	public void setBufferSize(int bufferSize);

	public void setDebugLog(boolean debugLog);

	public IRandomAccessReader getReader();

	public void setReader(IRandomAccessReader reader);
}
