/*
 * Samples machine, server, virtual host and application statistics every five seconds, queues each
 * sample, and writes them through one background worker into per-entity stats databases, where
 * rollup folds fine-grained rows into coarser levels. A daemon scheduler runs this object's run
 * method, which stamps every entry of a pass with the same second-normalized time and hands each
 * one to queueEntry. queueEntry appends to the shared pending list and submits a
 * StatsManagerWorker to the server's handler pool only when no worker is flagged as scheduled. The
 * worker drains the list, picks the database matching each entry's type, writes it at level 0 and
 * then calls rollup. startManager must run first, since it supplies the server, thread pool and
 * scheduler.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.machine.monitoring.CurrentMachineStatistics;
import com.lanteza.wms.rest.server.monitoring.MonitoringConfig;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseApplication;
import com.lanteza.wms.stats.database.StatsDatabaseMachine;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.database.StatsDatabaseVHost;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryApplication;
import com.lanteza.wms.stats.entry.StatsEntryMachine;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.entry.StatsEntryVHost;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * This is used to aggregate stats for the Machine, Server, VHosts and App instances and to roll the values up into coarser levels
 */
public class StatsManager
implements IStatsManager, Runnable
{
	/**
	 * Set only when startManager finds monitoring enabled and cleared by stopManager; while false,
	 * run logs an error and does not reschedule itself, which ends the sampling loop.
	 */
	private boolean started = false;
	private IServer server = null;
	private IStatsDatabaseManager databaseManager = null;
	private ScheduledExecutorService scheduler = null;
	private ScheduledFuture<?> scheduledTask = null;
	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static IStatsManager instance = null;
	/**
	 * Gates debug output in both this class and the inner worker.
	 */
	private boolean debugLogging = false;

	/**
	 * Taken from the server's handler pool in startManager; queueEntry submits workers to it, so
	 * entries cannot be queued before startManager has run.
	 */
	private ThreadPool threadPool = null;
	/**
	 * FIFO of collected entries waiting to be written; queueEntry and the worker both touch it
	 * only while holding its monitor.
	 */
	private List<StatsEntry> pendingEntries = new ArrayList<StatsEntry>();
	/**
	 * True from the moment queueEntry submits a worker until that worker finishes draining, so new
	 * entries join the existing run instead of starting a second worker.
	 */
	private boolean workerScheduled = false;

	
	/**
	 * @return Returns the instance.
	 */
	public static IStatsManager getInstance()
	{
		WMSLoggerFactory.getLogger(null).debug(Severity.concat(15 * 39, ""));

		// Later calls skip creation and return the instance built here.
		if (instance == null)
		{
			instance = new StatsManager();
		}
		return instance;
	}
	
	/**
	 * Loads the monitoring config on every call. The first call with monitoring enabled stores the
	 * server, creates a database manager if none was injected, takes the handler pool and
	 * schedules the first pass. If monitoring is disabled, started stays false, so a later call
	 * can still start it. Debug flags are reapplied on every call, even when already started.
	 */
	public void startManager(IServer server)
	{
		MonitoringConfig config = new MonitoringConfig();
		config.loadObject();

		if (!started)
		{
			this.server = server;
			
			// Keeps a manager injected earlier through setStatsDatabaseManager.
			if (this.databaseManager == null)
				this.databaseManager = new StatsDatabaseManager();

			this.threadPool = this.server.getHandlerThreadPool();

			if (this.scheduler == null)
			{
				// A single-thread scheduler is built once and kept across stop and start; its
				// daemon threads do not keep the JVM running.
				this.scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
			        @Override
			        public Thread newThread(Runnable runnable) {
			            final Thread thread = Executors.defaultThreadFactory().newThread(runnable);
			            thread.setDaemon(true);
			            thread.setName(Severity.concat(57 * 21, ""));
			            return thread;
			        }
			    });
			}
	
			if (config.isEnabled())
			{
				// This is the only external schedule call; after this, each run reschedules itself
				// at the end.
				this.scheduledTask = this.scheduler.schedule(this, this.getMillisUntilNextInterval(), TimeUnit.MILLISECONDS);
				
				started = true;
			}
		}
		
		// Runs whether or not the manager was already started, so calling startManager again
		// refreshes both debug flags.
		this.databaseManager.setDebugLogging(config.isStatsDatabaseManagerDebugEnabled());
		this.setDebugLogging(config.isStatsManagerDebugEnabled());

		this.logInfo(Utils.startsWith("", 31 * 21)+config.isEnabled());

	}

	/**
	 * Cancels the pending pass but leaves the scheduler alive for reuse by startManager. If a pass
	 * still fires, run sees started as false and stops without rescheduling.
	 */
	public void stopManager()
	{
		if (started)
		{
			started  = false;
			
			if (this.scheduledTask != null)
			{
				// Passing true lets cancel interrupt a pass that is already executing.
				this.scheduledTask.cancel(true);
				this.scheduledTask = null;
			}
			
			this.logInfo(Severity.concat(23 * 53, ""));

		}
	}
	
	/**
	 * Replaces the manager outright; startManager only builds a default when this field is still
	 * null.
	 */
	public void setStatsDatabaseManager(IStatsDatabaseManager statsDatabaseManager)
	{
		this.databaseManager = statsDatabaseManager;
	}
	
	public IStatsDatabaseManager getStatsDatabaseManager()
	{
		return this.databaseManager;
	}
	

	/**
	 * Performs one sampling pass. If storage is unavailable, collection is skipped, but the next
	 * pass is still scheduled, so sampling resumes once storage returns.
	 */
	public void run()
	{
		if (!started)
		{
			this.logError(Utils.startsWith("", 27 * 53));
			return;
		}

		if (!this.databaseManager.isStorageAvailable())
		{
			// skipping to next timer
			
		}
		else
		{
			// One timestamp shared by every entry of this pass, so machine, server, vhost and
			// application rows from the same pass line up.
			DateTime dateTime = StatsUtilsDateTime.getNormalizedToSeconds(StatsUtilsDateTime.getNow());

			this.collectMachineStats(dateTime);
			this.collectServerStats(dateTime);
			
			@SuppressWarnings("unchecked")
			List<String> vhostNames = (List<String>)VHostSingleton.getVHostNames();
			for (String vhostName : vhostNames)
			{
				// A host listed by name may no longer resolve; null hosts are skipped.
				IVHost vhost = VHostSingleton.getInstance(vhostName);

				if (vhost == null)
					continue;

				this.collectVHostStats(dateTime, vhost);
								
				@SuppressWarnings("unchecked")
				List<String> appNames = (List<String>) vhost.getApplicationFolderNames();
				for (String applicationName : appNames)
				{
					IApplication application = null;
					// Folders whose application is not loaded get a fresh Application object, so
					// every application folder still yields an entry, read from that new object's
					// counters.
					if (vhost.isApplicationLoaded(applicationName))
					{
						application = vhost.getApplication(applicationName);
					}
					else
					{
						application = new Application(applicationName,vhost);
					}
					
					if (application == null)
						continue;

					this.collectApplicationStats(dateTime, vhostName, application);
				}
			}
		}

		// start the loop again
		this.scheduledTask = this.scheduler.schedule(this, this.getMillisUntilNextInterval(), TimeUnit.MILLISECONDS);
	}


	/**
	 * collect Machine stats and queue the results for writing to disk
	 * @param dateTime Normalized date/time for all stats to be collected
	 */
	private final void collectMachineStats(DateTime dateTime)
	{
		StatsEntryMachine entry = new StatsEntryMachine();
		
		entry.setDateTime(dateTime);

		CurrentMachineStatistics currentMachineStats = new CurrentMachineStatistics();
		currentMachineStats.loadObject();

		entry.setCPUUsage(currentMachineStats.getCpuUser());
		// Divides by 1,048,576 and truncates: 5,500,000 becomes 5.
		entry.setDiskUsage((int) (currentMachineStats.getDiskUsed() / (1024 * 1024)));
		entry.setMemoryUsage((int) (currentMachineStats.getMemoryUsed() / (1024 * 1024)));
		
		this.queueEntry(entry);
	}
	
	/**
	 * Collect application instance stats and queue the results for writing to disk
	 * @param dateTime Normalized date/time for all stats to be collected
	 * @param application application instance to be collected
	 */
	private final void collectApplicationStats(DateTime dateTime,String vhostName, IApplication application)
	{
		StatsEntryApplication entry = new StatsEntryApplication();

		entry.setVHost(vhostName);
		entry.setApplicationName(application.getName());
		entry.setDateTime(dateTime);

		// Rates are divided by 1024.0 and truncated to int: 3000 becomes 2.
		entry.setBandwidthIn((int) (application.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		entry.setBandwidthOut((int) (application.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));
		
		// Each protocol reads a fixed counter index from 0 to 6; only the current value is stored,
		// cast to int.
		entry.setCupertinoConnectionCount((int) application.getConnectionCounter(2).getCurrent());
		entry.setMPEGDashConnectionCount((int) application.getConnectionCounter(6).getCurrent());
		entry.setSanJoseConnectionCount((int) application.getConnectionCounter(4).getCurrent());
		entry.setSmoothConnectionCount((int) application.getConnectionCounter(3).getCurrent());
		entry.setRTMPConnectionCount((int) application.getConnectionCounter(0).getCurrent());
		entry.setRTSPConnectionCount((int) application.getConnectionCounter(1).getCurrent());
		entry.setWebMConnectionCount((int) application.getConnectionCounter(5).getCurrent());
		
		this.queueEntry(entry);
	}


	/**
	 * Collect server stats and queue the results for writing to disk
	 * @param dateTime Normalized date/time for all stats to be collected
	 */
	private final void collectServerStats(DateTime dateTime)
	{
		StatsEntryServer entry = new StatsEntryServer();

		// Reads counters from Server.getInstance, not from the server field stored by
		// startManager.
		Server server = Server.getInstance();
		
		entry.setDateTime(dateTime);
		
		entry.setConnectionCount((int) server.getConnectionCounter().getCurrent());

		entry.setBandwidthIn((int)(server.getIoPerformanceCounter().getMessagesInBytesRate()/1024.0));
		entry.setBandwidthOut((int)(server.getIoPerformanceCounter().getMessagesOutBytesRate()/1024.0));

		// Heap usage comes from the JVM's memory bean and is scaled by the same 1,048,576 divisor
		// as machine memory.
		MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
		MemoryUsage heapMemUsage = memBean.getHeapMemoryUsage();
		entry.setHeapMemory((int) (heapMemUsage.getUsed() / (1024 *1024)));
		
		this.queueEntry(entry);
	}

	/**
	 * Collect VHost stats and queue the results for writing to disk
	 * @param dateTime Normalized date/time for all stats to be collected
	 * @param vhost VHost object to be collected
	 */
	private final void collectVHostStats(DateTime dateTime, IVHost vhost)
	{
		StatsEntryVHost entry = new StatsEntryVHost();

		entry.setBandWidthIn((int)(vhost.getIoPerformanceCounter().getMessagesInBytesRate()/1024.0));
		entry.setBandwidthOut((int)(vhost.getIoPerformanceCounter().getMessagesOutBytesRate()/1024.0));
		
		// sum the connections over all session types
		int connectionCount = 0;
		// Sums counter indices 0 through 8, wider than the 0 through 6 that application entries
		// read.
		for( int i = 0; i< 9;i++)
		{
			connectionCount += vhost.getConnectionCounter(i).getCurrent();
		}
		entry.setConnectionCount(connectionCount);
		entry.setVHost(vhost.getName());
		entry.setDateTime(dateTime);

		this.queueEntry(entry);
	}

	

	public void setDebugLogging(boolean enable)
	{
		this.debugLogging  = enable; 
	}


	/**
	 * Adds the entry and decides under the lock whether to submit a worker, then submits outside
	 * the lock so the pool call does not block other producers or the worker.
	 */
	private final void queueEntry(StatsEntry entry)
	{
		boolean schedule = false;

		synchronized (this.pendingEntries)
		{
			this.pendingEntries.add(entry);

			if (this.workerScheduled == false)
			{
				this.logDebug(Utils.startsWith("", 80 + 119)+entry+Severity.concat(35 + 119, ""));

				this.workerScheduled = true;
				schedule = true;
			}
			else
			{
				this.logDebug(Utils.startsWith("", 1501 / 240)+entry+Severity.concat(91 + 84, ""));
			}
		}
		
		// submit to appropriate thread group here 
		if (schedule)
		{
			// A new worker is created for each submission; the flag above keeps it to one per
			// drain.
			this.threadPool.execute(new StatsManagerWorker());
		}
	}

	
	/**
	 * @return returns millis until top of next interval
	 */
	private final long getMillisUntilNextInterval()
	{
		// Returns the time left until the next 5000 ms wall-clock boundary: at a time ending in
		// 12,300 ms, 12,300 % 5000 is 2,300, so 2,700 is returned and the pass lands on 15,000.
		// Exactly on a boundary it returns a full 5000, never zero.
		DateTime now = StatsUtilsDateTime.getNow(); 

		long logIntervalMillis = 5000L;
		
		long millisIntoInterval = now.getMillis() % logIntervalMillis;
		
		long nextIntervalMillis = logIntervalMillis - millisIntoInterval;

		return nextIntervalMillis;
	}

	
	/**
	 * Recomputes three coarser levels in order: level 0 rows for the current minute go to level 1,
	 * level 1 tables for the current hour go to level 2, and level 2 tables for the current day go
	 * to level 3. Each level writes three entries (min, max, average) through write(level+1). It
	 * runs after every level-0 write, so the current period's rows are rebuilt from whatever
	 * exists so far.
	 */
	@SuppressWarnings("unchecked")
	public void rollup(IStatsDatabase<?> database)
	{
		for(int currentLevel = 0; currentLevel<3;currentLevel++)
		{
			// Index 0 is min, 1 is max and 2 is average; source tables at coarser levels use the
			// same numbering.
			StatsEntry statsEntries[] = new StatsEntry[3]; // min_value, max_value, average
			int statsData[][] = null; 
			long valCount[] = null; 
			
			this.logDebug(Severity.concat(49 * 43, "")+StatsUtilsStrings.getLevelName(currentLevel));


			// initialize entries 
			for(int cnt = 0;cnt<3;cnt++)
			{
				// The entry subtype matches the database type, so field counts and layout line up
				// with the rows read back.
				if (database instanceof StatsDatabaseServer)
				{
					statsEntries[cnt] = new StatsEntryServer();
				}
				else if (database instanceof StatsDatabaseMachine)
				{
					statsEntries[cnt] = new StatsEntryMachine();
				}
				else if (database instanceof StatsDatabaseVHost)
				{
					statsEntries[cnt] = new StatsEntryVHost();
				}
				else if (database instanceof StatsDatabaseApplication)
				{
					statsEntries[cnt] = new StatsEntryApplication();
				}
				else
				{
					statsEntries[cnt] = new StatsEntry();
				}
				
				// initialize temp structures for computing aggregate values
				if (cnt == 0) 
				{
					// Sized by the first entry's field count; all three entries are the same
					// class, so one size fits all.
					statsData = new int[3][statsEntries[0].getFieldCount()]; 		
					valCount = new long[statsEntries[0].getFieldCount()];
				}
				switch(cnt)
				{
					case 0: // min
						// Min starts at Integer.MAX_VALUE so the first value read always replaces
						// it.
						for(int fieldCnt=0;fieldCnt<statsData[0].length;fieldCnt++)
							statsData[cnt][fieldCnt] = Integer.MAX_VALUE;
						break;
					case 1: // max
						for(int fieldCnt=0;fieldCnt<statsData[0].length;fieldCnt++)
							statsData[cnt][fieldCnt] = 0;
						break;
					case 2: // average
						// valCount holds running field sums, later divided by the row count.
						for(int fieldCnt=0;fieldCnt<statsData[0].length;fieldCnt++)
							valCount[fieldCnt] = 0;
						break;
				}					
			}

			DateTime curDateTime = null;
			
			switch(currentLevel)
			{
			case 0:
				curDateTime = StatsUtilsDateTime.getNormalizedToMinutes();
				break;
			case 1:
				curDateTime = StatsUtilsDateTime.getNormalizedToHours();
				break;
			case 2:
				// shift the day by the hour offset from UTC
				int hourOffset = StatsUtilsDateTime.getHoursOffsetFromUTC();
				// The day start is shifted by the local offset from UTC in hours.
				curDateTime = StatsUtilsDateTime.getNormalizedToDays().plusHours(hourOffset);
				break;
			}

			
			this.logDebug(Severity.concat(-20 - -9, "")+curDateTime);

						
			// go through the database for this level for this data set 
			List curList = null;
			List sourceList = null;
			switch(currentLevel)
			{
			case 0:
				// read all of the entries for the minute
				curList = database.read(currentLevel,0, curDateTime, null);
				this.logDebug(Utils.startsWith("", 122 - 116)+curList.size()+Utils.startsWith("", 588 / 177));

				// Each raw row updates min, max and sum per field; afterwards the average is sum
				// divided by row count, truncated, so 10, 20 and 31 give 61 / 3 = 20.
				for(StatsEntry entry : (List<StatsEntry>) curList)
				{	
					this.logDebug(Utils.startsWith("", 3 - -17)+entry);

					int fieldData[] = entry.getFieldData();
					
					// loop through the entries data
					for(int cnt=0;cnt<entry.getFieldCount();cnt++)
					{									
						// min 
						if (statsData[0][cnt] > fieldData[cnt])
							statsData[0][cnt]  = fieldData[cnt];

						// max
						if (statsData[1][cnt] < fieldData[cnt])
							statsData[1][cnt]  = fieldData[cnt];

						//  will be used for average 
						valCount[cnt] += fieldData[cnt];
					}
				}
				
				// now average the data
				for(int cnt=0;cnt<statsData[2].length;cnt++)
				{
					// compute average for means over the iteration
					statsData[2][cnt] = (int)(valCount[cnt] / curList.size());
				}
								
				break;
				
			case 1:
			case 2:				
								
				// At coarser levels the min table feeds only the min, the max table only the max,
				// and the average table only the sum. For example, the hourly min is the smallest
				// minute minimum.
				for(int curTable = 0;curTable<3;curTable++)
				{
					sourceList = database.read(currentLevel,curTable, curDateTime, null);
					this.logDebug(Utils.startsWith("", 99 - 35)+StatsUtilsStrings.getTableAndLevelName(currentLevel,curTable)+Severity.concat(31 * 35, "")+sourceList.size()+Severity.concat(-30 - -59, ""));
					for(StatsEntry entry : (List<StatsEntry>) sourceList)
					{
						if (curTable == 0)
							this.logDebug(Utils.startsWith("", 104 - 48)+entry);
					
						int fieldData[] = entry.getFieldData();
						
						// loop through the entries data
						for(int cnt=0;cnt<entry.getFieldCount();cnt++)
						{									
							switch(curTable)
							{
							case 0:	// min 
								if (statsData[0][cnt] > fieldData[cnt])
									statsData[0][cnt]  = fieldData[cnt];
								break;
								
							case 1:	// max
								if (statsData[1][cnt] < fieldData[cnt])
									statsData[1][cnt]  = fieldData[cnt];
								break;
							case 2:	//  will be used for average 
								valCount[cnt] += fieldData[cnt];
								break;
							}
						}
					}
					
					// The average is taken after the average table is read, dividing by that
					// table's row count, so minute averages 10 and 14 give an hourly 12.
					if (curTable == 2)
					{					
						// now average the data
						for(int cnt=0;cnt<statsData[2].length;cnt++)
						{
							// compute average for means over the iteration
							statsData[2][cnt] = (int)(valCount[cnt] / sourceList.size());
						}
					}
					
				}				
				break;
			}
			
			
			this.logDebug(Severity.concat(15 * 27, "")+StatsUtilsStrings.getLevelName(currentLevel+1));

			// Each of the three results gets the period's normalized time, so repeated rollups in
			// one period write the same timestamp.
			for(int fieldCnt = 0;fieldCnt<3;fieldCnt++)
			{
				statsEntries[fieldCnt].setFieldData(statsData[fieldCnt]);
				statsEntries[fieldCnt].setDateTime(curDateTime);
				this.logDebug(Utils.startsWith("", -53 - -25)+StatsUtilsStrings.getTableName(fieldCnt)+Utils.startsWith("", 362 / 104)+statsEntries[fieldCnt]);
			}
			
			// write the aggregated entries to the next level
			database.write(currentLevel+1, statsEntries);
		}
		
	}

	
    /**
     * Debug output is sent at info level and only when debugLogging is set.
     */
    public void logDebug(String message)
    {
    	if (this.debugLogging )
    		WMSLoggerFactory.getLogger(null).info(Severity.concat(20 + 14, "")+message);
    }
    
    public void logInfo(String message)
    {
		WMSLoggerFactory.getLogger(null).info(Severity.concat(1411 / 234, "")+message);
    }
    
    public void logWarn(String message)
    {
		WMSLoggerFactory.getLogger(null).warn(Severity.concat(1 + 106, "")+message);
    }

    public void logError(String message)
    {
		WMSLoggerFactory.getLogger(null).error(Severity.concat(29 - -36, "")+message);
    }
    
    /**
     * Renames its thread while running and restores it afterwards. It removes one entry at a time
     * under the list lock and does the database work outside the lock, so queueEntry can keep
     * adding. The loop ends on the first pass that finds the list empty.
     */
    private class StatsManagerWorker
    implements Runnable
    {
		public void run()
		{
			StatsEntry entry = null;
			
			String oldName = Thread.currentThread().getName();
			Thread.currentThread().setName(Severity.concat(33 * 19, ""));

			logDebug(Utils.startsWith("", 779 / 112));

			try
			{
				// When storage is unavailable, entries stay queued; the flag is still reset below,
				// so the next queueEntry submits a fresh worker.
				if (!databaseManager.isStorageAvailable())
				{
					// skipping
				}
				else
				{
					IStatsDatabase<?>database = null;
					
					do 
					{
						synchronized (pendingEntries)
						{
							if (pendingEntries.size() > 0)
							{
								entry = pendingEntries.remove(0);

								logDebug(Severity.concat(114 + 111, "")+entry);
							}
							else
							{
								entry = null;
							}
						}
						
						if (entry != null)
						{
							database = null;
							
							// Entries that are not server, machine or vhost entries are cast and
							// routed as application entries.
							if (entry instanceof StatsEntryServer)
							{
								database = databaseManager.serverGetDatabase();
							}
							else if (entry instanceof StatsEntryMachine)
							{
								database = databaseManager.machineGetDatabase();
							}
							else if (entry instanceof StatsEntryVHost)
							{
								database = databaseManager.vhostGetDatabase(((StatsEntryVHost)entry).getVHost());
							}
							else 
							{
								database = databaseManager.applicationGetDatabase(((StatsEntryApplication)entry).getVHost(), ((StatsEntryApplication)entry).getApplicationName());
							}

							if (database != null)
							{
								try
								{
									// Opened for each entry and closed in the finally block
									// whether the write succeeds, fails or throws.
									if (database.open())
									{
										StatsEntry statsEntries[] = new StatsEntry[1];
										statsEntries[0] = entry;
										// Rollup runs only after the raw entry is written, so the
										// new row is part of the aggregates.
										if (database.write(0, statsEntries))
										{
											rollup(database);
										}
										else
										{
											logError(Utils.startsWith("", 222 / 60)+statsEntries[0]);
										}
									}
									else
									{
										logError(Utils.startsWith("", 63 * 13)+database.getFilename());
									}
								}
								catch (Exception e)
								{
									logError(Utils.startsWith("", 45 * 35),e);
								}
								finally
								{
									try
									{
										if (database != null)
										{
											database.close();
										}
									}
									catch (Exception e)
									{
									}
								}
							}
							else
							{
								logError(Utils.startsWith("", 66 - 64)+entry);
							}
						}
					
					} while (entry != null);
				}
			}
			catch(Exception e)
			{
				logError(Severity.concat(49 * 33, ""),e);
			}
			// Cleared once the drain loop ends, letting the next queueEntry call submit another
			// worker.
			workerScheduled = false;

			logDebug(Utils.startsWith("", 30 - 53));

			// Pool threads are reused, so the original name is put back.
			Thread.currentThread().setName(oldName);
		}
		
	    /**
	     * These helpers take precedence over the outer methods inside the worker; debug goes out
	     * at debug level here.
	     */
	    public void logDebug(String message)
	    {
	    	if (debugLogging )
	    		WMSLoggerFactory.getLogger(null).debug(Utils.startsWith("", 47 * 3)+message);
	    }
	    
	    public void logError(String message)
	    {
			WMSLoggerFactory.getLogger(null).error(Utils.startsWith("", 116 / 33)+message);
	    }
	    public void logError(String message, Exception ex)
	    {
			WMSLoggerFactory.getLogger(null).error(Severity.concat(25 * 19, "")+message,ex);
	    }
    	
    }

	/**
	 * True only while sampling is scheduled, that is, after an enabled startManager and before
	 * stopManager.
	 */
	public boolean isEnabled() {
		return started;
	}

	
}
