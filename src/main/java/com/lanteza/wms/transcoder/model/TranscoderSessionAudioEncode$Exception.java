/*
 * Empty unchecked exception that declares no members or constructors.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderSessionAudioEncode$Exception
    extends RuntimeException
{


}
