/*
 * Mutable per-PID state the transport stream writer reads and sets, where -1 marks an unset value.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public class CupertinoTransportStreamPIDContext
{
	public boolean signalDiscontinuity = false;
	public boolean sendZeroLengthPES = false;
	public boolean isMediaData = true;
	public long pts = -1;
	public long dts = -1;
	public long pcr = -1;
	public int pid = -1;
	public long continuityCounter = -1;
	public byte streamId = -1;
	public boolean signalSyncFrame = false;
	public int scramblingCtrl = 0;
	/**
	 * Marks the next packet as discontinuous and restarts the counter.
	 */
	public void resetContinuity()
	{
		continuityCounter = -1;
		signalDiscontinuity = true;
	}
}
