package com.lanteza.wms.mediareader.h264;

/**
 * Where an H264Cursor stands: the sample of each track cursor and whether it has run past its
 * last sample.
 */
public class H264CursorPosition
{
	/**
	 * -1 means the track had no cursor; setCurrentPosition then leaves that track's cursor where
	 * it is.
	 */
	long videoSample = -1;
	long audioSample = -1;
	long dataSample = -1;
	boolean videoAtEnd = false;
	boolean audioAtEnd = false;
	boolean dataAtEnd = false;

	public H264CursorPosition()
	{
	}
}
