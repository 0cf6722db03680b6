/*
 * Represents one server user for the REST user path, read and written as JSON or XML. Reads run
 * the base loader, then add groups (and, for local lookups, the password encoding) taken from
 * either a remote HTTP verifier or the local user store, depending on whether remote auth is on.
 * Writes go through saveObject: the trade-show and remote-auth modes return early, and otherwise
 * exists() must pass and a missing password is filled from the stored private copy before the
 * update. The groups list drives both the permission checks and the access rule in exists().
 */
package com.lanteza.wms.rest.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJacksonStringCollectionConverterDeserialize;
import com.lanteza.wms.rest.WMSJacksonStringCollectionConverterSerialize;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.group.GroupsConfig;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaRemoteHTTP;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.RestletApplication;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesList$1;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfig$1;
import com.lanteza.wms.standalone.rest.LicenseUpdateApplication;

import jakarta.validation.ConstraintValidatorContext;

import java.util.ArrayList;
import java.util.List;

import org.restlet.resource.ResourceException;

/**
 * Auto-detection is off for fields, getters, setters and creators, so Jackson handles only members
 * marked with JsonProperty; privatePassword has no such mark and is not picked up.
 */
@WMSConfig(restLocation = "/v2/servers/{serverName}/users/{userName}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "", releaseBuild = 0x3AF1L)
@WMSDescription(
	get = "Retrieves the specified User configuration",
	put = "Updates the specified User configuration",
	post = "Adds the specified User configuration",
	delete = "Deletes the specified User configuration",
	text = "Server User"
)
@JacksonXmlRootElement(
	localName = "User"
)
@JsonAutoDetect(
	fieldVisibility = Visibility.NONE,
	getterVisibility = Visibility.NONE,
	setterVisibility = Visibility.NONE,
	isGetterVisibility = Visibility.NONE,
	creatorVisibility = Visibility.NONE
)
@JsonSerialize
public class UserConfig extends ConfigBase implements Comparable<UserConfig> {

	@WMSPathVariable(
			name = "userName",
			description = "The user name"
		)
	@JsonProperty("userName")
	@JacksonXmlProperty(
		localName = "UserName"
	)
	protected String									userName;

	
	@JsonProperty("description")
	@JacksonXmlProperty(
		localName = "Description"
	)
	protected String									description;

	/**
	 * Starts as an empty list so loadObject and the group helpers can append without a null check.
	 * setGroups replaces the list itself, so later additions go into the caller's list.
	 */
	@JsonProperty("groups")
	@JacksonXmlProperty(
		localName = "Groups"
	)
	@JacksonXmlElementWrapper(
		useWrapping = false
	)
	@JsonSerialize(
		using = WMSJacksonStringCollectionConverterSerialize.class
	)
	@JsonDeserialize(
		using = WMSJacksonStringCollectionConverterDeserialize.class
	)
	protected List<String>								groups								= new ArrayList<String>();

	@JsonProperty("password")
	@JacksonXmlProperty(
		localName = "Password"
	)
	protected String									password;

	@WMSPathVariable(
			name = "passwordEncoding",
			description = "The password encoding for this users password"
		)
	@JsonProperty("passwordEncoding")
	@JacksonXmlProperty(
		localName = "PasswordEncoding"
	)
	protected String									passwordEncoding;
	
	/**
	 * Stored password copy that saveObject falls back to on a partial save; saveNewObject fills it
	 * from password before adding the user.
	 */
	protected String privatePassword;
	
	@WMSPathVariable(
			name = "realm",
			description = "The realm, used only if using digest password encoding. Overrides default value of: Wowza"
		)	
	@JsonProperty("realm")
	@JacksonXmlProperty(
		localName = "Realm"
	)
	protected String									realm;
	
	public UserConfig() {
	}

	/**
	 * Records the user name in the base class's string key map under a key returned by the helper.
	 */
	public UserConfig(String userName) {
		this.userName = userName;
		int seed = SourceDriverNamesList$1.replace();
		addToStringKeyMap(SourceDriverNamesList$1.replace(seed * 3 % seed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(63, ""), 35 * 61), userName);
	}

	/**
	 * After the base class registers its own fields, adds one entry whose field name and key are
	 * the same helper-supplied string.
	 */
	@Override
	protected void initFieldsForKeyMap() {
		super.initFieldsForKeyMap();
		int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
		String key = TranscoderOverlayDecodeAppConfig$1.valueOf(37 + 62, seed * 4 % seed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(106, "") : "");
		addFieldForKeyMap(key, key);
	}

	/**
	 * After base initialization, adds a value taken from the request to the string key map under a
	 * helper-supplied key.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
		addToStringKeyMapFromRequest(TranscoderOverlayDecodeAppConfig$1.valueOf(98 - 91, seed * 4 % seed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(15, "") : ""));
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	       
	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public String getPasswordEncoding()
	{
		return passwordEncoding;
	}

	public void setPasswordEncoding(String passwordEncoding)
	{
		this.passwordEncoding = passwordEncoding;
	}

	public String getPrivatePassword()
	{
		return privatePassword;
	}

	public void setPrivatePassword(String privatePassword)
	{
		this.privatePassword = privatePassword;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public List<String> getGroups()
	{
		return groups;
	}

	public void setGroups(List<String> groups)
	{
		this.groups = groups;
	}

	public String getRealm()
	{
		return realm;
	}

	public void setRealm(String realm)
	{
		this.realm = realm;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * With a request user, both the caller and the target are looked up through the remote
	 * verifier when remote auth is on, otherwise in the local user store. If the caller is not
	 * found, the result stays true.
	 */
	@Override
	public boolean exists()
	{
		boolean result = true;
		RESTConfig restConfig = ((RestletApplication) getApplication()).getRESTConfig();
		if (restletUser != null)
		{
			UserConfig user = null;
			if (restConfig.isRemoteAuthEnabled())
				user = HTTPVerifierWowzaRemoteHTTP.getActiveGroups(restletUser.getName());
			else
				user = UsersConfig.getUser(restletUser.getName());
			if (user != null)
			{
				UserConfig ruser = null;
				if (restConfig.isRemoteAuthEnabled())
					ruser = HTTPVerifierWowzaRemoteHTTP.getActiveGroups(getUserName());
				else
					ruser = UsersConfig.getUser(getUserName());
				// True only when the target user is found.
				result = (ruser != null);
	
				int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
				// A caller outside the helper-named group can reach only their own record. For
				// example, caller alice asking for bob gets false even when bob exists.
				if (!user.isMemberOf(TranscoderOverlayDecodeAppConfig$1.valueOf(5 * 59, seed * 4 % seed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(3, "") : "")) && !user.getUserName().equals(userName))
					result = false;
			}
		}
		else
		{
			// With no request user, the target is looked up only when basic, digest and remote
			// auth are all off; otherwise the result stays true.
			if (!restConfig.isBasicAuthEnabled() && !restConfig.isDigestEnabled() && !restConfig.isRemoteAuthEnabled())
				result = UsersConfig.getUser(getUserName()) != null;
		}
		return result;
	}

	/**
	 * Merges extra data only after the base load succeeds. The two branches differ only in which
	 * application type supplies the REST config.
	 */
	@Override
	public boolean loadObject() {
		boolean result = super.loadObject();
		if (result)
		{	
			if (getApplication() instanceof LicenseUpdateApplication)
			{	
				if (((LicenseUpdateApplication) getApplication()).getRESTConfig().isRemoteAuthEnabled())
				{
					UserConfig remoteUser = HTTPVerifierWowzaRemoteHTTP.getActiveGroups(userName);
					if (remoteUser != null)
						groups.addAll(remoteUser.getGroups());
				}
				else
				{
					UserConfig user = UsersConfig.getUser(userName);
					if (user != null)
					{
						// addAll appends, so a group already loaded by the base class appears
						// twice; local lookups also copy passwordEncoding, which the remote branch
						// leaves unchanged.
						groups.addAll(user.getGroups());
						passwordEncoding = user.passwordEncoding;
					}
				}
			}
			else
			{
				if (((RestletApplication) getApplication()).getRESTConfig().isRemoteAuthEnabled())
				{
					UserConfig remoteUser = HTTPVerifierWowzaRemoteHTTP.getActiveGroups(userName);
					if (remoteUser != null)
						groups.addAll(remoteUser.getGroups());
				}
				else
				{
					UserConfig user = UsersConfig.getUser(userName);
					if (user != null)
					{
						groups.addAll(user.getGroups());
						passwordEncoding = user.passwordEncoding;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Both special modes report success without writing anything. Otherwise the target must pass
	 * exists() before UsersConfig.updateUser is called.
	 */
	@Override
	public WMSResponse saveObject() {
		WMSResponse response = new WMSResponse();

		// Trade-show mode logs a warning and returns success with a message, and nothing is saved.
		if (inTradeShowMode)
		{
			int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			log.warn(TranscoderOverlayDecodeAppConfig$1.valueOf(3 * 49, seed * 2 % seed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(68, "") : ""));

			response.success = true;
			int messageSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			response.message = TranscoderOverlayDecodeAppConfig$1.valueOf(31 - 63, messageSeed * 2 % messageSeed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(76, "") : "");
			return response;
		}

		// Remote-auth mode also skips the save and reports success, because users are managed
		// outside this store.
		if (inRemoteAuthMode)
		{
			int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			log.warn(TranscoderOverlayDecodeAppConfig$1.valueOf(434 / 102, seed * 4 % seed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(83, "") : ""));

			response.success = true;
			int messageSeed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			response.message = TranscoderOverlayDecodeAppConfig$1.valueOf(23 * 3, messageSeed * 5 % messageSeed == 0 ? "" : SourceDriverNamesList$1.replace("", 42));
			return response;
		}

		if (exists())
		{			
			// When a field list was sent and it lacks the helper-named field, the stored private
			// password is reused, so a partial update keeps the existing password.
			if (saveFieldList != null)
			{
				int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
				if (!saveFieldList.contains(TranscoderOverlayDecodeAppConfig$1.valueOf(31 * 47, seed * 5 % seed == 0 ? "" : SourceDriverNamesList$1.replace("", 38))))
				{
					UserConfig user = UsersConfig.getUser(userName);
						password = user.privatePassword;
				}
			}
			// Returns early with a message and no update when no password is available.
			if (password == null)
			{
				int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
				response.message = TranscoderOverlayDecodeAppConfig$1.valueOf(292 / 71, seed * 4 % seed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(100, ""));
				return response;
			}

			response = UsersConfig.updateUser(this);
		} 
		else
		{
			// A user that fails exists() gets a message and no update.
			int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			response.message = TranscoderOverlayDecodeAppConfig$1.valueOf(111 + 8, seed * 5 % seed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(83, ""));
		}
		return response;
	}

	/**
	 * Copies the submitted password into privatePassword before adding, so later partial saves can
	 * fall back to it.
	 */
	@Override
	public WMSResponse saveNewObject() {
		privatePassword = password;
		return UsersConfig.addUser(this);
	}

	/**
	 * Removes the user by userName only; the other fields play no part.
	 */
	@Override
	public WMSResponse deleteObject() {
		return UsersConfig.removeUser(userName);
	}

	/**
	 * Grants read access when any listed group grants it for appName and stops at the first grant;
	 * an empty group list gives false.
	 */
	public boolean CanRead(String appName)
	{
		boolean allowed = false;
		for (String groupName : groups)
		{
			allowed |= GroupsConfig.CanRead(groupName, appName);
			if (allowed)
				break;
		}
		return allowed;
	}
	
	/**
	 * Same scan as CanRead, asking each group about write access instead.
	 */
	public boolean CanWrite(String appName)
	{
		boolean allowed = false;
		for (String groupName : groups)
		{
			allowed |= GroupsConfig.CanWrite(groupName, appName);
			if (allowed)
				break;
		}
		return allowed;
	}

	public boolean isMemberOf(String groupName)
	{
		return groups.contains(groupName);
	}
	
	/**
	 * Removes the first matching entry if there is one, and returns true even when the user was
	 * not in the group.
	 */
	public boolean removeFromGroup(String groupName)
	{
		groups.remove(groupName);
		return true;
	}

	/**
	 * Skips names already listed, so this method adds no duplicates; it always returns true.
	 */
	public boolean addToGroup(String groupName)
	{
		if (!groups.contains(groupName))
			groups.add(groupName);
		return true;
	}

	/**
	 * Builds the URL for this class from a helper-supplied path and HOST, then fetches it with the
	 * given security and casts the result to UserConfig.
	 */
	public static UserConfig getObjectFromREST(String HOST, WMSClientSecurity security) {
		int seed = SourceDriverNamesList$1.replace();
		String url = getUrl(SourceDriverNamesList$1.replace(seed * 4 % seed != 0 ? SourceDriverNamesList$1.replace("", 88) : "", 25 + 31), HOST, UserConfig.class);
		return (UserConfig) getObjectFromREST(url, UserConfig.class, security);
	}

	/**
	 * Orders users by case-sensitive String ordering of userName; a null userName on either side
	 * throws NullPointerException.
	 */
	@Override
	public int compareTo(UserConfig c) {
		return userName.compareTo(c.getUserName());
	}
	
}
