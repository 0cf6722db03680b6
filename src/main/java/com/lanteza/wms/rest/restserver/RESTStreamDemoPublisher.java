/*
 * Handles a REST PUT that starts or stops a demo publisher stream on a given vhost, application
 * and instance. put reads and URL-decodes the path variables, builds a second instance of this
 * class holding them, and asks it to loadObject. loadObject resolves the application instance and
 * pulls the server listener and its publisher map from the server properties. Only when that
 * succeeds does the request go on to the base class. The start and stop action methods rely on the
 * listener and map that loadObject stored, and both hand the demo publisher whose configured
 * destination stream matches the stream name, ignoring case, to the listener.
 */
package com.lanteza.wms.rest.restserver;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ServerListenerStreamDemoPublisher;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesList$1;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfig$1;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.restlet.data.ClientInfo;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

/**
 * With every Jackson auto-detection level set to NONE, only fields carrying an explicit
 * JsonProperty appear in a JSON or XML response: the four path-variable names below, which XML
 * writes as attributes of the root element. PUT is the only verb declared for the route, and put
 * is the only handler overridden here.
 */
@WMSDescription(text = "REST Stream Demo Publisher Actions", get = "Control Stream Demo Publisher Streams")
@WMSAction(restLocation = "/v2/plugins/streamdemopublisher/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/stream/{streamName}/actions/{action}", restVerbs = "PUT", releaseBuild=15942)
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE,getterVisibility=JsonAutoDetect.Visibility.NONE,isGetterVisibility=JsonAutoDetect.Visibility.NONE,setterVisibility=JsonAutoDetect.Visibility.NONE,creatorVisibility=JsonAutoDetect.Visibility.NONE)
@JacksonXmlRootElement(localName="RESTStreamDemoPublisher")
public class RESTStreamDemoPublisher extends com.lanteza.wms.rest.ActionBase
{

	/**
	 * Publisher map taken from the server listener in loadObject; it stays null until loadObject
	 * reaches its success path, and both action methods dereference it.
	 */
	private ServerListenerStreamDemoPublisher.ServerPublisherMap serverPublisherMap = null;
	/**
	 * Server listener read from the server properties in loadObject; the action methods call it to
	 * start or stop a demo publisher.
	 */
	private ServerListenerStreamDemoPublisher serverListener = null;
	/**
	 * Used as the separator between application name and instance name in
	 * getApplicationInstanceKey, and as a message piece in loadObject.
	 */
	private static final String emptyString = "";
	/**
	 * Path variables are filled either by put from the request attributes or by the four-argument
	 * constructor.
	 */
	@JsonProperty("vhostName")
	@JacksonXmlProperty(isAttribute=true, localName="vhostName")
	@WMSPathVariable(description = "The name of the current VHost the action will be performed on")
	protected String vhostName = null;
	@JsonProperty("appName")
	@JacksonXmlProperty(isAttribute=true,localName="appName")
	@WMSPathVariable(description = "The application name needed for this REST call")
	protected String appName = null;
	@JsonProperty("instanceName")
	@JacksonXmlProperty(isAttribute=true,localName="instanceName")
	@WMSPathVariable(description = "The application instance name needed for this REST call")
	protected String instanceName = null;
	@JsonProperty("streamName")
	@JacksonXmlProperty(isAttribute=true,localName="streamName")
	@WMSPathVariable(description = "The stream name needed for this REST call")
	protected String streamName = null;

	/**
	 * Resolved application instance; loadObject sets it, and each action method looks it up again
	 * and overwrites it.
	 */
	protected IApplicationInstance applicationInstance = null;
	/**
	 * Class handed to the logger factory whenever this resource logs.
	 */
	private static final Class<RESTStreamDemoPublisher> selfClass = RESTStreamDemoPublisher.class;

