package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;

/**
 * Frames collected for one Smooth Streaming fragment before its header is written (times in 100
 * nanosecond units): the fragment id, the audio duration added up while it fills, the media info
 * in force and the PlayReady sample data of its encrypted samples.
 */
public class SmoothStreamingPendingFragment extends HTTPStreamerPendingFragment
{
	public long fragmentId = 0;
	public long durationAccum = 0;
	/**
	 * Either media info may stay null, for example in a fragment that has only audio or only
	 * video.
	 */
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
