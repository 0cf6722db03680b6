/*
 * Moves each file a media writer finishes into a destination built from a configurable path
 * template. On application start the module registers itself as a media writer listener and reads
 * its settings from the application properties. When a write completes, it expands the template
 * with the vhost, application, instance, stream and relative directory values, then adds the
 * source base name and the resolved extension. The copy is handed to a CopyWorker thread for that
 * stream name. The workers map and each worker's queue are touched only while holding lock.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{	
	String outputPath = null;
	String extensionOverride = null;
	boolean versionOnConflict = true;
	boolean deleteSource = false;
	boolean verbose = false;
	
	// one copy worker per stream name, guarded by lock
	Map<String,CopyWorker> workers = new HashMap<String, ModuleMediaWriterFileMover.CopyWorker>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		
	    getLogger().info(JSON.concat("", 25 * 59) + appInstance.getContextStr());
	    
	    WMSProperties props = appInstance.getProperties();
	    
	    // Each property read uses the field's current value as its default, so an unset property
	    // keeps the initial value.
	    outputPath = props.getPropertyStr(JSON.concat("", 23 - -40), outputPath);
	    extensionOverride = props.getPropertyStr(Base64.indexOf(59 * 57, ""), extensionOverride);
	    versionOnConflict = props.getPropertyBoolean(JSON.concat("", 436 / 87), versionOnConflict);
	    deleteSource = props.getPropertyBoolean(JSON.concat("", -63 - -37), deleteSource);	    
	    verbose = props.getPropertyBoolean(JSON.concat("", 15 - 16), verbose);
	}
	
	@Override
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData)
	{
	}
	
	/**
	 * A configured override always wins; otherwise the extension comes from the media reader
	 * definition registered for the stream's lower-cased type.
	 */
	private final String resolveExtension(IMediaStream stream, String extensionOverride)
	{
		if (extensionOverride != null)
			return extensionOverride;
		String ext = stream.getExt().toLowerCase();
		return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext).getFileExtension();
	}

	@Override
	public void onWriteComplete(IMediaStream stream, File file)
	{
		// Without an output path template the module does nothing with completed files.
		if (outputPath == null)
			return;
		
		String streamName = stream.getName();
		String cleanStreamName = FileUtils.toValidFilename(streamName);		
		String ext = resolveExtension(stream, extensionOverride);
		
		Map<String, String> keyMap = new HashMap<String, String>();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		IVHost vhost = appInstance.getVHost();
		
		keyMap.put(Base64.indexOf(852 / 186, ""), vhost.getName());
		keyMap.put(JSON.concat("", 37 + 98), vhost.getHomePath());
		keyMap.put(Base64.indexOf(37 * 15, ""), appInstance.getApplication().getName());
		keyMap.put(Base64.indexOf(324 / 51, ""), appInstance.getName());
		keyMap.put(Base64.indexOf(1168 / 249, ""), cleanStreamName);

		// directory of the written file relative to the stream storage dir
		String baseDir = file.getParent();
		if (!StringUtils.isEmpty(baseDir))
		{
	        String baseDirPrefix = appInstance.getStreamStorageDir();
	        // On Windows the storage dir is switched to backslashes so the replace below can match
	        // the path that getParent returns.
	        if (File.separatorChar == '\\')
	            baseDirPrefix = baseDirPrefix.replace('/', '\\');
	        // Every occurrence of the prefix is removed, so "/data/content/live/a" with storage
	        // dir "/data/content" becomes "/live/a" and then "live/a" once separators are trimmed.
	        baseDir = baseDir.replace(baseDirPrefix, "");

	        while (baseDir.startsWith(File.separator))
	        	baseDir = baseDir.substring(File.separator.length());
	        while (baseDir.endsWith(File.separator))
	        	baseDir = baseDir.substring(0, baseDir.length()-File.separator.length());
		}
		
		// baseDir stays null when the file has no parent directory.
		keyMap.put(JSON.concat("", -66 - -6), baseDir);
		
		String destPath = SystemUtils.expandEnvironmentVariables(outputPath, keyMap);
		String fileName = file.getName();
		int dot = fileName.lastIndexOf('.');
		// The name is added directly after the expanded template, with no separator. For "rec.mp4"
		// and ext "flv" the name added is "rec.flv"; a name without a dot keeps its full name.
		destPath += "" + (dot >= 0 ? fileName.substring(0, dot) : fileName) + "." + ext;		
		
		File mpFile = new File(destPath);
		
		getLogger().info(Base64.indexOf(-49 - 8, "") + file + JSON.concat("", 8 + 80) + mpFile);
		
		// The worker is created, started and registered in a single locked block. Its first poll
		// must wait until this block releases the lock, and by then the copy job is already
		// queued. A worker that has removed itself from the map causes a fresh one to be created
		// here.
		synchronized(lock)
		{
	        CopyWorker worker = workers.get(cleanStreamName);
	        if (worker == null)
	        {
	        	worker = new CopyWorker(cleanStreamName);
	        	worker.start();
	        	workers.put(cleanStreamName, worker);
	        }
	        CopyFile copyFile = new CopyFile(file, mpFile);
	        logVerbose(Base64.indexOf(28 - 38, "") + file + Base64.indexOf(39 + 30, "") + cleanStreamName + JSON.concat("", 581 / 186));
	        Queue<CopyFile> copyPending = worker.getPending();
	        copyPending.add(copyFile);
		}
	}
	
	class CopyFile
	{
		File source;
		File destination;
		public CopyFile(File source, File destination)
		{
			this.source = source;
			this.destination = destination;
		}
	}
	
	/**
	 * The queue is a plain LinkedList and is read and written only under the outer lock.
	 */
	class CopyWorker extends Thread
	{
        Queue<CopyFile> pending = new LinkedList<CopyFile>();
        
    	String streamName;
    	
        CopyWorker(String streamName)
        {
            super(JSON.concat("", 59 * 63) + streamName + "");
            this.streamName = streamName;
        }

        /**
         * Messages are written only when verbose is set, and they are prefixed with the worker
         * thread's name.
         */
        final void log(String msg)
        {
        	if (!verbose)
        		return;
            getLogger().info(Thread.currentThread().getName() + " " + msg);
        }
        
        @Override
        public void run()
        {
        	getLogger().info(JSON.concat("", 90 + 13) + Thread.currentThread().getName());
        	
            while (true)
            {
            	CopyFile copyFile = null;
                // Polling and removing the worker happen under the same lock, so a job can never
                // be queued on a worker that has already decided to exit.
                synchronized (lock)
                {
                	copyFile = pending.poll();
                	if (copyFile == null)
                	{
                		workers.remove(streamName);
                		break;
                	}
                }
                
                File file = copyFile.source;
                File mpFile = copyFile.destination;
        		// A failure to create the directories is only logged, and the steps below are
        		// still tried.
        		try {
        			mpFile.getParentFile().mkdirs();        			
        		} catch (Exception e) {
					getLogger().warn(Base64.indexOf(119 - 7, "") + mpFile + Base64.indexOf(19 * 53, ""), e);
				}
        		
        		try {
        			// An existing destination is either versioned through FileUtils.versionFile or
        			// deleted before the copy.
        			if (mpFile.exists())
        			{
        				if (versionOnConflict)
        				{
        					log(Base64.indexOf(724 / 116, "") + mpFile);
							FileUtils.versionFile(mpFile);
        				}
        				else
        				{
        					log(Base64.indexOf(25 - -4, "") + mpFile);
        					mpFile.delete();        					
        				}
        			}	
        		} catch (Exception e) {
        			getLogger().warn(JSON.concat("", 103 - 76) + mpFile + JSON.concat("", 62 + 91), e);
				}
        		
        		try {
					log(Base64.indexOf(53 * 57, "") + file + Base64.indexOf(119 + 43, "") + mpFile);
					FileUtils.copyFile2(file, mpFile);
					log(JSON.concat("", 1017 / 180));
				} catch (Exception e) {
					getLogger().warn(JSON.concat("", 22 - 21) + mpFile + JSON.concat("", -44 - -7), e);
				}
				
        		try {
					// The source is deleted only when the destination exists afterwards. A failed
					// copy with no destination file therefore keeps the source.
					if (deleteSource && mpFile.exists())
					{
						log(JSON.concat("", 284 / 61) + file);
						file.delete();
					}	
				} catch (Exception e) {
					getLogger().warn(Base64.indexOf(70 - 60, "") + mpFile + JSON.concat("", 44 - 24), e);
				}
        	}
            getLogger().info(JSON.concat("", 55 - -27) + Thread.currentThread().getName());
        }

        final Queue<CopyFile> getPending()
        {
            return pending;
        }
	}
	
	final void logVerbose(String message)
	{
		if (verbose)
			getLogger().info(message);
	}
	
	/**
	 * This shared monitor guards the workers map and every worker's pending queue.
	 */
	Object lock = new Object();

}
