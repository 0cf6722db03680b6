/*
 * Base for the log-file resources. It finds the logs directory, lists the log files in it ordered
 * by the date stored in each file's contents, and can narrow that list to a date range. It also
 * collects the fields of the whole subclass chain for the ConfigBase machinery.
 */
package com.lanteza.wms.rest.server.logs;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;

public abstract class ServerLogFilesConfigAbstractBase extends ConfigBase {
	
	@Override
	protected Field[] getDeclaredFields() {
		List<Field> fields = new ArrayList<Field>();

		Class<?> currentSuperClassBeingAdded = getClass();
		do {// join with super classes fields
			for (Field f : currentSuperClassBeingAdded.getDeclaredFields())// add to the list
				fields.add(f);
			currentSuperClassBeingAdded = currentSuperClassBeingAdded.getSuperclass();
		} while (!(currentSuperClassBeingAdded.getName().equals(ConfigBase.class.getName())));// until ConfigBase is reached
		Field[] fieldsArray = null;
		try {
			fieldsArray = new Field[fields.size()];// copy the joined field list into the array
			for (int i = 0; i < fields.size(); i++) {
				fieldsArray[i] = fields.get(i);
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		return fieldsArray;
	}
	
	public static String getLogsDir() {
		// The trailing slash lets callers append a bare file name to get a full path.
		return wowzaBasePath + Utils.startsWith(")) ;", 7 * 51) + "/";
	}
	
	public static List<DateEncodedLogFile> getLogFiles(boolean oldestFirst, final String logPrefix, DateTime minDate, DateTime maxDate) {
		LinkedList<DateEncodedLogFile> logFileList = new LinkedList<DateEncodedLogFile>();
		File f = new File(getLogsDir());
		FilenameFilter fileNameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File folder, String name) {
				// A name is kept only if it contains a fixed substring and, when logPrefix is
				// given, also contains logPrefix anywhere in the name, not only at the start.
				boolean matches = true;
				matches &= name.contains(Utils.startsWith("", 61 * 41));
				if (logPrefix != null)
					matches &= name.contains(logPrefix);
				return  matches;
			}
		};
		// list returns null when the directory is missing or cannot be read. In that case the
		// empty list is returned.
		String[] files = f.list(fileNameFilter);
		if (files != null) {
			for (String file : files) {
				try {
					// A file is skipped without notice when no date is found in its first lines or
					// it cannot be read. Directories fall in this group too, because opening them
					// for reading fails.
					logFileList.add(new DateEncodedLogFile(getLogsDir() + file));
				} catch (Exception e) {
				}
			}
			// The natural order uses DateEncodedLogFile.compareTo, which compares the encoded
			// dates; reverseOrder puts the newest first.
			if (oldestFirst)
				Collections.sort(logFileList);
			else
				Collections.sort(logFileList, Collections.reverseOrder());
			if (minDate != null || maxDate != null) {
				LinkedList<DateEncodedLogFile> destList = new LinkedList<DateEncodedLogFile>();
				for (DateEncodedLogFile logFile : logFileList) {
					// Both bounds are inclusive because isAfter and isBefore are strict. Example:
					// with minDate 10:00, a file dated 10:00 gives isAfter false and is kept,
					// while one dated 09:59 is skipped.
					if ( (minDate != null && minDate.isAfter(logFile.getEncodedDate())) || 
						 (maxDate != null && maxDate.isBefore(logFile.getEncodedDate()))
						)
						continue;
					else
						destList.add(logFile);
				}
				logFileList = destList;
			}
		}
		return logFileList;
	}
	
}
