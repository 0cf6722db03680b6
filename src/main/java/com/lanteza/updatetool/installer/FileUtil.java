package com.lanteza.updatetool.installer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers for the installer and the backup step.
 */
public class FileUtil
{
	/**
	 * Copies srcFile over dstFile, replacing a file already there; the parent folder of dstFile
	 * must exist. A missing or unreadable source throws, so the installer restores its backup.
	 */
	public static boolean copyFile(File srcFile, File dstFile) throws IOException
	{
		// REPLACE_EXISTING overwrites a file at dstFile, but a non-empty directory there still
		// throws.
		Files.copy(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Always true; every failure surfaces as an exception instead.
		return true;
	}
}
