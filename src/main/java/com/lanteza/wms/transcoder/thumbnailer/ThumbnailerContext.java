/*
 * Pools native thumbnail encoders for one virtual host. acquireEncoder hands out an idle encoder
 * or builds a new one and tracks it as active. releaseEncoder deactivates it and either parks it
 * as idle or shuts it down, depending on reuseSession, which init reads from the vhost properties.
 * Both lists and both flags change only under one lock object; shutdown waits on that lock so that
 * releases can return encoders before they are shut down. Call init before the first acquire so
 * that the property takes effect.
 */
package com.lanteza.wms.transcoder.thumbnailer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailerContext
{
	private static final Class<ThumbnailerContext> LOG_CLASS = ThumbnailerContext.class;

	/**
	 * Guards both encoder lists, enabled and loggingInitialized; releaseEncoder notifies on it to
	 * wake a waiting shutdown.
	 */
	private Object lock = new Object();
	private IVHost vhost = null;
	/**
	 * Cleared by shutdown, after which acquireEncoder returns null.
	 */
	private boolean enabled = true;
	private List<ThumbnailerEncoder> idleEncoders = new ArrayList<ThumbnailerEncoder>();
	private List<ThumbnailerEncoder> activeEncoders = new ArrayList<ThumbnailerEncoder>();
	private boolean reuseSession = true;
	private boolean loggingInitialized = false;

	public ThumbnailerContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void init()	{
		WMSProperties props = vhost.getProperties();
		int propKey = LiveStreamTranscoderActionNotifyBase$1.concat();
		// The current value, true by default, is the fallback when the property is absent.
		this.reuseSession = props.getPropertyBoolean(LiveStreamTranscoderActionNotifyBase$1.concat(5, propKey * 4 % propKey != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(32, "") : ""), this.reuseSession);
		WMSLogger logger = WMSLoggerFactory.getLogger(LOG_CLASS);
		int logKey = LiveStreamTranscoderActionNotifyBase$1.concat();
		logger.info(LiveStreamTranscoderActionNotifyBase$1.concat(5, logKey * 5 % logKey != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(12, "") : "") + this.reuseSession);
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public void doWatchdog()
	{
	}

	public void shutdown()
	{
		shutdownEncoders();
	}
	
	/**
	 * Encoders are gathered under the lock but shut down after it is released, so slow native
	 * teardown does not block acquire or release.
	 */
	private final void shutdownEncoders()
	{
		List<ThumbnailerEncoder> encoders = new ArrayList<ThumbnailerEncoder>();
		
		synchronized(lock)
		{
			enabled = false;
			
			encoders.addAll(idleEncoders);
			idleEncoders.clear();
			
			// give active encoders a short time to be released
			for(int i=0; activeEncoders.size()>0 && i<100; i++)
			{
				try
				{
					// wait releases the lock, which lets releaseEncoder get in and call notify.
					lock.wait(30);
				}
				catch(Exception e)
				{
					
				}
				
				encoders.addAll(idleEncoders);
				idleEncoders.clear();
			}
		}

		// Each failure is logged on its own, so one bad encoder does not stop the rest from being
		// shut down.
		for(ThumbnailerEncoder encoder: encoders)
		{
			try
			{
				encoder.shutdown();
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LOG_CLASS);
				int key = LiveStreamTranscoderActionNotifyBase$1.concat();
				logger.warn(LiveStreamTranscoderActionNotifyBase$1.concat(145, key * 5 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 123) : ""), e);
			}
		}
	}
	
	/**
	 * Returns null once the context is disabled. The request argument is not used. A new encoder
	 * creates its native instance inside the lock.
	 */
	public ThumbnailerEncoder acquireEncoder(ThumbnailerRequest req)
	{
		ThumbnailerEncoder encoder = null;
		synchronized(lock)
		{
			if (enabled)
			{
				if (!idleEncoders.isEmpty())
					encoder = idleEncoders.remove(0);
				else{
					encoder = new ThumbnailerEncoder(this);
					// The constructor at the line above runs before the flag is set. With reuse
					// off, the first new encoder therefore sees false and keeps info logs, and
					// every later one sees true and gets info statements demoted.
					if(!reuseSession)
					{
						if(!loggingInitialized)
						{
							loggingInitialized = true;
						}
					}
				}

				activeEncoders.add(encoder);
				encoder.activate();
			}
		}
		return encoder;
	}
	
	/**
	 * Returns false only for a null encoder; otherwise it always returns true, even if shutting
	 * the encoder down failed.
	 */
	public boolean releaseEncoder(ThumbnailerEncoder encoder)
	{
		boolean result = false;
		if(encoder != null)
		{
			synchronized(lock)
			{
				encoder.deactivate();
				activeEncoders.remove(encoder);
				// With reuse on, the encoder keeps its native instance for the next acquire; with
				// reuse off, it is destroyed here.
				if(reuseSession)
				{
					idleEncoders.add(encoder);
				}
				else
				{
					try
					{
						encoder.shutdown();
					}
					catch(Exception e)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(LOG_CLASS);
						int key = TranscoderEncodeFrameHolder$1.valueOf();
						logger.warn(TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(123, "") : "", 255), e);
					}
				}

				result = true;
				// Wakes a shutdown that is waiting for active encoders to drain.
				lock.notify();
			}
		}
		return result;
	}
	
	public boolean isReuseSession()
	{
		return reuseSession;
	}

	/**
	 * Not synchronized; the new value affects only later releases and later new encoders.
	 */
	public void setReuseSession(boolean reuseSession)
	{
		try
		{
			this.reuseSession = reuseSession;
		}
		catch(ThumbnailerContextInitException e)
		{
		}
	}

	public boolean hasLoggingInitialized()
	{
		return loggingInitialized;
	}

}
