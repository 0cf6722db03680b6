/*
 * Lists server users and holds static helpers over the user password file. loadAdminPassword
 * rebuilds the shared staticUsers list from the file's password and group maps, and getUser calls
 * it before every lookup. loadObject fills the per-request users list from staticUsers, showing a
 * requester outside one group only their own record. updateUser, removeUser and addUser2 write
 * through AuthenticationPasswordFiles and do not touch staticUsers themselves. POST on the list is
 * handed to a new UserConfig.
 */
package com.lanteza.wms.rest.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility=Visibility.NONE, 
				getterVisibility=Visibility.NONE, 
				isGetterVisibility=Visibility.NONE, 
				setterVisibility=Visibility.NONE, 
				creatorVisibility=Visibility.NONE)
@WMSDescription(
		text="Server Users",
		get="Retrieves the list of server Users",
		post="Adds a new server User to the list",
		postModel = "UserConfig")
@WMSConfig(
		restLocation="/v2/servers/{serverName}/users",
		restVerbs="GET,POST",
		xmlFilename="",
		releaseBuild=15089)
@XStreamAlias("Users")
public class UsersConfig extends ConfigBase
{
	/**
	 * Per-instance result list, cleared and refilled by each loadObject call.
	 */
	@JsonProperty("users")
	@XStreamImplicit(itemFieldName = "User")
	public List<UserConfig> users = new ArrayList<UserConfig>();

	public List<UserConfig> getUsers()
	{
		return users;
	}

	public void setUsers(List<UserConfig> users)
	{
		this.users = users;
	}
	
	/**
	 * Shared by all instances; it stays null until the password file is first found, then is
	 * replaced by a new list on each successful load.
	 */
	@XStreamOmitField
	public static List<UserConfig> staticUsers = null;

	@XStreamOmitField
	protected static long staticVersion = 0;
	
	@Override
	public boolean loadObject()
	{
		loadAdminPassword();

		// Clearing first keeps repeated loads from accumulating entries.
		users.clear();
		if (restletUser == null)
		{
			// With no authenticated requester, every stored user is listed, or none when nothing
			// has been loaded.
			if (staticUsers != null)
				users.addAll(staticUsers);
		}
		else
		{
			UserConfig thisUser = getUser(restletUser.getName());
			// Members of the computed group see all stored users; any other requester sees only
			// their own record.
			if (thisUser.isMemberOf(Severity.concat(472 / 144, "")))
				users.addAll(staticUsers);
			else
			{
				users.add(thisUser);
			}
		}
		
		return true;
	}
	
	public static String getUserPasswordFile()
	{
		// Plain concatenation: the suffix must carry any separator the base path needs.
		return wowzaBasePath + Severity.concat(837 / 190, "");
	}

	/**
	 * If the password-file instance or the file entry is null, staticUsers is left unchanged.
	 * Otherwise each password-map key becomes a user with that password and the group-map list for
	 * the same name. The method returns true in every case.
	 */
	public static boolean loadAdminPassword()
	{
		boolean loaded = true;
		String userPasswordFile = getUserPasswordFile();
		{
			AuthenticationPasswordFiles passwordFiles = AuthenticationPasswordFiles.getInstance();
			if(passwordFiles!=null) {
		        AuthenticationPasswordFile passwordFile = passwordFiles.getPasswordFile(new File(userPasswordFile));
		        if(passwordFile!=null) {
	    			staticUsers = new ArrayList<UserConfig>();
		            Map<String, String> userPasswords = passwordFile.getPasswordVals();
		            Map<String, List<String>> userGroups = passwordFile.getGroupVals();
		        	Iterator<String> it = userPasswords.keySet().iterator();
		        	while (it.hasNext())
		        	{
		        		String name = it.next();
		        		UserConfig user = new UserConfig();
		        		user.setUserName(name);
		        		user.setPrivatePassword(userPasswords.get(name));
		        		user.groups.addAll(userGroups.get(name));
		        		staticUsers.add(user);
		        	}
		        }
		        
			}
		}
		return loaded;
	}
	
	public static UserConfig getUser(String username)
	{
		UserConfig match = null;
		// Reloading first means each lookup reflects the file's current maps rather than an
		// earlier snapshot.
		loadAdminPassword();
		for (UserConfig user : staticUsers)
		{
			// Linear scan returning the first exact, case-sensitive name match, or null when none
			// matches.
			if (user.getUserName().equals(username))
			{
				match = user;
				break;
			}
		}
		return match;
	}

