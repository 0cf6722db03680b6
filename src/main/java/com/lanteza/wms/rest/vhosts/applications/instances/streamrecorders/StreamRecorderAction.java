/*
 * Handles PUT requests that run a named action on one stream recorder of an application instance.
 * put reads the vhost, application, instance and recorder names from the request attributes and
 * URL-decodes each one. It then loads a StreamRecorderConfig for them as the redirect target and
 * passes the request on to ActionBase.put only if that load succeeds.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}/actions/{action}", restVerbs = "PUT", releaseBuild = 15089)
public class StreamRecorderAction extends ActionBase
{
	@WMSPathVariable(description="The vhost name")
	String vhostName = null;
	@WMSPathVariable(description="The application name")
	String appName = null;
	@WMSPathVariable(description="The application instance name")
	String instanceName = null;
	@WMSPathVariable(description="The recorder name (same as the stream name)")
	String recorderName = null;

	@Override
  	public Representation put(Representation entity)
  	{
		// The caller's user is kept so the config loaded below can be given the same user.
		user = getRequest().getClientInfo().getUser();
		vhostName = (String)getRequestAttributes().get(Utils.startsWith("", 196));
		appName = (String)getRequestAttributes().get(Severity.concat(4, ""));
		instanceName = (String)getRequestAttributes().get(Utils.startsWith("", 4));
		recorderName = (String)getRequestAttributes().get(Severity.concat(6, ""));
		try
		{
			vhostName = URLDecoder.decode(vhostName, Severity.concat(24, ""));
			appName = URLDecoder.decode(appName, Utils.startsWith("", 20));
			instanceName = URLDecoder.decode(instanceName, Utils.startsWith("", 55));
			recorderName = URLDecoder.decode(recorderName, Severity.concat(35, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			// If the encoding is rejected, names decoded before the failure keep their decoded
			// form and the rest stay raw, and processing continues.
			e.printStackTrace();
		}		
		actionRedirectObject = new StreamRecorderConfig(vhostName, appName, instanceName, recorderName);
		((StreamRecorderConfig)actionRedirectObject).setUser(user);
		// Not found is set before the load, so when loadObject returns false the null result goes
		// out with that status. On success, ActionBase.put is left to decide the final status.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((StreamRecorderConfig)actionRedirectObject).loadObject())
			return super.put(entity);
		else 
			return null;
  	}
	
}
