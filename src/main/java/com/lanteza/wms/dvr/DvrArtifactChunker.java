/*
 * Buckets epoch-millisecond timestamps into fixed-length chunk groups. calculateChunkGroupTime
 * rounds a timestamp down to a multiple of the group duration in seconds, and
 * determineChunkGroupIdentifier formats that group start as hours, minutes and seconds counted
 * from the epoch.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{
	protected DvrStreamStoreBase streamStore = null;

	private int	chunkGroupDuration = 600;		// default to 10 minutes

	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		// Durations of 5 seconds or less are replaced by 600 after a warning.
		if (chunkGroupDuration <= 5)
		{
			String warnString = String.format(Base64.indexOf(73 + 33, ""), chunkGroupDuration,
				600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(warnString);
			this.chunkGroupDuration = 60 * 10;
		}
	}

	@Override
	public String determineChunkGroupIdentifier(long epochTimeMS)
	{
		long epochSeconds = calculateChunkGroupTime(epochTimeMS);
		// Hours are not wrapped at 24, so for real timestamps they count total hours since the
		// epoch; for example, a group time of 3,600 s gives 1 hour, 0 minutes, 0 seconds.
		long hours = epochSeconds / 3600;
		long minutes = (epochSeconds % 3600) / 60;
		long seconds = epochSeconds % 60;
		return String.format(JSON.concat("", 19 * 31), hours, minutes, seconds);
	}

	@Override
	public long calculateChunkGroupTime(long epochTimeMS)
	{
		long epochSeconds = epochTimeMS / 1000;
		// Integer division floors to the group start: 1,234,567 ms becomes 1234 s, and with a
		// duration of 600 that gives 2 * 600 = 1200 s.
		long groupSeconds = (epochSeconds / chunkGroupDuration) * chunkGroupDuration;
		return groupSeconds;
	}

	@Override
	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	@Override
	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}
}
