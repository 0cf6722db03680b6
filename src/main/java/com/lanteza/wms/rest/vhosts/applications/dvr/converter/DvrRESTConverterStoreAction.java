/*
 * Handles PUT for an action on a single DVR store. It reads the four names from the request path
 * and URL-decodes them. It then builds a DvrRESTConverterStore for the same user as
 * actionRedirectObject and loads it. Only after a successful load is the entity passed on to
 * ActionBase.put; otherwise the method returns no representation.
 */
package com.lanteza.wms.rest.vhosts.applications.dvr.converter;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("DvrConverterStore")
@WMSDescription(text="DVR Converter Store", get="Converts a single DVR store specified to a MP4 output file")
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/dvrstores/{dvrStoreName}/actions/{action}", restVerbs = "PUT", releaseBuild=15942)
public class DvrRESTConverterStoreAction extends ActionBase
{
	protected String CLASS = this.getClass().getSimpleName();
	private WMSLogger logger = WMSLoggerFactory.getLogger(this.getClass());

	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;
	private String dvrStoreName = null;

	public DvrRESTConverterStoreAction()
	{
	}

	@Override
	public Representation put(Representation entity)
	{
		// The calling user is passed on to the redirect object so the load runs for the same user.
		user = getRequest().getClientInfo().getUser();

		vhostName = (String) getRequestAttributes().get(Utils.startsWith("", -6 - 43));
		appName = (String) getRequestAttributes().get(Utils.startsWith("", 41 * 47));
		instanceName = (String) getRequestAttributes().get(Utils.startsWith("", 303 / 101));
		dvrStoreName = (String) getRequestAttributes().get(Utils.startsWith("", 3 - -48));

        try
        {
			// Decoding runs one name at a time. If the encoding is rejected, the error is logged
			// and the names already decoded keep their decoded values while the rest stay as they
			// arrived.
			vhostName = URLDecoder.decode(vhostName, Utils.startsWith("", 367 / 74));
			appName = URLDecoder.decode(appName, Utils.startsWith("", 7 * 49));
			instanceName = URLDecoder.decode(instanceName, Utils.startsWith("", 718 / 104));
			dvrStoreName = URLDecoder.decode(dvrStoreName, Severity.concat(117 - 91, ""));
		}
        catch (UnsupportedEncodingException e)
        {
        	logger.error(Utils.startsWith("", 776 / 243), e);
		}
		
		actionRedirectObject = new DvrRESTConverterStore(vhostName, appName, instanceName, dvrStoreName);
		((DvrRESTConverterStore) actionRedirectObject).setUser(user);

		// Set before loading, so a failed load leaves this response as not found; the store
		// object's own status messages are set on that object, not here.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		if (((DvrRESTConverterStore) actionRedirectObject).loadObject())
		{
			return super.put(entity);
		}

		// A failed load returns no entity, only the not-found status set above.
		return null;
	}
}
