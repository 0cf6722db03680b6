package com.lanteza.wms.server;

/**
 * Told by RtmpResponseMessage when the writing of a response starts and when it ends.
 */
public interface IResponseListener
{
	/**
	 * RtmpResponseMessage calls both on a copy of its listener list, outside its lock.
	 */
	public void onResponseWriteStart(RtmpResponseMessage rtmpResponseMessage);
	public void onResponseWriteStop(RtmpResponseMessage rtmpResponseMessage);
}
