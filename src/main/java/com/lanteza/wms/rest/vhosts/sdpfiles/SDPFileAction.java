/*
 * Serves a PUT action on one SDP file of a vhost. It reads the vhost and file names from the
 * request path and URL-decodes them. It then loads an SDPFileConfig for that file and, if the file
 * exists, hands the request to ActionBase.put with that config as the action target.
 */
package com.lanteza.wms.rest.vhosts.sdpfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSEnumQueryParameter;
import com.lanteza.wms.rest.WMSQueryParameter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/sdpfiles/{sdpfileName}/actions/{action}", restVerbs="PUT", releaseBuild=15089)
public class SDPFileAction extends ActionBase
{
	/**
	 * Query parameter names are published through the annotations; the media caster type parameter
	 * is the only one marked required.
	 */
	@WMSQueryParameter(description="The name of the application to connect to")
	public static final String QUERY_PARAM_CONNECTAPPNAME = "connectAppName";
	@WMSQueryParameter(description="The name of the application instance to connect to")
	public static final String QUERY_PARAM_CONNECTAPPINST = "appInstance";
	
	@WMSEnumQueryParameter(values="rtp, rtp-record,shoutcast,shoutcast-record,liverepeater",required=true,description="The MediaCasterType to use for the connection ")
	public static final String QUERY_PARAM_MEDIACASTERTYPE = "mediaCasterType";
	
	private String vhostName = null;
	private String sdpfileName = null;
	
	@Override
	public Representation put(Representation entity) {
		user = getRequest().getClientInfo().getUser();
		// Both names come from the routed path attributes and are cast to String.
		vhostName = (String)getRequestAttributes().get(Severity.concat(2 - 21, ""));
		sdpfileName = (String)getRequestAttributes().get(Severity.concat(65 + 118, ""));
		try {
			// If the charset named by the lookup is unsupported, a warning with the query is
			// logged and the undecoded values are kept.
			vhostName = URLDecoder.decode(vhostName, Utils.startsWith("", 41 * 7));
			sdpfileName = URLDecoder.decode(sdpfileName, Utils.startsWith("", 101 - 82));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Utils.startsWith("", 204 / 57)+getQuery(),e);
		}
		
		// actionRedirectObject is the ActionBase field that super.put acts on, so it must be set
		// before the call below.
		actionRedirectObject = new SDPFileConfig(vhostName,sdpfileName); 
		((SDPFileConfig)actionRedirectObject).setUser(user);
		// 404 is set before loading, so a missing file returns null with that status.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (!((SDPFileConfig)actionRedirectObject).loadObject())
			return null;
		return super.put(entity);	    
	}
}
