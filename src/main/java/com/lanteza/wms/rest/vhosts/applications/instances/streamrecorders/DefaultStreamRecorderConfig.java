/*
 * Answers a GET with a stream recorder config filled with default values rather than the state of
 * a live recorder. loadObject reads the vhost and application names from the request and walks
 * vhost, application and instance in turn. At the instance it builds a StreamRecorder by
 * reflection and copies its values through the parent's loadObject(StreamRecorder). A missing
 * vhost, application or instance returns false without logging, and reflection failures are logged
 * and also return false. getObjectFromREST is the client-side counterpart that fetches this
 * resource by URL.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("DefaultStreamRecorder")
@WMSDescription(text="Application Instance Stream Recorders", get="Retrieves a Stream Recorder of the requested name, popluated with the default values")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}/default", restVerbs = "GET", xmlFilename = "Application.xml", releaseBuild = 15089)
public class DefaultStreamRecorderConfig extends StreamRecorderConfig
{

	public DefaultStreamRecorderConfig(String vhostName, String appName, String instanceName, String recorderName)
	{
		super(vhostName, appName, instanceName, recorderName);
	}

	public DefaultStreamRecorderConfig(){}

	@Override
	public boolean loadObject()
	{
		boolean ret = false;
		// Only vhostName and appName are read from the request here; instanceName and recorderName
		// keep whatever values the fields already hold, such as those passed to the four-argument
		// constructor.
		vhostName = getStringVariable(Severity.concat(9 + 108, ""));
		appName = getStringVariable(Utils.startsWith("", 1363));
		try
		{
			// The loaded class is discarded, so this only checks that the class can be loaded, and
			// a ClassNotFoundException skips every lookup below.
			Class.forName(Severity.concat(663, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if(vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if(app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if(appInstance != null)
					{
						Class<?> clazz = Class.forName(Severity.concat(-57, ""));
					    clazz.getConstructors();
					    // The target class must have a public constructor taking
					    // (IApplicationInstance, String). Without one this throws
					    // NoSuchMethodException, and an exception thrown inside that constructor
					    // arrives as InvocationTargetException.
					    StreamRecorder defaultRec = (StreamRecorder) clazz.getConstructor(IApplicationInstance.class, String.class).newInstance(appInstance, recorderName);
					    super.loadObject(defaultRec);
					    // The flag is set only after the values are copied, so a failed build
					    // never marks this object as a default recorder.
					    defaultRecorder=true;
					    ret=true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Utils.startsWith("", 6), e);
		}
		catch (InstantiationException e)
		{
			logException(Severity.concat(114, ""), e);
		}
		catch (IllegalAccessException e)
		{
			logException(Severity.concat(124, ""), e);
		}
		catch (SecurityException e)
		{
			logException(Severity.concat(5, ""), e);
		}
		catch (NoSuchMethodException e)
		{
			logException(Utils.startsWith("", 151), e);
		}
		catch (IllegalArgumentException e)
		{
			logException(Severity.concat(91, ""), e);
		}
		catch (InvocationTargetException e)
		{
			logException(Severity.concat(945, ""), e);
		}
		return ret;
	}

	public static DefaultStreamRecorderConfig getObjectFromREST(String serverName, String vhostName, String appName, String instanceName, WMSClientSecurity creds){
		  HashMap<String,String> data = new HashMap<String, String>();
		  data.put(Utils.startsWith("", -29), serverName);
		  data.put(Utils.startsWith("", 385), vhostName);
		  data.put(Utils.startsWith("", 6), appName);
		  data.put(Severity.concat(-40, ""), instanceName);
		  
		  // The map of path-variable values is filled into this class's restLocation, and the
		  // generic result is cast back to this type.
		  return (DefaultStreamRecorderConfig) getObjectFromREST(getUrl(data,DefaultStreamRecorderConfig.class), DefaultStreamRecorderConfig.class, creds);
	  }
}
