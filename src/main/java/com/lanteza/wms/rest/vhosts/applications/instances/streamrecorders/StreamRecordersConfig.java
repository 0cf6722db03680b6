/*
 * Serves the stream recorder collection of one application instance, listing it on GET and
 * creating a recorder on POST. loadObject resolves vhost, application and instance from the
 * request. It then asks the vhost's live stream record manager for that instance's recorders,
 * wraps each in a StreamRecorderConfig named after its stream, and sorts the list. post hands the
 * body to a fresh StreamRecorderConfig and copies its status and any exception XML into this
 * response. The constructor and doInit add the instance name to the string key map.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("StreamRecorders")
@WMSDescription(text = "Application Instance Stream Recorders", get="Retrieves the list of Stream Recorders for the specified Application Instance", post="Creates a new Stream Recorder in the specified Application Instance and starts recording", postModel="StreamRecorderConfig")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders", restVerbs = "GET,POST", xmlFilename = "", releaseBuild = 15089)
public class StreamRecordersConfig extends ApplicationConfigBase {

	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;
	
	/**
	 * Stays null until loadObject runs; after that it is always a list, empty when the lookup
	 * fails.
	 */
	@JsonProperty("streamrecorder")
	@XStreamImplicit(itemFieldName = "streamRecorders")
	protected List<StreamRecorderConfig> streamRecorders = null;

	@Override
	protected void initFieldsForKeyMap()
	{
		super.initFieldsForKeyMap();
		// One extra key is registered, mapped to itself, on top of the keys the parent registers.
		String s = Severity.concat(-37, "");
		addFieldForKeyMap(s,s);
	}

	public StreamRecordersConfig() {
		super();
	}
	
	public StreamRecordersConfig(String vhostName, String appName, String instanceName) {
		super(vhostName, appName);
		this.instanceName = instanceName;
		addToStringKeyMap(Severity.concat(1, ""), instanceName);
	}

	public List<StreamRecorderConfig> getStreamRecorders() {
		return streamRecorders;
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// The instance value is taken from the current request, in the same way the three-argument
		// constructor adds it directly.
		addToStringKeyMapFromRequest(Severity.concat(5, ""));
	}

	 @Override
	public boolean loadObject()
	 {
		vhostName = getStringVariable(Utils.startsWith("", -50));
		appName = getStringVariable(Severity.concat(61, ""));
		instanceName = getStringVariable(Utils.startsWith("", 211));
		boolean ret = false;
		// A new list on each call keeps repeated loads from adding duplicate entries.
		streamRecorders = new ArrayList<StreamRecorderConfig>();
		try
		{
			Class.forName(Utils.startsWith("", -35));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if(vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if(app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if(appInstance != null)
					{
						// The raw List cast lets the manager's list be used as IStreamRecorder
						// elements; this cast is not checked at run time.
						List<IStreamRecorder> recorders = (List<IStreamRecorder>) (List) vhost.getLiveStreamRecordManager().getRecordersList(appInstance);
						for (IStreamRecorder recorder : recorders)
						{
							// Each entry is named after the recorder's stream name, so recorder
							// and stream names match one to one.
							StreamRecorderConfig rec = new StreamRecorderConfig(vhostName, appName, instanceName, recorder.getStreamName());
							rec.loadObject(recorder);
							streamRecorders.add(rec);
						}
						// True is returned even when the instance has no recorders, so an empty
						// list counts as a successful load.
						ret=true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Severity.concat(55, ""), e);
		}
		
		// Sorting also runs on the failure paths, where the list is empty. The order comes from
		// StreamRecorderConfig's natural ordering.
		Collections.sort(streamRecorders);
		return ret;
	}

	@Override
	public Representation post(Representation f) 
	{		
		StreamRecorderConfig streamRecorder = new StreamRecorderConfig();
		// The request is passed along so the new config can read the path variables and body
		// itself.
		Representation rep = streamRecorder.post(f, getRequest());
		setStatus(streamRecorder.getStatus());
		// An exception recorded by the inner config is sent back as XML in this response's entity.
		if(((ConfigBase) streamRecorder).currentException!=null){
	        getResponse().setEntity(((ConfigBase) streamRecorder).currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return rep;
	}

	public static StreamRecordersConfig getObjectFromREST(String serverName, String vhostName, WMSClientSecurity creds){
		  HashMap<String,String> data = new HashMap<String, String>();
		  // Only the server and vhost values go into the path-variable map before the URL is built
		  // from this class's restLocation.
		  data.put(Utils.startsWith("", -32), serverName);
		  data.put(Utils.startsWith("", 1475), vhostName);
		  
		  return (StreamRecordersConfig) getObjectFromREST(getUrl(data,StreamRecordersConfig.class), StreamRecordersConfig.class, creds);
	  }
}
