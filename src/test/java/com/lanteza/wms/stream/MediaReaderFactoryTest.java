/*
 * Checks that MediaReaderFactory builds the configured H.264 reader for an MP4 file, but that
 * opening a small MP4 fails. The file holds an ftyp box and an empty moov box. The reader is
 * created, initialised and opened against stub application and stream objects that log every call.
 * Reading the first atom header directly then shows that QTUtils.readAtomHeader throws
 * UnsupportedEncodingException.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.wms.TestStubs;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.util.QTUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaReaderFactoryTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Filled by the TestStubs proxies, so the test can check which notifications were sent.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Test
	public void theFactoryMakesTheH264ReaderButItStopsAtTheFirstAtomName() throws Exception
	{
		// as MediaReaderUtils.loadConfigFile would list it (the MediaReaders file names are hidden)
		MediaReaderList list = new MediaReaderList();
		// The list maps the "mp4" extension to the H.264 reader class, which the factory loads by
		// name.
		MediaReaderItem item = new MediaReaderItem("mp4", "com.lanteza.wms.mediareader.h264.MediaReaderH264");
		item.setFileExtension("mp4");
		list.getMediaReaderDefs().put("mp4", item);

		// ftyp box and an empty moov box
		File file = tmp.newFile("clip.mp4");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// An ISO media box is a 4-byte big-endian size, a 4-byte type, then the body. Here
			// that is 16 bytes: "ftyp", brand "isom", minor version 0x200.
			out.write(new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
			// A box of size 8 has only its header, so moov is empty.
			out.write(new byte[] {0, 0, 0, 8, 'm', 'o', 'o', 'v'});
		}

		IApplicationInstance appInstance = TestStubs.stub(calls, IApplicationInstance.class, "getStreamFileForRead", file);
		IMediaStream stream = TestStubs.stub(calls, IMediaStream.class, "getStreamFileForRead", file);

		// The uppercase extension still finds the "mp4" entry, and creation sends the create
		// notification.
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, list, "MP4");
		assertTrue(reader instanceof MediaReaderH264);
		assertTrue(calls.contains("notifyMediaReaderCreate"));

		reader.init(appInstance, stream, null, file.getParent(), "clip");
		reader.open(file.getParent(), "clip");
		// The open fails, so the reader stays closed and no open notification is sent.
		assertFalse(reader.isOpen());
		assertFalse(calls.contains("notifyMediaReaderOpen"));

		// the spot: QTUtils.readAtomHeader makes the atom name with a hidden (empty) charset name
		IRandomAccessReader ras = RandomAccessReaderFactory.createInstance(appInstance, null, file.getParent(), "clip", "mp4", stream);
		ras.open();
		try
		{
			// The first atom is the ftyp box, so the exception comes from the very first header
			// read.
			QTUtils.readAtomHeader(ras);
			fail();
		}
		catch (UnsupportedEncodingException e)
		{
			assertEquals("", e.getMessage());
		}
		finally
		{
			ras.close();
		}
	}
}
