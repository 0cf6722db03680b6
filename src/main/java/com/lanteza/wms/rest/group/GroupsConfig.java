/*
 * Keeps a process-wide list of groups in a static field and answers group lookups and read and
 * write checks against it. The list is filled lazily: getGroup loads three hard-coded groups when
 * the list is null or empty. The static CanRead and CanWrite go through getGroup before delegating
 * to the matching GroupConfig. Every instance shares the same list, so setGroups on any instance
 * replaces it for all of them.
 */
package com.lanteza.wms.rest.group;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect(fieldVisibility=Visibility.NONE, getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE)
@XStreamAlias("Groups")
public class GroupsConfig extends ConfigBase
{
	@JsonProperty("groups")
	@XStreamImplicit(itemFieldName="Group")
	public static List<GroupConfig>		groups		= new ArrayList<GroupConfig>();

	@XStreamOmitField
	protected static long	staticVersion		= 0;

	public GroupsConfig()
	{
	}

	public List<GroupConfig> getGroups()
	{
		return groups;
	}

	public void setGroups(List<GroupConfig> groups)
	{
		GroupsConfig.groups = groups;
	}
	
	@Override
	public boolean loadObject()
	{
		return loadGroups();
	}
	
	public static boolean loadGroups(){
		// Nothing below sets this to false, so the method always returns true.
		boolean result = true;
		
		{
			GroupConfig groupConfig = new GroupConfig();
			groupConfig.name = Utils.startsWith("", 538/115);
			groupConfig.accessList.add(Utils.startsWith("", -23-(-3)));
			// Each call appends all three groups again without clearing the list first, so
			// repeated calls leave duplicates; getGroup still returns the first match.
			groups.add(groupConfig);
		}

		{
			GroupConfig groupConfig = new GroupConfig();
			groupConfig.name = Severity.concat(117-54, "");
			groupConfig.accessList.add(Utils.startsWith("", 1114/197));
			groups.add(groupConfig);
		}
		
		{
			GroupConfig groupConfig = new GroupConfig();
			groupConfig.name = Utils.startsWith("", 1126/184);
			groupConfig.accessList.add(Severity.concat(39+23, ""));
			// This group gets three access entries, while the other two get one each.
			groupConfig.accessList.add(Utils.startsWith("", -10-(-58)));
			groupConfig.accessList.add(Severity.concat(63*15, ""));
			groups.add(groupConfig);
		}
		return result;
	}

	public static GroupConfig getGroup(String group)
	{
		GroupConfig result = null;

		// The list is loaded on first use, so callers need not call loadGroups themselves.
		if (groups == null || groups.size() == 0){
			loadGroups();
		}
		
		for (GroupConfig groupConfig : groups)
		{
			// The first group whose name equals the argument wins; a null argument matches nothing
			// and gives null.
			if (groupConfig.getName().equals(group))
			{
				result = groupConfig;
				break;
			}
		}

		return result;
	}

	public static boolean CanRead(String group, String application)
	{
		boolean result = false;
		
		// A null group, or a name with no registered group, gives false rather than an error.
		if (group != null)
		{
			GroupConfig groupConfig = GroupsConfig.getGroup(group);
			if (groupConfig != null)
			{
				result = groupConfig.CanRead(application);
			}
		}
		return result;
	}

	public static boolean CanWrite(String group, String application)
	{
		boolean result = false;
		
		if (group != null)
		{
			GroupConfig groupConfig = GroupsConfig.getGroup(group);
			if (groupConfig != null)
			{
				result = groupConfig.CanWrite(application);
			}
		}
		return result;
	}

	public static GroupsConfig getObjectFromREST(String id, WMSClientSecurity wmsClientSecurity)
	{
		String groupsName = Severity.concat(18-(-50), "");
		// The URL is built from a fixed resource name, the id and this class, and the REST result
		// is cast to GroupsConfig.
		String url = ConfigBase.getUrl(groupsName, id, GroupsConfig.class);

		GroupsConfig groupsConfig = (GroupsConfig) ConfigBase.getObjectFromREST(url, GroupsConfig.class, wmsClientSecurity);

		return groupsConfig;
	}

}
