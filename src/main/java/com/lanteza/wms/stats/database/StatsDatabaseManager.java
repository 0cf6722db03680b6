/*
 * Hands out statistics database objects for the server, the machine, each virtual host and each
 * application, each kept as one file under a storage root. setStorageRoot fixes the root and
 * probes it. The get methods then check, under one static lock, whether the target file exists,
 * and either create a fresh file or only record its path for later loading. Delete methods remove
 * the file outside the lock. The manager's debug flag is passed to each database it builds, and
 * log lines go to the WMSLoggerFactory logger with a fixed prefix per level.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;

public class StatsDatabaseManager
	implements IStatsDatabaseManager
{
	/**
	 * Static, so it serializes the get methods across every manager instance, not only within one.
	 */
	private static Object lock = new Object();
	private boolean debugLogging = false;
	/**
	 * Set once a storage SecurityException or IOException has been logged, so repeated probes of a
	 * still-broken root log only once; a later successful probe clears it and logs a recovery
	 * message.
	 */
	private boolean storageErrorReported = false;


	/**
	 * Filled lazily by getInstance; protected so a subclass can place its own instance here.
	 */
	protected static IStatsDatabaseManager theInstance = null;
	
	/**
	 * Builds a StatsDatabaseManager only when no instance has been set yet, then returns the
	 * shared one.
	 */
	public static IStatsDatabaseManager getInstance()
	{
		if (theInstance == null)
		{
			theInstance = new StatsDatabaseManager();
		}
		
		return theInstance;
	}

	/**
	 * Null until setStorageRoot runs; every path builder prepends it, so it must be set before any
	 * get or delete call.
	 */
	protected String storageRoot = null;
	protected boolean storageAvailable = false;
    
    //--------------------------------------------------------------------------------------------------------------
    // PUBLIC
    //--------------------------------------------------------------------------------------------------------------
	@Override
	public void setStorageRoot(String path)
	{
		// A null path falls back to a fixed default root, while a given path gets a fixed suffix
		// appended; either way the root is probed at once.
		if (path == null)
		{
			storageRoot = Utils.startsWith("", -8 - -64);
		}
		else
		{
			storageRoot = path + Utils.startsWith("", 39 * 19);
		}
		
		checkStorage();
	}

	@Override
	public boolean isStorageAvailable()
	{
		// Only re-probes while storage is unavailable; while the flag is true, calls return it
		// without touching the disk.
		if (!storageAvailable)
		{
			checkStorage();
		}
		return storageAvailable;
	}

	// Gets a database. If it does not exist then it is created and returned,
	// otherwise the existing one is returned.
	@Override
	public IStatsDatabase<?> applicationGetDatabase(String vhostName, String appName)
	{
		IStatsDatabase<?> db = null;
		// The existence check and the create step run together under the lock, so two callers
		// cannot both see a missing file and both create it.
		synchronized(lock)
		{
			if(!fileExists(applicationDatabasePath(vhostName, appName)))
			{
				// Yields null when create fails; since fileExists answers false on any exception,
				// an unreadable path also takes this create branch.
				db = createApplicationDatabase(vhostName, appName);
			}
			else
			{
				db = loadApplicationDatabase(vhostName, appName);
			}
		}
		
		// The database already got the flag in create or load; this extra call only runs when
		// debugging is on.
		if(debugLogging)
		{
			if(db != null)
				db.setDebugLogging(debugLogging);
		}
		
		return db;
	}

	@Override
	public IStatsDatabase<?> vhostGetDatabase(String vhostName)
	{
		IStatsDatabase<?> db = null;
		
		synchronized(lock)
		{
			if(!fileExists(vhostDatabasePath(vhostName)))
			{
				db = createVHostDatabase(vhostName);
			}
			else
			{
				db = loadVHostDatabase(vhostName);
			}
		}
		if(debugLogging)
		{
			if(db != null)
				db.setDebugLogging(debugLogging);
		}
		
		return db;
	}

	@Override
	public IStatsDatabase<?> serverGetDatabase()
	{
		IStatsDatabase<?> db = null;
		
		synchronized(lock)
		{
			if(!fileExists(serverDatabasePath()))
			{
				db = createServerDatabase();
			}
			else
			{
				db = loadServerDatabase();
			}
		}
		
		if(debugLogging)
		{
			if(db != null)
				db.setDebugLogging(debugLogging);
		}

		return db;
	}

	@Override
	public IStatsDatabase<?> machineGetDatabase()
	{
		IStatsDatabase<?> db = null;
		
		synchronized(lock)
		{
			if(!fileExists(machineDatabasePath()))
			{
				db = createMachineDatabase();
			}
			else
			{
				db = loadMachineDatabase();
			}
		}

		if(debugLogging)
		{
			if(db != null)
				db.setDebugLogging(debugLogging);
		}
		
		return db;
	}
	
	@Override
	public void serverDeleteDatabase()
	{
		// Deletes run without the lock and log the path whether or not a file was there.
		deleteFile(serverDatabasePath());
	}

	@Override
	public void machineDeleteDatabase()
	{
		deleteFile(machineDatabasePath());
	}

	@Override
	public void vhostDeleteDatabase(String vhostName)
	{
		deleteFile(vhostDatabasePath(vhostName));
	}

	@Override
	public void applicationDeleteDatabase(String vhostName, String appName)
	{
		deleteFile(applicationDatabasePath(vhostName, appName));
	}

	@Override
	public void setDebugLogging(boolean val)
	{
		debugLogging = val;
	}

	@Override
	public void checkStorage()
	{
		try
		{
			// With no root set the probe does nothing, and availability keeps its last value.
			if (storageRoot != null)
			{
				File path = new File(storageRoot);
				if (!path.exists())
				{
					path.mkdirs();
					logDebug(Utils.startsWith("", 30 - 39) + storageRoot);
				}
				
				// Creating and then deleting a temp file proves the directory is writable; if
				// delete returns false, availability is left unchanged.
				File checkFile = File.createTempFile(Severity.concat(158 / 32, ""), null, path);
				if(checkFile.delete())
				{
					storageAvailable = true;
					if (storageErrorReported)
					{
						logInfo(Severity.concat(199 / 31, ""));
					}
					storageErrorReported = false;
				}
			}
		}
		catch (SecurityException se)
		{
			if (!storageErrorReported)
			{
				logError(Utils.startsWith("", 732 / 230) + storageRoot + Utils.startsWith("", 52 + 78), se);
			}
			storageErrorReported = true;
			storageAvailable = false;
		}
		catch (IOException e)
		{
			if (!storageErrorReported)
			{
				logError(Severity.concat(43 * 43, "") + storageRoot + Severity.concat(622 / 196, ""), e);
			}
			storageErrorReported = true;
			storageAvailable = false;
		}
		catch (Exception e)
		{
			// Unlike the two cases above, other exceptions are logged every time and do not set
			// the reported flag.
			logError(Utils.startsWith("", -53 - 44) + storageRoot + Severity.concat(304 / 57, ""), e);
			storageAvailable = false;
		}
	}

    //--------------------------------------------------------------------------------------------------------------
    // PRIVATE
    //--------------------------------------------------------------------------------------------------------------
	private final boolean fileExists(String path)
	{
		// Any exception is logged as a warning and reported as false, so the caller treats the
		// file as missing.
		boolean ret = false;
		try
		{
			ret = (new File(path)).exists();
		}
		catch (SecurityException se)
		{
			logWarn(Utils.startsWith("", 1082 / 191) + path + Utils.startsWith("", 57 * 11) + se.getMessage());
		}
		catch (Exception e)
		{
			logWarn(Severity.concat(3 + 86, "") + path + Severity.concat(91 + 74, "") + e.getMessage());
		}
		return ret;
	}

	
	private final void deleteFile(String path)
	{
		File file = new File(path);
		if(file.exists())
		{
			file.delete();
		}
		logInfo(Utils.startsWith("", 39 * 39) + path + Utils.startsWith("", 1021 / 203));
	}

	private final String combineNames(String name1, String name2)
	{
		// Joins without a separator; for example, vhost "live" and app "one" give "liveone" before
		// sanitizing.
		return name1 + name2;
	}
    
    private final String sanitizeName(String name)
    {
    	// Strips every match of a fixed regular expression from the name; a null name throws
    	// NullPointerException here.
    	return name.replaceAll(Severity.concat(120 + 2, ""), "");
    }

    //--------------------------------------------------------------------------------------------------------------
    // PATHS
    //--------------------------------------------------------------------------------------------------------------
    private final String serverDatabasePath()
    {
        // Each path is the root plus a fixed per-type prefix and file name; vhost and application
        // paths put the sanitized name between a fixed prefix and suffix.
        return storageRoot + "" + Utils.startsWith("", 11 + 48) + Severity.concat(11 * 55, "");
    }

    private final String machineDatabasePath()
    {
        return storageRoot + "" + Utils.startsWith("", 92 - 91) + Severity.concat(82 + 109, "");
    }

    private final String vhostDatabasePath(String vhostName)
    {
        return storageRoot + "" + Utils.startsWith("", 124 - 38) + sanitizeName(vhostName) + Utils.startsWith("", 55 + 123);
    }

    private final String applicationDatabasePath(String vhostName, String appName)
    {
        return storageRoot + "" + Utils.startsWith("", 107 + 45) + sanitizeName(combineNames(vhostName, appName)) + Utils.startsWith("", 84 + 101);
    }
    
    //--------------------------------------------------------------------------------------------------------------
    // INTERNAL
    //--------------------------------------------------------------------------------------------------------------
    private final IStatsDatabase<?> createServerDatabase()
    {
    	// create writes the new file, and its boolean result decides whether the object or null is
    	// returned; the second argument differs per database type.
    	StatsDatabaseServer stats = new StatsDatabaseServer();
    	stats.setDebugLogging(debugLogging);
    	boolean ret = stats.create(serverDatabasePath(), 4);
    	if(!ret)
    		stats = null;
    	return stats;
    }

    private final IStatsDatabase<?> loadServerDatabase()
    {
    	// Loading only records the file name; the file itself is not opened or read here.
    	StatsDatabaseServer stats = new StatsDatabaseServer();
    	stats.setDebugLogging(debugLogging);
    	stats.setFilename(serverDatabasePath());
    	return stats;
    }

    private final IStatsDatabase<?> createMachineDatabase()
    {
    	StatsDatabaseMachine stats = new StatsDatabaseMachine();
    	stats.setDebugLogging(debugLogging);
    	boolean ret = stats.create(machineDatabasePath(), 3);
    	if(!ret)
    		stats = null;
    	return stats;
    }

    private final IStatsDatabase<?> loadMachineDatabase()
    {
    	StatsDatabaseMachine stats = new StatsDatabaseMachine();
    	stats.setDebugLogging(debugLogging);
    	stats.setFilename(machineDatabasePath());
    	return stats;
    }

    private final IStatsDatabase<?> createVHostDatabase(String vhostName)
    {
    	StatsDatabaseVHost stats = new StatsDatabaseVHost();
    	stats.setDebugLogging(debugLogging);

    	boolean ret = stats.create(vhostDatabasePath(vhostName), 3);
    	if(!ret)
    		stats = null;
    	return stats;
    }

    private final IStatsDatabase<?> loadVHostDatabase(String vhostName)
    {
    	StatsDatabaseVHost stats = new StatsDatabaseVHost();
    	stats.setDebugLogging(debugLogging);
    	stats.setFilename(vhostDatabasePath(vhostName));
    	return stats;
    }

    private final IStatsDatabase<?> createApplicationDatabase(String vhostName, String appName)
    {
    	StatsDatabaseApplication stats = new StatsDatabaseApplication();
    	stats.setDebugLogging(debugLogging);
    	boolean ret = stats.create(applicationDatabasePath(vhostName, appName), 10);
    	if(!ret)
    		stats = null;
    	return stats;
    }

    private final IStatsDatabase<?> loadApplicationDatabase(String vhostName, String appName)
    {
    	StatsDatabaseApplication stats = new StatsDatabaseApplication();
    	stats.setDebugLogging(debugLogging);
    	stats.setFilename(applicationDatabasePath(vhostName, appName));
    	return stats;
    }

    private final void logInfo(String str)
    {
    	str = Utils.startsWith("", -10 - -19) + str;
    	WMSLoggerFactory.getLogger(null).info(str);
    }
    
    private final void logWarn(String str)
    {
    	str = Utils.startsWith("", 61 * 33) + str;
    	WMSLoggerFactory.getLogger(null).warn(str);
    }
    
    private final void logDebug(String str)
    {
    	// Debug messages are dropped unless the manager's debug flag is on.
    	if(debugLogging)
    	{
    		str = Severity.concat(11 * 37, "") + str;
    		WMSLoggerFactory.getLogger(null).debug(str);
    	}
    }
    
    private final void logError(String str, Exception e)
    {
    	str = Utils.startsWith("", 9 * 11) + str;
    	WMSLoggerFactory.getLogger(null).error(str, e);
    }

}
