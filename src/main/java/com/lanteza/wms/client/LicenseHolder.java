package com.lanteza.wms.client;

/**
 * One licensed use (a stream, packetizer, transcoder or recorder) as a LicenseCounter sees it. It is
 * valid only while it is counted as accepted: a new holder, a rejected one and a released one are not.
 */
public class LicenseHolder
{
	private boolean counted = false;
	private boolean accepted = false;

	public LicenseHolder()
	{
	}

	public synchronized boolean isValid()
	{
		// Both flags are needed: a rejected holder is counted but not accepted.
		return counted && accepted;
	}

	/**
	 * Marks the use as counted, accepted or rejected. False when it was counted before, so the caller
	 * does not count it twice.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		// The first grab decides accepted or rejected; later grabs change nothing.
		if (counted)
			return false;
		counted = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Releases the use: returns {was counted, was counted as accepted (current)} and clears both, so a
	 * second release counts nothing and the holder is no longer valid.
	 */
	public synchronized boolean[] releaseConnection()
	{
		// Read before clearing, so the caller learns what to uncount.
		boolean[] ret = {counted, accepted};
		counted = false;
		accepted = false;
		return ret;
	}
}
