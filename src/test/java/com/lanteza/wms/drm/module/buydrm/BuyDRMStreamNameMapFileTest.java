package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class BuyDRMStreamNameMapFileTest
{
	@Test
	public void theMapFileMatchesNoStreamBecauseEveryLineReadsAsAComment() throws Exception
	{
		File file = File.createTempFile("buydrmstreammap", ".txt");
		file.deleteOnExit();
		// One plain line and one wildcard line, both in name=key form.
		Files.write(file.toPath(), "myStream=myKey\nlive*=liveKey\n".getBytes(StandardCharsets.UTF_8));

		// as ModuleDRMBuyDRM.onAppStart sets it up: the name delimiter, then the shared map file of the path
		BuyDRMStreamNameMapFiles.setNameDelimeter("=");
		BuyDRMStreamNameMapFile mapFile = BuyDRMStreamNameMapFiles.getInstance().getMapFile(file);
		// The same path gives back the same shared instance.
		assertSame(mapFile, BuyDRMStreamNameMapFiles.getInstance().getMapFile(file));

		// the stop: the comment prefix in BuyDRMStreamNameMapFile.load is hidden (empty), every line starts
		// with it and is skipped, so neither the plain nor the wildcard line maps a stream to its key
		assertNull(mapFile.findMap("myStream"));
		// live1 would fit the wildcard live*.
		assertNull(mapFile.findMap("live1"));
	}
}
