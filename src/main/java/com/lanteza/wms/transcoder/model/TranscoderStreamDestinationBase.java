/*
 * Fields shared by the audio and data output parts: codec, codec version, implementation code,
 * bitrate with a thread-safe runtime override, sample rate, GPU id, native extra-data text, and a
 * logStop flag guarded by a lock. init replaces the part's own lock with the destination's, so
 * logStop access is serialized across the parts of one destination.
 */
package com.lanteza.wms.transcoder.model;

import java.util.concurrent.atomic.AtomicInteger;

public class TranscoderStreamDestinationBase
{
	// codec -1 means pass-through, -2 means disabled
	protected int codec = -1;
	protected int codecVersion = 0;
	protected int implementation = 0;
	protected int bitrate = 0;
	/**
	 * -1 means no runtime override is set. An AtomicInteger lets another thread set it without
	 * taking the lock.
	 */
	protected AtomicInteger bitrateUpdate = new AtomicInteger(-1);
	protected String bitrateStr = null;
	protected int sampleRate = 0;
	protected TranscoderStreamDestination destination = null;
	protected int gpuid = -1;
	protected boolean logStop = false;
	protected Object lock = new Object();
	protected String nativeExtraDataStr = null;

	public void init(TranscoderStreamDestination destination)
	{
		this.lock = destination.getLock();
	}
	
	public boolean isPassThrough()
	{
		return codec == -1;
	}
	
	public boolean isDisable()
	{
		return codec == -2;
	}
	
	public int getCodec()
	{
		return codec;
	}
	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	public int getCodecVersion()
	{
		return codecVersion;
	}
	public void setCodecVersion(int codecVersion)
	{
		this.codecVersion = codecVersion;
	}
	public int getImplementation()
	{
		return implementation;
	}
	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}
	
	/**
	 * Each implementation check tests a fixed list of codes. The default 0 matches none of them.
	 */
	public boolean isImplementationCUDA() {
		return implementation == 2 || implementation == 5; 
	}
	
	public boolean isImplementationNVENC() {
		return implementation == 6 || implementation == 9; 
	}
	
	public boolean isImplementationQuickSync() {
		return implementation == 1 || implementation == 4 || implementation == 8 || implementation == 10 || implementation == 16; 
	}

	public boolean isImplementationXLNXMPSOC() {
		return implementation == 17 || implementation == 18; 
	}

	public int getBitrate()
	{
		return bitrate;
	}

	/**
	 * The override wins only when it is positive. With bitrate 800000, an update of -1 or 0 gives
	 * 800000, while an update of 500000 gives 500000.
	 */
	public int getBitrateCurrent()
	{
		int bitrateDest = bitrateUpdate.get();
		if (bitrateDest <= 0)
			bitrateDest = bitrate;
		return bitrateDest;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public int getBitrateUpdate()
	{
		return bitrateUpdate.get();
	}

	public void setBitrateUpdate(int bitrate)
	{
		this.bitrateUpdate.set(bitrate);
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	/**
	 * Stores the text as is, with no parsing into bitrate.
	 */
	public void setBitrateStr(String careRate)
	{
		this.bitrateStr = careRate;
	}

	public int getGPUID()
	{
		return gpuid;
	}

	public void setGPUID(int gpuid)
	{
		this.gpuid = gpuid;
	}
	
	public boolean isLogStop()
	{
		synchronized (lock)
		{
			return logStop;
		}
	}

	/**
	 * Read-and-set as one step under lock: the first call returns false and every later call
	 * returns true until setLogStop(false). Only one caller ever sees false.
	 */
	public boolean getAndSetLogStop()
	{
		synchronized (lock)
		{
			boolean currentLogStop = logStop;
			logStop = true;
			return currentLogStop;
		}
	}
	
	public void setLogStop(boolean logStop)
	{
		synchronized (lock)
		{
			this.logStop = logStop;
		}
	}

	public String getNativeExtraDataStr()
	{
		return nativeExtraDataStr;
	}

	public void setNativeExtraDataStr(String nativeExtraDataStr)
	{
		this.nativeExtraDataStr = nativeExtraDataStr;
	}
	
}
