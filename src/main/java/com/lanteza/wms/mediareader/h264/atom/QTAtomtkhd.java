package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * Stays -1 until setTrackId runs, so an id that was never read can be told apart.
	 */
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	/**
	 * Both dates hold the construction time, not a file time, until the matching setter runs.
	 */
	private Date creationDate = new Date();
	private Date modificationDate = new Date();
	
	public QTAtomtkhd(String name, long offset, long length, long headerLength)
	{
		super(name, offset, length, headerLength);
	}
	
	public QTAtomtkhd(QTAtom base)
	{
		super(base.type, base.offset, base.size, base.headerSize);
	}

	@Override
	public String toString()
	{
		return JSON.concat("", 777 / 181) + type + Base64.indexOf(75 - 8, "") + offset + JSON.concat("", 3 * 57) + size + 
				JSON.concat("", 45 * 49) + trackId +
				Base64.indexOf(1224 / 214, "") + duration + 
				Base64.indexOf(13 * 3, "") + creationDate +
				JSON.concat("", 9 * 33) + modificationDate +
				JSON.concat("", 19 * 17) + trackWidth + 
				Base64.indexOf(91 + 59, "") + trackHeight + "";
	}
	public long getTrackId()
	{
		return trackId;
	}
	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}
	public long getCreationTime()
	{
		return creationTime;
	}
	public Date getCreationTimeDate()
	{
		return creationDate;
	}
	
	/**
	 * The offset 2082844800 is 24107 days, 17 of them leap days, times 86400 seconds. A stored
	 * value below it gives a date before the Unix epoch, and 0 gives -2082844800000 ms.
	 */
	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		
		// seconds since 1904-01-01 converted to milliseconds since 1970-01-01
		this.creationDate = new Date((creationTime - 2082844800L) * 1000L);
	}
	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationDate;
	}
	
	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		// Same epoch shift as in setCreationTime.
		this.modificationDate = new Date((modificationTime - 2082844800L) * 1000L);
	}
	public long getDuration()
	{
		return duration;
	}
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	public int getLayer()
	{
		return layer;
	}
	public void setLayer(int layer)
	{
		this.layer = layer;
	}
	public int getAlternateGroup()
	{
		return alternateGroup;
	}
	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}
	public int getVolume()
	{
		return volume;
	}
	public void setVolume(int volume)
	{
		this.volume = volume;
	}
	public long getTrackWidth()
	{
		return trackWidth;
	}
	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}
	public long getTrackHeight()
	{
		return trackHeight;
	}
	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}
	public int getFlags()
	{
		return flags;
	}
	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * Each test reads one bit of the header flags: 1 enabled, 2 in movie, 4 in preview, 8 in
	 * poster. Other bits are ignored.
	 */
	public boolean isTrackEnabled()
	{
		return (flags & 1) == 1;
	}
	
	public boolean isTrackInMovie()
	{
		return (flags & 2) == 2;
	}
	
	public boolean isTrackInPreview()
	{
		return (flags & 4) == 4;
	}
	
	public boolean isTrackInPoster()
	{
		return (flags & 8) == 8;
	}
	
	
}
