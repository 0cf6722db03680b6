/*
 * Fills a Spring ModelMap for an application's configuration pages and returns the name of the
 * view to render. Each page pairs three models: a section model chosen by getAppData, an
 * advanced-settings model chosen by getAppDataAdv, and an ApplicationModulesModel. The show*
 * methods build and load these models and add flags for some sections. saveForm validates and
 * saves a posted form, then calls showApp to reload fresh models. getIndexPath turns the app type
 * and section into a view path; failures become either the "WMSResponse" view or the view name
 * from ControllerBase.GetErrorMsg.
 */
package com.lanteza.wms.webapp.application;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.drm.BuyDRMStreamMapsConfig;
import com.lanteza.wms.rest.vhosts.applications.drm.VerimatrixStreamMapsConfig;
import com.lanteza.wms.webapp.ControllerBase;
import com.lanteza.wms.webapp.ModelBase;
import com.lanteza.wms.webapp.ModelBaseAdv;
import com.lanteza.wms.webapp.application.drm.DRMModel;
import com.lanteza.wms.webapp.application.drm.DRMModelAdv;
import com.lanteza.wms.webapp.application.dvr.DVRModel;
import com.lanteza.wms.webapp.application.dvr.DVRModelAdv;
import com.lanteza.wms.webapp.application.publishers.ApplicationPublisherModel;
import com.lanteza.wms.webapp.application.security.IncomingSecurityModel;
import com.lanteza.wms.webapp.application.security.OutgoingSecurityModel;
import com.lanteza.wms.webapp.application.streams.IncomingStreamsModel;
import com.lanteza.wms.webapp.application.streamtargets.StreamTargetsModel;
import com.lanteza.wms.webapp.application.transcoder.TranscoderAppModel;
import com.lanteza.wms.webapp.application.transcoder.TranscoderAppModelAdv;

import org.restlet.resource.ResourceException;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Validator;

/**
 * Every member is static, so callers use the class directly instead of an instance.
 */
@Controller
public class ApplicationHelper {

	/**
	 * Same as the full overload, but with no generic message added to the forms.
	 */
	public static String showApp(String vhost, String appName, String appType, String section, ModelMap model)
	{
		return showApp(vhost, appName, appType, section, model, null);
	}
	
