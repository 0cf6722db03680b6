package com.lanteza.wms.transcoder.model;

/**
 * Listener for audio frames of a transcoder audio encode session (TranscoderSessionAudioEncode.addFrameListener). No code calls it yet.
 */
public interface ITranscoderAudioEncodeFrameNotify
{
}
