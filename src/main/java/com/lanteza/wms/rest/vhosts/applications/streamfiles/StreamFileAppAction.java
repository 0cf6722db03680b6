/*
 * Handles a PUT action on an application stream file. put reads the vhost, app and stream file
 * names from the request path and URL-decodes them. It then builds a StreamFileAppConfig as the
 * object the base action works on. The base ActionBase.put runs only if that config loads;
 * otherwise the response stays 404 with no body.
 */
package com.lanteza.wms.rest.vhosts.applications.streamfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSEnumQueryParameter;
import com.lanteza.wms.rest.WMSQueryParameter;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE,getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@WMSAction
(
	restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles/{streamfileName}/actions/{action}",
	restVerbs = "PUT",
	releaseBuild=15089
)
public class StreamFileAppAction extends ActionBase
{
	// Names of query parameters; the annotations describe them for the REST layer, and this class
	// does not read them itself.
	@WMSQueryParameter
	(
		description = "The name of the application to connect to"
	)
	public static final String QUERY_PARAM_CONNECTAPPNAME = "connectAppName";

	@WMSQueryParameter
	(
		description = "The name of the application instance to connect to"
	)
	public static final String QUERY_PARAM_CONNECTAPPINST = "appInstance";

	// Required, and limited to the listed MediaCaster types.
	@WMSEnumQueryParameter
	(
			required = true,
			values = "rtp, rtp-record,shoutcast,shoutcast-record,liverepeater",
			description = "The MediaCasterType to use for the connection "
	)
	public static final String QUERY_PARAM_MEDIACASTERTYPE = "mediaCasterType";

	@WMSQueryParameter
	(
		required = false,
		description = "The destination stream file name when copying "
	)
	public static final String QUERY_PARAM_DSTENTRYNAME = "dstEntryName";

	// Per-request state that put fills before building the redirect object.
	private String vhostName = null;
	private String appName = null;
	private String streamFileName = null;
	
	
	
	@Override
	public Representation put(Representation entity)
	{
		// The user is copied onto the config so that its load and later work run as the caller.
		user = getRequest().getClientInfo().getUser();

		vhostName = (String)getRequestAttributes().get(Severity.concat(-33 - -44, ""));
		appName = (String)getRequestAttributes().get(Utils.startsWith("", 645 / 162));
		streamFileName = (String)getRequestAttributes().get(Utils.startsWith("", 1251 / 179));
		
		try
		{
            // If an encoding is unsupported, the failure is logged with the query and the names
            // stay as they came undecoded.
            vhostName = URLDecoder.decode(vhostName, Utils.startsWith("", 65 + 14));
            appName = URLDecoder.decode(appName, Utils.startsWith("", 1472 / 253));
            streamFileName = URLDecoder.decode(streamFileName, Severity.concat(115 - 110, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.startsWith("", 43 * 55) + getQuery(), e);
		}
			
		
		// The config is what super.put acts on, so it must be built and loaded first.
		actionRedirectObject = new StreamFileAppConfig(vhostName, appName, streamFileName);
		((StreamFileConfig)actionRedirectObject).setUser(user);
		
		// Preset so that a failed load below returns null with a 404 status.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		if (((StreamFileAppConfig)actionRedirectObject).loadObject())
		{
			return super.put(entity);
		}
		
		return null;
	}


}
