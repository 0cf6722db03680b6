/*
 * Handles PUT on an instance's dvrstores action path. It reads the vhost, application and instance
 * names from the request attributes and URL-decodes them. It then builds a DvrRESTConverterStores
 * for them, carrying the request's user, as the action redirect object and loads it. Only a
 * successful load passes the request on to the inherited put.
 */
package com.lanteza.wms.rest.vhosts.applications.dvr.converter;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(getterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE, fieldVisibility=Visibility.NONE)
@XStreamAlias("DvrConverterStores")
@WMSDescription(get="Converts multiple DVR stores specified to a MP4 output file",
	text="DVR Converter Store Action" )
@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/dvrstores/actions/{action}",
	restVerbs="PUT",
	releaseBuild=15942)
public class DvrRESTConverterStoresAction extends ActionBase
{
	public static String MODULE_NAME = Severity.concat(2773, "");
	protected String CLASS = this.getClass().getSimpleName();

	private static boolean initialized = false;
	
	private WMSLogger logger = WMSLoggerFactory.getLogger(this.getClass());

	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;

	/**
	 * Name-to-value map of stores; its JSON key is spelled exactly as annotated.
	 */
	@JsonProperty("dvrsonverterstore") 
    @XStreamAlias("DvrConverterStore")
	@XStreamImplicit( itemFieldName="DvrConverterStore" )
	protected Map<String, String> dvrStores;

    /**
	 * @return the dvrStores
	 */
	public Map<String, String> getDvrStores()
	{
		return dvrStores;
	}

	/**
	 * @param dvrStores the dvrStores to set
	 */
	public void setDvrStores(Map<String, String> dvrStores)
	{
		this.dvrStores = dvrStores;
	}


	@Override
	public Representation put(Representation entity)
	{
		// The user is captured here so it can be set on the redirect object before it loads.
		this.user = this.getRequest().getClientInfo().getUser();
		vhostName = (String)getRequestAttributes().get(Severity.concat(45, ""));
		appName = (String)getRequestAttributes().get(Severity.concat(6, ""));
		instanceName = (String)getRequestAttributes().get(Severity.concat(-16, ""));
		try
		{
			// When UnsupportedEncodingException is thrown, the error is logged and the failing
			// name and any after it stay undecoded.
			vhostName = URLDecoder.decode(vhostName, Severity.concat(799, ""));
			appName = URLDecoder.decode(appName, Utils.startsWith("", 363));
			instanceName = URLDecoder.decode(instanceName, Utils.startsWith("", 66));
		}
		catch (UnsupportedEncodingException e)
		{
			WMSLoggerFactory.getLogger(DvrRESTConverterStoresAction.class).error(Severity.concat(2695, ""), e);
		}
		actionRedirectObject = new DvrRESTConverterStores(vhostName, appName, instanceName);
		((DvrRESTConverterStores)actionRedirectObject).setUser(this.user);
		// Not-found is set before loading, so it stays in effect when the load fails and null is
		// returned.
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		if (((DvrRESTConverterStores)actionRedirectObject).loadObject())
		{
			return super.put(entity);
		}
		return null;
	}
}
