package com.lanteza.wms.stream.publish;

/**
 * A source a publisher plays from: each play call hands the packets that are due by now to the
 * publisher.
 */
public interface IPublishingProvider
{
	// false once the source has ended
	public boolean play(Publisher publisher);

	/**
	 * Releases the source; this is a separate call from Publisher.close, which tears down the
	 * publish stream.
	 */
	public void close();

	public long getDuration();

	public void setDuration(long duration);

	public void setRealTimeStartTime(long realTimeStart);

	public void setSendOnMetadata(boolean sendOnMetadata);
}
