package com.lanteza.wms.dvr;

/**
 * Maps source packet timecodes to DVR (recording) time: a packet time maps to the mapped DVR time plus
 * its distance from the mapped packet time. Until a mapping is set (after construction or a reset), the
 * first packet time asked for is mapped to the next DVR time.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	/**
	 * -1 is what getPacketTime returns while no mapping is set.
	 */
	private long packetTime = -1;
	/**
	 * Whether a mapping exists is decided by this flag, not by packetTime being -1, so a mapping
	 * to packet time -1 still counts as set.
	 */
	private boolean mapped = false;

	public DvrTimeMapper(long nextDvrTime)
	{
		// A new mapper starts unmapped, with nextDvrTime waiting for the first packet time.
		resetNextDvrTime(nextDvrTime);
	}

	/**
	 * Map the packet time to the DVR time.
	 */
	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.mapped = true;
	}

	/**
	 * Drop the mapping: the next packet time asked for starts at the given DVR time.
	 */
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
		this.mapped = false;
	}

	/**
	 * @return DVR time of the packet time (negative if the packet time lies too far before the mapping)
	 */
	public synchronized long getDvrTime(long packetTime)
	{
		// The first call after construction or a reset fixes the mapping. Example:
		// resetNextDvrTime(5000), then getDvrTime(120000) gives 5000 and getDvrTime(121500) gives
		// 6500.
		if (!mapped)
			setMapping(this.dvrTime, packetTime);

		// Nothing clamps the result. Mapped at 5000 for packet 120000, packet 110000 gives -5000.
		return this.dvrTime + (packetTime - this.packetTime);
	}

	/**
	 * @return mapped DVR time
	 */
	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	/**
	 * @return mapped packet time, -1 if there is no mapping
	 */
	public synchronized long getPacketTime()
	{
		return packetTime;
	}
}
