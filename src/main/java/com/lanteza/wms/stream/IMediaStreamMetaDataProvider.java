/*
 * Receives the metadata packet list and the starting timecode when a stream starts.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	public abstract void onStreamStart(List<AMFPacket> metaDataPackets, long timecode);
}
