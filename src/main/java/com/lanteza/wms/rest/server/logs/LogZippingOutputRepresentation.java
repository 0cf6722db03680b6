/*
 * Streams one log file to an HTTP client as a zip archive with a single entry, an octet-stream
 * media type and a download disposition that names the archive. The constructor resolves the file
 * and throws FileNotFoundException at once when it is missing, so callers can answer with a
 * not-found status before any bytes are written. write later copies the file into the zip entry.
 * LogOutputStream sits between the zip stream and the caller's stream, so closing the archive
 * flushes the response stream but never closes it.
 */
package com.lanteza.wms.rest.server.logs;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.slf4j.LoggerFactory;

public class LogZippingOutputRepresentation extends OutputRepresentation {

	private File logFile = null;
	private String zipFileName = null;
	private long totalBytes = 0;

	public LogZippingOutputRepresentation(String logFilePath) throws FileNotFoundException {
		super(MediaType.APPLICATION_OCTET_STREAM);
		// Every match of a regex pattern is removed from the path before the File is built, so the
		// existence check, the entry name and the archive name all use the stripped path.
		logFile = new File(logFilePath.replaceAll(Severity.concat(-22 - 52, ""), ""));
		if (!logFile.exists())
			throw new FileNotFoundException(Utils.startsWith("", 38 - -45) + logFile.getAbsolutePath()
					+ Utils.startsWith("", -19 - -2));
		// The archive is named after the log file with a fixed suffix added, and that name is also
		// put in the Content-Disposition filename.
		zipFileName = logFile.getName() + Utils.startsWith("", 71 - 2);
		Disposition disposition = new Disposition(Utils.startsWith("", 63 * 15));
		disposition.setFilename(getZipFileName());
		setDisposition(disposition);
	}

	private class LogOutputStream extends OutputStream implements Closeable, Flushable {
		private OutputStream target = null;

		public LogOutputStream(OutputStream target) {
			this.target = target;
		}

		/**
		 * Closing a ZipOutputStream writes the zip trailer and then closes the stream it wraps.
		 * This override only flushes, so the archive is finished while the caller's stream stays
		 * open.
		 */
		@Override
		public void close() throws IOException {
			target.flush();
		}

		@Override
		public void flush() throws IOException {
			target.flush();
		}

		@Override
		public void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			target.write(b, off, len);
		}

		@Override
		public void write(int b1) throws IOException {
			target.write(b1);
		}

	}

	@Override
	public void write(OutputStream os) throws IOException {
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new LogOutputStream(os));
			ZipEntry entry = new ZipEntry(logFile.getName());
			zos.putNextEntry(entry);
			// The file is copied in chunks of 65535 bytes. read returns -1 at end of file, which
			// ends the loop.
			byte[] buffer = new byte[65535];
			FileInputStream fis = new FileInputStream(logFile);
			for (int size = fis.read(buffer); size > 0; size = fis.read(buffer)) {
				zos.write(buffer, 0, size);
			}

			fis.close();
			zos.closeEntry();
		} catch (Exception e) {
			// Errors are logged and not rethrown. The finally block still flushes and closes the
			// zip stream, so whatever was written is ended cleanly.
			LoggerFactory.getLogger(LogZippingOutputRepresentation.class).error(Severity.concat(876 / 225, ""), e);
		} finally {
			if (zos != null) {
				try {
					zos.flush();
				} catch (Exception e) {
				}
				try {
					zos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public String getZipFileName() {
		return zipFileName;
	}
}
