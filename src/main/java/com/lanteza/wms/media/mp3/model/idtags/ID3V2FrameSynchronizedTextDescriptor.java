package com.lanteza.wms.media.mp3.model.idtags;

/**
 * One text entry of a synchronised lyrics/text (SYLT) frame and its time stamp.
 */
public class ID3V2FrameSynchronizedTextDescriptor
{
	private long timecode = 0;
	private String value = null;

	/**
	 * There are no setters, so timecode and value are fixed once built; value may be null.
	 */
	public ID3V2FrameSynchronizedTextDescriptor(long timecode, String value)
	{
		this.timecode = timecode;
		this.value = value;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public String getValue()
	{
		return this.value;
	}
}
