/*
 * Defines the settings of one conversion job: application instance, group id, store names and
 * output filenames, time window, continue-on-error, expiry, file destination and name, debug flag,
 * audio/video sync options and listeners. The constants supply default values; as interface fields
 * they are implicitly public, static and final.
 */
package com.lanteza.wms.dvr.converter;

import com.lanteza.wms.application.IApplicationInstance;

import java.util.List;

public interface IDvrConverterControl
{
	/**
	 * Default for setSyncEnable; sync is on unless turned off.
	 */
	static final boolean DVRCONVERTER_AUDIOVIDEO_SYNC_ENABLE	= true; //ENABLED BY DEFAULT

	/**
	 * Default passed to setAudioVideoOffset when nothing else is given.
	 */
	static final long	DVRCONVERTER_AUDIOVIDEO_OFFSET			= 200;
	
	static final long	DVRCONVERTER_AUDIOVIDEO_MAX_BUFFER		= 8000;
	
	static final boolean DVRCONVERTER_CONTINUEONERROR_DEFAULT 	= true; //ENABLED BY DEFAULT
	
	static final boolean DVRCONVERTER_DEBUG_DEFAULT 			= false; //Logs disabled by default

	/**
	 * Evaluates to 108,000,000; its unit is whatever the reader of getExpiry uses.
	 */
	static final long	DVRCONVERTER_EXPIRY_DEFAULT				= 1080000000L/10;
	
	/**
	 * Start, end, duration and group all default to -1, distinct from any zero or positive
	 * setting.
	 */
	static final long   DVRCONVERTER_START_DEFAULT				= -1;
	
	static final long   DVRCONVERTER_END_DEFAULT				= -1;
	
	static final long 	DVRCONVERTER_DURATION_DEFAULT			= -1;
	
	static final int	DVRCONVERTER_GROUP_DEFAULT				= -1;
	
	public IApplicationInstance getApplicationInstance();
	
	public void setGroupID(int group);
	
	public int getGroupID();
	
	public void addOutputFilename(String outputFilename);
	
	public List<String> getAllOutputFilenames();
	
	public void addNameToGroup(String name);
	
	public List<String> getAllGroupNames();
	
	public void setStartTime(long startTime);
	
	public long getStartTime();
	
	public void setEndTime(long endTime);
	
	public long getEndTime();
	
	public void setDuration(long duration);
	
	public long getDuration();
	
	public void setContineOnError(boolean continueOnError);
		
	public boolean getContinueOnError();
	
	public void setExpiry(long expiry);
	
	public long getExpiry();

	public void setFileDestination(String fileDestination);

	public String getFileDestination();
	
	public void setFilename(String filename);
	
	public String getFilename();

	public boolean getDebug();
	
	public void setDebug(boolean debugEnabled);
	
	public void setSyncEnable(boolean syncEnable);
	
	public boolean getSyncEnable();
	
	public void setAudioVideoOffset(long audioVideoOffset);
	
	public long getAudioVideoOffset();
	
	public void setAudioVideoMaxSeek(long maxSeek);
	
	public long getAudioVideoMaxSeek();
	
	/**
	 * Listeners are added one at a time; getConverterListeners returns all of them.
	 */
	public void addConverterListener(IDvrConverterListenerControl listener);

	public List<IDvrConverterListenerControl> getConverterListeners();
	
}
