package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The RandomAccessFile the server opens its media, cache and recording files with.
 */
public class WowzaRandomAccessFile extends RandomAccessFile
{
	/**
	 * Mode and failures are those of RandomAccessFile.
	 */
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}
}
