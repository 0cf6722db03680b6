package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HTTPStreamerFileInfoTest
{
	@Test
	public void mediaTypePrefixGivesTheExtension()
	{
		HTTPStreamerFileInfo info = new HTTPStreamerFileInfo("mp4:folder/sample.mov", 100, 2.5);
		assertEquals("folder/sample.mov", info.getFileName());
		assertEquals("mp4", info.getFileExt());
	}
	
	@Test
	public void withoutPrefixTheExtensionOfTheFileNameIsUsed()
	{
		assertEquals("mp3", new HTTPStreamerFileInfo("music/Song.MP3", 1, 1).getFileExt());
		assertEquals("", new HTTPStreamerFileInfo("dir.v2/name", 1, 1).getFileExt());
	}
}
