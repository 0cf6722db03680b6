/*
 * Serves one DVR store of an application instance over REST: it reports the store and can start or
 * stop its conversion. The base class's loadObject resolves the application instance and then
 * calls loadObjectInner here. loadObjectInner, convertAction and stopAction each first swap
 * dvrStoreName for the versioned name from DvrConverterUtils, then look the store up in the
 * instance's DVR converter context. They therefore rely on applicationInstance having been set by
 * loadObject. Auto-detection is off in both directions, so only the annotated fields are
 * serialized.
 */
package com.lanteza.wms.rest.vhosts.applications.dvr.converter;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.dvr.DvrApplicationConverterContext;
import com.lanteza.wms.dvr.converter.DvrConverterControlBase;
import com.lanteza.wms.dvr.converter.IDvrConverter;
import com.lanteza.wms.dvr.converter.IDvrConverterStatus;
import com.lanteza.wms.dvr.converter.IDvrConverterStore;
import com.lanteza.wms.dvr.converter.utils.DvrConverterUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.util.HashMap;

import org.restlet.data.Status;

@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("DvrConverter")
@WMSDescription(text="DVR Converter", get="Retrieves the information about a store/converter associated with the application instance")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/dvrstores/{dvrStoreName}", restVerbs = "GET", xmlFilename = "", releaseBuild=15942)
public class DvrRESTConverterStore extends DvrRESTConverterStoreBase
{
	@XStreamOmitField
	private static final Class<DvrRESTConverterStore> thisClass = DvrRESTConverterStore.class;
	
	/**
	 * The store name appears in JSON output through JsonProperty, while XStreamOmitField keeps it
	 * out of XStream output; after any load or action it holds the versioned name rather than the
	 * one requested.
	 */
	@XStreamOmitField
	@JsonProperty("dvrStoreName")
	@XStreamAlias("DvrStoreName")
	protected String dvrStoreName;
	
	/**
	 * Filled by loadObjectInner, convertAction and stopAction from the converter context, and
	 * serialized in both formats.
	 */
	@JsonProperty("DvrConverterStore")
	@XStreamAlias("DvrConverterStore")
	protected IDvrConverterStore DvrConverterStore;
	
	public IDvrConverterStore getDvrConverterStore()
	{
		return DvrConverterStore;
	}

	public void setDvrConverterStore(IDvrConverterStore dvrConverterStore)
	{
		DvrConverterStore = dvrConverterStore;
	}

	public void setDvrStoreName(String dvrStoreName) 
	{
		this.dvrStoreName = dvrStoreName;
	}
	
	public String getDvrStoreName()
	{
		return dvrStoreName;
	}

	/**
	 * Leaves every name unset; only the four-argument constructor records them.
	 */
	public DvrRESTConverterStore()
	{
	}
	
	@Override
	protected void initFieldsForKeyMap()
	{
		// The base class's three key fields are registered before this class adds its own one.
		super.initFieldsForKeyMap();
		String name = Utils.startsWith("", 61 * 13);
		addFieldForKeyMap(name, name);
	}
	
	/**
	 * Used by DvrRESTConverterStoreAction to build the redirect target; the store name goes into
	 * the string key map after the three names the base constructor added.
	 */
	public DvrRESTConverterStore(String vhostName, String appName, String instanceName, String dvrStoreName)
	{
		super(vhostName, appName, instanceName);
		
		this.dvrStoreName = dvrStoreName;
		
		addToStringKeyMap(Utils.startsWith("", 9 * 31), this.dvrStoreName);
	}
	
	@Override
	protected void doInit()
	{
		super.doInit();
		
		// Runs after the base class has taken its three values from the request, so this value
		// comes fourth.
		addToStringKeyMapFromRequest(Severity.concat(39 * 29, ""));
	}
	
	/**
	 * Left empty on purpose: the base loadObject always calls this hook first, and this class logs
	 * nothing there.
	 */
	@Override
	public void logLoadObjectCalled()
	{		
	}
	
	@Override
	public boolean loadObjectInner()
	{
		boolean success = false;
		// Keeps the name as received so the failure message reports it, not the versioned form
		// that dvrStoreName is given next.
		String versionedStoreName = "";
		versionedStoreName = dvrStoreName;
		dvrStoreName = DvrConverterUtils.getVersionedStoreName(applicationInstance, dvrStoreName);
		
		DvrApplicationConverterContext dvrConverter = applicationInstance.getDvrConverter();
		// Without a converter context, success stays false and the precondition-failed status
		// below is set.
		if (dvrConverter != null)
		{
			setDvrConverterStore(dvrConverter.getDvrConverterStore(dvrStoreName));
			// The load result is decided by loadStoreInfo, which takes the store just looked up
			// and the context's conversion list.
			success = DvrConverterUtils.loadStoreInfo(applicationInstance, getDvrConverterStore(), dvrConverter.getDvrConversions(false));
		}

		if (!success)
		{
			String message = Severity.concat(7 - -14, "") + versionedStoreName + Severity.concat(37 + 84, "");
			// The message puts the requested store name between two fixed strings.
			setStatus(Status.CLIENT_ERROR_PRECONDITION_FAILED, message);
		}
		
		return success;
	}
	
