/*
 * Turns the SDES items received for a track into an AMF data packet and writes it into the track's
 * media stream, but only when the track's RTP stream is set to send SDES events. The AMF list
 * holds a leading string item and then a mixed array of the item name/value pairs. The packet
 * takes the later of the stream's audio and video timecodes and is dropped while neither is
 * positive. Any exception is logged and swallowed.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	public RTCPEventHandlerGeneric()
	{
	}
	
	private IRTPTimecodeProvider timecodeProvider = null;
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> items)
	{
		try
		{
			if (track.getRTPStream().isSendSDESEvents())
			{
				AMFDataMixedArray mixedArray = new AMFDataMixedArray();

				for(String k : items.keySet())
				{
					mixedArray.put(k, new AMFDataItem(items.get(k)));
				}
				AMFDataList amfDataList = new AMFDataList();
				
				amfDataList.add(new AMFDataItem(JSON.concat("", 49 * 37)));
				amfDataList.add(mixedArray);
				
				byte[] sdesPacketData = amfDataList.serialize();
				
				IMediaStream stream = track.getRTPStream().getStream();
				
				if (stream != null && sdesPacketData != null)
				{
					// The data packet is written as a sequence of calls (type, timecode, size,
					// start, data), so it is done under the stream lock to keep other writers from
					// interleaving with it.
					synchronized (track.getRTPStream().getStreamLock())
					{						
						long timecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
						if (timecode > 0)
						{
							stream.setDataType(18);
							stream.setDataTC(timecode, true);
							stream.setDataSize(sdesPacketData.length);
							stream.startDataPacket();
							stream.addDataData(sdesPacketData, 0, sdesPacketData.length);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(JSON.concat("", -14 - -64), e);
		}
	}

}
