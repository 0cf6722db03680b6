package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TranscoderVideoDecoderNotifierTest
{
	static class Listener implements ITranscoderVideoDecoderNotify
	{
		List<String> calls = new ArrayList<String>();
		TranscoderSessionVideo session = null;
		boolean fail = false;

		public void onBeforeDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber)
		{
			session = sessionVideo;
			calls.add("beforeDecode" + frameNumber);
			if (fail)
				throw new IllegalStateException("listener failure");
		}

		public void onAfterDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber)
		{
			calls.add("afterDecode" + frameNumber);
		}

		public void onBeforeScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber)
		{
			calls.add("beforeScale" + frameNumber);
		}

		public void onAfterScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber)
		{
			calls.add("afterScale" + frameNumber);
		}
	}

	@Test
	public void aFailingListenerDoesNotStopTheOthersAndRemovedOnesAreNotCalled()
	{
		TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo(null);
		Listener failing = new Listener();
		failing.fail = true;
		Listener second = new Listener();
		Listener removed = new Listener();
		sessionVideo.addFrameListener(failing);
		sessionVideo.addFrameListener(second);
		sessionVideo.addFrameListener(removed);
		sessionVideo.removeFrameListener(removed);

		sessionVideo.notifyOnBeforeDecodeFrame(null, 7);
		sessionVideo.notifyOnAfterScaleFrame(null, 7);

		assertEquals("[beforeDecode7, afterScale7]", second.calls.toString());
		assertEquals(2, failing.calls.size());
		assertEquals(0, removed.calls.size());
		assertSame(sessionVideo, second.session);
	}
}
