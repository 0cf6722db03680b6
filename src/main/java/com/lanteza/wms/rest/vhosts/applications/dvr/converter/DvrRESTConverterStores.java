/*
 * Serves one DVR application instance's list of DVR stores and conversion-group statuses, and runs
 * convert, stop and expire actions against its converter. loadObjectInner fetches the instance's
 * converter context, fills a fresh stores object through DvrConverterUtils.loadStoresList, and
 * copies the result into the two serialized lists. Each action method starts from a failed
 * WMSResponse and changes it only when the instance has a converter. getObjectFromRest fetches a
 * remote copy by building this class's REST URL from the vhost, application and instance names.
 */
package com.lanteza.wms.rest.vhosts.applications.dvr.converter;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.dvr.DvrApplicationConverterContext;
import com.lanteza.wms.dvr.converter.DvrConverterGroupStatus;
import com.lanteza.wms.dvr.converter.DvrConverterStoreSummary;
import com.lanteza.wms.dvr.converter.DvrConverterStores;
import com.lanteza.wms.dvr.converter.IDvrConverter;
import com.lanteza.wms.dvr.converter.IDvrConverterGroupStatus;
import com.lanteza.wms.dvr.converter.IDvrConverterStoreSummary;
import com.lanteza.wms.dvr.converter.IDvrConverterStores;
import com.lanteza.wms.dvr.converter.utils.DvrConverterUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Jackson auto-detection is off for getters, setters, creators and fields, so within this class
 * only the two JsonProperty-annotated lists are written out.
 */
@JsonAutoDetect(getterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE, fieldVisibility=Visibility.NONE)
@XStreamAlias("DvrConverterStores")
@WMSDescription(get="Retrieves the list of DVR stores associated with this application instance",
	text="DVR Store list" )
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/dvrstores",
	restVerbs="GET",
	xmlFilename="",
	releaseBuild=15942)
public class DvrRESTConverterStores extends DvrRESTConverterStoreBase
{
	@XStreamOmitField
	private static final Class<DvrRESTConverterStores> selfClass = DvrRESTConverterStores.class;
	
	/**
	 * Holds the raw name-to-location map last given to setDVRStores; XStream skips it, and
	 * dvrStores is its serialized form.
	 */
	@XStreamOmitField
	protected Map<String, String> dvrStoresMap;
	
	/**
	 * Stays null until setDVRStores receives a non-empty map.
	 */
	@JsonProperty("dvrconverterstoresummary") 
	@XStreamAlias("DvrConverterStoreSummary")
	@XStreamImplicit( itemFieldName="DvrConverterStoreSummary" )
	protected List<IDvrConverterStoreSummary> dvrStores;
		
	/**
	 * Starts as an empty list so a never-loaded object has no null here, but the setter stores
	 * whatever it is given, null included.
	 */
	@JsonProperty("groupConversionStatusList") 
	@XStreamAlias("GroupConversionStatusList")
	@XStreamImplicit( itemFieldName="GroupConversionStatusList" )
	protected List<IDvrConverterGroupStatus> groupConversionStatusList = new ArrayList<IDvrConverterGroupStatus>();

	public void setGroupConversionStatusList(List<IDvrConverterGroupStatus> groupConversionStatusList)
	{
		this.groupConversionStatusList = groupConversionStatusList;
	}

	public List<IDvrConverterGroupStatus> getGroupConversionStatusList()
	{
		return groupConversionStatusList;
	}
	
	/**
	 * Builds one summary per key, with name = key and location = value, in the map's key iteration
	 * order; for example {"a" -> "/x"} gives one summary named a at /x. An empty map leaves the
	 * previous summaries in place but still replaces dvrStoresMap, and a null map fails at size().
	 */
	public void setDVRStores(Map<String, String> dvrStoresMap)
	{
		if (dvrStoresMap.size()>0)
		{
			List<IDvrConverterStoreSummary> summaries = new ArrayList<IDvrConverterStoreSummary>();
			Set<String> names = dvrStoresMap.keySet();
			for (String name: names)
			{
				IDvrConverterStoreSummary summary = new DvrConverterStoreSummary();
				summary.setName(name);
				summary.setLocation(dvrStoresMap.get(name));
				summaries.add(summary);
			}
			this.dvrStores = summaries;
		}
		this.dvrStoresMap = dvrStoresMap;		
	}
	
	/**
	 * May return null when no non-empty map has been set.
	 */
	public List<IDvrConverterStoreSummary> getDVRStores()
	{
		return this.dvrStores;
	}
	public DvrRESTConverterStores()
	{
		super(); 
	}
	
	public DvrRESTConverterStores(String vhostName, String appName, String instanceName)
	{
		super(vhostName, appName, instanceName);
	}
	
	/**
	 * Left empty so this hook does nothing when the object loads.
	 */
	@Override
	public void logLoadObjectCalled()
	{
	}
	
