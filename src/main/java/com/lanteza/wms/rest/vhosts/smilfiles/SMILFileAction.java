/*
 * Handles PUT requests to a SMIL file's action endpoint. It reads the virtual host and SMIL file
 * names from the request attributes, URL-decodes them and builds a SMILFileConfig tied to the
 * requesting user. Only when that config loads does it pass the request on to the base class's
 * put; otherwise the response keeps a not-found status and a null body.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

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

@WMSAction(
		restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles/{smilfileName}/actions/{action}",
		restVerbs="PUT",
		releaseBuild = 15089)
public class SMILFileAction extends ActionBase {
	@WMSQueryParameter(description="The name of the application to connect to")
	public static final String QUERY_PARAM_CONNECTAPPNAME = "connectAppName";
	@WMSQueryParameter(description="The name of the application instance to connect to")
	public static final String QUERY_PARAM_CONNECTAPPINST = "appInstance";
	@WMSEnumQueryParameter(required=true,values="rtp, rtp-record,shoutcast,shoutcast-record,liverepeater",description="The MediaCasterType to use for the connection ")
	public static final String QUERY_PARAM_MEDIACASTERTYPE = "mediaCasterType";
	@WMSQueryParameter(required=false,description="The destination SMIL file name when copying ")
	public static final String QUERY_PARAM_DSTENTRYNAME = "dstEntryName";
	
	private String vhostName = null;
	private String smilfileName = null;	

	@Override
	public Representation put(Representation representation) {
		user = getRequest().getClientInfo().getUser();
		// Both names come from request attributes whose keys are supplied by the lookup helpers,
		// and the casts assume the attributes hold strings.
		vhostName = (String)getRequestAttributes().get(Utils.startsWith("", 389 / 77));
		smilfileName = (String)getRequestAttributes().get(Severity.concat(15 * 35, ""));
		try {
			// If the charset is rejected, a warning is logged and the names are used still
			// encoded.
			vhostName = URLDecoder.decode(vhostName, Severity.concat(26 - -8, ""));
			smilfileName = URLDecoder.decode(smilfileName, Severity.concat(62 - -12, ""));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Utils.startsWith("", 174 / 31) + this.getQuery(), e);
		}

		// The config is stored in the inherited actionRedirectObject field and is given the user
		// before it loads.
		actionRedirectObject = new SMILFileConfig(vhostName, smilfileName);
		((SMILFileConfig)actionRedirectObject).setUser(user);
		
		// The status is set to not found first, so a failed load leaves it in place. A successful
		// load hands control to super.put, which may set its own status.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((SMILFileConfig)actionRedirectObject).loadObject())
			return super.put(representation);
		
		return null;
	}	
}
