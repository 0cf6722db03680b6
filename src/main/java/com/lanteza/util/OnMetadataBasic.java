package com.lanteza.util;

/**
 * The common values of an onMetaData event: data rates in kbit/s, frame rate in frames per second,
 * codec ids as sent (e.g. "avc1", "mp4a", or a number as text). Missing values stay 0 or null.
 */
public class OnMetadataBasic
{
	public double audiodatarate = 0;
	public double videodatarate = 0;
	public double framerate = 0;
	/**
	 * Kept as text because senders use either a four-letter id or a number.
	 */
	public String audiocodecid = null;
	public String videocodecid = null;
}
