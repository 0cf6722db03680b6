/*
 * Empty unchecked exception that TranscoderSessionAudio.updateAudioFrame catches and turns into
 * false.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderSessionAudio$IOException
    extends RuntimeException
{


}
