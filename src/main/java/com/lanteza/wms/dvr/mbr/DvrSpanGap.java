/*
 * Marks a gap between two times on one time scale. Gaps are ordered only by start time, so a
 * TreeSet holding gaps keeps a single gap for each start time.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrConstants;

/**
 * Helper class to identify gaps in the recording.
 */
public class DvrSpanGap implements Comparable<DvrSpanGap>
{
    /**
     * This default applies only until the constructor, which always assigns the given scale.
     */
    public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
    public long startTime = 0;
    public long endTime = 0;

    public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
    {
        this.timeScale = timeScale;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public int compareTo(DvrSpanGap other)
    {
        return Long.compare(this.startTime, other.startTime);
    }

    @Override
    public String toString()
    {
        return String.format(Base64.indexOf(356 / 65, ""), this.startTime, this.endTime, timeScale);
    }
}