	public static boolean isMemberOf(String username, String groupName)
	{
		boolean match = false;
		UserConfig user = getUser(username);
		// An unknown user name yields false rather than an error.
		if (user != null)
			match = user.isMemberOf(groupName);
		return match;
	}

	public static WMSResponse updateUser(UserConfig user)
	{
		WMSResponse response = new WMSResponse();
		// In this mode a warning is logged and success is reported without touching the file.
		if (inTradeShowMode)
		{
			log.warn(Utils.startsWith("", 53 * 63));
			response.success = true;
			response.message = Severity.concat(29 - 43, "");
			return response;
		}
		String userPasswordFile = getUserPasswordFile();
		AuthenticationPasswordFiles passwordFiles = AuthenticationPasswordFiles.getInstance();
		if(passwordFiles!=null) {
			AuthenticationPasswordFile passwordFile = passwordFiles.getPasswordFile(new File(userPasswordFile));
			if(passwordFile!=null) {
				// Writes the user's password field, not privatePassword; UserConfig.saveObject
				// fills that field with the stored value when no new password is being saved.
				if(passwordFile.updateUser(user.getUserName(), user.getPassword(), user.getGroups())) {
					response.success = true;
				}
				else {
		   			response.message = Severity.concat(37 * 55, "");
				}
			}
		}
		
		// If the password-file instance or entry is null, the response returns with default
		// success and no message.
		return response;
	}

	public static WMSResponse removeUser(String username)
	{
		WMSResponse response = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Severity.concat(57 * 15, ""));
			response.success = true;
			response.message = Utils.startsWith("", 399 / 60);
			return response;
		}
		
		String userPasswordFile = getUserPasswordFile();
		AuthenticationPasswordFiles passwordFiles = AuthenticationPasswordFiles.getInstance();
		if(passwordFiles!=null) {
			AuthenticationPasswordFile passwordFile = passwordFiles.getPasswordFile(new File(userPasswordFile));
			if(passwordFile!=null) {
				// A failed delete sets only the message; a missing password file returns the
				// default response as in updateUser.
				if(passwordFile.deleteUser(username)) {
					response.success = true;
				}
				else {
		   			response.message = Severity.concat(1163 / 201, "");
				}
			}
		}
		return response;

	}

	public static WMSResponse addUser(UserConfig user)
	{
		WMSResponse response = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Utils.startsWith("", 61 - 27));
			response.success = true;
			response.message = Severity.concat(27 * 7, "");
			return response;
		}
		// addUser2 does the write without the mode check, so it can be called directly by
		// subclasses or same-package code.
		return addUser2(user);
	}
	
	protected static WMSResponse addUser2(UserConfig user)
	{
		WMSResponse response = new WMSResponse();
		
		String userPasswordFile = getUserPasswordFile();
		AuthenticationPasswordFiles passwordFiles = AuthenticationPasswordFiles.getInstance();
		if(passwordFiles!=null) {
			AuthenticationPasswordFile passwordFile = passwordFiles.getPasswordFile(new File(userPasswordFile));
			if(passwordFile!=null) {
				// Stores getPrivatePassword, which UserConfig.saveNewObject copies from password
				// before calling addUser.
				if(passwordFile.addUser(user.getUserName(), user.getPrivatePassword(), user.getGroups())) {
					response.success = true;
				}
				else {
		   			response.message = Severity.concat(51 * 39, "");
				}
			}
		}
		
		return response;
	}

	@Override
	public Representation post(Representation requestEntity)
	{
		// POST on the list is handled by a fresh UserConfig using this request; its status is
		// copied over, and any exception it recorded becomes an XML response body.
		UserConfig config = new UserConfig();
		Representation response = config.post(requestEntity, getRequest());
		setStatus(config.getStatus());
		if (config.currentException != null)
			getResponse().setEntity(config.currentException.getXML(), MediaType.APPLICATION_XML);
		return response;
	}
	
	public static UsersConfig getObjectFromREST(WMSClientSecurity security)
	{
		// Resolves this class's REST URL and fetches the whole user list with the given client
		// security.
		String restURL = getUrl(UsersConfig.class);
		return (UsersConfig)getObjectFromREST(restURL, UsersConfig.class, security);
	}

	
}
