/*
 * Relays packets from a live stream of the same application instance to a Publisher, one poll per
 * play call. The constructor and the first play call that sees packets fix a start point (a
 * sequence number and a timecode). Later calls copy each packet whose sequence number is newer
 * than lastSeq through writePacket, which rebases timecodes against that start, adds timeOffset,
 * and sends metadata and codec config once before the first media. An optional
 * start-on-previous-key-frame mode moves the start back to a recent key frame and then holds
 * output keyFrameLead behind the live edge.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every outgoing timecode after it has been made relative to lastTimecode.
	 */
	private long timeOffset = 0L;

	private String streamName = null;
	private boolean initPending = true;
	/**
	 * Sequence number of the last packet handed to the publisher; play copies only packets with a
	 * larger one.
	 */
	private long lastSeq = -1;
	/**
	 * Absolute timecode of the start point, which writePacket subtracts: a packet at 50040 with a
	 * start of 50000 and an offset of 1000 goes out at 1040.
	 */
	private long lastTimecode = -1L;
	private long realTimeStart = -1L;
	private boolean waitKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	/**
	 * Playback limit in wall-clock milliseconds, measured from the first play call; 0 means no
	 * limit.
	 */
	private long duration = 0;
	private boolean running = true;
	private long startTime = -1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Milliseconds of video to scan backwards for a key frame when startOnPreviousKeyFrame is set.
	 */
	private long startOnPreviousBufferTime = 4100L;
	/**
	 * Milliseconds from the chosen earlier key frame to the newest video packet at start; play
	 * keeps that much video unsent so output stays the same distance behind live.
	 */
	private long keyFrameLead = 0L;
	private boolean stopIfStreamMissing = true;

	/**
	 * Records the newest packet of the named stream, if there is one, as a provisional start
	 * point; if the stream is absent or empty, the defaults stay until play finds packets.
	 */
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;

		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		IMediaStream stream = streams.getStream(streamName);

		if (stream == null)
			return;

		List<AMFPacket> packets = stream.getPlayPackets();
		if (packets.size() == 0)
			return;
		AMFPacket packet = packets.get(packets.size() - 1);
		this.lastSeq = packet.getSeq();
		this.lastTimecode = packet.getAbsTimecode();
		
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	public void close()
	{
	}

	/**
	 * Polled repeatedly; it returns false once playback should end. That happens when duration is
	 * reached or, if stopIfStreamMissing is set, when the stream has vanished. An empty packet
	 * list keeps it running and leaves state untouched.
	 */
	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		List<AMFPacket> packets;
		AMFPacket packet, keyFrame;
		long curTime = System.currentTimeMillis();

		if (startTime < 0)
			startTime = curTime;

		// Uses startTime from the first call, so a duration of 10000 ends the first call made 10 s
		// or more after it.
		if (duration > 0 && (curTime - startTime) >= duration)
		{
			running = false;
			return running;
		}

		IMediaStream stream = streams.getStream(streamName);
		if (stream == null)
		{
			if (stopIfStreamMissing)
				running = false;
			// With stopIfStreamMissing off this returns true, so the caller keeps polling until
			// the stream reappears.
			return running;
		}

		packets = stream.getPlayPackets();

		if (packets.size() <= 0)
			return running;

		if (realTimeStart < 0)
			realTimeStart = curTime;

		// Runs once, on the first call that sees packets, and by default starts at the newest
		// packet after sending the stream's last key frame, if it has one.
		if (initPending)
		{
			packet = packets.get(packets.size() - 1);
			keyFrame = stream.getLastKeyFrame();

			if (startOnPreviousKeyFrame)
			{
				// Walks video packets from newest to oldest, summing the gaps between neighbours,
				// and picks the first key frame reached before the sum hits
				// startOnPreviousBufferTime; if none is found, the defaults stand.
				int n = packets.size() - 1;
				long prevPacketTimecode = -1;
				long timecodeDelta = 0;
				for (; n >= 0; n--)
				{
					AMFPacket curPacket = packets.get(n);
					if (curPacket == null || curPacket.getType() != IVHost.CONTENTTYPE_VIDEO)
						continue;

					long curPacketTimecode = curPacket.getAbsTimecode();

					if (prevPacketTimecode >= 0)
					{
						long curTimecodeDelta = prevPacketTimecode - curPacketTimecode;

						// Backward jumps count as 0 and gaps over 1500 ms as one 33 ms frame, so a
						// discontinuity neither uses up nor stretches the window.
						if (curTimecodeDelta < 0)
							curTimecodeDelta = 0;

						// if greater than ~1.5 seconds
						if (curTimecodeDelta > 1500)
							curTimecodeDelta = 33;

						timecodeDelta += curTimecodeDelta;
						
						// The limit is checked before the key frame test, so a key frame whose gap
						// pushes the total past the limit is not chosen.
						if (timecodeDelta >= startOnPreviousBufferTime)
							break;
					}
					
					prevPacketTimecode = curPacketTimecode;
					
					if (FLVUtils.isVideoKeyFrame(curPacket))
					{
						packet = curPacket;
						// Clearing keyFrame skips the last-key-frame priming below, because the
						// copy loop sends this key frame itself.
						keyFrame = null;
						long keyFrameTimecode = curPacket.getAbsTimecode();
						long tcTotal = keyFrameTimecode;
						prevPacketTimecode = keyFrameTimecode;
						// Sums forward gaps from the chosen key frame to the newest video packet
						// with the same clamping; a key frame 2000 ms back with 33 ms frames gives
						// a lead of about 2000.
						for (int i = n + 1; i < packets.size(); i++)
						{
							AMFPacket cp = packets.get(i);
							if (cp == null || cp.getType() != IVHost.CONTENTTYPE_VIDEO)
								continue;
							
							long pt = cp.getAbsTimecode(); 
							long delta = pt - prevPacketTimecode;
							if (delta < 0)
								delta = 0;
							
							// if greater than ~1.5 seconds
							if (delta > 1500)
								delta = 33;
							
							tcTotal += delta;
							prevPacketTimecode = pt;
						}
						keyFrameLead = tcTotal - keyFrameTimecode;
						break;
					}
				}
			}
			
			if (packet != null)
			{
				// Set one below the start packet so the copy loop's index math includes the start
				// packet itself.
				lastSeq = packet.getSeq() - 1;
				lastTimecode = packet.getAbsTimecode();
			}

			if (keyFrame != null)
			{
				// The null packet makes writePacket send metadata and an empty audio packet. Both
				// calls are stamped at the start timecode, so the key frame goes out at timeOffset
				// whatever its own timecode is.
				writePacket(stream, publisher, null, lastTimecode);
				writePacket(stream, publisher, keyFrame, lastTimecode);
			}
			
			initPending = false;
		}

		packet = packets.get(packets.size() - 1);
		if (packet.getSeq() != lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.concat("", 907 / 135) + packets.size() + ""+packet.getSeq() + ""+lastSeq);
			// Assumes consecutive sequence numbers in the list: with 100 packets, newest seq 250
			// and lastSeq 245, copying starts at index 95 (seq 246).
			int startInx = (int)(packets.size() - (packet.getSeq() - lastSeq));
			// A negative index means more packets arrived than the list holds, so some were
			// missed; copying restarts at the oldest and drops video until the next key frame.
			if (startInx < 0)
			{
				waitKeyFrame = true;
				startInx = 0;
			}

			int endInx = packets.size();
			// Walks back from the newest video packet and lowers endInx while the summed gap stays
			// under keyFrameLead minus 1. This holds back roughly the last keyFrameLead ms of
			// video, and anything newer, for later calls.
			if (keyFrameLead > 0)
			{
				long prevPacketTimecode = -1;
				long timecodeDelta = 0;
				for (int n = packets.size() - 1; n >= 0; n--)
				{
					AMFPacket curPacket = packets.get(n);
					if (curPacket == null || curPacket.getType() != IVHost.CONTENTTYPE_VIDEO)
						continue;

					long curPacketTimecode = curPacket.getAbsTimecode();

					if (prevPacketTimecode >= 0)
					{
						long curTimecodeDelta = prevPacketTimecode - curPacketTimecode;

						if (curTimecodeDelta < 0)
							curTimecodeDelta = 0;

						// if greater than ~1.5 seconds
						if (curTimecodeDelta > 1500)
							curTimecodeDelta = 33;

						timecodeDelta += curTimecodeDelta;
						
						if (timecodeDelta >= (keyFrameLead-1))
							break;
						
						endInx = n+1;
					}
					
					prevPacketTimecode = curPacketTimecode;
				}
			}
			
			for (int i = startInx; i < endInx; i++)
			{
				packet = packets.get(i);

				// skip video until a key frame arrives
				if (waitKeyFrame && packet.getType() == IVHost.CONTENTTYPE_VIDEO)
				{
					if (!FLVUtils.isVideoKeyFrame(packet))
						continue;
					waitKeyFrame = false;
				}

				writePacket(stream, publisher, packet, -1L);
				// lastSeq moves only for written packets, so video skipped at the end of the range
				// is scanned again on the next call.
				lastSeq = packet.getSeq();
			}
		}

		return running;
	}
	
	/**
	 * Sends one packet at a timecode relative to this.lastTimecode, or an empty audio marker when
	 * the packet is null; a non-negative lastTimecode argument replaces the packet's own timecode.
	 * Packets older than the start point are dropped before anything is sent.
	 */
	private final void writePacket(IMediaStream stream, Publisher publisher, AMFPacket packet, long lastTimecode)
	{
		long curTime = 0;
		
		if (lastTimecode < 0)
			curTime = packet.getAbsTimecode();
		else
			curTime = lastTimecode;
		
		long timecode = curTime - this.lastTimecode;
		if (timecode < 0)
			return;

		String infoStr;
		timecode += timeOffset;

		// Runs only on the first call that is not dropped; metadataPending is cleared even if
		// sendOnMetadata is off or the provider throws, so metadata is tried at most once.
		if (metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
						
						// The provider receives this method's lastTimecode argument, which is -1
						// when the packet's own timecode is used.
						metaDataProvider.onStreamStart(metaDataPackets, lastTimecode);
						
						for (AMFPacket metaPacket : metaDataPackets)
						{
							if (metaPacket != null && metaPacket.getSize() > 0)
							{
								byte b[] = metaPacket.getData();
								if (b == null)
									continue;
								if (debugEnabled)
									WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.indexOf(31 - -18, "") + timecode);
								publisher.addDataData(b, b.length, timecode);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(JSON.concat("", 48 - 46), e);
				}
			}
			metadataPending = false;
		}

		if (packet == null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.concat("", -27 - -7) + timecode + Base64.indexOf(106 - 71, ""));
			publisher.addAudioData(new byte[0], 0, timecode);
		}
		else
		{
			switch (packet.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.concat("", 273 / 67) + timecode + "" + packet.getSeq());
					// The audio codec config matching this packet's timecode goes out once, just
					// before the first audio packet; video does the same below.
					if (this.audioConfigPending)
					{
						AMFPacket audioPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
						if (audioPacket != null)
							publisher.addAudioData(audioPacket.getData(), audioPacket.getSize(), timecode);
						this.audioConfigPending = false;
					}
					publisher.addAudioData(packet.getData(), packet.getSize(), timecode);
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					if (debugEnabled)
					{
						infoStr = "";
						if (FLVUtils.isVideoKeyFrame(packet))
							infoStr = "";
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.indexOf(920 / 242, "") + infoStr + "" + timecode + "" + packet.getSeq());
					}
					if (this.videoConfigPending)
					{
						AMFPacket videoPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
						if (videoPacket != null)
							publisher.addVideoData(videoPacket.getData(), videoPacket.getSize(), timecode);
						this.videoConfigPending = false;
					}
					publisher.addVideoData(packet.getData(), packet.getSize(), timecode);
					break;
				case IVHost.CONTENTTYPE_DATA3:
				// Types other than audio, video and these two data types fall through the switch
				// unsent.
				case IVHost.CONTENTTYPE_DATA:
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.concat("", -66 - 16) + timecode + "" + packet.getSeq());
					publisher.addDataData(packet.getData(), packet.getSize(), timecode);
					break;
			}
		}
	}

	// ************************************************************************
	// * Seek (start/stage positions)
	// ************************************************************************

	public boolean seek(long startTime)
	{
		// A live source has no positions, so this leaves all state unchanged.
		return false;
	}

	public boolean seek(long startTime, int mode)
	{
		return false;
	}

	// ************************************************************************
	// * Playback duration
	// ************************************************************************

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	// ************************************************************************
	// * Real Time Control
	// ************************************************************************

	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart = realTimeStart;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		// Read only during the first play call that sees packets, so it must be set before then.
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		// Also used only in that first scan; the value is in milliseconds.
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	public boolean isStopIfStreamMissing()
	{
		return stopIfStreamMissing;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
		// Checked on every play call.
		this.stopIfStreamMissing = stopIfStreamMissing;
	}

	
}
