/*
 * Holds one video encode's settings and fans out before- and after-encode frame callbacks to
 * registered listeners. The scalar settings (frame size, frame rate, frame-skip values,
 * key-frames-only flag, codec info, setup flag) are read and written only inside blocks
 * synchronized on a replaceable lock object, while each of the two listener sets is guarded by its
 * own monitor. Each notify method copies a listener set under that set's monitor and then calls
 * the listeners from the copy with no lock held. Listeners of the first interface are called
 * before those of the second, and each listener's exception is logged so the remaining listeners
 * still run.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TranscoderSessionVideoEncode
{
	/**
	 * Monitor for every scalar getter and setter below; the listener sets are not guarded by it.
	 */
	private Object lock = new Object();
    private String name = null;
    private int encoderWidth = 0;
    private int encoderHeight = 0;
    private double encoderFrameRate = 0.0;
    private int skipFrameCount = 0;
    private boolean keyFramesOnly = false;
    private int framesSkipped = 0;
    private MediaCodecInfoVideo codecInfo = null;
    private boolean setup = false;
    /**
     * Each set holds a listener at most once, so adding the same listener twice registers it once;
     * the order in which listeners are called is not defined.
     */
    private Set<ITranscoderVideoEncoderNotify> frameListeners = new HashSet<ITranscoderVideoEncoderNotify>();
    private Set<ITranscoderVideoEncoderNotify2> frameListeners2 = new HashSet<ITranscoderVideoEncoderNotify2>();

    public TranscoderSessionVideoEncode(String encodeStreamDestinationName)
    {
        super();
        name = encodeStreamDestinationName;
    }
	
	/**
	 * After this call the getters and setters synchronize on the supplied object, so several
	 * objects can share one monitor; a thread already inside a block keeps holding the old one
	 * until it leaves.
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

	public int getEncoderWidth()
	{
		synchronized(lock)
		{
			return encoderWidth;
		}
	}

	public void setEncoderWidth(int encoderWidth)
	{
		synchronized(lock)
		{
			this.encoderWidth = encoderWidth;
		}
	}

	public int getEncoderHeight() 
	{
		synchronized(lock)
		{
			return encoderHeight;
		}
	}

	public void setEncoderHeight(int encoderHeight)
	{
		synchronized(lock)
		{
			this.encoderHeight = encoderHeight;
		}
	}

	public double getEncoderFrameRate()
	{
		synchronized(lock)
		{
			return encoderFrameRate;
		}
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		synchronized(lock)
		{
			this.encoderFrameRate = encoderFrameRate;
		}
	}
	
	public int getSkipFrameCount()
	{
		synchronized(lock)
		{
			return skipFrameCount;
		}
	}

	public void setSkipFrameCount(int value)
	{
		synchronized(lock)
		{
			skipFrameCount = value;
		}
	}
	
	public boolean isKeyFramesOnly()
	{
		synchronized(lock)
		{
			return keyFramesOnly;
		}
	}

	public void setKeyFramesOnly(boolean value)
	{
		synchronized(lock)
		{
			keyFramesOnly = value;
		}
	}
	
	public int getFramesSkipped()
	{
		synchronized(lock)
		{
			return framesSkipped;
		}
	}

	public void setFramesSkipped(int value)
	{
		synchronized(lock)
		{
			framesSkipped = value;
		}
	}
	
	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo value)
	{
		synchronized(lock)
		{
			codecInfo = value;
		}
	}
	
	public boolean isSetup()
	{
		synchronized(lock)
		{
			return setup;
		}
	}

	public void setSetup(boolean value)
	{
		synchronized(lock)
		{
			setup = value;
		}
	}
	
	public void addFrameListener(ITranscoderVideoEncoderNotify listener)
	{
		synchronized (frameListeners)
		{
			frameListeners.add(listener);
		}
	}
	
	public boolean removeFrameListener(ITranscoderVideoEncoderNotify listener)
	{
		synchronized (frameListeners)
		{
			return frameListeners.remove(listener);
		}
	}
	
	/**
	 * Returns null rather than an empty list when no listener is registered, so callers must check
	 * for null before iterating.
	 */
	private final List<ITranscoderVideoEncoderNotify> copyFrameListeners()
	{
		List<ITranscoderVideoEncoderNotify> array = null;
		
		synchronized (frameListeners)
		{
			if (frameListeners.size() > 0)
			{
				array = new ArrayList<ITranscoderVideoEncoderNotify>();
				array.addAll(frameListeners);
			}
		}
		
		return array;
	}
	
	public void addFrameListener(ITranscoderVideoEncoderNotify2 listener)
	{
		synchronized (frameListeners2)
		{
			frameListeners2.add(listener);
		}
	}
	
	public boolean removeFrameListener(ITranscoderVideoEncoderNotify2 listener)
	{
		synchronized (frameListeners2)
		{
			return frameListeners2.remove(listener);
		}
	}
	
	private final List<ITranscoderVideoEncoderNotify2> copyFrameListeners2()
	{
		List<ITranscoderVideoEncoderNotify2> array = null;
		
		synchronized (frameListeners2)
		{
			if (frameListeners2.size() > 0)
			{
				array = new ArrayList<ITranscoderVideoEncoderNotify2>();
				array.addAll(frameListeners2);
			}
		}
		
		return array;
	}
	
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, TranscoderVideoEncodeFrameContext frameContext)
	{
		// Iterating a copy lets a listener add or remove listeners during its callback without
		// changing the loop in progress.
		List<ITranscoderVideoEncoderNotify> array = copyFrameListeners();
		if (array != null)
		{
			for (ITranscoderVideoEncoderNotify listener : array)
			{
				try
				{
					// Listeners of the first interface receive only the frame count taken from the
					// context, not the context itself.
					listener.onBeforeEncodeFrame(this, destinationVideo, frameContext.getFrameCount());
				}
				catch (Exception ex)
				{
					// The exception is logged and the loop goes on to the next listener, so one
					// failing listener does not block the others.
					WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error(LiveStreamTranscoderActionNotifyBase$1.concat(1121, ""), ex);
				}
			}
		}
		
		// Listeners of the second interface receive the whole frame context and run only after
		// every first-interface listener has returned.
		List<ITranscoderVideoEncoderNotify2> array2 = copyFrameListeners2();
		if (array2 != null)
		{
			for (ITranscoderVideoEncoderNotify2 listener : array2)
			{
				try
				{
					listener.onBeforeEncodeFrame(this, destinationVideo, frameContext);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error(LiveStreamTranscoderActionNotifyBase$1.concat(1023, ""), ex);
				}
			}
		}
	}
	
	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, TranscoderVideoEncodeFrameContext frameContext)
	{
		// After-encode notification follows the same order and error handling as
		// notifyOnBeforeEncodeFrame.
		List<ITranscoderVideoEncoderNotify> array = copyFrameListeners();
		if (array != null)
		{
			for (ITranscoderVideoEncoderNotify listener : array)
			{
				try
				{
					listener.onAfterEncodeFrame(this, destinationVideo, frameContext.getFrameCount());
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error(TranscoderEncodeFrameHolder$1.valueOf("", 135), ex);
				}
			}
		}
		
		List<ITranscoderVideoEncoderNotify2> array2 = copyFrameListeners2();
		if (array2 != null)
		{
			for (ITranscoderVideoEncoderNotify2 listener : array2)
			{
				try
				{
					listener.onAfterEncodeFrame(this, destinationVideo, frameContext);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error(TranscoderEncodeFrameHolder$1.valueOf("", 297), ex);
				}
			}
		}
	}

}
