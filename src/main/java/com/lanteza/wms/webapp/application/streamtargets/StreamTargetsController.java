/*
 * Backs the admin pages for an application's push-publish stream targets: listing, creating,
 * editing and viewing entries, enabling, disabling, restarting, copying and deleting single
 * entries, and switching stream targets on or off for the whole application. Form handlers build a
 * StreamTargetModel or StreamTargetsModel, move UI values into config fields with commitUIData and
 * then setFieldsToSave, validate, and save through the model. The single-entry actions instead
 * fill a path-variable map, turn it into a PushPublishStreamAppAction URL and run it through
 * ActionBase.execAction. Successful calls end by reloading through getStreamTarget,
 * getStreamTargets or ApplicationHelper.showApp, which fill the ModelMap keys the views read, such
 * as formData, vhost, appName, appType and mode. Failures go to GetErrorMsg, and a REST 404 falls
 * back to the list view with an error set on its formData.
 */
package com.lanteza.wms.webapp.application.streamtargets;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.pushpublish.PushPublishStreamAppAction;
import com.lanteza.wms.rest.vhosts.applications.pushpublish.PushPublishStreamAppConfig;
import com.lanteza.wms.rest.vhosts.applications.pushpublish.PushPublishStreamsAppConfig;
import com.lanteza.wms.webapp.AdminUIHelper;
import com.lanteza.wms.webapp.ControllerBase;
import com.lanteza.wms.webapp.ModelBase;
import com.lanteza.wms.webapp.application.ApplicationHelper;
import com.lanteza.wms.webapp.application.ApplicationModel;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringEscapeUtils;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Validator;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@SuppressWarnings(value = "unchecked")
public class StreamTargetsController extends ControllerBase {
	
	/**
	 * Logger key for the warn and error entries written by the restart, disable and enable
	 * handlers.
	 */
	private final static Class<StreamTargetsController> CLASS = StreamTargetsController.class;

	/**
	 * Applied to form models in saveStreamTarget and saveNewStreamTarget, always after
	 * setFieldsToSave, so it checks the values about to be saved.
	 */
	@Autowired
	private Validator validator;

	/**
	 * Replaces the field that this class's save paths use, so a validator passed in here takes
	 * effect for them.
	 */
	@Override
	public void setValidator(Validator validator) {
		this.validator = validator;
	}

