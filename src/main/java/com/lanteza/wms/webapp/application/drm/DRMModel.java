/*
 * Backs the DRM page of an application by loading two REST objects, the DRM settings and the
 * module list, and turning them into three provider switches and two stream-map row lists.
 * loadUIData fills the page through setUIData, and only after super.loadUIData() succeeds;
 * setUIData needs both objects loaded. commitUIData works the other way: each switch adds or
 * removes its provider module in the module list, and the edited row lists replace the maps in the
 * DRM settings. getAllConfigBaseObjects hands both loaded objects on to the base class.
 */
package com.lanteza.wms.webapp.application.drm;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.vhosts.applications.drm.BuyDRMStreamMapsConfig;
import com.lanteza.wms.rest.vhosts.applications.drm.BuyDRMStreamMapsConfig.BuyDRMStreamMapConfig;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;
import com.lanteza.wms.rest.vhosts.applications.drm.VerimatrixStreamMapsConfig;
import com.lanteza.wms.rest.vhosts.applications.drm.VerimatrixStreamMapsConfig.VerimatrixStreamMapConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModuleConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModulesConfig;
import com.lanteza.wms.webapp.application.ApplicationModelBase;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

/**
 * The DRM pages of an application: the application's DRM settings and which DRM providers are on.
 * A provider is on while its module is in the application's module list; the BuyDRM and
 * Verimatrix providers also have a stream map (stream name to key mapping).
 */
public class DRMModel extends ApplicationModelBase
{
	@Valid
	protected DRMConfig drmConfig = null;

	@Valid
	protected ModulesConfig modulesConfig = null;

	/**
	 * One switch per provider. setUIData sets each from whether its module is in the module list,
	 * and commitUIData writes each back through setModule.
	 */
	protected boolean buyDRMEnabled = false;
	protected boolean ezDRMEnabled = false;
	protected boolean verimatrixEnabled = false;

	/**
	 * Rows the page edits. setUIData puts them in new lists, so adding or removing rows leaves the
	 * config's own lists alone until commitUIData hands these lists over.
	 */
	protected List<BuyDRMStreamMapConfig> buyDRMStreamMapList = new ArrayList<BuyDRMStreamMapConfig>();
	protected List<VerimatrixStreamMapConfig> verimatrixStreamMapList = new ArrayList<VerimatrixStreamMapConfig>();

	public DRMModel()
	{
	}

	public DRMModel(String vhost, String appName, String appType, String section)
	{
		super(vhost, appName, appType, section);
	}

	public DRMConfig getDrmConfig()
	{
		return drmConfig;
	}

	public void setDrmConfig(DRMConfig drmConfig)
	{
		this.drmConfig = drmConfig;
	}

	public boolean isBuyDRMEnabled()
	{
		return buyDRMEnabled;
	}

	public void setBuyDRMEnabled(boolean buyDRMEnabled)
	{
		this.buyDRMEnabled = buyDRMEnabled;
	}

	public boolean isEzDRMEnabled()
	{
		return ezDRMEnabled;
	}

	public void setEzDRMEnabled(boolean ezDRMEnabled)
	{
		this.ezDRMEnabled = ezDRMEnabled;
	}

	public boolean isVerimatrixEnabled()
	{
		return verimatrixEnabled;
	}

	public void setVerimatrixEnabled(boolean verimatrixEnabled)
	{
		this.verimatrixEnabled = verimatrixEnabled;
	}

	public List<BuyDRMStreamMapConfig> getBuyDRMStreamMapList()
	{
		return buyDRMStreamMapList;
	}

	public void setBuyDRMStreamMapList(List<BuyDRMStreamMapConfig> buyDRMStreamMapList)
	{
		this.buyDRMStreamMapList = buyDRMStreamMapList;
	}

	public List<VerimatrixStreamMapConfig> getVerimatrixStreamMapList()
	{
		return verimatrixStreamMapList;
	}

	public void setVerimatrixStreamMapList(List<VerimatrixStreamMapConfig> verimatrixStreamMapList)
	{
		this.verimatrixStreamMapList = verimatrixStreamMapList;
	}