	@Override
	public Representation put(Representation entity)
	{
		// The caller's user is kept so it can be copied to the redirect object below.
		ClientInfo clientInfo = getRequest().getClientInfo();
		this.user = clientInfo.getUser();

		// Each path variable comes from the request attributes under its own key; a key that is
		// absent gives null.
		Map<String, Object> attributes = getRequestAttributes();
		vhostName = (String) attributes.get(TranscoderOverlayDecodeAppConfig$1.valueOf(126 - 39,TranscoderOverlayDecodeAppConfig$1.valueOf() * 3 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0?TranscoderOverlayDecodeAppConfig$1.valueOf(91,""):""));
		appName = (String)attributes.get(TranscoderOverlayDecodeAppConfig$1.valueOf(-46 - -29,TranscoderOverlayDecodeAppConfig$1.valueOf()*2 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0?"":SourceDriverNamesList$1.replace("",14)));
		instanceName = (String)attributes.get(TranscoderOverlayDecodeAppConfig$1.valueOf(110 + 44,TranscoderOverlayDecodeAppConfig$1.valueOf()*4 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0?"":TranscoderOverlayDecodeAppConfig$1.valueOf(121,"")));
		streamName = (String)attributes.get(TranscoderOverlayDecodeAppConfig$1.valueOf(138 / 31,TranscoderOverlayDecodeAppConfig$1.valueOf()*2 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0?"":TranscoderOverlayDecodeAppConfig$1.valueOf(24,"")));

		// An unsupported charset name is only logged, so names decoded before the failure keep
		// their decoded value and the rest stay raw for the rest of the request.
		try {
			vhostName = URLDecoder.decode(vhostName, TranscoderOverlayDecodeAppConfig$1.valueOf(40 - -8,TranscoderOverlayDecodeAppConfig$1.valueOf()*2 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0?"":SourceDriverNamesList$1.replace("",84)));
			appName = URLDecoder.decode(appName, TranscoderOverlayDecodeAppConfig$1.valueOf(1130 / 183,TranscoderOverlayDecodeAppConfig$1.valueOf()*5 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0?"":SourceDriverNamesList$1.replace("",22)));
			instanceName = URLDecoder.decode(instanceName, TranscoderOverlayDecodeAppConfig$1.valueOf(86 + 87,TranscoderOverlayDecodeAppConfig$1.valueOf()*4 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0?"":SourceDriverNamesList$1.replace("",114)));
		}
		catch(java.io.UnsupportedEncodingException e)
		{
			Class<?> selfClass = RESTStreamDemoPublisher.selfClass;
			WMSLoggerFactory.getLogger(selfClass).error(TranscoderOverlayDecodeAppConfig$1.valueOf(11 + 50,TranscoderOverlayDecodeAppConfig$1.valueOf()*4 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0?SourceDriverNamesList$1.replace("",10):""), e);
		}

		// The new instance carries the decoded names and the user and is stored as the action
		// redirect object, so the fields that loadObject fills land on that object rather than on
		// this one.
		RESTStreamDemoPublisher actionRedirectObject = new RESTStreamDemoPublisher(vhostName, appName, instanceName, streamName);
		this.actionRedirectObject = actionRedirectObject;
		actionRedirectObject.setUser(this.user);
		// Not-found is set on this resource before loading, so a false result from loadObject ends
		// the request with that status and a null body.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		// The base class handles the PUT only after the redirect object has loaded.
		if (((RESTStreamDemoPublisher)this.actionRedirectObject).loadObject())
			return super.put(entity);
		
		return null;
	}

	/**
	 * No-argument constructor leaves every path variable null; put fills them from the request.
	 */
	public RESTStreamDemoPublisher()
	{
	}

	/**
	 * Takes names that are already decoded; put uses this constructor to build the redirect
	 * object.
	 */
	public RESTStreamDemoPublisher(String vhostName, String appName, String instanceName, String streamName)
	{
		this.vhostName = vhostName;
		this.appName = appName;
		this.instanceName = instanceName;
		this.streamName = streamName;
	}

