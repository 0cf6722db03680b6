/*
 * Holds, per track, a media cursor and an at-end flag; the cursor is null when the track is absent
 * or could not be built. currentType and currentTime are derived from these by selectCurrent,
 * which runs after every move, seek, flag change and restore. Accessors such as getSize or
 * getFileLoc forward to the cursor that currentType names, and fall back to 0, -1 or false when
 * none is selected. The per-track video, audio and data methods forward to that track's cursor
 * with the same fallbacks. close releases all cursors and leaves no current sample.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the samples of an MP4 file's video, audio and data track in presentation order. Each
 * track has its own media cursor; the current sample is the earliest one of the tracks that have
 * not run past their end (on equal times data first, then video, then audio). Sample types are the
 * FLV ones: 8 audio, 9 video, 18 data.
 */
public class H264Cursor
{
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;

	protected QTAtomtrak videoTrackAtom = null;
	protected QTAtomtrak audioTrackAtom = null;
	protected QTAtomtrak dataTrackAtom = null;

	protected IQTMediaCursor vCursor = null;
	protected IQTMediaCursor aCursor = null;
	protected IQTMediaCursor dCursor = null;

	/**
	 * Set when a move or seek on that track fails, or when the track has no samples; a flagged
	 * track is never selected until its flag is cleared.
	 */
	protected boolean vAtEnd = false;
	protected boolean aAtEnd = false;
	protected boolean dAtEnd = false;

	/**
	 * Handed to each track cursor at creation only, so changing it afterwards does not affect
	 * cursors already made.
	 */
	protected int cursorType = QTMediaCursor.TYPE_FULL;
	/**
	 * -1 means nothing is selected: every track is absent or at end, or close has run.
	 */
	protected int currentType = -1;
	// time of the current sample in 100 ns units
	private long currentTime = 0;

	public H264Cursor(QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom, QTAtomtrak dataTrackAtom)
	{
		this(videoTrackAtom, audioTrackAtom, dataTrackAtom, QTMediaCursor.TYPE_FULL);
	}

	public H264Cursor(QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom, QTAtomtrak dataTrackAtom, int cursorType)
	{
		this.videoTrackAtom = videoTrackAtom;
		this.audioTrackAtom = audioTrackAtom;
		this.dataTrackAtom = dataTrackAtom;
		this.cursorType = cursorType;

		// Each init builds one cursor and reselects. selectCurrent always checks data, video,
		// audio in that order, so the order of these calls does not change the final selection.
		initDataCursor();
		initVideoCursor();
		initAudioCursor();
	}

