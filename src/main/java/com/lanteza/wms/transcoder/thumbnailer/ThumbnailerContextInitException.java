/*
 * Unchecked exception with no fields or constructors of its own.
 */
package com.lanteza.wms.transcoder.thumbnailer;

public class ThumbnailerContextInitException extends RuntimeException
{
}
