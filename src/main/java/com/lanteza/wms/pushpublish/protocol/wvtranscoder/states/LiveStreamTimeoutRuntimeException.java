/*
 * Unchecked exception with no members, unlike the checked CreatingLiveStreamTimeoutException used
 * by polling.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

public class LiveStreamTimeoutRuntimeException extends RuntimeException
{

}
