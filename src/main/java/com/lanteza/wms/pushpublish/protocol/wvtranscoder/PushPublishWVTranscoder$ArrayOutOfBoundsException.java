/*
 * A RuntimeException subclass with no fields, constructors or methods.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

public class PushPublishWVTranscoder$ArrayOutOfBoundsException extends RuntimeException
{
}
