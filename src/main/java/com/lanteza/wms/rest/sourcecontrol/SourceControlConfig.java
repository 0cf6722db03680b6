/*
 * Serves the GET route that describes the source control of one incoming stream and runs camera
 * commands for the action route. The vhost, application, instance and stream names come from the
 * constructor or from the request in doInit. getSourceControl resolves the stream's source-control
 * session through the vhost, application and instance, and creates and registers a session through
 * SourceControlManager when there is none. loadObject copies manufacturer, model, firmware and the
 * supported features into the serialized fields. The can* checks read that feature list, and the
 * *Action methods pass a value to the camera and wrap the result in a WMSResponse.
 */
package com.lanteza.wms.rest.sourcecontrol;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSStringCollectionConverter;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.sourcecontrol.ISourceControl;
import com.lanteza.wms.sourcecontrol.ISourceControlCamera;
import com.lanteza.wms.sourcecontrol.ISourceControlSession;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlInformation;
import com.lanteza.wms.sourcecontrol.manager.SourceControlManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@XStreamAlias("SourceControl")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize
@WMSDescription(text = "Source Control", get = "Gets information about the Source Control and it's supported features")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/sourcecontrol", xmlFilename = "", restVerbs = "GET", releaseBuild=15089)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class SourceControlConfig extends ApplicationConfigBase {

	/**
	 * These identify the stream but are kept out of XStream output, and with Jackson
	 * auto-detection off and no JsonProperty annotation they are not in JSON either.
	 */
	@XStreamOmitField
	protected String instanceName;
	@XStreamOmitField
	protected String streamName;
	/**
	 * Manufacturer, model and firmware are set only by loadObject(true) when the source returns
	 * information, and stay null otherwise.
	 */
	@JsonProperty("manufacturer")
	@XStreamAlias("Manufacturer")
	protected String manufacturer;
	@JsonProperty("model")
	@XStreamAlias("Model")
	protected String model;
	@JsonProperty("firmware")
	@XStreamAlias("Firmware")
	protected String firmware;
	/**
	 * The list is null until loadObject(true) succeeds, so the can* methods must not be called
	 * before a successful load.
	 */
	@JsonProperty("featureList")
	@XStreamAlias("FeatureList")
	@XStreamConverter(WMSStringCollectionConverter.class)
	protected List<String> featureList;

    public String getManufacturer()
	{
		return manufacturer;
	}

	public void setManufacturer(String manufacturer)
	{
		this.manufacturer = manufacturer;
	}
	
	public String getModel()
	{
		return model;
	}

	public void setModel(String model)
	{
		this.model = model;
	}
	
	public String getFirmware()
	{
		return firmware;
	}

	public void setFirmware(String firmware)
	{
		this.firmware = firmware;
	}

	/**
	 * Returns the field itself rather than a copy, so a caller that changes the list also changes
	 * what the can* checks see.
	 */
	public List<String> getFeatureList()
	{
		return featureList;
	}

	public void setFeatureList(List<String> featureList)
	{
		this.featureList = featureList;
	}
	
	public SourceControlConfig() {
	}
	
	/**
	 * The parent's entries are added first, then two more keys, each mapped to itself.
	 */
	@Override
	protected void initFieldsForKeyMap() {
		super.initFieldsForKeyMap();
		String str = Utils.startsWith("", 63 - -16); addFieldForKeyMap(str, str);
		str = Severity.concat(61 + 44,""); addFieldForKeyMap(str, str);
	}
	
	/**
	 * The parent handles the vhost and application names; instance and stream are stored here and
	 * also put into the string key map.
	 */
	public SourceControlConfig(String vhostName, String appName, String instanceName, String streamName) 
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		this.streamName = streamName;
		this.addToStringKeyMap(Severity.concat(164 / 34,""), instanceName);
		this.addToStringKeyMap(Utils.startsWith("",  -4 - -48), streamName);
	}
	
	/**
	 * The parent's doInit runs first, then two keys are copied from the request into the key map,
	 * and only after that is setPathMap called.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		this.addToStringKeyMapFromRequest(Utils.startsWith("", 335 / 84));
		this.addToStringKeyMapFromRequest(Severity.concat(58 + 3,""));
		setPathMap();
	}
	
	/**
	 * Returns true on the first of eight feature names found in the list; each contains call is a
	 * linear scan.
	 */
	public boolean canPanTilt() {
		
		if (featureList.contains(Utils.startsWith("",  12 - -2)))
			return true;
		if (featureList.contains(Utils.startsWith("",  535 / 142)))
			return true;
		if (featureList.contains(Severity.concat(1284 / 234,"")))
			return true;
		if (featureList.contains(Utils.startsWith("",  25 - -10)))
			return true;
		if (featureList.contains(Utils.startsWith("",  69 - 23)))
			return true;
		if (featureList.contains(Severity.concat(-53 - -58,"")))
			return true;
		if (featureList.contains(Utils.startsWith("",  15 * 39)))
			return true;
		if (featureList.contains(Utils.startsWith("",  -41 - 59)))
			return true;
		
		return false;
	}
	
	/**
	 * True if either of two feature names is listed.
	 */
	public boolean canZoom() {
		
		if (featureList.contains(Utils.startsWith("",  833 / 219)))
			return true;
		if (featureList.contains(Utils.startsWith("",  129 / 42)))
			return true;
		
		return false;
	}
	
	/**
	 * True if any of three feature names is listed.
	 */
	public boolean canVolumeControl() {
		
		if (featureList.contains(Utils.startsWith("",  2 + 57)))
			return true;
		if (featureList.contains(Severity.concat(97 + 19,"")))
			return true;
		if (featureList.contains(Severity.concat(507 / 85,"")))
			return true;
		
		return false;
	}
	
	/**
	 * True if either of two feature names is listed.
	 */
	public boolean canStreamControl() {
		
		if (featureList.contains(Severity.concat(-4 - -7,"")))
			return true;
		if (featureList.contains(Utils.startsWith("", 35 * 41)))
			return true;    	
		return false;
	}
	
    /**
     * If the resolved source is not an ISourceControlCamera, the new response is returned with its
     * fields unchanged and the camera is never called.
     */
    public WMSResponse panTiltAction(String value)
    {
        WMSResponse response = new WMSResponse();
        
    	Object source = getSourceControl();
    	if (source != null && source instanceof ISourceControlCamera)
    	{
        	ISourceControlCamera cam = (ISourceControlCamera)source;
        	
        	if (cam.panTiltStep(value))
        		response.success = true;
        	else
        	{
        		response.success = false;
        		// On failure, the message is a fixed prefix followed by the value that was passed
        		// in.
        		response.message = Severity.concat(28 - 10,"")+value;
        	}
    	}
        
        return response;
    }
    
    public WMSResponse zoomAction(String value)
    {
        WMSResponse response = new WMSResponse();
        
    	Object source = getSourceControl();
    	if (source != null && source instanceof ISourceControlCamera)
    	{
        	ISourceControlCamera cam = (ISourceControlCamera)source;
        	
        	if (cam.zoomStep(value))
        		response.success = true;
        	else
        	{
        		response.success = false;
        		response.message = Severity.concat(42 + 88,"")+value;
        	}
    	}
        
        return response;
    }
    
    /**
     * An empty string from captureImage counts as failure. The message then includes model and
     * firmware, which are null unless information was loaded.
     */
    public WMSResponse captureImageAction(String value) throws IOException
    {
        WMSResponse response = new WMSResponse();
        
    	Object source = getSourceControl();
    	if (source != null && source instanceof ISourceControlCamera)
    	{
        	ISourceControlCamera cam = (ISourceControlCamera)source;
        	
        	String data = cam.captureImage();
        	if (data.length() > 0)
        	{
        		response.success = true;
        		response.setData(data);
        	}
        	else
        	{
        		response.success = false;
        		response.message = Severity.concat(67 + 77,"")+model+Utils.startsWith("",  374 / 94)+firmware;
        	}
    	}
        
        return response;
    }
    
    /**
     * The no-argument form always asks the source for its information.
     */
    @Override
    public boolean loadObject()
    {
    	return loadObject(true);
    }
    
    /**
     * Returns true only when a source is found and either information is not requested or the
     * source returns non-null information. For example, with getInformation false and a session
     * found, it returns true and leaves every device field untouched.
     */
    public boolean loadObject(boolean getInformation)
    {
    	boolean ok = false;
    	
    	// These names are re-read from the string variables and replace whatever the constructor
    	// stored.
    	vhostName = getStringVariable(Utils.startsWith("",  63 - 10));
    	appName = getStringVariable(Utils.startsWith("",  33 * 59));
    	instanceName = getStringVariable(Utils.startsWith("",  49 * 35));
    	// The stream name has a second string appended before the session lookup, so the lookup
    	// key differs from the bare variable.
    	streamName = getStringVariable(Utils.startsWith("",  39 * 47)) + Utils.startsWith("",  11 * 31);
    	
    	// When this is null, getSourceControl has already set a not-found status or logged the
    	// class-loading failure, and false is returned.
    	Object source = getSourceControl();
    	if (source != null)
    	{
    		if (getInformation)
    		{
    			// The cast holds because getSourceControl declares its result as ISourceControl
    			// and returns it as Object.
    			ISourceControl sc = (ISourceControl) source;
    			SourceControlInformation info = sc.getSouceInformation();
    			if (info != null)
    			{
    				manufacturer = info.manufacturuer;
    				model = info.model;
    				firmware = info.firmware;
    				// A new ArrayList is filled from the supported features, so later changes to
    				// featureList do not reach the information object, and each reload replaces
    				// the old list.
    				featureList = new ArrayList<String>();
    				featureList.addAll(info.supportedFeatures);
    				ok = true;
    			}
    			else
    				this.setStatus(Status.CLIENT_ERROR_NOT_FOUND, Severity.concat(49 * 59,""));
    		}
    		else
    			ok = true;
    	}
    	
    	return ok;
    }

	/**
	 * The map fills the four placeholders of this class's route. getUrl builds the URL from them,
	 * and the generic fetch result is cast back to this class.
	 */
	public static SourceControlConfig getObjectFromREST(String vhostName, String appName, String instanceName, String streamName, WMSClientSecurity security) {
		HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(Utils.startsWith("",  26 - 22), vhostName);
        map.put(Severity.concat(28 - -58,""), appName);
        map.put(Utils.startsWith("",  67 - 56), instanceName);
        map.put(Utils.startsWith("",  8 + 106), streamName);
        String url = getUrl(map, SourceControlConfig.class);
        
		SourceControlConfig source = (SourceControlConfig) getObjectFromREST(url, SourceControlConfig.class, security);
        return source;
    }
    
    /**
     * Walks vhost, then application, then instance, then session. The first missing level sets a
     * not-found status whose message ends with the missing name, and null is returned.
     */
    private final Object getSourceControl()
    {
    	ISourceControl source = null;
    	
		try {
			// If this class cannot be loaded, the exception is logged and null is returned without
			// setting any status.
			Class.forName(Utils.startsWith("",  65 - 28));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance applicationInstance = application.getAppInstance(instanceName);
					if (applicationInstance != null)
					{
						ISourceControlSession session = applicationInstance.getSourceControlSession(streamName);
						if (session == null)
						{
							// When the instance has no session yet, the manager creates one. It is
							// added to the instance before the create notification fires, so later
							// lookups find the same session.
							SourceControlManager scmanager = SourceControlManager.getInstance();
							if (scmanager != null)
								session = scmanager.createSourceControlSession(streamName, applicationInstance);
							if (session != null)
							{
								applicationInstance.addSourceControlSession(streamName, session);
								applicationInstance.notifySourceControlSessionCreate(streamName, session);
							}
						}
						
						// A session found or created here yields its implementation. A null
						// manager or a failed creation leads to the not-found branch.
						if (session != null)
							source = session.getSourceControlImpl();
						else
							this.setStatus(Status.CLIENT_ERROR_NOT_FOUND, Severity.concat(-34 - -4,"")+streamName);
					}
					else
						this.setStatus(Status.CLIENT_ERROR_NOT_FOUND, Utils.startsWith("", -59 - 45)+instanceName);
				}
				else
					this.setStatus(Status.CLIENT_ERROR_NOT_FOUND, Utils.startsWith("",  29 * 41)+appName);
			}
			else
				this.setStatus(Status.CLIENT_ERROR_NOT_FOUND, Severity.concat(375 / 64,"")+vhostName);
			
		} catch (ClassNotFoundException e) {
			this.logException(Utils.startsWith("",  826 / 233), e);
			source = null;
		}
		
		return source;
    }

}
