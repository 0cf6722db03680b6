package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IProcessValueFetcher;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderSessionVideo
{
	public static final int VIDEO_SEND_ALL = 0;						// send video packets for all frames
	public static final int VIDEO_SEND_KEY = 1;						// send video packets for key frames only
	public static final int VIDEO_SEND_NONE = 0xFF;				// don't send video packets
	
	private final Object lock = new Object();
	private int encoderCount = 0;										// number of encoders that are used in this transcoding session

	private MediaCodecInfoVideo codecInfo = null;		
	private ICodecConfigInfoVideo decoderConfigInfo = null;			// the video decoder configuration information
	private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();

	private boolean packetInProcess = false;
	
	private long decoderCurrentFrame = 0;							// the current video frame that will be decoded
	private long decoderSentFrames = 0;								// the total number of decoded video frames
	private long decoderTotalFrames = 1;							// the total number of frames to decode
	private int decoderCodec = -1;

	IProcessValueFetcher decoderBufferSizeFetcher = new DecoderBufferSizeFetcher();
	
	private List<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();
		
	static class EncoderFrameHolder
	{
		long encoderNextFrame = 0;
		int inProcess = 0;
	}
	
	private Map<Long, EncoderFrameHolder> encoderFrames = new HashMap<Long, EncoderFrameHolder>();
	
	private long encoderCurrentFrame = 0;							// the current video frame that will be encoded
	private long encoderSentFrames = 0;								// the total number of encoded video frames
	private long encoderTotalFrames = 1;							// the total number of frames to encode
	
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;
	private int decoderFilter = VIDEO_SEND_ALL;				// the video filter state that will be applied to the incoming frames
	private boolean waitForKeyFrame = true;

	private boolean lastDecodeKeyFrame = true;

	private boolean packetQueueWarned = false;
	private TranscoderSession session = null;
	private int passThroughCount = 0;
	private Map<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder> encoderFrameSizes = new HashMap<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder>();
	private Map<String, TranscoderSessionVideoEncode> encodeSessions = new LinkedHashMap<String, TranscoderSessionVideoEncode>();
	
	private final TranscoderVideoDecoderNotifier decoderNotifier = new TranscoderVideoDecoderNotifier(this);
	
	public TranscoderSessionVideo(TranscoderSession transcoderSession) {
		session = transcoderSession;		
	}

	@Deprecated
	public void addFrameListener(ITranscoderVideoDecoderNotify listener)
	{
		try {
			decoderNotifier.addObserver(listener);
		} catch (TranscoderSessionVideoException e) {
		}
	}
	
	@Deprecated
	public boolean removeFrameListener(ITranscoderVideoDecoderNotify listener)
	{
		try {
			decoderNotifier.removeObserver(listener);
			return true;
		} catch (TranscoderSessionVideoException e) {
		}
		return false;
	}
	
	@Deprecated
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo decoder, long frameNumber) {
		try {
			decoderNotifier.notifyOnBeforeDecodeFrame(decoder, 0, frameNumber);
		} catch (TranscoderSessionVideoException e) {
		}
	}

	@Deprecated
	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo decoder, long frameNumber) {
		try {
			decoderNotifier.notifyOnAfterDecodeFrame(decoder, 0, frameNumber);
		} catch (TranscoderSessionVideoException e) {
		}
	}
	
	@Deprecated
	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo decoder, long frameNumber) {
		try {
			decoderNotifier.notifyOnBeforeScaleFrame(decoder, 0, frameNumber);
		} catch (TranscoderSessionVideoException e) {
		}
	}

	@Deprecated
	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo decoder, long frameNumber) {
		try {
			decoderNotifier.notifyOnAfterScaleFrame(decoder, 0, frameNumber);
		} catch (TranscoderSessionVideoException e) {
		}
	}

	public TranscoderSessionVideoEncode addEncodeSession(String encodeName)
	{
		TranscoderSessionVideoEncode encodeSession = new TranscoderSessionVideoEncode(encodeName);
		synchronized(lock)
		{
			encodeSessions.put(encodeName, encodeSession);
		}
		return encodeSession;
	}
	
	public TranscoderSessionVideoEncode getEncode(String encodeName)
	{
		synchronized(lock)
		{
			return encodeSessions.get(encodeName);
		}
	}
	
	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		List<TranscoderSessionVideoEncode> ret = new ArrayList<TranscoderSessionVideoEncode>();
		synchronized(lock)
		{
			ret.addAll(encodeSessions.values());
		}
		return ret;
	}
	
	public Object getLock() {
		return lock;
	}
	
	public void addEncoderFrameCounter(long audioFrameCount, int encoderCount)
	{
		synchronized (lock) {
			EncoderFrameHolder efh = new EncoderFrameHolder();
			efh.encoderNextFrame = audioFrameCount;
			efh.inProcess = encoderCount;
			encoderFrames.put(new Long(audioFrameCount), efh);
		}
	}
	
	public void markEncoderAllFramesDone()
	{
		synchronized (lock) {
			decoderCurrentFrame++;
		}
	}
	
	public void markEncoderFrameDone(long audioFrameCount)
	{
		Long key = new Long(audioFrameCount);
		synchronized (lock) {
			EncoderFrameHolder efh = encoderFrames.get(key);
			if (efh != null) {
				efh.inProcess--;
				if (efh.inProcess <= 0) {
					encoderCurrentFrame++;
					encoderFrames.remove(key);
				}
			}
		}		
	}
	
	
	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized (lock) {
			TranscoderDecodedFrame decodedFrame = null;
			if (scalerDecodedFrames.size() > 0)
				decodedFrame = scalerDecodedFrames.remove(0);
			return decodedFrame;
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock) {
			scalerDecodedFrames.add(decodedFrame);
		}
	}
	
	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		List<TranscoderVideoFrameSizeHolder> ret = new ArrayList<TranscoderVideoFrameSizeHolder>();
		synchronized (lock) {
			ret.addAll(encoderFrameSizes.values());
		}
		return ret;
	}
	
	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize) {
		synchronized (lock) {
			return encoderFrameSizes.get(frameSize);
		}
	}

	public TranscoderVideoFrameSizeHolder addEncoderFrameSize(TranscoderVideoFrameSize frameSize) {
		TranscoderVideoFrameSizeHolder fs = null;
		synchronized (lock) {
			fs = new TranscoderVideoFrameSizeHolder(frameSize);
			encoderFrameSizes.put(frameSize, fs);
		}
		return fs;
	}
	
	public long getDecoderNextFrame() {
		synchronized (lock) {
			if ((decoderSentFrames - decoderCurrentFrame) >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}
	
	public long getEncoderNextFrame() {
		synchronized (lock) {
			if ((encoderSentFrames - encoderCurrentFrame) >= encoderTotalFrames)
				return -1;
			return encoderSentFrames;
		}
	}

	public boolean isScalerWorkWaiting() {
		synchronized (lock) {
			return (scalerDecodedFrames.size() > 0)
					&& ((encoderSentFrames - encoderCurrentFrame) < encoderTotalFrames);
		}
	}
	
	public boolean isDecoderWorkWaiting() {
		synchronized (lock) {
			return ((session.isEncoder() || packetInProcess || packets.size() > 0)
					&& ((decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames));
		}
	}
	
    public void addPacket(TranscoderAMFPacketHolder packet) {
    	try {
			addPacket(packet, -1);
		} catch (TranscoderSessionVideoException e) {
		}
    }
	
    public void addPacket(TranscoderAMFPacketHolder packet, int index) {
    	synchronized (lock) {
	    	int queueLen = packets.size();
	    	if (queueLen >= session.getMaxPacketsWaiting())
	    	{
	    		if (!packetQueueWarned)
	    		{
	    			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSessionVideo.class);
	    			int key1 = LiveStreamTranscoderActionNotifyBase$1.concat();
	    			String prefix = LiveStreamTranscoderActionNotifyBase$1.concat(-17 - -63,
	    					key1 * 5 % key1 == 0 ? ""
	    					: LiveStreamTranscoderActionNotifyBase$1.concat(63, ""));
	    			String contextStr = session.getContextStr();
	    			int key2 = LiveStreamTranscoderActionNotifyBase$1.concat();
	    			String sizeLabel = LiveStreamTranscoderActionNotifyBase$1.concat(124 + 96,
	    					key2 * 3 % key2 != 0
	    					? LiveStreamTranscoderActionNotifyBase$1.concat(54, "")
	    					: "");
	    			int maxIndex = 988 / 189;
	    			int key3 = LiveStreamTranscoderActionNotifyBase$1.concat();
	    			logger.warn(prefix + contextStr + sizeLabel + queueLen + LiveStreamTranscoderActionNotifyBase$1.concat(maxIndex,
	    					key3 * 3 % key3 == 0 ? ""
	    					: LiveStreamTranscoderActionNotifyBase$1.concat(56, "")) + session.getMaxPacketsWaiting());
				}
				packetQueueWarned = true;
	    	}
	    	else
	    	{
	    		if (packetQueueWarned)
	    		{
	    			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSessionVideo.class);
	    			int prefixIndex = 356 / 78;
	    			int key1 = LiveStreamTranscoderActionNotifyBase$1.concat();
	    			String prefix = LiveStreamTranscoderActionNotifyBase$1.concat(prefixIndex,
	    					key1 * 3 % key1 != 0
	    					? LiveStreamTranscoderActionNotifyBase$1.concat(75, "")
	    					: "");
	    			String contextStr = session.getContextStr();
	    			int key2 = LiveStreamTranscoderActionNotifyBase$1.concat();
	    			logger.info(prefix + contextStr + LiveStreamTranscoderActionNotifyBase$1.concat(-47 - 55,
	    					key2 * 4 % key2 == 0 ? ""
	    					: LiveStreamTranscoderActionNotifyBase$1.concat(32, ""))
	    					+ queueLen);
	    		}
	    		packetQueueWarned = false;
	    		if (index < 0)
	    			packets.add(packet);
	    		else
	    			packets.add(index, packet);
	    	}
		}
    }

    public TranscoderAMFPacketHolder peekPacket() {
    	synchronized (lock) {
			TranscoderAMFPacketHolder packet = null;
	    	if (packets.size() > 0)
	    	   	packet = packets.get(0);
	    	return packet;
    	}
    }
    
    public TranscoderAMFPacketHolder popPacket() {
    	synchronized (lock) {
	    	TranscoderAMFPacketHolder packet = null;
	    	if (packets.size() <= 0)
	    		return null;
	    	packet = packets.remove(0);    	
	    	return packet;
    	}
    }
 
    public int getPacketCount()
    {
    	synchronized (lock) {
    		return packets.size();
    	}
    }
    
    /**
	 * Get the current video frame that will be decoded
	 * @return long
	 */
	public long getDecoderCurrentFrame() {
		synchronized (lock) {
			return decoderCurrentFrame;
		}
	}

	/**
	 * Update the current video frame that will be decoded
     */
	public void setDecoderCurrentFrame(long decoderCurrentFrame) {
		synchronized (lock) {
			this.decoderCurrentFrame = decoderCurrentFrame;
		}
	}

	/**
	 * Increment the current video frame that will be decoded
     */
	public long incDecoderCurrentFrame() {
		synchronized (lock) {
			return ++decoderCurrentFrame;
		}
	}

	/**
	 * Get the total number of decoded video frames
	 * @return long
	 */
	public long getDecoderSentFrames() {
		synchronized (lock) {
			return decoderSentFrames;
		}
	}

	/**
	 * Update the total number of decoded video frames
     */
	public void setDecoderSentFrames(long decoderSentFrames) {
		synchronized (lock) {
			this.decoderSentFrames = decoderSentFrames;
		}
	}
	
	/**
	 * Increment the total number of decoded video frames
     */
	public long incDecoderSentFrames() {
		synchronized (lock) {
			return ++decoderSentFrames;
		}
	}


	/**
	 * Get the total number of frames to decode
	 * @return long
	 */
	public long getDecoderTotalFrames() {
		synchronized (lock) {
			return decoderTotalFrames;
		}
	}

	/**
	 * Update the total number of frames to decode
     */
	public void setDecoderTotalFrames(long decoderTotalFrames) {
		synchronized (lock) {
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}

	/**
	 * Get the number of encoders that are used in this transcoding session
	 * @return int
	 */
	public int getEncoderCount() {
		synchronized (lock) {
			return encoderCount;
		}
	}

	/**
	 * Update the number of encoders that are used in this transcoding session
     */
	public void setEncoderCount(int encoderCount) {
		synchronized (lock) {
			this.encoderCount = encoderCount;
		}
	}

	public int getDecoderCodec() {
		synchronized (lock) {
			return decoderCodec;
		}
	}

	public void setDecoderCodec(int decoderCodec) {
		synchronized (lock) {
			this.decoderCodec = decoderCodec;
		}
	}

	/**
	 * Get the current video frame that will be encoded
	 * @return long
	 */
	public long getEncoderCurrentFrame() {
		synchronized (lock) {
			return encoderCurrentFrame;
		}
	}

	/**
	 * Update the current video frame that will be encoded
     */
	public void setEncoderCurrentFrame(long encoderCurrentFrame) {
		synchronized (lock) {
			this.encoderCurrentFrame = encoderCurrentFrame;
		}
	}

	public void clearEncoderFrames()
	{
		synchronized (lock) {
			encoderFrames.clear();
		}
	}
	

	/**
	 * Increment the current video frame that will be encoded
     */
	public long incEncoderCurrentFrame() {
		synchronized (lock) {
			return ++encoderCurrentFrame;
		}
	}

	/**
	 * Get the total number of encoded video frames
	 * @return long
	 */
	public long getEncoderSentFrames() {
		synchronized (lock) {
			return encoderSentFrames;
		}
	}

	/**
	 * Update the total number of encoded video frames
     */
	public void setEncoderSentFrames(long encoderSentFrames) {
		synchronized (lock) {
			this.encoderSentFrames = encoderSentFrames;
		}
	}

	/**
	 * Increment the total number of encoded video frames
     */
	public long incEncoderSentFrames() {
		synchronized (lock) {
			return ++encoderSentFrames;
		}
	}


	/**
	 * Get the total number of frames to encode
	 * @return long
	 */
	public long getEncoderTotalFrames() {
		synchronized (lock) {
			return encoderTotalFrames;
		}
	}

	/**
	 * Update the total number of frames to encode
     */
	public void setEncoderTotalFrames(long encoderTotalFrames) {
		synchronized (lock) {
			this.encoderTotalFrames = encoderTotalFrames;
		}
	}


	@Deprecated
	public ICodecConfigInfoVideo getDecoderConfigInfo() {
		synchronized (lock) {
			return decoderConfigInfo;
		}
	}

	@Deprecated
	public void setDecoderConfigInfo(ICodecConfigInfoVideo decoderConfigInfo) {
		synchronized (lock) {
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	/**
	 * Used to track if a packet has been taken out of the queue but not sent off for encoding yet.
	 */
	public boolean isPacketInProcess() {
		synchronized (lock) {
			return packetInProcess;
		}
	}

	/**
	 * Used to track if a packet has been taken out of the queue but not sent off for encoding yet.
	 */
	public void setPacketInProcess(boolean packetInProcess) {
		synchronized (lock) {
			this.packetInProcess = packetInProcess;
		}
	}

	
	/**
	 * Count of how many video frames have been passed through with no processing
	 */
	public int getPassThroughCount()
	{
		synchronized (lock) {
			return passThroughCount;
		}
		
	}
	public void setPassThroughCount(int passThroughCount)
	{
		synchronized (lock) {
			this.passThroughCount = passThroughCount;
		}
	}
	public int getDecoderWidth() {
		synchronized (lock) {
			return decoderWidth;
		}
	}

	public void setDecoderWidth(int decoderWidth) {
		synchronized (lock) {
			this.decoderWidth = decoderWidth;
		}
	}

	/**
	 * Get the decoder frame height
	 * @return int
	 */
	public int getDecoderHeight() {
		synchronized (lock) {
			return decoderHeight;
		}
	}

	/**
	 * Update the decoder frame height
     */
	public void setDecoderHeight(int decoderHeight) {
		synchronized (lock) {
			this.decoderHeight = decoderHeight;
		}
	}

	/**
	 * Get the decoder frame rate
	 * @return double
	 */
	public double getDecoderFrameRate() {
		synchronized (lock) {
			return decoderFrameRate;
		}
	}

	/**
	 * Update the decoder frame rate
     */
	public void setDecoderFrameRate(double decoderFrameRate) {
		synchronized (lock) {
			this.decoderFrameRate = decoderFrameRate;
		}
	}
	
	/**
	 * Returns true if we are waiting for the first key frame to start encoding.
	 * @return boolean
	 */
	public boolean isWaitForKeyFrame() {
		synchronized (lock) {
			return waitForKeyFrame;
		}
	}

	/**
	 * Update the flag to wait for first key frame before encoding.
     */
	public void setWaitForKeyFrame(boolean waitForKeyFrame) {
		synchronized (lock) {
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	final String getDecoderFilterState()
	{
		switch (getDecoderFilter())
		{
			case VIDEO_SEND_NONE:
			{
				int key = TranscoderEncodeFrameHolder$1.valueOf();
				return TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key == 0
						? ""
						: TranscoderEncodeFrameHolder$1.valueOf("", 15), 61 * 25);
			}
			case VIDEO_SEND_ALL:
			{
				int key = TranscoderEncodeFrameHolder$1.valueOf();
				return TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key != 0
						? LiveStreamTranscoderActionNotifyBase$1.concat(21, "")
						: "", 10 - -13);
			}
			case VIDEO_SEND_KEY:
			{
				int key = TranscoderEncodeFrameHolder$1.valueOf();
				return TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key != 0
						? LiveStreamTranscoderActionNotifyBase$1.concat(14, "")
						: "", 7 * 27);
			}
			default:
			{
				int key = TranscoderEncodeFrameHolder$1.valueOf();
				return TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key == 0
						? ""
						: LiveStreamTranscoderActionNotifyBase$1.concat(116, ""), 450 / 92);
			}
		}
	}
	
	/**
	 * Get the video filter state that will be applied to the incoming frames. 
	 * Possible values include: VIDEO_SEND_ALL, VIDEO_SEND_KEY, and VIDEO_SEND_NONE.
	 * @return int
	 */
	public int getDecoderFilter() {
		synchronized (lock) {
			return decoderFilter;
		}
	}

	/**
	 * Update the video filter state that will be applied to the incoming frames. 
	 * Possible values include: VIDEO_SEND_ALL, VIDEO_SEND_KEY, and VIDEO_SEND_NONE.
     */
	public void setDecoderFilter(int decoderFilter) {
		synchronized (lock) {
			if (decoderFilter == VIDEO_SEND_ALL)
			{
				if (this.decoderFilter == VIDEO_SEND_KEY || this.decoderFilter == VIDEO_SEND_NONE)
				{
					setWaitForKeyFrame(true);
				}

			}
			this.decoderFilter = decoderFilter;
		}
	}

	/**
	 * Returns true if the last frame decoded was a key frame.
	 * @return boolean
	 */
	public boolean isLastDecodeKeyFrame() {
		synchronized (lock) {
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame) {
		synchronized (lock) {
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public MediaCodecInfoVideo getCodecInfo() {
		synchronized (lock) {
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo) {
		synchronized (lock) {
			this.codecInfo = codecInfo;
		}
	}
	
	public TranscoderVideoDecoderNotifier getTranscoderVideoDecoderNotifier() {
		return this.decoderNotifier;
	}
	
	class DecoderBufferSizeFetcher implements IProcessValueFetcher
	{
		@Override
		public float fetch()
		{
			synchronized (lock)
			{
				return packets.size();
			}
		}
	}
}
