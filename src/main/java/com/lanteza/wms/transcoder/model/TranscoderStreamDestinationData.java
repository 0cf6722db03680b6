/*
 * Data output part. It only records its owner, keeps the inherited codec -1, pass-through, and
 * prints a fixed label.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	public String toString()
	{
		int check = TranscoderEncodeFrameHolder$1.valueOf();
		return TranscoderEncodeFrameHolder$1.valueOf(check * 5 % check != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(118, "") : "", -15);
	}
}
