/*
 * Delivers media to one RTP play session, one batch per play call, by handing packets to RTP
 * packetizers that write into the caller's OutputStream. Each call first works out a batch under
 * the shared lock inherited from LivePlayer. A live source yields its buffered packets; an
 * on-demand source yields packets from its media reader up to a timecode that moves with
 * wall-clock time. Packets are then walked one at a time, still under that lock, and filtered by
 * the client's receive flags and frame filter before they reach the video, audio or stream-track
 * packetizer. State kept between calls (lastSeq, the on-demand cursor and timecodes, the tracker
 * in flight and the first-frame flags) decides where the next batch starts, and resetInternal
 * clears the on-demand part when the stream asks for a reset.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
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
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds on LivePlayer and reuses its lock, sequence tracking, key-frame wait flags, buffer
 * settings and lag thresholds, adding RTP track handling and on-demand pacing.
 */
public class RTPPlayer extends LivePlayer
{
	/**
	 * Target RTP sequence numbers; -1 means no target, and resetInternal puts both back to -1.
	 */
	private long audioTargetSeq = -1;
	private long videoTargetSeq = -1;
	/**
	 * Wall-clock anchor in ms for on-demand pacing: the reader may go up to vodStartTC plus the
	 * time elapsed since this value, so 1000 ms after the anchor with vodStartTC 10000 the limit
	 * is 11000.
	 */
	private long vodThrottleTime = -1;
	private long vodStartTC = -1;
	/**
	 * Last read limit given to the reader, or -1 before the first read; peekVODPackets and
	 * resetVODThrottling resume from it instead of vodStartTC.
	 */
	private long vodLastTC = -1;
	/**
	 * A null cursor means on-demand reading has not started; startVODStreaming creates the cursor,
	 * buffer, write control and results together, and resetInternal nulls them together.
	 */
	private PlaylistCursor playlistCursor = null;
	private long[] vodWriteBuffer = null;
	private PlaylistWriteControl vodWriteControl = null;
	private PlaylistReaderWriteResults vodWriteResults = null;

	private long lastPlayedTC = 0;

	// debug timecode and timing
	private PacketTimecodeDebug packetDebug = null;

	/**
	 * Per-track timing diagnostics: the first 30 packets of a track keep resetting the baseline,
	 * and each later packet logs how far its expected send time, derived from its timecode, lies
	 * from the real clock.
	 */
	private class PacketTimecodeDebug
	{
		long rtVideoStartTime = -1;
		long rtVideoTimecode = -1;
		long rtVideoLastTimecode = -1;
		int rtVideoCounter = 0;

		long rtAudioStartTime = -1;
		long rtAudioTimecode = -1;
		long rtAudioLastTimecode = -1;
		int rtAudioCounter = 0;

		/**
		 * Wall time of the previous call that gathered packets, used to log the interval between
		 * calls; -1 until the first such call.
		 */
		long lastSendRT = -1;
	}

	public RTPPlayer(IMediaStreamPlay playStream)
	{
		super(playStream);
	}

