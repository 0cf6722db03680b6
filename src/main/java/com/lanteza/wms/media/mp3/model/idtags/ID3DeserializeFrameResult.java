package com.lanteza.wms.media.mp3.model.idtags;

/**
 * len tells the caller how far to move on; 0 means stop reading frames.
 */
public class ID3DeserializeFrameResult
{
	// the frame read, null when its bytes did not decode
	public IID3V2Frame frame = null;
	// bytes consumed, 0 when no frame header fit
	public int len = 0;
}
