/*
 * An unchecked exception type with no members beyond RuntimeException's.
 */
package com.lanteza.wms.pushpublish.protocol.srt;

public class PushPublishSRT$IOException extends RuntimeException
{
}
