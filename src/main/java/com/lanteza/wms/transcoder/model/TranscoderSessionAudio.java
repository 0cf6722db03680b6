/*
 * Holds the shared audio state of one transcoding session: a bounded FIFO of incoming packets,
 * decoder frame counters, per-frame encoder completion counts, format and codec info, named encode
 * sessions and frame listeners. addPacket appends to the queue up to the session's limit, and
 * peekPacket/popPacket read from its head. incDecoderSentFrames and the current-frame methods
 * advance two counters, and getDecoderNextFrame and isDecoderWorkWaiting keep their difference
 * below decoderTotalFrames. All fields except the listener list are guarded by one monitor that
 * getLock exposes; the listener list is its own monitor. updateAudioFrame hands a frame to the
 * session's audio decoder worker.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderSessionAudio
{
	/**
	 * AUDIO_SEND_ALL is the initial decoderFilter value; this class only stores and returns the
	 * filter.
	 */
	public static final int AUDIO_SEND_ALL = 0;
	public static final int AUDIO_SEND_NONE = 255;
	
	/**
	 * Monitor for every field except frameListeners; getLock hands it out, so callers can hold it
	 * across several calls.
	 */
	private Object lock = new Object();
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private MediaCodecInfoAudio codecInfo = null;
	
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	/**
	 * Queue of waiting packets, bounded by transcoderSession.getMaxPacketsWaiting in addPacket.
	 */
	private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	/**
	 * Starts at 1, so until setDecoderTotalFrames changes it only one frame may be outstanding:
	 * with sent 0 and current 0, 0 < 1 allows frame 0, and after one send 1 - 0 = 1 blocks.
	 */
	private long decoderTotalFrames = 1;

	private int decoderCodec = -1;
	private int decoderFilter = AUDIO_SEND_ALL;
	
	private TranscoderSession transcoderSession = null;

	/**
	 * inProcess counts the completions still awaited for one frame number, as registered by
	 * addEncoderFrameCounter and decremented by markEncoderFrameDone.
	 */
	class EncoderFrameHolder
	{
		long encoderNextFrame = 0;
		int inProcess = 0;
	}
	
	/**
	 * Keyed by frame number; entries are removed once their count reaches zero.
	 */
	private Map<Long, EncoderFrameHolder> encoderFrameCounters = new HashMap<Long, EncoderFrameHolder>();

	/**
	 * Whether the last addPacket dropped its packet, so that entering and leaving the full state
	 * each log once rather than once per packet.
	 */
	private boolean packetOverflow = false;
	
	/**
	 * Keyed by name; adding an existing name replaces the earlier session.
	 */
	private Map<String, TranscoderSessionAudioEncode> encodeSessions = new HashMap<String, TranscoderSessionAudioEncode>();

	private List<ITranscoderAudioFrameNotify> frameListeners = new ArrayList<ITranscoderAudioFrameNotify>();

	
	public TranscoderSessionAudio(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
	}

	/**
	 * The session object is built outside the lock; only the map update needs it. A duplicate name
	 * overwrites the older mapping, and the new object is returned.
	 */
	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		TranscoderSessionAudioEncode sessionAudioEncode = new TranscoderSessionAudioEncode(this, name);
		synchronized(lock)
		{
			this.encodeSessions.put(name, sessionAudioEncode);
		}
		return sessionAudioEncode;
	}
	
	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return this.encodeSessions.get(name);
		}
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate without holding it; later
	 * additions are not reflected.
	 */
	public List<TranscoderSessionAudioEncode> getEncodes()
	{
		List<TranscoderSessionAudioEncode> list = new ArrayList<TranscoderSessionAudioEncode>();
		synchronized(lock)
		{
			list.addAll(this.encodeSessions.values());
		}
		return list;
	}

	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Removes and returns the oldest packet, or null when the queue is empty.
	 */
	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			if (packets.size() > 0)
				return packets.remove(0);
			else
				return null;
		}
	}
	
	/**
	 * Accepts the packet only while the queue is strictly below the limit; otherwise it is
	 * discarded without an exception. With a limit of 100, size 99 adds it, and size 100 drops it,
	 * logs a warning with size and limit, and sets packetOverflow; the next accepted packet logs
	 * the recovery with the size.
	 */
	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		synchronized(lock)
		{
			int qsize = packets.size();
			if (qsize < transcoderSession.getMaxPacketsWaiting())
			{
				if (packetOverflow)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSessionAudio.class);
					int key1 = LiveStreamTranscoderActionNotifyBase$1.concat();
					String msg = LiveStreamTranscoderActionNotifyBase$1.concat(53 * 17, key1 * 2 % key1 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(24, "") : "");
					String contextStr = transcoderSession.getContextStr();
					int key2 = LiveStreamTranscoderActionNotifyBase$1.concat();
					logger.info(msg + contextStr + LiveStreamTranscoderActionNotifyBase$1.concat(20 + 84, key2 * 3 % key2 == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(64, "")) + qsize);
				}
				packetOverflow = false;
				packets.add(packet);
			}
			else
			{
				if (!packetOverflow)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSessionAudio.class);
					int key1 = LiveStreamTranscoderActionNotifyBase$1.concat();
					String msg = LiveStreamTranscoderActionNotifyBase$1.concat(39 - 19, key1 * 5 % key1 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 116));
					String contextStr = transcoderSession.getContextStr();
					int key2 = LiveStreamTranscoderActionNotifyBase$1.concat();
					String msg2 = LiveStreamTranscoderActionNotifyBase$1.concat(51 - -37, key2 * 4 % key2 != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(100, "") : "");
					int key3 = LiveStreamTranscoderActionNotifyBase$1.concat();
					logger.warn(msg + contextStr + msg2 + qsize + LiveStreamTranscoderActionNotifyBase$1.concat(-45 - -6, key3 * 5 % key3 == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 58)) + transcoderSession.getMaxPacketsWaiting());
				}
				packetOverflow = true;
			}
		}
	}
	
	/**
	 * Returns the oldest packet without removing it, or null when empty; the packet stays queued
	 * for popPacket.
	 */
	public TranscoderAMFPacketHolder peekPacket()
	{
		TranscoderAMFPacketHolder packet = null;
		synchronized(lock)
		{
			if (packets.size() > 0)
				packet = packets.get(0);
		}
		return packet;
	}
	
	public int getPacketCount()
	{
		synchronized(lock)
		{
			return packets.size();
		}
	}
	
	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}

	/**
	 * Returns the next frame number to send, which is decoderSentFrames, or -1 when the
	 * outstanding count has reached the total. With total 4, sent 6 and current 2, 6 - 2 = 4 gives
	 * -1; after incDecoderCurrentFrame it returns 6.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			else
				return decoderSentFrames;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Work exists when the session is an encoder or packets are queued, and only if the
			// same outstanding-frame check as getDecoderNextFrame passes.
			return ((transcoderSession.isEncoder() || packets.size() > 0) && decoderSentFrames - decoderCurrentFrame < decoderTotalFrames);				
		}
	}

	public long getDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return decoderCurrentFrame;
		}
	}	

	public void setDecoderCurrentFrame(long decoderCurrentFrame)
	{
		synchronized(lock)
		{
			this.decoderCurrentFrame = decoderCurrentFrame;
		}
	}
	
	/**
	 * Pre-increment, so the new value is returned.
	 */
	public long incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return ++decoderCurrentFrame;
		}
	}
	
	/**
	 * Advances the current frame by one without touching encoderFrameCounters.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			++decoderCurrentFrame;
		}		
	}

	/**
	 * Decrements the frame's pending count and, at zero or below, advances the current frame and
	 * drops the entry. With inProcess 2, the first call leaves 1, and the second reaches 0 and
	 * completes the frame. Unknown or already finished frame numbers are ignored.
	 */
	public void markEncoderFrameDone(long encoderCurrentFrame)
	{
		Long key = new Long(encoderCurrentFrame);
		synchronized(lock)
		{
			EncoderFrameHolder frameHolder = encoderFrameCounters.get(key);
			if (frameHolder != null)
			{
				--frameHolder.inProcess;
				if (frameHolder.inProcess <= 0)
				{
					++decoderCurrentFrame;
					encoderFrameCounters.remove(key);
				}
			}
		}
	}
	
	public int getDecoderCodec()
	{
		synchronized(lock)
		{
			return decoderCodec;
		}
	}
	
	public void setDecoderCodec(int decoderCodec)
	{
		synchronized(lock)
		{
			this.decoderCodec = decoderCodec;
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

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized(lock)
		{
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}
	
	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
		}
	}
	
	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return this.encoderCount;
		}
	}

	/**
	 * Both values are set in one lock acquisition; the getters read them separately.
	 */
	public void setDecoderAudioInfo(int decoderChannels, int decoderSampleRate)
	{
		synchronized(lock)
		{
			this.decoderChannels = decoderChannels;
			this.decoderSampleRate = decoderSampleRate;
		}
		
	}

	public int getDecoderChannels()
	{
		synchronized(lock)
		{
			return decoderChannels;
		}
	}

	public int getDecoderSampleRate()
	{
		synchronized(lock)
		{
			return decoderSampleRate;
		}
	}
	
	public long incDecoderSentFrames()
	{
		synchronized(lock)
		{
			return ++decoderSentFrames;
		}
	}
	
	public long getDecoderSentFrames()
	{
		synchronized(lock)
		{
			return decoderSentFrames;
		}
	}

	/**
	 * Registers how many completions frame currentFrame awaits, replacing any entry for the same
	 * number. A count of 0 still completes on the first markEncoderFrameDone, which goes to -1.
	 */
	public void addEncoderFrameCounter(long currentFrame, int inProcess)
	{
		synchronized(lock)
		{
			EncoderFrameHolder encFrameHolder = new EncoderFrameHolder();
			encFrameHolder.encoderNextFrame = currentFrame;
			encFrameHolder.inProcess = inProcess;
			encoderFrameCounters.put(new Long(currentFrame), encFrameHolder);
		}
	}
	
	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}
	
	public void setPassThroughCount(int passThroughCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}
	
	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	
	// frame listeners
	
	public void addFrameListener(ITranscoderAudioFrameNotify listener)
	{
		// A listener already present by equals is not added twice.
		synchronized(frameListeners)
		{
			if (!frameListeners.contains(listener))
				frameListeners.add(listener);
		}
	}

	public void removeFrameListener(ITranscoderAudioFrameNotify listener)
	{
		synchronized(frameListeners)
		{
			frameListeners.remove(listener);
		}
	}
	
	
	/**
	 * Returns a copy, or null rather than an empty list when there are no listeners.
	 */
	public List<ITranscoderAudioFrameNotify> getFrameListeners()
	{
		List<ITranscoderAudioFrameNotify> l = null;
		synchronized(frameListeners)
		{
			if (frameListeners.size() > 0)
			{
				l = new ArrayList<ITranscoderAudioFrameNotify>();
				l.addAll(frameListeners);
			}
		}
		return l;
	}
		
	/**
	 * Only TranscoderSessionAudio$IOException thrown along this path becomes false; other
	 * exceptions propagate.
	 */
	public boolean updateAudioFrame(TranscoderNativeAudioFrame frame)
	{
		try
		{
			TranscoderWorkerAudioDecoder adw = transcoderSession.getAudioDecoderWorker();
			return adw.updateAudioFrame(frame);
		}
		catch(TranscoderSessionAudio$IOException i)
		{
			return false;
		}
	}
	
	
	public TranscoderSession getTranscoderSession()
	{
		return transcoderSession;
	}
}
