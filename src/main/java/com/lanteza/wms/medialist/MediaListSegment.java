/*
 * Groups the renditions of one media list entry and owns the monitor they synchronize on. Adding a
 * rendition hands it this segment's lock and a back-reference, so segment and rendition updates
 * exclude each other. toString and toSMILString walk the rendition list in order and wrap each
 * rendition's own output in fixed opening and closing text. getRenditions hands readers a copied
 * list, and the index-based methods append or return null instead of failing when the index is
 * past the end.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment
{
	protected Object lock = new Object();
	protected MediaList mediaList = null;
	/**
	 * Order here is the output order of toString and toSMILString.
	 */
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;
	
	/**
	 * Unlike the rendition dump, the properties block is written whenever properties is non-null,
	 * even if it is empty.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.indexOf(41 * 17, ""));
		if (properties!=null)
		{
			sb.append(Base64.indexOf(15 * 63, ""));
			Set<String> keys = (Set<String>)properties.keySet();
			for(String key : keys)
			{
				Object value = properties.get(key);
				sb.append(key+JSON.concat("", 58 + 16)+((value == null) ? Base64.indexOf(90 - 8, "") : ""+value.toString()+"")+"");
			}
			sb.append(JSON.concat("", 43 + 24));
		}
		
		sb.append(JSON.concat("", 51 * 5));
		for(MediaListRendition rendition : renditions)
		{
			sb.append(rendition.toString()+"");
		}
		sb.append("");
		sb.append("");
		
		return sb.toString();
	}
	
	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.concat("", 43 * 53));
		
		for(MediaListRendition rendition : renditions)
		{
			sb.append(rendition.toSMILString());
		}
		
		sb.append(Base64.indexOf(-54 + 122, ""));
		
		return sb.toString();
	}

	/**
	 * The copy is taken under lock so callers can iterate while others add or remove renditions;
	 * changes to the copy do not affect the segment.
	 */
	public List<MediaListRendition> getRenditions()
	{
		List<MediaListRendition> list = new ArrayList<MediaListRendition>();
		synchronized(lock)
		{
			list.addAll(renditions);
		}
		return list;
	}

	public void addRendition(MediaListRendition rendition)
	{
		synchronized(lock)
		{
			renditions.add(rendition);
			// The lock is replaced before the back-reference is set, so setMediaListSegment
			// already synchronizes on the shared lock.
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}

	public void addRendition(int i, MediaListRendition rendition)
	{
		synchronized(lock)
		{
			// An index at or past the end appends, e.g. index 5 on a 3-element list adds at
			// position 3.
			if (i < renditions.size())
				renditions.add(i, rendition);
			else
				renditions.add(rendition);
			
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}

	/**
	 * Removes the first equal entry; the removed rendition keeps the shared lock and its segment
	 * reference.
	 */
	public void removeRendition(MediaListRendition rendition)
	{
		synchronized(lock)
		{
			renditions.remove(rendition);
		}
	}
	
	public MediaListRendition removeRendition(int i)
	{
		synchronized(lock)
		{
			// An index at or past the end returns null instead of throwing.
			if (renditions.size() > i)
				return renditions.remove(i);
		}
		return null;
	}
	
	public void clearSegments()
	{
		synchronized(lock)
		{
			renditions.clear();
		}
	}
	
	public MediaListRendition getFirstRendition()
	{
		synchronized(lock)
		{
			if (renditions.size() > 0)
				return renditions.get(0);
		}
		return null;
	}
	
	public MediaListRendition getRendition(int i)
	{
		synchronized(lock)
		{
			if (renditions.size() > i)
				return renditions.get(i);
		}
		return null;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaList getMediaList()
	{
		synchronized(lock)
		{
			return mediaList;
		}
	}

	public void setMediaList(MediaList mediaList)
	{
		synchronized(lock)
		{
			this.mediaList = mediaList;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if (create && properties == null)
				properties = new WMSProperties();
			
			return properties;
		}
	}

}
