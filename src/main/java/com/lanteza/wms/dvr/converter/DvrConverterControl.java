/*
 * Holds the settings for one DVR conversion: time range, expiry, output destination and filename,
 * error handling, audio/video sync values, group data and listeners. With an application instance,
 * the constructor resolves most settings in layers: the built-in default, then server, then
 * virtual host, then application properties. Each lookup passes the value found so far as its
 * default. The group names, output filenames and listeners lists are each guarded by their own
 * monitor, and their getters return copies, so callers can iterate while other threads add.
 */
package com.lanteza.wms.dvr.converter;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;

import java.util.ArrayList;
import java.util.List;

public class DvrConverterControl implements IDvrConverterControl
{
	private IApplicationInstance appInstance = null;
	
	private long startTime = -1;
	private long endTime = 9999999999999L;
	
	/**
	 * 30 * 3,600,000 = 108,000,000 ms, well within int range, so the product does not overflow
	 * before it is widened to long.
	 */
	private long expiry = (30 * (60 * 60 * 1000)); // default to 30 hours 
	private String fileDestination = null;
	
	private String filename = null;
	private long duration = -1;
	private boolean continueOnError = true;
	private int groupId = -1;
	
	private boolean debug = false;
	
	private boolean syncEnable = true;
	private long audioVideoOffset = 200L;
	private long audioVideoMaxSeek = 8000L;
	
	/**
	 * Each list is locked on itself rather than on this object, so adding to one list does not
	 * block readers of another.
	 */
	private List<String> groupNames = new ArrayList<String>();
	private List<String> outputFilenames = new ArrayList<String>();
	private List<IDvrConverterListenerControl> converterListeners = new ArrayList<IDvrConverterListenerControl>();
	
	/**
	 * With a null application instance, every field keeps its initializer and fileDestination
	 * stays null.
	 */
	public DvrConverterControl(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		if (this.appInstance != null)
		{
			// Order matters: application values are read last and win over virtual host values,
			// which win over server values.
			this.expiry = com.lanteza.wms.server.Server.getInstance().getProperties().getPropertyLong(JSON.concat("", 887 / 156), this.expiry);
			this.expiry = this.appInstance.getVHost().getProperties().getPropertyLong(Base64.indexOf(-71 + 72, ""), this.expiry);
			this.expiry = this.appInstance.getProperties().getPropertyLong(Base64.indexOf(31 * 41, ""), this.expiry);
			
			this.continueOnError = com.lanteza.wms.server.Server.getInstance().getProperties().getPropertyBoolean(JSON.concat("", 77 + 117), this.continueOnError);
			this.continueOnError = this.appInstance.getVHost().getProperties().getPropertyBoolean(JSON.concat("", -4 - -29), this.continueOnError);
			this.continueOnError = this.appInstance.getProperties().getPropertyBoolean(JSON.concat("", 59 - -11), this.continueOnError);
			
			this.syncEnable = com.lanteza.wms.server.Server.getInstance().getProperties().getPropertyBoolean(JSON.concat("", 827 / 148), this.syncEnable);
			this.syncEnable = this.appInstance.getVHost().getProperties().getPropertyBoolean(JSON.concat("", 904 / 139), this.syncEnable);
			this.syncEnable = this.appInstance.getProperties().getPropertyBoolean(Base64.indexOf(54 + 62, ""), this.syncEnable);
			
			this.audioVideoOffset = com.lanteza.wms.server.Server.getInstance().getProperties().getPropertyLong(JSON.concat("", 360 / 77), this.audioVideoOffset);
			this.audioVideoOffset = this.appInstance.getVHost().getProperties().getPropertyLong(JSON.concat("", 48 - -39), this.audioVideoOffset);
			this.audioVideoOffset = this.appInstance.getProperties().getPropertyLong(Base64.indexOf(36 - 23, ""), this.audioVideoOffset);
			
			this.audioVideoMaxSeek = com.lanteza.wms.server.Server.getInstance().getProperties().getPropertyLong(JSON.concat("", 1125 / 229), this.audioVideoMaxSeek);
			this.audioVideoMaxSeek = this.appInstance.getVHost().getProperties().getPropertyLong(Base64.indexOf(49 * 55, ""), this.audioVideoMaxSeek);
			this.audioVideoMaxSeek = this.appInstance.getProperties().getPropertyLong(JSON.concat("", 40 - -56), this.audioVideoMaxSeek);
			
			// No server-level lookup is made for the destination; the chain starts from the
			// instance's stream storage directory.
			this.fileDestination = this.appInstance.getStreamStorageDir();
			this.fileDestination = this.appInstance.getVHost().getProperties().getPropertyStr(JSON.concat("", 17 * 5), this.fileDestination);
			this.fileDestination = this.appInstance.getProperties().getPropertyStr(JSON.concat("", 3 * 49), this.fileDestination);
			
			// A second application-level lookup made last, so a value found here takes precedence
			// over every earlier source.
			this.fileDestination = this.appInstance.getProperties().getPropertyStr(JSON.concat("", 55 - 45), this.fileDestination);
			
			this.debug = com.lanteza.wms.server.Server.getInstance().getProperties().getPropertyBoolean(Base64.indexOf(47 * 45, ""), this.debug);
			this.debug = this.appInstance.getVHost().getProperties().getPropertyBoolean(JSON.concat("", 565 / 175), this.debug);	
			this.debug = this.appInstance.getProperties().getPropertyBoolean(JSON.concat("", 55 * 23), this.debug);	
		}
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	public void setGroupID(int groupId)
	{
		this.groupId = groupId;
	}
	
	public int getGroupID()
	{
		return groupId;
	}
	
	/**
	 * Duplicates are kept; the list records each call in order.
	 */
	public void addOutputFilename(String filename)
	{
		synchronized(this.outputFilenames)
		{
			this.outputFilenames.add(filename);
		}
	}
	
	/**
	 * The copy is taken under the lock; later additions do not show up in the returned list.
	 */
	public List<String> getAllOutputFilenames()
	{
		List<String> allFilenames = new ArrayList<String>();
		
		synchronized(this.outputFilenames)
		{
			allFilenames.addAll(this.outputFilenames);
		}
		
		return allFilenames;
	}
	
	public void addNameToGroup(String name)
	{
		synchronized(this.groupNames)
		{
			this.groupNames.add(name);
		}
	}

	public List<String> getAllGroupNames()
	{
		List<String> allGroupNames = new ArrayList<String>();
		
		synchronized(this.groupNames)
		{
			allGroupNames.addAll(this.groupNames);
		}
		
		return allGroupNames;
	}
	
	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}
	
