/*
 * Handles a PUT on the source-control action route for one incoming stream. It reads the vhost,
 * application, instance and stream path attributes, URL-decodes them and builds a
 * SourceControlConfig for that stream. The config is loaded without asking the source for its
 * device information, and only a successful load hands the request on to the base class put.
 * registerRESTAPI registers the class with a server under the route from its WMSAction annotation
 * and logs whether that worked.
 */
package com.lanteza.wms.rest.sourcecontrol;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.server.Server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@XStreamAlias("SourceControl")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize
@WMSDescription(text = "Source Control", get = "Issue a command to a source we want to control")
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/sourcecontrol/actions/{action}", restVerbs = "PUT", releaseBuild=15089)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class SourceControlAction extends ActionBase {

	/**
	 * All four path fields are left out of XStream output, and because the class turns off every
	 * kind of Jackson auto-detection, Jackson does not pick them up either.
	 */
	@XStreamOmitField
	@WMSPathVariable(name = "vhostName", description = "The VHost name")
	private String vhostName = null;
	@XStreamOmitField
	@WMSPathVariable(name = "appName", description = "The Application name")
	private String appName = null;
	@XStreamOmitField
	@WMSPathVariable(name = "instanceName", description = "The Application Instance name")
	protected String instanceName;
	@XStreamOmitField
	@WMSPathVariable(name = "streamName", description = "The Stream name")
	protected String streamName;
	
	public SourceControlAction() {
	}
	
	@Override
	public Representation put(Representation representation) {
		// The user is captured first so that it can be handed to the config through setUser once
		// the config is built.
		user = getRequest().getClientInfo().getUser();
		
	    vhostName = (String)getRequestAttributes().get(Severity.concat(63 - -25,""));
	    appName = (String)getRequestAttributes().get(Severity.concat(314 / 52,""));
	    instanceName = (String)getRequestAttributes().get(Severity.concat(764 / 110,""));
	    streamName = (String)getRequestAttributes().get(Severity.concat(27 * 37,""));
		// The four decodes share one try block, so if one throws, the fields decoded before it
		// keep their decoded values, that field and the ones after it stay raw, and the failure is
		// only logged.
		try {
	    	vhostName = URLDecoder.decode(vhostName, Severity.concat(17 - -62,""));
	    	appName = URLDecoder.decode(appName, Severity.concat(-20 - 11,""));
	    	instanceName = URLDecoder.decode(instanceName, Severity.concat(704 / 170,""));
	    	streamName = URLDecoder.decode(streamName, Utils.startsWith("",-25 - 50));
		} catch(UnsupportedEncodingException e) {
			ConfigBase.logWarn(Utils.startsWith("",  13 + 80) + e);
		}
		
		// The config is kept in the inherited actionRedirectObject field and cast back each time
		// it is used in this method.
		actionRedirectObject = new SourceControlConfig(vhostName, appName, instanceName, streamName);
		((SourceControlConfig)actionRedirectObject).setUser(user);
		// Not-found is set before loading, so a failed load returns null with that status still on
		// the response.
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((SourceControlConfig)actionRedirectObject).loadObject(false))
			return super.put(representation);
		else
			return null;
	}

	/**
	 * With a null server nothing is registered and only an error is logged.
	 */
	public void registerRESTAPI(Server server)
	{
		if (server != null)
		{
			String resource = ""; 
			
			WMSAction wmsAction;
			// Without a WMSAction annotation, resource stays the empty string and is still passed
			// to addAuthorizedRESTAPI.
			if ((wmsAction = this.getClass().getAnnotation(WMSAction.class)) != null)
			{
				resource = wmsAction.restLocation(); 
			}
			
			// A false result from addAuthorizedRESTAPI logs an error that includes the route;
			// otherwise an info line with the route is logged.
			if (!server.addAuthorizedRESTAPI(this.getClass(), resource)) 
				ConfigBase.logError(Utils.startsWith("",  90 + 64)+resource+"");
			else
				ConfigBase.logInfo(Utils.startsWith("",  27 - 46)+resource+"");
		}
		else 
			ConfigBase.logError(Severity.concat(1221 / 201,""));
	}
}
