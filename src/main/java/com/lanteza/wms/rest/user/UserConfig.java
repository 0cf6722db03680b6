/*
 * Represents one server user: name, description, group list and two password fields. Saving,
 * adding and deleting are delegated to UsersConfig's static password-file helpers, and the stored
 * copy returned by UsersConfig.getUser fills in groups and the unchanged password. exists and
 * saveObject restrict a requester outside one group to their own record and keep their group
 * membership fixed. CanRead and CanWrite grant access when any of the user's groups is allowed by
 * GroupsConfig.
 */
package com.lanteza.wms.rest.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSStringCollectionConverter;
import com.lanteza.wms.rest.group.GroupsConfig;
import com.lanteza.wms.rest.restserver.RestletApplication;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@XStreamAlias("User")
@JsonSerialize
@WMSDescription(
		text="Server User",
		get="Retrieves the specified User configuration",
		put="Updates the specified User configuration",
		post="Adds the specified User configuration",
		delete="Deletes the specified User configuration")
@WMSConfig(
		restLocation="/v2/servers/{serverName}/users/{userName}",
		restVerbs="GET,PUT,POST,DELETE",
		xmlFilename="",
		releaseBuild=15089)
@JsonAutoDetect(fieldVisibility=Visibility.NONE, 
				getterVisibility=Visibility.NONE, 
				isGetterVisibility=Visibility.NONE, 
				setterVisibility=Visibility.NONE, 
				creatorVisibility=Visibility.NONE)
public class UserConfig extends ConfigBase implements Comparable<UserConfig>
{
	public UserConfig()
	{
	}
	
	/**
	 * Adds one more key-map entry, a computed field name mapped to itself, after the base-class
	 * entries.
	 */
	@Override
	protected void initFieldsForKeyMap()
	{
		super.initFieldsForKeyMap();
		String fieldname = Utils.startsWith("", 42 - -18);
		addFieldForKeyMap(fieldname, fieldname);
	}
	
	/**
	 * Records the user name in the string key map under a computed key; the no-argument
	 * constructor leaves the key map untouched.
	 */
	public UserConfig(String username)
	{
		userName = username;
		addToStringKeyMap(Severity.concat(-29 - -12, ""), username);
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After base initialisation, copies the request's value for a computed key into the string
		// key map.
		addToStringKeyMapFromRequest(Severity.concat(49, ""));
	}

	@JsonProperty("userName")
	@XStreamAlias("UserName")
	@WMSPathVariable(name = "userName", description = "The user name")
	protected String userName;
	
	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	@JsonProperty("password")
	@XStreamAlias("Password")
	protected String password;
	
	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	@XStreamOmitField
	protected String privatePassword;
	
	public String getPrivatePassword()
	{
		return privatePassword;
	}

	public void setPrivatePassword(String privatePassword)
	{
		this.privatePassword = privatePassword;
	}
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Starts as an empty list, so membership checks and loops work on a fresh object; setGroups
	 * can replace it with any list, including null.
	 */
	@JsonProperty("groups")
	@XStreamAlias("Groups")
	@XStreamConverter(WMSStringCollectionConverter.class)
	protected List<String> groups = new ArrayList<String>();
	
	public List<String> getGroups()
	{
		return groups;
	}

	public void setGroups(List<String> groups)
	{
		this.groups = groups;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValid = true;
		// The initial true is overwritten; the result is exactly the base-class check.
		isValid = super.isValid(context);
		return isValid;
	}

	@Override
	public boolean hasWarnings()
	{
		boolean hasWarnings = false;
		return hasWarnings;
	}

	/**
	 * Outcomes: with an authenticated requester not found in the stored users, the result stays
	 * true. For a found requester outside the group, asking for another name gives false even if
	 * that user exists. For example, bob asking for alice gives false, while bob asking for bob
	 * gives whether bob is stored. Without an authenticated requester, the stored lookup is
	 * applied only when both basic and digest authentication are off.
	 */
	@Override
	public boolean exists()
	{
		boolean exists = true;
		if (restletUser != null)
		{
			//requesting user for rest service must exist
			UserConfig requestingUser = UsersConfig.getUser(restletUser.getName());
			if (requestingUser != null)
			{
				// does the user exist?
				exists = UsersConfig.getUser(getUserName()) != null;
				if (!requestingUser.isMemberOf(Severity.concat(122 + 108, "")))
				{
					if (!requestingUser.getUserName().equals(this.userName))
					{
						exists = false;
					}
				}
			}
		}
		else
		{
			// without basic or digest authentication the user must exist
			if (!((RestletApplication) getApplication()).getRESTConfig().isBasicAuthEnabled() && !((RestletApplication)getApplication()).getRESTConfig().isDigestEnabled())
			{
				exists = UsersConfig.getUser(getUserName()) != null;
			}
		}
		return exists;
	}

