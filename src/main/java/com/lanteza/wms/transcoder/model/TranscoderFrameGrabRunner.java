/*
 * Hands one grabbed native video frame to the holder's grab-result callback, packaged as a
 * Runnable so the hand-off can run on another thread.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder frameGrabHolder = null;
	private TranscoderNativeVideoFrame nativeVideoFrame = null;
	
	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder frameGrabHolder, TranscoderNativeVideoFrame nativeVideoFrame)
	{
		this.frameGrabHolder = frameGrabHolder;
		this.nativeVideoFrame = nativeVideoFrame;
	}

	@Override
	public void run()
	{
		// A null frame or a null callback makes run do nothing; exceptions thrown by the callback
		// are logged rather than propagated out of run.
		if (this.nativeVideoFrame != null)
		{
			if (this.frameGrabHolder.grabResult != null)
			{
				try
				{
					this.frameGrabHolder.grabResult.onGrabFrame(this.nativeVideoFrame);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.concat("", 1173), e);
				}
			}
		}
	}
}
