/*
 * Decides, per recorder name and stream, whether DVR recording takes place.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorderControl
{
	public abstract boolean shouldDvrRecord(String recorderName, IMediaStream stream);
}
