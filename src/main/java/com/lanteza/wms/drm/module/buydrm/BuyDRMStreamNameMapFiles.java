package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The stream name map files in use, one instance per file, shared by the applications that name
 * the same file.
 */
public class BuyDRMStreamNameMapFiles
{
	/**
	 * Created when the class loads, so getInstance() needs no locking.
	 */
	private static BuyDRMStreamNameMapFiles instance = new BuyDRMStreamNameMapFiles();

	// separates a stream name pattern from its key aliases in a map file line
	private static String nameDelimeter = "";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		return instance;
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static void setNameDelimeter(String nameDelimeter)
	{
		BuyDRMStreamNameMapFiles.nameDelimeter = nameDelimeter;
	}

	/**
	 * Keyed by absolute path, so a relative name and an absolute name of the same file share one
	 * instance. Synchronized so two applications never create two instances for one file.
	 */
	public synchronized BuyDRMStreamNameMapFile getMapFile(File file)
	{
		String key = file.getAbsolutePath();
		BuyDRMStreamNameMapFile mapFile = mapFiles.get(key);
		if (mapFile == null)
		{
			mapFile = new BuyDRMStreamNameMapFile(file);
			mapFiles.put(key, mapFile);
		}
		return mapFile;
	}
}
