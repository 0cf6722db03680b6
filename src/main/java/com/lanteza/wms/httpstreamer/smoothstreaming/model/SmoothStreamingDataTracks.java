package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/**
 * The data tracks of a live Smooth Streaming packetizer, guarded by the packetizer's manifest
 * lock.
 */
public class SmoothStreamingDataTracks
{
	/**
	 * The lock is supplied by the caller and shared with it; it is not created here.
	 */
	private Object lock = null;
	
	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}
}
