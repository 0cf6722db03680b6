package com.lanteza.wms.serverlistener;

/**
 * Video track of the WebM file the demo publisher reads: codec id, version and picture settings.
 */
public class PublisherWebMDemoTrackVideo extends PublisherWebMDemoTrackBase
{
	public int codecId = -1;
	public int codecVersion = 0;
	public long pixelWidth = 0;
	public long pixelHeight = 0;
	public long displayWidth = 0;
	public long displayHeight = 0;
	public long[] colourSpace = null;
	/**
	 * Stays 0 when unset, so 1/frameRate then gives Infinity rather than an exception.
	 */
	public double frameRate = 0;
	public boolean interlaced = false;
}
