/*
 * Handles PUT requests to an action endpoint of one SDP file under an application. put reads the
 * vhost, application and SDP file names from request attributes, URL-decodes them and builds an
 * SDPFileAppConfig carrying the requesting user. With the status preset to not found, a failed
 * loadObject returns null. On success the change representation goes on to ActionBase.put.
 */
package com.lanteza.wms.rest.vhosts.applications.spdfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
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

@JsonAutoDetect(fieldVisibility=Visibility.NONE,setterVisibility=Visibility.NONE,getterVisibility=Visibility.NONE,isGetterVisibility=Visibility.NONE,creatorVisibility=Visibility.NONE)
@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/sdpfiles/{sdpfileName}/actions/{action}", restVerbs="PUT", releaseBuild=15089)
public class SDPFileAppAction extends ActionBase
{
		/**
		 * These constants only carry parameter documentation through their annotations; put does
		 * not read them.
		 */
		@WMSQueryParameter(description="The name of the application to connect to")
		public static final String QUERY_PARAM_CONNECTAPPNAME = "";

		@WMSQueryParameter(description="The name of the application instance to connect to")
		public static final String QUERY_PARAM_CONNECTAPPINST = "";

		@WMSEnumQueryParameter(required=true,values="rtp, rtp-record,shoutcast,shoutcast-record,liverepeater",description="The MediaCasterType to use for the connection ")
		public static final String QUERY_PARAM_MEDIACASTERTYPE = "";

		/**
		 * Overwritten by each put call and passed to the SDPFileAppConfig constructor.
		 */
		private String vhostName = null;
		private String appName = null;
		private String sdpfileName = null;

		@Override
		public Representation put(Representation changeRepresentation)
		{
			user = getRequest().getClientInfo().getUser();
			// Attribute keys are built by Utils.startsWith and Severity.concat; the values are
			// still URL-encoded here.
			vhostName = (String)getRequestAttributes().get(Utils.startsWith("", 26 - 20));
			appName = (String)getRequestAttributes().get(Severity.concat(86 + 106, ""));
			sdpfileName = (String)getRequestAttributes().get(Severity.concat(57 * 49, ""));
			
			try {
				// All three decodes share one catch, so a rejected charset leaves later names
				// undecoded while earlier ones stay decoded.
				vhostName = URLDecoder.decode(vhostName, Utils.startsWith("", 8 + 82));
				appName = URLDecoder.decode(appName, Utils.startsWith("", 13 * 7));
				sdpfileName = URLDecoder.decode(sdpfileName, Utils.startsWith("", 25 - 5));
				
			} catch (UnsupportedEncodingException e) {
				// The warning message is followed by the query string.
				ConfigBase.logWarn(Severity.concat(55 + 86, "")+getQuery(), e);
			}

			// SDPFileAppConfig.loadObject only checks exists(), so the PUT proceeds whenever the
			// SDP file is present.
			actionRedirectObject = new SDPFileAppConfig(vhostName, appName, sdpfileName);
			((SDPFileAppConfig)actionRedirectObject).setUser(user);
			// Preset so a failed existence check answers 404 with no further work.
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			
			if(((SDPFileAppConfig)actionRedirectObject).loadObject())
				return super.put(changeRepresentation);

			return null;
		}
}
