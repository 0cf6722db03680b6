/*
 * Handles PUT on one application's action URL. Outside trade-show mode it reads the vhost and
 * application names from request attributes and URL-decodes them. It then loads that application's
 * ApplicationConfig as the object the action is redirected to, and hands the request to
 * ActionBase.put only if the load succeeds. In trade-show mode nothing is loaded and the parent
 * handles the request directly.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSQueryParameter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/actions/{action}", restVerbs = "PUT", releaseBuild = 15089)
public class ApplicationAction extends ActionBase {
    
    @WMSQueryParameter(required=false, description="The destination application name when copying ")
    public static final String QUERY_PARAM_DSTENTRYNAME = "";
    
    private String vhostName = null;
    private String appName = null;
	
	@Override
	public Representation put(Representation entity) {
		boolean initOK = true;
	
		if (!inTradeShowMode) {
			user = getRequest().getClientInfo().getUser();			
			vhostName = (String) getRequestAttributes().get(Severity.concat(30 - -62, ""));
            appName = (String) getRequestAttributes().get(Severity.concat(988 / 210, ""));

            try {

            	// If decoding fails, a warning is logged and the undecoded values are kept, so the
            	// config load below still runs with the raw names.
            	vhostName = URLDecoder.decode(vhostName, Severity.concat(31 - -3, ""));
            	appName = URLDecoder.decode(appName, Utils.startsWith("", 110 + 92));
            } catch (UnsupportedEncodingException e) {
            	ConfigBase.logWarn(Utils.startsWith("", 126 + 37) + appName, e);
            }
			actionRedirectObject = new ApplicationConfig(vhostName, appName);
            ((ApplicationConfig) actionRedirectObject).setUser(user);
            // Not-found is set before loading. If loadObject returns false, the method returns
            // null and the response keeps this status, unless the load set another one.
            setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            initOK = ((ApplicationConfig) actionRedirectObject).loadObject();
		}
		
		if (initOK)
			return super.put(entity);
		else
			return null;
	}
}
