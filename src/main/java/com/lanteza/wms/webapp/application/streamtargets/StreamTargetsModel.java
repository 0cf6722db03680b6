package com.lanteza.wms.webapp.application.streamtargets;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.vhosts.applications.modules.ModuleConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModulesConfig;
import com.lanteza.wms.rest.vhosts.applications.pushpublish.PushPublishStreamAppConfig;
import com.lanteza.wms.rest.vhosts.applications.pushpublish.PushPublishStreamsAppConfig;
import com.lanteza.wms.webapp.application.ApplicationModelBase;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

import org.restlet.resource.ResourceException;

/**
 * The stream targets page of an application: whether stream targets are on (the push publish
 * module is in the application's module list) and the application's stream targets.
 */
public class StreamTargetsModel extends ApplicationModelBase
{
	/**
	 * Used only as the name of a module entry added here. Existing entries are matched by class
	 * name alone.
	 */
	public static final String PUSHPUBLISH_MODULE_NAME = "ModulePushPublish";
	public static final String PUSHPUBLISH_MODULE_CLASS = "com.lanteza.wms.pushpublish.module.ModulePushPublish";

	protected boolean enableStreamTargets = false;

	@Valid
	protected ModulesConfig modulesConfig = null;

	protected List<PushPublishStreamAppConfig> streamTargets = new ArrayList<PushPublishStreamAppConfig>();

	public StreamTargetsModel()
	{
	}

	public StreamTargetsModel(String vhost, String appName, String appType, String section)
	{
		super(vhost, appName, appType, section);
	}

	public boolean isEnableStreamTargets()
	{
		return enableStreamTargets;
	}

	public void setEnableStreamTargets(boolean enableStreamTargets)
	{
		this.enableStreamTargets = enableStreamTargets;
	}

	/**
	 * The application's module list; null when it could not be loaded (the page says so).
	 */
	public ModulesConfig getModulesConfig()
	{
		return modulesConfig;
	}

	public List<PushPublishStreamAppConfig> getStreamTargets()
	{
		return streamTargets;
	}

	/**
	 * Loads the module list and the stream targets; an application without a stream target list
	 * (the REST call answers with an error) shows none.
	 */
	@Override
	public boolean loadRESTObjects()
	{
		// When the module list cannot be loaded, the model is null and loading reports failure.
		modulesConfig = ModulesConfig.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		streamTargets = new ArrayList<PushPublishStreamAppConfig>();
		// A failed stream target list call leaves the list empty instead of failing the page.
		try
		{
			PushPublishStreamsAppConfig targets = PushPublishStreamsAppConfig.getObjectFromREST(vhost, uiAppName, getClientSecurity());
			if (targets != null && targets.getMapEntries() != null)
				streamTargets.addAll(targets.getMapEntries());
		}
		catch (ResourceException ex)
		{
		}
		return modulesConfig != null;
	}

	@Override
	public boolean loadUIData()
	{
		boolean retVal = false;
		// UI fields are set only when the REST objects loaded.
		if (super.loadUIData())
		{
			loadOptions();
			retVal = setUIData();
		}
		return retVal;
	}

	public boolean setUIData()
	{
		if (modulesConfig == null)
			return false;
		// Stream targets count as on only when the module list holds an entry with the push
		// publish class.
		enableStreamTargets = findPushPublishModule() != null;
		return true;
	}

	private ModuleConfig findPushPublishModule()
	{
		if (modulesConfig == null || modulesConfig.getModulesList() == null)
			return null;
		for (ModuleConfig module : modulesConfig.getModulesList())
		{
			if (PUSHPUBLISH_MODULE_CLASS.equals(module.getClassName()))
				return module;
		}
		return null;
	}

	/**
	 * Adds the push publish module to the end of the module list, or takes it out.
	 */
	@Override
	public boolean commitUIData()
	{
		if (!super.commitUIData())
			return false;
		if (modulesConfig == null)
			return false;

		ModuleConfig module = findPushPublishModule();
		if (enableStreamTargets && module == null)
		{
			module = new ModuleConfig(PUSHPUBLISH_MODULE_NAME, PUSHPUBLISH_MODULE_NAME, PUSHPUBLISH_MODULE_CLASS);
			// The new module goes last. With three modules in the list, it gets order 3.
			module.setOrder(modulesConfig.getModulesList().size());
			modulesConfig.getModulesList().add(module);
		}
		else if (!enableStreamTargets && module != null)
		{
			// Only the first entry with the class is found and removed.
			modulesConfig.getModulesList().remove(module);
		}
		return true;
	}

	@Override
	public void setFieldsToSave()
	{
		// The list is rebuilt on every call, so earlier choices do not carry over.
		saveFieldList = new ArrayList<String>();
		saveFieldList.add("enableStreamTargets");
		// With no module list loaded, only the flag is named for saving.
		if (modulesConfig != null)
			modulesConfig.addToSaveFieldList("modulesList");
	}

	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		// The module list is saved along with the base config objects.
		if (modulesConfig != null)
			retVal.add(modulesConfig);
		return retVal;
	}
}
