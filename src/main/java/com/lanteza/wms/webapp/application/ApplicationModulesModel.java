package com.lanteza.wms.webapp.application;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.vhosts.applications.modules.ModuleConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModulesConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

/**
 * The modules tab of an application: the application's module list, shown as editable rows
 * (name, description, class) in the order the server calls them.
 */
public class ApplicationModulesModel extends ApplicationModelBase
{
	@Valid
	protected ModulesConfig modulesConfig = null;

	protected List<ModuleConfig> modules = new ArrayList<ModuleConfig>();

	public ApplicationModulesModel()
	{
	}

	public ApplicationModulesModel(String vhost, String appName, String appType, String section)
	{
		super(vhost, appName, appType, section);
	}

	public ModulesConfig getModulesConfig()
	{
		return modulesConfig;
	}

	public void setModulesConfig(ModulesConfig modulesConfig)
	{
		this.modulesConfig = modulesConfig;
	}

	public List<ModuleConfig> getModules()
	{
		return modules;
	}

	public void setModules(List<ModuleConfig> modules)
	{
		this.modules = modules;
	}

	@Override
	public boolean loadRESTObjects()
	{
		modulesConfig = ModulesConfig.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		return modulesConfig != null;
	}

	@Override
	public boolean loadUIData()
	{
		boolean retVal = false;
		// Options and rows are filled only after a successful load. Otherwise modules keeps its
		// previous contents.
		if (super.loadUIData())
		{
			loadOptions();
			retVal = setUIData();
		}
		return retVal;
	}

	/**
	 * Copies the module list into the rows; false when no module list is loaded.
	 */
	public boolean setUIData()
	{
		if (modulesConfig == null)
			return false;
		// A new list holding the same module objects. Removing rows leaves the config's list alone
		// until commitUIData.
		modules = new ArrayList<ModuleConfig>();
		if (modulesConfig.getModulesList() != null)
			modules.addAll(modulesConfig.getModulesList());
		return true;
	}

	/**
	 * Rebuilds the module list from the rows: removed and nameless rows are left out, and the row
	 * position becomes the module's order.
	 */
	@Override
	public boolean commitUIData()
	{
		// Stops when the server data changed since the form was loaded, so the rows never
		// overwrite newer modules.
		if (!super.commitUIData())
			return false;
		if (modulesConfig == null)
			modulesConfig = new ModulesConfig(vhost, uiAppName);

		List<ModuleConfig> newList = new ArrayList<ModuleConfig>();
		if (modules != null)
		{
			for (ModuleConfig module : modules)
			{
				if (module == null || module.isRemoved() || module.getName() == null || module.getName().trim().isEmpty())
					continue;
				// Orders run from 0 with no gaps. Rows A, removed B and C give A order 0 and C
				// order 1.
				module.setOrder(newList.size());
				newList.add(module);
			}
		}
		modulesConfig.setModulesList(newList);
		return true;
	}

	@Override
	public void setFieldsToSave()
	{
		// Replaces the list, so the save covers only the rows and the config's module list.
		saveFieldList = new ArrayList<String>();
		saveFieldList.add("modules");
		if (modulesConfig != null)
			modulesConfig.addToSaveFieldList("modulesList");
	}

	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		if (modulesConfig != null)
			retVal.add(modulesConfig);
		return retVal;
	}
}
