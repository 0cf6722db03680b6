/*
 * Checks how SmoothStreamingURL splits a request path, with or without scheme and host, into
 * application, instance, stream and query.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmoothStreamingURLTest
{
	@Test
	public void manifestPathGivesAppInstanceStreamAndQuery()
	{
		SmoothStreamingURL url = new SmoothStreamingURL("/vod/inst1/mp4:sample.mp4/Manifest?token=1", true);
		assertEquals("vod", url.getAppName());
		assertEquals("inst1", url.getAppInstanceName());
		assertEquals("mp4:sample.mp4", url.getStreamName());
		assertEquals("token=1", url.getQueryStr());
	}

	@Test
	public void fragmentPartsAreNotPartOfTheStreamName()
	{
		// The QualityLevels and Fragments parts end the stream name at cam, and no instance
		// segment is left, so the instance is empty.
		SmoothStreamingURL url = new SmoothStreamingURL("http://host:1935/live/cam/QualityLevels(350000)/Fragments(video=1000)", true);
		assertEquals("live", url.getAppName());
		assertEquals("", url.getAppInstanceName());
		assertEquals("cam", url.getStreamName());
	}

	@Test
	public void pathWithoutRequestPartsKeepsItsLastElement()
	{
		// With the flag false and no request parts, both segments after the instance make up the
		// stream name.
		SmoothStreamingURL url = new SmoothStreamingURL("/live/inst/folder/cam", false);
		assertEquals("folder/cam", url.getStreamName());
	}
}
