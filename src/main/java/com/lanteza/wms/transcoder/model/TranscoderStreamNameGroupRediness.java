/*
 * Collects which parts of a stream name group's description are still unknown during readiness
 * checks. Checkers only ever set the missing flags, so one object gathers gaps from every member
 * checked with it. isReady needs all four flags clear, while isBitrateReady looks only at bitrate.
 * isLastCheck tells checkers the wait is over, as the member check uses it to drop audio.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamNameGroupRediness
{
	protected boolean bitrateMissing;
	protected boolean videoCodecIdMissing;
	protected boolean audioCodecIdMissing;
	protected boolean sizeMissing;	
	protected boolean isLastCheck;
	
	public TranscoderStreamNameGroupRediness()
	{
		isLastCheck = false;
		bitrateMissing = false;
		videoCodecIdMissing = false;
		audioCodecIdMissing = false;
		sizeMissing = false;
	}

	final boolean isReady()
	{
		return !bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing;
	}
	
	/**
	 * On the last check a group is sent when only this holds, even with codec or size still
	 * missing.
	 */
	final boolean isBitrateReady()
	{
		return !bitrateMissing;
	}

	public boolean isLastCheck()
	{
		return isLastCheck;
	}

	public void setLastCheck(boolean isLastCheck)
	{
		this.isLastCheck = isLastCheck;
	}
	
	/**
	 * Joins helper-built labels with the four flags in field order; the delay thread logs it for
	 * groups still not ready at timeout.
	 */
	@Override
	public String toString()
	{
		int key = LiveStreamTranscoderActionNotifyBase$1.concat();
		String ret = LiveStreamTranscoderActionNotifyBase$1.concat(-12-48, key*5%key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(29, "") : "");
		ret+= this.bitrateMissing;
		key = LiveStreamTranscoderActionNotifyBase$1.concat();
		ret+= LiveStreamTranscoderActionNotifyBase$1.concat(47+1, key*5%key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 101) : "");
		ret+= this.videoCodecIdMissing;
		key = LiveStreamTranscoderActionNotifyBase$1.concat();
		ret+= LiveStreamTranscoderActionNotifyBase$1.concat(105-29, key*2%key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(21, "") : "");
		ret+= this.audioCodecIdMissing;
		key = LiveStreamTranscoderActionNotifyBase$1.concat();
		ret+= LiveStreamTranscoderActionNotifyBase$1.concat(7+20, key*3%key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 104));
		ret+= this.sizeMissing;
		return ret;
	}
}
