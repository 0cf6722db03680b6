/*
 * Tracks the health of one media stream by being polled through monitor(), which reads only the
 * packets added to the stream's play list since the previous call. For each audio, video and data
 * packet it checks the jump from the previous timecode of that type, and it checks the gap between
 * the latest audio and video timecodes. It then applies start-up timeouts, stall timeouts and
 * tolerance checks, in that order, to pick one health state code, which getHealthState() and
 * healthStateToName() report. Settings, counters and the health state are read and written under
 * one lock object, which getLock() exposes. init() binds the stream, and reset() clears the
 * tracking so monitoring starts again.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public class MediaStreamMonitor
{
	/**
	 * Set to true by init() when debug logging is enabled; while true, each monitor() call logs a
	 * summary line.
	 */
	public boolean	debugLog = false;

	/**
	 * Health state codes stored in healthState. The first check in monitor() that fails sets the
	 * code; a started stream that passes every check reverts to HEALTHY.
	 */
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;

	/**
	 * monitor(), reset() and every accessor synchronize on this object. A caller can hold it
	 * through getLock() to make several calls in a row without another thread changing the values
	 * between them.
	 */
	protected Object lock = new Object();

	protected IMediaStream stream = null;
	protected int healthState = MONITORSTATE_NOTSTARTED;
	/**
	 * Sequence number of the last packet examined, or -1 when none has been seen since the last
	 * reset; monitor() uses it to find where new packets begin in the play list.
	 */
	protected long lastSeq = -1;
	/**
	 * Absolute timecodes of the last packet of each type, or -1 before one arrives; a value of -1
	 * also tells the timeout checks that this type has not started.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	/**
	 * Wall-clock time in ms of the monitor() call that last saw a packet of each type. This is the
	 * poll time, not the packet time.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	protected long lastNewPacketsRT = -1;
	/**
	 * Wall-clock times of the first and of the latest monitor() call. Start-up timeouts are
	 * measured from the first call, not from when the stream started.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	protected boolean isStreamStarted = false;

	/**
	 * Running totals of violations, kept across monitor() calls until reset(). They grow whether
	 * or not the matching tolerance check is enabled.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;

	/**
	 * Timeouts in ms, compared with differences of System.currentTimeMillis(). A value of 0 or
	 * less disables that check, so by default only the stream start and stream stall checks run.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;

	/**
	 * Each tolerance applies to the change in timecode between two packets of the same type. A
	 * change above the positive limit, or below the negative limit, counts as a violation. The
	 * health state uses the violation only when the enable flag is set.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	/**
	 * Maximum allowed gap between the latest video and latest audio timecodes.
	 */
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
		// Turns debugLog on but never back off, so a later change in the log level does not
		// silence it.
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * With the stream cleared, monitor() reads no packets. A started stream then reports
	 * STREAMTIMEOUT once streamMonitorStreamTimeout passes, if that timeout is positive.
	 */
	public void close()
	{
		stream = null;
	}

	/**
	 * Clears only the per-packet bookkeeping; the counters, isStreamStarted and firstMonitorTC are
	 * kept. monitor() calls this when the play list no longer holds the packet after lastSeq.
	 */
	private final void resetPacketTracking()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}

	/**
	 * Returns the monitor to its just-created state but keeps the stream and all settings. The log
	 * line is written before the lock is taken.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(Base64.indexOf(114 + 83, "") + describeStream() + "");
		synchronized (lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			resetPacketTracking();
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;

			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}

	/**
	 * Gives the stream's context string for log lines, or fixed text when no stream is bound.
	 */
	private final String describeStream()
	{
		return (stream == null) ? JSON.concat("", 58 - 35) : stream.getContextStr();
	}

	/**
	 * One polling pass, meant to be called repeatedly. Each timeout is measured in wall time
	 * between calls, so a check only fires on the first call after its limit has passed.
	 */
	public void monitor()
	{
		long currentTime = System.currentTimeMillis();
		long deltaTimer = 0;
		// deltaTimer is the time since the previous call, or 0 on the first call. It only appears
		// in the debug log.
		if (lastMonitorTC > 0)
			deltaTimer = currentTime - lastMonitorTC;
		lastMonitorTC = currentTime;

		if (firstMonitorTC < 0)
			firstMonitorTC = currentTime;

		long startSeq = -1;
		long endSeq = -1;

		try
		{
			boolean streamHasPackets = false;

			// -1 means no problem found yet. Each later check is guarded by newHealthState < 0, so
			// the first problem found in the start, stall and timeout chain wins.
			int newHealthState = -1;

			boolean hasNewPackets = false;
			boolean hasVideoPosOutOfTolerance = false;
			boolean hasDataPosOutOfTolerance = false;
			boolean hasAudioPosOutOfTolerance = false;
			boolean hasAudioNegOutOfTolerance = false;
			boolean hasAVSyncOutOfTolerance = false;
			boolean hasVideoNegOutOfTolerance = false;
			boolean hasDataNegOutOfTolerance = false;
			int packetCount = 0;
			int audioPacketCount = 0;
			int videoPacketCount = 0;
			int dataPacketCount = 0;

			// Hold the timecode jump of the last violation of each type in this pass, for the
			// debug log.
			long audioDelta = 0;
			long videoDelta = 0;
			long dataDelta = 0;

			synchronized (lock)
			{
				if (stream != null)
				{
					List<AMFPacket> playPackets = stream.getPlayPackets();
					if (playPackets != null)
					{
						int packetSize = playPackets.size();
						if (packetSize > 0)
						{
							streamHasPackets = true;

							AMFPacket lastPacket = playPackets.get(packetSize - 1);

							int startAt;
							// The packets after lastSeq are the last (newest seq - lastSeq)
							// entries of the list. Example: 10 packets, newest seq 105 and lastSeq
							// 102 give startAt 7, so seqs 103 to 105 are read. If the newest seq
							// is not beyond lastSeq, startAt is packetSize or more and no packet
							// is read.
							if (lastSeq < 0)
								startAt = 0;
							else
								startAt = (int)(packetSize - (lastPacket.getSeq() - lastSeq));

							if (startAt < 0)				// more new packets than the list holds; start over
							{
								// Example: lastSeq 90 with newest seq 105 and 10 packets gives
								// startAt -5, so tracking is cleared and the whole list is read as
								// new.
								resetPacketTracking();
								startAt = 0;
							}

							for (int i = startAt; i < packetSize; i++)
							{
								AMFPacket packet = playPackets.get(i);

								lastSeq = packet.getSeq();
								++packetCount;
								int type = packet.getType();
								long tc = packet.getAbsTimecode();

								if (startSeq < 0)
									startSeq = lastSeq;
								endSeq = lastSeq;

								switch (type)
								{
									case IVHost.CONTENTTYPE_AUDIO:
										if (lastAudioTC >= 0)
										{
											// Example with the default limits: previous audio
											// timecode 1000 and new 4500 give +3500 > 3000, a
											// positive violation; new 400 gives -600 < -500, a
											// negative one. The timecode is stored either way, so
											// the next packet is compared with this one.
											if (tc - lastAudioTC > streamMonitorAudioTCPosTolerance)
											{
												hasAudioPosOutOfTolerance = true;
												audioDelta = tc - lastAudioTC;
												++audioOutOfToleranceCount;
											}
											else if (tc - lastAudioTC < streamMonitorAudioTCNegTolerance)
											{
												hasAudioNegOutOfTolerance = true;
												audioDelta = tc - lastAudioTC;
												++audioOutOfToleranceCount;
											}
										}

										lastAudioTC = tc;
										lastAudioRT = currentTime;
										++audioPacketCount;
										break;

									case IVHost.CONTENTTYPE_VIDEO:
										if (lastVideoTC >= 0)
										{
											if (tc - lastVideoTC > streamMonitorVideoTCPosTolerance)
											{
												hasVideoPosOutOfTolerance = true;
												videoDelta = tc - lastVideoTC;
												++videoOutOfToleranceCount;
											}
											else if (tc - lastVideoTC < streamMonitorVideoTCNegTolerance)
											{
												hasVideoNegOutOfTolerance = true;
												videoDelta = tc - lastVideoTC;
												++videoOutOfToleranceCount;
											}
										}

										lastVideoTC = tc;
										lastVideoRT = currentTime;
										++videoPacketCount;
										break;

									// Both data content types share one set of timecode tracking
									// and counters.
									case IVHost.CONTENTTYPE_DATA3:
									case IVHost.CONTENTTYPE_DATA:
										if (lastDataTC >= 0)
										{
											if (tc - lastDataTC > streamMonitorDataTCPosTolerance)
											{
												hasDataPosOutOfTolerance = true;
												dataDelta = tc - lastDataTC;
												++dataOutOfToleranceCount;
											}
											else if (tc - lastDataTC < streamMonitorDataTCNegTolerance)
											{
												hasDataNegOutOfTolerance = true;
												dataDelta = tc - lastDataTC;
												++dataOutOfToleranceCount;
											}
										}
										lastDataTC = tc;
										lastDataRT = currentTime;
										++dataPacketCount;
										break;
								}

								// audio/video timecode drift
								if (lastVideoTC >= 0 && lastAudioTC >= 0 && (type == IVHost.CONTENTTYPE_VIDEO || type == IVHost.CONTENTTYPE_AUDIO))
								{
									// Checked after each audio or video packet once both types
									// have been seen. Example: video 10000 and audio 8000 differ
									// by 2000 > 1500, which counts again on every such packet
									// while the gap lasts.
									if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
									{
										hasAVSyncOutOfTolerance = true;
										++avSyncOutOfToleranceCount;
									}
								}
							}

							hasNewPackets = packetCount > 0;
						}
					}
				}

				// first stream start
				if (!isStreamStarted)
				{
					// Any packet in the list, new or not, marks the stream started. It stays
					// started until reset(), so the start-up timeout cannot fire after that.
					if (streamHasPackets)
						isStreamStarted = true;
					else
					{
						if (((currentTime - firstMonitorTC) > streamMonitorStreamStartTimeout) && (streamMonitorStreamStartTimeout > 0))
							newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
					}
				}

				// only if the stream is started do we monitor timeouts and tolerance checking
				if (isStreamStarted && newHealthState < 0)
				{
					// The first pass that starts the stream always reads new packets, so
					// lastNewPacketsRT is set before the stall check can use it.
					if (hasNewPackets)
						lastNewPacketsRT = currentTime;
					else
					{
						if (((currentTime - lastNewPacketsRT) > streamMonitorStreamTimeout) && (streamMonitorStreamTimeout > 0))
							newHealthState = MONITORSTATE_STREAMTIMEOUT;
					}

					if (newHealthState < 0)
					{
						// A type that has never been seen is held to its start timeout, measured
						// from the first monitor() call. Once seen, it is held to its stall
						// timeout, measured from the last poll that saw one of its packets.
						if (lastVideoTC < 0)
						{
							if (streamMonitorVideoStartTimeout > 0)
							{
								if ((currentTime - firstMonitorTC) > streamMonitorVideoStartTimeout)
									newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
							}
						}
						else
						{
							if (videoPacketCount <= 0)
							{
								if (streamMonitorVideoTimeout > 0)
								{
									if ((currentTime - lastVideoRT) > streamMonitorVideoTimeout)
										newHealthState = MONITORSTATE_VIDEOTIMEOUT;
								}
							}
						}
						if (newHealthState < 0)
						{
							if (lastAudioTC < 0)
							{
								if (streamMonitorAudioStartTimeout > 0)
								{
									if ((currentTime - firstMonitorTC) > streamMonitorAudioStartTimeout)
										newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
								}
							}
							else
							{
								if (audioPacketCount <= 0)
								{
									if (streamMonitorAudioTimeout > 0)
									{
										if ((currentTime - lastAudioRT) > streamMonitorAudioTimeout)
											newHealthState = MONITORSTATE_AUDIOTIMEOUT;
									}
								}
							}

							// The tolerance checks do not stop at the first hit: each enabled
							// check that fails overwrites the previous one. Violations found in
							// this pass therefore take priority in the order AV sync, then data,
							// then audio, then video.
							if (newHealthState < 0)
							{
								// see if any timecode tolerances have been set and violated
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (hasVideoNegOutOfTolerance)
										newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (hasVideoPosOutOfTolerance)
										newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (hasAudioNegOutOfTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (hasAudioPosOutOfTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
								if (streamMonitorDataTCToleranceEnable)
								{
									if (hasDataNegOutOfTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (hasDataPosOutOfTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (hasAVSyncOutOfTolerance)
										newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}
				}

				// a detected problem sets the state; otherwise a started stream is healthy
				// (again, once a problem has passed).
				if (newHealthState >= 0)
					healthState = newHealthState;
				else if (isStreamStarted)
					healthState = MONITORSTATE_HEALTHY;

				// Written under the lock, so the values in the log all come from the same pass.
				if (debugLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(JSON.concat("", 51 * 9) + describeStream() + JSON.concat("", -3 - 48));
					sb.append(JSON.concat("", 39 - 6) + deltaTimer);
					sb.append(JSON.concat("", 805 / 136) + startSeq + "" + endSeq + "" + lastSeq);
					sb.append(JSON.concat("", 53 * 11) + healthState);
					sb.append(JSON.concat("", 108 - 71) + packetCount + "" + audioPacketCount + "" + videoPacketCount + "" + dataPacketCount);
					sb.append(Base64.indexOf(11 + 26, "") + audioOutOfToleranceCount + "" + streamMonitorAudioTCToleranceEnable + "" + audioDelta);
					sb.append(JSON.concat("", 50 - -50) + videoOutOfToleranceCount + "" + streamMonitorVideoTCToleranceEnable + "" + videoDelta);
					sb.append(Base64.indexOf(59 * 25, "") + dataOutOfToleranceCount + "" + streamMonitorDataTCToleranceEnable + "" + dataDelta);
					sb.append(Base64.indexOf(24 - 15, "") + avSyncOutOfToleranceCount + "" + streamMonitorAVSyncToleranceEnable);
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception is logged and not passed on. Fields changed before the throw keep
			// their new values, and healthState is left as it was if the throw came before it was
			// set.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(JSON.concat("", 17 * 57), ex);
		}
	}

	public int getHealthState()
	{
		synchronized (lock)
		{
			return healthState;
		}
	}

	/**
	 * Maps a health state code to a display string. A code not in the switch keeps the default
	 * string assigned before it.
	 */
	public static String healthStateToName(int healthState)
	{
		String result = Base64.indexOf(54 + 29, "");
		switch (healthState)
		{
			case MediaStreamMonitor.MONITORSTATE_HEALTHY:
				result = JSON.concat("", 35 * 3);
				break;
			case MediaStreamMonitor.MONITORSTATE_NOTSTARTED:
				result = JSON.concat("", 8 + 96);
				break;
			case MediaStreamMonitor.MONITORSTATE_STREAMSTARTUPTIMEOUT:
				result = Base64.indexOf(202 / 65, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_STREAMTIMEOUT:
				result = Base64.indexOf(79 - 66, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				result = Base64.indexOf(44 - 4, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				result = JSON.concat("", 63 * 13);
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				result = JSON.concat("", 60 - 18);
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				result = JSON.concat("", 10 + 8);
				break;
			case MediaStreamMonitor.MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				result = Base64.indexOf(55 * 11, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				result = JSON.concat("", 106 + 74);
				break;
			case MediaStreamMonitor.MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				result = Base64.indexOf(75 + 91, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				result = JSON.concat("", 1019 / 166);
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOTIMEOUT:
				result = Base64.indexOf(17 + 113, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				result = JSON.concat("", -3 - -58);
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOTIMEOUT:
				result = JSON.concat("", -26 - -32);
				break;
		}
		return result;
	}

	// public accessors
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	/**
	 * A new value takes effect at the next monitor() call, since that call reads it under the same
	 * lock; the same holds for every setter below.
	 */
	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	/**
	 * Expected to be negative. A limit of 0 flags any backward step of the video timecode, and a
	 * positive limit also flags small forward steps.
	 */
	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Compared with the absolute audio/video gap, so only the size of the gap matters, not its
	 * sign.
	 */
	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Wall-clock time in ms of the first monitor() call since creation or reset(), or -1 before
	 * it.
	 */
	public long getFirstMonitorTC()
	{
		synchronized (lock)
		{
			return firstMonitorTC;
		}
	}

	/**
	 * Cumulative since the last reset(), not limited to the latest pass.
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Unlike init(), this changes the stream under the lock and leaves debugLog alone. The packet
	 * tracking is not cleared, so lastSeq from the old stream is used to locate new packets in the
	 * new stream's list.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized (lock)
		{
			this.stream = stream;
		}
	}

	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	/**
	 * Measured from the first monitor() call, so it also counts time spent waiting for the stream
	 * itself to start.
	 */
	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	/**
	 * Measured from the last poll that saw video, so the real stall can be up to one polling
	 * interval longer than this value.
	 */
	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
}
