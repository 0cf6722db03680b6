package com.lanteza.wms.livestreamrecord.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HTTPLiveStreamRecordTest
{
	@Test
	public void namesAreHtmlEncodedForTheStatusPage()
	{
		assertEquals("a&lt;b&amp;c", HTTPLiveStreamRecord.HTMLEncode("a<b&c"));
	}
}
