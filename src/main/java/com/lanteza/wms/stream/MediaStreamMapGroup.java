package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
    /**
     * This set is also the lock that guards hashCache.
     */
    private Set<String> names = new HashSet<String>();
    private String name = JSON.concat("", 7 * 15);
    /**
     * Stays -1 until setId is called.
     */
    private long id = -1;
    private String hashCache = null;
    private MediaList mediaList = null;
    private WMSProperties properties = null;
    private boolean transcodeResult = false;

    public MediaStreamMapGroup()
    {
    	
    }

    public boolean add(String name)
    {
    	synchronized(names)
    	{
    		// The cache is cleared under the same lock as the change, so a cached string never
    		// reflects an older set of names.
    		hashCache = null;
    		return names.add(name);
    	}
    }

    public boolean addAll(Collection<String> groupNames)
    {
    	synchronized(names)
    	{
    		hashCache = null;
    		return names.addAll(groupNames);
    	}
    }

    public boolean remove(String name)
    {
    	synchronized(names)
    	{
    		hashCache = null;
    		return names.remove(name);
    	}
    }

    public boolean contains(String name)
    {
    	synchronized(names)
    	{
    		return names.contains(name);
    	}
    }

    public void addNamesToSet(Set<String> nameSet)
    {
    	synchronized(names)
    	{
    		nameSet.addAll(names);
    	}
    }

    public Set<String> getNames()
    {
    	Set<String> nameCopy = new HashSet<>();
    	synchronized(names)
    	{
    		nameCopy.addAll(names);
    	}
    	return nameCopy;
    }
    
    /**
     * Returns the cached string when present; otherwise builds it from the group name followed by
     * every member name in sorted order.
     */
    public String toHashString()
    {
    	synchronized(names)
    	{
    		if (hashCache!=null)
    			return hashCache;
    	}
    	
    	String str=""+name+"";
    	
    	List<String> nameList = new ArrayList<String>();
    	synchronized(names)
    	{
    		nameList.addAll(names);
			// Sorting removes the dependence on HashSet order: names {"b","a"} always append "a"
			// then "b", so groups with equal names and group name give equal strings.
			Collections.sort(nameList);
	    	Iterator<String> localPathList = nameList.iterator(); 
	    	while(localPathList.hasNext())
	    		str+=localPathList.next()+"";
	
	    	// The cache is stored under the same lock as the copy, so a later add or remove clears
	    	// it again.
	    	hashCache = str;
    	}
    	return str;
    }
    
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public MediaList getMediaList() {
		return mediaList;
	}

	public void setMediaList(MediaList mediaList) {
		this.mediaList = mediaList;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	/**
	 * With create true a missing property set is made and kept; the plain getProperties may return
	 * null.
	 */
	public WMSProperties getProperties(boolean create) {
		if(create && properties == null)
			properties = new WMSProperties();
		
		return properties;
	}

	public boolean isTranscodeResult() {
		return transcodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult) {
		this.transcodeResult = isTranscodeResult;
	}
    
}
