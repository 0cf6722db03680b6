/*
 * Runs one seek on a media reader and reports the outcome to a PlaylistCursor. seek stores the
 * target and type and marks the cursor as seeking; run reads the target under the seeker's lock
 * and seeks the reader. Unless a restart was requested meanwhile, run then writes the requested
 * and resulting positions and the playback-restart flags to the cursor while holding the stream's
 * lock.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
	private boolean running = false;
	private boolean interrupted = false;
	private long seekLocation;
	private boolean restartRequested = false;
	private IMediaReader mediaReader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream stream = null;
	
	public PlaylistSeeker(IMediaStream stream, IMediaReader mediaReader, PlaylistCursor cursor)
	{
		this.stream = stream;
		this.mediaReader = mediaReader;
		this.cursor = cursor;
	}

	public void run()
	{
		long location = 0;
		long tc = 0;
		
		synchronized (this)
		{
			running = true;
			restartRequested = false;
			location = seekLocation;
		}

		for (;;)
		{
			long oldLocation = location;
			
			// Seek type 2 passes mode 1 to the reader; every other type passes 3.
			PlaylistSeekResult seekRes = mediaReader.seek(location, (seekType == 2) ? 1 : 3);
			
			// A null result rewinds the reader and reports timecode 0.
			if (seekRes == null)
			{
				tc = 0;
				
				mediaReader.rewind();
				
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(JSON.concat("", 90 + 1));
			}
			else
			{
				tc = seekRes.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.indexOf(62 + 51, "") + seekRes.getResultTimecode());
			}
			
			synchronized(this)
			{
				// A pending restart repeats the seek at the newest target instead of publishing
				// the finished one.
				if (restartRequested)
				{
					location = seekLocation; // recalculate the location
					restartRequested = false;
					continue;
				}
				
				running = false;
				interrupted = false;
				
				// The stream lock is taken inside the seeker's lock, so code that also locks the
				// stream sees all these cursor fields change together.
				synchronized(stream)
				{
					cursor.setSeeking(false);
					cursor.setInterruptPlay();
					
					cursor.setSeekType(seekType);
					cursor.addSeekType(seekType);
					cursor.setSeekReqLocation(oldLocation);
					
					cursor.setSeekResLocation(tc);
					
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setStartPlaying(true);
					cursor.setFillBuffer(true);
				}
				
				return;
			}
		}
	}

	/**
	 * Call before run starts, as run reads the target only at its start or on a restart.
	 */
	public synchronized void seek(long location, int seekType)
	{
		cursor.setSeeking(true);
		this.seekLocation = location;
		this.seekType = seekType;
	}
	
}
