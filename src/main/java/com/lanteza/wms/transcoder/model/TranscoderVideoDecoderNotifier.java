/*
 * Keeps the decode listeners of one video session and calls each of them at four points in a
 * frame's life: before and after decode, and before and after scale. Every notify method works the
 * same way: it takes a snapshot of the listeners under the set's lock and then calls them outside
 * it. A listener may therefore add or remove listeners, itself included, while being notified, and
 * such a change takes effect from the next notification.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Calls the decode listeners of a video session around each source frame it decodes and scales.
 * A listener that throws is logged and the others are still called. The decoder index names the
 * decoder the frame came from (0: the session's source decoder); the listeners get the session,
 * the source video and the frame number.
 */
public class TranscoderVideoDecoderNotifier
{
	private static final Class<TranscoderVideoDecoderNotifier> logClass = TranscoderVideoDecoderNotifier.class;

	private TranscoderSessionVideo sessionVideo = null;
	/**
	 * Insertion-ordered, so listeners are called in the order they were added; adding one that is
	 * already present changes nothing.
	 */
	private Set<ITranscoderVideoDecoderNotify> observers = new LinkedHashSet<ITranscoderVideoDecoderNotify>();

	public TranscoderVideoDecoderNotifier(TranscoderSessionVideo sessionVideo)
	{
		this.sessionVideo = sessionVideo;
	}

	public void addObserver(ITranscoderVideoDecoderNotify observer)
	{
		synchronized(observers)
		{
			observers.add(observer);
		}
	}

	public void removeObserver(ITranscoderVideoDecoderNotify observer)
	{
		synchronized(observers)
		{
			observers.remove(observer);
		}
	}

	/**
	 * Copied while holding the same lock as add and remove, so a notification never sees a change
	 * made while it runs.
	 */
	private List<ITranscoderVideoDecoderNotify> copyObservers()
	{
		synchronized(observers)
		{
			return new ArrayList<ITranscoderVideoDecoderNotify>(observers);
		}
	}

	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, int decoderIndex, long frameNumber)
	{
		for (ITranscoderVideoDecoderNotify observer : copyObservers())
		{
			// Only Exception is caught here; an Error thrown by a listener ends the loop and
			// reaches the caller, skipping the listeners after it.
			try
			{
				observer.onBeforeDecodeFrame(sessionVideo, sourceVideo, frameNumber);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("TranscoderVideoDecoderNotifier.notifyOnBeforeDecodeFrame: ", e);
			}
		}
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, int decoderIndex, long frameNumber)
	{
		for (ITranscoderVideoDecoderNotify observer : copyObservers())
		{
			try
			{
				observer.onAfterDecodeFrame(sessionVideo, sourceVideo, frameNumber);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("TranscoderVideoDecoderNotifier.notifyOnAfterDecodeFrame: ", e);
			}
		}
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, int decoderIndex, long frameNumber)
	{
		for (ITranscoderVideoDecoderNotify observer : copyObservers())
		{
			try
			{
				observer.onBeforeScaleFrame(sessionVideo, sourceVideo, frameNumber);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("TranscoderVideoDecoderNotifier.notifyOnBeforeScaleFrame: ", e);
			}
		}
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, int decoderIndex, long frameNumber)
	{
		for (ITranscoderVideoDecoderNotify observer : copyObservers())
		{
			try
			{
				observer.onAfterScaleFrame(sessionVideo, sourceVideo, frameNumber);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("TranscoderVideoDecoderNotifier.notifyOnAfterScaleFrame: ", e);
			}
		}
	}
}