	/**
	 * Resolves vhost, application and instance with one nested try per level, so each failure gets
	 * its own not-found message: the outer catch names vhostName and the middle one names appName.
	 * A failed instance lookup is logged and sets not-found but does not return, so the method can
	 * still reach true. It returns false when the server property checked below is null.
	 */
	public boolean loadObject()
	{
		IServer server = Server.getInstance();

		try
		{
			IVHost vhost = VHostSingleton.getInstance(vhostName);

			try
			{
				IApplication application = vhost.getApplication(appName);

				try
				{
					applicationInstance = application.getAppInstance(instanceName);
				}
				catch (Exception e)
				{
					// Message built from the application and instance names; it is logged together
					// with the exception text and also set as the status reason.
					String message = SourceDriverNamesList$1.replace(SourceDriverNamesList$1.replace() * 2 % SourceDriverNamesList$1.replace() != 0?SourceDriverNamesList$1.replace("",120):"",103 + 39);
					message += appName;
					message += emptyString;
					message += instanceName;
					message += SourceDriverNamesList$1.replace(SourceDriverNamesList$1.replace() * 5 % SourceDriverNamesList$1.replace() != 0?SourceDriverNamesList$1.replace("",33):"",19 * 5);

					WMSLoggerFactory.getLogger(selfClass).info(SourceDriverNamesList$1.replace(SourceDriverNamesList$1.replace() * 4 % SourceDriverNamesList$1.replace() == 0?"":TranscoderOverlayDecodeAppConfig$1.valueOf(87,""),465/115) + message + SourceDriverNamesList$1.replace(SourceDriverNamesList$1.replace() * 5 % SourceDriverNamesList$1.replace() != 0?TranscoderOverlayDecodeAppConfig$1.valueOf(90,""):"",63 * 57) + e.toString() );
					setStatus(Status.CLIENT_ERROR_NOT_FOUND, message);
				}

				// A null property value stops the load with not-found and false before the
				// listener is read.
				WMSProperties wmsProperties = server.getProperties();
				if (wmsProperties.getProperty(SourceDriverNamesList$1.replace(SourceDriverNamesList$1.replace() * 4 % SourceDriverNamesList$1.replace() != 0?SourceDriverNamesList$1.replace("",43):"",46+13)) == null)
				{
					String message = SourceDriverNamesList$1.replace(SourceDriverNamesList$1.replace() * 2 % SourceDriverNamesList$1.replace() == 0?"":SourceDriverNamesList$1.replace("",42),41+24);
					setStatus(Status.CLIENT_ERROR_NOT_FOUND, message);
					return false;
				}

				// get the stream demo publisher server listener from server props
				serverListener = (ServerListenerStreamDemoPublisher)server.getProperties().getProperty(SourceDriverNamesList$1.replace(SourceDriverNamesList$1.replace()*5 % SourceDriverNamesList$1.replace() == 0?"":TranscoderOverlayDecodeAppConfig$1.valueOf(53,""),-56 - 6));

				// Both fields are set only on this success path, which is why loadObject must
				// return true before an action method runs.
				serverPublisherMap = serverListener.getServerPublisherMap();
				
				return true;
			}
			catch (Exception e)
			{
				// Reached when the application lookup, the property read or the listener cast
				// throws; the message names appName.
				String message = SourceDriverNamesList$1.replace(SourceDriverNamesList$1.replace() * 2 % SourceDriverNamesList$1.replace() != 0?TranscoderOverlayDecodeAppConfig$1.valueOf(103,""):"",51*43);
				message += appName;
				message += SourceDriverNamesList$1.replace(SourceDriverNamesList$1.replace() * 3 % SourceDriverNamesList$1.replace() != 0?TranscoderOverlayDecodeAppConfig$1.valueOf(112,""):"",127-7);
				WMSLoggerFactory.getLogger(selfClass).info(SourceDriverNamesList$1.replace(SourceDriverNamesList$1.replace() * 5 % SourceDriverNamesList$1.replace() != 0?SourceDriverNamesList$1.replace("",88):"",29 * 49) + message);
				setStatus(Status.CLIENT_ERROR_NOT_FOUND, message);
				return false;
			}
		}
		catch (Exception e)
		{
			// The outer catch covers the vhost lookup, and its message names vhostName.
			String message = SourceDriverNamesList$1.replace(SourceDriverNamesList$1.replace() * 5 % SourceDriverNamesList$1.replace() == 0?"":SourceDriverNamesList$1.replace("",26),9*41);
			message += vhostName;
			message += SourceDriverNamesList$1.replace(SourceDriverNamesList$1.replace() * 4 % SourceDriverNamesList$1.replace() != 0?TranscoderOverlayDecodeAppConfig$1.valueOf(47,""):"",15*29);
			WMSLoggerFactory.getLogger(selfClass).info(SourceDriverNamesList$1.replace(SourceDriverNamesList$1.replace() * 3 % SourceDriverNamesList$1.replace() != 0?SourceDriverNamesList$1.replace("",108):"",48 + 24) + message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND, message);
			return false;
		}
	}

