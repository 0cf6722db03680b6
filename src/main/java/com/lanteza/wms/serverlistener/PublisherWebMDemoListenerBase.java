/*
 * A parser listener base that ignores most WebM events and records one audio and one video track
 * description for subclasses to read. onTrack copies the common fields into the track matching the
 * type (2 audio, 1 video) and resolves codec ids. onTrackVideo and onTrackAudio fill in media
 * details. With several tracks of one type, later ones overwrite earlier ones.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.mediareader.webm.IWebMReaderParserNotify;

import java.util.Date;

public class PublisherWebMDemoListenerBase implements IWebMReaderParserNotify
{
    /**
     * Created eagerly, so subclasses always get non-null track objects even if the file has no
     * such track.
     */
    PublisherWebMDemoTrackAudio audioTrack = new PublisherWebMDemoTrackAudio();
    PublisherWebMDemoTrackVideo videoTrack = new PublisherWebMDemoTrackVideo();
	
	@Override
	public void onHeader(long doctypeVersion, long doctypeReadVersion, long maxIDLength, long maxSizeLength, long EBMLVersion, String EBMLDocType) {}

	@Override
	public void onInfo(byte[] trackSlice, long timecodeScale, String title, String muxingApp, Date duration) {}

	@Override
	public void onTracksStart() {}

	@Override
	public void onTrack(long trackNumber, long trackType, byte[] trackUID,long trackDefaultDuration, String trackCodecId, String trackName, byte[] privateData)
	{
		PublisherWebMDemoTrackBase track = null;
		if (trackType == 2)
		{
			track = audioTrack;
			audioTrack.codecId = WebMUtils.codecIdStrToCodecId(trackCodecId,-1);
		}
		else if (trackType == 1)
		{
			track = videoTrack;
			videoTrack.codecId = WebMUtils.codecIdStrToCodecId(trackCodecId,-1);
			videoTrack.codecVersion = WebMUtils.codecIdStrToVideoCodecVersion(trackCodecId, 0);
		}
		
		// Default duration is nanoseconds per frame; e.g. 33333333 gives 1e12/33333333 = 30000 by
		// integer division, then 30.0 fps. onTrackVideo assigns frameRate unconditionally, so
		// whichever call comes last wins.
		if (trackType==1 && videoTrack.frameRate <= 0 && trackDefaultDuration > 0)
			videoTrack.frameRate = (1000000000000L / trackDefaultDuration)/1000.0;
		
		if (track != null)
		{
			track.trackNumber = trackNumber;
			track.trackType = trackType;
			track.trackUID = trackUID;
			track.trackDefaultDuration = trackDefaultDuration;
			track.trackCodecId = trackCodecId;
			track.trackName = trackName;
			track.privateData = privateData;
		}
	}

	@Override
	public void onTrackVideo(long pixelWidth, long pixelHeight, long displayWidth, long displayHeight, long[] colourSpace, double frameRate, boolean interlaced)
	{
		videoTrack.pixelWidth=pixelWidth;
		videoTrack.pixelHeight=pixelHeight;
		// A zero or absent display size falls back to the pixel size, so display dimensions are
		// always filled.
		if (displayWidth>0)
			videoTrack.displayWidth=displayWidth;
		else
			videoTrack.displayWidth=pixelWidth;

		if (displayHeight>0)
			videoTrack.displayHeight=displayHeight;
		else
			videoTrack.displayHeight=pixelHeight;
		videoTrack.colourSpace = colourSpace;
		videoTrack.frameRate = frameRate;
		videoTrack.interlaced = interlaced;
	}

	@Override
	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
		audioTrack.samplingFrequency=samplingFrequency;
		audioTrack.outputSamplingFrequency=outputSamplingFrequency;
		audioTrack.channels=channels;
		audioTrack.bitDepth=bitDepth;
	}

	@Override
	public void onTracksEnd() {}

	@Override
	public void onClusterStart() {}

	@Override
	public void onClusterTimecode(long time) {}

	@Override
	public void onClusterSample(int trackType, long timecode, long filePosition,int size,boolean keyframe,int duration) {}

	@Override
	public void onClusterEnd() {}

}
