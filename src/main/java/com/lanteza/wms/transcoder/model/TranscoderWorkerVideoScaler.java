/*
 * Moves decoded video frames into the native encoder buffers and then hands each frame to every
 * video encoder worker that is not pass-through. Decoded frames are queued on the session video
 * through addDecodedFrame, and markEncoderFrameDone reports encoder progress. run takes a frame
 * only when the session video reports a non-negative next encoder frame. It then applies pending
 * overlays, destination rectangles and padding. The transfer is done either in one native call or
 * split across ParallelRunner tasks on the vhost handler pool. Afterwards run serves frame grabs,
 * advances the decoder and encoder counters, and queues the frame to the encoders.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
	private int encoderCount = 0;
	/**
	 * run uses parallel transfer only when this is true and parallelRunners was built in init.
	 * Turning it off after init disables parallel transfer, but turning it on after init has no
	 * effect.
	 */
	private boolean multiThreadScaler = true;
	private ThreadPool handlerThreadPool = null;
	private Object parallelMonitor = new Object();
	/**
	 * Countdown of runners still working on the current frame, guarded by parallelMonitor.
	 */
	private int pendingParallelRunners = 0;
	private ParallelRunner[] parallelRunners = null;
	private boolean logScaleTime = false;

	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamSourceVideo sourceVideo)
	{
		contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		
		sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();
		
		this.sourceVideo = sourceVideo;
		
		videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
		
		TranscoderStream transcodingStream = liveStreamTranscoder.getTranscodingStream();
		encoderCount = transcodingStream.getCountOfTrueVideoEncodes();
		
		// Runners exist only for more than one true video encode, one per encode. With one or
		// none, the single native transfer call is used.
		if (multiThreadScaler && encoderCount > 1)
		{
			handlerThreadPool = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
			
			parallelRunners = new ParallelRunner[encoderCount];
			for(int i=0;i<parallelRunners.length;i++)
				parallelRunners[i] = new ParallelRunner(i);
			
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).info(JSON.concat("", 65 + 26)+getContextStr()+JSON.concat("", 212/48)+encoderCount);			
		}
	}
	
	/**
	 * runIfNeeded follows, since a new decoded frame may be all that run was waiting for.
	 */
	public void addDecodedFrame(TranscoderDecodedFrame frame)
	{
		synchronized(lock)
		{
			sessionVideo.addScalerDecodedFrame(frame);
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long frame)
	{
		synchronized(lock)
		{
			// Encoder progress can make the next encoder frame available again, so the worker may
			// need restarting.
			sessionVideo.markEncoderFrameDone(frame);
			runIfNeeded();
		}
	}

	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			
			return sessionVideo.isScalerWorkWaiting();
		}
	}
	
	public void run()
	{
		// Per-call frame cap works as in the data encoder: up to maxCycleCount + 1 frames.
		long encoderNextFrame = -1;
		int count = 0;
		boolean stop = false;
		while(true)
		{
			try
			{
				TranscoderDecodedFrame frame = null;
				stop = false;

				synchronized (lock)
				{
					if (!active)
						stop = true;
					else if (count > maxCycleCount)
						stop = true;
					else
					{
						// The encoder slot is checked before popping, so a decoded frame is never
						// removed from the queue while no encoder frame is available.
						encoderNextFrame = sessionVideo.getEncoderNextFrame();
						if (encoderNextFrame < 0)
							stop = true;
						else 
						{
							frame = sessionVideo.popScalerDecodedFrame();
							if (frame == null)
								stop = true;
							else
								count++;
						}
					}
					if (stop)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				
				// frameCount here is the inherited counter advanced at the end of each frame. The
				// local of the same name further down shadows it only inside that block.
				sessionVideo.notifyOnBeforeScaleFrame(sourceVideo, frameCount);
				if (sourceVideo.isOverlayAvailable())
				{
					Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = sourceVideo.getAndClearPendingOverlays();
					for(int overlayIndex: pendingOverlays.keySet())
					{
						TranscoderVideoOverlayFrame overlayFrame = pendingOverlays.get(overlayIndex);
						// A null entry clears the decoder overlay at that index. Disabled or
						// not-good frames make no native call for their index.
						if (overlayFrame == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex, null);
							continue;
						}
						if (!overlayFrame.isEnabled())
							continue;
					
						TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
						if (!videoFrame.isGood())
							continue;
						
						// Any source or destination dimension below 4 pixels rejects that overlay
						// with a warning.
						if (videoFrame.getWidth() < 4 || videoFrame.getDstWidth() < 4 || videoFrame.getHeight() < 4 || videoFrame.getDstHeight() < 4)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.concat("", 46 + 57)+getContextStr()+Base64.indexOf(1015 / 160, "")+JSON.concat("", 41 * 59)+videoFrame.getWidth()+""+videoFrame.getHeight()+JSON.concat("", 34 + 71)+videoFrame.getDstWidth()+""+videoFrame.getDstHeight());
							continue;
						}
						boolean isTransparent = overlayFrame.isTransparent();
						// A transparent overlay is sent as null, the same as a cleared one.
						nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex, isTransparent ? null : videoFrame);
					}
				}
				
				for (TranscoderStreamDestination dest : liveStreamTranscoder.getTranscodingStream().getDestinations())
				{
					if (!dest.isEnable())
						continue;
					
					TranscoderStreamDestinationVideo vidDst = dest.getVideo();
					long frameSizeIndex = vidDst.getFrameSizeIndex();
					// Destinations without a frame-size index have no encoder buffer to configure.
					if (frameSizeIndex < 0)
						continue;

					// Rect and padding are pushed to native only when changed, and the check also
					// clears the flag. The first four ints are widened to a long[4], and a null
					// array is passed as null.
					if (vidDst.checkAndClearDidDstRectChange())
					{
						int[] dstRect = vidDst.getDstRect();
						long[] rect = null;
						if (dstRect != null)
						{
							rect = new long[4];
							for(int i=0;i<4;i++)
								rect[i] = dstRect[i];
						}
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, frameSizeIndex, rect);
					}

					if (vidDst.checkAndClearDidPaddingChange())
					{
						int[] padding = vidDst.getPadding();
						long[] pad = null;
						if (padding != null)
						{
							pad = new long[4];
							for(int i=0;i<4;i++)
								pad[i] = padding[i];
						}
						nativeSession.videoEncoderBufferSetPadding(nativeObj, frameSizeIndex, pad);
					}
					
					if (vidDst.isOverlayAvailable())
					{
						Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = vidDst.getAndClearPendingOverlays();
						for(int overlayIndex: pendingOverlays.keySet())
						{
							TranscoderVideoOverlayFrame overlayFrame = pendingOverlays.get(overlayIndex);
							
							if (overlayFrame == null)
							{
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, overlayIndex, null);
								continue;
							}
								
							if (!overlayFrame.isEnabled())
								continue;
							
							TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
							
							if (!videoFrame.isGood())
								continue;

							if (videoFrame.getWidth() < 4 || videoFrame.getDstWidth() < 4 || videoFrame.getHeight() < 4 || videoFrame.getDstHeight() < 4)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.concat("", 35 - 39)+getContextStr()+Base64.indexOf(122 - 44, "")+videoFrame.getWidth()+""+videoFrame.getHeight()+JSON.concat("", 44 - 35)+videoFrame.getDstWidth()+""+videoFrame.getDstHeight());
								continue;
							}
							boolean isTransparent = overlayFrame.isTransparent();
							nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, overlayIndex, isTransparent ? null : videoFrame);
						}
					}
				}				
				
				long scaleStartTime = logScaleTime ? System.nanoTime() : 0;
				if (multiThreadScaler && parallelRunners != null)
				{
					try
					{
						// The modulo maps ever-growing frame counters onto ring-buffer slots; for
						// example, decoderNextFrame 10 with 4 decoder frames gives slot 2.
						nativeSession.videoDecoderTransferFrameStart(nativeObj, frame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderNextFrame % sessionVideo.getEncoderTotalFrames());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.indexOf(181/34, "")+getContextStr()+Base64.indexOf(28 - -23, ""), e);
					}
					synchronized(parallelMonitor)
					{
						// The count is set before any runner is submitted, so an early finisher
						// cannot decrement it below the real number pending.
						pendingParallelRunners = parallelRunners.length;
					}
					for(int i=0;i<parallelRunners.length;i++)
					{
						// The runner objects are reused for each frame. They are reassigned only
						// after every runner of the previous frame has counted down.
						parallelRunners[i].encoderFrame = encoderNextFrame;
						parallelRunners[i].decodedFrame = frame;
						handlerThreadPool.execute(parallelRunners[i]);
					}
					// Waiting in a loop rechecks the count after each notify, since every runner
					// notifies once and wakeups can be spurious.
					while(true)
					{
						synchronized(parallelMonitor)
						{
							if (pendingParallelRunners <= 0)
								break;
							
							parallelMonitor.wait();
						}
					}
					try
					{
						// Closes the transfer only after all per-runner transfers have returned.
						nativeSession.videoDecoderTransferFrameDone(nativeObj, frame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderNextFrame % sessionVideo.getEncoderTotalFrames());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.indexOf(61+68, "")+getContextStr()+JSON.concat("", -41 - 62), e);
					}
				}
				else
				{
					try
					{
						nativeSession.videoDecoderTransferFrame(nativeObj, frame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderNextFrame % sessionVideo.getEncoderTotalFrames());
					}
	                catch(Exception e)
	                {
		        		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.concat("", 316 / 103)+getContextStr()+JSON.concat("", 1160 / 181), e);
	                }
				}
				
				if (logScaleTime)
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).info("TranscoderWorkerVideoScaler.scale["+getContextStr()+"]: frame "+frameCount+": "+((System.nanoTime() - scaleStartTime) / 1000)+"us");

				if (sourceVideo.isFrameGrabAvailable())
				{
					List<TranscoderFrameGrabHolder> frameGrabs = sourceVideo.getAndClearPendingFrameGrabs();
					for(TranscoderFrameGrabHolder grabHolder: frameGrabs)
					{
						TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
						videoFrame.setWidth(grabHolder.width);
						videoFrame.setHeight(grabHolder.height);
						// The grab reads this frame's decoder buffer slot after the transfer. A
						// grab that yields no bytes is skipped.
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, frame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), videoFrame);
						if (videoFrame.bytes == null)
							continue;
						
						TranscoderFrameGrabRunner run = new TranscoderFrameGrabRunner(grabHolder, videoFrame);
						// Grab processing runs on the handler pool so the scaling loop does not
						// wait on it.
						liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(run);
					}
				}
				
				sessionVideo.notifyOnAfterScaleFrame(sourceVideo, frameCount);
				
				frameCount++;

				synchronized(lock)
				{
					// Counters and encoder hand-off happen under lock, together with the queue
					// checks at the top of run.
					videoDecoderWorker.incDecoderCurrentFrame();

					sessionVideo.incEncoderSentFrames();

					int frameCount = 0;
					for(TranscoderWorkerVideoEncoder encoder : videoEncoderWorkers)
					{
						if (encoder.isPassThrough())
							continue;
						frameCount++;
						// Every encoder receives the same frame object, stamped with the encoder
						// slot it was transferred into.
						frame.encoderNextFrame = encoderNextFrame;
						encoder.preprocessEncoderFrame(frame);
						encoder.addEncoderFrame(frame);
					}
					// The number of encoders given this frame is recorded for that slot, and only
					// when at least one encoder received it.
					if (frameCount > 0)
						sessionVideo.addEncoderFrameCounter(encoderNextFrame, frameCount);
				}
				
				doNativeLogging();

			}
			catch(Exception e)
			{
        		// A failure is logged and the loop goes on; the cycle checks at the top decide
        		// whether to continue.
        		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.concat("", 344 / 86)+getContextStr()+JSON.concat("", 33 - -31), e);
			}
		}
	}
	
	/**
	 * One native transfer task per true video encode, identified by runnerIndex. run sets its
	 * decodedFrame and encoderFrame before each submission.
	 */
	class ParallelRunner implements Runnable
	{
		int runnerIndex = -1;
		TranscoderDecodedFrame decodedFrame = null;
		long encoderFrame = 0;
		
		public ParallelRunner(int runnerIndex)
		{
			super();
			this.runnerIndex = runnerIndex;
		}

		public void run()
		{
			try
			{
				nativeSession.videoDecoderTransferFrameSingle(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderFrame % sessionVideo.getEncoderTotalFrames(), runnerIndex);
			}
			catch(Exception e)
			{
				// The error is only logged, so the decrement below still happens and the waiting
				// scaler is released.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).error(JSON.concat("", 47 + 5)+getContextStr()+JSON.concat("", 946/195), e);
			}
			
			synchronized(parallelMonitor)
			{
				pendingParallelRunners--;
				parallelMonitor.notify();
			}
		}
		
		
	}

	public void setLogScaleTime(boolean logScaleTime)
	{
		this.logScaleTime = logScaleTime;
	}

	public boolean isMultiThreadScaler()
	{
		return multiThreadScaler;
	}

	public void setMultiThreadScaler(boolean multiThreadScaler)
	{
		this.multiThreadScaler = multiThreadScaler;
	}
	
	
}
