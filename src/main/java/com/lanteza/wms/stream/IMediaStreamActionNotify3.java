/*
 * Extends IMediaStreamActionNotify2 with callbacks that carry a stream's video and audio codec
 * information.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IMediaStreamActionNotify3 extends IMediaStreamActionNotify2
{
	public abstract void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo);

	public abstract void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio);
}
