/*
 * Builds the publishing provider for one playlist item. Items with a start of -2 or less get a
 * live provider with the stream's live-start options. Any other item gets a media reader that is
 * set to the stream's VOD speed and seeked to any positive start. Both kinds then take the shared
 * stream settings.
 */
package com.lanteza.wms.stream.publish;

class PublishingProviderFactory
{

	IPublishingProvider getPublishingProvider(Stream s, PlaylistItem pi, Publisher pub, long realTimeStartTime, long audioAutoCorrectThreshold, long videoAutoCorrectThreshold) {	
		
		IPublishingProvider ppBase = null;
		
		// a start of -2 or less selects a live source
		if (pi.getStart() <= -2)
		{
			PublishingProviderLive ppb = new PublishingProviderLive(pub, audioAutoCorrectThreshold, videoAutoCorrectThreshold, pi.getName());
			setLiveDefaults(ppb, s);
			ppBase = ppb;
		}
		else
		{
			PublishingProviderMediaReader ppb = new PublishingProviderMediaReader(pub, audioAutoCorrectThreshold, videoAutoCorrectThreshold, pi.getName());
			ppb.setSpeed(s.getVODSpeed());
			// Starts of -1 and 0 play from the beginning with no seek. A start of 5 with
			// seconds-based times seeks to 5000.
			if (pi.getStart() > 0)
				ppb.seek((long)pi.getStart() * (s.isTimesInMilliseconds() ? 1 : 1000));
			ppBase = ppb;
		}
		
		setCommonDefaults(ppBase, s, realTimeStartTime, pi.getLength());
	
		
		return ppBase;
	}
	
	private void setLiveDefaults(PublishingProviderLive ppb, Stream s)
	{
		ppb.setStartOnPreviousBufferTime(s.getStartLiveOnPreviousBufferTime());
		ppb.setStartOnPreviousKeyFrame(s.isStartLiveOnPreviousKeyFrame());
		ppb.setStopIfStreamMissing(s.isMoveToNextIfLiveStreamMissing());
	}
	
	private void setCommonDefaults(IPublishingProvider ppBase, Stream s, long realTimeStartTime, int length)
	{
		ppBase.setSendOnMetadata(s.isSendOnMetadata());
		ppBase.setRealTimeStartTime(realTimeStartTime);
		// A length of zero or less leaves the duration unset, so playback is not cut short.
		if (length > 0)
			ppBase.setDuration((long)length * (s.isTimesInMilliseconds() ? 1 : 1000));
	}
	
}
