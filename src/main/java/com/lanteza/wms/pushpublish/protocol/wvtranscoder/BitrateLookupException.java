/*
 * Unchecked exception with no members; the name-group bitrate lookup catches it, returning 0.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

public class BitrateLookupException extends RuntimeException
{

}
