package com.lanteza.wms.rtp.model;

/**
 * What a packetizer contributes to the SDP description of a track: its media lines, RTP payload
 * type, clock rate and (audio) channel count.
 */
public class RTPDescribeInfo
{
	/**
	 * Empty until a packetizer sets its media lines.
	 */
	private String sdpStr = "";
	/**
	 * -1 until a packetizer assigns an RTP payload type.
	 */
	private int sdpTypeId = -1;
	/**
	 * 90000 is the RTP clock rate used for video; audio packetizers set their own rate.
	 */
	private int timescale = 90000;
	private int channels = 1;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
