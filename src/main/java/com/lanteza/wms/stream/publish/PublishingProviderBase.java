package com.lanteza.wms.stream.publish;

/**
 * What the publishing providers share.
 */
public abstract class PublishingProviderBase
{
	// hand the source's onMetaData to the publisher before the first packet
	protected boolean sendOnMetadata = true;

	/**
	 * Read only until the first packet goes out; later changes are ignored.
	 */
	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
