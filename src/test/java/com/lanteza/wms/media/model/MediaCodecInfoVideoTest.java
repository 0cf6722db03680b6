/*
 * Checks that a video codec info is not equal to a newly made audio codec info.
 */
package com.lanteza.wms.media.model;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MediaCodecInfoVideoTest
{
	@Test
	public void isNotEqualToAnotherKindOfObject()
	{
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();

		assertFalse(video.equals(new MediaCodecInfoAudio()));
	}
}
