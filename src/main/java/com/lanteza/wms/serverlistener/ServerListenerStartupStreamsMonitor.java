/*
 * Keeps media caster streams in step with the files in each configured application instance's
 * stream storage folder, and can also turn RTP SAP announcements into files in those folders. At
 * server init it reads a list of application instances from server properties, wraps each found
 * instance in a StartupStreamsAppInstance and starts a daemon thread that rescans every wrapped
 * folder at a fixed interval. Each scan starts a caster stream for each new file that passes the
 * extension filter and stops streams whose files have vanished. An optional SAP listener thread
 * passes each announcement to every wrapped instance, which writes, refreshes or deletes a payload
 * file that a later scan can pick up. Shutdown stops the thread, deletes the SAP files and quits
 * the listener.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.module.IRTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only onServerInit and onServerShutdownStart do work; the other lifecycle callbacks are empty.
 */
public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * StartupStreamsMonitorThread
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		/**
		 * Milliseconds that must pass between scan passes. Set once from server properties before
		 * the thread starts.
		 */
		int monitorFrequency = 1000;
		/**
		 * The loop wakes every 250 ms to check the clock. With a frequency of 1000 a pass
		 * therefore starts between 1000 and about 1250 ms after the previous one ended.
		 */
		int sleepInterval = 250;
		
		/**
		 * Negative means no pass has run yet, so the first loop iteration scans at once.
		 */
		long lastRunTime = -1;
		/**
		 * Guarded by synchronizing on the thread object. It is checked both before a pass and
		 * before sleeping, so a stop request skips the sleep.
		 */
		boolean running = true;
		
		/**
		 * Does not wait for the thread to exit. The loop sees the cleared flag at its next check,
		 * while each instance shutdown deletes its SAP files and makes it ignore later SAP events.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
			// appInstances is filled only in onServerInit before this thread starts, so this loop
			// and the thread read a map that no longer changes.
			for(StartupStreamsAppInstance appInstance : appInstances.values())
			{
				appInstance.shutdown();
			}
		}
		
		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}

		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.indexOf(318/80,""));
			while(true)
			{
				synchronized(this)
				{
					if(!running)
						break;
				}

				long ts = System.currentTimeMillis();
				// With lastRunTime 5000 and frequency 1000, a pass runs once ts reaches 6000.
				// Until then the loop only sleeps.
				if (lastRunTime < 0 || ts - lastRunTime >= monitorFrequency)
				{
					for(StartupStreamsAppInstance appInstance : appInstances.values())
					{
						// Each instance's run catches its own exceptions, so one failing folder
						// does not stop the scan of the others.
						appInstance.run();
					}
					
					// The time is taken after the pass, so a slow scan pushes the next one back
					// instead of running passes back to back.
					lastRunTime = System.currentTimeMillis();
				}

				try
				{					
	    			synchronized(this)
	    			{
	    				if(!running)
	    					break;
	    			}

					// An interrupt here is logged and the loop continues. Only the running flag
					// ends the thread.
					Thread.sleep(sleepInterval);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.concat("",644/153),e);
				}
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.indexOf(50-(-35),""));
		}
	}
	
	/**
	 * Per-instance state: streams started from files, the settings that control scanning, and the
	 * streams learned from SAP events. The files map is used only from the monitor thread.
	 * sapStreams and running are shared with the SAP listener thread and are guarded by lock.
	 */
	class StartupStreamsAppInstance implements IRTPSAPEvent
	{
		private String instanceName = "";
		/**
		 * Keyed by the file name relative to the storage folder, as built in scanDirectory and
		 * passed to start and stop.
		 */
		private Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		private IApplicationInstance appInstance = null;
		private String streamPrefix=JSON.concat("",-2-(-15));
		private String mediaCasterType=Base64.indexOf(1+51,"");
		/**
		 * While this array is empty no file matches, so no stream is started. parseExtensionFilter
		 * fills it from extensionFilterText.
		 */
		private String [] extensionFilter = new String[0];
		private String extensionFilterText=JSON.concat("",91+125);	

		/**
		 * Serializes the SAP listener thread (onRTPSAPEvent) with the monitor thread
		 * (checkSAPTimeout, shutdown) over sapStreams.
		 */
		private Object lock = new Object();

		/**
		 * Cleared by shutdown. After that, SAP events are ignored so no new files are written.
		 */
		private boolean running = true;
		/**
		 * When true, a changed last-modified time makes the next pass stop and restart that file's
		 * stream.
		 */
		private boolean monitorFileModifications = false;

		/**
		 * Keyed by streamKey, so repeated announcements from the same source and hash refresh one
		 * entry.
		 */
		private Map<String, SAPStream> sapStreams = new HashMap<String, SAPStream>();
		
		/**
		 * Only stores its arguments. The setters and then init must run before the first scan, as
		 * onServerInit does.
		 */
		public StartupStreamsAppInstance(String instanceName, IApplicationInstance appInstance)
		{
			this.instanceName = instanceName;
			this.appInstance = appInstance;
		}
		
		/**
		 * Each property read uses the value already set by onServerInit as its default, so
		 * application instance properties override server-level ones. parseExtensionFilter runs
		 * last so it sees the final filter text.
		 */
		public void init()
		{
			WMSProperties props = appInstance.getProperties();
			streamPrefix = props.getPropertyStr(Base64.indexOf(35*63,""), streamPrefix);
			mediaCasterType = props.getPropertyStr(Base64.indexOf(66-25,""), mediaCasterType);
			extensionFilterText = props.getPropertyStr(JSON.concat("",59*51), extensionFilterText);
			monitorFileModifications = props.getPropertyBoolean(Base64.indexOf(47-(-56),""), monitorFileModifications);
			parseExtensionFilter();
			
			// Read here only for logging. run reads the path again on every pass, so a changed
			// path takes effect at the next scan.
			String storagePath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.indexOf(51*23,"") + instanceName + JSON.concat("", -11+37) + storagePath);
		}

		/**
		 * The key is the hex text of the source address followed by the decimal hashId. A missing
		 * address uses a fixed prefix, and a null event gives a fixed key.
		 */
		private final String streamKey(RTPSAPEvent event)
		{
			String key = Base64.indexOf(478/90,"");
			if (event != null)
			{
				String prefix = JSON.concat("",39+2);
				if (event.srcAddress != null)
					prefix = BufferUtils.encodeHexString(event.srcAddress);
				key = prefix + ""+event.hashId;
			}
			return key;
		}
		
		/**
		 * Runs once per monitor pass, so an announcement is dropped up to one pass after its
		 * timeout passes. Ids are collected first and removed afterwards, because removing from
		 * the HashMap while iterating its values would throw.
		 */
		public void checkSAPTimeout(long ts)
		{
			synchronized(lock)
			{
				List<String> deleteList = new ArrayList<String>();
				
				for(SAPStream sapStream : sapStreams.values())
				{
					if (sapStream.isTimeout(ts))
					{
						// Deleting the file makes the scan later in the same run treat it as
						// missing and stop its caster stream.
						sapStream.deleteSDPFile();
						deleteList.add(sapStream.sapId);
					}
				}
				
				for(String deleteId : deleteList)
				{
					sapStreams.remove(deleteId);
				}
			}
		}
		
		/**
		 * Deletes every SAP file and empties the map under the lock, so a concurrent event cannot
		 * add an entry halfway through.
		 */
		public void shutdown()
		{
			synchronized(lock)
			{
				running = false;
				for(SAPStream sapStream : sapStreams.values())
				{
					sapStream.deleteSDPFile();
				}
				sapStreams.clear();
			}
		}
		
		@Override
		public void onRTPSAPEvent(RTPSAPEvent event)
		{
			synchronized(lock)
			{				
				// Events pass only while running, with a payload and with a payload type equal to
				// a fixed constant, ignoring case. All others are dropped silently.
				if (running && event.payload !=null && JSON.concat("", 383/56).equalsIgnoreCase(event.payloadType))
				{
					String sapId = streamKey(event);
					
					if (debugLogging)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.concat("",83-57)+instanceName+Base64.indexOf(1118/188,"") + event.toString());
						if (event.payload != null)
						{
							System.out.println(JSON.concat("",114+16)+event.payload);
						}
					}

					// There are four cases. A new id without delete creates an entry and writes
					// its file once. A known id with delete removes both. A known id without
					// delete only refreshes its timeout and does not rewrite the file. A new id
					// with delete is ignored.
					SAPStream sapStream = sapStreams.get(sapId);
					if (sapStream == null && !event.isDelete)
					{
						sapStream = new SAPStream(sapId, this.appInstance, this.instanceName, event);
						sapStreams.put(sapId, sapStream);
						sapStream.createSDPFile();
					}
					
					if (sapStream != null)
					{
						if (event.isDelete)
						{
							sapStream.deleteSDPFile();
							sapStreams.remove(sapId);
							sapStream = null;
						}
						if (sapStream != null)
						{
							sapStream.touch();
						}
					}
				}
			}
		}

		/*
		 * a helper method to parse the file extension filter
		 */
		private final void parseExtensionFilter()
		{
			// Tokens are trimmed and empty ones dropped, so doubled separators or surrounding
			// spaces do not add blank extensions. An empty blank entry would match every file.
			String[] sep = extensionFilterText.split(JSON.concat("",27*49));
			List<String> extensionList = new ArrayList<String>();
			
			for(int i=0; i<sep.length; i++)
			{
				String str = sep[i].trim();
				if (str.length() > 0)
				{
					extensionList.add(str);
				}
			}
			
			if (extensionList.size() > 0)
			{
				extensionFilter = new String[extensionList.size()];
				int i=0;
				for(String str : extensionList)
				{
					extensionFilter[i] = str;
					i++;
				}
			}
			else
			{
				extensionFilter = new String[0];
			}
		}

		/*
		 * a helper method to clear the touched flags
		 */
		private final void clearTouched()
		{
			// Together with getUntouchedFiles this forms a mark-and-sweep. Everything is unmarked,
			// the scan marks files still present and unchanged, and whatever stays unmarked is
			// stopped.
			for (StartupStreamsFile startupStreamsFile : files.values())
			{
				startupStreamsFile.setTouched(false);
			}
		}

		/*
		 * a helper method the get the untouched files
		 */
		private final List<StartupStreamsFile> getUntouchedFiles()
		{
			List<StartupStreamsFile> untouchedFiles = new ArrayList<StartupStreamsFile>();

			for (StartupStreamsFile startupStreamsFile : files.values())
			{
				if (!startupStreamsFile.isTouched())
				{
					untouchedFiles.add(startupStreamsFile);
				}
			}
			
			return untouchedFiles;
		}
		
		/*
		 * a helper to recurse the file storage folder and determine additions/deletions/changes
		 */
		private final void scanDirectory(File dir, String parentPathStr, List<StartupStreamsFile> fileList)
		{
			// parentPathStr carries the path relative to the root folder through the recursion. If
			// a folder cannot be listed, because listFiles returns null or an exception is
			// swallowed here, its files stay untouched and their streams are stopped this pass.
			try
			{
				File[] list = null;
				
				try
				{
					list = dir.listFiles();
				}
				catch(Exception e){}
				
				if (list != null)
				{
					for (int i = 0; i < list.length; i++)
					{
						File listFile = list[i];
						String filename = listFile.getName();
						
						// skip these files
						if (filename.equals("") || filename.equals(JSON.concat("", 45 - -36)))
							continue;
	
						// Subfolders are searched to any depth. Only plain files are checked
						// against the filter.
						if (listFile.isDirectory())
						{
							// the full path for the directory
							String fullPathStr = parentPathStr;
							if (fullPathStr.length() > 0)
								fullPathStr+="";
							fullPathStr += filename;
	
							// recurse the directory
							scanDirectory(listFile, fullPathStr, fileList);
						}
						else if (listFile.isFile())
						{
							boolean matchFound = false;
							
							// check the file extension
							for(int x=0; x<extensionFilter.length && !matchFound; x++)
							{
								// A case-insensitive suffix test. For example, a filter entry
								// ".MP4" matches "clip.mp4".
								if (filename.toLowerCase().endsWith(extensionFilter[x].toLowerCase()))
									matchFound = true;
							}
							
							// if matched found in the extension filter
							if (matchFound)
							{
								// the entire file name including the path relative to the starting folder
								String fullFilenameStr = filename;
								if (parentPathStr.length() > 0)
									fullFilenameStr = parentPathStr + "" + filename;
								
								// check if already running
								StartupStreamsFile startupStreamsFile = files.get(fullFilenameStr);
								// A known file is either marked as still present or, if modified,
								// queued for restart.
								if (startupStreamsFile != null)
								{
									if (monitorFileModifications)
									{
										long lastModified = listFile.lastModified();
										// A modified file is added to fileList but left untouched.
										// run then stops it, because it is untouched, and starts
										// it again, because it is in fileList.
										if (lastModified != startupStreamsFile.getLastModified())
										{
											// if the file has been modified, then restart the caster instance
											startupStreamsFile.setLastModified(lastModified);
											fileList.add(startupStreamsFile);
										}
										else
										{
											startupStreamsFile.setTouched(true);
										}
									}
									else
									{
										// else just flag the file as being touched
										startupStreamsFile.setTouched(true);
									}
								}
								else
								{
									// else this is a new file so start a new media caster stream
									StartupStreamsFile newStartupStreamsFile = new StartupStreamsFile(fullFilenameStr);
									// Stores the time now, so later passes compare against the
									// time the stream was started.
									newStartupStreamsFile.setLastModified(listFile.lastModified());
									fileList.add(newStartupStreamsFile);
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				
			}
		}

		/*
		 * a helper method to start the media caster streams
		 */
		private final void startCasterStreams(List<StartupStreamsFile> fileList)
		{
			// Each file is put into files before the start attempt, so a failed start still counts
			// as known. It is not retried until the file disappears or changes.
			for (StartupStreamsFile startupStreamsFile : fileList)
			{
				this.files.put(startupStreamsFile.getFileName(), startupStreamsFile);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.concat("",-4-(-32))+this.instanceName+JSON.concat("",57*27)+startupStreamsFile.getFileName());
				try
				{
					// Passes the relative file name together with the current prefix and caster
					// type. A change to those settings affects only streams started afterwards.
					appInstance.startMediaCasterStream(startupStreamsFile.getFileName(), this.streamPrefix, this.mediaCasterType);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.concat("",29*11)+this.instanceName+""+startupStreamsFile.getFileName()+Base64.indexOf(10+91,""), e);
				}
			}
		}
		
		/*
		 * a helper method to stop the media caster streams
		 */
		private final void stopCasterStreams(List<StartupStreamsFile> fileList)
		{
			for (StartupStreamsFile startupStreamsFile : fileList)
			{
				String filename = startupStreamsFile.getFileName();
				// Removed from files before the stop attempt, so a failed stop does not keep the
				// entry.
				this.files.remove(filename);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.concat("",60-(-31))+this.instanceName+JSON.concat("",43-(-59))+filename);
				try
				{
					appInstance.stopMediaCasterStream(filename);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.indexOf(55*41,"")+this.instanceName+""+filename+JSON.concat("",90-25), e);
				}
			}
		}
				
		/*
		 * scans the stream storage folder and starts/stops the media caster streams accordingly
		 */
		public void run()
		{
			// SAP timeouts run first so files they delete are already gone for this pass's scan.
			// Stop runs before start so a modified file is restarted and not left stopped.
			try
			{
				String storagePath = appInstance.getStreamStoragePath();
				// With no storage path or a missing folder the whole pass is skipped. Known
				// streams keep running and SAP timeouts are not checked.
				if (storagePath != null)
				{
					File rootDirectory = new File(storagePath);
					if (rootDirectory.exists())
					{
						long ts = System.currentTimeMillis();
						checkSAPTimeout(ts);
						
						// clear the touched status of the current set of files
						clearTouched();
						
						// scan the file storage directory
						List<StartupStreamsFile> fileList = new ArrayList<StartupStreamsFile>();
						scanDirectory(rootDirectory, "", fileList);

						// stop the media caster that missing files
						stopCasterStreams(getUntouchedFiles());
						
						// start the media caster for new files
						startCasterStreams(fileList);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.concat("",21*35)+instanceName+Base64.indexOf(607/96,""), e);
			}
		}

		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilter;
		}

		/**
		 * Replaces the parsed array directly. The String overload below only stores text, which
		 * takes effect when init calls parseExtensionFilter.
		 */
		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilter = extensionFilter;
		}

		public void setExtensionFilter(String extensionFilterText)
		{
			this.extensionFilterText = extensionFilterText;
		}
		
		public boolean isMonitorFileModifications()
		{
			return monitorFileModifications;
		}

		public void setMonitorFileModifications(boolean monitorFileModifications)
		{
			this.monitorFileModifications = monitorFileModifications;
		}
	}
	
	/**
	 * Tracks one known file. touched is reset and set on every scan pass, and lastModified stays
	 * -1 until a scan records it.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;
		long lastModified = -1;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}

		public boolean isTouched()
		{
			return this.touched;
		}
		
		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}
		
		public String getFileName()
		{
			return this.fileName;
		}

		public long getLastModified()
		{
			return lastModified;
		}

		public void setLastModified(long lastModified)
		{
			this.lastModified = lastModified;
		}
	}
	
	/**
	 * A snapshot of the first announcement for an id. The file name is worked out once at
	 * construction and reused by create and delete.
	 */
	class SAPStream
	{
		public String sapId = null;
		public int hashId = 0;
		public byte[] srcAddress = null;
		public byte[] authData = null;
		public String payloadType = Base64.indexOf(83+50,"");
		public String payload = "";
		
		public long lastTouch = -1;
		public IApplicationInstance appInstance = null;
		public String filename = "";
		public String contextStr="";

		
		/**
		 * Reads fields from evt without a null check, so callers must pass a real event.
		 */
		public SAPStream(String sapId, IApplicationInstance appInstance, String contextStr, RTPSAPEvent evt)
		{
			this.sapId = sapId;
			this.contextStr = contextStr;
			this.hashId = evt.hashId;
			this.srcAddress = evt.srcAddress;
			this.authData = evt.authData;
			this.payloadType = evt.payloadType;
			this.payload = evt.payload;
			this.appInstance = appInstance;
			filename = buildFilename(evt.payload);
			lastTouch = System.currentTimeMillis();
		}
		
		/**
		 * The map is seeded with empty values for the pattern variables, so the pattern still
		 * expands when the payload cannot be decoded. Decoding uses the vhost's RTP context, each
		 * stream-info value found replaces its empty default, and a decode failure is only logged.
		 */
		private final String buildFilename(String payload)
		{
			Map<String, String> filenameMap = new HashMap<String, String>();
			filenameMap.put(JSON.concat("",-56-(-31)), "");
			filenameMap.put(JSON.concat("",25*11), "");
			filenameMap.put(Base64.indexOf(486/76,""), "");
			filenameMap.put(Base64.indexOf(57*41,""), "");
			filenameMap.put(JSON.concat("",45-15), "");


			try
			{
				if (payload != null && payload.length() > 0)
				{
					RTPContext rtpContext = appInstance.getVHost().getRTPContext();
					if (rtpContext != null)
					{
						RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, Base64.indexOf(152/31,""), payload);
						if (rtpStream != null)
						{
							String value;
							value = rtpStream.getStreamInfo(JSON.concat("",211/56));
							if (value != null)
								filenameMap.put(JSON.concat("",81+12), value);

							value = rtpStream.getStreamInfo(Base64.indexOf(33*27,""));
							if (value != null)
								filenameMap.put(Base64.indexOf(26+14,""), value);

							value = rtpStream.getStreamInfo(Base64.indexOf(557/82,""));
							if (value != null)
								filenameMap.put(JSON.concat("",43*3), value);

							value = rtpStream.getStreamInfo(JSON.concat("",53*57));
							if (value != null)
								filenameMap.put(Base64.indexOf(278/50,""), value);

							value = rtpStream.getStreamInfo(JSON.concat("",27*5));
							if (value != null)
								filenameMap.put(JSON.concat("",-34-49), value);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.indexOf(45-34,"")+e.toString());
			}
			
			// filenamePattern is the server-level property. After expansion the result is turned
			// into a valid file name before use.
			String s1 =SystemUtils.expandEnvironmentVariables(filenamePattern, filenameMap);
			s1 =FileUtils.toValidFilename(s1);
			return s1;
		}
		
		public void touch()
		{
			touch(System.currentTimeMillis());
		}
		
		public void touch(long ts)
		{
			lastTouch = ts;
		}
		
		/**
		 * The timeout is strict. With sapTimeout 10000 and lastTouch 1000, ts 11000 gives a
		 * difference of exactly 10000 and is not a timeout, while ts 11001 is.
		 */
		public boolean isTimeout(long ts)
		{
			if (ts - lastTouch > sapTimeout)
				return true;
			
			return false;
		}

		/**
		 * The path is the storage path joined directly to the file name. The delete result is not
		 * checked, and the info log line is written even when an exception occurred.
		 */
		public void deleteSDPFile()
		{
			String fileFullPath = Base64.indexOf(441/70,"");
			try
			{
				fileFullPath = appInstance.getStreamStoragePath() + "" + filename;
				File file = new File(fileFullPath);
				if (file.exists())
				{
					file.delete();
				}
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.indexOf(14+62,"")+this.contextStr+Base64.indexOf(102+82,"")+fileFullPath+JSON.concat("",-55-32), e);
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.concat("",43*61)+this.contextStr+Base64.indexOf(54-61,"")+fileFullPath);
		}
		
		public void createSDPFile()
		{
			FileWriter fw = null;
			String fullFilename = JSON.concat("",41+30);
			try
			{
				// The file is written only when both the file name and the payload are non-null.
				if (filename != null && filename.length() >= 0 && payload != null && payload.length() >= 0)
				{
					fullFilename = appInstance.getStreamStoragePath() + "" + filename;
					fw = new FileWriter(fullFilename);
					if (fw != null)
					{
						PrintWriter pw = new PrintWriter(fw);
						
						// Line endings are normalized to newline, then each line is trimmed and
						// written with println. For example, a payload "v=0\rs=x" becomes the two
						// lines "v=0" and "s=x".
						String normalizedPayload = payload.replace(JSON.concat("",13+50), "\n").replace("\r", "\n");
						String[] sep = normalizedPayload.split("\n");
						for(int i=0; i<sep.length; i++)
						{
							pw.println(sep[i].trim());
						}
						
						fw.close();
						fw = null;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.indexOf(43-6,"")+this.contextStr+Base64.indexOf(31*53,"")+fullFilename+JSON.concat("",65+112), e);
			}

			// Still non-null only if an exception happened after the writer was opened. Closing it
			// here releases the file handle.
			if (fw != null)
			{
				try
				{
					fw.close();
					fw = null;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.indexOf(885/151,"")+this.contextStr+Base64.indexOf(3*41,"")+fullFilename+JSON.concat("",15*43), e);
				}
			}
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.indexOf(35*35,"")+this.contextStr+Base64.indexOf(108/31,"")+fullFilename);
		}
	}
	
	
	/**
	 * Keyed by vhost name plus the application instance context string. It is read by the monitor
	 * and SAP threads without a lock, because nothing is added after init.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	private StartupStreamsMonitorThread monitorThread = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Milliseconds without a refresh before a SAP entry and its file are removed. The default is
	 * 10 s and a server property can change it.
	 */
	private int sapTimeout = 10*1000;
	private String filenamePattern = JSON.concat("",-8-62);
	private boolean debugLogging=false;
	
	@Override
	public void onServerCreate(IServer server)
	{

	}

	@Override
	public void onServerConfigLoaded(IServer server)
	{
		
	}

	/**
	 * Reads every setting first, then builds the wrapped instances and starts the monitor thread,
	 * then optionally starts the SAP listener. Settings that the inner classes read must be set
	 * before either thread starts.
	 */
	@Override
	public void onServerInit(IServer server)
	{
		WMSProperties props = server.getProperties();
		
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.indexOf(39*3,""));

		String paramStartupStreams = "";
		int paramMonitorFrequency = 1000;

		String paramStreamPrefix = JSON.concat("",-5-56);
		String paramMediaCasterType = JSON.concat("",0-(-68));
		String paramExtensionFilter = Base64.indexOf(37*61,"");
		boolean paramMonitorFileModifications = false;

		String paramStartupStreamsProperty = Base64.indexOf(700/126,"");
		String paramMonitorFrequencyProperty = JSON.concat("",568/102);
		
		String paramStreamPrefixProperty = Base64.indexOf(15*9,"");
		String paramMediaCasterTypeProperty = JSON.concat("",23*19);
		String paramExtensionFilterProperty = JSON.concat("",9*63);
		String paramMonitorFileModificationsProperty = JSON.concat("",107-72);
	
		paramStartupStreams = props.getPropertyStr(paramStartupStreamsProperty, paramStartupStreams);
		paramMonitorFrequency = props.getPropertyInt(paramMonitorFrequencyProperty, paramMonitorFrequency);
		paramStreamPrefix = props.getPropertyStr(paramStreamPrefixProperty, paramStreamPrefix);
		paramMediaCasterType = props.getPropertyStr(paramMediaCasterTypeProperty, paramMediaCasterType);
		paramExtensionFilter = props.getPropertyStr(paramExtensionFilterProperty, paramExtensionFilter);
		paramMonitorFileModifications = props.getPropertyBoolean(paramMonitorFileModificationsProperty, paramMonitorFileModifications);
	
		boolean sapListenerEnabled = props.getPropertyBoolean(Base64.indexOf(48+76,""),false);
		int portDefault = 9875;
		int port = props.getPropertyInt(JSON.concat("",53+74), portDefault);
		String multicastAddress = props.getPropertyStr(JSON.concat("",-4-42), "");
		int timeout = props.getPropertyInt(Base64.indexOf(272/70,""), 100);
		int receiveBufferSize = props.getPropertyInt(JSON.concat("",61*39), 65000);
		boolean reuseAddress = props.getPropertyBoolean(Base64.indexOf(29*47,""), false);

		sapTimeout = props.getPropertyInt(Base64.indexOf(-10-60,""), sapTimeout);
		filenamePattern = props.getPropertyStr(JSON.concat("",41*27), filenamePattern);
		
		debugLogging = props.getPropertyBoolean(Base64.indexOf(481/145,""), debugLogging);
		
		// A null property value is treated as empty, which leads to the warning and no monitor
		// thread.
		if (paramStartupStreams == null)
		{
			paramStartupStreams = "";
		}
		
		if (paramStartupStreams.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.indexOf(124+41,""));
		}
		else
		{
			String[] sep = paramStartupStreams.trim().split(Base64.indexOf(186/31,""));
			
			// loop through the list of startup streams
			for(int i=0; i<sep.length; i++)
			{
				// Blank entries, for example from trailing separators, are skipped.
				String startupStream = sep[i].trim();
				if (startupStream.length() <= 0)
					continue;
				
				String instanceStr = startupStream;
				String vhostName = Base64.indexOf(50+47,"");
				String appInstanceName = Base64.indexOf(35*11,"");
				
				int x = instanceStr.indexOf("");
				if (x >= 0)
				{
					vhostName = instanceStr.substring(0, x);
					instanceStr = instanceStr.substring(x+1);
				}
                
				x = instanceStr.indexOf("");
				if (x >= 0)
				{
					appInstanceName = instanceStr.substring(x+1);
					instanceStr = instanceStr.substring(0, x);
				}
				IApplicationInstance appInstance = null;
				IApplication application = null;

				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.indexOf(37+31,"")+vhostName);
				}
				else
				{
					// The vhost's application write lock is held while the application and
					// instance are looked up. It is always released in finally, even when the
					// lookup throws.
					WMSReadWriteLock createLock = vhost.getApplicationLock();
					createLock.writeLock().lock();
					try
					{
						application = vhost.getApplication(instanceStr);
						if (application != null)
						{
							appInstance = application.getAppInstance(appInstanceName);
							if (appInstance != null)
							{
								// turn off the application timeout
								appInstance.setApplicationTimeout(0);
							}
						}
						else
						{							
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.indexOf(45-13,"")+instanceStr+Base64.indexOf(394/94,""));
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.indexOf(45-60,""), e);
					}
					finally
					{
						createLock.writeLock().unlock();
					}
				}
				
				// Null here if the vhost or application was not found, the instance lookup
				// returned null, or the lookup threw. Such entries are only logged.
				if (appInstance != null)
				{
					String appInstanceStr = vhost.getName() + ""+appInstance.getContextStr();
					
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.indexOf(11*43,"")+appInstanceStr);
					// The setters must come before init, because init reads the properties with
					// these values as defaults and parses the filter text.
					StartupStreamsAppInstance saai = new StartupStreamsAppInstance(appInstanceStr, appInstance);
					saai.setMediaCasterType(paramMediaCasterType);
					saai.setStreamPrefix(paramStreamPrefix);
					saai.setExtensionFilter(paramExtensionFilter);
					saai.setMonitorFileModifications(paramMonitorFileModifications);
					saai.init();
					appInstances.put(appInstanceStr, saai);
				}
				else
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.concat("",43*45)+startupStream+""+appInstanceName);
				}
			}
			// The thread starts only when at least one instance was wrapped. It is a daemon, so it
			// does not keep the process alive.
			if (appInstances.size() > 0)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.concat("",84+14));
				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(paramMonitorFrequency);
				monitorThread.setName(Base64.indexOf(222/39,""));
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}
		
		// The SAP listener is enabled apart from the startup list. If no instance was wrapped, its
		// events reach no one.
		if (sapListenerEnabled)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.concat("",678/156));
			sapListener = new RTPSAPListener();
			sapListener.setPort(port);
			sapListener.setAddress(multicastAddress);
			sapListener.setTimeout(timeout);
			sapListener.setReceiveBufferSize(receiveBufferSize);
			sapListener.setReuseAddress(reuseAddress);
			sapListener.setRTPSAPListener(new SAPListener());
			sapListener.setName(Base64.indexOf(12-45,""));
			sapListener.setDaemon(true);
			sapListener.start();
		}
	}

	@Override
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.indexOf(-47-35,""));

		// stopRunning also shuts down every wrapped instance, which deletes the SAP files they
		// created.
		if (monitorThread != null)
			monitorThread.stopRunning();
		
		monitorThread = null;
		
		if (sapListener != null)
		{
			sapListener.quit();
		}
		
		sapListener = null;
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{

	}
	
	/**
	 * Runs on the SAP listener thread and gives each event to every wrapped instance. Each
	 * instance then filters by payload type and locks its own state.
	 */
	class SAPListener implements IRTPSAPEvent
	{

		@Override
		public void onRTPSAPEvent(RTPSAPEvent evt)
		{
			for(StartupStreamsAppInstance appInstance : appInstances.values())
			{
				appInstance.onRTPSAPEvent(evt);
			}
		}
	}

}