	/**
	 * Matches only when both vhost and appName query parameters are present; a request missing
	 * either one does not reach this handler.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/streamtarget/wizard.htm", params = { "vhost", "appName" })
	public String showStreamTargetWizard(@RequestParam String vhost, @RequestParam String appName, @PathVariable("appType") String appType, ModelMap model) {
		String retVal = "applications/common/streamtarget/wizard";
		// The empty entry name gives the wizard a blank config tied to the requested vhost and
		// application; the user types the name into the form.
		PushPublishStreamAppConfig streamTarget = new PushPublishStreamAppConfig(vhost, appName, "");
		StreamTargetModel streamTargetModel = new StreamTargetModel(streamTarget);
		// Fills the form fields from the blank config before the model is exposed to the view.
		streamTargetModel.setUIData();
		
		try {
			model.put("formData", streamTargetModel);
			model.put("vhost", vhost);
			model.put("appName", appName);
			model.put("appType", appType);
			model.put("appSection", "streamtargets");
			model.put("uiAppType", ApplicationModel.fixAppType(appType));
			model.put("mode", "edit");
		}
		catch (ResourceException ex) {
			retVal = GetErrorMsg(ex, model);
		}
		catch (Exception ex) {
			retVal = GetErrorMsg(ex, model);
		}

		return retVal;
	}

	@RequestMapping(method = RequestMethod.POST, value = "/applications/{appType}/streamtarget/add.htm")
	public String addStreamTarget(@RequestParam String vhost, @RequestParam String appName, @PathVariable("appType") String appType, @ModelAttribute("formData") StreamTargetModel formData,
			BindingResult result, ModelMap model) {
		String retVal = "";
		// The config is rebuilt from the request parameters and the submitted name, so the new
		// entry is always created under the vhost and application named in the request.
		String streamTargetName = formData.getStreamTargetName();
		formData.setStreamTargetConfig(new PushPublishStreamAppConfig(vhost, appName, streamTargetName));
		formData.setNewEntry(true);

		try {
			model.put("vhost", vhost);
			model.put("appName", appName);
			model.put("appType", appType);
			model.put("uiAppType", ApplicationModel.fixAppType(appType));
			model.put("streamTargetName", streamTargetName);

			// The mismatch check runs only for a non-empty name. With an empty name, commitUIData
			// is skipped here and validation in saveNewStreamTarget reports the problem. When
			// commitUIData returns false, the errorMessage field is rejected and nothing is saved.
			if (!streamTargetName.isEmpty() && !formData.commitUIData()) {
				result.rejectValue("errorMessage", "common.formErrorDataMismatch");
				return "applications/" + appType + "/streamtargets/wizard";
			}
			// Runs before saveNewStreamTarget so that the validator called there sees the fields
			// that will be saved.
			formData.setFieldsToSave();

			// saveNewStreamTarget validates, saves, and on success returns the detail view of the
			// new entry.
			retVal = saveNewStreamTarget(vhost, appName, appType, streamTargetName, formData, result, model);

		}

		catch (Exception ex) {
			retVal = GetErrorMsg(ex, model);
		}

		return retVal;
	}

	@RequestMapping(method = RequestMethod.POST, value = "/applications/{appType}/streamtarget/edit.htm")
	public String saveStreamTarget(@PathVariable("appType") String appType, @ModelAttribute("formData") StreamTargetModel formData, BindingResult result, ModelMap model) {
		// Every early return below (commit mismatch, validation errors, failed save) re-renders
		// this detail view, with formData carrying the error.
		String retVal = "applications/common/streamtarget/index";
		String streamTargetName = formData.getStreamTargetName();
		// Vhost and application come from the bound form through getVhost and getUiAppName here,
		// while add takes them from request parameters.
		formData.setStreamTargetConfig(new PushPublishStreamAppConfig(formData.getVhost(), formData.getUiAppName(), streamTargetName));

		try {
			model.put("mode", "edit");
			model.put("vhost", formData.getVhost());
			model.put("appName", formData.getUiAppName());
			model.put("appType", formData.getAppType());
			model.put("streamTargetName", formData.getStreamTargetName());

			if (!formData.commitUIData()) {
				result.rejectValue("errorMessage", "common.formErrorDataMismatch");
				model.put("mode", "edit");
				return retVal;
			}
			formData.setFieldsToSave();

			validator.validate(formData, result);
			if (result.hasErrors()) {
				// The generic form error is added only when the validator left no errorMessage
				// field error, so a specific message is not joined by a second one.
				if (!result.hasFieldErrors("errorMessage")) {
					result.rejectValue("errorMessage", "common.formError");
				}
				return retVal;
			}

			// On a failed save, the response message is copied onto the form and the same view is
			// shown again.
			WMSResponse resp = formData.saveData(result, model);
			if (!resp.isSuccess()) {
				formData.setErrorMessage(resp.message);
				return retVal;
			}

			// On success the entry is read back from the server and shown in view mode with the
			// saved message key, so the page shows what was stored.
			retVal = getStreamTarget(formData.getVhost(), formData.getUiAppName(), formData.getAppType(), formData.getStreamTargetName(), model,
					"{appconfig.streamTarget.formSaved.success}");
		}
		catch (Exception ex) {
			retVal = GetErrorMsg(ex, model);
		}

		return retVal;

	}

	@RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/streamtargets/view.htm", params = { "vhost", "appName" })
	public String showStreamTargets(@PathVariable("appType") String appType, @RequestParam String vhost, @RequestParam String appName, ModelMap model) {
		// Plain list view with no generic message.
		return getStreamTargets(vhost, appName, appType, model, null);
	}

	@RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/streamtarget/view.htm", params = { "vhost", "appName", "streamTargetName" })
	public String showStreamTarget(@PathVariable("appType") String appType, @RequestParam String vhost, @RequestParam String appName, @RequestParam String streamTargetName, ModelMap model) {
		return getStreamTarget(vhost, appName, appType, streamTargetName, model, null);
	}

	@RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/streamtarget/edit.htm", params = { "vhost", "appName", "streamTargetName" })
	public String showStreamTargetEdit(@PathVariable("appType") String appType, @RequestParam String vhost, @RequestParam String appName, @RequestParam String streamTargetName, ModelMap model) {
		// getStreamTarget sets mode to view; putting edit afterwards overrides it, so this order
		// must stay.
		String retVal = getStreamTarget(vhost, appName, appType, streamTargetName, model, null);
		model.put("mode", "edit");
		return retVal;
	}

	@RequestMapping(method = RequestMethod.POST, value = "/applications/{appType}/streamtarget/validateNewStreamTarget.json", produces = "application/json; charset=utf-8")
	public @ResponseBody
	String newStreamTargetValidation(@PathVariable("appType") String appType, @RequestParam String vhost, @RequestParam String appName, @ModelAttribute("formData") StreamTargetModel modelData,
			BindingResult result, ModelMap model) {
		// Answers a client-side check for name clashes. Every entry of the application is fetched
		// over REST with the admin client security and compared to the submitted name with equals,
		// so the match is case-sensitive. For example, with entries a and b and submitted b, valid
		// becomes false and the message is the first generic message on modelData.
		Boolean retVal = true;
		String errorStr = null;
		PushPublishStreamsAppConfig configs;
		try {
			configs = PushPublishStreamsAppConfig.getObjectFromREST(vhost, appName, AdminUIHelper.getClientSecurity());

			// When the REST call returns null, no comparison runs and valid stays true.
			if (configs != null) {
				for (PushPublishStreamAppConfig config : configs.getMapEntries()) {
					if (config.getEntryName().equals(modelData.getStreamTargetName())) {
						modelData.addGenericMessage("{appconfig.streamTarget.entry.exists}");
						errorStr = modelData.getGenericMessages().get(0);
						retVal = false;
					}
				}
			}
		}
		catch (Exception e) {}
		// The JSON is built by string concatenation: the Boolean prints as true or false, and a
		// null errorStr prints as null.
		return "{ \"valid\":" + retVal + ", \"message\":\"" + errorStr + "\"}";
	}

	@RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/streamtargets/enableStreamTargetsBtn.htm", params = { "vhost", "appName" })
	public String initEnableStreamTargetsForm(@RequestParam String vhost, @RequestParam String appName, @PathVariable("appType") String appType, ModelMap model) {
		BindingResult result = null;
		WMSResponse resp = null;
		// loadUIData runs first so the model holds the stored settings before the flag is changed.
		// commitUIData and setFieldsToSave then move the change into the fields that saveData
		// writes.
		StreamTargetsModel streamTargetsModel = new StreamTargetsModel(vhost, appName, appType, "streamtargets");
		streamTargetsModel.loadUIData();
		streamTargetsModel.setEnableStreamTargets(true);
		streamTargetsModel.commitUIData();
		streamTargetsModel.setFieldsToSave();
		streamTargetsModel.setIgnoreWarnings(true);
		// saveData needs a BindingResult, and this GET has no bound form, so a fresh one is built
		// over the model under the object name foobar.
		result = new BeanPropertyBindingResult(streamTargetsModel, "foobar");
		resp = streamTargetsModel.saveData(result, model);
		// On failure the application's stream targets index view is returned without reloading any
		// data.
		if (!resp.isSuccess())
			return "applications/" + appType + "/streamtargets/index";

		// On success the application page opens on its streamtargets section with the enabled
		// message key.
		return ApplicationHelper.showApp(vhost, appName, appType, "streamtargets", model, "{appconfig.streamTargets.enableStreamTargets.message}");
	}

	@RequestMapping(method = RequestMethod.GET, value = "/applications/{appType}/streamtargets/disableStreamTargetsBtn.htm", params = { "vhost", "appName" })
	public String initDisableStreamTargetsForm(@RequestParam String vhost, @RequestParam String appName, @PathVariable("appType") String appType, ModelMap model) {
		BindingResult result = null;
		WMSResponse resp = null;
		// Mirrors the enable handler, with the flag set to false and the disabled message key.
		StreamTargetsModel streamTargetsModel = new StreamTargetsModel(vhost, appName, appType, "streamtargets");
		streamTargetsModel.loadUIData();
		streamTargetsModel.setEnableStreamTargets(false);
		streamTargetsModel.commitUIData();
		streamTargetsModel.setFieldsToSave();
		streamTargetsModel.setIgnoreWarnings(true);
		result = new BeanPropertyBindingResult(streamTargetsModel, "foobar");
		resp = streamTargetsModel.saveData(result, model);
		if (!resp.isSuccess())
			return "applications/" + appType + "/streamtargets/index";

		return ApplicationHelper.showApp(vhost, appName, appType, "streamtargets", model, "{appconfig.streamTargets.disableStreamTargets.message}");
	}

	@RequestMapping(method = RequestMethod.POST, value = "/streamTarget/restart.htm", params = { "vhost", "appName", "appType", "appSection", "streamTargetName" })
	public String restartStreamTargetForm(@RequestParam String vhost, @RequestParam String appName, @RequestParam String appType, @RequestParam String appSection,
			@RequestParam String streamTargetName, @ModelAttribute("formData") ApplicationModel appConfigData, BindingResult result, ModelMap model) {
		// Texts come from the ValidationMessages bundle in ModelBase.currentLocale. getString runs
		// outside the try, so a missing key throws MissingResourceException out of this handler.
		ResourceBundle messages = ResourceBundle.getBundle("ValidationMessages", ModelBase.currentLocale);
		WMSResponse wmsResp = null;
		String retVal = null;
		String successMsg = messages.getString("appconfig.streamTarget.restart.success");
		// This failure text uses the sessions 404 key, while the disable and enable handlers use
		// the entry 404 key.
		String failMsg = messages.getString("appconfig.streamTarget.sessions.404");
		// These entries fill the PushPublishStreamAppAction URL template: action selects the
		// operation and entryName selects the target.
		HashMap<String, String> pathVarsMap = new HashMap<String, String>();
		pathVarsMap.put("action", "restart");
		pathVarsMap.put("vhostName", vhost);
		pathVarsMap.put("appName", appName);
		pathVarsMap.put("appType", appType);
		pathVarsMap.put("entryName", streamTargetName);

		try {
			wmsResp = ActionBase.execAction(ConfigBase.getUrl(pathVarsMap, PushPublishStreamAppAction.class), AdminUIHelper.getClientSecurity());

			model.put("response", wmsResp);
			if (wmsResp.isSuccess()) {
				// The target name is HTML-escaped before it joins the message shown on the page;
				// for example, a<b becomes a&lt;b.
				retVal = ApplicationHelper.showApp(vhost, appName, appType, "streamtargets", model, successMsg + " " + StringEscapeUtils.escapeHtml(streamTargetName));
			}
			else {
				// A non-success response shows the server's own message instead of the success
				// text.
				retVal = ApplicationHelper.showApp(vhost, appName, appType, "streamtargets", model, wmsResp.message);
			}
		}
		catch (ResourceException e) {
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(":restartStreamTarget %s %s %s", vhost, appName, e.getStatus().getCode()), e);
			// A 404 shows the application page with failMsg and the escaped name; any other status
			// goes to the error view.
			if (e.getStatus() != null && e.getStatus().getCode() == 404) {
				retVal = ApplicationHelper.showApp(vhost, appName, appType, "streamtargets", model, failMsg + " " + StringEscapeUtils.escapeHtml(streamTargetName));
			}
			else {
				retVal = GetErrorMsg(e, model);
			}

			// Whatever the status, the formData found in the model is cast to ModelBase and also
			// gets failMsg with the escaped name.
			ModelBase data = (ModelBase) model.get("formData");
			data.setErrorMessage(failMsg + " " + StringEscapeUtils.escapeHtml(streamTargetName));
		}
		catch (Exception e) {
			// Failures other than ResourceException are logged at error level and rendered through
			// GetErrorMsg.
			WMSLoggerFactory.getLogger(CLASS).error(String.format(":restartStreamTarget %s %s ", vhost, appName), e);
			retVal = GetErrorMsg(e, model);
		}
		return retVal;
	}

	@RequestMapping(method = RequestMethod.POST, value = "/streamTarget/disable.htm", params = { "vhost", "appName", "appType", "appSection", "streamTargetName" })
	public String disableStreamTargetForm(@RequestParam String vhost, @RequestParam String appName, @RequestParam String appType, @RequestParam String appSection, @RequestParam String streamTargetName,
			@ModelAttribute("formData") ApplicationModel appConfigData, BindingResult result, ModelMap model) {
		ResourceBundle messages = ResourceBundle.getBundle("ValidationMessages", ModelBase.currentLocale);
		WMSResponse wmsResp = null;
		String retVal = null;
		String successMsg = messages.getString("appconfig.streamTarget.disable.success");
		String failMsg = messages.getString("appconfig.streamTarget.entry.404");
		// Same flow as restart, with action disable, the disable success key and the entry 404
		// failure key.
		HashMap<String, String> pathVarsMap = new HashMap<String, String>();
		pathVarsMap.put("action", "disable");
		pathVarsMap.put("vhostName", vhost);
		pathVarsMap.put("appName", appName);
		pathVarsMap.put("appType", appType);
		pathVarsMap.put("entryName", streamTargetName);

		try {
			wmsResp = ActionBase.execAction(ConfigBase.getUrl(pathVarsMap, PushPublishStreamAppAction.class), AdminUIHelper.getClientSecurity());

			model.put("response", wmsResp);
			if (wmsResp.isSuccess()) {
				retVal = ApplicationHelper.showApp(vhost, appName, appType, "streamtargets", model, successMsg + " " + StringEscapeUtils.escapeHtml(streamTargetName));
			}
			else {
				retVal = ApplicationHelper.showApp(vhost, appName, appType, "streamtargets", model, wmsResp.message);
			}
		}
		catch (ResourceException e) {
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(":disableStreamTarget %s %s %s", vhost, appName, e.getStatus().getCode()), e);
			if (e.getStatus() != null && e.getStatus().getCode() == 404) {
				retVal = ApplicationHelper.showApp(vhost, appName, appType, "streamtargets", model, failMsg + " " + StringEscapeUtils.escapeHtml(streamTargetName));
			}
			else {
				retVal = GetErrorMsg(e, model);
			}

			ModelBase data = (ModelBase) model.get("formData");
			data.setErrorMessage(failMsg + " " + StringEscapeUtils.escapeHtml(streamTargetName));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(String.format(":disableStreamTarget %s %s ", vhost, appName), e);
			retVal = GetErrorMsg(e, model);
		}
		return retVal;
	}

	@RequestMapping(method = RequestMethod.POST, value = "/streamTarget/enable.htm", params = { "vhost", "appName", "appType", "appSection", "streamTargetName" })
	public String enableStreamTargetForm(@RequestParam String vhost, @RequestParam String appName, @RequestParam String appType, @RequestParam String appSection, @RequestParam String streamTargetName,
			@ModelAttribute("formData") ApplicationModel appConfigData, BindingResult result, ModelMap model) {
		ResourceBundle messages = ResourceBundle.getBundle("ValidationMessages", ModelBase.currentLocale);
		WMSResponse wmsResp = null;
		String retVal = null;
		String successMsg = messages.getString("appconfig.streamTarget.enable.success");
		String failMsg = messages.getString("appconfig.streamTarget.entry.404");
		// Same flow as restart, with action enable, the enable success key and the entry 404
		// failure key.
		HashMap<String, String> pathVarsMap = new HashMap<String, String>();
		pathVarsMap.put("action", "enable");
		pathVarsMap.put("vhostName", vhost);
		pathVarsMap.put("appName", appName);
		pathVarsMap.put("appType", appType);
		pathVarsMap.put("entryName", streamTargetName);

		try {
			wmsResp = ActionBase.execAction(ConfigBase.getUrl(pathVarsMap, PushPublishStreamAppAction.class), AdminUIHelper.getClientSecurity());

			model.put("response", wmsResp);
			if (wmsResp.isSuccess()) {
				retVal = ApplicationHelper.showApp(vhost, appName, appType, "streamtargets", model, successMsg + " " + StringEscapeUtils.escapeHtml(streamTargetName));
			}
			else {
				retVal = ApplicationHelper.showApp(vhost, appName, appType, "streamtargets", model, wmsResp.message);
			}
		}
		catch (ResourceException e) {
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(":enableStreamTarget %s %s %s", vhost, appName, e.getStatus().getCode()), e);
			if (e.getStatus() != null && e.getStatus().getCode() == 404) {
				retVal = ApplicationHelper.showApp(vhost, appName, appType, "streamtargets", model, failMsg + " " + StringEscapeUtils.escapeHtml(streamTargetName));
			}
			else {
				retVal = GetErrorMsg(e, model);
			}

			ModelBase data = (ModelBase) model.get("formData");
			data.setErrorMessage(failMsg + " " + StringEscapeUtils.escapeHtml(streamTargetName));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(String.format(":enableStreamTarget %s %s ", vhost, appName), e);
			retVal = GetErrorMsg(e, model);
		}
		return retVal;
	}

	@RequestMapping(method = RequestMethod.POST, value = "/streamTarget/delete.htm", params = { "vhost", "appName", "appType", "appSection", "streamTargetName" })
	public String deleteStreamTargetForm(@RequestParam String vhost, @RequestParam String appName, @RequestParam String appType, @RequestParam String appSection, @RequestParam String streamTargetName,
			ModelMap model) {
		// Built from the request parameters alone; nothing is loaded from the server before
		// deleteData runs.
		StreamTargetModel streamTarget = new StreamTargetModel(new PushPublishStreamAppConfig(vhost, appName, streamTargetName));
		String retVal = "";
		model.put("appType", appType);

		try {
			BindingResult result = new BeanPropertyBindingResult(streamTarget, "foobar");
			WMSResponse wmsResp = streamTarget.deleteData(result, model);

			// A null response counts as a failure. Success reloads the list with the delete
			// message; otherwise the response goes into the model and the generic WMSResponse view
			// renders it.
			if (wmsResp != null && wmsResp.isSuccess()) {
				retVal = getStreamTargets(vhost, appName, appType, model, "{appconfig.streamTarget.delete.success}");
			}
			else {
				model.put("response", wmsResp);
				retVal = "WMSResponse";
			}
		}
		catch (Exception e) {
			retVal = GetErrorMsg(e, model);
		}

		return retVal;
	}

	@RequestMapping(method = RequestMethod.POST, value = "/streamTarget/copy.htm", params = { "vhost", "appName", "appType", "srcTarget", "dstTarget" })
	public String copyStreamTarget(@RequestParam String vhost, @RequestParam String appName, @RequestParam String appType, @RequestParam String srcTarget, @RequestParam String dstTarget, ModelMap model) {
		String retVal = "";

		try {
			WMSResponse wmsResp = new WMSResponse();

			HashMap<String, String> pathVarsMap = new HashMap<String, String>();
			pathVarsMap.put("action", "copy");
			pathVarsMap.put("vhostName", vhost);
			pathVarsMap.put("appType", appType);
			// entryName names the source entry; the destination name travels separately in the
			// query string.
			pathVarsMap.put("entryName", srcTarget);
			pathVarsMap.put("appName", appName);
			String baseURI = "";
			baseURI = ConfigBase.getUrl(pathVarsMap, PushPublishStreamAppAction.class);
			// The destination is URL-encoded as UTF-8 after the question mark; for example, my
			// target becomes ?my+target.
			baseURI += "?" + URLEncoder.encode(dstTarget, "UTF-8");
			wmsResp = ActionBase.execAction(baseURI, AdminUIHelper.getClientSecurity());

			model.put("response", wmsResp);
			// A null or failed response is rendered as-is by the generic WMSResponse view.
			if (wmsResp == null || !wmsResp.isSuccess()) {
				return "WMSResponse";
			}
			// The reloadApplciations flag, under this exact key, is set only after a successful
			// copy.
			model.put("reloadApplciations", true);

			// Shows the new copy, not the source, with the copied message key.
			retVal = getStreamTarget(vhost, appName, appType, dstTarget, model, "{appconfig.streamtarget.entry.copied}");
		}
		catch (ResourceException ex) {
			// A 404 falls back to the list view. The cast expects getStreamTargets to have stored
			// a StreamTargetsModel under formData, and the entry 404 key is then set on it.
			if (ex.getStatus() != null && ex.getStatus().getCode() == 404) {
				retVal = getStreamTargets(vhost, appName, appType, model, null);
				StreamTargetsModel targets = (StreamTargetsModel) model.get("formData");
				targets.setErrorMessage("{appconfig.streamTarget.entry.404}");
			}
			else {
				retVal = GetErrorMsg(ex, model);
			}
		}
		catch (Exception ex) {
			retVal = GetErrorMsg(ex, model);
		}

		return retVal;
	}

	private String getStreamTarget(String vhost, String appName, String appType, String streamTargetName, ModelMap model, String genericMessage) {
		String retVal = "applications/common/streamtarget/index";
		// Builds the detail model for one entry. The generic message is added before loadUIData,
		// and every model key is put only after loading succeeds.
		StreamTargetModel streamTargetModel = new StreamTargetModel(vhost, appName, appType, streamTargetName);

		try {
			if (genericMessage != null) {
				streamTargetModel.addGenericMessage(genericMessage);
			}

			streamTargetModel.loadUIData();
			// Built from the custom list after loading, so it reflects the stored entry; it is
			// exposed to the view as formDataAdv.
			StreamTargetModelAdv streamTargetModelAdv = new StreamTargetModelAdv(streamTargetModel.getCustomList());
			streamTargetModel.hasWarnings();

			model.put("formData", streamTargetModel);
			model.put("formDataAdv", streamTargetModelAdv);
			model.put("vhost", vhost);
			model.put("appName", appName);
			model.put("appType", appType);
			model.put("streamTargetName", streamTargetName);
			model.put("appSection", "streamtargets");
			// Protocol and destination name are read from the loaded model so the view can pick
			// its per-destination layout without reading formData.
			model.put("protocol", streamTargetModel.getProtocol());
			model.put("destinationName", streamTargetModel.getDestinationName());
			model.put("uiAppType", ApplicationModel.fixAppType(appType));
			model.put("mode", "view");
		}
		catch (ResourceException ex) {
			// A 404 means the entry is gone: the list view is loaded instead and its formData gets
			// the entry 404 error key. getStreamTargets never calls back into this method, so the
			// fallback cannot loop.
			if (ex.getStatus() != null && ex.getStatus().getCode() == 404) {
				retVal = getStreamTargets(vhost, appName, appType, model, null);
				StreamTargetsModel targets = (StreamTargetsModel) model.get("formData");
				targets.setErrorMessage("{appconfig.streamTarget.entry.404}");
			}
			else {
				retVal = GetErrorMsg(ex, model);
			}
		}
		catch (Exception ex) {
			retVal = GetErrorMsg(ex, model);
		}

		return retVal;
	}

	private String saveNewStreamTarget(String vhost, String appName, String appType, String streamTargetName, ModelBase formData, BindingResult result, ModelMap model) {
		// Model keys are put before validation so the re-rendered view has vhost, application and
		// name even when it returns early with errors.
		String retVal = "applications/common/streamtarget/index";

		try {
			model.put("formData", formData);
			model.put("vhost", vhost);
			model.put("appName", appName);
			model.put("appType", appType);
			model.put("uiAppType", ApplicationModel.fixAppType(appType));
			model.put("streamTargetName", streamTargetName);
			model.put("mode", "view");

			validator.validate(formData, result);
			if (result.hasErrors()) {
				// loadOptions is called only on the error path, before the form is shown again.
				formData.loadOptions();
				if (!result.hasFieldErrors("errorMessage")) {
					result.rejectValue("errorMessage", "common.formError");
				}
				return retVal;
			}

			// saveNewData creates the entry; a failed response puts its message on the form and
			// shows the same view again.
			WMSResponse resp = formData.saveNewData(result, model);
			if (resp == null || !resp.isSuccess()) {
				formData.setErrorMessage(resp.message);
				return retVal;
			}

			// After creation the entry is read back and shown with the add success message key.
			retVal = getStreamTarget(vhost, appName, appType, streamTargetName, model, "{appconfig.streamTarget.add.success}");
		}
		catch (Exception ex) {
			retVal = GetErrorMsg(ex, model);
		}

		return retVal;
	}

	private String getStreamTargets(String vhost, String appName, String appType, ModelMap model, String genericMessage) {
		// Loads the whole list for the streamtargets section. A generic message, when given, is
		// added before loading, and any exception replaces the list view with GetErrorMsg's
		// result.
		String retVal = "applications/common/streamtargets/index";
		StreamTargetsModel streamTargets = new StreamTargetsModel(vhost, appName, appType, "streamtargets");

		try {
			if (genericMessage != null) {
				streamTargets.addGenericMessage(genericMessage);
			}

			streamTargets.loadUIData();
			streamTargets.hasWarnings();

			model.put("formData", streamTargets);
			model.put("vhost", vhost);
			model.put("appName", appName);
			model.put("appType", appType);
			model.put("appSection", "streamtargets");
			model.put("uiAppType", ApplicationModel.fixAppType(appType));
			model.put("mode", "view");
		}
		catch (Exception e) {
			retVal = GetErrorMsg(e, model);
		}

		return retVal;
	}

}
