/*
 * Adds callbacks for a stream's metadata packet and for a raw pause with its location.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	public abstract void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);

	public abstract void onPauseRaw(IMediaStream stream, boolean isPause, double location);
}
