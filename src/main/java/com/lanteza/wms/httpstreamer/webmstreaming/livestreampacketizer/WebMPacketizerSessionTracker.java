/*
 * Holds one viewer's progress through a live WebM stream: the stream id it follows, the last
 * packet sequence sent, whether the header and a startup buffer are still due, whether it is
 * waiting for a key frame, and the timecode base for its clusters. The packetizer reads and
 * updates these fields under the tracker's monitor and appends output to the tracker's fragment
 * list. The tracker also stores a byte range, a byte location, a last write time and
 * transport-stream packetizer settings through plain accessors.
 */
package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerLive;

public class WebMPacketizerSessionTracker
{
	private long streamId = -1;
	/**
	 * Span of packet timecodes to send at once when a viewer starts; compared against timecode
	 * differences in the packetizer.
	 */
	private int startupBuffer = 3500;
	/**
	 * -1 means start from the newest packet; while doFillBuffer is true this value is not
	 * consulted.
	 */
	private long lastSequence = 1;
	private boolean sendStreamStart = true;
	private boolean waitForKeyFrame = true;

	private boolean doFillBuffer = true;

	/**
	 * -1 until the first frame is written; then it holds that frame's timecode.
	 */
	private long timecodeOffset = -1;
	private long byteLocation = 0;

	/**
	 * Accumulates output across calls and is emptied only by reset.
	 */
	private PacketFragmentList fragList = new PacketFragmentList();

	private long[] range = null;

	private long lastWriteTime = -1;

	private CupertinoPacketizerLive tsPacketizer = null;
	private boolean tsSendAudioCodecConfig = true;
	private boolean tsSendVideoCodecConfig = true;
	private long tsLastPAT = -1;

	public long[] getRange()
	{
		return range;
	}

	/**
	 * Returns true when the range is first set or either bound differs; setting (0, 99) twice
	 * returns true and then false.
	 */
	public boolean setRange(long rangeStart, long rangeEnd)
	{
		boolean isChanged = false;
		if (range == null)
		{
			isChanged = true;
			range = new long[2];
			range[0] = rangeStart;
			range[1] = rangeEnd;
		}
		else if (range[0] != rangeStart || range[1] != rangeEnd)
		{
			isChanged = true;
			range[0] = rangeStart;
			range[1] = rangeEnd;
		}
		return isChanged;
	}

	/**
	 * Only the position is reset; the header flag, key-frame wait and timecode base carry over.
	 */
	public void newStream(long newStreamId)
	{
		streamId = newStreamId;
		lastSequence = -1;
	}

	/**
	 * Makes the next read start at the newest packet and wait for a key frame, and discards queued
	 * fragments; the header and buffer flags are left alone.
	 */
	public void reset()
	{
		lastSequence = -1;
		waitForKeyFrame = true;
		fragList.clearFragment();
	}

	public long getStreamId()
	{
		return streamId;
	}

	public void setStreamId(long streamId)
	{
		this.streamId = streamId;
	}

	public int getStartupBuffer()
	{
		return startupBuffer;
	}

	public void setStartupBuffer(int startupBuffer)
	{
		this.startupBuffer = startupBuffer;
	}

	public long getLastSequence()
	{
		return lastSequence;
	}

	public void setLastSequence(long lastSequence)
	{
		this.lastSequence = lastSequence;
	}

	public boolean isSendStreamStart()
	{
		return sendStreamStart;
	}

	public void setSendStreamStart(boolean sendStartBox)
	{
		this.sendStreamStart = sendStartBox;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isDoFillBuffer()
	{
		return doFillBuffer;
	}

	public void setDoFillBuffer(boolean doFillBuffer)
	{
		this.doFillBuffer = doFillBuffer;
	}

	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}

	public void setTimecodeOffset(long timecodeOffset)
	{
		this.timecodeOffset = timecodeOffset;
	}

	public PacketFragmentList getFragList()
	{
		return fragList;
	}

	public long getByteLocation()
	{
		return byteLocation;
	}

	public void setByteLocation(long byteLocation)
	{
		this.byteLocation = byteLocation;
	}

	public long getLastWriteTime()
	{
		return lastWriteTime;
	}

	public void setLastWriteTime(long lastWriteTime)
	{
		this.lastWriteTime = lastWriteTime;
	}

	public CupertinoPacketizerLive getTsPacketizer()
	{
		return tsPacketizer;
	}

	public void setTsPacketizer(CupertinoPacketizerLive tsPacketizer)
	{
		this.tsPacketizer = tsPacketizer;
	}

	public boolean isTsSendAudioCodecConfig()
	{
		return tsSendAudioCodecConfig;
	}

	public void setTsSendAudioCodecConfig(boolean tsSendAudioCodecConfig)
	{
		this.tsSendAudioCodecConfig = tsSendAudioCodecConfig;
	}

	public boolean isTsSendVideoCodecConfig()
	{
		return tsSendVideoCodecConfig;
	}

	public void setTsSendVideoCodecConfig(boolean tsSendVideoCodecConfig)
	{
		this.tsSendVideoCodecConfig = tsSendVideoCodecConfig;
	}

	public long getTsLastPAT()
	{
		return tsLastPAT;
	}

	/**
	 * Adds i and returns the new total; from the initial -1, adding 1000 gives 999.
	 */
	public long incTsLastPAT(int i)
	{
		tsLastPAT += i;
		return tsLastPAT;
	}

	public void setTsLastPAT(long tsLastPAT)
	{
		this.tsLastPAT = tsLastPAT;
	}
}
