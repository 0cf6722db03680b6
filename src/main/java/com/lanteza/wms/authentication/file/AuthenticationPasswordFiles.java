package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Server-wide cache of the loaded password files, one AuthenticationPasswordFile per path (each
 * reloads itself when its file changes). A file that does not exist gives null.
 */
public class AuthenticationPasswordFiles
{
	/**
	 * Created lazily in getInstance, which locks the class. getPasswordFile locks the instance, so
	 * all map access goes through that one lock.
	 */
	private static AuthenticationPasswordFiles instance = null;

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static synchronized AuthenticationPasswordFiles getInstance()
	{
		if (instance == null)
			instance = new AuthenticationPasswordFiles();
		return instance;
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		if (file == null || !file.exists())
			return null;

		// Keyed by absolute path, not canonical path, so two spellings of one file such as
		// "a/../b" and "b" get separate entries. An entry stays in the map after its file is
		// deleted; the exists check above then returns null without touching it.
		String path = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(path);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(path, passwordFile);
		}
		return passwordFile;
	}
}
