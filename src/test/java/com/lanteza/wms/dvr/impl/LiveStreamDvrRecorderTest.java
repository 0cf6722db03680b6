package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveStreamDvrRecorderTest
{
	/**
	 * Holds the names of the methods called on stubs made with this list.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Test
	public void theFactoryMakesNoRecorderWithoutALicensedServer() throws Exception
	{
		IApplicationInstance appInstance = TestStubs.stub(calls, IApplicationInstance.class);
		IMediaStream stream = TestStubs.stub(calls, IMediaStream.class, "getStreams", new MediaStreamMap(appInstance), "getName", "myStream");

		// as the DvrRecorders file would list it (its names are hidden)
		DvrRecorderItem item = new DvrRecorderItem("dvr", "com.lanteza.wms.dvr.impl.LiveStreamDvrRecorder");

		// the stop: the recorder's constructor checks the server licence, so the DVR store is never reached
		assertNull(LiveStreamDvrRecorderFactory.createInstance(stream, item));
		// The factory returns null without notifying the application instance of a created
		// recorder.
		assertFalse(calls.contains("notifyLiveStreamDvrRecorderCreate"));

		// the check fails, and the message of its LicensingException is made from a hidden (empty) number
		try
		{
			// Constructing the recorder directly shows the exception that the factory turns into
			// null.
			new LiveStreamDvrRecorder();
			fail();
		}
		catch (NumberFormatException e)
		{
			assertEquals("Zero length BigInteger", e.getMessage());
		}
	}
}
