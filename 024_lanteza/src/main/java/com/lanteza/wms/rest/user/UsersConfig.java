/*
 * Serves the server's user list over REST and keeps it in step with the authentication password
 * file. loadAdminPassword rebuilds a shared static list of UserConfig from the file's password,
 * group and encoding maps. loadObject shows either that whole list or only the caller's own entry,
 * depending on the caller's group membership. Add, update and remove go straight to the password
 * file, after a restricted-mode check. Add and update also run validation, which gathers every
 * problem into one WMSResponse, and pick a password encoding before writing.
 */
package com.lanteza.wms.rest.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.restserver.RestletApplication;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesList$1;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfig$1;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

/**
 * With every auto-detect visibility set to NONE, Jackson serializes only explicitly annotated
 * members, so the users field is the only data written to or read from JSON and XML.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSDescription(text = "Server Users",get = "Retrieves the list of server Users", post = "Adds a new server User to the list", postModel = "UserConfig")
@WMSConfig(restLocation = "/v2/servers/{serverName}/users", restVerbs= "GET,POST", xmlFilename="", releaseBuild=15089)
@JacksonXmlRootElement(localName="Users")
public class UsersConfig extends ConfigBase
{
	/**
	 * In JSON this appears as a "users" array; in XML each entry is a bare User element directly
	 * under the Users root, because wrapping is turned off. It is refilled on every loadObject
	 * call.
	 */
	@JsonProperty("users")
	@JacksonXmlProperty(localName="User")
	@JacksonXmlElementWrapper(useWrapping=false)
	public List<UserConfig> users = new ArrayList<UserConfig>();
	
	/**
	 * Shared by every instance and replaced with a new list on each successful password-file read.
	 * It stays at its previous value, null before the first read, whenever the password file
	 * cannot be obtained.
	 */
	public static List<UserConfig> staticUsers = null;
	protected static long staticVersion;

	protected static final String digestRealm = "";

	public UsersConfig()
	{
	}
	
	public List<UserConfig> getUsers()
	{
		return users;
	}

	public void setUsers(List<UserConfig> users)
	{
		this.users = users;
	}

	@Override
	public boolean loadObject()
	{
		// Reloads the shared list first, so the copy below reflects the password file as it is now
		// rather than an earlier read.
		loadAdminPassword();

		// Clearing first keeps repeated loads on one instance from piling up duplicate entries.
		users.clear();

		// Without a request user, the whole cached list is exposed, and it is skipped if nothing
		// has been loaded yet.
		if(this.restletUser == null)
		{
			if (staticUsers != null)
				users.addAll(staticUsers);
		} 
		else
		{
			RestletApplication app = (RestletApplication) this.getApplication();
			// When remote authentication is enabled, the method returns success with the list left
			// empty, because the password file does not define the users then.
			if (app.getRESTConfig().isRemoteAuthEnabled())
			{
				return true;
			}
			
			// Looks up the caller's own entry by the name of the Restlet user making the request.
			UserConfig user = getUser(this.restletUser.getName());

			int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			// Membership in the group named by the lookup helper lets the caller see every user;
			// anyone else sees only their own entry.
			if(user.isMemberOf(TranscoderOverlayDecodeAppConfig$1.valueOf(-59 - 6, seed * 2 % seed != 0 ? SourceDriverNamesList$1.replace("", 94) : "")))
			{
				users.addAll(staticUsers);
			} 
			else
			{
				users.add(user);
			}
		}

		return true;
	}
	
	/**
	 * Builds the password file path by appending a looked-up file name to the inherited base path.
	 * Both getAuthenticationPasswordFile and removeUser resolve the file through this path.
	 */
	public static String getUserPasswordFile()
	{
		int seed = SourceDriverNamesList$1.replace();
		String passwordFileName = wowzaBasePath + SourceDriverNamesList$1.replace(seed * 3 % seed == 0 ? "" : SourceDriverNamesList$1.replace("", 33), 150 / 46);
		return passwordFileName;
	}

	/**
	 * Always returns true, even when no password file is available; callers cannot tell from the
	 * result whether the list was refreshed.
	 */
	public static boolean loadAdminPassword()
	{
        AuthenticationPasswordFile authenticationPasswordFile = getAuthenticationPasswordFile();
        if (authenticationPasswordFile != null)
        {
        	// A new list is built and assigned before filling, so a reader that already holds the
        	// old list keeps a consistent snapshot.
        	staticUsers = new ArrayList<UserConfig>();
        	
            Map<String, String> userPasswords = authenticationPasswordFile.getPasswordVals();
            Map<String, List<String>> userGroups = authenticationPasswordFile.getGroupVals();
            Map<String, String> passwordEncoding = authenticationPasswordFile.getPasswordEncodingVals();
            
    		// One UserConfig is made per key of the password map, so only names that have a
    		// password entry become users; group and encoding values are looked up by the same
    		// name.
    		Iterator<String> iter = userPasswords.keySet().iterator();
			while (iter.hasNext())
			{
				UserConfig user = new UserConfig();
				String userName = iter.next();
				user.setUserName(userName);
				user.setPrivatePassword(userPasswords.get(userName));
				
				user.groups.addAll(userGroups.get(userName));
				user.setPasswordEncoding(passwordEncoding.get(userName));

				staticUsers.add(user);
			}
        }
		
		return true;
	}

	/**
	 * Rereads the password file on every call, then scans it linearly for an exact, case-sensitive
	 * name match. Returns null when no user has that name.
	 */
	public static UserConfig getUser(String userName)
	{
		UserConfig foundUser = null;

		loadAdminPassword();
		
		Iterator<UserConfig> iter = staticUsers.iterator();
		while(iter.hasNext())
		{
			UserConfig userConfig = iter.next();
			if (userConfig.getUserName().equals(userName))
			{
				foundUser = userConfig;
				break;
			}
		}

		return foundUser;
	}
	
	/**
	 * Returns false both for an unknown user and for a known user who is not in the group.
	 */
	public static boolean isMemberOf(String userName, String groupName)
	{
		boolean res = false;
		
		UserConfig user = getUser(userName);
		if (user != null)
			res = user.isMemberOf(groupName);
		
		return res;
	}

	/**
	 * Updates an existing user only; a name not yet in the password file fails with a message
	 * rather than being created. Restricted mode returns early, before any validation or file
	 * access.
	 */
	public static WMSResponse updateUser(UserConfig userConfig)
	{
		if (isRestrictedMode())
			return restrictedModeResponse();

		WMSResponse res = new WMSResponse(true);

        AuthenticationPasswordFile authenticationPasswordFile = getAuthenticationPasswordFile();

        if (authenticationPasswordFile != null)
        {
        	// With isNew false, validation messages use the update wording. Validation failures
        	// return before the file is touched.
        	validateUser(userConfig,false,res);
			if (!res.success)
				return res;
			
        	String passwordEncoding = resolvePasswordEncoding(userConfig);
        	
        	String password = userConfig.getPassword();
        	
        	int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
        	// For either of the two encodings matched here, the stored value becomes the combined
        	// user name, realm and password string from buildDigestCredentials instead of the raw
        	// password.
        	if (StringUtils.equals(passwordEncoding, TranscoderOverlayDecodeAppConfig$1.valueOf(61 - 54, seed * 2 % seed != 0 ? SourceDriverNamesList$1.replace("", 39) : "")))
        	{
        		password = buildDigestCredentials(userConfig);
        	}
        	else
        	{
        		int seed2 = TranscoderOverlayDecodeAppConfig$1.valueOf();
        		if (StringUtils.equals(passwordEncoding, TranscoderOverlayDecodeAppConfig$1.valueOf(58 + 3, seed2 * 4 % seed2 == 0 ? "" : SourceDriverNamesList$1.replace("", 66))))
        		{
        			password = buildDigestCredentials(userConfig);
        		}
        	}
        	
            // Existence is checked against the file itself, not the cached static list.
            if (authenticationPasswordFile.userExists(userConfig.getUserName()))
            {
                if (authenticationPasswordFile.updateUser(userConfig.getUserName(), password, userConfig.getGroups(), passwordEncoding))
                {
                }
                else
                {
                    res.setSuccess(false);
                    int seed3 = TranscoderOverlayDecodeAppConfig$1.valueOf();
                    // A failed file write turns the response into a failure whose message ends
                    // with the user's name.
                    res.setMessage(TranscoderOverlayDecodeAppConfig$1.valueOf(350 / 93, seed3 * 5 % seed3 != 0 ? SourceDriverNamesList$1.replace("", 56) : "") + userConfig.getName());
                }
            }
            else
            {
            	res.setSuccess(false);
            	int seed3 = TranscoderOverlayDecodeAppConfig$1.valueOf();
            	String prefix = TranscoderOverlayDecodeAppConfig$1.valueOf(23 - 1, seed3 * 4 % seed3 != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(126, "") : "");
            	String name = userConfig.getName();
            	int seed4 = TranscoderOverlayDecodeAppConfig$1.valueOf();
                res.setMessage(prefix + name + TranscoderOverlayDecodeAppConfig$1.valueOf(48 + 110, seed4 * 3 % seed4 == 0 ? "" : SourceDriverNamesList$1.replace("", 126)));
            }
        }
        else
        {
            // Reached when the password file cannot be obtained; nothing is changed.
            res.setSuccess(false);
            int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
            res.setMessage(TranscoderOverlayDecodeAppConfig$1.valueOf(31 + 117, seed * 2 % seed == 0 ? "" : SourceDriverNamesList$1.replace("", 58)));
        }

		return res;
	}

	/**
	 * Works directly on the password file, with no validation step. If the file registry or the
	 * file cannot be obtained, the freshly built response is returned unchanged.
	 */
	public static WMSResponse removeUser(String userName)
	{
		if (isRestrictedMode())
			return restrictedModeResponse();

		WMSResponse res = new WMSResponse();

		if(userName != null)
		{
    		String userPasswordFile = getUserPasswordFile();
    		AuthenticationPasswordFiles passwordFiles = AuthenticationPasswordFiles.getInstance();
    		if (passwordFiles != null)
    		{
    			AuthenticationPasswordFile authenticationPasswordFile = passwordFiles.getPasswordFile(new File(userPasswordFile));
    			if (authenticationPasswordFile != null)
    			{
    				// When deleteUser reports nothing removed, only the message is set here; the
    				// success flag is left as the constructor set it.
    				boolean deleted = authenticationPasswordFile.deleteUser(userName);
    				if (deleted)
    					res.success = true;
    				else
    				{
    					int seed = SourceDriverNamesList$1.replace();
    					res.message = SourceDriverNamesList$1.replace(seed * 3 % seed == 0 ? "" : SourceDriverNamesList$1.replace("", 72), 24 - -32);
    				}
    			}
    		}
		}
		else
		{
			res.setSuccess(false);
			int seed = SourceDriverNamesList$1.replace();
			res.setMessage(SourceDriverNamesList$1.replace(seed * 4 % seed == 0 ? "" : SourceDriverNamesList$1.replace("", 89), 44 + 89));
		}
		
		return res;
	}
	
	/**
	 * addUser2 skips the restricted-mode check done here, so callers of addUser2 add users even in
	 * remote-auth or trade-show mode.
	 */
	public static WMSResponse addUser(UserConfig userConfig)
	{
		if (isRestrictedMode())
			return restrictedModeResponse();

		return addUser2(userConfig);
	}

	protected static WMSResponse addUser2(UserConfig userConfig)
	{
		WMSResponse res = new WMSResponse(true);

        AuthenticationPasswordFile authenticationPasswordFile = getAuthenticationPasswordFile();
        if (authenticationPasswordFile != null)
        {
			// isNew true picks the add wording for any validation messages.
			validateUser(userConfig,true,res);
			if (!res.success)
				return res;
			
        	String passwordEncoding = resolvePasswordEncoding(userConfig);
        	
        	String password = userConfig.getPassword();
        	
        	int seed = SourceDriverNamesList$1.replace();
        	// Same encoding rule as updateUser: the two matched encodings store the combined
        	// credentials string instead of the plain password.
        	if (StringUtils.equals(passwordEncoding, SourceDriverNamesList$1.replace(seed * 3 % seed != 0 ? SourceDriverNamesList$1.replace("", 60) : "", -52 - -8)))
        	{
        		password = buildDigestCredentials(userConfig);
        	}
        	else
        	{
        		int seed2 = SourceDriverNamesList$1.replace();
        		if (StringUtils.equals(passwordEncoding, SourceDriverNamesList$1.replace(seed2 * 5 % seed2 == 0 ? "" : SourceDriverNamesList$1.replace("", 90), 682 / 130)))
        		{
        			password = buildDigestCredentials(userConfig);
        		}
        	}

			// Whether a duplicate name is rejected depends on the password file's addUser. A false
			// result becomes a failure naming the user.
			if (authenticationPasswordFile.addUser(userConfig.getUserName(), password, userConfig.getGroups(), passwordEncoding))
            {
            }
            else
            {
                res.setSuccess(false);
                int seed3 = SourceDriverNamesList$1.replace();
                res.setMessage(SourceDriverNamesList$1.replace(seed3 * 2 % seed3 != 0 ? SourceDriverNamesList$1.replace("", 124) : "", 41 * 19) + userConfig.getName());
            }
        }
        else
        {
            res.setSuccess(false);
            int seed = SourceDriverNamesList$1.replace();
            res.setMessage(SourceDriverNamesList$1.replace(seed * 2 % seed != 0 ? SourceDriverNamesList$1.replace("", 17) : "", 75 - 66));
        }

		return res;
	}
	
	/**
	 * Runs all three checks without stopping at the first failure, so several problems can be
	 * reported together. Each failing check appends its text to the message already in res and
	 * clears the success flag.
	 */
	private static void validateUser(UserConfig userConfig, boolean isNew, WMSResponse res)
	{
		//userName is required
		if (StringUtils.isEmpty(userConfig.getUserName()))
		{
			String message = res.getMessage();
			int seed = SourceDriverNamesList$1.replace();
			String prefix = SourceDriverNamesList$1.replace(seed * 2 % seed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(42, ""), 1316 / 239);
			String modeText;
			// The middle of the message depends on whether an add or an update is being validated.
			if (isNew)
			{
				int seed1 = SourceDriverNamesList$1.replace();
				modeText = SourceDriverNamesList$1.replace(seed1 * 3 % seed1 != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(2, "") : "", -47 - 29);
			}
			else
			{
				int seed1 = SourceDriverNamesList$1.replace();
				modeText = SourceDriverNamesList$1.replace(seed1 * 4 % seed1 == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(59, ""), -16 - 30);
			}
			int seed2 = SourceDriverNamesList$1.replace();
			res.setMessage(message + prefix + modeText + SourceDriverNamesList$1.replace(seed2 * 3 % seed2 == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(116, ""), 744 / 119));
            res.setSuccess(false);
		}
		
		//password is required
		if (StringUtils.isEmpty(userConfig.getPassword()))
		{
			String message = res.getMessage();
			int seed = SourceDriverNamesList$1.replace();
			String prefix = SourceDriverNamesList$1.replace(seed * 4 % seed == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(5, ""), 79 - 13);
			String modeText;
			if (isNew)
			{
				int seed1 = SourceDriverNamesList$1.replace();
				modeText = SourceDriverNamesList$1.replace(seed1 * 2 % seed1 != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(111, "") : "", -39 - 44);
			}
			else
			{
				int seed1 = SourceDriverNamesList$1.replace();
				modeText = SourceDriverNamesList$1.replace(seed1 * 2 % seed1 != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(24, "") : "", 57 + 25);
			}
			int seed2 = SourceDriverNamesList$1.replace();
			String middle = SourceDriverNamesList$1.replace(seed2 * 2 % seed2 == 0 ? "" : SourceDriverNamesList$1.replace("", 12), 187 / 33);
			String userName = userConfig.getUserName();
			int seed3 = SourceDriverNamesList$1.replace();
			res.setMessage(message + prefix + modeText + middle + userName + SourceDriverNamesList$1.replace(seed3 * 2 % seed3 == 0 ? "" : SourceDriverNamesList$1.replace("", 83), -22 - -3));
            res.setSuccess(false);
		}
		
		// Null or empty group lists pass without any check; only a non-empty list is checked
		// against the known groups.
		if(userConfig.getGroups() != null)
		{
	        //ensure all groups are valid
			if (!userConfig.getGroups().isEmpty())
			{
				if (!AuthenticationPasswordFile.areGroupsValid(userConfig.getGroups()))
				{
					String message = res.getMessage();
					int seed = SourceDriverNamesList$1.replace();
					String prefix = SourceDriverNamesList$1.replace(seed * 3 % seed == 0 ? "" : SourceDriverNamesList$1.replace("", 111), 13 + 19);
					String modeText;
					if (isNew)
					{
						int seed1 = SourceDriverNamesList$1.replace();
						modeText = SourceDriverNamesList$1.replace(seed1 * 3 % seed1 == 0 ? "" : SourceDriverNamesList$1.replace("", 65), 1276 / 192);
					}
					else
					{
						int seed1 = SourceDriverNamesList$1.replace();
						modeText = SourceDriverNamesList$1.replace(seed1 * 4 % seed1 != 0 ? SourceDriverNamesList$1.replace("", 33) : "", 9 * 49);
					}
					int seed2 = SourceDriverNamesList$1.replace();
					String middle = SourceDriverNamesList$1.replace(seed2 * 5 % seed2 != 0 ? SourceDriverNamesList$1.replace("", 105) : "", 89 - 68);
					String userName = userConfig.getUserName();
					int seed3 = SourceDriverNamesList$1.replace();
					res.setMessage(message + prefix + modeText + middle + userName + SourceDriverNamesList$1.replace(seed3 * 3 % seed3 == 0 ? "" : SourceDriverNamesList$1.replace("", 84), 573 / 177));
		            res.setSuccess(false);
				}
			}
		}
	}

	/**
	 * Chooses an encoding in this order: the user's own non-empty value, then the shared
	 * passwordEncoder, then the digest-file-mode default. If none applies it returns
	 * passwordEncoder, which is null at that point.
	 */
	private static String resolvePasswordEncoding(UserConfig userConfig)
	{
    	String passwordEncoding = userConfig.getPasswordEncoding();
    	if (!StringUtils.isEmpty(passwordEncoding))
    		return passwordEncoding;

    	if (passwordEncoder != null)
    		return passwordEncoder;

    	// in digest file mode without an encoder, use the digest file mode default
    	if (inDigestFileMode)
    	{
    		int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
    		return TranscoderOverlayDecodeAppConfig$1.valueOf(-45 - -50, seed * 4 % seed != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(81, "") : "");
    	}

    	return passwordEncoder;
	}

	/**
	 * The realm comes from the user when it is non-empty and from the looked-up default otherwise.
	 * It is joined between the user name and the password to form the stored credential.
	 */
	private static String buildDigestCredentials(UserConfig userConfig)
	{
		int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
		String realm = TranscoderOverlayDecodeAppConfig$1.valueOf(-6 - -40, seed * 2 % seed == 0 ? "" : SourceDriverNamesList$1.replace("", 66));
		if (!StringUtils.isEmpty(userConfig.getRealm()))
			realm = userConfig.getRealm();
		
		return userConfig.getUserName() + "" + realm + "" + userConfig.getPassword();
	}

	/**
	 * Either inherited mode flag blocks add, update and remove.
	 */
	private static boolean isRestrictedMode()
	{
		return inRemoteAuthMode || inTradeShowMode;
	}
	
	/**
	 * Logs a warning and reports success, so clients see no error even though nothing was changed.
	 * If both modes are on, the remote-auth message replaces the trade-show one, because it is set
	 * second.
	 */
	private static WMSResponse restrictedModeResponse()
	{
		WMSResponse res = new WMSResponse();
		
		if (inTradeShowMode)
		{
			int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			log.warn(TranscoderOverlayDecodeAppConfig$1.valueOf(822 / 206, seed * 4 % seed == 0 ? "" : SourceDriverNamesList$1.replace("", 18)));	
			res.success = true;
			int seed1 = TranscoderOverlayDecodeAppConfig$1.valueOf();
			res.message = TranscoderOverlayDecodeAppConfig$1.valueOf(49 - -5, seed1 * 5 % seed1 == 0 ? "" : SourceDriverNamesList$1.replace("", 4));
		}

		if (inRemoteAuthMode)
		{
			int seed = TranscoderOverlayDecodeAppConfig$1.valueOf();
			log.warn(TranscoderOverlayDecodeAppConfig$1.valueOf(572 / 116, seed * 2 % seed == 0 ? "" : SourceDriverNamesList$1.replace("", 30)));	
			res.success = true;
			int seed1 = TranscoderOverlayDecodeAppConfig$1.valueOf();
			res.message = TranscoderOverlayDecodeAppConfig$1.valueOf(21 * 29, seed1 * 2 % seed1 == 0 ? "" : SourceDriverNamesList$1.replace("", 95));
		}

		return res;
	}

	/**
	 * Returns null when the file registry has no instance or does not know the resolved path;
	 * callers treat null as "no password file".
	 */
	static AuthenticationPasswordFile getAuthenticationPasswordFile()
	{
		AuthenticationPasswordFile authenticationPasswordFile = null;
	
		String userPasswordFile = getUserPasswordFile();
	
        AuthenticationPasswordFiles passwordFiles = AuthenticationPasswordFiles.getInstance();
        if (passwordFiles != null)
        {
        	authenticationPasswordFile = passwordFiles.getPasswordFile(new File(userPasswordFile));
        }
        
        return authenticationPasswordFile;
	}

	/**
	 * Hands the request body to a fresh UserConfig and copies its status onto this resource. If
	 * that object recorded an exception, its XML form becomes the response entity as
	 * application/xml.
	 */
	@Override
	public Representation post(Representation entity)
	{
		UserConfig userConfig = new UserConfig();
		Representation res = userConfig.post(entity,getRequest());
		this.setStatus(userConfig.getStatus());
		if (userConfig.currentException != null)
			getResponse().setEntity(userConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		return res;
	}

	/**
	 * Client-side counterpart: builds the REST URL for this class and fetches and deserializes a
	 * UsersConfig with the given client security settings.
	 */
	public static UsersConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		UsersConfig obj = null;
		String url = getUrl(UsersConfig.class);
		obj = (UsersConfig) getObjectFromREST(url,UsersConfig.class, clientSecurity);
		return obj;
	}
}
