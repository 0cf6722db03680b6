package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.List;
import java.util.Map;

/**
 * What a decoded source frame carried besides its picture: the SEI NAL units of the source
 * packet and the packet's extra data. The video decoder keeps one per frame timecode so the
 * encoders can copy captions and extra data into the frames they make from it.
 */
public class TranscoderVideoFrameInfo
{
	private TranscoderDecodedFrame decodedFrame = null;
	/**
	 * Both stay null until set. Readers must expect null for frames that carried no SEI units or
	 * no extra data.
	 */
	private List<IPacketFragment> seiNALUnits = null;
	private Map<String, IAMFPacketExtraData> extraData = null;

	public TranscoderVideoFrameInfo(TranscoderDecodedFrame decodedFrame)
	{
		this.decodedFrame = decodedFrame;
	}

	public List<IPacketFragment> getSEINALUnits()
	{
		return seiNALUnits;
	}

	public void setSEINALUnits(List<IPacketFragment> seiNALUnits)
	{
		this.seiNALUnits = seiNALUnits;
	}

	public Map<String, IAMFPacketExtraData> getExtraData()
	{
		return extraData;
	}

	/**
	 * The values are not checked here. A value that is not an IAMFPacketExtraData fails with a
	 * ClassCastException only when it is read out as one.
	 */
	@SuppressWarnings("unchecked")
	public void setExtraData(Map<String, ?> extraData)
	{
		this.extraData = (Map<String, IAMFPacketExtraData>)extraData;
	}
}
