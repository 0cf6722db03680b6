/*
 * Tests MediaListUtils against SMIL files written into a temporary folder. It uses a dynamic proxy
 * of IApplicationInstance that answers getStreamStoragePath with that folder. It checks that
 * switch children become renditions with bitrates, size, clip times, params, language and title.
 * It also checks that a non-smil root or an absent file gives null, that a query string does not
 * stop the existence check, and how clock values convert to milliseconds.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaListUtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// an application instance whose content folder is the temporary folder (no virtual host)
	private IApplicationInstance appInstance()
	{
		final String storagePath = folder.getRoot().getPath();
		// Any method other than getStreamStoragePath answers null.
		return (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IApplicationInstance.class},
			(proxy, method, args) -> method.getName().equals("getStreamStoragePath") ? storagePath : null);
	}

	private void write(String name, String text) throws Exception
	{
		Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void readsSwitchRenditionsParamsAndMeta() throws Exception
	{
		write("sample.smil",
			"<smil title=\"Sample\"><head><meta name=\"captions\" content=\"vtt\"/></head><body><switch>"
			+ "<video src=\"mp4:sample_720.mp4\" system-bitrate=\"2000000\" width=\"1280\" height=\"720\" clipBegin=\"1.5s\" clipEnd=\"00:01:00\">"
			+ "<param name=\"videoBitrate\" value=\"1900000\" valuetype=\"data\"/>"
			+ "<param name=\"audioBitrate\" value=\"100000\" valuetype=\"data\"/>"
			+ "<param name=\"videoCodecId\" value=\"avc1.4d401f\" valuetype=\"data\"/>"
			+ "<param name=\"groupTag\" value=\"hd\" valuetype=\"data\"/></video>"
			+ "<audio src=\"mp4:sample_audio.mp4\" systemLanguage=\"spa\" title=\"Spanish\"><param name=\"audioOnly\" value=\"true\"/></audio>"
			+ "</switch></body></smil>");

		// the name is found with the file extension of the type added
		MediaList mediaList = MediaListUtils.parseMediaList(appInstance(), "sample", "smil", null);
		assertEquals("Sample", mediaList.getTitle());
		assertEquals("vtt", mediaList.getProperties().getPropertyStr("captions"));
		MediaListSegment segment = mediaList.getFirstSegment();
		List<MediaListRendition> renditions = segment.getRenditions();
		assertEquals(2, renditions.size());

		MediaListRendition video = renditions.get(0);
		assertEquals(9, video.getType());
		assertEquals("mp4:sample_720.mp4", video.getName());
		assertEquals(2000000, video.getBitrateTotal());
		// The videoBitrate and audioBitrate params are kept apart from the 2000000 system-bitrate
		// total.
		assertEquals(1900000, video.getBitrateVideo());
		assertEquals(100000, video.getBitrateAudio());
		assertEquals(1280, video.getWidth());
		assertEquals(720, video.getHeight());
		// clipBegin 1.5s gives a start of 1500 ms. The duration comes out as 60000, the clipEnd
		// value itself rather than 60000 minus 1500.
		assertEquals(1500, video.getPlayStart());
		assertEquals(60000, video.getPlayDuration());
		assertEquals("avc1.4d401f", video.getVideoCodecId());
		assertEquals("hd", video.getProperties().getPropertyStr("groupTag"));

		MediaListRendition audio = renditions.get(1);
		assertEquals(8, audio.getType());
		assertEquals("spa", audio.getLanguage());
		assertEquals("Spanish", audio.getTitle());
		// The audioOnly param with value true is what turns the audio-only flag on here.
		assertTrue(audio.isWowzaAudioOnly());
	}

	@Test
	public void missingOrNonSMILFilesGiveNoList() throws Exception
	{
		write("other.smil", "<playlist><video src=\"a.mp4\"/></playlist>");
		// The file exists but its root is playlist, not smil, so no list is built. The fourth
		// argument being non-null does not change the null result for an absent file.
		assertNull(MediaListUtils.parseMediaList(appInstance(), "other.smil", "smil", null));
		assertNull(MediaListUtils.parseMediaList(appInstance(), "absent", "smil", "delegate"));
		// True despite ?token=1, so the query part plays no role in finding other.smil.
		assertTrue(MediaListUtils.doesMediaListExist(appInstance(), "other.smil?token=1", "smil", null));
		assertFalse(MediaListUtils.doesMediaListExist(appInstance(), "absent", "smil", null));
	}

	@Test
	public void clockValues()
	{
		// The npt= prefix is dropped (12.5 s is 12500). ms is taken as given, and 1.5min is 90000.
		// 1:02:03.5 is 3600000 + 120000 + 3500 = 3723500. Text that cannot be read gives -1.
		assertEquals(12500, MediaListUtils.parseClockValue("npt=12.5"));
		assertEquals(250, MediaListUtils.parseClockValue("250ms"));
		assertEquals(90000, MediaListUtils.parseClockValue("1.5min"));
		assertEquals(3723500, MediaListUtils.parseClockValue("1:02:03.5"));
		assertEquals(-1, MediaListUtils.parseClockValue("soon"));
	}
}
