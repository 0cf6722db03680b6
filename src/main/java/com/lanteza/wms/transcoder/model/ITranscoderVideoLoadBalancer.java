package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.server.IServer;

/**
 * Spreads video transcoding over the available hardware (GPUs, accelerator cards). The class is
 * named by a server property and told about hardware inspection and each transcoder session.
 */
public interface ITranscoderVideoLoadBalancer
{
	public void init(IServer server, TranscoderContextServer transcoderContextServer);

	public void onHardwareInspection(TranscoderContextServer transcoderContextServer);

	/**
	 * Every session callback takes the LiveStreamTranscoder, so one balancer can tell several
	 * sessions apart by that object.
	 */
	public void onTranscoderSessionCreate(LiveStreamTranscoder liveStreamTranscoder);

	public void onTranscoderSessionInit(LiveStreamTranscoder liveStreamTranscoder);

	public void onTranscoderSessionDestroy(LiveStreamTranscoder liveStreamTranscoder);

	public void onTranscoderSessionLoadBalance(LiveStreamTranscoder liveStreamTranscoder);

	/**
	 * Only the VOD start callback receives the native settings; the matching stop callback gets
	 * the transcoder alone.
	 */
	public void onTranscoderSessionVODEncodeStart(LiveStreamTranscoder liveStreamTranscoder, TranscoderNativeVODTranscoderSettings settings);

	public void onTranscoderSessionVODEncodeStop(LiveStreamTranscoder liveStreamTranscoder);
}
