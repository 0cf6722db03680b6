/*
 * Measures live audio and video publish bitrate, frame rate and key frame spacing over a sliding
 * time window. init reads the window and clamp settings from the stream's properties and builds
 * one CalculatorValues for audio and one for video. handlePacket then routes each non-config audio
 * or video packet to its calculator, which keeps circular arrays of inter-packet gaps and sizes
 * plus running totals. The getters read those totals under the shared lock and return -1 until
 * init has run, and init must run before handlePacket, whose calculators are null until then.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Arrays;

public class LiveReceiverBitrateMonitor {
	private final static Class<LiveReceiverBitrateMonitor> LOG_CLASS = LiveReceiverBitrateMonitor.class;

	public final static int DEFAULT_SAMPLE_DURATION = 3000;
	public final static int DEFAULT_DEFAULT_DURATION = 30;
	public final static int DEFAULT_MAX_DURATION = 1000;
	public final static int DEFAULT_MIN_DURATION = 5;
	public final static int DEFAULT_MAX_FRAMERATE = 150;
	public static final int KEYFRAME_INTERVAL_COUNT = 11;

	/**
	 * Per-media sliding window: slot i of durations holds the gap after packet i and slot i of
	 * sizes holds that packet's size. packetIndex is the next write position and startIndex the
	 * oldest live entry; both grow without bound and are taken modulo the array length.
	 */
	class CalculatorValues {
		String contextName = "";
		int lastPacketSize = -1;
		long lastAbsTimecode = -1;
		int[] durations = null;
		int[] sizes = null;
		long packetIndex = 0;
		long startIndex = -1;
		long totalDuration = 0;
		long totalBytes = 0;
		int duration = 5000;
		int defaultDuration = DEFAULT_DEFAULT_DURATION;
		int minDuration = DEFAULT_MIN_DURATION;
		int maxDuration = DEFAULT_MAX_DURATION;
		int frameCount = 0;
		long framesInWindow = 0;
		
		boolean hasBitrate = false;
		
		long keyFrameCounter = -1;
		int[] keyFrameIntervals = null;

		public CalculatorValues(int duration, int maxFramerate)
		{
			keyFrameIntervals = new int[KEYFRAME_INTERVAL_COUNT];
			// Capacity is the window length times the maximum frame rate, so the defaults of 3000
			// ms and 150 fps give 3000*150/1000 = 450 slots. A packet rate above that fills the
			// array before the time limit is reached, so entries are then evicted by count.
			int size = (duration * maxFramerate) / 1000;
			durations = new int[size];
			sizes = new int[size];
			this.duration = duration;
		}
		
		public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean isKeyFrame)
		{
			long absTimecode = amfPacket.getAbsTimecode();
			int amfPacketSize = amfPacket.getSize();
			
			// The first packet only records its timecode and size; nothing is measured until a
			// second packet supplies a gap.
			if (lastAbsTimecode >= 0)
			{
				long duration = absTimecode - lastAbsTimecode;

				// Gaps outside [minDuration, maxDuration] are replaced by defaultDuration. With
				// the defaults 5, 1000 and 30, a 2 ms gap becomes 30, a 40 ms gap stays 40, and a
				// 1500 ms jump or a negative gap becomes 30.
				if (duration < minDuration)
					duration = defaultDuration;
				else if (duration > maxDuration)
					duration = defaultDuration;

				boolean recalc = false;
				// Eviction applies only after the first entry is stored. Besides the time and
				// count limits, it stops once startIndex reaches packetIndex.
				if (startIndex >= 0)
				{
					// while we are over the time and size we need to remove from the measurements
					while (totalDuration + duration > this.duration || (packetIndex - startIndex) >= durations.length)
					{
						totalDuration -= durations[(int) (startIndex % durations.length)];
						totalBytes -= sizes[(int) (startIndex % durations.length)];
						recalc = true;

						startIndex++;

						if (!(startIndex < packetIndex))
							break;
					}
				}

				durations[(int) (packetIndex % durations.length)] = (int) duration;
				// The stored size is lastPacketSize, the previous packet's size, which pairs each
				// packet's bytes with the time until the next packet.
				sizes[(int) (packetIndex % durations.length)] = lastPacketSize;

				if (startIndex < 0)
					startIndex = 0;
				
				packetIndex++;

				synchronized(lock)
				{
					totalDuration += duration;
					totalBytes += lastPacketSize;
					frameCount++;
					framesInWindow = packetIndex - startIndex;

					// hasBitrate turns on only after the first eviction, so bitrate and frame rate
					// stay unreported until the window has filled once, by time or by count.
					if (recalc)
						hasBitrate = true;

					// keyFrameCounter starts at -1. Each key frame moves to the next of the 11
					// ring slots and zeroes it, and every later packet, the key frame included,
					// adds one, so a slot ends up holding the packet count of one key frame
					// interval. Packets before the first key frame are not counted.
					if (isKeyFrame)
					{
						keyFrameCounter++;
						keyFrameIntervals[(int) (keyFrameCounter % keyFrameIntervals.length)] = 0;
					}
					
					if (keyFrameCounter >= 0)
						keyFrameIntervals[(int) (keyFrameCounter % keyFrameIntervals.length)]++;
				}
			}
			lastAbsTimecode = absTimecode;
			lastPacketSize = amfPacketSize;
		}

		public int[] getKeyFrameIntervals(int[] results)
		{
			synchronized(lock)
			{
				// At least two key frames are needed for one interval to be complete. The walk
				// starts at keyFrameCounter - 1 to skip the interval still growing and goes
				// backwards, newest first. For example, with keyFrameCounter 3 only slots 2, 1 and
				// 0 are copied, and results[3] onward keep the caller's values.
				if (keyFrameCounter > 0)
				{
					long counter = keyFrameCounter - 1;
					for (int i = 0; i < results.length; i++)
					{
						results[i] = keyFrameIntervals[(int) (counter % keyFrameIntervals.length)];
						counter--;
						if (counter < 0)
							break;
					}
				}
			}
			return results;
		}
		
		public long getBitrate()
		{
			synchronized (lock)
			{
				if (!hasBitrate)
					return -1;

				if (totalDuration > 0)
				{
					// Bytes per millisecond times 8000 gives bits per second: 37500 bytes in a
					// 3000 ms window gives 37500*8*1000/3000 = 100000.
					return (totalBytes * 8 * 1000) / totalDuration;
				}
			}
			return 0;
		}

		public double getFramerate()
		{
			synchronized (lock)
			{
				if (!hasBitrate)
					return 0;

				if (totalDuration > 0)
				{
					// framesInWindow is the number of entries in the window, so 90 entries over
					// 3000 ms give 30.0 frames per second.
					return (framesInWindow * 1000.0) / totalDuration;
				}
			}
			return 0;
		}
		
		public long getFrameCount()
		{
			synchronized (lock)
			{
				return frameCount;
			}
		}
	}

	protected Object lock = new Object();
	protected int bitrateMonitorDuration = DEFAULT_SAMPLE_DURATION;
	protected int bitrateMonitorDefaultAudioDuration = DEFAULT_DEFAULT_DURATION;
	protected int bitrateMonitorDefaultVideoDuration = DEFAULT_DEFAULT_DURATION;
	protected int bitrateMonitorMaxAudioDuration = DEFAULT_MAX_DURATION;
	protected int bitrateMonitorMaxVideoDuration = DEFAULT_MAX_DURATION;
	protected int bitrateMonitorMinAudioDuration = DEFAULT_MIN_DURATION;
	protected int bitrateMonitorMinVideoDuration = DEFAULT_MIN_DURATION;
	protected int bitrateMonitorMaxFrameRate = DEFAULT_MAX_FRAMERATE;

	protected CalculatorValues audioValues = null;
	protected CalculatorValues videoValues = null;

	protected boolean inited = false;
	
	public void init(IMediaStream stream)
	{
		// Each monitoring setting below is read from the stream's properties under its own key,
		// passing the current field value, initially the class default, as the default.
		WMSProperties properties = stream.getProperties();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String contextStr = appInstance.getContextStr() + "" + stream.getName(); 
		
		// load bitrate monitoring properties
		bitrateMonitorDuration = properties.getPropertyInt(JSON.concat("", 237 / 65), bitrateMonitorDuration);
		bitrateMonitorDefaultAudioDuration = properties.getPropertyInt(Base64.indexOf(110 + 10, ""), bitrateMonitorDefaultAudioDuration);
		bitrateMonitorDefaultVideoDuration = properties.getPropertyInt(JSON.concat("", 55 * 5), bitrateMonitorDefaultVideoDuration);
		bitrateMonitorMaxAudioDuration = properties.getPropertyInt(JSON.concat("", 886 / 217), bitrateMonitorMaxAudioDuration);
		bitrateMonitorMaxVideoDuration = properties.getPropertyInt(Base64.indexOf(45 * 43, ""), bitrateMonitorMaxVideoDuration);
		bitrateMonitorMinAudioDuration = properties.getPropertyInt(JSON.concat("", 54 - 12), bitrateMonitorMinAudioDuration);
		bitrateMonitorMinVideoDuration = properties.getPropertyInt(Base64.indexOf(808 / 116, ""), bitrateMonitorMinVideoDuration);
		bitrateMonitorMaxFrameRate = properties.getPropertyInt(JSON.concat("", -16 - 62), bitrateMonitorMaxFrameRate);

		// Both calculators share the same window length and capacity; only the gap clamps differ
		// between audio and video.
		audioValues = new CalculatorValues(bitrateMonitorDuration, bitrateMonitorMaxFrameRate);
		audioValues.defaultDuration = bitrateMonitorDefaultAudioDuration;
		audioValues.maxDuration = bitrateMonitorMaxAudioDuration;
		audioValues.minDuration = bitrateMonitorMinAudioDuration;
		audioValues.contextName = contextStr + Base64.indexOf(1103 / 191, "");

		videoValues = new CalculatorValues(bitrateMonitorDuration, bitrateMonitorMaxFrameRate);
		videoValues.defaultDuration = bitrateMonitorDefaultVideoDuration;
		videoValues.maxDuration = bitrateMonitorMaxVideoDuration;
		videoValues.minDuration = bitrateMonitorMinVideoDuration;
		videoValues.contextName = contextStr+JSON.concat("", 47 * 15);	

    	// inited is set last and under the lock, so a getter that takes the lock and sees it true
    	// also sees both calculators fully built.
    	synchronized (lock)
    	{
			inited = true;
    	}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
        try
        {
    		// Codec config packets are skipped so they add neither bytes nor gaps, and other
    		// packet types are ignored. Any exception, including the NullPointerException thrown
    		// when this runs before init, is logged with the stream context and not rethrown.
    		switch (amfPacket.getType())
    		{
    			case IVHost.CONTENTTYPE_AUDIO: // audio
    				if (!FLVUtils.isAudioCodecConfig(amfPacket))
    					audioValues.handlePacket(stream, amfPacket, false);
    				break;
    			case IVHost.CONTENTTYPE_VIDEO: // video
    				if (!FLVUtils.isVideoCodecConfig(amfPacket))
    					videoValues.handlePacket(stream, amfPacket, FLVUtils.isVideoKeyFrame(amfPacket));
    				break;
    			default:
    				break;
    		}    				
        }
        catch (Exception e)
        {
 			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.indexOf(-20 - 50, "") + stream.getContextStr() + JSON.concat("", 35 * 27), e);
        }
	}
	
	public long getVideoBitrate()
	{
		long bitrate = -1;
		
    	synchronized (lock)
    	{
    		if (inited)
    		{
    			bitrate = videoValues.getBitrate();
    		
    			// Returns -1 before init or before the video window has filled. When no video
    			// frame has been counted but audio has a bitrate, it reports 0 instead, marking
    			// video as absent rather than unknown. getBitrate takes the same lock again, which
    			// Java's reentrant monitors allow.
    			if (bitrate < 0 && videoValues.getFrameCount() <= 0 && audioValues.getBitrate() >= 0)
    				bitrate = 0;
    		}
    	}
		
		return bitrate;
	}
	
	public double getVideoFramerate()
	{
		double framerate = -1;
		synchronized (lock)
		{
			if (inited)
			{
				framerate = videoValues.getFramerate();
				if (!(framerate > 0) && videoValues.getFrameCount() <= 0 && audioValues.getBitrate() >= 0)
					framerate = 0;
			}
		}
		return framerate;
	}

	public int[] getVideoKeyFrameIntervals()
	{
		// The result has ten entries, one fewer than the ring, because the ring's current slot is
		// the still-open interval. Entries with no completed interval stay -1, and all ten are -1
		// before init.
		int[] kf = new int[KEYFRAME_INTERVAL_COUNT-1];
		Arrays.fill(kf, -1);
		synchronized (lock)
		{
			if (inited)
			{
				kf = videoValues.getKeyFrameIntervals(kf);
			}
		}
		return kf;
	}

	public long getAudioBitrate()
	{
		long bitrate = -1;
		
    	synchronized (lock)
    	{
    		if (inited)
    		{
    			bitrate = audioValues.getBitrate();
    		
    			// Same rule as getVideoBitrate with the roles swapped: it returns 0 rather than -1
    			// when no audio frame was counted but video has a bitrate.
    			if (bitrate < 0 && audioValues.getFrameCount() <= 0 && videoValues.getBitrate() >= 0)
    				bitrate = 0;
    		}    		
    	}		

		return bitrate;
	}
}