	private final IQTMediaCursor createCursor(QTAtomtrak trak)
	{
		// No track gives no cursor, and callers treat null as an absent track.
		if (trak == null)
			return null;

		IQTMediaCursor mediaCursor = null;
		try
		{
			mediaCursor = new QTMediaCursor(trak);
			mediaCursor.setCursorType(cursorType);
			// Starts on the first sample. A failure here or in construction is logged and gives
			// null, so a broken track behaves as absent and the other tracks still work.
			mediaCursor.moveToSample(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(H264Cursor.class).error("H264Cursor.createCursor: " + e.toString());
			mediaCursor = null;
		}
		return mediaCursor;
	}

	protected void initDataCursor()
	{
		dCursor = createCursor(dataTrackAtom);
		// A track with zero samples starts at end, so containsData reports it present but it is
		// never selected.
		dAtEnd = dCursor != null && dCursor.getSampleCount() <= 0;
		selectCurrent(false);
	}

	protected void initVideoCursor()
	{
		vCursor = createCursor(videoTrackAtom);
		vAtEnd = vCursor != null && vCursor.getSampleCount() <= 0;
		selectCurrent(false);
	}

	protected void initAudioCursor()
	{
		aCursor = createCursor(audioTrackAtom);
		aAtEnd = aCursor != null && aCursor.getSampleCount() <= 0;
		selectCurrent(false);
	}

	private final boolean isActive(IQTMediaCursor mediaCursor, boolean atEnd)
	{
		return mediaCursor != null && !atEnd;
	}

	/**
	 * Picks the track whose sample comes next: the earliest one going forward, the latest one going
	 * backward.
	 */
	protected void selectCurrent(boolean backward)
	{
		// The reset makes the first active track checked always win. If no track is active,
		// currentType stays -1 and currentTime stays 0.
		currentType = -1;
		currentTime = 0;
		selectIfNext(dCursor, dAtEnd, TYPE_DATA, backward);
		selectIfNext(vCursor, vAtEnd, TYPE_VIDEO, backward);
		selectIfNext(aCursor, aAtEnd, TYPE_AUDIO, backward);
	}

	private final void selectIfNext(IQTMediaCursor mediaCursor, boolean atEnd, int type, boolean backward)
	{
		if (!isActive(mediaCursor, atEnd))
			return;

		long time = mediaCursor.getTimeSL();
		// The strict comparison keeps the track checked first on equal times. Going forward with
		// data at 500, video at 400 and audio at 400: data is taken first, video replaces it (400
		// < 500), and audio does not (400 is not < 400), so video wins. Going backward the latest
		// time wins with the same tie rule.
		if (currentType == -1 || (backward ? time > currentTime : time < currentTime))
		{
			currentType = type;
			currentTime = time;
		}
	}

	private final IQTMediaCursor getCurrentCursor()
	{
		switch (currentType)
		{
			case TYPE_VIDEO:
				return vCursor;
			case TYPE_AUDIO:
				return aCursor;
			case TYPE_DATA:
				return dCursor;
		}
		// Any other type, including -1, has no cursor.
		return null;
	}

	public int getCurrentType()
	{
		return currentType;
	}

	public boolean isAtEnd()
	{
		// Also true when no track exists at all.
		return !isActive(vCursor, vAtEnd) && !isActive(aCursor, aAtEnd) && !isActive(dCursor, dAtEnd);
	}

	public boolean isAtDataEnd()
	{
		// A missing data track counts as being at its end.
		return !isActive(dCursor, dAtEnd);
	}

	public boolean moveNextSample()
	{
		IQTMediaCursor mediaCursor = getCurrentCursor();
		// With nothing selected, no cursor moves and the state is unchanged.
		if (mediaCursor == null)
			return false;

		// Only the selected track steps; the others stay put, and the reselection compares this
		// track's new time against theirs.
		boolean moved = mediaCursor.moveNextSample();
		if (!moved)
			setAtEnd(currentType);
		selectCurrent(false);
		return moved;
	}

	public boolean movePrevSample()
	{
		IQTMediaCursor mediaCursor = getCurrentCursor();
		if (mediaCursor == null)
			return false;

		boolean moved = mediaCursor.movePrevSample();
		if (!moved)
			setAtEnd(currentType);
		// A failed backward step also sets the at-end flag, so one flag marks running off either
		// end. The reselection then picks the latest time.
		selectCurrent(true);
		return moved;
	}

	/**
	 * -1 never reaches here, because both movers return early when no cursor is selected.
	 */
	private final void setAtEnd(int type)
	{
		switch (type)
		{
			case TYPE_VIDEO:
				vAtEnd = true;
				break;
			case TYPE_AUDIO:
				aAtEnd = true;
				break;
			case TYPE_DATA:
				dAtEnd = true;
				break;
		}
	}

	public long getTimeMillis()
	{
		IQTMediaCursor mediaCursor = getCurrentCursor();
		// Gives 0 with nothing selected, which callers can only tell apart from a sample at time 0
		// through getCurrentType.
		return mediaCursor == null ? 0 : mediaCursor.getTimeMillis();
	}

	public long getSample()
	{
		IQTMediaCursor mediaCursor = getCurrentCursor();
		// -1 marks that no sample is selected.
		return mediaCursor == null ? -1 : mediaCursor.getSample();
	}

	public long getSampleDesc()
	{
		IQTMediaCursor mediaCursor = getCurrentCursor();
		return mediaCursor == null ? 0 : mediaCursor.getSampleDesc();
	}

	public long getSize()
	{
		IQTMediaCursor mediaCursor = getCurrentCursor();
		return mediaCursor == null ? 0 : mediaCursor.getSize();
	}

	public long getFileLoc()
	{
		IQTMediaCursor mediaCursor = getCurrentCursor();
		return mediaCursor == null ? 0 : mediaCursor.getFileLoc();
	}

	public boolean isKeyFrame()
	{
		IQTMediaCursor mediaCursor = getCurrentCursor();
		return mediaCursor != null && mediaCursor.isKeyFrame();
	}

	public int getCTTSMillis()
	{
		IQTMediaCursor mediaCursor = getCurrentCursor();
		return mediaCursor == null ? 0 : mediaCursor.getCTTSMillis();
	}

	public H264CursorPosition getCurrentPosition()
	{
		// Saves each present track's sample and all three flags. Absent tracks keep -1, which
		// setCurrentPosition skips.
		H264CursorPosition position = new H264CursorPosition();
		if (vCursor != null)
			position.videoSample = vCursor.getSample();
		if (aCursor != null)
			position.audioSample = aCursor.getSample();
		if (dCursor != null)
			position.dataSample = dCursor.getSample();
		position.videoAtEnd = vAtEnd;
		position.audioAtEnd = aAtEnd;
		position.dataAtEnd = dAtEnd;
		return position;
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		if (position == null)
			return;

		// Negative samples are skipped, so a track absent when the position was saved is left
		// alone. moveToSample's result is ignored here because the at-end flags are taken from the
		// saved position.
		if (vCursor != null && position.videoSample >= 0)
			vCursor.moveToSample(position.videoSample);
		if (aCursor != null && position.audioSample >= 0)
			aCursor.moveToSample(position.audioSample);
		if (dCursor != null && position.dataSample >= 0)
			dCursor.moveToSample(position.dataSample);
		vAtEnd = position.videoAtEnd;
		aAtEnd = position.audioAtEnd;
		dAtEnd = position.dataAtEnd;
		// The selection is not part of a position, so it is rebuilt from the restored samples and
		// flags.
		selectCurrent(false);
	}

	public boolean containsVideo()
	{
		return vCursor != null;
	}

	public boolean containsAudio()
	{
		return aCursor != null;
	}

	public boolean containsData()
	{
		return dCursor != null;
	}

	// a track past its end reports its sample count, which no cursor can move to
	private final long getTrackSample(IQTMediaCursor mediaCursor, boolean atEnd)
	{
		if (mediaCursor == null)
			return -1;
		// Example: a 300 sample track at end reports 300, whatever sample its cursor stands on.
		return atEnd ? mediaCursor.getSampleCount() : mediaCursor.getSample();
	}

	public long getVideoSample()
	{
		return getTrackSample(vCursor, vAtEnd);
	}

	public long getAudioSample()
	{
		return getTrackSample(aCursor, aAtEnd);
	}

	public long getDataSample()
	{
		return getTrackSample(dCursor, dAtEnd);
	}

	public void setVideoSample(long sample)
	{
		// A failed seek leaves the track at end and a successful one clears its flag. With no
		// cursor, only the reselection happens.
		if (vCursor != null)
			vAtEnd = !vCursor.moveToSample(sample);
		selectCurrent(false);
	}

	public void setAudioSample(long sample)
	{
		if (aCursor != null)
			aAtEnd = !aCursor.moveToSample(sample);
		selectCurrent(false);
	}

	public void setDataSample(long sample)
	{
		if (dCursor != null)
			dAtEnd = !dCursor.moveToSample(sample);
		selectCurrent(false);
	}

	public void setDataAtEnd()
	{
		// Only the flag changes and the cursor keeps its sample, so resetDataAtEnd makes that same
		// sample eligible again.
		dAtEnd = true;
		selectCurrent(false);
	}

	public void resetVideoAtEnd()
	{
		// Clears the flag without moving the cursor, so the track resumes from whatever sample its
		// cursor holds.
		vAtEnd = false;
		selectCurrent(false);
	}

	public void resetAudioAtEnd()
	{
		aAtEnd = false;
		selectCurrent(false);
	}

	public void resetDataAtEnd()
	{
		dAtEnd = false;
		selectCurrent(false);
	}

	public long getVideoSampleCount()
	{
		// An absent track gives 0, the same as a track with no samples.
		return vCursor == null ? 0 : vCursor.getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return aCursor == null ? 0 : aCursor.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return dCursor == null ? 0 : dCursor.getSampleCount();
	}

	public boolean getAudioSampleValid(long sample)
	{
		// False for an absent track.
		return aCursor != null && aCursor.isSampleValid(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor != null && dCursor.isSampleValid(sample);
	}

	public long getAudioTimescale()
	{
		return aCursor == null ? 0 : aCursor.getTimescale();
	}

	public int getVideoKeyFrameCount()
	{
		return vCursor == null ? 0 : vCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		// -1 when there is no video track.
		return vCursor == null ? -1 : vCursor.getKeyFrameSample(index);
	}

	public long videoFindKeySample(long sample, int direction)
	{
		return vCursor == null ? -1 : vCursor.findKeySample(sample, direction);
	}

	public long videoGetTotalTrackSize()
	{
		return vCursor == null ? 0 : vCursor.getTotalTrackSize();
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor == null ? 0 : aCursor.getTotalTrackSize();
	}

	/**
	 * Of the video track: [0] its total size, [1] the largest size of window consecutive samples.
	 */
	public long[] getTotalTrackSizeAndPeakSize(int window)
	{
		// Null with no video track, so callers must check before indexing.
		return vCursor == null ? null : vCursor.getTotalTrackSizeAndPeakSize(window);
	}

	/**
	 * When the track is absent, timecode-to-sample conversions give -1 and the other conversions
	 * give 0.
	 */
	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return vCursor == null ? 0 : vCursor.timeMillisToTimecode(timeMillis);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToSample(timecode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return vCursor == null ? 0 : vCursor.sampleToTimecode(sample);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeMillis(timecode);
	}

	public long videoTimecodeToTimeSL(long timecode)
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeSL(timecode);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return aCursor == null ? 0 : aCursor.timeMillisToTimecode(timeMillis);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToSample(timecode);
	}

	public long audioSampleToTimecode(long sample)
	{
		return aCursor == null ? 0 : aCursor.sampleToTimecode(sample);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeSL(timecode);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return dCursor == null ? 0 : dCursor.timeMillisToTimecode(timeMillis);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return dCursor == null ? -1 : dCursor.timecodeToSample(timecode);
	}

	public long dataSampleToTimecode(long sample)
	{
		return dCursor == null ? 0 : dCursor.sampleToTimecode(sample);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dCursor == null ? 0 : dCursor.timecodeToTimeMillis(timecode);
	}

	public void close()
	{
		// Closes each present cursor and nulls all three. Afterwards the contains methods return
		// false, isAtEnd is true, accessors give their fallbacks and moves return false. The
		// at-end flags are left as they were.
		if (vCursor != null)
			vCursor.close();
		if (aCursor != null)
			aCursor.close();
		if (dCursor != null)
			dCursor.close();
		vCursor = null;
		aCursor = null;
		dCursor = null;
		currentType = -1;
	}
}
