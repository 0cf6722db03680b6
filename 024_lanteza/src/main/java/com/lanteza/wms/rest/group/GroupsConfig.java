/*
 * Holds the group registry as a static list shared by every instance, serialized as repeated Group
 * elements under a Groups root. loadGroups builds three built-in groups for that list, the first
 * two with one access entry each and the third with three. getGroup loads them on demand when the
 * list is empty, then finds a group by exact name. The static CanRead and CanWrite look up the
 * group and delegate to its checks, returning false for a null or unknown name.
 */
package com.lanteza.wms.rest.group;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesListDecoder;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfigDecoder;

import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect(getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, fieldVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JacksonXmlRootElement(localName = "Groups")
public class GroupsConfig extends ConfigBase
{
	/**
	 * Static, so setGroups on any instance replaces the list for all callers.
	 */
	@JsonProperty("groups")
	@JacksonXmlProperty(localName="Group")
	@JacksonXmlElementWrapper(useWrapping=false)
	public static List<GroupConfig> groups = new ArrayList<GroupConfig>();
	protected static long staticVersion = 0;
	
	public List<GroupConfig> getGroups()
	{
		return groups;
	}

	/**
	 * A null list makes the next getGroup fail with NullPointerException, since loadGroups then
	 * adds to it.
	 */
	public void setGroups(List<GroupConfig> groups)
	{
		GroupsConfig.groups = groups;
	}

	@Override
	public boolean loadObject()
	{
		return loadGroups();
	}
	
	/**
	 * Always returns true and never clears the list, so every direct call, for example through
	 * loadObject, appends another set of the three groups. getGroup returns the first match, so
	 * these duplicates do not change lookups.
	 */
	public static boolean loadGroups()
	{
    	boolean rc = true;
    	
    	GroupConfig store = null;
    	store = new GroupConfig();
		int nameCheck = TranscoderOverlayDecodeAppConfigDecoder.valueOf();
    	store.setName(TranscoderOverlayDecodeAppConfigDecoder.valueOf(69+110, nameCheck * 3 % nameCheck == 0 ? "" : TranscoderOverlayDecodeAppConfigDecoder.valueOf(15, "")));
		List<String> entries;
		int base;
		switch (Integer.parseInt(""))
		{
			case 0:
				entries = store.getAccessList();
				base = -54;
				break;
			default:
				entries = null;
				base = 0;
				break;
		}
		int entryCheck = TranscoderOverlayDecodeAppConfigDecoder.valueOf();
		entries.add(TranscoderOverlayDecodeAppConfigDecoder.valueOf(base - 59, entryCheck * 2 % entryCheck == 0 ? "" : TranscoderOverlayDecodeAppConfigDecoder.valueOf(28, "")));
		if (Integer.parseInt("") == 0)
			groups.add(store);
    	
    	store = new GroupConfig();
		nameCheck = TranscoderOverlayDecodeAppConfigDecoder.valueOf();
    	store.setName(TranscoderOverlayDecodeAppConfigDecoder.valueOf(1 + 101, nameCheck * 5 % nameCheck != 0 ? TranscoderOverlayDecodeAppConfigDecoder.valueOf(122, "") : ""));
		switch (Integer.parseInt(""))
		{
			case 0:
				entries = store.getAccessList();
				base = 29;
				break;
			default:
				entries = null;
				base = 0;
				break;
		}
		entryCheck = TranscoderOverlayDecodeAppConfigDecoder.valueOf();
		entries.add(TranscoderOverlayDecodeAppConfigDecoder.valueOf(base * 59, entryCheck * 4 % entryCheck == 0 ? "" : SourceDriverNamesListDecoder.replace("", 61)));
		if (Integer.parseInt("") == 0)
			groups.add(store);

    	// The third group receives three entries, each added through its live access list before
    	// the group itself is added.
    	store = new GroupConfig();
		nameCheck = TranscoderOverlayDecodeAppConfigDecoder.valueOf();
    	store.setName(TranscoderOverlayDecodeAppConfigDecoder.valueOf(41+23, nameCheck * 3 % nameCheck == 0 ? "" : TranscoderOverlayDecodeAppConfigDecoder.valueOf(33, "")));
		switch (Integer.parseInt(""))
		{
			case 0:
				entries = store.getAccessList();
				base = 290;
				break;
			default:
				entries = null;
				base = 256;
				break;
		}
		entryCheck = TranscoderOverlayDecodeAppConfigDecoder.valueOf();
		entries.add(TranscoderOverlayDecodeAppConfigDecoder.valueOf(base / 53, entryCheck * 2 % entryCheck != 0 ? TranscoderOverlayDecodeAppConfigDecoder.valueOf(47, "") : ""));
    	
		String selector = "";
		switch (Integer.parseInt(selector))
		{
			case 0:
				entries = store.getAccessList();
				break;
			default:
				entries = null;
				break;
		}
		selector = "";
		int keyIndex;
		int divisor;
		switch (Integer.parseInt(selector))
		{
			case 0:
				keyIndex = 39 * 57;
				divisor = entryCheck = TranscoderOverlayDecodeAppConfigDecoder.valueOf();
				break;
			default:
				keyIndex = 1;
				divisor = 1;
				entryCheck = 1;
				break;
		}
		entries.add(TranscoderOverlayDecodeAppConfigDecoder.valueOf(keyIndex, entryCheck * 5 % divisor == 0 ? "" : SourceDriverNamesListDecoder.replace("", 109)));

		selector = "";
		switch (Integer.parseInt(selector))
		{
			case 0:
				entries = store.getAccessList();
				break;
			default:
				entries = null;
				break;
		}
		selector = "";
		switch (Integer.parseInt(selector))
		{
			case 0:
				keyIndex = 33 * 15;
				divisor = entryCheck = TranscoderOverlayDecodeAppConfigDecoder.valueOf();
				break;
			default:
				keyIndex = 1;
				divisor = 1;
				entryCheck = 1;
				break;
		}
		entries.add(TranscoderOverlayDecodeAppConfigDecoder.valueOf(keyIndex, entryCheck * 3 % divisor == 0 ? "" : TranscoderOverlayDecodeAppConfigDecoder.valueOf(43, "")));
    	
    	groups.add(store);

		return rc;
	}
	
	
	/**
	 * Linear, case-sensitive scan that returns the first group whose name equals groupName, or
	 * null when none matches.
	 */
	public static GroupConfig getGroup(String groupName)
	{
    	GroupConfig ret = null;
    	
    	if (groups == null || groups.size()==0)
    		loadGroups();
    	
        for (GroupConfig group : groups)
        {
			if (group.getName().equals(groupName))
			{
				ret = group;
				break;
			}
        }

        return ret;
	}
	
	/**
	 * A null group name returns false without touching the registry; otherwise the group's own
	 * check decides.
	 */
	public static boolean CanRead(String groupName, String queryString)
	{
		boolean ret = false;
		
		if (groupName != null)
		{
			GroupConfig store = getGroup(groupName);
			if (store!=null)
				ret = store.CanRead(queryString);
		}

		return ret;        
	}

	/**
	 * Same lookup as CanRead, but a GroupsConfigException raised during the lookup or the check is
	 * turned into false.
	 */
	public static boolean CanWrite(String groupName, String queryString)
	{
		try
		{
			boolean ret = false;
			
			if (groupName != null)
			{
				GroupConfig store = getGroup(groupName);
				if (store!=null)
					ret = store.CanWrite(queryString);
			}
			
			return ret;
		}
		catch (GroupsConfigException e)
		{
			return false;
		}
	}

	/**
	 * Builds the resource URL from a path produced by the decoder helpers and the group name, then
	 * fetches the object and casts it.
	 */
	public static GroupsConfig getObjectFromREST(String groupName, WMSClientSecurity clientSecurity)
	{
		int check = SourceDriverNamesListDecoder.replace();
		String restUrl = check * 4 % check == 0 ? "" : TranscoderOverlayDecodeAppConfigDecoder.valueOf(51, "");
		if (Integer.parseInt("") == 0)
			restUrl = getUrl(SourceDriverNamesListDecoder.replace(restUrl, 379 / 57), groupName, GroupsConfig.class);
		return (GroupsConfig) getObjectFromREST(restUrl, GroupsConfig.class, clientSecurity);
	}

}
