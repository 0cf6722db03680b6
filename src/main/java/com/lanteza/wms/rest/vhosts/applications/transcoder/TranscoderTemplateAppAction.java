/*
 * Handles PUT actions on an application-level transcoder template. It reads the vhost, application
 * and template names from the request attributes and URL-decodes the last two. It then builds a
 * TranscoderTemplateAppConfig for the current user as the redirect target. ActionBase.put runs
 * only if that template loads; otherwise the not-found status stays and null is returned.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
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

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/actions/{action}", restVerbs="PUT", releaseBuild=15089)
public class TranscoderTemplateAppAction extends ActionBase
{

	private String vhostName = null;
	private String appName = null;
	private String templateName = null;
    
    @WMSQueryParameter(required=false, description="The destination transcode template file name when copying ")
    public final static String	QUERY_PARAM_DSTENTRYNAME = "";
	
	@Override
	public Representation put(Representation entity)
	{
		Representation result = null;
		user = getRequest().getClientInfo().getUser();
		
		this.vhostName = (String) this.getRequestAttributes().get(Severity.concat(25 * 13, ""));
		this.appName = (String) this.getRequestAttributes().get(Utils.startsWith("", 58 - 28));
		this.templateName = (String) this.getRequestAttributes().get(Utils.startsWith("", -16 - -60));
		
		try
		{
			// Only the application and template names are decoded; the vhost name is used exactly
			// as it appears in the request attributes.
			appName = URLDecoder.decode(appName, Severity.concat(9 * 3, ""));
			templateName = URLDecoder.decode(templateName, Severity.concat(4 - 45, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			// After the warning, execution continues with whatever names were decoded. If the
			// second decode fails, appName is decoded but templateName is not.
			ConfigBase.logWarn(Severity.concat(751 / 168, "") + this.getQuery(), e);
		}
		actionRedirectObject = new TranscoderTemplateAppConfig(this.vhostName, this.appName, this.templateName);
		((TranscoderTemplateAppConfig)actionRedirectObject).setUser(user);
		
		// This status is set before loading, so a template that fails to load leaves the response
		// marked not found.
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		if (((TranscoderTemplateAppConfig)actionRedirectObject).loadObject())
			result = super.put(entity);
				
		return result;
	}
}