	/**
	 * Stops the demo publisher whose configured destination stream matches streamName, ignoring
	 * case. success starts false and becomes true only when a match is handed to
	 * shutdownPublisher. With no live publisher of that name, no vhost map, or no publisher list
	 * for the application-instance key, the method returns the current message with success still
	 * false. The path argument is not read.
	 */
	public WMSResponse stopStreamAction(String path)
	{
		WMSResponse response = new WMSResponse();
		response.message = TranscoderOverlayDecodeAppConfig$1.valueOf(29-8,TranscoderOverlayDecodeAppConfig$1.valueOf()*3 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0?"":TranscoderOverlayDecodeAppConfig$1.valueOf(37,"")) + streamName + TranscoderOverlayDecodeAppConfig$1.valueOf(62 + 28,TranscoderOverlayDecodeAppConfig$1.valueOf()*5 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0?TranscoderOverlayDecodeAppConfig$1.valueOf(58,""):"");
		response.success = false;

		// Application and instance are looked up again here instead of reusing the value from
		// loadObject; a failure returns a message ending with the exception text.
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		IApplication application = null;
		try
		{
			application = vhost.getApplication(appName);
			applicationInstance = application.getAppInstance(instanceName);
		}
		catch (Exception e)
		{
			response.message = TranscoderOverlayDecodeAppConfig$1.valueOf(61 * 55,TranscoderOverlayDecodeAppConfig$1.valueOf()*4 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0?"":SourceDriverNamesList$1.replace("",18)) + streamName + TranscoderOverlayDecodeAppConfig$1.valueOf(-41 + 82,TranscoderOverlayDecodeAppConfig$1.valueOf()*4 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0?"":SourceDriverNamesList$1.replace("",11)) + e.toString();
			return response;
		}

		// Inside the loop the local streamName shadows the field, so the field is reached as
		// this.streamName; for example, a live stream "Cam1" matches a field value "cam1".
		boolean bFound = false;
		for(Object stream : applicationInstance.getPublishers())
		{
			String streamName = ((Publisher)stream).getStream().getName().toLowerCase();
			if (streamName.equals(this.streamName.toLowerCase()))
				bFound = true;
		}

		// Stopping requires a live publisher with that name; otherwise the response says so and
		// success stays false.
		if (!bFound)
		{
			response.message = TranscoderOverlayDecodeAppConfig$1.valueOf(62 - 22,TranscoderOverlayDecodeAppConfig$1.valueOf()*5 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0?SourceDriverNamesList$1.replace("",123):"") + streamName + TranscoderOverlayDecodeAppConfig$1.valueOf(33 * 25,TranscoderOverlayDecodeAppConfig$1.valueOf()*5 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0?SourceDriverNamesList$1.replace("",114):"");
			return response;
		}

		// The listener's map is keyed first by vhost name and then by this application-instance
		// key.
		String appInstanceKey = getApplicationInstanceKey(application, applicationInstance);

		serverPublisherMap.keySet().iterator();
		ServerListenerStreamDemoPublisher.VHostPublishersMap vhostMap = serverPublisherMap.get(vhost.getName());
		if (vhostMap == null)
			return response;

		List<ServerListenerStreamDemoPublisher.DemoPublisher> demoPublishers = vhostMap.getPublishers(appInstanceKey);
		if (demoPublishers == null)
			return response;

		// Because of the break, only the first matching demo publisher is shut down. Here
		// streamName is the field again, since the loop-local variable has gone out of scope.
		for(ServerListenerStreamDemoPublisher.DemoPublisher demoPublisher : demoPublishers)
			if (demoPublisher.config.dstStream.toLowerCase().equals(streamName.toLowerCase()))
			{
				serverListener.shutdownPublisher(demoPublisher);
				response.message = TranscoderOverlayDecodeAppConfig$1.valueOf(103+76,TranscoderOverlayDecodeAppConfig$1.valueOf()*2 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0?"":SourceDriverNamesList$1.replace("",122)) + streamName;
				response.success = true;
				break;
			}

		return response;
	}

