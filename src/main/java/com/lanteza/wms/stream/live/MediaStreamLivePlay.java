package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * The play class of live streams: a LivePlayer plays the published stream of the same name.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	/**
	 * The player is set here, before any init, so the base init passes init on to it.
	 */
	public MediaStreamLivePlay()
	{
		super.player = new LivePlayer(this);
	}

	// plays the given source stream (a media caster's stream, for one)
	public int play(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] playStats)
	{
		return player.play(stream, outStream, audioObj, videoObj, dataObj, playStats);
	}

	/**
	 * Plays the given stream; returns what the player reports.
	 */
	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}
}
