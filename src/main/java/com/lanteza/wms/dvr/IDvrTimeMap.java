package com.lanteza.wms.dvr;

/**
 * The time map channel of a DVR manifest: maps between DVR, packet and UTC time.
 */
public interface IDvrTimeMap extends IDvrChannelManifest
{
	/**
	 * DvrTimeScaleUtils clamps a negative start result to 0 and drops a negative end result.
	 */
	public long toDvr(long inputTimecode, IDvrConstants.DvrTimeScale inTimescale);

	public boolean containsTime(long inputTimecode, IDvrConstants.DvrTimeScale inTimescale);
}
