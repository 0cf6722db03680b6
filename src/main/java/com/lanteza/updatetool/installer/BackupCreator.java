/*
 * Makes a zip backup of the install files named by a list of manifest entries. backup() runs its
 * steps in order, and each step runs only if the previous one succeeded: pick an unused archive
 * name, then create a temporary directory (kept in backupDir for the later steps). It then copies
 * each entry that exists under installHome into that directory at the same relative path, zips it
 * into installHome/updates/backup/, and deletes it. getBackupFileName() reads the outputName that
 * backup() rewrites, so it gives the suffixed ".zip" name only after backup() has run.
 */
package com.lanteza.updatetool.installer;

import com.lanteza.updatetool.manifest.ManifestFileEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BackupCreator {
	private static final Logger LOG = Logger.getLogger(BackupCreator.class);

	public static final String BACKUPFILE_EXTENSION = ".zip";

	private final List<ManifestFileEntry> filesToBackup = new ArrayList<ManifestFileEntry>();
	private File backupDir;
	private final String installHome;
	private final String outputDir;
	private String outputName;

	public BackupCreator(List<ManifestFileEntry> filesToBackup, String installHome, String outputName) {
		this.filesToBackup.addAll(filesToBackup);
		this.installHome = installHome;
		this.outputName = outputName;

		// Build the output location of the zip file
		outputDir = installHome + "/" + "updates" + "/" + "backup" + "/";
	}

	public boolean backup() {
		boolean success = false;
		try {
			File backupFile = new File(outputDir + "/" + outputName + BackupCreator.BACKUPFILE_EXTENSION);
			//If the file already exists, create a name that hasn't been used
			if (backupFile.exists()) {
				// Suffixes are tried from 1 upward: if "pre.zip" and "pre-1.zip" exist, the loop
				// stops at "pre-2.zip" and outputName becomes "pre-2", then "pre-2.zip" below.
				int fileCount = 0;
				do {
					fileCount++;
					backupFile = new File(outputDir + "/" + outputName + "-" + fileCount
							+ BackupCreator.BACKUPFILE_EXTENSION);
				} while (backupFile.exists());
				outputName += "-" + fileCount;
			}
			outputName+=BackupCreator.BACKUPFILE_EXTENSION;

			LOG.debug("Attempting to create temporary backup directory");
			success = createBackupDirectory();

			LOG.debug("Created temporary backup directory " + backupDir);

			// Copy the files into the backup dir
			if (success) {
				success = copyFilesToBackupDirectory(backupDir.getAbsolutePath());
				if (!success)
					LOG.error(com.lanteza.updatetool.installer.Messages.get("backupCreator.errorCopyingToBackupDir"));
			}
			LOG.debug("Zipping backup directory");
			// Create the archive
			if (success) {
				// The temporary directory's own name is left out of entry names (last argument
				// false), so a file copied to tmpXYZ/lib/a.jar is stored as lib/a.jar, matching
				// its path under installHome.
				success = zipBackupDirectory(backupDir.getAbsolutePath(), outputDir, outputName);
				if (!success)
					LOG.error(com.lanteza.updatetool.installer.Messages.get("backupCreator.errorCreatingZipArchive"));
			}

			// Delete the backup dir; failing to do so only warns
			if (success) {
				if (!deleteBackupDirectory())
					LOG.warn(String.format(
							com.lanteza.updatetool.installer.Messages.get("backupCreator.errorDeletingTempBackupDir"),
							backupDir));
			}

			if (success)
				LOG.info(String.format(com.lanteza.updatetool.installer.Messages.get("backupCreator.success"),
						backupFile.getCanonicalPath()));

		} catch (Exception e) {
			LOG.error(com.lanteza.updatetool.installer.Messages.get("update.backupFailed"), e);			
		}
		return success;
	}


	private boolean createBackupDirectory() throws IOException {
		boolean result = false;
		try {
			// createTempFile reserves a unique name by creating an empty file; deleting it and
			// making a directory at the same path reuses that name, and the result is true only if
			// both steps succeed.
			backupDir = File.createTempFile("temp", Long.toString(System.nanoTime()));
			if (backupDir.delete() && backupDir.mkdir())
				result = true;
		} catch (Exception e) {
			LOG.error(com.lanteza.updatetool.installer.Messages.get("update.FileSystemFailed"), e);
		}
		return result;
	}

	private boolean copyFilesToBackupDirectory(String backupDir) throws IOException {
		boolean success = true;
		try {
			for (ManifestFileEntry entry : filesToBackup) {
				// Only backup files that are present on system
				File srcFile = new File(installHome + "/" + entry.getDestination());
				if (!srcFile.exists()) {
					if (entry.getRequired()) {
						// Only print message out if file is required
						LOG.debug(String.format(
								com.lanteza.updatetool.installer.Messages.get("backupCreator.missingSourceFile"),
								entry.getDestination()));
					}
					continue;
				}

				// Determine the destination for the file
				File dstFile = new File(backupDir + "/" + entry.getDestination());
				File dstDir = new File(dstFile.getParent());
				if (!dstDir.exists()) {
					// The &= keeps an earlier failure, and the copy below is still tried; the
					// check after it ends the loop at the first failed directory or copy, leaving
					// later entries uncopied.
					success &= dstDir.mkdirs();
				}
				success &= FileUtil.copyFile(srcFile, dstFile);
				if (!success)
					break;

				LOG.debug("Copied " + srcFile + " from " + installHome + " to backup directory");
			}
		} catch (Exception e) {
			LOG.error(com.lanteza.updatetool.installer.Messages.get("update.backupFailed"), e);
			success = false;
		}

		return success;
	}

	private boolean zipBackupDirectory(String sourceDir, String outDir, String outputName) throws IOException {
		boolean result = false;
		try {
			result = ZipUtils.zipDirectory(sourceDir, outDir, outputName, false);
		} catch (Exception e) {
			LOG.error(String.format(
					com.lanteza.updatetool.installer.Messages.get("backupCreator.cannotZipFiles"), sourceDir,
					outDir + "/" + outputName));
		}
		return result;
	}

	private boolean deleteBackupDirectory() throws IOException {
		return deleteDirectory(backupDir);
	}

	/**
	 * Children are removed first because File.delete fails on a non-empty directory; their results
	 * are ignored, so the return value only tells whether path itself was deleted, and it is false
	 * when path does not exist.
	 */
	private static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	public String getBackupFileName() {
		// outputDir already ends with "/", so no separator is added here.
		return outputDir + outputName;
	}
}
