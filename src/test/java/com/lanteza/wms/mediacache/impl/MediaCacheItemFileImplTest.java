package com.lanteza.wms.mediacache.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.mediacache.model.MediaCache;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaCacheItemFileImplTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aFileSourceFindsTheFileButTheCacheItemCannotOpenIt() throws Exception
	{
		File file = tmp.newFile("clip.mp4");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// Eight bytes so the file is not empty; the last assert checks it is still on disk.
			out.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
		}

		// the source as MediaCacheConfigSourceItem.configureMediaCacheSource sets it up (the MediaCache.xml names are hidden)
		MediaCacheSourceBasic source = new MediaCacheSourceBasic();
		source.setName("files");
		source.setPrefix("files/");
		source.setSourcePath(tmp.getRoot().getAbsolutePath() + "/");
		source.setBaseClass("com.lanteza.wms.mediacache.impl.MediaCacheItemFileImpl");
		MediaCache mediaCache = new MediaCache();
		mediaCache.addSource("files", source);
		// The check is on identity: the lookup by prefix must return the very object that was
		// added.
		assertTrue(mediaCache.getSourceFromMediaName("files/clip.mp4") == source);

		// the stop: MediaCacheItemFileImpl.init opens the file with an empty access mode, so no item and no reader are made
		assertNull(mediaCache.acquireReader("files/clip.mp4"));
		assertNull(mediaCache.getCacheItem("files/clip.mp4"));

		// The item is built by hand so init can be checked apart from the cache lookup.
		MediaCacheItemFileImpl item = new MediaCacheItemFileImpl();
		item.setMediaCacheSource(source);
		assertFalse(item.init("files/clip.mp4", null));
		assertFalse(item.exists());
		// A failed init leaves the file in place.
		assertTrue(file.exists());
	}
}
