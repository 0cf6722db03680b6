package com.lanteza.wms.media.mp3.model.idtags;

/**
 * Result of reading a whole tag: its frames and the bytes the tag used.
 */
public class ID3DeserializeFramesResult
{
	// the frames read, null without a valid tag header
	public ID3Frames frames = null;
	// bytes consumed, 0 without a valid tag
	public int len = 0;
}
