package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Notified of the life cycle of the stream stores of a DVR stream manager.
 */
public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore streamStore);

	public void dvrStreamStoreInit(IDvrStreamStore streamStore);

	public void dvrStreamStoreDestroy(IDvrStreamStore streamStore);

	public void dvrStreamStorageLoaded(IDvrStreamManager streamManager, IDvrStreamStore streamStore);

	/**
	 * shouldDeleteImmediately is passed through from notifyDvrStreamStorageDeleted.
	 */
	public void dvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean shouldDeleteImmediately);
}
