package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Lets an application leave chunks of a recorded DVR stream out of the store (the class named by
 * the store's chunk interceptor property).
 */
public interface IDvrChunkInterceptorDelegate
{
	/**
	 * Gets the stream store whose chunks shouldStoreChunk is then asked about.
	 */
	public void init(IDvrStreamStore streamStore);

	// false leaves the chunk out
	public boolean shouldStoreChunk(int videoDurationMS, DvrPacketHolder videoHolder, int audioDurationMS, DvrPacketHolder audioHolder, int dataDurationMS, DvrPacketHolder dataHolder);
}
