package com.lanteza.wms.transcoder.model;

/**
 * Listener for decoded audio frames of a transcoder audio session (TranscoderSessionAudio.addFrameListener). No code calls it yet.
 */
public interface ITranscoderAudioFrameNotify
{
}
