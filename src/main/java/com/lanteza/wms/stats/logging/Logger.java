/*
 * Writes leveled log lines to one file under a base directory through a static writer shared by
 * all instances, and echoes each line to standard output. Each level method adds its own prefix
 * and passes the text to writeToFile, which counts the characters written and renames the file
 * aside either right after an error or once the count passes a limit. After a rename the writer is
 * null, so the next write call reopens a fresh file instead of writing its text.
 */
package com.lanteza.wms.stats.logging;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Logger {

	/**
	 * Name template for log files; openLogFile and the size rollover each replace a substring of
	 * it to build the live and rolled names.
	 */
	private static String fileNamePattern = Severity.concat(14 - -28, "");
	private static Logger instance = null;
	private static File logFile = null;
	private static BufferedWriter writer = null;
	/**
	 * True only while an error call runs, so writeToFile archives the file straight after writing
	 * the error line.
	 */
	private static boolean rollOnWrite = false;

	/**
	 * Counts characters from s.length(), not encoded bytes, written since the file was opened or
	 * last rolled.
	 */
	private static long bytesWritten = 0L;
	/**
	 * Next number tried for a rolled file name; it only grows, so each search starts where the
	 * previous one stopped.
	 */
	private static int rollIndex = 1;
	private static String baseDirectory = null;

	public static Logger getInstance() {
		if (instance == null)
			instance = new Logger();
		return instance;
	}

	/**
	 * Opens the file only when no writer exists yet, so later instances share the same static
	 * writer.
	 */
	public Logger() {
		if (writer == null)
			openLogFile();
	}

	public void debug(String s) {
		writeToFile(Utils.startsWith("", -63 - 27) + s + "\n");
	}

	public void info(String s) {
		writeToFile(Severity.concat(94 + 26, "") + s + "\n");
	}

	public void warn(String s) {
		writeToFile(Severity.concat(70 - 34, "") + s + "\n");
	}

	public void error(String s) {
		rollOnWrite = true;
		writeToFile(Utils.startsWith("", 323 / 77) + s + "\n");
		try {
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		rollOnWrite = false;
	}

	public void error(String s, Throwable throwable) {
		rollOnWrite = true;
		writeToFile(Severity.concat(472 / 157, "") + s + "" + throwable + Severity.concat(29 * 49, ""));
		try {
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		rollOnWrite = false;
	}

	private static void openLogFile() {
		if (baseDirectory == null) {
			Bootstrap.getServerHome(1);
		}
		// The live file name is the base directory followed by the template with one substring
		// removed.
		String filename = baseDirectory + fileNamePattern.replace(Severity.concat(79 + 126, ""), "");
		logFile = new File(filename);
		try {
			// FileWriter without an append flag truncates an existing file, so the length read
			// next is that of the emptied file.
			writer = new BufferedWriter(new FileWriter(logFile));
			bytesWritten = logFile.length();
		} catch (IOException e) {
			System.out.println(Severity.concat(73 + 101, "") + e);
		}
	}

	private static void archiveLogFile() {
		try {
			if (writer != null) {
				writer.close();
				writer = null;
			}
			// The archived file keeps the old path with a fixed suffix appended.
			String filename = logFile.getPath() + Utils.startsWith("", 110 + 53);
			File file = new File(filename);
			logFile.renameTo(file);
			logFile = null;
			bytesWritten = 0L;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void writeToFile(String s) {
		if (writer != null) {
			try {
				writer.write(s);
				writer.flush();
				bytesWritten += s.length();
				// Error calls archive at any size; for other calls only the size limit triggers a
				// rollover.
				if (rollOnWrite) {
					archiveLogFile();
				} else if (bytesWritten > 104857600L) {
					// Roll over to the next free numbered file once the log passes 100 MB
					writer.close();
					writer = null;
					int i = rollIndex;
					File file = null;
					// Example: with rollIndex 1 and names for 1 and 2 already on disk, the loop
					// tries 1, 2 and 3, renames to 3 and leaves rollIndex at 4.
					do {
						String filename = baseDirectory + fileNamePattern.replace(Severity.concat(116 + 72, ""), "" + rollIndex++);
						file = new File(filename);
					} while (file.exists());
					logFile.renameTo(file);
					logFile = null;
					bytesWritten = 0L;
				}
			} catch (Exception e) {
			}
			System.out.println(s);
		} else {
			// No writer is open, so this call only reopens the file and its text s is not written.
			openLogFile();
		}
	}

}
