/*
 * Callbacks told when a DVR stream manager is created, initialized and destroyed, each receiving
 * that manager.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

public interface IDvrStreamManagerActionNotify
{
	public abstract void onDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager);

	public abstract void onDvrStreamManagerInit(IDvrStreamManager dvrStreamManager);

	public abstract void onDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager);
}
