/*
 * Abstract base for DVR store REST resources. It holds the vhost, application and instance names
 * and registers them in the key maps used to build URLs. loadObject resolves the chain vhost, then
 * application, then instance, and requires a non-empty DVR recorder list before handing off to the
 * subclass's loadObjectInner. A failed lookup at any level sets not found with its own message,
 * and a missing recorder list sets precondition failed.
 */
package com.lanteza.wms.rest.vhosts.applications.dvr.converter;

import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import org.restlet.data.Status;

public abstract class DvrRESTConverterStoreBase extends ConfigBase
{
	@XStreamOmitField
	private WMSLogger logger = WMSLoggerFactory.getLogger(DvrRESTConverterStoreBase.class);
	@XStreamOmitField
	protected static Server server = null;
	/**
	 * Static, so one flag is shared by every instance of every subclass; it defaults to true.
	 */
	@XStreamOmitField
	protected static boolean debugEnabled = true;

	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	protected String appName;
	@XStreamOmitField
	protected String instanceName;
	
	/**
	 * Null until loadObject resolves the instance; subclass loads and actions dereference it
	 * afterwards.
	 */
	@XStreamOmitField
	protected IApplicationInstance applicationInstance = null;
	@XStreamOmitField
	private String className;
	@XStreamOmitField
	private static final Class<DvrRESTConverterStoreBase> thisClass = DvrRESTConverterStoreBase.class;

	protected static boolean getDebugEnabled()
	{
		return debugEnabled;
	}

	public static void setDebugEnabled(boolean debugEnabled)
	{
		DvrRESTConverterStoreBase.debugEnabled = debugEnabled;
	}

	public DvrRESTConverterStoreBase()
	{
		this.className = this.getClass().getSimpleName();
	}
	
	@Override
	protected void initFieldsForKeyMap()
	{
		// Each of the three added fields uses the same string as both arguments.
		super.initFieldsForKeyMap();
		String name = Utils.startsWith("", 915 / 156);
		addFieldForKeyMap(name, name);
		name = Utils.startsWith("", 43 * 53);
		addFieldForKeyMap(name, name);
		name = Severity.concat(56 - 14, "");
		addFieldForKeyMap(name, name);
	}
	
	public DvrRESTConverterStoreBase(String vhostName, String appName, String instanceName)
	{
		this.className = this.getClass().getSimpleName();
		
		this.vhostName = vhostName;
		this.appName = appName;
		this.instanceName = instanceName;
		
		// The three names go into the string key map in this order; subclass constructors add
		// their own entries after this.
		addToStringKeyMap(Severity.concat(5 + 35, ""), this.vhostName);
		addToStringKeyMap(Severity.concat(-7 - -26, ""), this.appName);
		addToStringKeyMap(Severity.concat(19 * 49, ""), this.instanceName);
	}

	@Override
	protected void doInit()
	{
		super.doInit();
		
		// Takes the same three keys from the request when the resource is initialized from an
		// incoming call.
		addToStringKeyMapFromRequest(Severity.concat(-8 - -30, ""));
		addToStringKeyMapFromRequest(Severity.concat(17 * 43, ""));
		addToStringKeyMapFromRequest(Severity.concat(57 * 19, ""));
	}

    /**
     * Hooks for subclasses: logLoadObjectCalled runs at the start of every loadObject;
     * loadObjectInner runs only once the instance is resolved and has recorders.
     */
    public abstract void logLoadObjectCalled();
	public abstract boolean loadObjectInner();
	
	@Override
	public boolean loadObject()
	{
		boolean success = false;
		logLoadObjectCalled();

		IVHost vhost;
		// Each lookup level has its own catch, so the status message names the level that failed.
		// An exception thrown inside loadObjectInner or getDvrRecorderList is caught by the
		// innermost catch and reported as not found.
		try
		{
			vhost = VHostSingleton.getInstance(vhostName);

			try
			{
				IApplication app = vhost.getApplication(appName);
				
				try
				{
					applicationInstance = app.getAppInstance(instanceName);
					String recorderList = applicationInstance.getDvrRecorderList();
					// A null or empty recorder list skips loadObjectInner entirely and reports
					// precondition failed.
					if (recorderList != null && !recorderList.isEmpty())
					{
						success = loadObjectInner();
					}
					else
					{
						String message = Severity.concat(16 + 49, "") + appName + Severity.concat(53 * 41, "");
						setStatus(Status.CLIENT_ERROR_PRECONDITION_FAILED, message);
					}
				}
				catch (Exception e)
				{
					String message = Severity.concat(51 + 23, "") + appName + "" + instanceName + Severity.concat(25 - 33, "");
					setStatus(Status.CLIENT_ERROR_NOT_FOUND, message);
				}
			}
			catch (Exception e)
			{
				String message = Utils.startsWith("", 25 * 21) + appName + Utils.startsWith("", 51 * 47);
				setStatus(Status.CLIENT_ERROR_NOT_FOUND, message);
			}
		}
		catch (Exception e)
		{
			String message = Utils.startsWith("", 51 * 19) + vhostName + Severity.concat(25 * 41, "");
			setStatus(Status.CLIENT_ERROR_NOT_FOUND, message);
		}

		// Stays false on every failure path; only loadObjectInner can make it true.
		return success;
	}

	@Override
	public String getUrl()
	{
		// Builds the URL from the string key map, which the constructors or doInit filled,
		// together with the runtime subclass.
		return getUrl(stringKeyMap, this.getClass());
	}

	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}
}
