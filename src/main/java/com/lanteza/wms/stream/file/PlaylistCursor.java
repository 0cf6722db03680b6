/*
 * Gathers the mutable play state of one file player: the current node and fast play settings, the
 * pending seek and its result, and the timecodes last written for each packet type. It also holds
 * start and end timecodes, send counters, sample descriptions, the codec configs last sent and the
 * packet counts. One write control and one results object are reused across write rounds.
 * enterReader and leaveReader bracket a write round, so an interrupt from another thread only
 * takes hold while a round runs; isBreakLoop is what the writing loop polls to stop.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The play position and state of a file player, shared by the playlist player, its seeker and the
 * media reader writing the packets.
 */
public class PlaylistCursor
{
	/**
	 * Created once with the cursor and never replaced, so every caller of getWriteControl shares
	 * the same settings object.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	/**
	 * The same object serves every round, and getWriteResults clears it before handing it out. A
	 * caller must read the previous round's values before asking for the next.
	 */
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	private PlaylistNode node = null;
	/**
	 * Null means no fast play, in which case calcTCAdj returns timecodes unchanged.
	 */
	private FastPlaySettings fastPlaySettings = null;

	/**
	 * Number of write rounds between enterReader and leaveReader. setInterruptPlay only raises
	 * breakLoop while this is above zero.
	 */
	private int readerCount = 0;
	/**
	 * Volatile so that a flag set on another thread is seen by the writing loop without locking.
	 * It is cleared when the last round leaves.
	 */
	private volatile boolean breakLoop = false;
	/**
	 * Makes isBreakLoop true regardless of readerCount, until setSeeking(false) is called.
	 */
	private volatile boolean seeking = false;

	private int seekType = 0;
	/**
	 * Holds each seek type once, in the order it was first added. reset and clearSeekTypes empty
	 * it.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private IMediaReaderStreamPosition seekStartStreamPos = null;

	private boolean firstStream = true;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;

	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;

	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private boolean lastAudioWasZero = false;

	private long startTC = 0;
	private long endTC = -1;
	private long startTCOffset = 0;
	private long forceVideoTC = -1;
	private long realStartTC = 0;
	private long realStartTime = 0;

	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;

	/**
	 * -1 at start and after resetSampleDesc; reset leaves these values alone.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	/**
	 * Null until a config is stored. Arrays.equals treats two nulls as equal, so comparing a null
	 * config before any was stored reports it as already sent.
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;

	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;

	private boolean videoCanPFrame = true;
	private boolean videoCanDFrame = true;

	public PlaylistCursor()
	{
	}

	/**
	 * Resets the play state of the current node. The node, its timecode offset, the last timecodes, the
	 * seek targets and the sample descriptions and codec configs sent stay.
	 */
	public void reset()
	{
		// seekTarget and seekVideoTarget are not touched here, so targets set before a reset carry
		// into the next play.
		seekType = 0;
		seekTypes.clear();
		seekReqLocation = 0;
		seekResLocation = 0;
		seekVideoStreamPos = null;
		seekStartStreamPos = null;

		startPlaying = false;
		fillBuffer = false;
		delayedFillBuffer = false;
		waitForKeyFrame = false;

		sendAbsAudioTC = true;
		sendAbsVideoTC = true;
		sendAbsBroadcastTC = true;

		// endTC and forceVideoTC go back to -1, the values they start with.
		endTC = -1;
		forceVideoTC = -1;
		lastSendBufferTime = 0;
		sendSeqCount = 0;

		// Packet counts restart from zero on each reset.
		resetPacketCounts();
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/**
	 * The results of a new write round: cleared on each call.
	 */
	public PlaylistReaderWriteResults getWriteResults()
	{
		writeResults.reset();
		return writeResults;
	}

	// a play round that writes packets enters and leaves the reader
	public void enterReader()
	{
		// Must be paired with leaveReader even when the round fails. Otherwise readerCount stays
		// raised, and later interrupts keep setting breakLoop after the round has ended.
		readerCount++;
	}

	public void leaveReader()
	{
		readerCount--;
		// Clamped at zero so an extra leaveReader cannot push the count negative, and a pending
		// interrupt is dropped when the last round leaves. Example: two rounds are entered (count
		// 2) and an interrupt sets breakLoop. The first round leaves (count 1) and breakLoop stays
		// true; the second leaves (count 0) and breakLoop is cleared.
		if (readerCount <= 0)
		{
			readerCount = 0;
			breakLoop = false;
		}
	}

	// stops the writing of a play round running in another thread
	public void setInterruptPlay()
	{
		// With no round running the request is ignored, so an interrupt cannot spill into a round
		// that starts later.
		if (readerCount > 0)
			breakLoop = true;
	}

	public boolean isBreakLoop()
	{
		// A seek in progress stops the loop even when no interrupt is pending.
		return breakLoop || seeking;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	/**
	 * Maps a media timecode to the timeline sent to the client: when playing fast, the time since the
	 * fast play start is divided by the multiplier.
	 */
	public long calcTCAdj(long timecode)
	{
		if (fastPlaySettings == null)
			return timecode;

		long fastStartTC = fastPlaySettings.getStartTC();
		// Example: with a fast start of 1000, a multiplier of 4 and a timecode of 9000, the result
		// is 1000 + 8000/4 = 3000. Because of Math.abs, a timecode 400 before the start maps to
		// 100 after it, giving 1100.
		return fastStartTC + Math.round(Math.abs(timecode - fastStartTC) / fastPlaySettings.getMultiplier());
	}

	public long getLastTCAdj()
	{
		// The last written timecode of any type, placed on the fast play timeline.
		return calcTCAdj(lastTC);
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void addSeekType(int seekType)
	{
		if (!seekTypes.contains(seekType))
			seekTypes.add(seekType);
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	// the timecode of the last packet written, whatever its type
	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
		// Each typed setter also moves lastTC, so lastTC follows whichever of audio, video or
		// broadcast was set most recently. setLastVideoFastTC does not move it.
		this.lastTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		this.lastTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
		this.lastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void incLastVideoFastTC(long delta)
	{
		// Adds delta to the running fast video timecode, which nothing here resets, not even
		// reset.
		this.lastVideoFastTC += delta;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	// the timecode the current node starts at on the playlist's timeline
	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	// the sample descriptions are checked again; the codec configs already sent stay
	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	/**
	 * True when the codec config is the one sent last (nothing to send); else it becomes the last one.
	 */
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		// Example: if the last config is {1,2}, a call with {1,2} returns true. A call with {1,3}
		// stores that config and returns false, and a second call with {1,3} then returns true.
		// The array itself is stored, not a copy, so changing it later changes what later calls
		// compare against.
		if (Arrays.equals(lastAudioCodecConfig, codecConfig))
			return true;
		lastAudioCodecConfig = codecConfig;
		return false;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		// Follows the same rule as the audio method, against its own last video config.
		if (Arrays.equals(lastVideoCodecConfig, codecConfig))
			return true;
		lastVideoCodecConfig = codecConfig;
		return false;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void resetPacketCounts()
	{
		// Called by reset. The inc methods only ever raise the counts one at a time.
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}
}
