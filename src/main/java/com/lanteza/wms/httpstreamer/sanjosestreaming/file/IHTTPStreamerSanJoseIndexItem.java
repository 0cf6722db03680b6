package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One fragment of an HDS VOD rendition: its start and stop timecodes in milliseconds.
 */
public interface IHTTPStreamerSanJoseIndexItem
{
	/**
	 * Milliseconds. fillChunk takes stop minus start as the fragment duration, e.g. 20000 and
	 * 30000 give 10000.
	 */
	public long getStartTimecode();

	public long getStopTimecode();
}
