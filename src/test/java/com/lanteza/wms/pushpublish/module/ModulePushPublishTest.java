package com.lanteza.wms.pushpublish.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.junit.Test;

public class ModulePushPublishTest
{
	@Test
	public void mapFileLinesRoundTrip() throws Exception
	{
		ModulePushPublish module = new ModulePushPublish();
		String text = "# comment\n"
				+ "myStream={\"entryName\":\"toRtmp\", \"profile\":\"rtmp\", \"port\":1935, \"enabled\":false}\n"
				+ "\n"
				+ "other={\"profile\":\"cupertino\"}\n";
		LinkedHashMap<String, HashMap<String, String>> entries = module.parseEntries(text);

		assertEquals(2, entries.size());
		HashMap<String, String> rtmp = entries.get("toRtmp");
		assertEquals("myStream", rtmp.get(ModulePushPublish.ENTRY_KEY_SOURCE_STREAM_NAME));
		assertEquals("1935", rtmp.get("port"));
		assertFalse(ModulePushPublish.isEnabled(rtmp));
		// an entry without a name is named after its stream and line
		assertTrue(entries.containsKey("other_4"));
		assertTrue(ModulePushPublish.isEnabled(entries.get("other_4")));

		LinkedHashMap<String, HashMap<String, String>> again = module.parseEntries(module.formatEntries(entries));
		assertEquals(entries, again);
	}

	@Test(expected = IOException.class)
	public void lineWithoutStreamNameIsRefused() throws Exception
	{
		new ModulePushPublish().parseEntries("={\"profile\":\"rtmp\"}\n");
	}
}
