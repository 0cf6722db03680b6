/*
 * Declares an unchecked exception type that adds no fields, constructors or behaviour of its own
 * to RuntimeException.
 */
package com.lanteza.wms.transcoder.model;

public  class TranscoderStreamNameGroupRediness$Exception
extends RuntimeException
{

}
