package com.lanteza.wms.mediareader.mp3;

/**
 * Per reader data slot of the MP3 reader (its nodeData field); the reader keeps no values in it.
 */
public class MediaReaderMP3NodeData
{
	/**
	 * Nothing to initialize: the class declares no fields, so every instance starts and stays
	 * empty.
	 */
	public MediaReaderMP3NodeData()
	{
	}
}
