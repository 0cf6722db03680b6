package com.lanteza.wms.livestreamrecord.model;

/**
 * Names the file a live stream recorder writes its next segment or version to.
 */
public interface ILiveStreamRecordFileVersionDelegate
{
	/**
	 * Returns the full path the recorder opens as its next file.
	 */
	public String getFilename(ILiveStreamRecord streamRecord);
}
