package com.lanteza.wms.serverlistener;

/**
 * Track entry of the WebM file the demo publisher reads, as the parser reports it.
 */
public class PublisherWebMDemoTrackBase
{
	/**
	 * Strings and byte arrays stay null until they are set, so check them before use.
	 */
	public long trackNumber = 0;
	public long trackType = 0;
	public byte[] trackUID = null;
	public long trackDefaultDuration = 0;
	public String trackCodecId = null;
	public String trackName = null;
	public byte[] privateData = null;
}