	/**
	 * Client-side helper: it fills a key map with the four names and lets getUrl build this
	 * class's URL from them. It then casts whatever getObjectFromREST returns, so a response of
	 * another type fails with ClassCastException.
	 */
	public static DvrRESTConverterStore getObjectFromRest(String vhostName, String appName, String instanceName, String dvrStoreName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> keyMap = new HashMap<>();

		keyMap.put(Severity.concat(44 + 100, ""), vhostName);
		keyMap.put(Severity.concat(22 + 75, ""), appName);
		keyMap.put(Utils.startsWith("", 928 / 230), instanceName);
		keyMap.put(Utils.startsWith("", -23 - 39), dvrStoreName);
		
		String url = getUrl(keyMap, DvrRESTConverterStore.class);
		
		return (DvrRESTConverterStore)getObjectFromREST(url, DvrRESTConverterStore.class, clientSecurity);
	}
	
	public WMSResponse convertAction(String postedData)
	{
		// Starts out as a failure with a fixed message, and stays that way when the instance has
		// no converter context.
		WMSResponse response = new WMSResponse();
		response.message = Utils.startsWith("", 538 / 109);
		response.success = false;
		dvrStoreName = DvrConverterUtils.getVersionedStoreName(applicationInstance, dvrStoreName);
		
		DvrApplicationConverterContext dvrConverterContext = applicationInstance.getDvrConverter();
		if (dvrConverterContext != null)
		{
			setDvrConverterStore(dvrConverterContext.getDvrConverterStore(dvrStoreName));
			
			// The control object is parsed from the posted body. Its filename is set as the
			// store's output filename before startConversion, so the conversion writes to the
			// requested file.
			DvrConverterControlBase dvrConverterControl = DvrConverterUtils.createDvrControlObject(applicationInstance, postedData);

			getDvrConverterStore().setOutputFilename(dvrConverterControl.getFilename());
			IDvrConverter dvrConvertor = dvrConverterContext.startConversion(getDvrConverterStore(), dvrConverterControl);
			IDvrConverterStatus dvrConverterStatus = dvrConvertor.getStatus();
			
			// The status is read right after starting, so a conversion that is still initializing
			// or running counts as accepted, as does one already successful; any other state is a
			// failure.
			response.success = dvrConverterStatus.getState() == IDvrConverter.DVRCONVERTER_STATE.INITIALIZING || dvrConverterStatus.getState() == IDvrConverter.DVRCONVERTER_STATE.RUNNING || dvrConverterStatus.getState() == IDvrConverter.DVRCONVERTER_STATE.SUCCESSFUL;
			if (response.success)
			{
				response.message = Utils.startsWith("", -54 - 3);
			}
			else
			{
				// On failure the first error string is returned, or an empty message if the status
				// holds no errors.
				response.message = dvrConverterStatus.getErrorStrings().size() > 0 ? dvrConverterStatus.getErrorStrings().get(0) : "";
			}
		}

		// Logged whether or not a converter context existed, so the default failure is logged too.
		logDebug(Utils.startsWith("", 59 * 21) + response.success + Severity.concat(341 / 77, "") + response.message);
		return response;		
	}
	
	public WMSResponse stopAction(String postedData)
	{
		WMSResponse response = new WMSResponse();
		// Starts out as a failure and stays so when the instance has no converter context.
		response.message = Severity.concat(11 * 35, "");
		response.success = false;
		dvrStoreName = DvrConverterUtils.getVersionedStoreName(applicationInstance, dvrStoreName);
		
		DvrApplicationConverterContext dvrConverterContext = applicationInstance.getDvrConverter();
		if (dvrConverterContext != null)
		{
			setDvrConverterStore(dvrConverterContext.getDvrConverterStore(dvrStoreName));

			response.success = dvrConverterContext.stopConversion(getDvrConverterStore()).getStatus().state != IDvrConverter.DVRCONVERTER_STATE.STOPPED;
			response.message = Utils.startsWith("", 17 + 33);
		}
		
		logDebug(Utils.startsWith("", 39 - -51) + response.success + Severity.concat(9 + 38, "") + response.message);
		return response;		
	}

	@Override
	public String toString()
	{
		// Joins the four names with fixed separator strings.
		return Severity.concat(190 / 59, "") + vhostName + Utils.startsWith("", -61 - 1) + appName + Severity.concat(49 * 11, "") + instanceName + Severity.concat(17 * 31, "") + dvrStoreName;
	}
}
