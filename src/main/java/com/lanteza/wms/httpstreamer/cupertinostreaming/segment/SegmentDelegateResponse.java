package com.lanteza.wms.httpstreamer.cupertinostreaming.segment;

/**
 * Outcome of SegmentDelegate.getSegment: the segment was served, there is no such segment, the
 * request waits for the next part of a segment being written, or serving failed.
 */
public enum SegmentDelegateResponse
{
	SUCCESS,
	NO_SEGMENT,
	/**
	 * Unlike NO_SEGMENT, the segment exists but its next part is not written yet.
	 */
	RESPONSE_PENDING_NEXT_PART,
	INTERNAL_ERROR
}
