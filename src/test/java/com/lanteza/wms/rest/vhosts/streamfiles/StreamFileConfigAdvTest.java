/*
 * Loads a JSON stream file into StreamFileConfigAdv and builds advanced settings grouped by
 * section, with unknown keys kept as Custom. It then disables one setting and saves back. The test
 * checks that the disabled key leaves the file while the other keys survive.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.wms.rest.AdvancedSetting;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamFileConfigAdvTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void disabledSettingIsRemovedAndCustomOptionKept() throws Exception
	{
		File file = folder.newFile("camera.stream");
		Files.write(file.toPath(), "{\"uri\":\"rtsp://a/live\",\"rtspSessionTimeout\":5000,\"myOption\":\"x\"}".getBytes(StandardCharsets.UTF_8));

		StreamFileConfigAdv config = new StreamFileConfigAdv();
		assertTrue(config.loadObjectFromFile(file.getPath()));
		// Called after loading, so the settings take their values from the file.
		config.initAdvancedSettings();

		AdvancedSetting timeout = config.getAdvSetting("RTSP", "rtspSessionTimeout");
		assertNotNull(timeout);
		assertTrue(timeout.enabled);
		assertEquals("5000", timeout.value);
		assertNotNull(config.getAdvSetting("Custom", "myOption"));
		// A known RTSP setting missing from the file still exists, but disabled.
		assertFalse(config.getAdvSetting("RTSP", "rtspConnectionTimeout").enabled);

		config.disable("RTSP", "rtspSessionTimeout");
		assertTrue(config.saveObjectToFile(file.getPath()).isSuccess());

		// Reading the file back as a generic map checks the raw JSON rather than the config's own
		// parsing.
		Map<?, ?> saved = new ObjectMapper().readValue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Map.class);
		assertEquals("rtsp://a/live", saved.get("uri"));
		assertEquals("x", saved.get("myOption"));
		assertFalse(saved.containsKey("rtspSessionTimeout"));
		// A setting that was never enabled is not written out either.
		assertFalse(saved.containsKey("rtspConnectionTimeout"));
	}
}
