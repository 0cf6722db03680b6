/*
 * Holds one byte range as a start offset and a length, where a length of -1 means open-ended. It
 * renders the range as an inclusive start-end string and can merge an overlapping or adjacent
 * range into itself.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;

public class HTTPStreamerByteRange
{
	protected long rangeStart = 0;
	protected long rangeLen = -1;

	public HTTPStreamerByteRange()
	{
	}
	
	@Override
	public String toString()
	{
		String rangeStr = JSON.concat("", 99 - 81);

		// The end is inclusive. With start 100 and length 50 this appends "100-149". With length
		// -1 the end is left blank.
		rangeStr += rangeStart + "-" + (rangeLen< 0 ? "" : (rangeStart+rangeLen-1));
		
		return rangeStr;
	}

	public long getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(long rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public long getRangeLen()
	{
		return rangeLen;
	}

	public void setRangeLen(long rangeLen)
	{
		this.rangeLen = rangeLen;
	}
	
	/**
	 * Returns false for the same object. Only this range is changed; other is left as it was.
	 * Ranges that touch also merge: this 0 with length 10 (end 9) and other 10 with length 5 (end
	 * 14) pass 9+1 >= 10, and this becomes 0 with length 15.
	 */
	public boolean testForOverlapAndExtend(HTTPStreamerByteRange other)
	{
		if (this == other)
			return false;
		
		boolean result = false;
		HTTPStreamerByteRange r1 = null;
		HTTPStreamerByteRange r2 = null;
		
		// Ordering by start lets one test, whether the earlier range's end+1 reaches the later
		// start, cover both directions.
		if (this.rangeStart <= other.rangeStart)
		{
			r1 = this;
			r2 = other;
		}
		else
		{
			r1 = other;
			r2 = this;
		}

		long r1End = (r1.rangeLen != -1) ? (r1.rangeStart + r1.rangeLen-1) : Long.MAX_VALUE;
		long r2End = (r2.rangeLen != -1) ? (r2.rangeStart + r2.rangeLen-1) : Long.MAX_VALUE;
		
		if ((r1End+1) >= r2.rangeStart)
		{
			result = true;

			if (r1 != this)
			{
				// When other starts first, the merged range takes other's start.
				this.rangeStart = other.rangeStart;
			}
			
			// ends are inclusive, so the merged range runs to the later of both ends
			long mergedEnd = Math.max(r1End, r2End);
			if (mergedEnd != Long.MAX_VALUE)
				this.rangeLen = mergedEnd-this.rangeStart+1;
			else
				this.rangeLen = -1;
		}

		return result;
	}
}
