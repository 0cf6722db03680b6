package com.lanteza.wms.webapp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSResponse;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.ui.ModelMap;
import org.springframework.validation.Validator;

/**
 * Base of the web manager's page controllers: the REST client security of the signed-in user and
 * the error view every controller falls back to.
 */
public abstract class ControllerBase
{
	public static final String ERROR_VIEW = "WMSResponse";

	public abstract void setValidator(Validator validator);

	public WMSClientSecurity getClientSecurity()
	{
		return AdminUIHelper.getClientSecurity();
	}

	/**
	 * Puts a failed WMSResponse describing the exception into the model (key "response") and
	 * returns the view that shows it. A REST failure is described by its HTTP status.
	 */
	public static String GetErrorMsg(Exception ex, ModelMap model)
	{
		String message = ex.getMessage();
		// A REST failure shows its HTTP status instead of the exception text. With no description,
		// code 404 and reason phrase "Not Found" give "404 Not Found".
		if (ex instanceof ResourceException)
		{
			Status status = ((ResourceException)ex).getStatus();
			if (status != null)
				message = status.getCode() + " " + (status.getDescription() != null ? status.getDescription() : status.getReasonPhrase());
		}
		// The class name is the fallback, so the error page never shows a null message.
		if (message == null)
			message = ex.getClass().getName();

		WMSLoggerFactory.getLogger(ControllerBase.class).error("GetErrorMsg: " + message, ex);

		WMSResponse wmsResp = new WMSResponse(false);
		wmsResp.message = message;
		model.put("response", wmsResp);
		model.put("reloadApplciations", false);
		return ERROR_VIEW;
	}
}