	/**
	 * After the base init, the wait for a key frame and enhanced seeking are switched off. Timing
	 * diagnostics are allocated only when a boolean stream property, whose name is computed at
	 * runtime and which defaults to false, is set, or when debug logging is on.
	 */
	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap2)
	{
		super.init(stream, streamMap2);

		waitForKeyFrame = false;
		isEnhancedSeekCapable = false;
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();

		if (stream != null)
		{
			WMSProperties props = stream.getProperties();
			if (props != null)
			{
				int key = MediaStreamRTPPlay$1.endsWith();
				boolean isPacketDebug = props.getPropertyBoolean(MediaStreamRTPPlay$1.endsWith(-27 - -1, key * 4 % key == 0 ? "" : MediaStreamRTPPlay$1.endsWith(54, "")), false);

				if (isPacketDebug || isDebugLog)
					packetDebug = new PacketTimecodeDebug();
			}
		}
	}

	/**
	 * Both no-argument style play calls just report success; packets are only produced by the play
	 * overloads that take an OutputStream.
	 */
	public boolean play(IMediaStream playStream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	public void setRTPTargetAudioPacketSeq(long targetSeq)
	{
		try
		{
			audioTargetSeq = targetSeq;
		}
		catch (RTPPlayer$Exception e)
		{
			return;
		}
	}

	public void setRTPTargetVideoPacketSeq(long targetSeq)
	{
		try
		{
			videoTargetSeq = targetSeq;
		}
		catch (RTPPlayer$Exception e)
		{
			return;
		}
	}

	/**
	 * Resolves tracks the way playAll does: a single stream track serves as both video and audio
	 * track, otherwise separate tracks are used. It returns the video packetizer's next sequence
	 * number, or 1 when there is no video track or packetizer.
	 */
	public int getNextVideoSequence()
	{
		RTPStream rtpStream = this.stream.getParent().getRTPStream();

		int nextSeq = 1;
		@SuppressWarnings("unused") RTPTrack audioTrack = null;
		@SuppressWarnings("unused") RTPTrack videoTrack = null;
		@SuppressWarnings("unused") RTPTrack streamTrack = null;
		@SuppressWarnings("unused") IRTPPacketizer videoPacketizer = null;
		@SuppressWarnings("unused") IRTPPacketizer audioPacketizer = null;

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

		nextSeq = videoPacketizer == null ? 1 : videoPacketizer.getNextSequence();

		return nextSeq;
	}

	/**
	 * Same track resolution as getNextVideoSequence, but returns the audio packetizer's next
	 * sequence number, or 1 when there is no audio packetizer.
	 */
	public int getNextAudioSequence()
	{
		try
		{
			RTPStream rtpStream = this.stream.getParent().getRTPStream();

			int nextSeq = 1;
			@SuppressWarnings("unused") RTPTrack audioTrack = null;
			@SuppressWarnings("unused") RTPTrack videoTrack = null;
			@SuppressWarnings("unused") RTPTrack streamTrack = null;
			@SuppressWarnings("unused") IRTPPacketizer videoPacketizer = null;
			@SuppressWarnings("unused") IRTPPacketizer audioPacketizer = null;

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

			nextSeq = audioPacketizer == null ? 1 : audioPacketizer.getNextSequence();

			return nextSeq;
		}
		catch (RTPPlayer$Exception e)
		{
		}
		return 0;
	}

	/**
	 * Runs under the lock so that a reset cannot interleave with playAll; clearing the cursor
	 * makes the next startVODStreaming reread the start time and play length from the RTP stream
	 * before the base class resets its own state.
	 */
	@Override
	protected void resetInternal(boolean isPlayback, boolean reset)
	{
		synchronized (lock)
		{
			audioTargetSeq = -1;
			videoTargetSeq = -1;
			vodThrottleTime = -1;
			vodStartTC = -1;
			vodLastTC = -1;

			playlistCursor = null;
			vodWriteBuffer = null;
			vodWriteControl = null;
			vodWriteResults = null;

			super.resetInternal(isPlayback, reset);
		}
	}

	/**
	 * Does nothing while a cursor exists, so it can be called at the start of every read. On first
	 * use it copies the on-demand start timecode and play length and turns off buffer filling,
	 * instant-on and key-frame waiting, none of which apply to packets read from a file.
	 */
	protected void startVODStreaming(RTPStream rtpStream)
	{
		synchronized (lock)
		{
			if (playlistCursor == null)
			{
				vodStartTC = rtpStream.getVODStartTimeTC();
				vodLastTC = -1;

				playLen = rtpStream.getVODPlayLen();

				playlistCursor = new PlaylistCursor();
				vodWriteBuffer = new long[8];
				vodWriteControl = playlistCursor.getWriteControl();
				vodWriteResults = playlistCursor.getWriteResults();

				// buffer and keyframe packet overrides
				waitForBufferFill = false;
				instantOn = false;
				waitForKeyFrame = false;
			}
		}
	}

	/**
	 * Reads packets up to peekTimeTC beyond the current read point without moving the reader on:
	 * the stream position is saved before writePackets and restored after it. With vodLastTC 5000
	 * and peekTimeTC 2000, packets up to timecode 7000 come back.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, long peekTimeTC)
	{
		List<AMFPacket> playPackets = new ArrayList<AMFPacket>();
		synchronized (lock)
		{
			startVODStreaming(rtpStream);

			// vodLastTC is -1 until the first paced read, so before then the peek starts from the
			// on-demand start timecode.
			long startTC = vodLastTC >= 0 ? vodLastTC : vodStartTC;
			vodWriteControl.setMaxTC(startTC + peekTimeTC);

			IMediaReader reader = rtpStream.getMediaReader();

			IMediaReaderStreamPosition streamPosition = reader.getStreamPosition();

			reader.writePackets(playPackets, playlistCursor, vodWriteControl, vodWriteResults, vodWriteBuffer, null);

			reader.setStreamPosition(streamPosition);
		}

		return playPackets;
	}

	/**
	 * Restarts pacing from the last read limit, or from startTC if nothing has been read yet.
	 * Backdating the anchor by 500 ms lets the next call read half a second at once: with startTC
	 * 0 the next playAll limit is about 500.
	 */
	public void resetVODThrottling(long startTC)
	{
		synchronized (lock)
		{
			vodStartTC = vodLastTC >= 0 ? vodLastTC : startTC;
			vodThrottleTime = System.currentTimeMillis() - 500;
		}
	}

	/**
	 * Returns the bytes the packetizers wrote. Phase one, under the lock, gathers packets and
	 * picks the start index, the frame filter, audio dropping and key-frame waiting. Phase two
	 * sends packets one per lock hold and then, also under the lock, flushes the packetizers and
	 * saves the state for the next call.
	 */
	protected int playAll(IMediaStream liveStream, OutputStream out, AMFObj streamId, AMFObj timeStamp, AMFObj controlInfo, long[] byteCounters)
	{
		int totalLen = 0;

		if (!stream.getParent().isOpen())
			return 0;

		// Once the play length has been reached, every later call returns 0 without touching the
		// stream.
		if (playlistEnd)
			return 0;

		RTPStream rtpStream = stream.getParent().getRTPStream();
		RTPSession rtpSession = rtpStream.getSession();

		List<AMFPacket> playPackets = null;
		AMFPacket packet = null;
		AMFPacket lastKeyFrame = null;
		boolean isLive = false;
		long packetSeq = -1;
		long currentTime = System.currentTimeMillis();

		boolean isInterleaved = false;

		@SuppressWarnings("unused") RTPTrack audioTrack = null;
		@SuppressWarnings("unused") RTPTrack videoTrack = null;
		@SuppressWarnings("unused") RTPTrack streamTrack = null;
		@SuppressWarnings("unused") IRTPPacketizer videoPacketizer = null;
		@SuppressWarnings("unused") IRTPPacketizer audioPacketizer = null;
		@SuppressWarnings("unused") IRTPPacketizer streamPacketizer = null;

		int audioPacketCnt = 0;
		int videoPacketCnt = 0;
		int dataPacketCnt = 0;

		// The stream packetizer is only set when one stream track carries everything; data packets
		// are written only in that case.
		streamTrack = rtpStream.getStreamTrack();
		if (streamTrack != null)
		{
			videoTrack = streamTrack;
			audioTrack = streamTrack;
			streamPacketizer = streamTrack.getRTPPacketizer();
		}
		else
		{
			videoTrack = rtpStream.getVideoTrack();
			audioTrack = rtpStream.getAudioTrack();
		}

		// The session counts as interleaved if either the video or the audio track is, and only
		// then are response trackers used to measure client lag.
		if (videoTrack != null)
		{
			videoPacketizer = videoTrack.getRTPPacketizer();
			if (videoTrack.isInterleaved())
				isInterleaved = true;
		}

		if (audioTrack != null)
		{
			audioPacketizer = audioTrack.getRTPPacketizer();
			if (audioTrack.isInterleaved())
				isInterleaved = true;
		}

		long lastSentTC = -1;
		// video frame filter level: 7 sends every frame, lower values are passed to testVideoFrame
		int rtpTCFilter = 7;
		// Set when the measured client lag exceeds behindDropAudio; audio packets are then skipped
		// for this whole call.
		boolean dropAudio = false;

		long tcOffset = 0;
		AMFPacket iFrame = null;
		// Index in playPackets where sending starts; phase two uses it only when noPackets ends up
		// false.
		int startOffset = 0;
		int playPacketCnt = 0;
		boolean noPackets = true;

		// Collects the first and last timecode sent in this call. At the end it is stored under
		// rtpTrackerKey with the write listener, so a later call can compare what the client
		// acknowledged with what was sent.
		LivePlayer.LiveTracker pendingTracker = null;
		RTPWriteListener rtpWriteListener = null;
		int trackerKeySeed = MediaStreamRTPPlay$1.endsWith();
		// The key combines a runtime-computed prefix with the parent stream's src, so each
		// player's entries in a shared response tracker stay apart.
		String rtpTrackerKey = MediaStreamRTPPlay$1.endsWith(983 / 183, trackerKeySeed * 2 % trackerKeySeed == 0 ? "" : RTPPlayer$1.split("", 26)) + stream.getParent().getSrc();

		// get the play packets
		synchronized (lock)
		{
			try
			{
				// The reset flag is consumed here; phase two also checks it before every packet
				// and stops the batch if it is set again.
				if (rtpStream.isResetPlayStream())
				{
					resetInternal(true, false);
					rtpStream.setResetPlayStream(false);
				}

				// check if live
				isLive = rtpStream.isLive();

				// check if we should be streaming
				boolean paused = rtpStream.isPaused();
				boolean started = rtpStream.isStreamStarted();

				// A live session needs a source stream; on-demand needs none, and a paused or not
				// yet started stream sends nothing.
				if (!paused && started && (!isLive || liveStream != null))
				{
					// The first call with streaming enabled fixes the pacing anchor, so on-demand
					// reading starts with a limit equal to vodStartTC.
					if (vodThrottleTime < 0)
						vodThrottleTime = currentTime;

					// get play packets
					if (isLive)
					{
						playPackets = getPlayPackets(liveStream);
						lastKeyFrame = liveStream.getLastKeyFrame();
					}
					else
					{
						startVODStreaming(rtpStream);

						// Read limit equals the start timecode plus wall time since the anchor:
						// with vodStartTC 0 and an anchor 2500 ms ago, packets up to timecode 2500
						// are read.
						long maxTC = vodStartTC + (currentTime - vodThrottleTime);
						vodWriteControl.setMaxTC(maxTC);
						vodLastTC = maxTC;

						playPackets = new ArrayList<AMFPacket>();

						IMediaReader reader = rtpStream.getMediaReader();

						reader.writePackets(playPackets, playlistCursor, vodWriteControl, vodWriteResults, vodWriteBuffer, null);
					}

					// Logs the time since the previous gathering call and, for live streams, the
					// sequence number of the newest packet, which is 0 when there are none.
					if (packetDebug != null)
					{
						long dt = 0;
						if (packetDebug.lastSendRT >= 0)
							dt = currentTime - packetDebug.lastSendRT;

						packetDebug.lastSendRT = currentTime;

						long lastPlayed = 0;
						if (isLive)
						{
							if (playPackets != null)
							{
								int len = playPackets.size();
								if (len > 0)
								{
									lastPlayed = playPackets.get(len - 1).getSeq();
								}
							}
						}

						int key1 = MediaStreamRTPPlay$1.endsWith();
						String label1 = MediaStreamRTPPlay$1.endsWith(292 / 52, key1 * 3 % key1 == 0 ? "" : RTPPlayer$1.split("", 47));
						String context;
						if (liveStream == null)
						{
							int key2 = MediaStreamRTPPlay$1.endsWith();
							context = MediaStreamRTPPlay$1.endsWith(73 + 106, key2 * 2 % key2 != 0 ? RTPPlayer$1.split("", 35) : "");
						}
						else
							context = liveStream.getContextStr();
						int key3 = MediaStreamRTPPlay$1.endsWith();
						String label2 = MediaStreamRTPPlay$1.endsWith(63 * 15, key3 * 5 % key3 != 0 ? MediaStreamRTPPlay$1.endsWith(26, "") : "");
						int key4 = MediaStreamRTPPlay$1.endsWith();
						String msg = label1 + context + label2 + dt + MediaStreamRTPPlay$1.endsWith(51 - 20, key4 * 4 % key4 != 0 ? RTPPlayer$1.split("", 116) : "") + lastPlayed;

						if (isDebugLog)
							WMSLoggerFactory.getLogger(null).debug(msg);
						else
							WMSLoggerFactory.getLogger(null).info(msg);
					}

					// check if we have packets to play
					if (playPackets != null)
					{
						// An empty batch marks that the buffer ran dry once, which disables
						// instant-on for later calls unless waitForBufferFill is set.
						playPacketCnt = playPackets.size();
						if (playPacketCnt <= 0)
						{
							bufferEmptyOnce = true;
							noPackets = true;
						}
						else
						{
							// remember the receive flags before the first key frame is sent
							if (sendFirstKeyFrame)
							{
								lastReceiveAudio = stream.getParent().isReceiveAudio();
								lastReceiveVideo = stream.getParent().isReceiveVideo();
							}

							// get the rtp write listener for interleaved streams
							if (isInterleaved)
								rtpWriteListener = rtpSession.getRTPWriteListener();

							// wait for buffer
							packet = playPackets.get(0);
							// Holds back the first send until the batch spans the buffer time.
							// Example: getBufferTime 3000 and maximumLiveLatency 2000 give
							// bufferTC 2000, so a batch spanning 1500 ms returns 0. Once bufferTC
							// ms have passed since waiting began, the wait ends unless a key frame
							// is also required.
							if (waitForBufferFill && sendFirstKeyFrame)
							{
								boolean waitForBuffer = true;

								long bufferTC = Math.min(stream.getParent().getBufferTime(), maximumLiveLatency);

								if (waitForBufferFillStarTime == -1)
									waitForBufferFillStarTime = currentTime;
								else if (currentTime - waitForBufferFillStarTime > bufferTC)
								{
									if (!waitForBufferKeyFrame)
										waitForBuffer = false;
								}

								if (waitForBuffer && bufferTC > 0)
								{
									AMFPacket lastPacket = playPackets.get(playPacketCnt - 1);
									if (lastPacket.getAbsTimecode() - packet.getAbsTimecode() < bufferTC)
									{
										noPackets = true;
										return 0;
									}

									// With a key frame required and none known on the source, the
									// call still returns 0 once three or more video packets are
									// present.
									if (waitForBufferKeyFrame && lastKeyFrame == null)
									{
										int vfCnt = 0;
										for (int i = 0; i < playPacketCnt; i++)
										{
											if (playPackets.get(i).getType() == IVHost.CONTENTTYPE_VIDEO && ++vfCnt > 2)
												break;
										}

										if (vfCnt > 2)
										{
											noPackets = true;
											return 0;
										}
									}
								}
							}

							long firstSeq = packet.getSeq();

							startOffset = 0;

							if (isLive)
							{
								// Resumes right after the last sequence sent: lastSeq 105 and a
								// first packet of 100 give offset 6, and if the batch holds only 6
								// packets the client is caught up and nothing is sent.
								startOffset = lastSeq == -1 ? 0 : (int) (lastSeq - firstSeq + 1);
								if (startOffset < 0)
									startOffset = 0;

								// caught up
								if (startOffset >= playPacketCnt)
								{
									noPackets = true;
									return 0;
								}
							}

							// Instant on
							if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
							{
								// Instant-on scans backwards from the newest audio or video
								// packet. It stops at the first older packet that is a video key
								// frame, or that lies more than instantOnBufferTime behind the
								// newest one. The newest packet only sets lastTime and cannot be
								// the start. Example: newest at 10000 and a key frame at 8500
								// start at the key frame with trackerBufferTime 1500.
								startOffset = -1;

								long lastTime = -1;

								AMFPacket vPacket = null;
								long fullTC = 0;
								long fullSeq = -1;
								boolean videoAdded = false;
								int ptype = 0;

								int idx = playPacketCnt - 1;
								trackerBufferTime = 0;
								for (; idx >= 0; idx--)
								{
									vPacket = playPackets.get(idx);
									ptype = vPacket.getType();
									if (ptype == IVHost.CONTENTTYPE_VIDEO || ptype == IVHost.CONTENTTYPE_AUDIO)
									{
										fullTC = vPacket.getAbsTimecode();
										fullSeq = vPacket.getSeq();

										videoAdded = false;
										if (ptype == IVHost.CONTENTTYPE_VIDEO)
											videoAdded = FLVUtils.isVideoKeyFrame(vPacket);

										if (lastTime == -1)
											lastTime = fullTC;
										else
										{
											if (startOffset == -1)
											{
												trackerBufferTime = lastTime - fullTC;
											}

											if (startOffset == -1)
											{
												if (instantOn)
												{
													if (videoAdded || (lastTime - fullTC) > instantOnBufferTime)
														startOffset = idx;
												}
												else if (audioTargetSeq >= 0)
												{
													if (fullSeq >= audioTargetSeq)
														startOffset = idx;
												}
												else if ((lastTime - fullTC) > 0)
												{
													startOffset = idx;
												}
											}
										}

										if (ptype == IVHost.CONTENTTYPE_VIDEO)
										{
											if (videoAdded)
												iFrame = vPacket;
										}

										if (startOffset != -1)
											break;
									}
								}

								// If no packet qualified, the whole batch is sent from its first
								// packet.
								if (startOffset < 0)
									startOffset = 0;
							}

							if (isLive)
							{
								// wait for key frame because a packet was skipped
								if (startOffset == 0 && lastSeq != -1)
								{
									// A sequence gap between the last packet sent and this batch
									// means packets were lost, so sending resumes only at a key
									// frame.
									if (playPackets.get(startOffset).getSeq() != lastSeq + 1)
										waitForKeyFrame = true;
								}
							}

							// estimate how far the client is behind from the last acknowledged tracker
							if (isInterleaved)
							{
								RTPResponseTracker rtResponseTracker = rtpWriteListener.getLastTracker();
								LivePlayer.LiveTracker lastTracker = rtResponseTracker == null ? null : (LiveTracker) rtResponseTracker.getInfo(rtpTrackerKey);

								// Trackers from before the first key frame was sent carry a lower
								// trackerSeq than trackerStartSeq and are ignored, as is the case
								// where this player has not yet stored a tracker.
								if (lastTracker != null && lastSentLiveTracker != null && lastTracker.trackerSeq >= trackerStartSeq)
								{
									long tpos = rtResponseTracker.getSent();
									long tsize = rtResponseTracker.getSize();

									// Interpolates the timecode the client has reached from the
									// share of bytes sent: firstTC 1000, lastTC 2000, 300 of 1000
									// bytes sent gives 1300.
									long rtpTrackerTC = (lastTracker.lastTC - lastTracker.firstTC) * tpos / tsize + lastTracker.firstTC;

									// Lag equals the last timecode sent minus the client's
									// position, less the buffer kept on purpose: 5000 - 1300 - 500
									// = 3200 ms.
									tcOffset = lastSentLiveTracker.lastTC - rtpTrackerTC - trackerBufferTime;

									if (tcOffset > behindDropAudio)
										dropAudio = true;

									// Larger lag selects a stricter filter; the thresholds are
									// checked from the largest down, so only the first one
									// exceeded applies.
									if (tcOffset > behindDropKFrames)
										rtpTCFilter = 0;
									else if (tcOffset > behindDropPFrames)
										rtpTCFilter = 1;
									else if (tcOffset > behindDropDFrames)
										rtpTCFilter = 3;

									// The level change is logged only when it differs from the
									// previous call's level.
									if (lastTCFilter != rtpTCFilter)
									{
										WMSLogger logger = WMSLoggerFactory.getLogger(LivePlayer.class);
										int key1 = MediaStreamRTPPlay$1.endsWith();
										String label1 = MediaStreamRTPPlay$1.endsWith(81 - 13, key1 * 4 % key1 != 0 ? MediaStreamRTPPlay$1.endsWith(104, "") : "");
										int key2 = MediaStreamRTPPlay$1.endsWith();
										String label2 = MediaStreamRTPPlay$1.endsWith(33 - 37, key2 * 3 % key2 != 0 ? RTPPlayer$1.split("", 28) : "");
										int key3 = MediaStreamRTPPlay$1.endsWith();
										String label3 = MediaStreamRTPPlay$1.endsWith(9 * 39, key3 * 2 % key3 == 0 ? "" : MediaStreamRTPPlay$1.endsWith(102, ""));
										int key4 = MediaStreamRTPPlay$1.endsWith();
										String label4 = MediaStreamRTPPlay$1.endsWith(62 + 2, key4 * 2 % key4 != 0 ? RTPPlayer$1.split("", 10) : "");
										int key5 = MediaStreamRTPPlay$1.endsWith();
										String label5 = MediaStreamRTPPlay$1.endsWith(29 * 63, key5 * 4 % key5 == 0 ? "" : RTPPlayer$1.split("", 10));
										int key6 = MediaStreamRTPPlay$1.endsWith();
										String label6 = MediaStreamRTPPlay$1.endsWith(15 * 23, key6 * 5 % key6 != 0 ? RTPPlayer$1.split("", 116) : "");
										int key7 = MediaStreamRTPPlay$1.endsWith();
										logger.debug(label1 + rtpTrackerKey + label2 + lastTCFilter + "" + rtpTCFilter + label3 + tcOffset + label4 + lastSentLiveTracker.lastTC + label5 + lastTracker.lastTC + label6 + trackerBufferTime + MediaStreamRTPPlay$1.endsWith(8 - 5, key7 * 2 % key7 != 0 ? MediaStreamRTPPlay$1.endsWith(10, "") : "") + this.lastTC);
									}
									lastTCFilter = rtpTCFilter;

									// The computed level is kept in lastTCFilter before this
									// override, so the logs still show the lag level while all
									// frames are sent.
									if (disableLowBandwidthThrottling)
										rtpTCFilter = 7;
								}
							}

							lastTCOffset = tcOffset;

							// apply the client's receive video FPS setting
							int fps = stream.getParent().getReceiveVideoFPS();
							// A client video FPS of -2 limits an unfiltered stream to level 3. A
							// value of -3 limits level 7 or 3 to level 1 and waits for a key
							// frame. -1 and higher change nothing.
							if (fps < -1)
							{
								if (fps == -2 && rtpTCFilter == 7)
									rtpTCFilter = 3;
								else if (fps == -3 && (rtpTCFilter == 7 || rtpTCFilter == 3))
								{
									rtpTCFilter = 1;
									waitForKeyFrame = true;
								}
							}

							// Only reached when every check above passed; any earlier return or
							// exception leaves noPackets true, so no packets are sent.
							noPackets = false;
						}
					}
				}
			}
			catch (Exception e)
			{
				// The log message names the exception and its first stack frame; the call then
				// returns 0.
				int key1 = MediaStreamRTPPlay$1.endsWith();
				String errMsg = MediaStreamRTPPlay$1.endsWith(24 - 49, key1 * 4 % key1 == 0 ? "" : RTPPlayer$1.split("", 32));
				Throwable t = e;
				if (t != null)
				{
					StackTraceElement[] trace = t.getStackTrace();
					if (trace != null && trace.length > 0)
					{
						errMsg = trace[0].getClassName() + "" + trace[0].getMethodName() + "" + trace[0].getFileName() + "" + trace[0].getLineNumber() + "";
					}
					int key2 = MediaStreamRTPPlay$1.endsWith();
					errMsg = t.toString() + MediaStreamRTPPlay$1.endsWith(31 + 89, key2 * 5 % key2 == 0 ? "" : RTPPlayer$1.split("", 94)) + errMsg + "";
				}

				int key3 = MediaStreamRTPPlay$1.endsWith();
				WMSLoggerFactory.getLogger(RTPPlayer.class).error(MediaStreamRTPPlay$1.endsWith(376 / 100, key3 * 4 % key3 != 0 ? MediaStreamRTPPlay$1.endsWith(80, "") : "") + errMsg, e);
			}
		}

		if (noPackets)
		{
			return 0;
		}

		// send packets
		int idx = startOffset;
		boolean endOfBuffer = false;
		while (true)
		{
			// Every exit from the loop is a break taken after this assignment, so the wrap-up
			// block below runs whenever sending started.
			endOfBuffer = true;

			// get the packet
			synchronized (lock)
			{
				// stopped or reset
				if (rtpStream.isResetPlayStream() || idx >= playPacketCnt)
					break;

				packet = playPackets.get(idx);

				// When the client turns video back on, sending resumes at a key frame so the
				// decoder does not get frames that depend on missing ones.
				if (lastReceiveVideo != stream.getParent().isReceiveVideo())
				{
					if (stream.getParent().isReceiveVideo())
						waitForKeyFrame = true;
				}

				long packetTC = packet.getAbsTimecode();
				long lastTC = 0;

				int packetType = packet.getType();
				boolean gotPacket = false;

				switch (packetType)
				{
					case IVHost.CONTENTTYPE_VIDEO:
						if (stream.getParent().isReceiveVideo())
						{
							int firstByte = packet.getFirstByte();
							// Level 7 passes every frame; otherwise testVideoFrame decides from
							// the FLV first byte.
							boolean send = rtpTCFilter == 7;
							if (!send)
								send = testVideoFrame(rtpTCFilter, firstByte);

							if (send)
							{
								// skip till next key frame
								if (waitForKeyFrame)
								{
									// The break below leaves only the switch, so gotPacket stays
									// false and frames before the key frame are skipped, though
									// still counted in lastSeq.
									if (FLVUtils.isVideoKeyFrame(packet))
									{
										int key = MediaStreamRTPPlay$1.endsWith();
										WMSLoggerFactory.getLogger(LivePlayer.class).debug(MediaStreamRTPPlay$1.endsWith(63 * 61, key * 4 % key != 0 ? MediaStreamRTPPlay$1.endsWith(70, "") : ""));
										waitForKeyFrame = false;
									}
									else
										break;
								}

								lastTC = packetTC;
								this.lastTC = lastTC;
								lastVideoTC = lastTC;
								// byteCounters must hold at least 8 slots: 0/1 audio bytes and
								// count, 2/3 video sent, 4/5 data, 6/7 video filtered out.
								byteCounters[2] += packet.getSize();
								byteCounters[3] += 1;
								gotPacket = true;
							}
							else
							{
								byteCounters[6] += packet.getSize();
								byteCounters[7] += 1;
							}
						}
						break;

					case IVHost.CONTENTTYPE_AUDIO:
						// Dropped or unwanted audio leaves lastTC at 0, so such a packet can never
						// trigger the play-length check.
						if (stream.getParent().isReceiveAudio() && !dropAudio)
						{
							// get tc
							lastTC = packetTC;
							this.lastTC = lastTC;
							lastAudioTC = lastTC;
							gotPacket = true;
							byteCounters[0] += packet.getSize();
							byteCounters[1] += 1;
						}
						break;
					case IVHost.CONTENTTYPE_DATA3:
					case IVHost.CONTENTTYPE_DATA:
						lastTC = packetTC;
						this.lastTC = lastTC;
						lastDataTC = lastTC;
						gotPacket = true;

						byteCounters[4] += packet.getSize();
						byteCounters[5] += 1;
						break;
					default:
					{
						int key = MediaStreamRTPPlay$1.endsWith();
						WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(MediaStreamRTPPlay$1.endsWith(432 / 64, key * 2 % key != 0 ? MediaStreamRTPPlay$1.endsWith(55, "") : "") + packet.getType());
						break;
					}
				}

				if (gotPacket)
				{
					// The first packet sent marks playback as started and arms the play-stop
					// notice.
					if (!sentPlayStart)
					{
						if (sendPlayStop)
							sendPlayStop = false;

						sentPlayStart = true;
						sendPlayStop = true;
					}

					// Only the first and last timecodes sent are kept; the bytes are filled in at
					// the end of the batch.
					if (isInterleaved)
					{
						if (pendingTracker == null)
						{
							pendingTracker = new LiveTracker();
							pendingTracker.firstTC = packetTC;
						}
						pendingTracker.lastTC = packetTC;
					}

					// send the codec config of the last key frame before play
					AMFPacket kpacket = null;
					// Before the first packet goes out, the key frame from the instant-on scan, or
					// the live source's last one, is counted, with its codec config sent first
					// while sendFirstVideoFrame is set. No key frame is used if the client does
					// not want video.
					if (sendFirstKeyFrame)
					{
						if (isLive && iFrame == null)
							iFrame = this.getLastKeyFrame(liveStream);

						if (!stream.getParent().isReceiveVideo())
							iFrame = null;

						if (iFrame != null)
						{
							kpacket = iFrame;
							if (sendFirstVideoFrame)
							{
								if (isLive)
								{
									AMFPacket vpacket = liveStream.getVideoCodecConfigPacket(iFrame.getAbsTimecode());
									if (vpacket != null)
									{
										if (videoPacketizer != null)
											totalLen += videoPacketizer.handleAMFPacket(out, liveStream, videoTrack, vpacket, lastTC);
									}
								}
								sendFirstVideoFrame = false;
							}

							byteCounters[2] += kpacket.getSize();
							byteCounters[3] += 1;
						}

						if (isInterleaved)
						{
							// Later acknowledgments count only from this tracker on, which is why
							// trackers with a lower trackerSeq are ignored above.
							trackerStartSeq = pendingTracker.trackerSeq;
						}
						sendFirstKeyFrame = false;
					}
					else
					{
						// When the client's audio flag changed since the last packet, one empty
						// audio packet is counted in the audio counters.
						if (lastReceiveAudio != stream.getParent().isReceiveAudio())
						{
							kpacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, isLive ? liveStream.getSrc() : 0, 0);
							if (kpacket != null)
							{
								byteCounters[0] += 0;
								byteCounters[1] += 1;
							}
						}
					}

					// The first audio or video packet of a live stream is preceded by the codec
					// config that applies at its timecode, and each flag is cleared after its
					// first use.
					if (sendFirstAudioFrame || sendFirstVideoFrame)
					{
						if (packetType == IVHost.CONTENTTYPE_AUDIO && sendFirstAudioFrame)
						{
							AMFPacket vpacket;
							vpacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, isLive ? liveStream.getSrc() : 0, 0);
							if (vpacket != null)
							{
								byteCounters[0] += 0;
								byteCounters[1] += 1;
							}

							if (isLive)
							{
								vpacket = liveStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
								if (vpacket != null)
								{
									if (audioPacketizer != null)
										totalLen += audioPacketizer.handleAMFPacket(out, liveStream, audioTrack, vpacket, lastTC);
								}
							}

							sendFirstAudioFrame = false;
						}
						else if (packetType == IVHost.CONTENTTYPE_VIDEO && sendFirstVideoFrame)
						{
							if (isLive)
							{
								AMFPacket vpacket = liveStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
								if (vpacket != null)
								{
									if (videoPacketizer != null)
										totalLen += videoPacketizer.handleAMFPacket(out, liveStream, videoTrack, vpacket, lastTC);
								}
							}
							sendFirstVideoFrame = false;
						}
					}

					// send packet
					if (packetType == IVHost.CONTENTTYPE_VIDEO)
					{
						// debug packet timing
						if (packetDebug != null)
						{
							long rt = System.currentTimeMillis();
							// The first 30 packets each reset the baseline, so the comparison
							// starts from the 30th packet's timing.
							if (packetDebug.rtVideoCounter < 30)
							{
								packetDebug.rtVideoStartTime = rt;
								packetDebug.rtVideoTimecode = lastTC;
								packetDebug.rtVideoLastTimecode = lastTC;
								packetDebug.rtVideoCounter++;
							}
							else
							{
								String fc = StringUtils.intToHexStr(packet.getFirstByte() & 0xff, 2);
								String pLen = StringUtils.intToStr(packet.getSize(), 5);

								// Expected send time equals the baseline wall time plus the
								// timecode advance: baseline 1000 at timecode 5000, a packet at
								// 6000 is due at 2000; at real time 1900 the log shows 100.
								long ttpos = packetDebug.rtVideoStartTime + (lastTC - packetDebug.rtVideoTimecode);
								String avs = "" + (ttpos - rt);
								if ((ttpos - rt) > 0)
									avs = " " + (ttpos - rt);

								int key1 = MediaStreamRTPPlay$1.endsWith();
								String label1 = MediaStreamRTPPlay$1.endsWith(53 * 53, key1 * 2 % key1 != 0 ? MediaStreamRTPPlay$1.endsWith(119, "") : "");
								String context;
								if (liveStream == null)
								{
									int key2 = MediaStreamRTPPlay$1.endsWith();
									context = MediaStreamRTPPlay$1.endsWith(-7 - -4, key2 * 5 % key2 != 0 ? RTPPlayer$1.split("", 51) : "");
								}
								else
									context = liveStream.getContextStr();
								int key3 = MediaStreamRTPPlay$1.endsWith();
								String label2 = MediaStreamRTPPlay$1.endsWith(-2 - -42, key3 * 2 % key3 == 0 ? "" : MediaStreamRTPPlay$1.endsWith(115, ""));
								int key4 = MediaStreamRTPPlay$1.endsWith();
								String label3 = MediaStreamRTPPlay$1.endsWith(-33 - 38, key4 * 4 % key4 != 0 ? RTPPlayer$1.split("", 55) : "");
								int key5 = MediaStreamRTPPlay$1.endsWith();
								String msg1 = label1 + context + label2 + fc + label3 + pLen + MediaStreamRTPPlay$1.endsWith(777 / 133, key5 * 3 % key5 == 0 ? "" : MediaStreamRTPPlay$1.endsWith(22, "")) + lastTC + "" + (lastTC - packetDebug.rtVideoLastTimecode) + "" + rt + "" + avs;

								if (isDebugLog)
									WMSLoggerFactory.getLogger(null).debug(msg1);
								else
									WMSLoggerFactory.getLogger(null).info(msg1);
								packetDebug.rtVideoLastTimecode = lastTC;
							}
						}
						if (videoPacketizer != null)
							totalLen += videoPacketizer.handleAMFPacket(out, liveStream, videoTrack, packet, lastTC);
						videoPacketCnt++;

						// Only audio and video packets move lastSentTC, which becomes the
						// on-demand resume point.
						lastSentTC = lastTC;
					}
					else if (packetType == IVHost.CONTENTTYPE_AUDIO)
					{
						// debug packet timing
						if (packetDebug != null)
						{
							long rt = System.currentTimeMillis();
							if (packetDebug.rtAudioCounter < 30)
							{
								packetDebug.rtAudioStartTime = rt;
								packetDebug.rtAudioTimecode = lastTC;
								packetDebug.rtAudioCounter++;
								packetDebug.rtAudioLastTimecode = lastTC;
							}
							else
							{
								String fc = StringUtils.intToHexStr(packet.getFirstByte() & 0xff, 2);
								String pLen = StringUtils.intToStr(packet.getSize(), 5);

								long ttpos = packetDebug.rtAudioStartTime + (lastTC - packetDebug.rtAudioTimecode);
								String avs = "" + (ttpos - rt);
								if ((ttpos - rt) > 0)
									avs = " " + (ttpos - rt);

								int key1 = MediaStreamRTPPlay$1.endsWith();
								String label1 = MediaStreamRTPPlay$1.endsWith(47 * 9, key1 * 5 % key1 == 0 ? "" : RTPPlayer$1.split("", 55));
								String context;
								if (liveStream == null)
								{
									int key2 = MediaStreamRTPPlay$1.endsWith();
									context = MediaStreamRTPPlay$1.endsWith(54 + 31, key2 * 5 % key2 == 0 ? "" : MediaStreamRTPPlay$1.endsWith(30, ""));
								}
								else
									context = liveStream.getContextStr();
								int key3 = MediaStreamRTPPlay$1.endsWith();
								String label2 = MediaStreamRTPPlay$1.endsWith(699 / 178, key3 * 5 % key3 != 0 ? MediaStreamRTPPlay$1.endsWith(23, "") : "");
								int key4 = MediaStreamRTPPlay$1.endsWith();
								String label3 = MediaStreamRTPPlay$1.endsWith(33 - -58, key4 * 2 % key4 != 0 ? RTPPlayer$1.split("", 41) : "");
								int key5 = MediaStreamRTPPlay$1.endsWith();
								String msg1 = label1 + context + label2 + fc + label3 + pLen + MediaStreamRTPPlay$1.endsWith(19 - -63, key5 * 2 % key5 != 0 ? MediaStreamRTPPlay$1.endsWith(29, "") : "") + lastTC + "" + (lastTC - packetDebug.rtAudioLastTimecode) + "" + rt + "" + avs;

								if (isDebugLog)
									WMSLoggerFactory.getLogger(null).debug(msg1);
								else
									WMSLoggerFactory.getLogger(null).info(msg1);
								packetDebug.rtAudioLastTimecode = lastTC;
							}
						}

						if (audioPacketizer != null)
							totalLen += audioPacketizer.handleAMFPacket(out, liveStream, audioTrack, packet, lastTC);
						audioPacketCnt++;

						lastSentTC = lastTC;
					}
					else if (packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3)
					{
						// Data packets are written only when a single stream track is in use.
						if (streamPacketizer != null)
							totalLen += audioPacketizer.handleAMFPacket(out, liveStream, streamTrack, packet, lastTC);
						dataPacketCnt++;
					}

					lastReceiveAudio = stream.getParent().isReceiveAudio();
					lastReceiveVideo = stream.getParent().isReceiveVideo();
				}

				// The flags are refreshed after every packet, including skipped ones, so a change
				// is seen once at the next packet.
				lastReceiveAudio = stream.getParent().isReceiveAudio();
				lastReceiveVideo = stream.getParent().isReceiveVideo();

				// Filtered and skipped packets also advance this, so the next live batch does not
				// offer them again.
				packetSeq = packet.getSeq();

				// check play length
				if (playLen > 0 && lastTC >= Math.round(playLen))
				{
					// is the play stop event pending?
					if (stream.getParent().isSendPlayStopLogEvent())
					{
						// The stop event is logged and signalled once; clearing the flag first
						// keeps later calls from repeating it.
						stream.getParent().setSendPlayStopLogEvent(false);
						int key1 = MediaStreamRTPPlay$1.endsWith();
						String category = MediaStreamRTPPlay$1.endsWith(11 * 23, key1 * 3 % key1 == 0 ? "" : RTPPlayer$1.split("", 57));
						int key2 = MediaStreamRTPPlay$1.endsWith();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), category, MediaStreamRTPPlay$1.endsWith(21 * 59, key2 * 3 % key2 != 0 ? RTPPlayer$1.split("", 2) : ""), 200, stream.getParent().getName());
						stream.getParent().notifyActionStop();
					}

					// Reaching the rounded play length, for example a packet at 30010 with playLen
					// 30000, ends the playlist, and later playAll calls return 0.
					playlistEnd = true;
					break;
				}
			}

			// next packet
			idx++;
			endOfBuffer = false;
		}

		if (endOfBuffer)
		{
			synchronized (lock)
			{
				// skip till next key frame
				if (rtpTCFilter == 0 || rtpTCFilter == 1)
					waitForKeyFrame = true;

				// Stays unchanged when no packet was examined, for example when the start index
				// was already past the end.
				if (packetSeq != -1)
					lastSeq = packetSeq;
				// Packetizers may hold partial RTP data, which is written out here once per batch.
				if (streamTrack != null)
				{
					totalLen += videoPacketizer.flushPackets(out, liveStream, streamTrack);
				}
				else
				{
					if (videoPacketizer != null)
						totalLen += videoPacketizer.flushPackets(out, liveStream, videoTrack);
					if (audioPacketizer != null)
						totalLen += audioPacketizer.flushPackets(out, liveStream, audioTrack);
				}

				// Stores where on-demand sending reached so the RTP stream can report or resume
				// from it.
				if (!isLive)
				{
					if (lastSentTC >= 0)
					{
						rtpStream.setVODLastTimeTC(lastSentTC);
					}
				}

				if (isDebugLog)
				{
					// Debug log of bytes written, filter level, time since the previous send and
					// the lag estimate.
					currentTime = System.currentTimeMillis();
					long dt = 0;
					if (lastSendTime != -1)
						dt = currentTime - lastSendTime;

					lastSendTime = currentTime;

					WMSLogger logger = WMSLoggerFactory.getLogger(LivePlayer.class);
					int key1 = MediaStreamRTPPlay$1.endsWith();
					String label1 = MediaStreamRTPPlay$1.endsWith(-52 - -55, key1 * 5 % key1 != 0 ? MediaStreamRTPPlay$1.endsWith(50, "") : "");
					int clientId = stream.getParent().getClientId();
					int key2 = MediaStreamRTPPlay$1.endsWith();
					String label2 = MediaStreamRTPPlay$1.endsWith(-12 - -29, key2 * 2 % key2 != 0 ? MediaStreamRTPPlay$1.endsWith(50, "") : "");
					int key3 = MediaStreamRTPPlay$1.endsWith();
					String label3 = MediaStreamRTPPlay$1.endsWith(44 - 6, key3 * 4 % key3 != 0 ? MediaStreamRTPPlay$1.endsWith(120, "") : "");
					int key4 = MediaStreamRTPPlay$1.endsWith();
					String label4 = MediaStreamRTPPlay$1.endsWith(-46 - 46, key4 * 3 % key4 == 0 ? "" : MediaStreamRTPPlay$1.endsWith(10, ""));
					int key5 = MediaStreamRTPPlay$1.endsWith();
					logger.debug(label1 + clientId + label2 + totalLen + label3 + rtpTCFilter + label4 + dt + MediaStreamRTPPlay$1.endsWith(47 * 59, key5 * 3 % key5 == 0 ? "" : RTPPlayer$1.split("", 84)) + tcOffset);
				}

				// record tracker keys
				if (isInterleaved && pendingTracker != null)
				{
					// Stored after flushing so totalLen covers the whole batch, giving a later
					// call the byte span used to interpolate the client's position.
					pendingTracker.totalLen = totalLen;
					lastSentLiveTracker = pendingTracker;
					rtpWriteListener.getPendingTracker().putInfo(rtpTrackerKey, pendingTracker);
				}
			}
		}

		return totalLen;
	}

	/**
	 * Wraps playAll, returning 0 when it ends in an RTPPlayer$Exception.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj streamId, AMFObj timeStamp, AMFObj controlInfo, long[] byteCounters)
	{
		try
		{
			return playAll(stream, out, streamId, timeStamp, controlInfo, byteCounters);
		}
		catch (RTPPlayer$Exception e)
		{
		}
		return 0;
	}

	/**
	 * For a live session the source is found by the parent's name among its streams, and 0 is
	 * returned if it is not there; on-demand passes null as the source stream.
	 */
	public int play(OutputStream out, AMFObj streamId, AMFObj timeStamp, AMFObj controlInfo, long[] byteCounters)
	{
		int totalLen = 0;

		if (!stream.getParent().isOpen())
			return 0;

		RTPStream rtpStream = stream.getParent().getRTPStream();
		IMediaStream liveStream = null;

		if (rtpStream.isLive())
			liveStream = stream.getParent().getStreams().getStream(stream.getParent().getName());

		if (liveStream == null && rtpStream.isLive())
			return totalLen;

		totalLen += play(liveStream, out, streamId, timeStamp, controlInfo, byteCounters);

		return totalLen;
	}
}
