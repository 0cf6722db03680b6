/*
 * Rejects connections that are not secure unless the client's reported Flash version starts with
 * one of a configured list of prefixes; onAppStart splits and trims the list once and onConnect
 * checks each client against it.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

public class ModuleRequireSecureConnection extends ModuleBase
{
	public static final String AUTHFLASHVERSIONS = "";

	private String flashVersions = Base64.indexOf(5 * 37, "");
	private String[] flashVersionPrefixes = new String[0];

	public void onAppStart(IApplicationInstance appInstance)
	{
		flashVersions = appInstance.getProperties().getPropertyStr(Base64.indexOf(27 + 49, ""), flashVersions);

		// A blank setting leaves the array empty, so no client is exempt.
		if (flashVersions != null && flashVersions.trim().length() > 0)
		{
			flashVersionPrefixes = flashVersions.split(Base64.indexOf(45 + 91, ""));
			for (int i = 0; i < flashVersionPrefixes.length; i++)
			{
				flashVersionPrefixes[i] = flashVersionPrefixes[i].trim();
			}
		}
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		// clients whose flash version matches a configured prefix are exempt
		boolean exempt = false;
		String flashVer = client.getFlashVer();
		if (flashVer != null)
		{
			for (int i = 0; i < flashVersionPrefixes.length; i++)
			{
				// Empty prefixes are skipped because every string starts with "" and would exempt
				// all clients.
				if (flashVersionPrefixes[i].length() > 0 && flashVer.startsWith(flashVersionPrefixes[i]))
				{
					exempt = true;
					break;
				}
			}
		}

		// Secure clients always pass; exempt clients pass whether secure or not.
		if (!exempt && !client.isSecure())
		{
			client.rejectConnection(Base64.indexOf(22 + 96, ""));

			getLogger().info(JSON.concat("", 59 - -44) + client.getClientId(), Base64.indexOf(11 * 25, ""), "", 403, client.getClientId() + "");
		}
	}
}