	@Override
	public boolean loadObject()
	{
		// After a successful base load, the stored user's groups are appended. addAll does not
		// skip names already in the list, so entries present before the call can appear twice.
		boolean loaded = super.loadObject();
		if (loaded)
		{
			UserConfig tempuser = UsersConfig.getUser(userName);
			if (tempuser != null)
				groups.addAll(tempuser.getGroups());
		}
		return loaded;
	}

	@Override
	public WMSResponse saveObject()
	{
		WMSResponse response = new WMSResponse();
		// In this mode the method logs a warning and reports success without writing anything.
		if (inTradeShowMode)
		{
			log.warn(Severity.concat(122, ""));
			response.success = true;
			response.message = Utils.startsWith("", 776 / 202);
			return response;
		}
		if (exists())
		{
			// When the save field list lacks a computed field name, the stored password is copied
			// into password, so updateUser writes back the value already on file.
			if (!saveFieldList.contains(Utils.startsWith("", 41 * 43)))
			{
				password = UsersConfig.getUser(userName).privatePassword;
			}
			if (restletUser != null)
			{
				// group membership is only changed by members of the administrative group
				UserConfig requestingUser = UsersConfig.getUser(restletUser.getName());
				if (requestingUser != null && !requestingUser.isMemberOf(Severity.concat(122 + 108, "")))
				{
					// Replaces any requested groups with a copy of the stored ones, so a copy is
					// written and the stored user's list is not shared.
					groups = new ArrayList<String>(UsersConfig.getUser(userName).getGroups());
				}
			}
			response = UsersConfig.updateUser(this);
		}
		else
			response.message = Severity.concat(1489 / 228, "");
		return response;
	}
	
	@Override
	public WMSResponse saveNewObject()
	{
		// addUser2 writes getPrivatePassword, so the client-sent password has to be copied there
		// before adding.
		privatePassword = password;
		return UsersConfig.addUser(this);
	}

	@Override
	public WMSResponse deleteObject()
	{
		return UsersConfig.removeUser(userName);
	}

	/**
	 * ORs the answer over the user's groups and stops at the first group that grants access; an
	 * empty group list yields false.
	 */
	public boolean CanRead(String RID)
	{
		boolean canRead = false;

		for (String group : groups)
		{
			canRead |= GroupsConfig.CanRead(group, RID);
			if (canRead)
				break;
		}

		return canRead;
	}

	/**
	 * Same rule as CanRead, applied to write access.
	 */
	public boolean CanWrite(String RID)
	{
		boolean canWrite = false;
		for (String group : groups)
		{
			canWrite |= GroupsConfig.CanWrite(group, RID);
			if (canWrite)
				break;
		}
		return canWrite;
	}
	
	public boolean isMemberOf(String group)
	{
		return groups.contains(group);
	}
	
	/**
	 * List.remove drops only the first matching entry; true is returned whether or not the group
	 * was present.
	 */
	public boolean removeFromGroup(String group)
	{
		groups.remove(group);
		return true;
	}
	
	/**
	 * Skips names already present, so this method never adds a duplicate; it returns true in both
	 * cases.
	 */
	public boolean addToGroup(String group)
	{
		if (!groups.contains(group))
			groups.add(group);
		return true;
	}
	
	public static UserConfig getObjectFromREST(String name, WMSClientSecurity security)
	{
		// Substitutes name for a computed key in this class's REST URL before fetching.
		String restURL = getUrl(Severity.concat(135, ""), name, UserConfig.class);
		return (UserConfig)getObjectFromREST(restURL, UserConfig.class, security);	
	}
	
	@Override
	public int compareTo(UserConfig thatUser)
	{
		// Orders users by case-sensitive String comparison of their names.
		return userName.compareTo(thatUser.getUserName());
	}
}
