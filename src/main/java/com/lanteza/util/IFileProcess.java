package com.lanteza.util;

import java.io.File;

/**
 * Called for each file and folder a directory walk visits.
 */
public interface IFileProcess
{
	/**
	 * Folders arrive here too, so check isDirectory when only files matter.
	 */
	public void onFile(File file);
}
