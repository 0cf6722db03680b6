/*
 * Holds video source settings for one transcoder stream and acts as a mailbox between callers and
 * a consumer. init runs the base setup first, then derives the double-rate deinterlace flag and
 * decode logging from the encoding parameters and the source properties. Overlays, frame-grab
 * requests and per-frame info are queued or stored by callers and later drained or looked up by
 * the consumer. All three share syncLock, so each add, snapshot or drain is atomic with respect to
 * the others. The encoding parameters map and the flags are read and written without that lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider,ITranscoderOverlayImages,ITranscoderFrameGrabProvider
{
	private int fourcc = 842094169;
	private int gpuId=-1;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters=false;

	/**
	 * Persistent overlay images keyed by id. A new image replaces the old one for the same id, and
	 * this class never removes entries.
	 */
	private Map<Integer,TranscoderVideoOverlayFrame> overlayImages=new HashMap<Integer,TranscoderVideoOverlayFrame>();
	/**
	 * Overlay changes waiting to be drained; a null value marks a clear for that id.
	 */
	private Map<Integer,TranscoderVideoOverlayFrame> pendingOverlays=new HashMap<Integer,TranscoderVideoOverlayFrame>();
	
	private Object syncLock=new Object();	
	
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	
	private boolean deinterlace=false;
	private boolean deinterlaceDoubleRate=false;
	
	/**
	 * Frame info by id. frameInfoIds keeps insertion order so trimFrameInfo can drop the oldest
	 * first, and frameInfoCount is the cap that trimming enforces.
	 */
	private Map<Long,TranscoderVideoFrameInfo> frameInfoMap=new HashMap<Long,TranscoderVideoFrameInfo>();
	private List<Long> frameInfoIds = new ArrayList<Long>();
	private int frameInfoCount=100;
	
	/**
	 * Stores the info and appends the id under one lock so the map and the order list stay in
	 * step. Nothing is trimmed here, so storage grows until trimFrameInfo runs. A repeated id is
	 * appended again, while the map keeps only the newest info.
	 */
	public void putFrameInfo(long id,TranscoderVideoFrameInfo frameInfo)
	{
		Long id2=new Long(id);
		synchronized(syncLock)
		{
			frameInfoMap.put(new Long(id), frameInfo);
			frameInfoIds.add(id2);
		}
	}
	
	/**
	 * Returns null for an id that was never stored or has already been trimmed.
	 */
	public TranscoderVideoFrameInfo getFrameInfo(long id)
	{
		TranscoderVideoFrameInfo ret=null;
		synchronized(syncLock)
		{
			ret=frameInfoMap.get(new Long(id));
		}
		return ret;
	}

	public void trimFrameInfo()
	{
		synchronized(syncLock)
		{
			// Drops the oldest ids until at most frameInfoCount remain. With a cap of 100 and 103
			// entries, the first three ids and their map entries are removed.
			int count=frameInfoIds.size();
			while(count>frameInfoCount)
			{				
				Long id = frameInfoIds.remove(0);
				frameInfoMap.remove(id);
				count--;
			}
		}		
	}

	
	public int getFrameInfoCount()
	{
		return frameInfoCount;
	}

	/**
	 * A new cap takes effect only at the next trimFrameInfo call.
	 */
	public void setFrameInfoCount(int frameInfoCount)
	{
		this.frameInfoCount = frameInfoCount;
	}

	@Override
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStreams)
	{
		// The base setup must run first; the settings below then read the stream's source
		// properties.
		super.init(liveStreamTranscoder, transcoderStreams);
		
		WMSProperties props = transcoderStreams.getSource().getProperties();

		// A default entry under a third key is added only when neither of these two keys is set,
		// so a value a caller already supplied for either key is kept.
		if (!encodingParameters.containsKey(JSON.concat("", 263 / 51)) 
				&& !encodingParameters.containsKey(JSON.concat("", 9 * 55)))
		{
			encodingParameters.put(JSON.concat("", 1240 / 203), deinterlace?"":"");
		}
		
		String temp=null;
		long tempLong=-1;

		// Two keys are tried in turn, and the second is read only when the first is absent.
		if (temp==null)
			temp = encodingParameters.get(Base64.indexOf(64 + 6, ""));
		if (temp==null)
			temp = encodingParameters.get(Base64.indexOf(17 * 5, ""));
		
		if (temp != null)
		{
			try
			{
				tempLong=Long.parseLong(temp);
			}
			catch(Exception e)
			{
				tempLong=-1;
			}
		}
		
		// A missing, negative or unparseable value leaves deinterlaceDoubleRate unchanged. "0"
		// sets it false and "2" sets it true.
		if (tempLong>=0)
			deinterlaceDoubleRate=tempLong>0;
		
		// The current flag is passed as the lookup's default value.
		logDecodingParameters = props.getPropertyBoolean(JSON.concat("", 1002 / 182), logDecodingParameters);
	}

	/**
	 * init reads this map only once, so parameters added after init do not change the derived
	 * flags.
	 */
	public void addEncodingParameter(String name,String value)
	{
		encodingParameters.put(name, value);
	}
	
	/**
	 * Returns the live map, not a copy, so changes made through it are seen by init.
	 */
	public Map<String,String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}

	@Override
	public void addOverlayImage(int id, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(syncLock)
		{			
			overlayImages.put(new Integer(id), overlayFrame);
		}
	}

	@Override
	public Map<Integer,TranscoderVideoOverlayFrame> getOverlayImages()
	{
		// Returns a snapshot copy, so callers can iterate without holding the lock. When no images
		// exist, it returns null rather than an empty map.
		Map<Integer,TranscoderVideoOverlayFrame> ret=null;
		synchronized(syncLock)
		{
			if (overlayImages.size()>0)
			{
				ret = new HashMap<Integer,TranscoderVideoOverlayFrame>();
				ret.putAll(overlayImages);
			}
		}
		return ret;
	}
	
	@Override
	public void addOverlay(int id, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(syncLock)
		{			
			// A later add for the same id before the next drain replaces this one.
			pendingOverlays.put(new Integer(id), overlayFrame);
		}
	}

	@Override
	public void clearOverlay(int id)
	{
		synchronized(syncLock)
		{			
			// Queues a null entry instead of removing one, so the drain reports the clear to the
			// consumer. The clear also replaces any pending add for the same id.
			pendingOverlays.put(new Integer(id), null);
		}
	}

	@Override
	public boolean isOverlayAvailable()
	{
		boolean ret=false;
		synchronized(syncLock)
		{			
			// Also true when only clears are pending.
			ret=pendingOverlays.size()>0;
		}
		return ret;
	}

	@Override
	public Map<Integer,TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		// Copying and clearing happen under one lock, so an overlay added concurrently lands
		// either in this result or in the next drain, never in both and never lost.
		Map<Integer,TranscoderVideoOverlayFrame> ret=new HashMap<Integer,TranscoderVideoOverlayFrame>();
		synchronized(syncLock)
		{
			ret.putAll(pendingOverlays);
			pendingOverlays.clear();			
		}		
		
		return ret;
	}
	
	@Override
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
	{
		synchronized(syncLock)
		{
			// Requests are kept in arrival order; this form passes no timeouts to the holder.
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult,int timeoutCount,int timeoutKeyFrame)
	{
		synchronized(syncLock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult,timeoutCount,timeoutKeyFrame));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		boolean ret=false;
		synchronized(syncLock)
		{
			ret=frameGrabs.size()>0;
		}
		return ret;
	}

	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		// Returns the requests in arrival order and empties the queue atomically, as the overlay
		// drain does.
		List<TranscoderFrameGrabHolder> ret=new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(syncLock)
		{
			ret.addAll(frameGrabs);
			frameGrabs.clear();
		}		
		
		return ret;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

	public boolean isDeinterlaceDoubleRate()
	{
		return deinterlaceDoubleRate;
	}

	public void setDeinterlaceDoubleRate(boolean deinterlaceDoubleRate)
	{
		this.deinterlaceDoubleRate = deinterlaceDoubleRate;
	}
}
