package com.lanteza.wms.webapp;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSResponse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;

/**
 * Base of the web manager's form models. A model reads the server configuration through the REST
 * config objects it holds (getAllConfigBaseObjects), copies it into the fields its page binds
 * (loadUIData), writes the edited fields back (commitUIData) and sends the configs to the server
 * (saveData, saveNewData, deleteData). Messages written as "{key}" are looked up in the
 * ValidationMessages bundle.
 */
@ModelBase.ModelBaseValid
public class ModelBase
{
	public static final String MESSAGE_BUNDLE = "ValidationMessages";

	/**
	 * Matches "{key}" with no braces inside, and group 1 is the key. "{common.formError}" gives
	 * key "common.formError".
	 */
	private static final Pattern MESSAGE_KEY = Pattern.compile("\\{([^{}]+)\\}");

	/**
	 * Static, so every model and request shares it. A change applies to all later lookups.
	 */
	public static Locale currentLocale = new Locale("en");

	protected List<String> saveFieldList = null;
	protected boolean ignoreWarnings = false;
	protected String action = null;
	protected String errorMessage = null;
	protected long version = 0;
	protected List<String> genericMessages = new ArrayList<String>();
	protected List<String> warningMessages = new ArrayList<String>();

	public ModelBase()
	{
	}

	public Locale getCurrentLocale()
	{
		return currentLocale;
	}

	public List<String> getSaveFieldList()
	{
		return saveFieldList;
	}

	public boolean isIgnoreWarnings()
	{
		return ignoreWarnings;
	}

	public void setIgnoreWarnings(boolean ignoreWarnings)
	{
		this.ignoreWarnings = ignoreWarnings;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		// Resolved when set, so the getter returns bundle text rather than the "{key}".
		this.errorMessage = resolveMessage(errorMessage);
	}

	/**
	 * The data version the form was loaded with; the page sends it back in a hidden field so that
	 * commitUIData can tell whether the server data changed in the meantime.
	 */
	public long getVersion()
	{
		return version;
	}

	public void setVersion(long version)
	{
		this.version = version;
	}

	public List<String> getGenericMessages()
	{
		return genericMessages;
	}

	public void addGenericMessage(String message)
	{
		genericMessages.add(resolveMessage(message));
	}

	public List<String> getWarningMessages()
	{
		return warningMessages;
	}

	@JsonIgnore
	public WMSClientSecurity getClientSecurity()
	{
		return AdminUIHelper.getClientSecurity();
	}