	public long getStartTime()
	{
		return this.startTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}
	
	public long getEndTime()
	{
		return this.endTime;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public long getDuration()
	{
		return this.duration;
	}
	
	public void setContineOnError(boolean continueOnError)
	{
		this.continueOnError = continueOnError;
	}
	
	public boolean getContinueOnError()
	{
		return this.continueOnError;
	}
	
	public void setExpiry(long expiry)
	{
		this.expiry = expiry;
	}
	
	public long getExpiry()
	{
		return expiry;
	}
	
	public void setFileDestination(String fileDestination)
	{
		this.fileDestination = fileDestination;
	}
	
	public String getFileDestination()
	{
		return this.fileDestination;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public String getFilename()
	{
		return this.filename;
	}
	
	public boolean getDebug()
	{
		return this.debug;
	}
	
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void addConverterListener(IDvrConverterListenerControl converterListener)
	{
		synchronized(this.converterListeners)
		{
			converterListeners.add(converterListener);
		}
	}
	
	/**
	 * Returns a copy so a caller can notify listeners without holding the lock, and a listener
	 * added meanwhile does not disturb that iteration.
	 */
	public	List<IDvrConverterListenerControl> getConverterListeners()
	{
		List<IDvrConverterListenerControl> listeners = new ArrayList<IDvrConverterListenerControl>();
		
		synchronized(converterListeners)
		{
			listeners.addAll(converterListeners);
		}
		
		return listeners;
	}
	
	public void setSyncEnable(boolean syncEnable)
	{
		this.syncEnable = syncEnable;
	}
	
	public boolean getSyncEnable()
	{
		return this.syncEnable;
	}
	
	public void setAudioVideoOffset(long audioVideoOffset)
	{
		this.audioVideoOffset = audioVideoOffset;
	}
	
	public long getAudioVideoOffset()
	{
		return this.audioVideoOffset;
	}
	
	public void setAudioVideoMaxSeek(long audioVideoMaxSeek)
	{
		this.audioVideoMaxSeek = audioVideoMaxSeek;
	}
	
	public long getAudioVideoMaxSeek()
	{
		return this.audioVideoMaxSeek;
	}

}
