/*
 * Presents a timed-text language rendition as a QuickTime-style media cursor in which sample n is
 * caption n. Sample counts, timecodes and sizes all come from the rendition. With the fixed
 * timescale of 1000, timecodes are handled as milliseconds. The current position lives in the
 * inner Cursor, and every successful move refreshes its derived fields through updateCursor.
 * Key-frame, file-location, bitrate and composition-offset queries return constants (0, -1 or
 * null).
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

public class QTDataCursorCaptionProvider implements IQTMediaCursor
{
	private ITimedTextProviderAMF provider = null;
	private String language = "";
	private TimedTextLanguageRenditionAMF rendition = null;

	/**
	 * Only sample is set by the move methods; updateCursor recomputes the other fields from it.
	 */
	class Cursor
	{
		public long sample = 0;
		public long timecode = 0;
		public long fileLoc = 0;
		public boolean isKeyFrame = false;
		public int ctts;
		public long sampleSize;
		public long sampleDesc = 0;

		@Override
		public String toString()
		{
			return Base64.indexOf(85-33, "W`ddwk ;o'") + sample + JSON.concat("%rd2", 292/49) + timecode + JSON.concat("4sz-", 98+82) + fileLoc + Base64.indexOf(39*51, "e-\"1s") + isKeyFrame;
		}
	}

	/**
	 * At 1000 a timecode maps one-to-one to milliseconds. For example, timecode 2500 gives
	 * getTimeMillis 2500, get90HzTime 225000 and getSeekPoint 2.5.
	 */
	private long timescale = 1000;
	/**
	 * Holds the rendition's caption count, and stays 0 when the provider or the rendition is
	 * missing. With 0, every move method returns false.
	 */
	private long sampleCount = 0;
	Cursor cursor = new Cursor();

	/**
	 * loadRendition must run first so that moveToSample(0) is checked against the real caption
	 * count. With no captions the cursor keeps its default fields.
	 */
	public QTDataCursorCaptionProvider(String languageName, ITimedTextProviderAMF provider)
	{
		this.provider = provider;
		this.language = languageName;
		loadRendition();
		moveToSample(0);
	}
	
	private final void loadRendition()
	{
		if (provider != null)
		{
			rendition = provider.getLanguageRenditionAMF(language);
			if (rendition != null)
				sampleCount = rendition.getNumberCaptions();
		}
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long[] getTotalTrackSizeAndPeakSize(int peakSizeIterval)
	{
		return null;
	}

	/**
	 * Adds up each caption's size as reported by the rendition, and returns 0 when no rendition
	 * was found.
	 */
	public long getTotalTrackSize()
	{
		long trackSize = 0L;
		// sum up each sample
		if (rendition != null)
		{
			int numSamples = rendition.getNumberCaptions();
			for (int sampleIndex=0; sampleIndex<numSamples; sampleIndex++)
			{
				long sampleSize = rendition.sampleToSize(sampleIndex);
				trackSize += sampleSize;
			}
		}
		return trackSize;
	}
	
	public int getCTTS()
	{
		return cursor.ctts;
	}

	/**
	 * Each endpoint is rounded to milliseconds before subtracting, so the result is the gap
	 * between the two rounded times.
	 */
	public int getCTTSMillis()
	{
		long t1 = Math.round(cursor.timecode * 1000d / timescale);
		long t2 = Math.round((cursor.timecode + cursor.ctts) * 1000d / timescale);
		return (int) (t2 - t1);
	}

	public long getTimeMillis()
	{
		return Math.round(cursor.timecode * 1000d / timescale);
	}

	/**
	 * Converts to units of 10,000,000 per second using integer division, which truncates. Timecode
	 * 1500 gives 15,000,000.
	 */
	public long getTimeSL()
	{
		return (cursor.timecode * 10000000L) / timescale;
	}

	/**
	 * For example, timecode 1500 at a newTimescale of 90000 gives round(1500 * 90000 / 1000.0) =
	 * 135000.
	 */
	public long getTimeScaled(int newTimescale)
	{
		return Math.round(cursor.timecode * newTimescale / (double)timescale);
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		return Math.round((double) timeMillis * timescale / 1000d);
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round(timecode * 1000d / timescale);
	}

	public long timecodeToTimeSL(long timecode)
	{
		return (timecode * 10000000L) / timescale;
	}

	public long timecodeToTimeSL()
	{
		return getTimeScaled(10000000);
	}

	public int getKeyFrameCount()
	{
		return 0;
	}

	public long getKeyFrameSample(int index)
	{
		return -1;
	}

	public long findKeySample(long time, int type)
	{
		return time;
	}

	public int sampleToCTTS(long currentSample)
	{
		return 0;
	}

	@Override
	public long sampleToTimecode(long currentSample)
	{
		long timecode = 0;
		// A negative sample or a missing rendition yields timecode 0 without asking the rendition.
		if (currentSample >=0 && rendition != null)
			timecode = rendition.sampleToTimecode(currentSample);
		return timecode;
	}

	public long sampleToSize(int currentSample)
	{
		long sampleSize = 0;
		if (currentSample >=0 && rendition != null)
			sampleSize = rendition.sampleToSize(currentSample);
		return sampleSize;
	}

	public long timecodeToSample(long timecode)
	{
		long sample = 0;
		// A timecode of 0 or less maps straight to sample 0.
		if (timecode > 0 && rendition != null)
			sample = rendition.timecodeToSample(timecode);
		return sample;
	}
	
	public long getAudioTime()
	{
		// Scales to 32,000 units per second with integer division, so timecode 1000 gives 32000.
		return (cursor.timecode * 8000L * 4L) / timescale;
	}

	public long get90HzTime()
	{
		return Math.round(cursor.timecode * 90000d / timescale);
	}

	public double getSeekPoint()
	{
		return cursor.timecode / (double)timescale;
	}

	public long getFileLoc()
	{
		return -1;
	}

	public long getSample()
	{
		return cursor.sample;
	}

	public long getSampleDesc()
	{
		// updateCursor stores -1 here, so once the cursor has moved this returns 0.
		return cursor.sampleDesc >= 1 ? cursor.sampleDesc - 1 : 0;
	}

	public boolean isKeyFrame()
	{
		return cursor.isKeyFrame;
	}

	public long getSize()
	{
		return cursor.sampleSize;
	}

	/**
	 * Every caller passes this.cursor, so the parameter and the target are the same object. The
	 * sample is cast to int for the size lookup.
	 */
	private final void updateCursor(Cursor cursor)
	{
		this.cursor.timecode = sampleToTimecode(cursor.sample);
		this.cursor.fileLoc = 0;
		this.cursor.sampleSize = sampleToSize((int) cursor.sample);
		this.cursor.sampleDesc = -1;
		this.cursor.isKeyFrame = false;
		this.cursor.ctts = 0;
	}

	@Override
	public void setCursorType(int cursorType)
	{
	}

	public boolean isSampleValid(long sample)
	{
		return sample >= 0 && sample <  sampleCount;
	}

	public boolean moveToSample(long newSample)
	{
		boolean retv = true;

		// An out-of-range target leaves the current position untouched and returns false.
		if (newSample >= 0 && newSample < sampleCount)
		{
			cursor.sample = newSample;
			updateCursor(cursor);
		}
		else
		{
			retv = false;
		}

		return retv;
	}

	public boolean movePrevSample()
	{
		boolean retv = true;
		if (cursor.sample <= 0)
		{
			retv = false;
		}
		else
		{
			cursor.sample--;
			updateCursor(cursor);
		}

		return retv;
	}

	public boolean moveNextSample()
	{
		boolean retv = true;

		// With sampleCount 0 the bound is -1, so sample 0 already counts as the end and this
		// returns false.
		if (cursor.sample >= sampleCount - 1)
		{
			retv = false;
		}
		else
		{
			cursor.sample++;
			updateCursor(cursor);
		}

		return retv;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long[] getKeyFrameTimecodes()
	{

		return null;
	}

	public long[] getKeyFrameTimesMillis()
	{

		return null;
	}

	/**
	 * Resetting sampleCount makes every later move and isSampleValid call fail.
	 */
	public void close()
	{
		timescale = 0;
		sampleCount = 0;
	}

	public int getTrackBiterate(long startSample)
	{
		return 0;
	}


}
