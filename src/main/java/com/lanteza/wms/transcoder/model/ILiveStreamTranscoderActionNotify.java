/*
 * Every method here is abstract and each one is handed the LiveStreamTranscoder that fires it, so
 * an implementing class must supply all of them. A single listener can serve several transcoders
 * and tell them apart by that first argument.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;

/**
 * Listener for the steps of a live stream transcoder: start up and shut down, template loading,
 * source bitrates, creation, set up and codec info of the encode sessions, decoded source codec
 * info and stream name groups (LiveStreamTranscoder.addActionListener).
 */
public interface ILiveStreamTranscoderActionNotify
{
	/**
	 * Only this callback gets the stream name, transcoder name, application instance and
	 * transcoder item, so a listener that needs them later has to keep them from here.
	 */
	public void onInitStart(LiveStreamTranscoder liveStreamTranscoder, String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);

	public void onInitStop(LiveStreamTranscoder liveStreamTranscoder);

	public void onShutdownStart(LiveStreamTranscoder liveStreamTranscoder);

	public void onShutdownStop(LiveStreamTranscoder liveStreamTranscoder);

	public void onResetStream(LiveStreamTranscoder liveStreamTranscoder);

	public void onInitBeforeLoadTemplate(LiveStreamTranscoder liveStreamTranscoder);

	public void onInitAfterLoadTemplate(LiveStreamTranscoder liveStreamTranscoder);

	/**
	 * The bitrate arrives as a plain long, in the same shape as the audio bitrate callback.
	 */
	public void onCalculateSourceVideoBitrate(LiveStreamTranscoder liveStreamTranscoder, long bitrate);

	public void onCalculateSourceAudioBitrate(LiveStreamTranscoder liveStreamTranscoder, long bitrate);

	/**
	 * Session destinations get only this create callback, with no init, setup or codec info step.
	 */
	public void onSessionDestinationCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDestination sessionDestination);

	public void onSessionVideoEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);

	public void onSessionAudioEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	/**
	 * Data encode sessions get create and init callbacks, but unlike video and audio they get no
	 * setup or codec info callback.
	 */
	public void onSessionDataEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDataEncode sessionDataEncode);

	public void onSessionVideoEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);

	public void onSessionAudioEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	public void onSessionDataEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDataEncode sessionDataEncode);

	public void onSessionVideoEncodeSetup(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);

	public void onSessionAudioEncodeSetup(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	/**
	 * Encode codec info arrives together with the session it belongs to, while the decode codec
	 * info callbacks carry only the transcoder and the codec info.
	 */
	public void onSessionVideoEncodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode, MediaCodecInfoVideo codecInfoVideo);

	public void onSessionAudioEncodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode, MediaCodecInfoAudio codecInfoAudio);

	public void onSessionVideoDecodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, MediaCodecInfoVideo codecInfoVideo);

	public void onSessionAudioDecodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, MediaCodecInfoAudio codecInfoAudio);

	/**
	 * Register and unregister take the same TranscoderStreamNameGroup type, so a listener that
	 * tracks groups can add one on register and drop it on unregister.
	 */
	public void onRegisterStreamNameGroup(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamNameGroup streamNameGroup);

	public void onUnregisterStreamNameGroup(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamNameGroup streamNameGroup);
}
