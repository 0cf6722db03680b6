package com.lanteza.wms.livestreamrecord.manager;

/**
 * Names the file a stream recorder writes its next segment or version to.
 */
public interface IStreamRecorderFileVersionDelegate
{
	/**
	 * Returns a full file path. The implementations here return null if naming fails.
	 */
	public String getFilename(IStreamRecorder recorder);
}
