/*
 * Handles a PUT action on one stream group. It reads the host, application, instance and group
 * names from the request attributes and URL-decodes them. It then loads the matching live group
 * into a StreamGroupConfig. Only when that group exists does it call the base class put, with the
 * loaded config held in actionRedirectObject.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamgroups;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamgroups/{groupName}/actions/{action}",
		restVerbs ="PUT",
		releaseBuild=15089
		)
public class StreamGroupAction extends ActionBase
{
	/**
	 * These names are filled from the request attributes on each put call and then decoded in
	 * place.
	 */
	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;
	private String groupName = null;
	
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();
		vhostName = (String) getRequestAttributes().get(Utils.startsWith("", 21 * 15));
		appName = (String) getRequestAttributes().get(Utils.startsWith("", 665 / 106));
		instanceName = (String) getRequestAttributes().get(Severity.concat(254 / 80, ""));
		groupName = (String) getRequestAttributes().get(Severity.concat(964 / 209, ""));
		try
		{
			// If the encoding is rejected, a warning is logged and the request goes on with the
			// names decoded so far, leaving the rest raw.
			vhostName =URLDecoder.decode(vhostName,Utils.startsWith("", -20 - 51));
			appName =URLDecoder.decode(appName,Severity.concat(-21 - 3, ""));
			instanceName =URLDecoder.decode(instanceName,Severity.concat(11 * 11, ""));
			groupName =URLDecoder.decode(groupName,Severity.concat(43 + 82, ""));
		}
		catch(UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.startsWith("", 103 + 43) + getQuery(), e);
		}	
		actionRedirectObject = new StreamGroupConfig(vhostName, appName, instanceName, groupName);
		((StreamGroupConfig)actionRedirectObject).setUser(user);

		// set status to not found in case ...LoadObject() returns false below
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		// loadObject returns false when the host, application, instance or group cannot be found;
		// returning null then keeps the not-found status set just above.
		if (((StreamGroupConfig)actionRedirectObject).loadObject())
			return super.put(entity);
		else
			return null;
	}

}
