package com.lanteza.wms.livestreamrecord.model;

/**
 * Told when a live stream recorder opens and closes a segment (output file).
 */
public interface ILiveStreamRecordNotify
{
	/**
	 * A split recording gives one start and one end per output file.
	 */
	public void onSegmentStart(ILiveStreamRecord liveStreamRecord);

	public void onSegmentEnd(ILiveStreamRecord liveStreamRecord);
}
