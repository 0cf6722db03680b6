package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

/**
 * Collects the timed text of a live stream from its packets.
 */
public interface ILiveTimedTextProvider
{
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx);

	public boolean supportsInterface(Class<?> interfaceClass);

	public List<String> getExpectedLanguages();

	public void setExpectedLanguages(List<String> expectedLanguages);

	/**
	 * Audio and video packets arrive here and data packets in onIngestDataPacket; a provider may
	 * ignore either.
	 */
	public void onIngestAVPacket(AMFPacket packet);

	public void onIngestDataPacket(AMFPacket packet);

	/**
	 * Removes all captions that end before the given timecode.
	 */
	public void purgeCaptions(long clearToTimecode);
}
