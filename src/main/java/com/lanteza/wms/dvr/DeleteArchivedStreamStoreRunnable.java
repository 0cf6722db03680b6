/*
 * Deletes a DVR store's files through the given IDvrFileSystem on whatever thread runs it, then
 * reports the outcome to the stream manager. A thrown exception and a false result both leave
 * deleted false. The manager is notified with the store, file system and result after either
 * outcome.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;

	private IDvrStreamManager streamManager;
	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem)
	{
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}

	@Override
	public void run()
	{
		boolean deleted = false;

		try
		{
			deleted = fileSystem.deleteFileSystem();
		}
		catch (Exception e)
		{
			// After this error is logged, deleted is still false, so the warning below is logged
			// as well.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", -17 - 23), Base64.indexOf(142 / 42, ""), streamManager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);
		}

		if (deleted)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(17 * 19, ""), Base64.indexOf(459 / 104, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.concat("", 561 / 128), Base64.indexOf(55 * 17, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		}

		// Runs after success and failure alike, so the manager always learns the result of the
		// attempt.
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, deleted);
	}
}