	/**
	 * Works like stopStreamAction with the found test inverted: it starts a demo publisher only
	 * when no live publisher already has the stream name. response.success starts as true and no
	 * branch sets it to false, so each early return keeps it true with whatever message was set
	 * last. The path argument is not read.
	 */
	public WMSResponse startStreamAction(String path)
	{

		WMSResponse response = new WMSResponse();
		response.message = TranscoderOverlayDecodeAppConfig$1.valueOf(1356/236,TranscoderOverlayDecodeAppConfig$1.valueOf()*3 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0?"":TranscoderOverlayDecodeAppConfig$1.valueOf(126,""))+streamName+TranscoderOverlayDecodeAppConfig$1.valueOf(-59 - -2,TranscoderOverlayDecodeAppConfig$1.valueOf()*4 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0?"":SourceDriverNamesList$1.replace("",75));
		response.success = true;

		IVHost vhost = VHostSingleton.getInstance(vhostName);
		IApplication application = null;
		try
		{
			application = vhost.getApplication(appName);
			applicationInstance = application.getAppInstance(instanceName);
		}
		catch (Exception e)
		{
			response.message = TranscoderOverlayDecodeAppConfig$1.valueOf(-66 - -45,TranscoderOverlayDecodeAppConfig$1.valueOf()*3 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0?TranscoderOverlayDecodeAppConfig$1.valueOf(104,""):"") + streamName + TranscoderOverlayDecodeAppConfig$1.valueOf(21 * 49,TranscoderOverlayDecodeAppConfig$1.valueOf()*5 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0?TranscoderOverlayDecodeAppConfig$1.valueOf(36,""):"") + e.toString();
			return response;
		}

		boolean bFound = false;
		for(Object stream : applicationInstance.getPublishers())
		{
			String streamName = ((Publisher)stream).getStream().getName().toLowerCase();
			if (streamName.equals(this.streamName.toLowerCase()))
				bFound = true;
		}

		// With a live publisher of this name already present, the method returns without starting
		// anything.
		if (bFound)
		{
			response.message = TranscoderOverlayDecodeAppConfig$1.valueOf(55+70,TranscoderOverlayDecodeAppConfig$1.valueOf()*4 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0?SourceDriverNamesList$1.replace("",105):"") + streamName + TranscoderOverlayDecodeAppConfig$1.valueOf(12-(-49),TranscoderOverlayDecodeAppConfig$1.valueOf()*2 % TranscoderOverlayDecodeAppConfig$1.valueOf() != 0?TranscoderOverlayDecodeAppConfig$1.valueOf(62,""):"");
			return response;
		}

		String appInstanceKey = getApplicationInstanceKey(application, applicationInstance);

		serverPublisherMap.keySet().iterator();
		ServerListenerStreamDemoPublisher.VHostPublishersMap vhostMap = serverPublisherMap.get(vhost.getName());
		if (vhostMap == null)
			return response;

		List<ServerListenerStreamDemoPublisher.DemoPublisher> demoPublishers = vhostMap.getPublishers(appInstanceKey);
		if (demoPublishers == null)
			return response;

		for(ServerListenerStreamDemoPublisher.DemoPublisher demoPublisher : demoPublishers)
			if (demoPublisher.config.dstStream.toLowerCase().equals(streamName.toLowerCase()))
			{
				// startupPublisher receives the application instance resolved just above, and
				// because of the break only the first match is started.
				serverListener.startupPublisher(applicationInstance, demoPublisher);
				response.message = TranscoderOverlayDecodeAppConfig$1.valueOf(-54-62,TranscoderOverlayDecodeAppConfig$1.valueOf()*2 % TranscoderOverlayDecodeAppConfig$1.valueOf() == 0?"":SourceDriverNamesList$1.replace("",103)) + streamName;
				response.success = true;
				break;
			}
		
		return response;
	}

    /**
     * Builds the second-level key of the vhost map: application name, then the emptyString
     * separator, then instance name.
     */
    final private String getApplicationInstanceKey(IApplication application, IApplicationInstance applicationInstance)
    {
    	return application.getName() + emptyString + applicationInstance.getName();
   } 
}
