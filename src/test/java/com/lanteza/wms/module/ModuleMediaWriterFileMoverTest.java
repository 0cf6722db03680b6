/*
 * Checks that the file mover moves a finished recording into its output folder and renames it with
 * its override extension. A three-byte file in a temporary content folder is reported as written.
 * The test then polls for the moved file, since it may appear only after onWriteComplete returns.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleMediaWriterFileMoverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void completedRecordingIsMovedUnderTheOverrideExtension() throws Exception
	{
		File storage = tmp.newFolder("content");
		File out = tmp.newFolder("out");
		File recorded = new File(storage, "myStream.mp4");
		Files.write(recorded.toPath(), new byte[] {1, 2, 3});

		IApplicationInstance appInstance = TestStubs.stub(null, IApplicationInstance.class,
				"getVHost", TestStubs.stub(null, IVHost.class), "getApplication", TestStubs.stub(null, IApplication.class),
				"getStreamStorageDir", storage.getPath());
		IMediaStream stream = TestStubs.stub(null, IMediaStream.class, "getName", "myStream", "getStreams", new MediaStreamMap(appInstance));

		ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
		mover.outputPath = out.getPath() + File.separator;
		mover.extensionOverride = "m4v";
		mover.onWriteComplete(stream, recorded);

		File moved = new File(out, "myStream.m4v");
		// This loop polls up to 500 × 10 ms, about 5 seconds.
		for (int i = 0; i < 500 && !moved.exists(); i++)
			Thread.sleep(10);
		assertTrue(moved.exists());
		// No myStream.mp4 may be left in the output folder, which shows the old extension was
		// replaced rather than kept alongside the new one.
		assertFalse(new File(out, "myStream.mp4").exists());
	}
}
