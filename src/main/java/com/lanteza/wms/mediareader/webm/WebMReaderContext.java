/*
 * Holds the state that one WebM parse shares across its read helpers: an 8-byte scratch buffer,
 * the current cluster timecode, the audio and video track ids and a stop flag. It also relays each
 * parse event to an optional listener. Every notify method passes its arguments to the listener's
 * matching callback unchanged and does nothing while no listener is set.
 */
package com.lanteza.wms.mediareader.webm;

import java.util.Date;

public class WebMReaderContext
{
	/**
	 * Scratch space for fixed-width reads of up to 8 bytes, such as the 4- or 8-byte floats and
	 * unsigned integers in WebMReaderUtils. Each read overwrites it, so copy out any bytes you
	 * need before the next read.
	 */
	public byte buffer[] = new byte[8];

	/**
	 * While this is null, every notify call is silently dropped.
	 */
	protected IWebMReaderParserNotify parserListener = null;
	protected long clusterTimecode = 0;
	/**
	 * Both track ids start at -1 until a setter assigns one.
	 */
	protected int audioTrackId = -1;
	protected int videoTrackId = -1;
	/**
	 * Starts false; it is changed only through setStopParsing and read through isStopParsing.
	 */
	protected boolean stopParsing = false;

	public boolean debugLog = false;
	
	public IWebMReaderParserNotify getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(IWebMReaderParserNotify listener)
	{
		this.parserListener = listener;
	}

	/**
	 * The arguments go to onHeader in the same order they are received here.
	 */
	public void notifyHeader(
			long ebmlVersion,
			long ebmlReadVersion,
			long ebmlMaxIDLength,
			long ebmlMaxSizeLength,
			long docTypeVersion,
			String docType)
	{
		if (parserListener != null)
		{
			parserListener.onHeader(ebmlVersion, ebmlReadVersion, ebmlMaxIDLength, ebmlMaxSizeLength, docTypeVersion, docType);
		}
	}

	public void notifyInfo(
			byte[] segmentUID,
			long timecodeScale, 
			String muxingApp, 
			String writingApp, 
			Date dateUTC)
	{
		if (parserListener != null)
		{
			parserListener.onInfo(segmentUID, timecodeScale, muxingApp, writingApp, dateUTC);
		}
	}

	public void notifyTracksStart()
	{
		if (parserListener != null)
		{
			parserListener.onTracksStart();
		}
	}
	
	public void notifyTracksEnd()
	{
		if (parserListener != null)
		{
			parserListener.onTracksEnd();
		}
	}

	public void notifyTrack(
			long trackNumber, 
			long trackUID, 
			byte[] codecPrivate, 
			long codecType, 
			String codec, 
			String name, 
			byte[] unknown)
	{
		if (parserListener != null)
		{
			parserListener.onTrack(trackNumber, trackUID, codecPrivate, codecType, codec, name, unknown);
		}
	}
	
	public void notifyTrackVideo(
			long width,
			long height, 
			long displayWidth,
			long displayHeight, 
			long[] crop, 
			double frameRate, 
			boolean frameInterlaced)
	{
		if (parserListener != null)
		{
			parserListener.onTrackVideo(width, height, displayWidth, displayHeight, crop, frameRate, frameInterlaced);
		}
	}
	
	public void notifyTrackAudio(
			double samplingFreq,
			double outputSamplingFreq, 
			long channels, 
			long bitDepth)
	{
		if (parserListener != null)
		{
			parserListener.onTrackAudio(samplingFreq, outputSamplingFreq, channels, bitDepth);
		}
	}
	
	public void notifyClusterStart()
	{
		if (parserListener != null)
		{
			parserListener.onClusterStart();
		}
	}
	
	public void notifyClusterEnd()
	{
		if (parserListener != null)
		{
			parserListener.onClusterEnd();
		}
	}
	
	public void notifyClusterTimecode(long timecode)
	{
		if (parserListener != null)
		{
			parserListener.onClusterTimecode(timecode);
		}
	}
	
	/**
	 * The arguments go straight to onClusterSample; this method does not add the stored
	 * clusterTimecode to timecode.
	 */
	public void notifyClusterSample(
			int track, 
			long timecode, 
			long position, 
			int datalen, 
			boolean isKeyframe,
			int flags)
	{
		if (parserListener != null)
		{
			parserListener.onClusterSample(track, timecode, position, datalen, isKeyframe,flags);
		}
	}

	/**
	 * Returns the field itself rather than a copy, so writes by the caller change the shared
	 * scratch buffer.
	 */
	public byte[] getBuffer()
	{
		return buffer;
	}

	public long getClusterTimecode()
	{
		return clusterTimecode;
	}

	public void setClusterTimecode(long clusterTimecode)
	{
		this.clusterTimecode = clusterTimecode;
	}

	public int getAudioTrackId()
	{
		return audioTrackId;
	}

	public void setAudioTrackId(int audioTrackId)
	{
		this.audioTrackId = audioTrackId;
	}

	public int getVideoTrackId()
	{
		return videoTrackId;
	}

	public void setVideoTrackId(int videoTrackId)
	{
		this.videoTrackId = videoTrackId;
	}
	
	public boolean isStopParsing()
	{
		return stopParsing;
	}
	
	public void setStopParsing(boolean stopParsing)
	{
		this.stopParsing = stopParsing;
	}
}
