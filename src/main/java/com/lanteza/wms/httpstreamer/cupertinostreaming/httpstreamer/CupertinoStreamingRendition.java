/*
 * Models which tracks of a stream a request wants: audio only, video only, key frames only, or
 * audio with video. The choice is held as one int code, set directly, through the boolean
 * constructor or through the static factories, then read back by the equality predicates or turned
 * into a label by toString.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class CupertinoStreamingRendition
{
	/**
	 * The codes are compared only for equality; 3 for audio-video is the bitwise OR of 1 and 2,
	 * but no method tests single bits.
	 */
	public static final int RENDITION_AUDIOONLY = 1;
	public static final int RENDITION_VIDEOONLY = 2;
	public static final int RENDITION_KEYFRAMEONLY = 4;
	public static final int RENDITION_AUDIOVIDEO = 3;
		
	/**
	 * A no-argument instance stays at audio-video.
	 */
	public int rendition = RENDITION_AUDIOVIDEO;

	public CupertinoStreamingRendition()
	{
		
	}

	public CupertinoStreamingRendition(int rendition)
	{
		this.rendition	= rendition;
	}	
	
	public CupertinoStreamingRendition(boolean audioOnly, boolean videoOnly, boolean keyFrameOnly)
	{
		// Flags are checked in a fixed order and the first true one wins, so (true, true, false)
		// gives audio-only and all false gives audio-video.
		if (audioOnly)
			rendition	= RENDITION_AUDIOONLY;
		else if (videoOnly)
			rendition	= RENDITION_VIDEOONLY;
		else if (keyFrameOnly)
			rendition	= RENDITION_KEYFRAMEONLY;
		else
			rendition	= RENDITION_AUDIOVIDEO;		
	}
	
	public static CupertinoStreamingRendition createAudioVideoRendition() 
	{
		return new CupertinoStreamingRendition(RENDITION_AUDIOVIDEO);
	}

	public static CupertinoStreamingRendition createAudioOnlyRendition() 
	{
		return new CupertinoStreamingRendition(RENDITION_AUDIOONLY);
	}

	public static CupertinoStreamingRendition createVideoOnlyRendition() 
	{
		return new CupertinoStreamingRendition(RENDITION_VIDEOONLY);
	}

	public static CupertinoStreamingRendition createKeyFrameOnlyRendition() 
	{
		return new CupertinoStreamingRendition(RENDITION_KEYFRAMEONLY);
	}

	public int getRendition()
	{
		return rendition;
	}
	
    public boolean isAudioOnly()
    {
    	return (rendition == RENDITION_AUDIOONLY) ? true : false;
    }
    
    public boolean isVideoOnly()
    {
    	return (rendition == RENDITION_VIDEOONLY) ? true : false;
    }
    
    public boolean isKeyFrameOnly()
    {
    	return (rendition == RENDITION_KEYFRAMEONLY) ? true : false;
    }
    
    public boolean isAudioVideo()
    {
    	return (rendition == RENDITION_AUDIOVIDEO) ? true : false;
    }	
	
    @Override
	public String toString()
	{
		// Each of the four codes has its own label; any other value, such as one passed to the int
		// constructor, gets the default label.
		switch (rendition)
		{
			case RENDITION_AUDIOONLY:
				return Base64.indexOf(20 - -2, "");
			case RENDITION_VIDEOONLY:
				return Base64.indexOf(793 / 162, "");
			case RENDITION_AUDIOVIDEO:
				return JSON.concat("", 575 / 174);
			case RENDITION_KEYFRAMEONLY:
				return JSON.concat("", 55 * 15);
			default:
				return JSON.concat("", 3 - 7);
		}
	}
}
