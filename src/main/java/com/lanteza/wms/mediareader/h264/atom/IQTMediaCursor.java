package com.lanteza.wms.mediareader.h264.atom;

/**
 * A cursor over the samples of one track: position, timing, size and location of the current
 * sample, and conversions between samples, track timecodes and milliseconds.
 */
public interface IQTMediaCursor
{
	public void setCursorType(int cursorType);

	public long getSampleCount();

	public boolean isSampleValid(long sample);

	public boolean moveToSample(long newSample);

	public boolean moveNextSample();

	public boolean movePrevSample();

	public long getSample();

	public long getSampleDesc();

	public long getSize();

	public long getFileLoc();

	public boolean isKeyFrame();

	public int getCTTSMillis();

	public long getTimeMillis();

	public long getTimeSL();

	public long getTimescale();

	public int getKeyFrameCount();

	public long getKeyFrameSample(int index);

	public long findKeySample(long sample, int direction);

	public long getTotalTrackSize();

	public long[] getTotalTrackSizeAndPeakSize(int window);

	public long sampleToTimecode(long sample);

	public long timecodeToSample(long timecode);

	public long timeMillisToTimecode(long timeMillis);

	public long timecodeToTimeMillis(long timecode);

	public long timecodeToTimeSL(long timecode);

	public void close();
}