	@Override
	public boolean loadObjectInner()
	{
		// Stays false when the instance has no converter, so the load reports failure.
		boolean success = false;
		DvrApplicationConverterContext converter = this.applicationInstance.getDvrConverter();
		IDvrConverterStores dvrStores = new DvrConverterStores();
		((DvrConverterStores)dvrStores).setUrl(this.getUrl());
		if (converter != null)
		{
			// The fields are overwritten only when the load succeeds; on failure they keep their
			// earlier values.
			success = DvrConverterUtils.loadStoresList(this.applicationInstance, dvrStores, converter.getDvrGroups(false));
			if (success)
			{
				this.setDVRStores(dvrStores.getDvrStores());
				this.setGroupConversionStatusList(dvrStores.getConversionStatusList());
			}
		}
		return success;
	}
	
	/**
	 * The three names go into the URL-argument map under keys from Severity.concat, getUrl fills
	 * this class's REST location with them, and the fetched object is cast back to this type.
	 */
	public static DvrRESTConverterStores getObjectFromRest(String vhostName, String appName, String instanceName, WMSClientSecurity security)
	{
		Map<String, String> urlArgs = new HashMap<String, String>();
		urlArgs.put(Severity.concat(455, ""), vhostName);
		urlArgs.put(Severity.concat(9, ""), appName);
		urlArgs.put(Severity.concat(1925, ""), instanceName);
		return (DvrRESTConverterStores) DvrRESTConverterStores.getObjectFromREST(DvrRESTConverterStores.getUrl(urlArgs, DvrRESTConverterStores.class), DvrRESTConverterStores.class, security);
	}
	
	@Override
	public String toString()
	{
		// Always includes the three names; only when debugEnabled is set and at least one summary
		// exists are the store names appended, each after a space.
		String instr = Severity.concat(4, "") + this.vhostName + Severity.concat(57, "")+this.appName + Severity.concat(-95, "")+this.instanceName;
		if (DvrRESTConverterStoreBase.debugEnabled)
		{
			if (null != this.getDVRStores() && this.getDVRStores().size()>0)
			{
				instr += Utils.startsWith("", 2205);
				for (IDvrConverterStoreSummary summary:this.getDVRStores())
				{
					instr += " "+summary.getName();
				}
			}
		}
		return instr;
	}
	
	public WMSResponse convertAction(String action)
	{
		WMSResponse ret = new WMSResponse();
		ret.message = Utils.startsWith("", 1045);
		ret.success = false;
		DvrApplicationConverterContext converter = this.applicationInstance.getDvrConverter();
		if (converter != null)
		{
			IDvrConverterStores dvrStores = new DvrConverterStores();
			((DvrConverterStores)dvrStores).setUrl(this.getUrl());
			
			// The control object is built from the instance and the caller's action string.
			IDvrConverterGroupStatus status = converter.startGroupConversion(DvrConverterUtils.createDvrControlObject(this.applicationInstance, action));
			// INITIALIZING, RUNNING and SUCCESSFUL all count as success, so a conversion that has
			// merely started reports success.
			boolean success = ((status.getState() == IDvrConverter.DVRCONVERTER_STATE.INITIALIZING) || 
								(status.getState() == IDvrConverter.DVRCONVERTER_STATE.RUNNING) || 
								(status.getState() == IDvrConverter.DVRCONVERTER_STATE.SUCCESSFUL));
			ret.success = success;
			if (success)
			{
				ret.message = Utils.startsWith("", 76) + status.getId();
			}
			else
			{
				// On failure, the message is the first error string, or empty when there are none.
				ret.message = status.getErrorStrings().size() > 0 ? status.getErrorStrings().get(0) : "";
			}
		}
		return ret;
	}
	
	public WMSResponse stopAction(String action)
	{
		WMSResponse ret = new WMSResponse();
		ret.message = Severity.concat(45, "");
		ret.success = false;
		DvrApplicationConverterContext converter = this.applicationInstance.getDvrConverter();
		if (converter != null)
		{
			IDvrConverterStores dvrStores = new DvrConverterStores();
			((DvrConverterStores)dvrStores).setUrl(this.getUrl());
			
			DvrConverterGroupStatus status = converter.stopGroupConversion(DvrConverterUtils.createDvrControlObject(this.applicationInstance, action));
			// Stricter than convertAction: only SUCCESSFUL counts, and the status fields are read
			// directly rather than through getters.
			boolean success = ((status.state == IDvrConverter.DVRCONVERTER_STATE.SUCCESSFUL));
			ret.success = success;
			if (success)
			{
				ret.message = Severity.concat(1457, "");
				this.setDVRStores(dvrStores.getDvrStores());
				this.setGroupConversionStatusList(dvrStores.getConversionStatusList());
			}
			else
			{
				ret.message = status.errorStrings.size() > 0 ? status.errorStrings.get(0) : "";
			}			
		}
		return ret;
	}
	
	public WMSResponse expireAction(String action)
	{
		WMSResponse ret = new WMSResponse();
		ret.message = Severity.concat(118, "");
		ret.success = false;
		DvrApplicationConverterContext converter = this.applicationInstance.getDvrConverter();
		if (converter != null)
		{
			// called for their effect on the converter; the returned lists are not used
			converter.getDvrConversions(true);
			converter.getDvrGroups(true);
			
			ret.message = Severity.concat(-92, "");
			// Success depends only on a converter being present, not on what the two calls return.
			ret.success =  true;
		}
		return ret;
	}
}
