/*
 * Shared base for source settings such as audio and data. init stores the transcoder and stream
 * that the getters return, and an implementation code is tested against fixed values.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceBase
{
	private LiveStreamTranscoder liveStreamTranscoder;
	private TranscoderStream transcodingStream;

	protected boolean logStop = false;
	
	/**
	 * The default 0 matches none of the checks below, and these codes are separate from the
	 * scaler's own implementation codes.
	 */
	protected int implementation = 0;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
	}
	
	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public boolean isImplementationCUDA()
	{
		return (implementation == 3);
	}

	public boolean isImplementationQuickSync()
	{
		// True only when implementation is 1.
		return (implementation == 1 ||
				implementation == 1);
	}

	public boolean isImplementationNVCUVID()
	{
		return (implementation == 4);
	}

	public boolean isImplementationXLNXMPSOC()
	{
		// The two codes 5 and 6 both count as this implementation.
		return (implementation == 5 || implementation == 6);
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}
	
	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}
	
	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}
}
