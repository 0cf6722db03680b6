/*
 * An unchecked exception with no members of its own, so callers need not declare it.
 */
package com.lanteza.wms.stream.rtp;

public class RTPPlayer$Exception extends RuntimeException
{
}
