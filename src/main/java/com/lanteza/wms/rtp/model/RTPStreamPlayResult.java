package com.lanteza.wms.rtp.model;

/**
 * Result of starting play (or record) of an RTP stream: the range actually played, in seconds
 * (-1 if open), and the RTP-Info header value for the PLAY response.
 */
public class RTPStreamPlayResult
{
	/**
	 * Both ends start at -1, meaning open; rtpInfo stays null until a PLAY response value is set.
	 */
	private double rangeStart = -1;
	private double rangeStop = -1;
	private String rtpInfo = null;

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}
}
