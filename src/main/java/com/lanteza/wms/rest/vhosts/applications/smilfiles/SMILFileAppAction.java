/*
 * Handles PUT requests to an action endpoint of one SMIL file under an application. put reads the
 * vhost, application and SMIL file names from the request attributes and URL-decodes them. It then
 * builds a SMILFileAppConfig from them as the inherited redirect object and gives it the
 * requesting user. The status is set to not found before loading, so a failed loadObject returns
 * null with that status. Only a successful load passes the change representation on to
 * ActionBase.put.
 */
package com.lanteza.wms.rest.vhosts.applications.smilfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSEnumQueryParameter;
import com.lanteza.wms.rest.WMSQueryParameter;
import com.lanteza.wms.rest.vhosts.smilfiles.SMILFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility=Visibility.NONE,setterVisibility=Visibility.NONE,getterVisibility=Visibility.NONE,isGetterVisibility=Visibility.NONE,creatorVisibility=Visibility.NONE)
@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/smilfiles/{smilfileName}/actions/{action}", restVerbs="PUT", releaseBuild=15089)
public class SMILFileAppAction extends ActionBase
{
		/**
		 * The four constants only name and document query parameters through their annotations;
		 * put here reads none of them.
		 */
		@WMSQueryParameter(description="The name of the application to connect to")
		public static final String QUERY_PARAM_CONNECTAPPNAME = "connectAppName";

		@WMSQueryParameter(description="The name of the application instance to connect to")
		public static final String QUERY_PARAM_CONNECTAPPINST = "appInstance";

		@WMSEnumQueryParameter(required=true,values="rtp, rtp-record,shoutcast,shoutcast-record,liverepeater",description="The MediaCasterType to use for the connection ")
		public static final String QUERY_PARAM_MEDIACASTERTYPE = "mediaCasterType";

		@WMSQueryParameter(required=false,description="The destination SMIL file name when copying ")
		public static final String QUERY_PARAM_DSTENTRYNAME = "dstEntryName";

		/**
		 * Per-request path values, overwritten on every put call and then passed to the
		 * SMILFileAppConfig constructor.
		 */
		private String vhostName = null;
		private String appName = null;
		private String smilfileName = null;

		@Override
		public Representation put(Representation changeRepresentation)
		{
			// The user is captured first so it can be set on the config object built below.
			user = getRequest().getClientInfo().getUser();
			// The attribute keys come from Utils.startsWith calls; the values read here are still
			// URL-encoded and are decoded in the try block.
			vhostName = (String)getRequestAttributes().get(Utils.startsWith("", 1044 / 150));
			appName = (String)getRequestAttributes().get(Utils.startsWith("", 393 / 57));
			smilfileName = (String)getRequestAttributes().get(Utils.startsWith("", 733 / 176));
			
			try {
				// Decoding runs in order and shares one catch, so if the charset is rejected
				// partway, names decoded earlier stay decoded and the rest keep their raw encoded
				// form. The warning is logged with the query string appended.
				vhostName = URLDecoder.decode(vhostName, Utils.startsWith("", 23 - -38));
				appName = URLDecoder.decode(appName, Utils.startsWith("", 29 * 9));
				smilfileName = URLDecoder.decode(smilfileName, Utils.startsWith("", 121 - 59));
				
			} catch (UnsupportedEncodingException e) {
				ConfigBase.logWarn(Utils.startsWith("", 19 * 31)+getQuery(), e);
			}

			// The config object is built from the decoded names and held in the inherited
			// actionRedirectObject field.
			actionRedirectObject = new SMILFileAppConfig(vhostName, appName, smilfileName);
			((SMILFileConfig)actionRedirectObject).setUser(user);
			// The 404 status is set before the load so that a failed load needs no further status
			// handling.
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			
			// Load success is the only gate for handing the request to the superclass's PUT
			// handling.
			if(((SMILFileConfig)actionRedirectObject).loadObject())
				return super.put(changeRepresentation);

			return null;
		}
}
