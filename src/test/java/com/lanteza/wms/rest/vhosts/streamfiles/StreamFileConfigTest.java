/*
 * Loads, changes and saves stream files through StreamFileConfig in two forms. In the JSON form,
 * changing the uri leaves the other keys in place. A file holding a single plain URI line is saved
 * back as plain text.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamFileConfigTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Reads the whole file as UTF-8, the charset the tests write it in.
	 */
	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void updatingTheUriKeepsTheOtherOptionsOfAJsonStreamFile() throws Exception
	{
		File file = folder.newFile("camera.stream");
		// rtspSessionTimeout is never touched through the config, yet must survive the save;
		// Jackson reads it back as an Integer, hence the comparison with 5000.
		Files.write(file.toPath(), "{\"uri\":\"rtsp://a/live\",\"sourceControlDriver\":\"axis\",\"rtspSessionTimeout\":5000}".getBytes(StandardCharsets.UTF_8));

		StreamFileConfig config = new StreamFileConfig();
		assertTrue(config.loadObjectFromFile(file.getPath()));
		assertEquals("rtsp://a/live", config.getUri());
		assertEquals("axis", config.getSourceControlDriver());

		config.setUri("rtsp://b/live");
		assertTrue(config.saveObjectToFile(file.getPath()).isSuccess());

		Map<?, ?> saved = new ObjectMapper().readValue(read(file), Map.class);
		assertEquals("rtsp://b/live", saved.get("uri"));
		assertEquals("axis", saved.get("sourceControlDriver"));
		assertEquals(5000, saved.get("rtspSessionTimeout"));
	}

	@Test
	public void aPlainUriStreamFileStaysPlainText() throws Exception
	{
		File file = folder.newFile("udp.stream");
		Files.write(file.toPath(), "udp://0.0.0.0:10000\n".getBytes(StandardCharsets.UTF_8));

		StreamFileConfig config = new StreamFileConfig();
		assertTrue(config.loadObjectFromFile(file.getPath()));
		assertEquals("udp://0.0.0.0:10000", config.getUri());

		assertTrue(config.saveObjectToFile(file.getPath()).isSuccess());
		// The original had a trailing newline and the saved text has none; the exact match shows
		// no newline or JSON wrapping is added.
		assertEquals("udp://0.0.0.0:10000", read(file));
	}
}