	@Override
	public boolean loadRESTObjects()
	{
		drmConfig = DRMConfig.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		modulesConfig = ModulesConfig.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		// Both objects must load; a missing DRM settings object or a missing module list fails the
		// whole load.
		return drmConfig != null && modulesConfig != null;
	}

	@Override
	public boolean loadUIData()
	{
		boolean retVal = false;
		if (super.loadUIData())
		{
			loadOptions();
			retVal = setUIData();
		}
		return retVal;
	}

	public boolean setUIData()
	{
		if (drmConfig == null || modulesConfig == null)
			return false;

		// initModules runs before the drm*Mod module constants are read, both here and again in
		// commitUIData.
		DRMConfig.initModules();
		buyDRMEnabled = modulesConfig.contains(DRMConfig.drmBUYDRMMod);
		ezDRMEnabled = modulesConfig.contains(DRMConfig.drmEZDRMMod);
		verimatrixEnabled = modulesConfig.contains(DRMConfig.drmVerimatrixMod);

		buyDRMStreamMapList = new ArrayList<BuyDRMStreamMapConfig>();
		BuyDRMStreamMapsConfig buyDRMMaps = drmConfig.getBuyDRMStreamMapObject();
		// A missing map object or list leaves the rows empty rather than null, so the page always
		// gets a list.
		if (buyDRMMaps != null && buyDRMMaps.getBuyDRMStreamMapList() != null)
			buyDRMStreamMapList.addAll(buyDRMMaps.getBuyDRMStreamMapList());

		verimatrixStreamMapList = new ArrayList<VerimatrixStreamMapConfig>();
		VerimatrixStreamMapsConfig verimatrixMaps = drmConfig.getVerimatrixStreamMapObject();
		if (verimatrixMaps != null && verimatrixMaps.getVerimatrixStreamMapList() != null)
			verimatrixStreamMapList.addAll(verimatrixMaps.getVerimatrixStreamMapList());
		return true;
	}

	/**
	 * Puts the provider modules in or out of the module list and the stream maps into the DRM
	 * settings.
	 */
	@Override
	public boolean commitUIData()
	{
		if (!super.commitUIData())
			return false;
		// Without both loaded objects nothing is written and the commit reports failure.
		if (drmConfig == null || modulesConfig == null)
			return false;

		DRMConfig.initModules();
		setModule(DRMConfig.drmBUYDRMMod, buyDRMEnabled);
		setModule(DRMConfig.drmEZDRMMod, ezDRMEnabled);
		setModule(DRMConfig.drmVerimatrixMod, verimatrixEnabled);

		// The rows replace the whole stream map list, but only in a map object the DRM settings
		// already have; no map object is created here.
		if (drmConfig.getBuyDRMStreamMapObject() != null && buyDRMStreamMapList != null)
			drmConfig.getBuyDRMStreamMapObject().setBuyDRMStreamMapList(buyDRMStreamMapList);
		if (drmConfig.getVerimatrixStreamMapObject() != null && verimatrixStreamMapList != null)
			drmConfig.getVerimatrixStreamMapObject().setVerimatrixStreamMapList(verimatrixStreamMapList);
		return true;
	}

	/**
	 * Makes the module list match one switch. An enabled module that is already present keeps its
	 * place. A new one gets an order equal to the current list size, so with three modules it gets
	 * order 3 and lands last. Disabling calls remove whether or not the module is present.
	 */
	private void setModule(ModuleConfig module, boolean enabled)
	{
		if (enabled)
		{
			if (!modulesConfig.contains(module))
			{
				module.setOrder(modulesConfig.getModulesList().size());
				modulesConfig.add(module);
			}
		}
		else
		{
			modulesConfig.remove(module);
		}
	}

	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		// Adds the DRM settings and the module list to the base class's objects, each one only
		// when it is loaded.
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		if (drmConfig != null)
			retVal.add(drmConfig);
		if (modulesConfig != null)
			retVal.add(modulesConfig);
		return retVal;
	}
}