	/**
	 * Replaces every "{key}" in the message by its text in the ValidationMessages bundle; keys the
	 * bundle does not hold stay as they are.
	 */
	public static String resolveMessage(String message)
	{
		// Text without '{' needs no bundle lookup.
		if (message == null || message.indexOf('{') < 0)
			return message;

		ResourceBundle bundle = null;
		try
		{
			bundle = ResourceBundle.getBundle(MESSAGE_BUNDLE, currentLocale);
		}
		catch (MissingResourceException ex)
		{
			// Without the bundle, the message goes out with its keys unresolved.
			return message;
		}

		StringBuffer sb = new StringBuffer();
		Matcher matcher = MESSAGE_KEY.matcher(message);
		while (matcher.find())
		{
			String key = matcher.group(1);
			// An unknown key is written back as its own "{key}".
			String text = bundle.containsKey(key) ? bundle.getString(key) : matcher.group(0);
			// quoteReplacement keeps '$' and '\' in the bundle text literal. appendReplacement
			// would otherwise read them as group references.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(text));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * The REST config objects this model reads and saves. Subclasses add theirs to the list.
	 */
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		// A fresh list on every call, so subclasses add their configs to the result of super
		// without sharing state.
		return new ArrayList<ConfigBase>();
	}

	/**
	 * Fetches the model's configs from the server. A failing fetch throws the REST client's
	 * ResourceException (for example 404 for an unknown application).
	 */
	public boolean loadRESTObjects()
	{
		return true;
	}

	/**
	 * Fills the option lists the page's selection elements show.
	 */
	public void loadOptions()
	{
	}

	/**
	 * Loads the configs and remembers their data version. Subclasses then copy the configs into
	 * their fields.
	 */
	public boolean loadUIData()
	{
		boolean retVal = loadRESTObjects();
		// Taken right after loading, so the form carries the version of the data it shows.
		version = getDataVersion();
		return retVal;
	}

	/**
	 * Fetches the current server configs before the subclass writes the form fields into them. It
	 * returns false when the server data changed since the form was loaded (the version sent with
	 * the form differs). A new entry has nothing on the server yet and is not fetched.
	 */
	public boolean commitUIData()
	{
		// Only the exact, case-sensitive action "new" skips the fetch.
		if (action != null && action.equals("new"))
			return true;

		// The version posted with the form. If the form has 5 and the server now has 6, the commit
		// returns false.
		long formVersion = version;
		loadRESTObjects();
		return formVersion == getDataVersion();
	}

	/**
	 * Names the fields a save writes and validates; null means all.
	 */
	public void setFieldsToSave()
	{
	}

	/**
	 * The highest version among the configs; 0 when none has a numeric version.
	 */
	public long getDataVersion()
	{
		long retVal = 0;
		for (ConfigBase config : getAllConfigBaseObjects())
		{
			if (config == null || config.getVersion() == null)
				continue;
			try
			{
				// Versions are strings. With "3" and "7" the result is 7, and a non-numeric
				// version is skipped instead of failing.
				retVal = Math.max(retVal, Long.parseLong(config.getVersion()));
			}
			catch (NumberFormatException ex)
			{
			}
		}
		return retVal;
	}

	/**
	 * Collects the warnings of the configs. Nothing is collected while warnings are ignored.
	 */
	public boolean hasWarnings()
	{
		boolean retVal = false;
		// Cleared on every call, so the list holds only this check's warnings and stays empty
		// while warnings are ignored.
		warningMessages.clear();
		if (!ignoreWarnings)
		{
			for (ConfigBase config : getAllConfigBaseObjects())
			{
				if (config != null && config.hasWarnings())
				{
					retVal = true;
					for (String message : config.getWarningMessages().values())
						warningMessages.add(resolveMessage(message));
				}
			}
		}
		return retVal;
	}

	public boolean isValid(ConstraintValidatorContext context)
	{
		return isValid(context, true);
	}

	/**
	 * The base part of a subclass's validation: the configs themselves are validated through the
	 * cascaded @Valid fields, so this only passes on the subclass's result.
	 */
	public boolean isValid(ConstraintValidatorContext context, boolean valid)
	{
		return valid;
	}

	public void addErrorMessage(ConstraintValidatorContext context, String property, String message)
	{
		ConfigBase.addErrorMessage(context, property, message, "");
	}

	/**
	 * Sends the configs to the server (PUT). A save with pending warnings that the user has not
	 * chosen to ignore is refused, so the page can show them first.
	 */
	public WMSResponse saveData(BindingResult result, ModelMap model)
	{
		// hasWarnings also fills warningMessages, which the page shows next to this refusal. The
		// refused response itself carries no message.
		if (!ignoreWarnings && hasWarnings())
			return new WMSResponse(false);

		WMSResponse retVal = new WMSResponse(true);
		try
		{
			// Configs are sent in list order. The first failure stops the loop, and configs sent
			// before it stay changed on the server.
			for (ConfigBase config : getAllConfigBaseObjects())
			{
				if (config == null)
					continue;
				WMSResponse resp = config.putObjectToREST(getClientSecurity());
				// A missing response counts as a failure.
				if (resp == null || !resp.isSuccess())
					return failed(resp);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ModelBase.class).error("saveData: " + ex.getMessage(), ex);
			// The response carries the exception text, which can be null.
			retVal = new WMSResponse(false);
			retVal.message = ex.getMessage();
		}
		return retVal;
	}

	/**
	 * Creates the configs on the server (POST).
	 */
	public WMSResponse saveNewData(BindingResult result, ModelMap model)
	{
		WMSResponse retVal = new WMSResponse(true);
		try
		{
			for (ConfigBase config : getAllConfigBaseObjects())
			{
				if (config == null)
					continue;
				WMSResponse resp = config.postObjectToREST(getClientSecurity());
				if (resp == null || !resp.isSuccess())
					return failed(resp);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ModelBase.class).error("saveNewData: " + ex.getMessage(), ex);
			retVal = new WMSResponse(false);
			retVal.message = ex.getMessage();
		}
		return retVal;
	}

	/**
	 * Removes the configs from the server (DELETE).
	 */
	public WMSResponse deleteData(BindingResult result, ModelMap model)
	{
		WMSResponse retVal = new WMSResponse(true);
		try
		{
			for (ConfigBase config : getAllConfigBaseObjects())
			{
				if (config == null)
					continue;
				WMSResponse resp = config.deleteObjectToREST(getClientSecurity());
				if (resp == null || !resp.isSuccess())
					return failed(resp);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ModelBase.class).error("deleteData: " + ex.getMessage(), ex);
			retVal = new WMSResponse(false);
			retVal.message = ex.getMessage();
		}
		return retVal;
	}

	private static WMSResponse failed(WMSResponse resp)
	{
		// Gives a failed response a message for the page, and keeps any message the server sent.
		if (resp == null)
		{
			resp = new WMSResponse(false);
			resp.message = "No response from server";
		}
		else if (resp.message == null)
			resp.message = "The server did not carry out the request";
		return resp;
	}

	/**
	 * A file name: not empty, and none of the characters a path or a file system reserves.
	 */
	public boolean isValidFileName(String name)
	{
		// A name of only whitespace counts as empty, but leading or trailing spaces pass.
		if (name == null || name.trim().isEmpty())
			return false;
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// c < ' ' rejects control characters, tab and newline among them.
			if (c < ' ' || "/\\:*?\"<>|".indexOf(c) >= 0)
				return false;
		}
		return true;
	}

