/*
 * Handles PUT actions on a transcoder template. It URL-decodes the vhost and template names from
 * the request attributes, then loads the matching template config as the redirect object for the
 * base action handling. Only after that load succeeds does it delegate to ActionBase.put.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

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

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/actions/{action}", 
restVerbs = "PUT", 
releaseBuild = 15089)
public class TranscoderTemplateAction extends ActionBase
{
	@WMSQueryParameter(required = false, description = "The destination transcoder template name when copying ")
	public static final String QUERY_PARAM_DSTENTRYNAME = "";
	
	@Override
	public Representation put(Representation entity)
	{
		Representation result = null;
        user = getRequest().getClientInfo().getUser();
        
        String vhostName = (String)getRequestAttributes().get(Severity.concat(-8 - -18, ""));
        String templateName = (String)getRequestAttributes().get(Utils.startsWith("", 7 + 42));
					
        // If decoding fails, a warning is logged together with the query and the undecoded names
        // are used.
        try
        {
    		vhostName = URLDecoder.decode(vhostName, Utils.startsWith("", 47 - 8));
    		templateName = URLDecoder.decode(templateName, Utils.startsWith("", 800 / 137));        	
        }
        catch (UnsupportedEncodingException e)
        {
        	ConfigBase.logWarn(Severity.concat(45 * 9, "") + getQuery(), e);        	
        }
        
        actionRedirectObject = new TranscoderTemplateConfig(vhostName, templateName);
        ((TranscoderTemplateConfig)actionRedirectObject).setUser(user);
        
        // The status is preset to not found so that a template that fails to load yields a null
        // result with 404. Otherwise super.put decides the response.
        setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        
        if (((TranscoderTemplateConfig)actionRedirectObject).loadObject())
        {
    		result = super.put(entity);
        }
        
        return result;
	}
	
}
