/*
 * Pulls media packets from a live stream or an on-demand reader and sends them to an RTP client
 * through per-track RTP packetizers. Every sending call ends in playAll, which first decides under
 * the shared lock whether anything may go out and picks a start index and a video frame filter. It
 * then walks the packets one at a time, taking the lock again for each one, and finally flushes
 * the packetizers and records a tracker for interleaved output. On-demand reading is paced by the
 * wall clock: startVODStreaming builds a playlist cursor once, and each call raises the reader's
 * maximum timecode by the milliseconds elapsed since the pacing base. resetInternal clears this
 * state so the next call rebuilds it, and peekVODPackets reads ahead while putting the reader
 * position back.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPResponseTracker;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPWriteListener;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.live.LivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPlayer extends LivePlayer
{
	/**
	 * Audio sequence that instant-on start selection in playAll must reach when scanning back; -1
	 * means unset and falls back to the timecode rule.
	 */
	private long targetAudioSeq = -1;
	private long targetVideoSeq = -1;

	/**
	 * Wall-clock base for on-demand pacing; stays -1 until the first call that actually sends,
	 * which sets it to that call's time.
	 */
	private long lastThrottleMillis = -1;
	/**
	 * vodStartTC is the media timecode that matches lastThrottleMillis; vodCurrentTC is the last
	 * maximum timecode given to the reader, and stays -1 until the first on-demand read.
	 */
	private long vodStartTC = -1;
	private long vodCurrentTC = -1;
	/**
	 * A null cursor means on-demand streaming has not started; startVODStreaming creates the
	 * cursor, its eight-slot state array, its write control and its write results together, and
	 * resetInternal clears all four together.
	 */
	private PlaylistCursor playlistCursor = null;
	private long cursorState[] = null;
	private PlaylistWriteControl playlistWriteControl = null;
	private PlaylistReaderWriteResults playlistWriteResults = null;
	private long unusedCount = 0;
	
	/**
	 * Non-null only when the stream property read in init is true or debug logging is on; playAll
	 * tests it before each timing log.
	 */
	private PacketTimecodeDebug packetTimecodeDebug = null;
	
	/**
	 * Per-media timing probe: the first 30 packets of each type re-base the start time and
	 * timecode, and later packets log drift = startMillis + (timecode - startTC) - now, so a
	 * positive value means the packet is ahead of the wall clock.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartMillis = -1;
		long videoStartTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		long audioStartMillis = -1;
		long audioStartTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		long lastPlayMillis = -1;
	}
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		// Turns off key-frame waiting and enhanced seek, then reads the debug level from the
		// LivePlayer logger; the debug probe is created when a boolean stream property (false by
		// default) is set, or when debug logging is on.
		super.init(stream, streams);
		waitForKeyFrame = false;
		isEnhancedSeekCapable = false;
		isDebugLog = (WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled());
		
		if (stream != null)
		{
			WMSProperties props = stream.getProperties();
			if (props != null && (props.getPropertyBoolean(Base64.indexOf(36 + 101, ""), false) || isDebugLog))
			{
				packetTimecodeDebug = new PacketTimecodeDebug();				
			}
		}
	}
	
	public RTPPlayer(IMediaStreamPlay streamPlay)
	{
		super(streamPlay);
	}
	
	/**
	 * Returns true and does nothing; packets are sent only through the play overloads that take an
	 * OutputStream.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}
	
	/**
	 * Read by the instant-on scan in playAll and set back to -1 by resetInternal.
	 */
	public void setRTPTargetAudioPacketSeq(long targetSeq)
	{
		this.targetAudioSeq = targetSeq;
	}
	
	public void setRTPTargetVideoPacketSeq(long targetSeq)
	{
		this.targetVideoSeq = targetSeq;
	}
	
    /**
     * A single stream track, when present, carries both media, so its packetizer serves as the
     * video packetizer; returns 1 when there is no video packetizer.
     */
    public int getNextVideoSequence()
    {
		RTPStream rtpStream = stream.getParent().getRTPStream();
		RTPTrack videoTrack = null;
		RTPTrack audioTrack = null;
		IRTPPacketizer videoPacketizer = null;
		IRTPPacketizer audioPacketizer = null;
		RTPTrack streamTrack = null;

		streamTrack = rtpStream.getStreamTrack();
		if (streamTrack != null)
		{
			videoTrack = streamTrack;
			audioTrack = streamTrack;
		}
		else
		{
			videoTrack = rtpStream.getVideoTrack();
			audioTrack = rtpStream.getAudioTrack();
		}		
		
		if (videoTrack != null)
			videoPacketizer = videoTrack.getRTPPacketizer();

		if (audioTrack != null)
			audioPacketizer = audioTrack.getRTPPacketizer();

		
    	return videoPacketizer == null ? 1 : videoPacketizer.getNextSequence();
    }
    
	/**
	 * Resolves tracks the same way as getNextVideoSequence; returns the audio packetizer's next
	 * sequence, or 1 when there is none.
	 */
	public int getNextAudioSequence()
	{
		RTPStream rtpStream = stream.getParent().getRTPStream();
		RTPTrack videoTrack = null;
		RTPTrack audioTrack = null;
		IRTPPacketizer videoPacketizer = null;
		IRTPPacketizer audioPacketizer = null;
		RTPTrack streamTrack = null;

		streamTrack = rtpStream.getStreamTrack();
		if (streamTrack != null)
		{
			videoTrack = streamTrack;
			audioTrack = streamTrack;
		}
		else
		{
			videoTrack = rtpStream.getVideoTrack();
			audioTrack = rtpStream.getAudioTrack();
		}		
		
		if (videoTrack != null)
			videoPacketizer = videoTrack.getRTPPacketizer();

		if (audioTrack != null)
			audioPacketizer = audioTrack.getRTPPacketizer();

		
    	return audioPacketizer == null ? 1 : audioPacketizer.getNextSequence();
	}
    
	
	/**
	 * Clears the RTP pacing and cursor state before the parent reset, all under the lock, so the
	 * next on-demand call builds a new cursor and re-bases pacing.
	 */
	protected void resetInternal(boolean restartPlaylist, boolean fullReset)
	{
		synchronized(lock)
		{
			targetAudioSeq = -1;
			targetVideoSeq = -1;

			lastThrottleMillis = -1;
			vodStartTC = -1;
			vodCurrentTC = -1;
			
			playlistCursor = null;
			cursorState = null;
			playlistWriteControl = null;
			playlistWriteResults = null;
			
			super.resetInternal(restartPlaylist, fullReset);
		}
	}

	/**
	 * Runs its setup only while playlistCursor is null, so repeated calls keep the current cursor;
	 * start timecode and play length come from the RTP stream, and buffer fill, instant-on and
	 * key-frame waiting are turned off for on-demand play.
	 */
	protected void startVODStreaming(RTPStream rtpStream)
	{
		synchronized(lock)
		{
			if (playlistCursor == null)
			{
				vodStartTC = rtpStream.getVODStartTimeTC();
				vodCurrentTC = -1;
				playLen = rtpStream.getVODPlayLen();

				playlistCursor = new PlaylistCursor();
				cursorState = new long[8];
				playlistWriteControl = playlistCursor.getWriteControl();
				playlistWriteResults = playlistCursor.getWriteResults();

				waitForBufferFill = false;
				instantOn = false;
				waitForKeyFrame = false;
			}
		}
	}
	
	/**
	 * Reads up to offsetMS beyond the current pacing point without consuming. Example:
	 * vodCurrentTC -1, vodStartTC 5000, offsetMS 2000 gives a target of 7000, and packets up to
	 * timecode 7000 are returned; vodCurrentTC is left unchanged.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, long offsetMS)
	{
		List<AMFPacket> playPackets = new ArrayList<AMFPacket>();

		synchronized(lock)
		{
			startVODStreaming(rtpStream);

			long maxTC = vodCurrentTC >=0 ? vodCurrentTC : vodStartTC;
			long targetTC = maxTC + offsetMS;
			
			playlistWriteControl.setMaxTC(targetTC);

			IMediaReader vodReader = rtpStream.getMediaReader();
			// The position is saved before writePackets moves the reader.
			IMediaReaderStreamPosition pos = vodReader.getStreamPosition(); 

			vodReader.writePackets(playPackets, playlistCursor, playlistWriteControl, playlistWriteResults, cursorState, null);
			
			// restore the reader position so peeking does not consume packets
			vodReader.setStreamPosition(pos);
		}
		
    	return playPackets;
	}

	/**
	 * Re-bases pacing: the start timecode becomes the current timecode if any on-demand read
	 * happened, or else targetTC. The base time is set 500 ms in the past, so if playAll runs
	 * right away with vodCurrentTC 12000, it reads up to 12500.
	 */
	public void resetVODThrottling(long targetTC)
	{
		synchronized(lock)
		{
			vodStartTC = vodCurrentTC >= 0 ? vodCurrentTC : targetTC;
			
			lastThrottleMillis = System.currentTimeMillis()-500L;			
		}
	}
	
	/**
	 * Returns the number of bytes the packetizers wrote, or 0 when nothing is sent. wroteSize must
	 * hold at least eight slots: [0,1] audio bytes and count, [2,3] video bytes and count, [4,5]
	 * data bytes and count, [6,7] bytes and count of video frames removed by the filter.
	 */
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj rpcRef, AMFObj amfObj, AMFObj amfObjSave, long[] wroteSize)
	{
		List<AMFPacket> playPackets = null;
		// A closed stream or a finished playlist sends nothing and touches no state.
		if (!this.stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;

		int packetBytesSent = 0;
		int audioPacketsSent = 0;
		int videoPacketsSent = 0;
		int dataPacketsSent = 0;
		
		RTPStream rtpStream = this.stream.getParent().getRTPStream();
		RTPSession rtpSession = rtpStream.getSession();

		RTPTrack videoTrack = null;
		RTPTrack audioTrack = null;
		IRTPPacketizer rtpVideoPacketizer = null;
		IRTPPacketizer rtpAudioPacketizer = null;
		boolean isInterleaved = false;

		RTPTrack streamTrack = null;
		IRTPPacketizer rtpStreamPacketizer = null;
		
		// A stream track, when present, stands in for both the audio and video tracks; output
		// counts as interleaved if either track is interleaved, which turns on the tracker-based
		// throttling below.
		streamTrack = rtpStream.getStreamTrack();
		if (streamTrack != null)
		{
			videoTrack = streamTrack;
			audioTrack = streamTrack;
			rtpStreamPacketizer = streamTrack.getRTPPacketizer();
		}
		else
		{
			videoTrack = rtpStream.getVideoTrack();
			audioTrack = rtpStream.getAudioTrack();
		}		

		if (videoTrack != null)
		{
			rtpVideoPacketizer = videoTrack.getRTPPacketizer();
			if (videoTrack.isInterleaved())
				isInterleaved = true;
		}
		if (audioTrack != null)
		{
			rtpAudioPacketizer = audioTrack.getRTPPacketizer();
			if (audioTrack.isInterleaved())
				isInterleaved = true;
		}
		
		// video frame filter passed to testVideoFrame; 7 lets every frame through
		int tcFilter = 7;

		// startSeq is an index into playPackets, not a packet sequence number.
		int startSeq = 0;
		int playPacketSize = 0;

		long tcOffset = 0;
		long lastAudioSeq = -1;
		
		boolean bDoDropAudioFrames = false;
		
		// Stays true unless every check below passes, so a return during checking, or an
		// exception, sends nothing.
		boolean skipSending = true;
		boolean isLive = false;
		
		AMFPacket streamKeyFrame = null;
		AMFPacket lastKeyFrame = null;
		
		long lastTimecode = -1;
		
		LiveTracker liveTracker = null;
		RTPWriteListener writeListener = null;
		// Key under which this stream's LiveTracker is stored in, and read from, the write
		// listener's response trackers.
		String trackerKey = Base64.indexOf(11 * 27, "") + this.stream.getParent().getSrc();
		
		long nowMills = System.currentTimeMillis();
		synchronized(lock)
		{
			try
			{
				// A reset requested by the stream runs once: state is fully cleared with the
				// playlist restarted, then the flag is lowered.
				if (rtpStream.isResetPlayStream())
				{
					resetInternal(true, false);
					rtpStream.setResetPlayStream(false);
				}
				
				isLive = rtpStream.isLive();
				boolean isPaused = rtpStream.isPaused();
				boolean isStreamStarted = rtpStream.isStreamStarted();

				// find out how many packets we need to send
				if (isPaused || !isStreamStarted || (isLive && stream == null))
				{
					skipSending = true;
				}
				else
				{
					// The first call that can send fixes the pacing base.
					if (lastThrottleMillis < 0)
						lastThrottleMillis = nowMills;

					if (isLive)
					{
						playPackets = getPlayPackets(stream);
						streamKeyFrame = stream.getLastKeyFrame();
					}
					else
					{
						startVODStreaming(rtpStream);
			 			
						// Target = start timecode plus wall time elapsed. Example: vodStartTC 0,
						// lastThrottleMillis 1000, now 3500 gives 2500, so the reader writes
						// packets up to timecode 2500, and vodCurrentTC records it.
						long targetTC = vodStartTC + (nowMills-lastThrottleMillis);

						playlistWriteControl.setMaxTC(targetTC);
						vodCurrentTC = targetTC;
						
						playPackets = new ArrayList<AMFPacket>();
						IMediaReader vodReader = rtpStream.getMediaReader();

						vodReader.writePackets(playPackets, playlistCursor, playlistWriteControl, playlistWriteResults, cursorState, null);
					}
					
					if (packetTimecodeDebug != null)
					{
						// Logs the milliseconds since the previous call, and for live play the
						// sequence of the newest packet.
						long diffDebugMS = 0;
						if (packetTimecodeDebug.lastPlayMillis>=0)
							diffDebugMS = nowMills - packetTimecodeDebug.lastPlayMillis;
						packetTimecodeDebug.lastPlayMillis = nowMills;
						
						long debugLastLiveSeq = 0;
						if (isLive && playPackets != null)
						{
							int dPlayPacketsSize = playPackets.size();
							if (dPlayPacketsSize>0)
								debugLastLiveSeq = playPackets.get(dPlayPacketsSize-1).getSeq();
						}
						
						String str =
								JSON.concat("", 61 * 61)	+
								(stream==null?JSON.concat("", 619 / 150):stream.getContextStr()) +
								Base64.indexOf(51 * 59, "")	+
								diffDebugMS+
								JSON.concat("", 28 - -15)	+
								debugLastLiveSeq;
						
						if (isDebugLog)
							WMSLoggerFactory.getLogger(null).debug(str);	
						else
							WMSLoggerFactory.getLogger(null).info(str);	
					}
					
					
					if (playPackets != null)
					{
						playPacketSize = playPackets.size();
						if (playPacketSize <= 0)
						{
							// An empty batch marks bufferEmptyOnce; after that, instant-on start
							// selection runs only while waitForBufferFill is set.
							bufferEmptyOnce = true;
							skipSending = true;
						}
						else
						{
							if (sendFirstKeyFrame)
							{
								// Receive flags are captured before the first key frame, so later
								// toggles can be noticed against them.
								lastReceiveAudio = this.stream.getParent().isReceiveAudio();
								lastReceiveVideo = this.stream.getParent().isReceiveVideo();
							}
							if (isInterleaved)
								writeListener = rtpSession.getRTPWriteListener();
							
							AMFPacket firstPacket = (AMFPacket)playPackets.get(0);
							
							if (waitForBufferFill && sendFirstKeyFrame)
							{
								boolean waitForBF = true;
								
								// Before the first key frame, waits until the batch spans maxLen =
								// min(buffer time, maximum live latency). Example: buffer 3000 and
								// latency 2000 give 2000, so a batch spanning 1500 ms returns 0;
								// once maxLen has passed since the wait began, the wait ends
								// unless a key frame is also needed.
								long maxLen = Math.min((long)this.stream.getParent().getBufferTime(), (long)maximumLiveLatency);
											
								if (waitForBufferFillStarTime == -1)
									waitForBufferFillStarTime = nowMills;
								else if (nowMills - waitForBufferFillStarTime > maxLen && !waitForBufferKeyFrame)
									waitForBF = false;
								
								if (!waitForBF || maxLen <= 0)
								{
									// do nothing
								}
								else if (playPackets.get(playPacketSize-1).getAbsTimecode() - firstPacket.getAbsTimecode() < maxLen)
								{
									skipSending = true;
									return 0;
								}
								else if (waitForBufferKeyFrame && streamKeyFrame == null)
								{
									// While a key frame is needed and the stream has none, returns
									// 0 as soon as more than two video packets are queued.
									int videoPacketCount = 0;
									for(int i=0; i<playPacketSize; i++)
									{
										AMFPacket testPacket = playPackets.get(i);
										if (testPacket.getType() == 9)
										{
											videoPacketCount++;
											if (videoPacketCount > 2)
												break;
										}
									}
									if (videoPacketCount > 2)
									{										
										skipSending = true;
										return 0;
									}
								}
							}

							long firstPacketSeq = firstPacket.getSeq();
							startSeq = 0;
							if (isLive)
							{
								// Live play resumes just after the last sent sequence. Example:
								// first seq 100 and lastSeq 104 give index 5 (seq 105). A lastSeq
								// older than the batch clamps to 0, and a batch with nothing new
								// returns 0.
								startSeq = lastSeq == -1 ? 0 : (int)(lastSeq-firstPacketSeq+1);
								if (startSeq < 0)
									startSeq = 0;
								if (startSeq >= playPacketSize)
								{
									// prevent duplicate seq numbers from being sent
									skipSending = true;
									return 0;
								}
									
							}

							if (!bufferEmptyOnce || waitForBufferFill)
							{
								// Instant-on scans back from the newest audio or video packet.
								// Without a target sequence, it starts at the first older packet
								// whose timecode is strictly less than the newest one, since
								// instantOnLength is 0. With a target, it starts at the first
								// packet met whose seq is at least the target. trackerBufferTime
								// ends as the gap between the newest packet and the start, and key
								// frames met during the scan are kept in lastKeyFrame.
								if (instantOn && sendFirstKeyFrame)
								{
									long newestTimecode = -1;
									int tmpStartSeq = -1;
									trackerBufferTime = 0;
									long instantOnLength = 0;
									for(int i=playPackets.size()-1; i>=0; i--)
									{
										AMFPacket tmpPacket = playPackets.get(i);
										int tmpType = tmpPacket.getType();
										if (tmpType == 9 || tmpType == 8)
										{
											long tmpPacketTC = tmpPacket.getAbsTimecode();
											long tmpSeq = tmpPacket.getSeq();

											if (newestTimecode == -1)
												newestTimecode = tmpPacketTC;
											else
											{
												if (tmpStartSeq == -1)
													trackerBufferTime = newestTimecode - tmpPacketTC;

												if (tmpStartSeq == -1)
												{
													if (targetAudioSeq >= 0)
													{
														if (tmpSeq >= targetAudioSeq)
															tmpStartSeq = i;
													}
													else if (newestTimecode-tmpPacketTC > instantOnLength)
													{
														tmpStartSeq = i;
													}
												}	
											}
											if (tmpType == 9 && FLVUtils.isVideoKeyFrame(tmpPacket))
											{
												lastKeyFrame = tmpPacket;
											}
											if (tmpStartSeq != -1)
												break;
										}
									}
									
									startSeq = tmpStartSeq >= 0 ? tmpStartSeq : 0;
								}
							}
							
							// A live batch that starts at index 0 but does not continue from
							// lastSeq means packets were missed, so video waits for a key frame.
							if (isLive && startSeq==0 && lastSeq != -1 && playPackets.get(startSeq).getSeq() != lastSeq+1)
							{													
								waitForKeyFrame = true;
							}

							if (isInterleaved)
							{
								// Estimates what the client has received. The last acknowledged
								// tracker's timecode is interpolated by sent/size; for example,
								// firstTC 1000, lastTC 2000, sent 3 of 4 gives 1750. The lag
								// behind the last sent tracker, minus trackerBufferTime, becomes
								// tcOffset, which can drop audio or pick filter 0, 1 or 3.
								// Trackers older than trackerStartSeq are ignored.
								RTPResponseTracker tracker = writeListener.getLastTracker();
								LiveTracker lastTracker = tracker == null ? null : (LiveTracker)tracker.getInfo(trackerKey);
								if (lastTracker != null && lastSentLiveTracker != null)
								{
									if (lastTracker.trackerSeq >= trackerStartSeq)
									{
										long seqIndex = tracker.getSent();
										long seqMax = tracker.getSize();
										long lastTC = lastTracker.firstTC+(lastTracker.lastTC-lastTracker.firstTC)*seqIndex/seqMax;										
										long diffMS = lastSentLiveTracker.lastTC - lastTC;
										tcOffset = diffMS - trackerBufferTime;
										
										if (tcOffset > behindDropAudio)
											bDoDropAudioFrames = true;
										
										if (tcOffset > behindDropKFrames)
											tcFilter = 0;
										else if (tcOffset > behindDropPFrames)
											tcFilter = 1;
										else if (tcOffset > behindDropDFrames)
											tcFilter = 3;										
										
										// Log drops
										if (lastTCFilter != tcFilter)
										{
											WMSLoggerFactory.getLogger(LivePlayer.class).debug(
													JSON.concat("", 95 - 35)+	trackerKey +
													JSON.concat("", 9 * 21)+	lastTCFilter + "" +	tcFilter +
													JSON.concat("", 918 / 239)+	tcOffset +
													JSON.concat("", 30 + 121)+	lastSentLiveTracker.lastTC + Base64.indexOf(3 * 59, "")+	lastTracker.lastTC + Base64.indexOf(-40 - -23, "")+	trackerBufferTime + Base64.indexOf(39 * 47, "")+	super.lastTC);
										}
										// lastTCFilter keeps the chosen filter even when
										// throttling is disabled, so the log shows changes that
										// were overridden back to 7.
										lastTCFilter = tcFilter;
										
										if (disableLowBandwidthThrottling)
											tcFilter = 7;
									}
								}
							}
							
							lastTCOffset = tcOffset;
							
							// FPS values below -1 only narrow the filter: -2 turns 7 into 3, and
							// -3 turns 7 or 3 into 1 and forces a key-frame wait.
							int maxVideoFPS = this.stream.getParent().getReceiveVideoFPS();
							if (maxVideoFPS < -1)
							{
								if (maxVideoFPS == -2)
								{
									if (tcFilter == 7)
										tcFilter = 3;
								}
								else if (maxVideoFPS == -3)
								{
									if (tcFilter == 7 || tcFilter == 3)
									{	
										tcFilter = 1;
										waitForKeyFrame = true;
									}
								}
							}									

							skipSending = false;
						}
					}
				}

			}
			catch(Exception ex)
			{
				// Logs the exception with its top stack frame; skipSending is still true here, so
				// the call returns 0.
				String logStr = Base64.indexOf(54 - 59, "");
				Throwable t = ex;
				if (t != null)
				{
					StackTraceElement[] tooltrace = t.getStackTrace();
					if (tooltrace!=null && tooltrace.length>0)
						logStr = tooltrace[0].getClassName()+ ""+
								tooltrace[0].getMethodName()+ ""+
								tooltrace[0].getFileName()+ ""+
								tooltrace[0].getLineNumber()+ "";
					logStr = t.toString()+ Base64.indexOf(70 + 31, "")+	logStr + "";
				}

				
				WMSLoggerFactory.getLogger(RTPPlayer.class).error(
						JSON.concat("", 1043 / 186)+ logStr, ex);
			}
		}

		if (skipSending)
			return 0;
		
		// The lock is held per packet, so a reset from another thread is seen between packets.
		// doUnlock is false only after a packet completes, and any break leaves it true, which
		// ends the loop.
		int i = startSeq;
		boolean doUnlock = false;
		do
		{
			doUnlock = true;
			synchronized(lock)
			{
				// check to see if we need to stop sending
				if (rtpStream.isResetPlayStream())
					break;	
				
				if (i >= playPacketSize)
					break;	
				
				AMFPacket amfPacket = playPackets.get(i);
				
				// Video that has just been turned back on must restart at a key frame.
				if (lastReceiveVideo != this.stream.getParent().isReceiveVideo() && this.stream.getParent().isReceiveVideo() == true)
					waitForKeyFrame = true;
				
				long absTimecode = amfPacket.getAbsTimecode();
				
				long timecode = 0;
				
				int packetType = amfPacket.getType();
				
				boolean addPacket = false;
				
				// Type 9 is video, type 8 is audio, and types 15 and 18 are data; any other type
				// is logged and skipped, but still updates lastAudioSeq.
				switch(packetType)
				{
					case 9:
						if (this.stream.getParent().isReceiveVideo())
						{
							int frameType = amfPacket.getFirstByte();

							boolean writeFrame = true;							
							if (tcFilter != 7)
								writeFrame = testVideoFrame(tcFilter, frameType);
							
							if (writeFrame)
							{
								// This break leaves only the switch: non-key frames are skipped
								// while waiting, but their sequence still advances lastAudioSeq.
								if (waitForKeyFrame)
								{
									if (FLVUtils.isVideoKeyFrame(amfPacket))
									{
										WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.indexOf(47 * 33, ""));
										waitForKeyFrame = false;
									}
									else
										break;								
								}

								timecode = absTimecode;
								
								lastTC = timecode;
								lastVideoTC = timecode;
	
								wroteSize[2] += amfPacket.getSize();
								wroteSize[3] += 1;
								
								addPacket = true;
							}
							else
							{
								wroteSize[6] += amfPacket.getSize();
								wroteSize[7] += 1;	
							}
				
						}
						break;
					case 8:
						if (this.stream.getParent().isReceiveAudio() && !bDoDropAudioFrames)
						{
							timecode = absTimecode;
							
							lastTC = timecode;
							lastAudioTC = timecode;
							
							wroteSize[0] += amfPacket.getSize();
							wroteSize[1] += 1;
							
							addPacket = true;
						}
						break;
					case 15:
					case 18:
						timecode = absTimecode;
						
						lastTC = timecode;
						lastDataTC = timecode;
						
						wroteSize[4] += amfPacket.getSize();
						wroteSize[5] += 1;
						addPacket = true;
						break;
					default:
						WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(JSON.concat("", 104 - 30)+	amfPacket.getType());
				}
				
				if (addPacket)
				{
					// The first packet that is written marks play as started and arms the stop
					// message.
					if (!sentPlayStart)
					{
						if (sendPlayStop)
							sendPlayStop = false;
						sentPlayStart = true;
						sendPlayStop = true;
					}
					
					if (isInterleaved)
					{	
						// The tracker spans the absolute timecodes of the packets written in this
						// call, from first to last.
						if (liveTracker == null)
						{
							liveTracker = new LiveTracker(this);
							liveTracker.firstTC = absTimecode;
						}
						liveTracker.lastTC = absTimecode;
					}
					
					if (sendFirstKeyFrame)
					{
						// On the first written packet, live play fetches the stream's last key
						// frame if the scan found none. When the first video frame is pending, it
						// sends that key frame's codec config and counts the key frame in
						// wroteSize, then sets trackerStartSeq.
						if (isLive && lastKeyFrame == null)
							lastKeyFrame = getLastKeyFrame(stream);
						
						if (!this.stream.getParent().isReceiveVideo())
							lastKeyFrame = null;
						
						if (lastKeyFrame != null)
						{
							if (sendFirstVideoFrame)
							{
								if (isLive)
								{
									AMFPacket lastKeyFrameAVCC = stream.getVideoCodecConfigPacket(lastKeyFrame.getAbsTimecode());
									if (lastKeyFrameAVCC != null && rtpVideoPacketizer != null)
									{
										packetBytesSent += rtpVideoPacketizer.handleAMFPacket(out, stream, videoTrack, lastKeyFrameAVCC, timecode);
									}
								}
								sendFirstVideoFrame = false;
							}
							
							wroteSize[2] += lastKeyFrame.getSize();
							wroteSize[3] += 1;
						}
						if (isInterleaved)
							trackerStartSeq = liveTracker.trackerSeq;
						
						sendFirstKeyFrame = false;
					}
					else if (lastReceiveAudio != this.stream.getParent().isReceiveAudio())
					{
						// A change in audio reception counts one zero-byte audio packet in
						// wroteSize.
						AMFPacket packetWrite = new AMFPacket(8, isLive?stream.getSrc():0, 0);

						if (packetWrite != null)
						{
							wroteSize[0] += 0;
							wroteSize[1] += 1;
						}					
					}
			
					if (sendFirstAudioFrame || sendFirstVideoFrame)
					{
						// Before the first audio or video packet of live play, the matching codec
						// config packet for that timecode goes through the packetizer.
						if (packetType == 8 && sendFirstAudioFrame)
						{
							AMFPacket packetWrite = new AMFPacket(8, isLive?stream.getSrc():0, 0);

							if (packetWrite!=null)
							{
								wroteSize[0] += 0;
								wroteSize[1] += 1;
							}
							
							if (isLive)
							{
								AMFPacket lastAudioAACC = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
								if (lastAudioAACC != null && rtpAudioPacketizer != null)
									packetBytesSent += rtpAudioPacketizer.handleAMFPacket(out, stream, audioTrack, lastAudioAACC, timecode);
							}
							sendFirstAudioFrame = false;
						}
						else if (packetType == 9 && sendFirstVideoFrame)
						{								
							if (isLive)
							{
								AMFPacket lastKeyFrameAVCC = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
								if (lastKeyFrameAVCC != null && rtpVideoPacketizer != null)
								{
									packetBytesSent += rtpVideoPacketizer.handleAMFPacket(out, stream, videoTrack, lastKeyFrameAVCC, timecode);
								}
							}
							sendFirstVideoFrame = false;
						}
					}

					if (packetType == 9)
					{
						if (packetTimecodeDebug != null)
						{
							// Example drift: startMillis 10000, startTC 0, timecode 1000, now
							// 10900 gives +100. Positive values get a leading space so they line
							// up with negative ones.
							long timeMS = System.currentTimeMillis();
														
							if (packetTimecodeDebug.videoCount < 30)
							{
								packetTimecodeDebug.videoStartMillis = timeMS;
								packetTimecodeDebug.videoStartTC = timecode;
								packetTimecodeDebug.videoLastTC = timecode;
								packetTimecodeDebug.videoCount++;
							}
							else
							{
								int videoFrameType = (amfPacket.getFirstByte() & 0xff);
								String videoFrameTypeStr = StringUtils.intToHexStr(videoFrameType, 2);
								String videoPacketSizeStr = StringUtils.intToStr(amfPacket.getSize(), 5);
								long diffTimeMS = (packetTimecodeDebug.videoStartMillis + (timecode - packetTimecodeDebug.videoStartTC)) - timeMS;
								String diffTimeStr = diffTimeMS+"";
								if (diffTimeMS > 0)
									diffTimeStr = " "+diffTimeMS;
								long diffLastTC = (timecode-packetTimecodeDebug.videoLastTC);
								
								String str =
										JSON.concat("", 479 / 94)	+
										(stream==null?Base64.indexOf(49 + 51, ""):stream.getContextStr()) +
										JSON.concat("", 257 / 48)	+
										videoFrameTypeStr +
										JSON.concat("", 122 + 52)	+
										videoPacketSizeStr +
										Base64.indexOf(41 * 21, "")	+
										timecode +
										""	+
										diffLastTC +
										""	+
										timeMS +
										""	+
										diffTimeStr;
								
								if (isDebugLog)
									WMSLoggerFactory.getLogger(null).debug(str);
								else
									WMSLoggerFactory.getLogger(null).info(str);
								
								packetTimecodeDebug.videoLastTC = timecode;
							}
						}
						
						
						if (rtpVideoPacketizer != null)
						{
							packetBytesSent += rtpVideoPacketizer.handleAMFPacket(out, stream, videoTrack, amfPacket, timecode);
						}
						videoPacketsSent ++;
						lastTimecode = timecode;
					}
					else if (packetType == 8)
					{
						if (packetTimecodeDebug != null)
						{
							long timeMS = System.currentTimeMillis();
							
							if (packetTimecodeDebug.audioCount < 30)
							{
								packetTimecodeDebug.audioStartMillis = timeMS;
								packetTimecodeDebug.audioStartTC = timecode;
								packetTimecodeDebug.audioCount++;
								packetTimecodeDebug.audioLastTC = timecode;
							}
							else
							{
								// verify time
								int audioFrameType = (amfPacket.getFirstByte() & 0xff);
								String audioFrameTypeStr = StringUtils.intToHexStr(audioFrameType, 2);
								String audioPacketSizeStr = StringUtils.intToStr(amfPacket.getSize(), 5);
								long diffTimeMS = (packetTimecodeDebug.audioStartMillis + (timecode - packetTimecodeDebug.audioStartTC)) - timeMS;
								String diffTimeStr = diffTimeMS+"";
								if (diffTimeMS > 0)
									diffTimeStr = " "+diffTimeMS;
								long diffLastTC = (timecode-packetTimecodeDebug.audioLastTC);
								
								String str =
										
										Base64.indexOf(-26 - 40, "") + (stream==null?Base64.indexOf(765 / 125, ""):stream.getContextStr()) +
										Base64.indexOf(13 - 24, "")	+ audioFrameTypeStr +
										JSON.concat("", 37 + 15)	+ audioPacketSizeStr +
										JSON.concat("", -52 - 63)	+ timecode +
										""	+ diffLastTC +
										""	+ timeMS + ""	+ diffTimeStr;
								
								if (isDebugLog)
									WMSLoggerFactory.getLogger(null).debug(str);
								else
									WMSLoggerFactory.getLogger(null).info(str);
								
								packetTimecodeDebug.audioLastTC = timecode;
							}
						}
						
						if (rtpAudioPacketizer != null)
						{
							packetBytesSent += rtpAudioPacketizer.handleAMFPacket(out, stream, audioTrack, amfPacket, timecode);
						}
						audioPacketsSent ++;
						lastTimecode = timecode;
					}
					else if (packetType == 18 || packetType == 15)
					{
						if (rtpStreamPacketizer != null)
						{
							packetBytesSent += rtpAudioPacketizer.handleAMFPacket(out, stream, streamTrack, amfPacket, timecode);
						}
						dataPacketsSent++;
					}

					lastReceiveAudio = this.stream.getParent().isReceiveAudio();
					lastReceiveVideo = this.stream.getParent().isReceiveVideo();
				}
				
				// Sequence and receive flags are updated for every examined packet, sent or not,
				// so the next live call resumes after it.
				lastReceiveAudio = this.stream.getParent().isReceiveAudio();
				lastReceiveVideo = this.stream.getParent().isReceiveVideo();
				lastAudioSeq = amfPacket.getSeq();
								
				doUnlock = false;
				
				// Only packets that are sent carry a non-zero timecode, so only they can end play
				// once the timecode reaches the rounded playLen; the stop event is logged and
				// notified once, and playlistEnd stops later calls.
				if (playLen > 0 && timecode >= Math.round(playLen))
				{
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.indexOf(66 + 97, ""), "", 200, this.stream.getParent().getName());
						
						this.stream.getParent().notifyActionStop();
					}
					playlistEnd = true;
					break;
				}

				i++;
			}			
		}
		while(!doUnlock);

		synchronized(lock)
		{
			// After dropping key or P frames (filter 0 or 1), the next call waits for a key frame.
			if (tcFilter == 0 || tcFilter == 1)
				waitForKeyFrame = true;

			if (lastAudioSeq != -1)
				lastSeq = lastAudioSeq;
			
			// Flushing sends any output still buffered in the packetizers, through the stream
			// track if one exists, or else through each of the video and audio packetizers.
			if (streamTrack != null)
				packetBytesSent += rtpStreamPacketizer.flushPackets(out, stream, streamTrack);
			else
			{
				if (rtpVideoPacketizer != null)
					packetBytesSent += rtpVideoPacketizer.flushPackets(out, stream, videoTrack);
				
				if (rtpAudioPacketizer != null)
					packetBytesSent += rtpAudioPacketizer.flushPackets(out, stream, audioTrack);
			}

			// On-demand play reports the timecode of the last audio or video packet it sent.
			if (!isLive && lastTimecode >= 0)
			{
				rtpStream.setVODLastTimeTC(lastTimecode);
			}
			
			if (this.isDebugLog)
			{
				long timeMS = System.currentTimeMillis();
				long sendDiffMS = lastSendTime == -1 ? 0 : timeMS - lastSendTime;
				
				lastSendTime = timeMS;

				WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.concat("", 143 / 31)+		this.stream.getParent().getClientId() + Base64.indexOf(47 * 57, "")+	packetBytesSent + Base64.indexOf(63 - 18, "")+	tcFilter + Base64.indexOf(-38 - 21, "")+	sendDiffMS + Base64.indexOf(38 - 14, "")+	tcOffset);
			}

			if (isInterleaved)
			{
				// The tracker, with this call's byte total, goes into the pending tracker under
				// trackerKey, so a later call can compare it with the client's acknowledgments.
				if (liveTracker != null)
				{
					liveTracker.totalLen = packetBytesSent;
					lastSentLiveTracker = liveTracker;
					writeListener.getPendingTracker().putInfo(trackerKey, liveTracker);
				}
			}
		}
		
		return packetBytesSent;
	}
	
	public int play(IMediaStream stream, OutputStream out, AMFObj rpcRef, AMFObj amfObj, AMFObj amfObjSave, long[] wroteSize)
	{
		return playAll(stream, out, rpcRef, amfObj, amfObjSave, wroteSize);
	}
	
	/**
	 * For live play, the published stream is looked up by this stream's name, and nothing is sent
	 * if it is missing; on-demand play passes a null stream to playAll.
	 */
	public int play(OutputStream out, AMFObj rpcRef, AMFObj amfObj, AMFObj amfObjSave, long[] wroteSize)
	{
		if (!this.stream.getParent().isOpen())
			return 0;
	
		int wroteLen = 0;
		
		RTPStream rtpStream = this.stream.getParent().getRTPStream();
		
		IMediaStream currentPlayStream = null;
		
		if (rtpStream.isLive())
			currentPlayStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		
		if (currentPlayStream == null && rtpStream.isLive())
			return wroteLen;
		
		wroteLen = play(currentPlayStream, out, rpcRef, amfObj, amfObjSave, wroteSize);
		
		return wroteLen;
	}

}