	/**
	 * A path or URL: separators and ':' are allowed, wildcard, quote, redirect and control
	 * characters are not.
	 */
	public boolean isValidPath(String path)
	{
		if (path == null || path.trim().isEmpty())
			return false;
		for (int i = 0; i < path.length(); i++)
		{
			char c = path.charAt(i);
			// Unlike isValidFileName, '/', '\' and ':' pass, so "C:\content\a.mp4" is valid.
			if (c < ' ' || "*?\"<>|".indexOf(c) >= 0)
				return false;
		}
		return true;
	}

	/**
	 * Turns backslashes into forward slashes; null stays null.
	 */
	public String fixFilePathSlashes(String path)
	{
		if (path == null)
			return null;
		return path.replace('\\', '/');
	}

	/**
	 * Bean validation constraint of the models: the model checks its own fields (isValid) and
	 * reports each fault on that field.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	@Constraint(validatedBy = ModelBaseValid.Validator.class)
	public @interface ModelBaseValid
	{
		/**
		 * Bean Validation resolves this key from the ValidationMessages bundle.
		 */
		String message() default "{common.formError}";

		Class<?>[] groups() default {};

		Class<? extends Payload>[] payload() default {};

		public static class Validator implements ConstraintValidator<ModelBaseValid, ModelBase>
		{
			public void initialize(ModelBaseValid constraintAnnotation)
			{
			}

			public boolean isValid(ModelBase model, ConstraintValidatorContext context)
			{
				// A null model is treated as valid. Whether it may be null is left to other
				// constraints.
				if (model == null)
					return true;
				return model.isValid(context);
			}
		}
	}
}
