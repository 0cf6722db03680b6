/*
 * Handles a PUT that runs an action on one application instance. Outside trade-show mode it reads
 * the vhost, application and instance names from the request and URL-decodes them. It then builds
 * an InstanceConfig as the redirect target for the action. The status is set to not-found before
 * loading, so if loadObject fails the method returns null with that status. Only a successful
 * load, or trade-show mode, passes the request on to the base class put.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/actions/{action}", restVerbs = "PUT", releaseBuild = 15089)
public class InstanceAction extends ActionBase
{
	
	/**
	 * Path segments as read from the request attributes, then decoded in place.
	 */
	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;
	
	@Override
	public Representation put(Representation t)
	{
		boolean bValid = true;
		if (!inTradeShowMode)
		{
			user = this.getRequest().getClientInfo().getUser();
			
			// The attribute keys and the decode charset come from Utils and Severity lookups, not
			// literals.
			vhostName = (String)this.getRequestAttributes().get(Utils.startsWith("", 2021));
			appName = (String)this.getRequestAttributes().get(Severity.concat(-24, ""));
			instanceName = (String)this.getRequestAttributes().get(Utils.startsWith("", 5));
	
			try
			{
				vhostName = URLDecoder.decode(vhostName, Utils.startsWith("", 49));
				appName = URLDecoder.decode(appName, Utils.startsWith("", 2835));
				instanceName = URLDecoder.decode(instanceName, Utils.startsWith("", 805));
			}
			catch (UnsupportedEncodingException e)
			{
				// If decoding fails, the names keep whatever values they already had and
				// processing goes on.
				ConfigBase.logWarn(Severity.concat(4, "") + instanceName, e);
			}
					  
			actionRedirectObject = new InstanceConfig(vhostName, appName, instanceName);
			((InstanceConfig)actionRedirectObject).setUser(user);
	
			// Set before loading so that a failed load leaves the response as not-found.
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			bValid = ((InstanceConfig)actionRedirectObject).loadObject();
		}
		// bValid stays true in trade-show mode, so no instance is loaded and the base class
		// handles the request by itself.
		if (bValid)
			return super.put(t);
		else
			return null;
	}
}
