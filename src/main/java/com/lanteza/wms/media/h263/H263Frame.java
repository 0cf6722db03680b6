package com.lanteza.wms.media.h263;

/**
 * Picture header facts of an H.263 frame.
 */
public class H263Frame
{
	// 1 key (intra) frame, 2 inter frame, 3 disposable (B) frame
	public int frameType = 2;
}
