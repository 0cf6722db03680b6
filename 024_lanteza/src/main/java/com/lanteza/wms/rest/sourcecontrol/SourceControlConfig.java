/*
 * Serves the REST resource that reports a stream's source control (manufacturer, model, firmware
 * and supported features) and drives its camera actions. loadObject reads the vhost, application,
 * instance and stream names from the request path and calls resolveSourceControl. That method
 * walks vhost, application, instance and source control session, creating and registering a
 * session when the stream has none yet. The result fills the serialized fields or receives
 * pan/tilt, zoom and capture calls. The can* checks read featureList, so they depend on
 * loadObject(true) having filled it first.
 */
package com.lanteza.wms.rest.sourcecontrol;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJacksonStringCollectionConverterDeserialize;
import com.lanteza.wms.rest.WMSJacksonStringCollectionConverterSerialize;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.transcoder.StringCodec;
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

@JacksonXmlRootElement(localName = "SourceControl")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize
@WMSDescription(text = "Source Control", get = "Gets information about the Source Control and it's supported features")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/sourcecontrol", restVerbs = "GET", xmlFilename = "", releaseBuild = 15089L)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class SourceControlConfig extends ApplicationConfigBase
{
	/**
	 * Set by the four-argument constructor or by loadObject, and read by resolveSourceControl to
	 * find the application instance and the session; neither field is serialized.
	 */
	protected String instanceName;
	protected String streamName;

	@JsonProperty("manufacturer")
	@JacksonXmlProperty(localName = "Manufacturer")
	protected String manufacturer;

	@JsonProperty("model")
	@JacksonXmlProperty(localName = "Model")
	protected String model;

	@JsonProperty("firmware")
	@JacksonXmlProperty(localName = "Firmware")
	protected String firmware;

	/**
	 * In XML each feature is written as a separate FeatureList element without a wrapper element.
	 * Both directions go through the shared string-collection converters.
	 */
	@JsonProperty("featureList")
	@JacksonXmlElementWrapper(useWrapping = false)
	@JacksonXmlProperty(localName = "FeatureList")
	@JsonSerialize(using = WMSJacksonStringCollectionConverterSerialize.class)
	@JsonDeserialize(using = WMSJacksonStringCollectionConverterDeserialize.class)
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
	 * Stays null until loadObject(true) finds source features, or until a setter or
	 * deserialization assigns it.
	 */
	public List<String> getFeatureList()
	{
		return featureList;
	}

	public void setFeatureList(List<String> featureList)
	{
		this.featureList = featureList;
	}

	/**
	 * Gives Jackson a no-argument constructor for deserialization; no names are recorded here.
	 */
	public SourceControlConfig()
	{
	}

	@Override
	protected void initFieldsForKeyMap()
	{
		super.initFieldsForKeyMap();
		// The key is built by StringCodec.valueOf, and the same string is passed as both arguments
		// of addFieldForKeyMap. The base class's fields are registered first.
		String firstKey = StringCodec.valueOf((1001 / 151), ((3 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringPatcher.replace("", 91));
		this.addFieldForKeyMap(firstKey, firstKey);
		String secondKey = StringCodec.valueOf((1517 / 230), ((5 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringPatcher.replace("", 108));
		this.addFieldForKeyMap(secondKey, secondKey);
	}

	/**
	 * Builds the object for a known location without a request: the base constructor takes the
	 * address and vhost, then the instance and stream names go into the string key map under
	 * computed keys.
	 */
	public SourceControlConfig(String inetAddr, String vhostName, String instanceName, String streamName)
	{
		super(inetAddr, vhostName);
		this.instanceName = instanceName;
		this.streamName = streamName;
		this.addToStringKeyMap(StringPatcher.replace(((2 * StringPatcher.replace()) % StringPatcher.replace()) == 0 ? "" : StringPatcher.replace("", 50), (949 / 214)), instanceName);
		this.addToStringKeyMap(StringPatcher.replace(((2 * StringPatcher.replace()) % StringPatcher.replace()) == 0 ? "" : StringCodec.valueOf(3, ""), (100 - 2)), streamName);
	}

	/**
	 * The base initialisation runs first, then two values are copied from the request into the
	 * string key map. setPathMap runs last, after both keys are present.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(StringPatcher.replace(((3 * StringPatcher.replace()) % StringPatcher.replace()) == 0 ? "" : StringCodec.valueOf(31, ""), (37 * 41)));
		this.addToStringKeyMapFromRequest(StringPatcher.replace(((3 * StringPatcher.replace()) % StringPatcher.replace()) == 0 ? "" : StringPatcher.replace("", 7), (71 + 1)));
		setPathMap();
	}

	/**
	 * Returns true as soon as featureList contains any of eight computed feature keys, and false
	 * only when none match. featureList must be non-null, or contains throws NullPointerException.
	 */
	public boolean canPanTilt()
	{
		if (!featureList.contains(StringCodec.valueOf((485 / 90), ((2 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringPatcher.replace("", 97))))
		{
			if (!featureList.contains(StringCodec.valueOf((-26 - 46), ((5 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringPatcher.replace("", 5))))
			{
				if (!featureList.contains(StringCodec.valueOf((53 * 31), ((2 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringPatcher.replace("", 94))))
				{
					if (!featureList.contains(StringCodec.valueOf((226 / 66), ((4 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringPatcher.replace("", 34))))
					{
						if (!featureList.contains(StringCodec.valueOf((29 * 3), ((5 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringPatcher.replace("", 120))))
						{
							if (!featureList.contains(StringCodec.valueOf((-95 + 106), ((5 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringCodec.valueOf(100, ""))))
							{
								if (!featureList.contains(StringCodec.valueOf((70 - 26), ((2 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringPatcher.replace("", 116))))
								{
									if (!featureList.contains(StringCodec.valueOf((370 / 81), ((5 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringCodec.valueOf(83, ""))))
									{
										return false;
									}
								}
							}
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Returns true when either of two computed keys is in featureList; it has the same non-null
	 * precondition as canPanTilt.
	 */
	public boolean canZoom()
	{
		if (!featureList.contains(StringPatcher.replace(((2 * StringPatcher.replace()) % StringPatcher.replace()) == 0 ? "" : StringPatcher.replace("", 120), (830 / 122))))
		{
			if (!featureList.contains(StringPatcher.replace(((2 * StringPatcher.replace()) % StringPatcher.replace()) == 0 ? "" : StringPatcher.replace("", 118), (51 * 31))))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns true when any of three computed keys is in featureList, so the nested ifs reach
	 * return false only if all three checks miss.
	 */
	public boolean canVolumeControl()
	{
		if (!featureList.contains(StringCodec.valueOf((36 - -23), ((4 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringPatcher.replace("", 40))))
		{
			if (!featureList.contains(StringCodec.valueOf((-57 - 6), ((3 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringPatcher.replace("", 52))))
			{
				if (!featureList.contains(StringCodec.valueOf((1202 / 243), ((4 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringCodec.valueOf(59, ""))))
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Returns true when either of two computed keys is present. All can* methods read only the
	 * cached list and never query the device.
	 */
	public boolean canStreamControl()
	{
		if (!featureList.contains(StringPatcher.replace(((4 * StringPatcher.replace()) % StringPatcher.replace()) == 0 ? "" : StringCodec.valueOf(94, ""), (-3 - -43))))
		{
			if (!featureList.contains(StringPatcher.replace(((3 * StringPatcher.replace()) % StringPatcher.replace()) == 0 ? "" : StringCodec.valueOf(27, ""), (865 / 233))))
			{
				return false;
			}
		}

		return true;
	}

	public WMSResponse panTiltAction(String action)
	{
		WMSResponse output = new WMSResponse();
		if (action.contains(""))
		{
			action = action.split("")[1];
		}
		// When the resolved object is missing or is not an ISourceControlCamera, the response is
		// returned without setting success or message. Any not-found status was already set during
		// resolution.
		Object sourceControl = this.resolveSourceControl();
		if (sourceControl != null && sourceControl instanceof ISourceControlCamera)
		{
			if (((ISourceControlCamera)sourceControl).panTiltStep(action))
			{
				output.success = true;
			}
			else
			{
				// On a refused step the message is a computed prefix followed by the action string
				// that was sent to panTiltStep.
				output.success = false;
				output.message = StringCodec.valueOf((16 + 107), ((4 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringCodec.valueOf(52, "")) + action;
			}
		}
		return output;
	}

	public WMSResponse zoomAction(String action)
	{
		WMSResponse output = new WMSResponse();
		// Unlike panTiltAction, the action is trimmed before it is processed and passed to
		// zoomStep.
		action = action.trim();
		if (action.contains(""))
		{
			action = action.split("")[1];
		}
		Object sourceControl = this.resolveSourceControl();
		if (sourceControl != null && sourceControl instanceof ISourceControlCamera)
		{
			if (((ISourceControlCamera)sourceControl).zoomStep(action))
			{
				output.success = true;
			}
			else
			{
				output.success = false;
				// The failure message is a computed prefix plus the action string as it was after
				// processing.
				output.message = StringCodec.valueOf((-22 - 27), ((4 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringCodec.valueOf(18, "")) + action;
			}
		}
		return output;
	}

	public WMSResponse captureImageAction(String action) throws IOException
	{
		WMSResponse output = new WMSResponse();
		Object sourceControl = this.resolveSourceControl();
		if (sourceControl != null && sourceControl instanceof ISourceControlCamera)
		{
			// Success is decided only by a non-empty result: the string is returned as the
			// response data and is not checked further.
			String imagebase64 = ((ISourceControlCamera)sourceControl).captureImage();
			if (imagebase64.length() > 0)
			{
				output.success = true;
				output.setData(imagebase64);
			}
			else
			{
				output.success = false;
				// The failure text joins two computed fragments with the model and firmware cached
				// by loadObject. Either value prints as null if it was never loaded.
				output.message = StringCodec.valueOf((676 / 140), ((3 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringPatcher.replace("", 3)) + this.model + StringCodec.valueOf((23 - 17), ((2 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringCodec.valueOf(69, "")) + this.firmware;
			}
		}
		return output;
	}

	@Override
	public boolean loadObject()
	{
		// The no-argument form always populates data, so a plain load queries both source
		// information and features.
		return this.loadObject(true);
	}

	public boolean loadObject(boolean populateData)
	{
		boolean objectLoaded = false;
		// All four names are assigned before resolveSourceControl runs, because that method looks
		// up the vhost, application, instance and session from these fields.
		this.vhostName = this.getStringVariable(StringPatcher.replace(((4 * StringPatcher.replace()) % StringPatcher.replace()) == 0 ? "" : StringPatcher.replace("", 5), (39 - -39)));
		this.appName = this.getStringVariable(StringPatcher.replace(((4 * StringPatcher.replace()) % StringPatcher.replace()) == 0 ? "" : StringPatcher.replace("", 108), (191 / 31)));
		this.instanceName = this.getStringVariable(StringPatcher.replace(((3 * StringPatcher.replace()) % StringPatcher.replace()) == 0 ? "" : StringCodec.valueOf(1, ""), (3 * 17)));
		String requestStreamName = this.getStringVariable(StringPatcher.replace(((2 * StringPatcher.replace()) % StringPatcher.replace()) == 0 ? "" : StringPatcher.replace("", 61), (59 * 47)));
		// The stream name from the path gets a computed suffix appended. The session lookup and
		// any session created later use this suffixed name.
		requestStreamName = requestStreamName + StringPatcher.replace(((3 * StringPatcher.replace()) % StringPatcher.replace()) == 0 ? "" : StringCodec.valueOf(17, ""), (57 * 51));
		this.streamName = requestStreamName;
		Object sourceControl = this.resolveSourceControl();
		if (sourceControl != null)
		{
			// With populateData false, a non-null source control alone counts as loaded and no
			// device query is made.
			if (populateData)
			{
				SourceControlInformation sourceInformation = ((ISourceControl)sourceControl).getSouceInformation();
				if (sourceInformation != null)
				{
					// Each field is overwritten only when the source reports a non-null value, so
					// earlier values survive a partial report.
					if (sourceInformation.manufacturuer != null)
					{
						this.manufacturer = sourceInformation.manufacturuer;
					}
					if (sourceInformation.model != null)
					{
						this.model = sourceInformation.model;
					}
					if (sourceInformation.firmware != null)
					{
						this.firmware = sourceInformation.firmware;
					}
					// objectLoaded becomes true if either the information or the feature query
					// succeeds. A 404 status from one branch can therefore remain set while the
					// method still returns true.
					objectLoaded = true;
				}
				else
				{
					this.setStatus(Status.CLIENT_ERROR_NOT_FOUND, StringPatcher.replace(((4 * StringPatcher.replace()) % StringPatcher.replace()) == 0 ? "" : StringCodec.valueOf(116, ""), (59 * 25)));
				}
				SourceControlInformation sourceFeatures = ((ISourceControl)sourceControl).getSouceFeatures();
				if (sourceFeatures != null)
				{
					// A new list receives a copy of supportedFeatures, so the response does not
					// hold the source's own list object.
					this.featureList = new ArrayList<String>();
					this.featureList.addAll(sourceFeatures.supportedFeatures);
					objectLoaded = true;
				}
				else
				{
					// A missing feature report sets a 404 status and leaves featureList as it was,
					// which is null on a fresh object. The can* checks would then throw.
					this.setStatus(Status.CLIENT_ERROR_NOT_FOUND, StringPatcher.replace(((4 * StringPatcher.replace()) % StringPatcher.replace()) == 0 ? "" : StringCodec.valueOf(41, ""), (13 * 29)));
				}
			}
			else
			{
				objectLoaded = true;
			}
		}
		return objectLoaded;
	}

	/**
	 * Builds a path map of four entries, with address, vhost, application and issName under
	 * computed keys. getUrl turns the map and this class into a URL, and the result fetched
	 * through rest is cast back to SourceControlConfig.
	 */
	public static SourceControlConfig getObjectFromREST(String inetAddr, String vhostName, String appName, String issName, WMSClientSecurity rest)
	{
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(StringCodec.valueOf((69 - 26), ((5 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringCodec.valueOf(9, "")), inetAddr);
		pathMap.put(StringCodec.valueOf((-9 - 1), ((5 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringPatcher.replace("", 33)), vhostName);
		pathMap.put(StringCodec.valueOf((-3 + 109), ((2 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringPatcher.replace("", 5)), appName);
		pathMap.put(StringCodec.valueOf((93 + 60), ((2 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringCodec.valueOf(5, "")), issName);
		String url = getUrl(pathMap, SourceControlConfig.class);
		return (SourceControlConfig)getObjectFromREST(url, SourceControlConfig.class, rest);
	}

	// Finds the source control of the stream, creating and registering a session when none exists yet
	private final Object resolveSourceControl()
	{
		ISourceControl ret = null;
		try
		{
			// Loads a class by a computed name; if it cannot be found, the catch below logs the
			// exception and the method returns null with no status set.
			Class.forName(StringCodec.valueOf((85 - 8), ((5 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringCodec.valueOf(22, "")));

			// Each level of the lookup is null-checked. The first missing level sets a 404 status
			// whose message ends with that level's name, and no deeper lookup is made.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);

					if (appInstance != null)
					{
						// An existing session is reused. Only when none exists is a new one
						// requested from SourceControlManager, and that needs a non-null manager
						// instance.
						ISourceControlSession session = appInstance.getSourceControlSession(streamName);
						if (session == null)
						{
							SourceControlManager scm = SourceControlManager.getInstance();
							if (scm != null)
								session = scm.createSourceControlSession(streamName, appInstance);
							if (session != null)
							{
								// A new session is stored on the instance under the stream name
								// before the create notification is sent. Later calls then find it
								// through getSourceControlSession instead of creating another.
								appInstance.addSourceControlSession(streamName, session);
								appInstance.notifySourceControlSessionCreate(streamName, session);
							}
						}

						if (session != null)
							ret = session.getSourceControlImpl();
						else
						{
							// Reached when no session exists and none could be created, either
							// because the manager is null or because createSourceControlSession
							// returned null.
							this.setStatus(Status.CLIENT_ERROR_NOT_FOUND, StringCodec.valueOf((25 + 26), ((3 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringCodec.valueOf(30, "")) + streamName);
						}
					}
					else
					{
						this.setStatus(Status.CLIENT_ERROR_NOT_FOUND, StringCodec.valueOf((552 / 109), ((2 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringCodec.valueOf(96, "")) + instanceName);
					}
				}
				else
				{
					this.setStatus(Status.CLIENT_ERROR_NOT_FOUND, StringCodec.valueOf((90 - 83), ((4 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringPatcher.replace("", 5)) + appName);
				}
			}
			else
			{
				this.setStatus(Status.CLIENT_ERROR_NOT_FOUND, StringCodec.valueOf((-47 - -14), ((5 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringPatcher.replace("", 76)) + vhostName);
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(StringCodec.valueOf((75 - 46), ((5 * StringCodec.valueOf()) % StringCodec.valueOf()) == 0 ? "" : StringPatcher.replace("", 71)), e);
			ret = null;
		}
		return ret;
	}
}
