/*
 * Gathers one store's chunk spans in insertion order and its gaps in a sorted set, along with a
 * bitrate. getSpansAndGaps merges the two into one list ordered by start time in a requested time
 * scale. The getters return the live collections, so changes made through them show up here.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * The chunk spans (runs of chunks with one time mapping) of one store of a multi-bitrate alignment and
 * the gaps found between them.
 */
public class DvrChunkSpans
{
	public String identifier = null;
	/**
	 * A TreeSet orders gaps by their natural ordering and drops a gap that compares equal to one
	 * already held.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();

	private ArrayList<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	private long bitrate = 0;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public ArrayList<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * @return the spans and the gaps (DvrChunkSpan and DvrSpanGap items) ordered by their start time in the time scale
	 */
	public Collection<Object> getSpansAndGaps(final IDvrConstants.DvrTimeScale timeScale)
	{
		List<Object> items = new ArrayList<Object>();
		for (DvrChunkSpan span : spans)
		{
			// Null spans, which addSpan accepts, are left out of the merged list.
			if (span != null)
				items.add(span);
		}
		items.addAll(gaps);

		// The sort is stable, so when a span and a gap share a start time the span stays first,
		// because spans were added first.
		Collections.sort(items, new Comparator<Object>()
		{
			@Override
			public int compare(Object item1, Object item2)
			{
				return Long.compare(getStartTime(item1, timeScale), getStartTime(item2, timeScale));
			}
		});
		return items;
	}

	private static long getStartTime(Object item, IDvrConstants.DvrTimeScale timeScale)
	{
		if (item instanceof DvrSpanGap)
			return ((DvrSpanGap) item).startTime;

		DvrChunkSpan span = (DvrChunkSpan) item;
		// Gaps always use startTime; spans use packetTimecode or utcTimecode by scale, and any
		// other scale uses dvrTime.
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return span.packetTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return span.utcTimecode;
		return span.dvrTime;
	}
}
