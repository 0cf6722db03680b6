/*
 * Writes every regular file below a source directory into one zip archive. buildZipLIst walks the
 * tree and returns entry names relative to the source directory, optionally prefixed with its last
 * path component. zipDirectory joins each name to a base directory to reopen the file and streams
 * its bytes into the entry. The result is true only if at least one file was added and the archive
 * closed without error; a missing source directory or a tree with no files gives false and writes
 * no archive.
 */
package com.lanteza.updatetool.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class ZipUtils {
	private static final Logger LOG = Logger.getLogger(ZipUtils.class);

	public static boolean zipDirectory(String srcDir, String destDir, String zipFileName) {
		return zipDirectory(srcDir, destDir, zipFileName, true);
	}
	public static boolean zipDirectory(String srcDir, String destDir, String zipFileName, boolean includeParentDirInName) {
		boolean retVal = false;
		List<String> zipFileList = null;
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		FileInputStream in = null;

		try {
			File srcFile = new File(srcDir);
			if (!srcFile.exists() || !srcFile.isDirectory()) {
				return false;
			}

			String rootDir = null;
			// Backslashes become "/" so the last-component split works on Windows paths:
			// "C:\tmp\data" gives rootDir "data".
			String temp = srcDir.replaceAll("\\\\", "/");
			if (includeParentDirInName) {
				int start = temp.lastIndexOf("/");
				if (start >= 0 && start < temp.length())
					rootDir = temp.substring(start + 1, temp.length());
			}

			// Build list of files
			zipFileList = buildZipLIst(srcFile, rootDir);

			if (zipFileList != null && zipFileList.size() > 0) {
				File test = new File(destDir);
				if (!test.exists())
					test.mkdirs();

				fos = new FileOutputStream(destDir + "/" + zipFileName);
				zos = new ZipOutputStream(fos);

				byte[] buff = new byte[1024];

				// The read base must undo the prefix: without one it is the source directory
				// itself, with one it is the parent, so entry "data/a.txt" is read from
				// "C:/tmp/data/a.txt".
				if (rootDir == null)
					rootDir = temp;
				else
					rootDir = temp.substring(0, temp.lastIndexOf("/"));

				for (String file : zipFileList) {
					LOG.debug("Adding file " + file);
					ZipEntry ze = new ZipEntry(file);
					zos.putNextEntry(ze);
					in = new FileInputStream(rootDir + "/" + file);
					int len;
					while ((len = in.read(buff)) > 0) {
						zos.write(buff, 0, len);
					}

					// Cleared so the finally block does not close it a second time.
					in.close();
					in = null;
				}
				retVal = true;
			}
		} catch (Exception e) {
			LOG.error(String.format(Messages.get("zipUtils.error"), srcDir, destDir + "/" + zipFileName), e);
		} finally {

			try {
				if(zos != null){
					zos.closeEntry();
					zos.close();
				}
			}
			catch (Exception e) {
				// The archive could not be finished, so it is not usable
				retVal = false;
				LOG.error(String.format(Messages.get("zipUtils.error"), srcDir, destDir + "/" + zipFileName), e);
			}
			try {
				if(fos != null)
					fos.close();
			}
			catch (Exception e) {
				//Do nothing just exit cleanly
			}
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				//Do nothing just exit cleanly
			}			
		}
		return retVal;
	}
	
	private static List<String> buildZipLIst(File srcDir, String rootDir) {
		List<String> fileList = new ArrayList<String>();

		String[] files = srcDir.list();
		if (files != null) {
			for (String file : files) {
				File temp = new File(srcDir.getAbsoluteFile() + "/" + file);
				if (temp.isFile()) {
					String name = (rootDir == null ? "" : rootDir + "/") + temp.getName();
					// store as relative path
					fileList.add(name);
				} else {
					// Directory contents get the directory name added to the prefix; at the top
					// level with no prefix, lib/x.jar becomes entry "lib/x.jar".
					fileList.addAll(buildZipLIst(temp, (rootDir == null ? "" : rootDir + "/") + temp.getName()));
				}

			}
		}
		return fileList;
	}

}