	/**
	 * Renders a section read-only. It puts the identity keys first so that even the error views
	 * below still carry vhost, appName, appType and appSection. A null appType fails at
	 * toLowerCase and ends in the generic catch.
	 */
	public static String showApp(String vhost, String appName, String appType, String section, ModelMap model, String genericMessage)
	{
		String retVal="";

		try
		{
			model.put("vhost", vhost);
			model.put("appName", appName);
			model.put("appType", appType.toLowerCase());
			model.put("appSection", section);
	        
	        // getAppData returns null for a section it does not map (for example "foo"), so the
	        // page becomes a failure response and not a form. The key "reloadApplciations" is kept
	        // exactly as written because the view reads that name.
	        ApplicationModelBase appConfigData = getAppData(vhost, appName, appType, section);	        
	        if (appConfigData == null)
	        {
				WMSResponse wmsResp = new WMSResponse();
				wmsResp.success = false;
				wmsResp.message="Unknown application section (" + section + ") for (" + vhost + "/" + appName + "/" + appType + ")"; 
				model.put("response", wmsResp);
				model.put("reloadApplciations", false);
				return "WMSResponse";
	        }
	        
			model.put("formData", appConfigData);	    
	        // The {appName} placeholder is registered before loadUIData runs; the advanced model
	        // below follows the same order.
	        appConfigData.urlVariables.put("{appName}", appName); 
	        appConfigData.loadUIData();
	        appConfigData.hasWarnings();	      
            

	        ApplicationModelBaseAdv appConfigDataAdv = getAppDataAdv(vhost, appName, appType, section);
	        if (appConfigDataAdv == null)
	        {
				WMSResponse wmsResp = new WMSResponse();
				wmsResp.success = false;
				wmsResp.message="Unknown application adv section (" + section + ") for (" + vhost + "/" + appName + "/" + appType + ")"; 
				model.put("response", wmsResp);
				model.put("reloadApplciations", false);
				return "WMSResponse";
	        }	        
	        model.put("formDataAdv", appConfigDataAdv);	    
	        appConfigDataAdv.urlVariables.put("{appName}", appName); 
	        appConfigDataAdv.loadUIData();
	        appConfigDataAdv.hasWarnings();	       
	        
	        // The same message is added to both the basic and the advanced form, so it appears
	        // whichever one the page shows.
	        if (genericMessage!=null)
	        {
	        	appConfigData.addGenericMessage(genericMessage);
	        	appConfigDataAdv.addGenericMessage(genericMessage);
			}
	        
	        // APP MODULES
			ApplicationModulesModel appModules = new ApplicationModulesModel(vhost, appName, appType, section);
	        model.put("formDataMod", appModules);

	        // The casts rely on getAppData's mapping: "main" gives ApplicationModel, "ndvr" gives
	        // DVRModel, "transcoder" gives TranscoderAppModel, any "publishers…" gives
	        // ApplicationPublisherModel, and "streamtargets" gives StreamTargetsModel. These tests
	        // are case-sensitive, but getAppData lowercases most names, so "Main" still loads an
	        // ApplicationModel and gets no module or dvrOnlyMode data.
	        if (section.equals("main"))
	        {
		        appModules.setModulesConfig(((ApplicationModel)appConfigData).getAppConfig().getModules());
		        appModules.setUIData();
		        
				model.put("dvrOnlyMode", ((ApplicationModel)appConfigData).getAppConfig().getDvrConfig().isDvrOnlyStreaming());
	        }
	        else if (section.equals("ndvr"))
	        {
				model.put("dvrEnabled", ((DVRModel)appConfigData).isEnablenDVR());
	        }        
	        else if (section.equals("transcoder"))
	        {
	        	model.put("transcoderEnabled", ((TranscoderAppModel)appConfigData).isEnableTranscoder());
	        }
	        else if (section.startsWith("publishers_"))
	        {
				model.put("hostServer", ((ApplicationPublisherModel)appConfigData).getHostServer());
				model.put("hostPort", ((ApplicationPublisherModel)appConfigData).getHostPort());
				model.put("streamName", ((ApplicationPublisherModel)appConfigData).getStreamName());
				model.put("publishUser", ((ApplicationPublisherModel)appConfigData).getPublishUser());
				model.put("publishUserOptions", ((ApplicationPublisherModel)appConfigData).getPublishUserOptions());
	        }
	        else if (section.equals("streamtargets"))
	        {
				model.put("streamTargetsEnabled", ((StreamTargetsModel)appConfigData).isEnableStreamTargets());
	        }
	        // Publisher sections open straight in edit mode; every other section opens in view
	        // mode.
	        if (section.startsWith("publishers_"))
				model.put("mode", "edit");
			else
				model.put("mode", "view");
	        
			retVal = getIndexPath(appType, section);
		}
		catch (ResourceException ex)
		{
			// A 404 means the application itself was not found. The incomingstreams page still
			// renders its normal view, with whatever keys were already put; every other section
			// shows a failure response.
			if (ex.getStatus()!=null && ex.getStatus().getCode()==404)
			{
				if (section.equals("incomingstreams")) 
				{
					WMSLoggerFactory.getLogger(ApplicationHelper.class).warn("showApp: Application not found-404 (" + vhost + "/" + appName + ")");
					retVal = getIndexPath(appType, section);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationHelper.class).warn("showApp: Application not found-404 (" + vhost + "/" + appName + ")");
					WMSResponse wmsResp = new WMSResponse();
					wmsResp.success = false;
					wmsResp.message="Application (" + vhost + "/" + appName + ") not found."; 
					model.put("response", wmsResp);
					model.put("reloadApplciations", false);
					return "WMSResponse";
				}
			}
			else
			{
				// Any other status, or a missing status, is logged with its stack trace and turned
				// into the error view name by ControllerBase.GetErrorMsg.
				WMSLoggerFactory.getLogger(ApplicationHelper.class).error("showApp: Error getting application.  (" + vhost + "/" + appName + ")", ex);
				retVal = ControllerBase.GetErrorMsg(ex, model);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationHelper.class).error("showApp: Error getting application.  (" + vhost + "/" + appName + ")", ex);
			retVal = ControllerBase.GetErrorMsg(ex, model);
		}
		return retVal;		
	}
	

	/**
	 * Renders a section in edit mode. The action is set on the section model before loadUIData, so
	 * the load already sees it. An unknown section makes getAppData return null, and the
	 * NullPointerException at the next line ends in the generic catch. An action of null fails
	 * only for the drm_* sections, where it is compared.
	 */
	public static String showAppEdit(String vhost, String appName, String appType, String section, ModelMap model, String action)
	{		
		String retVal="";
		try
		{
	        ApplicationModelBase appConfigData = getAppData(vhost, appName, appType, section);
	        appConfigData.urlVariables.put("{appName}", appName); 
	        appConfigData.setAction(action);
	        appConfigData.loadUIData();	        

	        ApplicationModelBaseAdv appConfigDataAdv = getAppDataAdv(vhost, appName, appType, section);	        
			ApplicationModulesModel appModules = new ApplicationModulesModel(vhost, appName, appType, section);
			// Enabling BuyDRM switches the flag on and loads the stream map file through REST. If
			// that call throws ResourceException, mapFile stays the freshly constructed instance,
			// so the list is replaced with that instance's list and not with the old entries.
			if (section.equals("drm_buydrm") && action.equals("enable"))
			{	        	
				((DRMModel)appConfigData).setBuyDRMEnabled(true);
				BuyDRMStreamMapsConfig mapFile = new BuyDRMStreamMapsConfig();
				try {
					mapFile = BuyDRMStreamMapsConfig.getObjectFromREST(vhost, appName, "filename=${com.lanteza.wms.context.VHostConfigHome}/conf/buydrmstreammap.txt", appConfigData.getClientSecurity());			
					
				}
				catch(ResourceException ex){}
				((DRMModel)appConfigData).getBuyDRMStreamMapList().clear();
				((DRMModel)appConfigData).getBuyDRMStreamMapList().addAll(mapFile.getBuyDRMStreamMapList());			
			}
			if (section.equals("drm_ezdrm") && action.equals("enable"))
			{	        	
				((DRMModel)appConfigData).setEzDRMEnabled(true);
			}
			// Same flow as BuyDRM, using the Verimatrix map file and list.
			if (section.equals("drm_verimatrix") && action.equals("enable"))
			{	        	
				((DRMModel)appConfigData).setVerimatrixEnabled(true);
				VerimatrixStreamMapsConfig mapFile = new VerimatrixStreamMapsConfig();
				try {
					mapFile = VerimatrixStreamMapsConfig.getObjectFromREST(vhost,appName,"filename=${com.lanteza.wms.context.VHostConfigHome}/conf/verimatrixstreammap.txt",appConfigData.getClientSecurity());			
					
				}
				catch(ResourceException ex){}
				((DRMModel)appConfigData).getVerimatrixStreamMapList().clear();
				((DRMModel)appConfigData).getVerimatrixStreamMapList().addAll(mapFile.getVerimatrixStreamMapList());			
			}			
	        
	        // Unlike showApp, the "main" branch here does not fill the modules model; only the
	        // dvrOnlyMode flag is added.
	        if (section.equals("main"))
	        {
				model.put("dvrOnlyMode", ((ApplicationModel)appConfigData).getAppConfig().getDvrConfig().isDvrOnlyStreaming());
	        }
	        else if (section.equals("ndvr"))
	        {
				model.put("dvrEnabled", ((DVRModel)appConfigData).isEnablenDVR());
	        }        
	        else if (section.equals("transcoder"))
	        {
	          	model.put("transcoderEnabled", ((TranscoderAppModel)appConfigData).isEnableTranscoder());
	        }
	        else if (section.equals("streamtargets"))
	        {
	          	model.put("streamTargetsEnabled", ((StreamTargetsModel)appConfigData).isEnableStreamTargets());
	        }
	        
			model.put("formData", appConfigData);        
			model.put("formDataAdv", appConfigDataAdv);        
			model.put("formDataMod", appModules);        
			model.put("vhost", vhost);  
			model.put("appName", appName);  
			model.put("appType", appType.toLowerCase());  
			model.put("appSection", section);  
			model.put("mode", "edit");
			retVal = getIndexPath(appType, section);
		}
		catch (ResourceException ex)
		{
			// A missing application asks the page to reload its application list
			// (reloadApplciations true), unlike the 404 path in showApp.
			if (ex.getStatus()!=null && ex.getStatus().getCode()==404)
			{
				WMSResponse wmsResp = new WMSResponse();
				wmsResp.success = false;
				wmsResp.message="Could not find application:" + appName; 
				model.put("response", wmsResp);
				model.put("reloadApplciations", true);
				return "WMSResponse";
			}
		}
		catch (Exception ex)
		{
			retVal = ControllerBase.GetErrorMsg(ex, model);
		}
		return retVal;
	}	

	/**
	 * Edit view for one advanced subsection. advSection narrows the advanced model, and only that
	 * model gets {appName} and loadUIData; the section and modules models are put as constructed.
	 */
	public static String showAppEditAdv(String vhost, String appName, String appType, String section, String advSection, ModelMap model)
	{		
		String retVal="";
		try
		{
	        ApplicationModelBase appConfigData = getAppData(vhost, appName, appType, section);        
	        ApplicationModelBaseAdv appConfigDataAdv = getAppDataAdv(vhost, appName, appType, section, advSection);	        
	        appConfigDataAdv.urlVariables.put("{appName}", appName); 
	        appConfigDataAdv.loadUIData();	        
			ApplicationModulesModel appModules = new ApplicationModulesModel(vhost, appName, appType, section);
	        
			model.put("formData", appConfigData);        
			model.put("formDataAdv", appConfigDataAdv);        
			model.put("formDataMod", appModules);        
			model.put("vhost", vhost);  
			model.put("appName", appName);  
			model.put("appType", appType.toLowerCase());  
			model.put("appSection", section);  
			model.put("mode", "edit");
			retVal = getIndexPath(appType, section);
		}
		catch (Exception ex)
		{
			retVal = ControllerBase.GetErrorMsg(ex, model);
		}
		return retVal;
	}
	
	/**
	 * Edit view for the modules form. Only the modules model is loaded here.
	 */
	public static String showAppEditMod(String vhost, String appName, String appType, String section, ModelMap model)
	{		
		String retVal="";
		try
		{
	        ApplicationModelBase appConfigData = getAppData(vhost, appName, appType, section);           
	        ApplicationModelBaseAdv appConfigDataAdv = getAppDataAdv(vhost, appName, appType, section);	        
	        ApplicationModulesModel appModules = new ApplicationModulesModel(vhost, appName, appType, section);
	        appModules.loadUIData();
	        
			model.put("formData", appConfigData);        
			model.put("formDataAdv", appConfigDataAdv);        
			model.put("formDataMod", appModules);        
			model.put("vhost", vhost);  
			model.put("appName", appName);  
			model.put("appType", appType.toLowerCase());  
			model.put("appSection", section);  
			model.put("mode", "edit");
			retVal = getIndexPath(appType, section);
		}
		catch (Exception ex)
		{
			retVal = ControllerBase.GetErrorMsg(ex, model);
		}
		return retVal;
	}	
	
	/**
	 * Shown when a posted form does not match the stored data. The error is attached to the
	 * "errorMessage" field, and the two companion models are rebuilt from the server. The
	 * application name comes from uiAppName, not from the other name fields.
	 */
	public static String formDataMismatch(ApplicationModelBase formData, BindingResult result, ModelMap model)
	{
		result.rejectValue("errorMessage", "common.formErrorDataMismatch");  				
		String vhost = formData.vhost;
		String appName = formData.uiAppName;
		String section = formData.section;
		String appType = formData.appType;
		
        ApplicationModelBase appConfigData = getAppData(vhost, appName, appType, section);        
        ApplicationModelBaseAdv appConfigDataAdv = getAppDataAdv(vhost, appName, appType, section);	        
        ApplicationModulesModel appModules = new ApplicationModulesModel(vhost, appName, appType, section);
		// The first matching test wins, so the order of these checks decides which two companion
		// models are put. The posted form itself is not put by this method.
		if (ApplicationModulesModel.class.isAssignableFrom(formData.getClass()))
		{
			model.put("formData", appConfigData);        
			model.put("formDataAdv", appConfigDataAdv); 
		}
		else if (ModelBaseAdv.class.isAssignableFrom(formData.getClass()))
		{
			model.put("formData", appConfigData);        
			model.put("formDataMod", appModules); 
		}
		else if (ModelBase.class.isAssignableFrom(formData.getClass()))
		{
			model.put("formDataAdv", appConfigDataAdv); 
			model.put("formDataMod", appModules); 
		}

     	// The posted form gets its option lists back, so the re-rendered page can fill its selects
     	// from it.
     	formData.loadOptions();		
        
		model.put("vhost", vhost);  
		model.put("appName", appName);  
		model.put("appType", appType.toLowerCase());  
		model.put("appSection", section);  
		model.put("mode", "edit");
		
		return getIndexPath(appType, section);
	}
	
	/**
	 * Saves one posted form (section, advanced or modules). The companion models are put first so
	 * that every early return below still renders a full page. Unlike the other methods, appType
	 * is put without lowercasing.
	 */
	public static String saveForm(String vhost, String appType, String appSection, ModelBase formData, String appName, BindingResult result, ModelMap model, Validator validator)
	{		
		String retVal="";
		try
		{	
	        ApplicationModelBase appConfigData = getAppData(vhost, appName, appType, appSection);   
	        appConfigData.setAction(formData.getAction());
	        ApplicationModelBaseAdv appConfigDataAdv = getAppDataAdv(vhost, appName, appType, appSection);	        
	        ApplicationModulesModel appModules = new ApplicationModulesModel(vhost, appName, appType, appSection);
			if (ApplicationModulesModel.class.isAssignableFrom(formData.getClass()))
			{
				model.put("formData", appConfigData);        
				model.put("formDataAdv", appConfigDataAdv); 
			}
			else if (ModelBaseAdv.class.isAssignableFrom(formData.getClass()))
			{
				model.put("formData", appConfigData);        
				model.put("formDataMod", appModules); 
			}
			else if (ModelBase.class.isAssignableFrom(formData.getClass()))
			{
				model.put("formDataAdv", appConfigDataAdv); 
				model.put("formDataMod", appModules); 
			}
			
			model.put("vhost", vhost);  
			model.put("appName", appName);  
			model.put("appType", appType);  
			model.put("appSection", appSection);  
			model.put("mode", "edit");
			     	
			// After validation errors, "common.formError" is added only when no specific
			// errorMessage error exists, so a more exact message already set there is not
			// overwritten.
			validator.validate(formData, result);
			if (result.hasErrors()) 
			{				
				if (!result.hasFieldErrors("errorMessage"))
					result.rejectValue("errorMessage", "common.formError");
				return getIndexPath(appType, appSection);
			}
			// A failed save keeps the user's input on the page and shows the response message
			// through the form's errorMessage.
			WMSResponse resp = formData.saveData(result, model);
			if (!resp.isSuccess())
			{
				formData.setErrorMessage(resp.getMessage()); 
		        return getIndexPath(appType, appSection);
			}
			// Enabling a DRM provider (drm_buydrm, drm_verimatrix or drm_ezdrm) returns to the
			// overall "drm" section, not the provider's own section.
			if (formData.getAction()!=null && formData.getAction().equals("enable"))
			{
				if (appSection.equals("drm_buydrm") || appSection.equals("drm_verimatrix") || appSection.equals("drm_ezdrm"))
				{
				    retVal = ApplicationHelper.showApp(vhost, appName, appType, "drm", model); 
				}									   
			}
			else
			{
				retVal = ApplicationHelper.showApp(vhost, appName, appType, appSection, model); 
			}
			
			// showApp has just replaced formData, formDataAdv and formDataMod with freshly loaded
			// models. Each gets a "created" message when the action was "new" and a "saved"
			// message otherwise, and its warnings are shown again.
			ModelBase newData = (ModelBase)model.get("formData");
			if (formData.getAction()!=null && formData.getAction().equals("new"))
				newData.addGenericMessage("{appconfig.formCreated}");
			else
				newData.addGenericMessage("{appconfig.formSaved}");
			newData.setIgnoreWarnings(false);
			
			ModelBase newDataAdv = (ModelBase)model.get("formDataAdv");		
			if (formData.getAction()!=null && formData.getAction().equals("new"))
				newDataAdv.addGenericMessage("{appconfig.formCreated}");
			else
				newDataAdv.addGenericMessage("{appconfig.formSaved}");
			newDataAdv.setIgnoreWarnings(false);
			
			ApplicationModulesModel newDataMod = (ApplicationModulesModel)model.get("formDataMod");		
			if (formData.getAction()!=null && formData.getAction().equals("new"))
				newDataMod.addGenericMessage("{appconfig.formCreated}");
			else
				newDataMod.addGenericMessage("{appconfig.formSaved}");
			newDataMod.setIgnoreWarnings(false);
			// This overrides the mode set by showApp, so even publisher sections return in view
			// mode after a save.
			model.put("mode", "view");
		}
		catch (Exception ex)
		{
			retVal = ControllerBase.GetErrorMsg(ex, model);
		}	
		return retVal;
	}
    		
	/**
	 * Maps a section name to its model class. Most names are compared in lowercase, but the
	 * "publishers" and "drm" prefixes are case-sensitive. So "MAIN" gives an ApplicationModel,
	 * while "DRM_buydrm" gives null. Unknown names are logged and return null, and callers must
	 * handle that.
	 */
	public static ApplicationModelBase getAppData(String vhost, String appName, String appType, String section)
	{
		ApplicationModelBase retVal = null;
		String sectionLC = section.toLowerCase();

		if (sectionLC.equals("main"))
		{
			retVal = new ApplicationModel(vhost, appName, appType, section);
		}
		else if (section.startsWith("publishers"))
		{
			retVal = new ApplicationPublisherModel(vhost, appName, appType, section);
		}
		else if (section.startsWith("drm"))
		{
			retVal = new DRMModel(vhost, appName, appType, section);
		}
		else if (sectionLC.equals("ndvr"))
		{
			retVal = new DVRModel(vhost, appName, appType, section);
		}		
		else if (sectionLC.equals("transcoder"))
		{
			retVal = new TranscoderAppModel(vhost, appName, appType, section);
		}		
		else if (sectionLC.equals("securityplayback"))
		{
			retVal = new OutgoingSecurityModel(vhost, appName, appType, section);
		}
		else if (sectionLC.equals("securitypub"))
		{
			retVal = new IncomingSecurityModel(vhost, appName, appType, section);
		}
		else if (sectionLC.equals("incomingstreams"))
		{
			retVal = new IncomingStreamsModel(vhost, appName, appType, section);
		}
		else if (sectionLC.equals("streamtargets"))
		{
			retVal = new StreamTargetsModel(vhost, appName, appType, section);
		}
		else if (sectionLC.equals("streamfiles"))
		{
			retVal = new ApplicationModel(vhost, appName, appType, section);
		}	
		else if (sectionLC.equals("smilfiles"))
		{
			retVal = new ApplicationModel(vhost, appName, appType, section);
		}	
		else if (sectionLC.equals("monitoring"))
		{
			// The monitoring model is built from only the vhost and the application name.
			retVal = new CurrentApplicationMetricsModel(vhost, appName);
		}
		if (retVal==null)
			WMSLoggerFactory.getLogger(ApplicationHelper.class).error("Error getting data.  Unknown section (" + section + ") " + vhost + "/" + appName + "/" + appType);
		return retVal;
	}   


	/**
	 * Defaults advSection to "*".
	 */
	public static ApplicationModelBaseAdv getAppDataAdv(String vhost, String appName, String appType, String section)
	{
		return getAppDataAdv(vhost, appName, appType, section, "*");
	}

	/**
	 * Never returns null: drm*, ndvr* and transcoder* are matched by prefix, "main" is matched
	 * exactly, and anything else gets a plain ApplicationModelBaseAdv.
	 */
	public static ApplicationModelBaseAdv getAppDataAdv(String vhost, String appName, String appType, String section, String advSection)
	{
		ApplicationModelBaseAdv retVal = null;
		if (section.startsWith("drm"))
		{
			retVal = new DRMModelAdv(vhost, appName, appType, section, advSection);
		}
		else if (section.startsWith("ndvr"))
		{
			retVal = new DVRModelAdv(vhost, appName, appType, section, advSection);
		}
		else if (section.startsWith("transcoder"))
		{
			retVal = new TranscoderAppModelAdv(vhost, appName, appType, section, advSection);
		}		
		else if (section.equals("main"))
		{
			retVal = new ApplicationModelAdv(vhost, appName, appType, section, advSection);
		}	
		else
		{
			retVal = new ApplicationModelBaseAdv();
		}
		return retVal;
	}

	/**
	 * Maps a section to its view path. Listed common sections use
	 * "applications/common/<section>/index", for example drm_buydrm gives
	 * "applications/common/drm_buydrm/index". Other sections use the lowercased app type, for
	 * example streamfiles with "Live" gives "applications/live/streamfiles/index".
	 */
	public static String getIndexPath(String appType, String section)
	{
		String retVal="";
		if (	section.startsWith("publishers") || 
				section.startsWith("incomingstreams") || 
				section.startsWith("streamtargets") || 
				section.startsWith("transcoder") || 
				section.startsWith("drm") || 
				section.equals("ndvr") || 
				section.equals("securityplayback") || 
				section.equals("securitypub") ||
				section.equals("main"))
		{
			retVal = "applications/common/" + section + "/index";
		}
		else if (section.startsWith("publishers_"))
		{
			retVal = "applications/common/" + section + "/edit";
		}
		else 
		{
			retVal = "applications/" + appType.toLowerCase() + "/" + section + "/index";
		}
		
		// A "_stream" suffix takes priority over both rules above, so "xyz_stream" always gives
		// the shared stream view.
		if (section.endsWith("_stream"))
		{
			retVal = "applications/common/stream/index";
		}
		
		return retVal;
	}
	
	
	/**
	 * These type checks ignore case and need a non-null appType; "LIVE" matches live, but
	 * "liveedge" does not.
	 */
	public static boolean isLiveApp(String appType)
	{
		return appType.equalsIgnoreCase("live");
	}
	
	
	public static boolean isVODApp(String appType)
	{
		return appType.equalsIgnoreCase("vod");
	}

	public static boolean isLiveEdgeApp(String appType)
	{
		return appType.equalsIgnoreCase("liveedge");
	}
	
	
	public static boolean isVODEdgeApp(String appType)
	{
		return appType.equalsIgnoreCase("vodedge");
	}
	
	/**
	 * The HTTP origin types are separate names, so isLiveApp("livehttporigin") is false.
	 */
	public static boolean isLiveHTTPOriginApp(String appType)
	{
		return appType.equalsIgnoreCase("livehttporigin");
	}
	
	
	public static boolean isVODHTTPOriginApp(String appType)
	{
		return appType.equalsIgnoreCase("vodhttporigin");
	}
}
