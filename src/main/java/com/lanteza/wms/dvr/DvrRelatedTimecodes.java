/*
 * Holds three public long timecodes, each -1 until set directly or by the three-argument
 * constructor, and formats all three in toString.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;

/**
 *  The <code>DvrRelatedTimecodes</code> class maps Audio, Video, and Metadata timestamps
 */
public class DvrRelatedTimecodes {
	public long a = -1;
	public long v = -1;
	public long d = -1;

	public DvrRelatedTimecodes() {
	}

	public DvrRelatedTimecodes(long a, long v, long d) {
		this.a = a;
		this.v = v;
		this.d = d;
	}

	@Override
	public String toString() {
		return String.format(JSON.concat("", -7 - 31), Long.valueOf(a), Long.valueOf(v), Long.valueOf(d));
	}

}
