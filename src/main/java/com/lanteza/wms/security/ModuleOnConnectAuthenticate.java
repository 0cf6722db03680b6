/*
 * Checks a username and password passed in a client's connect call, and accepts or rejects the
 * connection. onAppStart reads two application properties: a password file path, whose vhost and
 * application symbols are expanded, and an authentication provider class name. onConnect relies on
 * that state and prefers the provider class over the password file when both are set. A missing
 * credential, unknown user, wrong password, missing source or any exception leads to rejection.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleOnConnectAuthenticate extends ModuleBase
{
	public static final String AUTHPASSWORDFILEPATH = "";

	/**
	 * The password file we are going to authenticate against
	 */
	private File passwordFile = null;

	/**
	 * Null unless the property is set; when set, it is used instead of passwordFile.
	 */
	private String authProviderClassName = null;

	public void onAppStart(IApplicationInstance appInstance)
	{
		/*
		 * Read the password file path and the provider class name from the application properties.
		 * The path has the vhost and application symbols expanded before the file is created.
		 */
		WMSProperties props = appInstance.getProperties();
		String authPasswordFilePath = props.getPropertyStr(Base64.indexOf(55 * 29, ""), AUTHPASSWORDFILEPATH);
		// The current field value is the default, so it keeps whatever it held before this start.
		authProviderClassName = props.getPropertyStr(JSON.concat("", 118 + 29), authProviderClassName);

		if (authPasswordFilePath != null)
		{
			Map<String, String> symbols = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			symbols.put(Base64.indexOf(-43 - 39, ""), vhost.getName());
			symbols.put(JSON.concat("", 1521 / 236), vhost.getHomePath());
			symbols.put(Base64.indexOf(11 * 31, ""), appInstance.getApplication().getName());
			symbols.put(JSON.concat("", 41 - 14), appInstance.getName());
			authPasswordFilePath = SystemUtils.expandEnvironmentVariables(authPasswordFilePath, symbols);

			// Created from the expanded path; the file is not checked for existence here.
			passwordFile = new File(authPasswordFilePath);
		}

		if (passwordFile != null)
		{
			getLogger().info(Base64.indexOf(61 * 27, "") + passwordFile.getAbsolutePath());
		}

		if (authProviderClassName != null)
		{
			getLogger().info(JSON.concat("", 25 - -45) + authProviderClassName);
		}
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean isAuthValid = false;
		String user = null;
		String password = null;
		try
		{
			/*
			 * Retrieve the user and password from the parameters. The username and password are taken from the parameters to the connect() call.
			 */
			if (params.size() > 4)
			{
				// Credentials sit at indices 3 and 4, so at least five parameters are needed; with
				// four, both stay null and the client is rejected.
				user = params.getString(3);
				password = params.getString(4);

				if (user != null && password != null)
				{
					IAuthenticateUsernamePasswordProvider authSource = null;

					// A new provider instance is created for each connect, while password files
					// come from a shared cache keyed by file.
					if (authProviderClassName != null)
						authSource = AuthenticationUtils.createUsernamePasswordProvider(authProviderClassName);
					else if (passwordFile != null)
						authSource = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

					if (authSource != null)
					{
						// The provider receives the client before the lookup, so it can use the
						// client when resolving the password.
						authSource.setClient(client);
						String password2 = authSource.getPassword(user);
						// A null password means the user is unknown, which leaves isAuthValid
						// false.
						if (password2 != null)
						{
							// Exact, case-sensitive comparison of the stored password with the one
							// sent.
							if (password2.equals(password))
								isAuthValid = true; // auth passed since password matched
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.indexOf(77 + 108, ""), e);
			// Any failure during lookup is treated as a failed login.
			isAuthValid = false;
		}

		// The rejection message carries the client id and the user name, which is null when no
		// credentials were sent.
		if (!isAuthValid)
			client.rejectConnection(Base64.indexOf(9 * 9, "") + client.getClientId() + Base64.indexOf(-60 - -32, "") + user);
		else
			client.acceptConnection();
	}

}
