/*
 * Holds the settings of one named audio encode within a TranscoderSessionAudio: channel count,
 * sample rate, codec info, codec private data, a setup flag and frame listeners. Fields are
 * guarded by a replaceable lock object, and the listener list is its own monitor. updateAudioFrame
 * reaches the encoder worker registered under this encode's name through the parent's transcoder
 * session.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.List;

public class TranscoderSessionAudioEncode
{
	private String name = null;

	/**
	 * Stored by reference; the getter returns the same array the setter was given.
	 */
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;
	/**
	 * Guards every field except frameListeners; setLock can swap it for another monitor.
	 */
	private Object lock = new Object();
	private MediaCodecInfoAudio codecInfo = null;
	private boolean setup = false;
	private TranscoderSessionAudio sessionAudio = null;
		
	private List<ITranscoderAudioEncodeFrameNotify> frameListeners = new ArrayList<ITranscoderAudioEncodeFrameNotify>();

	
	public TranscoderSessionAudioEncode(TranscoderSessionAudio sessionAudio, String name)
	{
		this.sessionAudio = sessionAudio;
		this.name = name;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	/**
	 * Threads already holding the old monitor are not excluded by the new one, so this belongs
	 * before the object is shared.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getName()
	{
		return name;
	}
	
	/**
	 * Sets both values in one lock acquisition.
	 */
	public void setEncoderAudioInfo(int encoderChannels, int encoderSampleRate)
	{
		synchronized(lock)
		{
			this.encoderChannels = encoderChannels;
			this.encoderSampleRate = encoderSampleRate;
		}
	}

	public byte[] getAudioPrivateData()
	{
		synchronized(lock)
		{
			return audioPrivateData;
		}
	}
	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		synchronized(lock)
		{
			this.audioPrivateData = audioPrivateData;
		}
	}
	
	public int getEncoderChannels()
	{
		synchronized(lock)
		{
			return encoderChannels;
		}
	}

	public void setEncoderChannels(int encoderChannels)
	{
		synchronized(lock)
		{
			this.encoderChannels = encoderChannels;
		}
	}

	public int getEncoderSampleRate()
	{
		synchronized(lock)
		{
			return encoderSampleRate;
		}
	}
	
	public void setEncoderSampleRate(int encoderSampleRate)
	{
		synchronized(lock)
		{
			this.encoderSampleRate = encoderSampleRate;
		}
	}
	
	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public boolean isSetup()
	{
		synchronized(lock)
		{
			return setup;
		}
	}
	
	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}
	
	
	// frame listeners
	
	public void addFrameListener(ITranscoderAudioEncodeFrameNotify listener)
	{
		// A listener already present by equals is not added twice.
		synchronized(frameListeners)
		{
			if (!frameListeners.contains(listener))
				frameListeners.add(listener);
		}
	}

	public void removeFrameListener(ITranscoderAudioEncodeFrameNotify listener)
	{
		synchronized(frameListeners)
		{
			frameListeners.remove(listener);
		}
	}
	
	
	/**
	 * Returns a copy, or null rather than an empty list when there are no listeners.
	 */
	public List<ITranscoderAudioEncodeFrameNotify> getFrameListeners()
	{
		List<ITranscoderAudioEncodeFrameNotify> l = null;
		synchronized(frameListeners)
		{
			if (frameListeners.size() > 0)
			{
				l = new ArrayList<ITranscoderAudioEncodeFrameNotify>();
				l.addAll(frameListeners);
			}
		}
		return l;
	}
	

	/**
	 * Returns false when no encoder worker exists under this name, otherwise the worker's own
	 * result.
	 */
	public boolean updateAudioFrame(TranscoderNativeAudioFrame frame)
	{
		boolean ret = false;
		
		TranscoderWorkerAudioEncoder aew = sessionAudio.getTranscoderSession().getAudioEncoderWorker(this.name);
		if (aew != null)
			ret = aew.updateAudioFrame(frame);
	
		return ret;
	}

}
