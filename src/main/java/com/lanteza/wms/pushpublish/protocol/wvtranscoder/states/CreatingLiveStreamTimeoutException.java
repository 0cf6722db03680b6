package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

/**
 * Thrown when polling has timed out for the STARTING state of a live stream.
 * 
 * @see PushPublishWVTranscoderHandler#getPollingRetryTime()
 * @see PushPublishWVTranscoderHandler#getPollingTimeoutLapse()
 */
public class CreatingLiveStreamTimeoutException extends Exception
{

	public CreatingLiveStreamTimeoutException(String string)
	{
		super(string);
	}

}
