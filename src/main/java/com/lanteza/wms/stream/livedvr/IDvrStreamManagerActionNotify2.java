/*
 * Extends the DVR stream manager callbacks with an initialization callback that also receives the
 * stream name.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

public interface IDvrStreamManagerActionNotify2 extends IDvrStreamManagerActionNotify
{
	public abstract void onDvrStreamManagerInitStreamName(IDvrStreamManager dvrStreamManager, String streamName);
}
