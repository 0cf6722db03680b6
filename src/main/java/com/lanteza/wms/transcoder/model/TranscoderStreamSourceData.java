/*
 * Data source settings: init only stores the references through the base class.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
	@Override
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream inputTranscodingStream)
	{
		super.init(liveStreamTranscoder, inputTranscodingStream);
	}
}
