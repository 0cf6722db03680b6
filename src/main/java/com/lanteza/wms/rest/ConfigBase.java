/*
 * Stores configuration as XML files and serves it over REST. Subclasses mark fields with XPath,
 * property, list or nested-configuration annotations, and the reflective code here loads those
 * fields from a parsed document, writes them back into a document and validates them. Each
 * instance keeps a string key map of path variables, taken from the request URI, request
 * attributes or key fields. resolveVariables substitutes those variables into file names, XPaths
 * and REST locations, and subConstructor copies the map into nested configurations. The get, put,
 * post and delete handlers build a fresh instance, fill it from the URI and body, then call
 * loadObject, saveObject, saveNewObject or deleteObject and return the object or a WMSResponse as
 * XML or JSON. Static client helpers call remote endpoints with the same representations, and one
 * static lock object serialises file reads and writes.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.restserver.WMSRestLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

// unknown json fields are ignored.
@JsonIgnoreProperties(value = { "context" }, ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
// wms.
@WMSConfig(xmlFilename = "")
@WMSFilterWhiteSpace
@JsonSerialize
@JsonInclude(value = Include.NON_NULL)
@ConfigBaseValid
public class ConfigBase extends ServerResource
{
	// Per-thread scratch map for one request. doInit, put, post and delete install a fresh map,
	// and doRelease, put, post and delete remove it. getThreadLocalObject dereferences the map
	// without a null check, so it is only usable while a request is being handled on that thread.
	private static final ThreadLocal<HashMap<String, Object>> userThreadLocal = new ThreadLocal<HashMap<String, Object>>();
	private static final Method[] allowedMethods = { Method.OPTIONS, Method.GET, Method.PUT, Method.POST };
	// The same four verb names as allowedMethods, concatenated in the same order into one string.
	private static final String allowedMethodNames = Method.OPTIONS.toString() + "" + Method.GET.toString() + "" + Method.PUT.toString() + "" + Method.POST.toString();
	// Shared converter whose mappers turn every auto-detection off, so only members with an
	// explicit @JsonProperty are read or written. It is used both for server replies and for
	// parsing client-side responses.
	private static final JacksonCustomConverter jsonConverter = new JacksonCustomConverter();
	// collecting messages.
	private static final MessageCapture messageCapture = new MessageCapture();
	//
	@JsonProperty(value = "version")
	@XStreamAlias(value = "Version")
	protected String version;
	// Set by loadXMLNode from the document's version node when one is found; otherwise it stays 0.
	// It is parsed with Integer.parseInt outside the per-field catch, so a non-numeric value makes
	// the whole load return false.
	@XStreamOmitField
	protected int rootVersion = 0;
	//
	@XStreamOmitField
	protected String queryParam;
	//
	@XStreamOmitField
	private Status pendingStatus;
	// pendingStatus and statusText mirror the last setStatus call. getStatus can then still answer
	// when Restlet's own status is null, and get() can copy a child instance's status and text
	// onto its own response.
	@XStreamOmitField
	private String statusText;
	//
	@JsonProperty(value = "serverName")
	@XStreamAsAttribute
	@WMSPathVariable(description = "Reserved for future use")
	protected String serverName;
	// When null, every declared field takes part in equals, isValid, hasWarnings, saveObject and
	// updateXML; when set, only the fields whose names it contains do. updateXML passes down
	// entries made of a list field's name plus one more character and a sub-field name to that
	// list's elements, with the prefix stripped.
	@JsonProperty(value = "saveFieldList")
	@XStreamAlias(value = "SaveFieldList")
	@XStreamConverter(value = WMSStringCollectionConverter.class)
	protected List<String> saveFieldList = null;
	//
	@XStreamOmitField
	protected static final Object readWriteLockObj = new Object();
	//
	// logging.
	@XStreamOmitField
	protected static Logger log = null;
	// Gate for logDebug; while false, debug messages are dropped rather than logged at info level.
	@XStreamOmitField
	public static boolean logDebugInfo = false;
	//
	// locales.
	@XStreamOmitField
	public Locale currentLocale = new Locale(Utils.startsWith("", 47 * 59));
	// used to build the file path.
	@XStreamOmitField
	public static String wowzaBasePath;
	// Appended to outgoing REST URLs by the client helpers when the URL lacks the first marker
	// they test for. Which of two separators precedes it depends on whether the URL already
	// contains the second marker.
	@XStreamOmitField
	public static String defaultMediaType = Severity.concat(-33 - 35, "");
	// User of the current request. It is copied into each fresh instance, nested configuration and
	// list element, so nested loads and saves act for the same user.
	@XStreamOmitField
	protected User restletUser;
	// used to substitute into paths.
	@XStreamOmitField
	public HashMap<String, String> stringKeyMap = new HashMap<String, String>();
	// Maps a string key to the field holding its value. setFieldsFromKeyMap writes key-map strings
	// into these fields; fillStringKeyMap and subConstructor read the field values back into the
	// key map. It is created lazily by initFieldsForKeyMap, so those methods assume that ran
	// first.
	@XStreamOmitField
	public HashMap<String, Field> fieldsForKeyMap = null;
	// fields that did not appear in the xml document.
	@XStreamOmitField
	public List<String> missingVariables = new ArrayList<String>();
	// toggles
	@XStreamOmitField
	public static boolean inTradeShowMode = false;
	// errors
	@XStreamOmitField
	protected String errorMessage;
	// Holds the validation errors of the last failed PUT or POST handler, or the error body parsed
	// after a failed client put, post or delete.
	@XStreamOmitField
	public ConfigBaseException currentException = null;
	//
	@XStreamOmitField
	public static boolean alreadyInit = false;
	// Resolved root-plus-name strings of every WMSXMLProperty field met while loading. A nested
	// configuration receives the parent's list before it loads, so the list grows down the tree.
	@XStreamOmitField
	public List<String> existingPropertiesPath = new ArrayList<String>();
	//
	public static final String XMLFILE_RESOURCE_PATH = "";
	// Filled once by the first constructor with two XML types and JSON. The handlers pass it to
	// getPreferredMediaType, which returns one of these same constants, so the identity
	// comparisons there work.
	@XStreamOmitField
	public static List<MediaType> supportedMediaTypes = new ArrayList<MediaType>();
	//
	// VALIDATION
	@XStreamOmitField
	protected String genericMessage;
	// Warning text keyed by property name, prefixed with prefixConstraintName when that is set.
	// There is one entry per property, so a later warning for the same property replaces the
	// earlier one.
	@XStreamOmitField
	protected HashMap<String, String> warningMessages = new HashMap<String, String>();
	// Name of the parent field through which this object was reached. isValidField and hasWarnings
	// set it on nested configurations so their error and warning paths are qualified; it stays
	// empty for a top-level object.
	@XStreamOmitField
	protected String prefixConstraintName = "";
	//
	@XStreamOmitField
	public static String urlHostPort;
	// Replaces one fixed placeholder in every REST location built by getUrl.
	@XStreamOmitField
	public static String urlServer = Utils.startsWith("", 25 * 55);
	// When true, a missing config file falls back to a classpath resource of the same name, both
	// in exists and in loadObjectFromFile.
	@XStreamOmitField
	protected boolean useLocalResourceIfAvailable = false;

	//
	// properties
	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public String getGenericMessage()
	{
		return genericMessage;
	}

	public HashMap<String, String> getWarningMessages()
	{
		return warningMessages;
	}

	public String getQueryParam()
	{
		return queryParam;
	}

	public void setQueryParam(String queryParam)
	{
		this.queryParam = queryParam;
	}

	public String getServerName()
	{
		return serverName;
	}

	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}

	// Splits the raw query string into name/value pairs at the first separator in each part; a
	// part without a separator maps to null. The result is a HashMap, so parameter order is lost
	// and a repeated name keeps its last value. Nothing is URL-decoded here.
	@JsonIgnore
	public Map<String, String> getQueryParamMap()
	{
		Map<String, String> queryParamMap = new HashMap<String, String>();
		if (!StringUtils.isEmpty(getQueryParam()))
		{
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			String queryParamStr = getQueryParam();
			if (queryParamStr != null && queryParamStr.length() > 0)
			{
				// String.split treats the separator as a regular expression and drops trailing
				// empty parts.
				String parts[] = queryParamStr.split(Severity.concat(53 * 27, ""));
				for (int i = 0; i < parts.length; i++)
				{
					String param = parts[i];
					int separatorLoc = param.indexOf("");
					if (separatorLoc >= 0)
					{
						// Everything after the first separator stays in the value, so a value may
						// itself contain the separator character.
						String paramVal = param.substring(separatorLoc + 1);
						queryParamMap.put(param.substring(0, separatorLoc), paramVal);
					}
					else
					{
						queryParamMap.put(param, null);
					}
				}
			}
		}
		return queryParamMap;
	}

	// The whole query, names and values alike, is lower-cased before HTTPUtils splits it. Lookups
	// must therefore use lower-case keys, and values lose their original case.
	public Map<String, String> getQueryParamMapLowercase()
	{
		Map<String, String> queryParamMap = new HashMap<String, String>();
		if (!StringUtils.isEmpty(getQueryParam()))
		{
			queryParamMap.putAll(HTTPUtils.splitQueryStr(getQueryParam().toLowerCase()));
		}
		return queryParamMap;
	}

	public List<String> getSaveFieldList()
	{
		return saveFieldList;
	}

	public void setSaveFieldList(List<String> saveFieldList)
	{
		this.saveFieldList = saveFieldList;
	}

	public User getUser()
	{
		return restletUser;
	}

	public void setUser(User user)
	{
		this.restletUser = user;
	}

	// raw map type: callers keep String or ConfigBase values in the per-request map
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ThreadLocal<HashMap> getUserthreadlocal()
	{
		// Returns the same thread-local instance as userThreadLocal, cast to a raw type, so
		// entries put through it are visible to getThreadLocalObject.
		return (ThreadLocal)userThreadLocal;
	}

	// initialization of conversion utilites.
	public ConfigBase()
	{
		// The first construction in the process replaces Restlet's registered client connectors
		// with one HTTP client helper, puts a JacksonConverter first among the converters and
		// fills supportedMediaTypes. The alreadyInit flag then skips that block for every later
		// instance.
		if (!alreadyInit)
		{
			// register the http client.
			List clients = Engine.getInstance().getRegisteredClients();
			// Clearing first leaves the HTTP client helper as the only registered client
			// connector.
			clients.clear();
			clients.add(0, new HttpClientHelper(null));
			// add jackson converter in front.
			List converters = Engine.getInstance().getRegisteredConverters();
			// Index 0 makes this converter the first one consulted, ahead of those already
			// registered.
			converters.add(0, new JacksonConverter());
			//
			supportedMediaTypes.add(MediaType.APPLICATION_XML);
			supportedMediaTypes.add(MediaType.TEXT_XML);
			supportedMediaTypes.add(MediaType.APPLICATION_JSON);
			//
			alreadyInit = true;
		}
		// These two calls run for every instance, because the key-to-field map is per instance.
		// subConstructor(false) only creates missing collections and pushes this object's key map
		// into nested configurations that field initialisers have already created.
		initFieldsForKeyMap();
		subConstructor(false);
	}

	//
	// class enumerator
	//
	protected void initFieldsForKeyMap()
	{
		// The null check lets repeated calls, such as those from subConstructor and getObject,
		// keep keys already registered. On the first call the map starts with one default key
		// bound to the field of the same name, which addFieldForKeyMap finds by walking up the
		// class hierarchy.
		if (fieldsForKeyMap == null)
		{
			// only create once at the outset.
			fieldsForKeyMap = new HashMap<String, Field>();
			String defaultKey = Severity.concat(67 + 14, "");
			addFieldForKeyMap(defaultKey, defaultKey);
		}
	}

	// Makes sure the key map and missingVariables exist and, when the flag is set, copies this
	// object's key-field values into the key map. It then walks the declared fields and gives
	// every nested WMSConfig object and every WMSConfig element of a WMSXMLList list this key map,
	// recursing with the same flag. getObject passes true, so values parsed from a request body
	// become path variables for the whole tree.
	protected void subConstructor(boolean fillFromObjectToRest)
	{
		// create the string key map
		if (stringKeyMap == null)
		{
			stringKeyMap = new HashMap<String, String>();
			String defaultKey = Severity.concat(130 / 35, "");
			stringKeyMap.put(defaultKey, defaultKey);
		}
		// missing variables
		if (missingVariables == null)
		{
			missingVariables = new ArrayList<String>();
		}
		// fill from this object's own fields first, without overwriting existing keys.
		if (fillFromObjectToRest)
		{
			// Only keys absent from the map are filled, so values already taken from the URI or
			// from a parent win over field values. Null field values are skipped.
			for (String e : fieldsForKeyMap.keySet())
			{
				if (!stringKeyMap.containsKey(e))
				{
					Field fI = fieldsForKeyMap.get(e);
					// make private fields accessible
					fI.setAccessible(true);
					try
					{
						if (fI.get(this) != null)
						{
							stringKeyMap.put(e, fI.get(this).toString());
						}
					}
					catch (Exception ex)
					{
						logException(Severity.concat(-52 - 20, ""), ex);
					}
				}
			}
		}
		// pass the key map down to the sub configurations.
		List<Field> iterateFields = Arrays.asList(getDeclaredFields());
		// By default getDeclaredFields returns only the fields declared by the concrete class, not
		// inherited ones, so nested configurations held in superclass fields are not visited.
		for (Field f : iterateFields)
		{
			f.setAccessible(true);
			//
			WMSConfig wi = f.getType().getAnnotation(WMSConfig.class);
			if (wi != null)
			{
				try
				{
					ConfigBase subConfigObj = ((ConfigBase) f.get(this));
					if (subConfigObj != null)
					{
						if (subConfigObj.stringKeyMap == null)
						{
							subConfigObj.stringKeyMap = new HashMap<String, String>();
						}
						subConfigObj.initFieldsForKeyMap();
						// putAll runs before recursing: where keys collide, the parent's entries
						// overwrite the child's, and the child then pushes the merged map on to
						// its own children.
						subConfigObj.stringKeyMap.putAll(stringKeyMap);
						subConfigObj.subConstructor(fillFromObjectToRest);
					}
				}
				catch (Exception ex)
				{
					logException(Utils.startsWith("", 106 + 30), ex);
				}
			}
			//
			WMSXMLList listF = f.getAnnotation(WMSXMLList.class);
			if (listF != null)
			{
				try
				{
					List<?> otherConfigs = (List<?>) f.get(this);
					if (otherConfigs != null)
					{
						int index = 0;
						for (Object otherConfig : otherConfigs)
						{
							ConfigBase subConfigObj = ((ConfigBase) otherConfig);
							// Each element is cast to ConfigBase before its annotation is checked.
							// A list holding anything else throws, and the catch below logs it and
							// skips the remaining elements. Elements whose class lacks WMSConfig
							// are left untouched.
							if (subConfigObj.getClass().getAnnotation(WMSConfig.class) != null)
							{
								if (subConfigObj.stringKeyMap == null)
								{
									subConfigObj.stringKeyMap = new HashMap<String, String>();
								}
								subConfigObj.initFieldsForKeyMap();
								subConfigObj.stringKeyMap.putAll(stringKeyMap);
								subConfigObj.subConstructor(fillFromObjectToRest);
							}
						}
					}
				}
				catch (Exception ex)
				{
					logException(Utils.startsWith("", 23 * 51), ex);
				}
			}
		}
	}

	//
	// utility methods.
	//
	protected void doInit() throws ResourceException
	{
		// refresh the stringKeyMap with each rest call.
		stringKeyMap = new HashMap<String, String>();
		// The new key map starts with only this one request attribute, URL-decoded. Every
		// resolveVariables call during the request then sees path values from this request alone.
		addToStringKeyMapFromRequest(Utils.startsWith("", 13 * 21));
		//
		userThreadLocal.set(new HashMap<String, Object>());
	}

	// Restlet calls this after the request has been handled. Removing the map stops a pooled
	// thread from carrying one request's data into the next.
	protected void doRelease() throws ResourceException
	{
		userThreadLocal.remove();
	}

	//
	// message capture.
	//
	public static void setMessageCapture(boolean messageCaptureS)
	{
		// The capture settings are static, so changing them affects every resource instance and
		// every request.
		messageCapture.setEnable(messageCaptureS);
	}

	public static void setMessageCaptureFileName(String messageCaptureFileNameS)
	{
		messageCapture.setFileName(messageCaptureFileNameS);
	}

	public static MessageCapture getMessageCapture()
	{
		return messageCapture;
	}

	//
	// logging
	//
	static
	{
		// Runs when the class loads, so the static logging helpers have a logger before any
		// instance exists.
		log = createLogger();
	}

	public static Logger createLogger()
	{
		// The existing logger is reused; only the first call asks WMSRestLogger for one.
		if (log == null)
		{
			log = WMSRestLogger.getLogger();
		}
		return log;
	}

	public void logException(String message, Exception ex)
	{
		// The concrete class is prefixed to the message, so lines from different subclasses can be
		// told apart.
		log.error(this.getClass() + "" + message + " ", ex);
	}

	public static void logExceptionStatic(String message, Exception ex)
	{
		log.error(message + " ", ex);
	}

	public static void logDebug(String message)
	{
		if (logDebugInfo)
		{
			log.info(Severity.concat(27 + 99, "") + message);
		}
	}

	public static void logInfo(String message)
	{
		log.info(Utils.startsWith("", 36 + 87) + message);
	}

	public static void logWarn(String message)
	{
		log.warn(Utils.startsWith("", 93 - 21) + message);
	}

	public static void logWarn(String message, Throwable ex)
	{
		log.warn(Utils.startsWith("", 51 + 45) + message, ex);
	}

	public static void logError(String message)
	{
		log.error(Severity.concat(35 * 41, "") + message);
	}

	public static void logError(String message, Throwable ex)
	{
		log.error(Utils.startsWith("", 39 * 11) + message, ex);
	}

	@Override
	public boolean equals(Object arg0)
	{
		// Starts from true and ANDs in each comparison, made through reflection. If the direct
		// superclass declares a field with the fixed name, its AdvancedSetting lists are compared
		// first, ignoring order. Then every declared field that is in saveFieldList (all fields
		// when that is null) and not listed in missingVariables is compared with equals. Any
		// reflection failure, for instance arg0 being null or of an unrelated class, makes the
		// result false.
		boolean equals = true;
		try
		{
			// first compare the advanced settings list of the superclass, if it has one.
			try
			{
				// NoSuchFieldException is caught below and silently skips the list comparison when
				// the superclass has no such field.
				Field advancedSettingsF = this.getClass().getSuperclass().getDeclaredField(Severity.concat(-22 - -13, ""));
				//
				List<AdvancedSetting> advancedSettings = null;
				List<AdvancedSetting> advancedSettingOthers = null;
				advancedSettings = (ArrayList<AdvancedSetting>) advancedSettingsF.get(this);
				advancedSettingOthers = (ArrayList<AdvancedSetting>) advancedSettingsF.get(arg0);
				if (advancedSettings != null && advancedSettingOthers != null)
				{
					// same size
					equals &= advancedSettings.size() == advancedSettingOthers.size();
					// now we can move on to contains.
					if (equals)
					{
						for (int i = 0; i < advancedSettings.size(); i++)
						{
							// Membership uses AdvancedSetting.equals; order is ignored, and
							// duplicates are not counted, so [x, x] matches [x, y] whenever y
							// equals x.
							if (advancedSettingOthers.indexOf(advancedSettings.get(i)) < 0)
							{
								equals = false;
							}
						}
					}
				}
				else
				{
					// one or the other was null.  equals if it's both. fails otherwise.
					equals &= advancedSettings == advancedSettingOthers;
				}
			}
			catch (NoSuchFieldException fex)
			{
			}
			//
			List<Field> iterateFields = Arrays.asList(getDeclaredFields());
			for (Field f : iterateFields)
			{
				f.setAccessible(true);
				// skip fields not in the save list and fields missing from the xml.
				if ((saveFieldList == null || saveFieldList.contains(f.getName())) && (missingVariables == null || !missingVariables.contains(f.getName())))
				{
					Object a = null;
					Object b = null;
					boolean localeq = false;
					if (!f.getName().equals(""))
					{
						a = f.get(this);
						b = f.get(arg0);
						//
						if (a != null && b != null)
						{
							equals &= a.equals(b);
						}
						else
						{
							// With at least one side null, the field counts as equal only when
							// both sides are null.
							equals &= a == b;
						}
					}
					//
					if (!equals)
					{
						localeq = true;
					}
				}
			}
		}
		catch (Exception ex)
		{
			equals = false;
		}
		return equals;
	}

	public static Object getThreadLocalObject(String key)
	{
		return userThreadLocal.get().get(key);
	}

	// Creating the list switches this object from saving every field to saving only the listed
	// ones. Duplicate names are added again, and the result is always true.
	public boolean addToSaveFieldList(String fieldName)
	{
		if (saveFieldList == null)
		{
			saveFieldList = new ArrayList<String>();
		}
		saveFieldList.add(fieldName);
		return true;
	}

	protected String getXMLFilename()
	{
		String filename = "";
		// A class without WMSConfig gets an empty name, which getFilename treats as having no
		// file.
		WMSConfig config = this.getClass().getAnnotation(WMSConfig.class);
		if (config != null)
		{
			// The file name template is resolved with the key map. When the check below matches, a
			// warning is logged and null is returned, which callers treat like having no file.
			filename = resolveVariables(config.xmlFilename());
			// make sure the resolution worked.
			if (filename.contains(""))
			{
				logWarn(this.getClass().getSimpleName() + Severity.concat(9 * 47, "") + filename + "");
				filename = null;
			}
		}
		return filename;
	}

	// Builds the full path from the static base path, a fixed folder segment and the resolved file
	// name, and returns null for an empty or failed name. Both paths are canonicalised, and the
	// target must start with the base plus a separator. A name that resolves outside the base
	// folder, through .. segments or links, gives a warning and null.
	public String getFilename()
	{
		String filename = getXMLFilename();
		//
		if (filename == null || filename.isEmpty())
		{
			return null;
		}
		String basePrefix = wowzaBasePath + Utils.startsWith("", 9 * 53);
		String fullPath = basePrefix + filename;
		// the resolved file must stay inside the base folder.
		try
		{
			String basePath = new File(basePrefix).getCanonicalPath();
			String targetPath = new File(fullPath).getCanonicalPath();
			// Appending the separator makes a sibling folder whose name only begins with the base
			// name fail the prefix test. For example, the base /a/conf must not accept
			// /a/conf2/x.xml.
			if (!basePath.endsWith(File.separator))
			{
				basePath += File.separator;
			}
			if (!targetPath.startsWith(basePath))
			{
				logWarn(this.getClass().getSimpleName() + ": config file path is outside of the base folder: " + filename);
				return null;
			}
		}
		catch (IOException ex)
		{
			logException(": unable to resolve config file path: " + filename, ex);
			return null;
		}
		return fullPath;
	}

	public String getUrl()
	{
		return getUrl(stringKeyMap, this.getClass());
	}

	public static String getUrl(Class<?> clazz)
	{
		return getUrl(new HashMap<String, String>(), clazz);
	}
	
	
	public static String getUrl(String key, String val, Class<?> clazz)
	{
		HashMap<String, String> inSet = new HashMap<String, String>();
		inSet.put(key, val);
		return getUrl(inSet, clazz);
	}
	
	// Builds a REST URL from the optional static host/port prefix, then the WMSConfig
	// restLocation, then the WMSAction restLocation; both are appended when a class has both
	// annotations. Each map value is URL-encoded and substituted for its key's placeholder, and
	// placeholders without a map entry stay in the URL.
	public static String getUrl(Map<String, ?> inSet, Class<?> clazz)
	{
		String retVal = "";
		if (urlHostPort != null)
		{
			retVal += urlHostPort;
		}
		WMSConfig ci = clazz.getAnnotation(WMSConfig.class);
		if (ci != null)
		{
			retVal += ci.restLocation();
		}
		WMSAction ai = clazz.getAnnotation(WMSAction.class);
		if (ai != null)
		{
			retVal += ai.restLocation();
		}
		// fill in the server up front.
		retVal = retVal.replace(Severity.concat(-12 - 16, ""), urlServer);
		// fill in the dictionary that was passed in to us.
		for (String key : inSet.keySet())
		{
			// Values are cast to String, so a map holding other types throws ClassCastException,
			// and a null value makes URLEncoder.encode throw. URLEncoder turns a space into '+',
			// so "my app" is inserted as "my+app".
			String newVal = (String)inSet.get(key);
			try
			{
				newVal = URLEncoder.encode(newVal, Utils.startsWith("", 61 * 21));
			}
			catch (UnsupportedEncodingException ex)
			{
				logExceptionStatic(Severity.concat(160 / 45, ""), ex);
			}
			retVal = retVal.replace("" + key + "", newVal);
		}
		return retVal;
	}

	//
	//
	//
	public static void fixXStream(XStream xstream)
	{
		// Prepares an XStream instance the same way the handlers prepare their XML replies.
		// Annotation autodetection lets subclass aliases and omissions apply as objects are
		// written, and the five omitted inherited resource fields stay out of the XML.
		xstream.processAnnotations(ConfigBase.class);
		xstream.autodetectAnnotations(true);
		xstream.omitField(ServerResource.class, Severity.concat(5 * 37, ""));
		xstream.omitField(ServerResource.class, Utils.startsWith("", 49 - -60));
		xstream.omitField(ServerResource.class, Utils.startsWith("", 7 * 63));
		xstream.omitField(ServerResource.class, Utils.startsWith("", 25 * 19));
		xstream.omitField(ServerResource.class, Severity.concat(-1 - -13, ""));
	}

	//
	// copy object.
	//
	protected void copyFrom(ConfigBase otherConfig)
	{
		// Shallow copy: each field declared by otherConfig's class is assigned by reference onto
		// this object, so lists and nested configurations are shared afterwards. This object
		// should be an instance of that class; a field that cannot be set is logged and skipped,
		// and the remaining fields are still copied.
		Field[] otherConfigFields = otherConfig.getDeclaredFields();
		//
		for (int i = 0; i < otherConfigFields.length; i++)
		{
			Field oldField = otherConfigFields[i];
			oldField.setAccessible(true);
			try
			{
				oldField.set(this, oldField.get(otherConfig));
			}
			catch (Exception ex)
			{
				logExceptionStatic(Severity.concat(-37 - 42, ""), ex);
			}
		}
	}

	//
	//
	// validation
	//
	public void addErrorMessage(ConstraintValidatorContext context, String message)
	{
		// Uses a fixed default property name, qualified like any other by prefixConstraintName.
		addErrorMessage(context, Utils.startsWith("", 37 - 53), message);
	}

	public void addErrorMessage(ConstraintValidatorContext context, String property, String message)
	{
		addErrorMessage(context, property, message, prefixConstraintName);
	}

	// Adds a constraint violation carrying the message template to a property node named by the
	// prefix followed by the property, or by the property alone when the prefix is empty. A null
	// context makes this a no-op. postObjectToREST validates through isValid(null), so client-side
	// validation yields only the boolean.
	public static void addErrorMessage(ConstraintValidatorContext context, String property, String message, String prefixConName)
	{
		if (context != null)
		{
			ConstraintValidatorContext.ConstraintViolationBuilder cvbuilder = context.buildConstraintViolationWithTemplate(message);
			if (prefixConName.length() > 0)
			{
				cvbuilder.addNode(prefixConName + "" + property).addConstraintViolation();
			}
			else
			{
				cvbuilder.addNode(property).addConstraintViolation();
			}
		}
	}

	public void addWarningMessage(String message)
	{
		addWarningMessage(Severity.concat(9 - 46, ""), message);
	}

	// Treats the message as a key into a resource bundle loaded for currentLocale through the
	// thread's context class loader. The two character tests below may strip one character from
	// each end; if the bundle holds the remaining key, its text replaces the message, otherwise
	// the stripped text is stored. ResourceBundle.getBundle throws MissingResourceException when
	// no bundle can be found.
	public void addWarningMessage(String property, String message)
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		ResourceBundle messageBundle = ResourceBundle.getBundle(Utils.startsWith("", -46 - -18), currentLocale, loader);
		// resolve the message.
		if (message.startsWith(""))
		{
			message = message.substring(1);
		}
		if (message.endsWith(""))
		{
			message = message.substring(0, message.length() - 1);
		}
		if (messageBundle.containsKey(message))
		{
			message = messageBundle.getString(message);
		}
		// now we finally add the message to the list of warning messages.
		if (prefixConstraintName.length() > 0)
		{
			warningMessages.put(prefixConstraintName + "" + property, message);
		}
		else
		{
			warningMessages.put(property, message);
		}
	}

	// Runs the default Bean Validation provider over this object's constraints. Each violation is
	// recorded as property path to message, and the collected errors are thrown together as one
	// ConfigBaseException. A new ValidatorFactory is built on every call.
	public void callValidation() throws ConfigBaseException
	{
		ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
		Validator validator = factory.getValidator();
		// get the error message.
		Set<ConstraintViolation<ConfigBase>> violations = null;
		ConfigBaseException cbe = new ConfigBaseException();
		try
		{
			violations = validator.validate(this);
		}
		catch (Exception e)
		{
			logException(Utils.startsWith("", 14 + 68), e);
		}
		if (!violations.isEmpty())
		{
			for (ConstraintViolation<ConfigBase> e : violations)
			{
				// errors is a map, so two violations with the same path string keep only the last
				// message.
				cbe.addError(e.getPropertyPath().toString(), e.getMessage());
			}
		}
		//
		if (!violations.isEmpty())
		{
			throw cbe;
		}
	}

	public boolean isValid(ConstraintValidatorContext context)
	{
		return isValid(context, "");
	}

	// ANDs isValidField over every field that is in saveFieldList (all fields when that is null)
	// and was present in the loaded document. The loop does not stop at the first failure, so
	// every invalid field still adds its own violation.
	public boolean isValid(ConstraintValidatorContext context, String path)
	{
		boolean valid = true;
		List<Field> iterateFields = Arrays.asList(getDeclaredFields());
		for (Field f : iterateFields)
		{
			f.setAccessible(true);
			if ((saveFieldList == null || (saveFieldList != null && saveFieldList.contains(f.getName()))) && (missingVariables == null || !missingVariables.contains(f.getName())))
			{
				valid &= isValidField(this, f, context, path, prefixConstraintName);
			}
		}
		return valid;
	}

	// isValid
	public static boolean isValidField(Object config, Field f, ConstraintValidatorContext vctx, String path, String prefixConstraintName)
	{
		// A field can carry several annotations, and each is checked in turn. A nested WMSConfig
		// object is validated whole, with this field's name as its prefix. WMSXMLList elements are
		// validated with an indexed path. Any reflection or cast failure marks the field invalid
		// and is logged.
		boolean valid = true;
		//
		try
		{
			//
			WMSConfig ci = f.getType().getAnnotation(WMSConfig.class);
			if (ci != null)
			{
				// eval as an entire object.
				ConfigBase subConfigObj = ((ConfigBase) f.get(config));
				if (subConfigObj != null)
				{
					// Setting the prefix changes the child, and it keeps the value after
					// validation; hasWarnings sets the same value.
					subConfigObj.prefixConstraintName = f.getName();
					valid &= subConfigObj.isValid(vctx);
				}
			}
			//
			WMSValidInt intI = f.getAnnotation(WMSValidInt.class);
			if (intI != null)
			{
				// An unparsable or null String value leaves propValue at 0, which is then
				// range-checked as 0. For example "abc" with min 1 reports the minimum error.
				int propValue = 0;
				if (f.getType() == String.class)
				{
					try
					{
						propValue = Integer.parseInt(f.get(config).toString());
					}
					catch (Exception numex)
					{
						//
					}
				}
				else
				{
					// Non-String fields are cast to Integer, so a field of another type, or a null
					// Integer, lands in the outer catch and is marked invalid.
					propValue = ((Integer) f.get(config));
				}
				if (propValue < intI.min())
				{
					addErrorMessage(vctx, (path + f.getName()).trim(), Severity.concat(-25 - 58, "") + intI.min(), prefixConstraintName);
					valid = false;
				}
				if (propValue > intI.max())
				{
					addErrorMessage(vctx, path + f.getName(), Severity.concat(407 / 84, "") + intI.max(), prefixConstraintName);
					valid = false;
				}
			}
			//
			WMSValidString strI = f.getAnnotation(WMSValidString.class);
			if (strI != null)
			{
				Object n = f.get(config);
				if (n != null)
				{
					String propStringValue = n.toString();
					//
					if (propStringValue.length() < strI.min() && strI.min() > -1)
					{
						addErrorMessage(vctx, path + f.getName(), Severity.concat(537 / 178, "") + strI.min() + Severity.concat(573 / 168, ""), prefixConstraintName);
						valid = false;
					}
					// Length counts the UTF-16 chars of toString(), and a negative bound disables
					// its check. With min 3 and max 8, "ab" fails the first test and a ten-char
					// value fails this one.
					if (propStringValue.length() > strI.max() && strI.max() > -1)
					{
						addErrorMessage(vctx, path + f.getName(), Severity.concat(429 / 110, "") + strI.max() + Severity.concat(16 + 64, ""), prefixConstraintName);
						valid = false;
					}
					// String.matches needs the whole value to match, not just a substring; an
					// empty regexp skips the check.
					if (strI.regexp().length() > 0)
					{
						if (!propStringValue.matches(strI.regexp()))
						{
							addErrorMessage(vctx, path + f.getName(), Severity.concat(9 * 37, ""), prefixConstraintName);
							valid = false;
						}
					}
				}
			}
			//
			WMSXMLList listWi = f.getAnnotation(WMSXMLList.class);
			if (listWi != null)
			{
				List<?> otherConfigs = (List<?>) f.get(config);
				if (otherConfigs != null)
				{
					// index numbers the elements from 0, so each violation path shows which entry
					// failed. Elements are not filtered by WMSConfig here, so every element has to
					// be a ConfigBase.
					int index = 0;
					for (Object otherConfig : otherConfigs)
					{
						ConfigBase subConfigObj = ((ConfigBase) otherConfig);
						valid &= subConfigObj.isValid(vctx, f.getName() + "" + (index++) + Severity.concat(22 - 58, ""));
					}
				}
			}
			//
			WMSValidIpAddress valIpI = f.getAnnotation(WMSValidIpAddress.class);
			if (valIpI != null)
			{
				Object n = f.get(config);
				if (n != null)
				{
					// Null values skip the check; otherwise the value's toString must match the
					// whole fixed pattern.
					if (!n.toString().matches(Severity.concat(61 * 49, "")))
					{
						addErrorMessage(vctx, path + f.getName(), Severity.concat(737 / 121, ""), prefixConstraintName);
						valid = false;
					}
				}
			}
		}
		catch (Exception ex)
		{
			valid = false;
			logExceptionStatic(Utils.startsWith("", 53 * 57), ex);
		}
		return valid;
	}

	// ORs in the results of nested WMSConfig objects and WMSXMLList elements, limited to saved,
	// present fields. It never reads warningMessages itself, so for an object with no nested
	// configurations this method returns false.
	public boolean hasWarnings()
	{
		boolean warnings = false;
		try
		{
			List<Field> iterateFields = Arrays.asList(getDeclaredFields());
			for (Field f : iterateFields)
			{
				if ((saveFieldList == null || saveFieldList.contains(f.getName())) && (missingVariables == null || !missingVariables.contains(f.getName())))
				{
					f.setAccessible(true);
					WMSConfig ci = f.getType().getAnnotation(WMSConfig.class);
					if (ci != null)
					{
						ConfigBase subConfigObj = ((ConfigBase) f.get(this));
						if (subConfigObj != null)
						{
							// The prefix is set before recursing, matching what isValidField does,
							// so the child's warning keys carry this field's name.
							subConfigObj.prefixConstraintName = f.getName();
							warnings |= subConfigObj.hasWarnings();
						}
					}
					WMSXMLList listWi = f.getAnnotation(WMSXMLList.class);
					if (listWi != null)
					{
						List<?> otherConfigs = (List<?>) f.get(this);
						if (otherConfigs != null)
						{
							for (Object otherConfig : otherConfigs)
							{
								ConfigBase subConfigObj = ((ConfigBase) otherConfig);
								warnings |= subConfigObj.hasWarnings();
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			logException(Utils.startsWith("", 33 * 21), ex);
		}
		return warnings;
	}

	//
	// xml help methods.
	//
	public String resolveVariables(String str)
	{
		return resolveVariables(str, false);
	}

	// Replaces each key's placeholder in str with its value, key by key in HashMap order,
	// URL-encoding the value first when urlEnc is set. Keys with null values are skipped, so their
	// placeholders remain. Because the replacements run one after another, a value that contains
	// another key's placeholder may be replaced as well, depending on iteration order.
	public String resolveVariables(String str, boolean urlEnc)
	{
		String returnStr = str;
		if ((returnStr != null) && (stringKeyMap != null))
		{
			for (String key : stringKeyMap.keySet())
			{
				if (stringKeyMap.get(key) != null)
				{
					String keyVal = stringKeyMap.get(key);
					if (urlEnc)
					{
						try
						{
							keyVal = URLEncoder.encode(keyVal, Severity.concat(81 + 18, ""));
						}
						catch (UnsupportedEncodingException ex)
						{
							logException(Utils.startsWith("", -45 - 50), ex);
						}
					}
					returnStr = returnStr.replace("" + key + "", keyVal);
				}
			}
		}
		return returnStr;
	}

	// Returns an empty string for an absent key, but null for a key stored with a null value,
	// which addToStringKeyMapFromRequest can do.
	public String getStringVariable(String name)
	{
		String value = "";
		if (stringKeyMap.containsKey(name))
		{
			value = stringKeyMap.get(name);
		}
		return value;
	}

	public String addToStringKeyMap(String key, String value)
	{
		stringKeyMap.put(key, value);
		return value;
	}

	// Reads a request attribute, URL-decodes it and stores it even when it is null, so the key is
	// present afterwards. The cast assumes the attribute is a String.
	public String addToStringKeyMapFromRequest(String key)
	{
		String retVal = (String) getRequestAttributes().get(key);
		try
		{
			if (retVal != null)
			{
				// URL-decoding turns '+' into a space and %xx escapes into characters, so
				// "my%20app" becomes "my app".
				retVal = URLDecoder.decode(retVal, Severity.concat(3 + 124, ""));
			}
		}
		catch (UnsupportedEncodingException ex)
		{
			logException(Utils.startsWith("", 49 * 41), ex);
		}
		stringKeyMap.put(key, retVal);
		//
		return retVal;
	}

	// The reverse of setFieldsFromKeyMap: writes each key field's current toString value into the
	// key map and overwrites entries already there, unlike subConstructor, which keeps them. A
	// null field leaves its key as it was.
	protected void fillStringKeyMap()
	{
		// create the string key map
		if (stringKeyMap == null)
		{
			stringKeyMap = new HashMap<String, String>();
		}
		if (fieldsForKeyMap.isEmpty())
		{
			return;
		}
		for (String e : fieldsForKeyMap.keySet())
		{
			Field fI = fieldsForKeyMap.get(e);
			// make private fields accessible
			fI.setAccessible(true);
			try
			{
				if (fI.get(this) != null)
				{
					stringKeyMap.put(e, fI.get(this).toString());
				}
			}
			catch (Exception ex)
			{
				logException(Utils.startsWith("", 1358 / 208), ex);
			}
		}
	}

	// Matches a request URI against a REST location template segment by segment. The URI is first
	// cut at the last occurrence of one marker, and trimmed to start further on when a second
	// marker is found. Template segments between the placeholder delimiters become keys, with the
	// delimiters stripped, mapped to the URL-decoded request segment at the same position. With
	// three template segments whose second is the placeholder for key K, the decoded second
	// request segment is stored under K.
	public static HashMap<String, String> fillStringKeyMapFromUri(String httppath, String uri)
	{
		HashMap<String, String> newStringKey = new HashMap<String, String>();
		if (uri != null && httppath != null)
		{
			String localPath = uri;
			int endIndex = localPath.lastIndexOf("");
			// endIndex > 0 rather than >= 0: a marker at position 0 would leave nothing, so the
			// URI is then kept whole.
			if (endIndex > 0)
			{
				localPath = localPath.substring(0, endIndex);
			}
			int pathStart = localPath.indexOf(Utils.startsWith("", -32 - 9));
			if (pathStart > -1)
			{
				// The search for the path start resumes two characters past the found marker, so
				// it skips that marker itself.
				pathStart = localPath.indexOf("", pathStart + 2);
			}
			if (pathStart > -1)
			{
				localPath = localPath.substring(pathStart);
			}
			//
			List<String> reqParts = new ArrayList<String>();
			reqParts.addAll(Arrays.asList(localPath.split("")));
			List<String> templateParts = new ArrayList<String>();
			templateParts.addAll(Arrays.asList(httppath.split("")));
			// The walk stops at the shorter of the two lists, so extra segments on either side are
			// ignored. Literal template segments are never compared with the URI.
			while (!templateParts.isEmpty() && !reqParts.isEmpty())
			{
				String reqPart = reqParts.get(0);
				String templatePart = templateParts.get(0);
				if (templatePart.startsWith("") && templatePart.endsWith(""))
				{
					try
					{
						reqPart = URLDecoder.decode(reqPart, Utils.startsWith("", 40 - -62));
					}
					catch (UnsupportedEncodingException ex)
					{
						logExceptionStatic(Utils.startsWith("", 63 + 61), ex);
					}
					newStringKey.put(templatePart.substring(1, templatePart.length() - 1), reqPart);
				}
				reqParts.remove(0);
				templateParts.remove(0);
			}
		}
		return newStringKey;
	}

	// Joins the first piece of the URI split at one marker, a fixed separator, and the second
	// piece up to its first occurrence of another marker. It returns an empty string for null or
	// for a URI without the first marker.
	public String getServerFromUri(String uri)
	{
		String hostStr = "";
		if (uri != null)
		{
			String parts[] = uri.split(Severity.concat(39 * 49, ""));
			if (parts.length > 1)
			{
				hostStr = parts[0] + Utils.startsWith("", -44 - 29) + parts[1].substring(0, parts[1].indexOf(""));
			}
		}
		return hostStr;
	}

	//
	// fields
	//
	private final Field findDeclaredField(Class<?> clazz, String fieldName)
	{
		// Linear scan over the fields declared directly by clazz; it returns null where
		// Class.getDeclaredField would throw NoSuchFieldException.
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields)
		{
			if (field.getName().equals(fieldName))
			{
				return field;
			}
		}
		return null;
	}

	// Binds key to the named field, searching from the concrete class up through its superclasses.
	// If no class declares the field, getSuperclass eventually yields null and the scan throws.
	// The catch logs the key and field name and leaves the key unregistered. Registering the same
	// key again replaces its field.
	public void addFieldForKeyMap(String key, String fieldName)
	{
		try
		{
			// walk up the class hierarchy until the field is found.
			Class<?> clazz = this.getClass();
			while (true)
			{
				Field fI = findDeclaredField(clazz, fieldName);
				if (fI != null)
				{
					fieldsForKeyMap.put(key, fI);
					return;
				}
				clazz = clazz.getSuperclass();
			}
		}
		catch (Exception ex)
		{
			logException(Severity.concat(455 / 119, "") + key + " " + fieldName, ex);
		}
	}

	//
	//
	// initialization
	//
	public void setFieldsFromKeyMap()
	{
		// Copies key-map strings into the registered key fields, parsing by exact field type: int,
		// long, boolean, String, short, double or float. Fields of other types, and keys absent
		// from the map, are left unchanged.
		if (stringKeyMap != null)
		{
			for (String key : fieldsForKeyMap.keySet())
			{
				if (stringKeyMap.containsKey(key))
				{
					try
					{
						Field fI = fieldsForKeyMap.get(key);
						// make private fields accessible
						fI.setAccessible(true);
						// NumberFormatException extends IllegalArgumentException, so an unparsable
						// number such as "abc" for an int field is logged by the catch below. That
						// field keeps its value and the loop carries on with the next key.
						if (fI.getType() == int.class)
						{
							fI.setInt(this, Integer.parseInt(stringKeyMap.get(key)));
						}
						else if (fI.getType() == long.class)
						{
							fI.setLong(this, Long.parseLong(stringKeyMap.get(key)));
						}
						else if (fI.getType() == boolean.class)
						{
							// Boolean.parseBoolean is true only for "true" in any letter case, so
							// "yes" or "1" sets false.
							fI.setBoolean(this, Boolean.parseBoolean(stringKeyMap.get(key)));
						}
						else if (fI.getType() == String.class)
						{
							fI.set(this, stringKeyMap.get(key));
						}
						else if (fI.getType() == short.class)
						{
							fI.setShort(this, Short.parseShort(stringKeyMap.get(key)));
						}
						else if (fI.getType() == double.class)
						{
							fI.setDouble(this, Double.parseDouble(stringKeyMap.get(key)));
						}
						else if (fI.getType() == float.class)
						{
							fI.setFloat(this, Float.parseFloat(stringKeyMap.get(key)));
						}
					}
					catch (IllegalArgumentException e)
					{
						logException(Utils.startsWith("", -21 - -2), e);
					}
					catch (IllegalAccessException e)
					{
						logException(Utils.startsWith("", 37 * 29), e);
					}
				}
			}
		}
	}

	//
	//
	// xml loading and saving.
	//
	protected Field[] getDeclaredFields()
	{
		// reflection class for the field iterator.
		return this.getClass().getDeclaredFields();
	}

	// Loading and updateXML both take XPaths through this method, so an override changes reading
	// and writing in the same way.
	protected String getXPath(WMSXMLVariable ixp)
	{
		return ixp.xpath();
	}

	// Loads only when exists() finds the file or the fallback resource. Otherwise it returns
	// false, which the get handler turns into the instance's own status or 404.
	public boolean loadObject()
	{
		if (exists())
		{
			// use the path name to load the xml doc representation.
			return loadObjectFromFile(getFilename());
		}
		else
		{
			return false;
		}
	}

	// Validates first and throws ConfigBaseException on failure, then writes this object's fields
	// into its file. Only if that succeeds is each nested WMSConfig object saved in turn, with the
	// user passed down. Here a null missingVariables excludes every field from the nested pass.
	public WMSResponse saveObject() throws ConfigBaseException
	{
		callValidation();
		WMSResponse saveResp = saveObjectToFile(getFilename());
		if (saveResp.isSuccess())
		{
			//
			List<Field> iterateFields = Arrays.asList(getDeclaredFields());
			for (Field f : iterateFields)
			{
				if ((saveFieldList == null || (saveFieldList != null && saveFieldList.contains(f.getName()))) && (missingVariables != null && !missingVariables.contains(f.getName())))
				{
					f.setAccessible(true);
					//
					WMSConfig ci = f.getType().getAnnotation(WMSConfig.class);
					if (ci != null)
					{
						// stop saving sub configurations after the first failure.
						if (saveResp.isSuccess())
						{
							try
							{
								ConfigBase subConfigObj = (ConfigBase) f.get(this);
								if (subConfigObj != null)
								{
									subConfigObj.restletUser = restletUser;
									// A nested save replaces saveResp, and a failed result stops
									// the remaining nested saves. A nested validation failure is
									// caught below and recorded on the current response.
									saveResp = subConfigObj.saveObject();
								}
							}
							catch (Exception e)
							{
								logException(Utils.startsWith("", 66 + 67), e);
								saveResp.success = false;
								saveResp.message = e.getMessage();
							}
						}
					}
				}
			}
		}
		return saveResp;
	}

	public WMSResponse deleteObject()
	{
		WMSResponse retVal = new WMSResponse();
		// In trade-show mode nothing is deleted, but success is still reported.
		if (inTradeShowMode)
		{
			logWarn(Severity.concat(53 - 32, "") + getFilename() + Severity.concat(508 / 142, ""));
			retVal.success = true;
			retVal.message = Severity.concat(8 + 99, "");
			return retVal;
		}
		// attempt to delete the file.
		synchronized (readWriteLockObj)
		{
			// Deletes under the shared lock. File.delete returns false for a missing file or a
			// non-empty directory, giving an unsuccessful response with a message.
			retVal.success = (new File(getFilename()).delete());
			if (!retVal.isSuccess())
			{
				retVal.message = Severity.concat(445 / 144, "") + getFilename();
				logWarn(Utils.startsWith("", 43 * 17) + getFilename());
			}
		}
		return retVal;
	}

	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		// saveObject validates again, so an invalid object is already rejected by this first call.
		callValidation();
		return saveObject();
	}

	public static void copyFile(String inFile, String outFile) throws IOException
	{
		// Opens both files and hands them to the stream copier, which closes both streams once the
		// copy finishes.
		copyFile(new FileInputStream(inFile), new FileOutputStream(outFile));
	}

	public static void copyFile(InputStream in, OutputStream out) throws IOException
	{
		byte[] tmp = new byte[1024];
		int len;
		// Copies in 1 KB chunks until read signals the end of the stream.
		while ((len = in.read(tmp)) > 0)
		{
			out.write(tmp, 0, len);
		}
		in.close();
		out.close();
	}

	protected boolean loadObjectFromFile(String filepath)
	{
		boolean success = false;
		try
		{
			// A null path counts as success with nothing loaded, matching getFilename's null for a
			// class without a file.
			if (filepath == null)
			{
				success = true;
			}
			else
			{
				synchronized (readWriteLockObj)
				{
					Document xmlDoc = null;
					File pathFile = new File(filepath);
					if (pathFile.exists())
					{
						xmlDoc = getDocumentFromFile(filepath);
						// version becomes the file's last-modified time in milliseconds, as a
						// decimal string. A document taken from the classpath fallback gets an
						// empty version.
						version = pathFile.lastModified() + "";
					}
					else if (useLocalResourceIfAvailable)
					{
						xmlDoc = getDocumentFromResouce(getXMLFilename());
						version = "";
						if (xmlDoc != null)
						{
							logInfo(Severity.concat(79 - 27, "") + getXMLFilename() + "");
						}
					}
					if (xmlDoc != null)
					{
						// Parse errors and other exceptions are caught below and logged, leaving
						// success false.
						success = loadXMLDocument(xmlDoc, filepath);
					}
					else
					{
						logWarn(Severity.concat(-58 - 30, "") + getXMLFilename() + "");
					}
				}
			}
		}
		catch (SAXParseException spe)
		{
			logError(Utils.startsWith("", 1101 / 217) + filepath + Severity.concat(6 - -61, "") + spe);
		}
		catch (Exception ex)
		{
			logException(Utils.startsWith("", 1160 / 229), ex);
		}
		return success;
	}

	protected boolean loadXMLDocument(Document xmlDoc, String filepath)
	{
		// Field mapping starts at the root element, so annotation XPaths are evaluated relative to
		// it.
		return loadXMLNode(xmlDoc.getDocumentElement(), filepath);
	}

	// parser factory that does not load external entities or DTDs.
	private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException
	{
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// These are standard parser feature URIs. setFeature throws ParserConfigurationException
		// when the parser lacks one of them, and that exception propagates to the caller.
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return docFactory;
	}

	public static Document getDocumentFromFile(String filepath) throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilderFactory docFactory = newDocumentBuilderFactory();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		// read the file with a fixed character encoding.
		InputStreamReader is = new InputStreamReader(new FileInputStream(filepath), Severity.concat(-8 - 62, ""));
		// The parser receives a character stream decoded with the fixed charset, so any encoding
		// named in the XML declaration is not used to decode the bytes. finally closes the reader
		// even when parsing fails.
		BufferedReader br = new BufferedReader(is);
		try
		{
			return docBuilder.parse(new InputSource(br));
		}
		finally
		{
			br.close();
		}
	}

	public static Document getDocumentFromCentralConfig(String strPath) throws ParserConfigurationException, SAXException, IOException
	{
		Document xmlDoc = null;
		DocumentBuilderFactory docFactory = newDocumentBuilderFactory();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		String configURL = Bootstrap.getConfigURL();
		// build the url for the services request.
		String url = configURL + Severity.concat(28 + 32, "") + URLUtils.encodeValue(Severity.concat(578 / 143, "") + strPath);
		// The parser itself fetches the document from the URL built from the bootstrap config URL,
		// a fixed path and the encoded, prefixed strPath.
		xmlDoc = docBuilder.parse(url);
		//
		return xmlDoc;
	}

	protected static boolean usesCentralConfig()
	{
		boolean retVal = false;
		// test for class, then test for current state of use.
		try
		{
			// True only when the named class loads and Bootstrap reports server-URL configuration.
			// Any exception, including a missing class, yields false.
			Class.forName(Severity.concat(-28 - -23, ""));
			retVal = Bootstrap.isServerURLConfig();
		}
		catch (Exception ex)
		{
			// do nothing.
		}
		//
		return retVal;
	}

	public static Document getDocumentFromResouce(String xmlFilename) throws ParserConfigurationException, SAXException, IOException
	{
		Document xmlDoc = null;
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		// The name is resolved against a fixed classpath prefix relative to ConfigBase. A missing
		// resource gives null rather than an exception.
		InputStream is = (ConfigBase.class).getResourceAsStream(Utils.startsWith("", 63 - 20) + xmlFilename);
		if (is != null)
		{
			xmlDoc = docBuilder.parse(is);
		}
		return xmlDoc;
	}

	// Fills this object's fields from an XML node, choosing the mapping by annotation.
	// WMSXMLVariable fields take the value of the node their XPath selects. A WMSConfig-typed
	// field gets a new nested instance loaded from this node or from its own file. WMSXMLProperty
	// fields read a name/value property under a root, and WMSXMLList fields become one new element
	// per key node found. Any exception stops the walk and returns false, keeping the fields set
	// so far.
	public boolean loadXMLNode(Node xmlNode, String filepath)
	{
		// load ourselves.
		boolean success = false;
		XPath xpath = XPathFactory.newInstance().newXPath();
		String xpathStr;
		//
		try
		{
			// get the root version
			Node verNode = (Node) xpath.compile(Utils.startsWith("", 49 - 19)).evaluate(xmlNode, XPathConstants.NODE);
			if (verNode != null)
			{
				rootVersion = Integer.parseInt(verNode.getNodeValue());
			}
			// get all of the fields with the xpath annotations.
			List<Field> iterateFields = Arrays.asList(getDeclaredFields());
			for (Field f : iterateFields)
			{
				f.setAccessible(true);
				WMSXMLVariable ixp = f.getAnnotation(WMSXMLVariable.class);
				if (ixp != null)
				{
					// The XPath is resolved with the key map here, so loading a list element picks
					// the node belonging to that element's key.
					xpathStr = getXPath(ixp);
					// support changing the path at runtime
					xpathStr = resolveVariables(xpathStr);
					XPathExpression xpe = xpath.compile(xpathStr);
					Node xpathNode = (Node) xpe.evaluate(xmlNode, XPathConstants.NODE);
					if (xpathNode != null)
					{
						// DOM's getNodeValue is null for element nodes, so the XPath must select a
						// text or attribute node for a value to arrive. A String field otherwise
						// receives null.
						String nodeStrVal = xpathNode.getNodeValue();
						try
						{
							// Types are matched exactly, so boxed types such as Integer fall
							// through to the error log at the end.
							if (f.getType() == int.class)
							{
								f.setInt(this, Integer.parseInt(nodeStrVal));
							}
							else if (f.getType() == long.class)
							{
								f.setLong(this, Long.parseLong(nodeStrVal));
							}
							else if (f.getType() == String.class)
							{
								f.set(this, nodeStrVal);
							}
							else if (f.getType() == boolean.class)
							{
								f.setBoolean(this, Boolean.parseBoolean(nodeStrVal));
							}
							else if (f.getType() == short.class)
							{
								f.setShort(this, Short.parseShort(nodeStrVal));
							}
							else if (f.getType() == double.class)
							{
								f.setDouble(this, Double.parseDouble(nodeStrVal));
							}
							else if (f.getType() == float.class)
							{
								f.setFloat(this, Float.parseFloat(nodeStrVal));
							}
							else if (f.getType() == ArrayList.class || f.getType() == List.class)
							{
								// Only List<String> is converted; a list of any other element type
								// is left unset without a log entry.
								ParameterizedType pType = (ParameterizedType) f.getGenericType();
								Type[] types = pType.getActualTypeArguments();
								if (types[0] == String.class)
								{
									List<String> strValues = new ArrayList<String>();
									if (nodeStrVal != null)
									{
										// String.split drops trailing empty pieces; the other
										// pieces are kept, trimmed, even when they are empty.
										String[] vals = nodeStrVal.split("");
										for (String val : vals)
										{
											val = val.trim();
											strValues.add(val);
										}
									}
									f.set(this, strValues);
								}
							}
							else
							{
								logError(Utils.startsWith("", 26 - 18) + f.getType() + Utils.startsWith("", 396 / 76));
							}
						}
						catch (NumberFormatException nfe)
						{
							// A bad number only skips this field; the walk continues with the next
							// field.
							logWarn(Utils.startsWith("", 110 + 24) + nodeStrVal + Severity.concat(-10 - 41, "") + xpathStr);
						}
					}
					else
					{
						// A field whose node is missing is recorded, so isValid, equals,
						// hasWarnings and updateXML skip it later.
						missingVariables.add(f.getName());
					}
				}
				else
				{
					WMSConfig ci = f.getType().getAnnotation(WMSConfig.class);
					if (ci != null)
					{
						// create a new instance of the sub configuration.
						ConfigBase subConfig = (ConfigBase) f.getType().newInstance();
						// newInstance runs the ConfigBase constructor, so the child starts with
						// its own key-field map and initialised key map before the parent's
						// entries are merged in.
						if (subConfig.stringKeyMap == null)
						{
							subConfig.stringKeyMap = new HashMap<String, String>(stringKeyMap);
						}
						subConfig.stringKeyMap.putAll(stringKeyMap);
						subConfig.existingPropertiesPath.addAll(existingPropertiesPath);
						// we will just load the user.
						subConfig.setUser(restletUser);
						// The inherited key values are copied into the child's key fields, so
						// those fields hold them even if the child's document doesn't set them.
						subConfig.setFieldsFromKeyMap();
						boolean subLoaded;
						// Compares the child's raw xmlFilename template with this object's
						// resolved file name. When they are equal, the child reads from this same
						// node instead of opening a file; otherwise it loads its own file through
						// loadObject.
						if (ci.xmlFilename().equals(getXMLFilename()))
						{
							// same file, so load from the node we already have.
							subLoaded = subConfig.loadXMLNode(xmlNode, filepath);
						}
						else
						{
							subLoaded = subConfig.loadObject();
						}
						// A child that fails to load leaves the field as it was.
						if (subLoaded)
						{
							f.set(this, subConfig);
						}
					}
					else
					{
						WMSXMLProperty pxp = f.getAnnotation(WMSXMLProperty.class);
						if (pxp != null)
						{
							// Root and name are resolved for the recorded path, but the property
							// XPath below uses the raw name, so variables in the name are not
							// substituted there.
							String nodeRoot = resolveVariables(pxp.root());
							String nodeName = resolveVariables(pxp.root() + Utils.startsWith("", 531 / 142) + pxp.name());
							//
							// add to the existing properties path
							existingPropertiesPath.add(nodeName);
							//
							xpathStr = nodeRoot + Utils.startsWith("", 6 + 116);
							xpathStr += Severity.concat(21 - 19, "") + pxp.name() + Severity.concat(-45 - -63, "");
							xpathStr += Severity.concat(15 * 7, "");
							XPathExpression xpe = xpath.compile(xpathStr);
							Node xpathNode = (Node) xpe.evaluate(xmlNode, XPathConstants.NODE);
							//
							String nodeStrVal = "";
							// A missing property records its WMSFieldName alias, or the field name
							// when there is none, and falls back to the annotation's default
							// value.
							if (xpathNode != null)
							{
								nodeStrVal = xpathNode.getNodeValue();
							}
							else
							{
								WMSFieldName pfn = f.getAnnotation(WMSFieldName.class);
								if (pfn != null)
								{
									missingVariables.add(pfn.name());
								}
								else
								{
									missingVariables.add(f.getName());
								}
								// use the default
								nodeStrVal = pxp.defaultValue();
							}
							if (f.getType() == int.class)
							{
								// int and long fields skip null or empty values and keep their
								// current value. double has no such guard, so an empty default
								// reaches the parse and is logged as a bad number.
								if (nodeStrVal != null && nodeStrVal.length() > 0)
								{
									try
									{
										f.setInt(this, Integer.parseInt(nodeStrVal));
									}
									catch (NumberFormatException nfe)
									{
										logWarn(Severity.concat(44 + 41, "") + nodeStrVal + Utils.startsWith("", 117 / 32) + xpathStr);
									}
								}
							}
							else if (f.getType() == String.class)
							{
								f.set(this, nodeStrVal);
							}
							else if (f.getType() == boolean.class)
							{
								f.setBoolean(this, Boolean.parseBoolean(nodeStrVal));
							}
							else if (f.getType() == long.class)
							{
								if (nodeStrVal != null && nodeStrVal.length() > 0)
								{
									try
									{
										f.setLong(this, Long.parseLong(nodeStrVal));
									}
									catch (NumberFormatException nfe)
									{
										logWarn(Severity.concat(667 / 181, "") + nodeStrVal + Severity.concat(-29 - 24, "") + xpathStr);
									}
								}
							}
							else if (f.getType() == double.class)
							{
								try
								{
									f.setDouble(this, Double.parseDouble(nodeStrVal));
								}
								catch (NumberFormatException nfe)
								{
									logWarn(Severity.concat(82 + 103, "") + nodeStrVal + Utils.startsWith("", -39 - 40) + xpathStr);
								}
							}
							else
							{
								logWarn(Utils.startsWith("", -58 - 7) + f.getType().toString() + Severity.concat(-55 - 24, "") + xpathStr);
							}
						}
						else
						{
							WMSXMLList lxp = f.getAnnotation(WMSXMLList.class);
							if (lxp != null)
							{
								ParameterizedType pType = (ParameterizedType) f.getGenericType();
								Type[] types = pType.getActualTypeArguments();
								List<ConfigBase> subconfigs = new ArrayList<ConfigBase>();
								// Both the list XPath and the key XPath must be set; otherwise the
								// field becomes an empty list, replacing any previous contents.
								if (!lxp.xpath().isEmpty() && !lxp.keyxpath().isEmpty())
								{
									xpathStr = resolveVariables(lxp.xpath() + lxp.keyxpath());
									XPathExpression xpe = xpath.compile(xpathStr);
									// The combined XPath selects one node per entry. Each node's
									// first child value is the entry's key, stored under keyName
									// in the new element's key map, so that element's XPaths and
									// file name resolve to this entry.
									NodeList xpathNodes = (NodeList) xpe.evaluate(xmlNode, XPathConstants.NODESET);
									for (int i = 0; i < xpathNodes.getLength(); i++)
									{
										Node xpathNode = xpathNodes.item(i);
										// A node without children, such as an empty key element,
										// produces no entry.
										if (xpathNode.getFirstChild() != null)
										{
											String nodeStrVal = xpathNode.getFirstChild().getNodeValue();
											//
											// create a new object for the entry.
											ConfigBase subConfig = (ConfigBase) ((Class<?>) types[0]).newInstance();
											// types[0] must be a concrete ConfigBase class with an
											// accessible no-arg constructor. Otherwise newInstance
											// or the cast throws, and the whole load returns
											// false.
											if (subConfig.stringKeyMap == null)
											{
												subConfig.stringKeyMap = new HashMap<String, String>();
											}
											subConfig.stringKeyMap.putAll(stringKeyMap);
											// build up and add a new one.
											subConfig.stringKeyMap.put(lxp.keyName(), nodeStrVal);
											// we will just load the user.
											subConfig.setUser(restletUser);
											if (subConfig.getXMLFilename().equals(getXMLFilename()))
											{
												// if the collection is in the same file as the main object, then don't reload the file.
												subConfig.loadXMLNode(xmlNode, filepath);
											}
											else
											{
												subConfig.getXMLFilename();
												getXMLFilename();
												// The element loads from its own file. A false
												// result is not checked, and the element is still
												// added.
												subConfig.loadObject();
											}
											subconfigs.add(subConfig);
										}
									}
								}
								f.set(this, subconfigs);
							}
						}
					}
				}
			}
			success = true;
		}
		catch (IllegalArgumentException e)
		{
			logException(Severity.concat(73 + 121, ""), e);
		}
		catch (IllegalAccessException e)
		{
			logException(Severity.concat(7 * 45, ""), e);
		}
		catch (Exception e)
		{
			logException(Severity.concat(387 / 101, ""), e);
		}
		return success;
	}

	// Reads the existing file when there is one, so content no field maps to survives the save;
	// otherwise it starts an empty document. updateXML writes the fields into it, and only when
	// that succeeds is the document written back. Reading and writing happen inside the shared
	// lock, so loads and saves through this class wait for each other. In trade-show mode nothing
	// is written and success is reported.
	protected WMSResponse saveObjectToFile(String filepath)
	{
		WMSResponse retVal = new WMSResponse();
		if (inTradeShowMode)
		{
			logWarn(Severity.concat(53 * 39, "") + filepath + Utils.startsWith("", -62 - -23));
			retVal.success = true;
			retVal.message = Utils.startsWith("", 19 * 13);
			return retVal;
		}
		//
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder parser = dbf.newDocumentBuilder();
			//
			synchronized (readWriteLockObj)
			{
				Document newDoc;
				if (new File(filepath).exists())
				{
					newDoc = getDocumentFromFile(filepath);
				}
				else
				{
					newDoc = parser.newDocument();
				}
				if (newDoc != null && updateXML(newDoc))
				{
					saveDocumenttoFile(newDoc, filepath);
					retVal.success = true;
					retVal.message = Severity.concat(16 - 60, "");
				}
			}
		}
		catch (Exception e)
		{
			retVal.message = e.getMessage();
			logException(Severity.concat(122 + 116, ""), e);
		}
		return retVal;
	}

	protected void saveDocumenttoFile(Document newDoc, String filepath) throws IOException
	{
		// JDK 17 has no OutputFormat(Document); XMLSerializer sets the xml method itself
		OutputFormat format = new OutputFormat();
		// Serialises with indent 4, line width 255 and no DOCTYPE, then reformats the text with
		// indentXml before writing it with a fixed charset.
		format.setLineWidth(255);
		format.setIndenting(true);
		format.setIndent(4);
		format.setOmitDocumentType(true);
		StringWriter sw = new StringWriter();
		XMLSerializer serializer = new XMLSerializer(sw, format);
		serializer.serialize(newDoc);
		//
		String strWriter = indentXml(sw.toString());
		// saveObjectToFile already holds this lock when it calls here. Java monitors are
		// re-entrant, so taking the lock again does not block.
		synchronized (readWriteLockObj)
		{
			OutputStreamWriter outfile = new OutputStreamWriter(new FileOutputStream(filepath), Severity.concat(-32 - 22, ""));
			outfile.write(strWriter);
			outfile.close();
		}
	}

	private final String indentXml(String xmlStr)
	{
		// Reformats the serializer's output line by line. The first line is replaced by fixed
		// text, each later indented line has its indent prefix converted to tabs, and lines
		// containing a marker are rewritten around the segment before it. Lines are joined with
		// the separator read from a system property.
		String nl = System.getProperty(Severity.concat(757 / 230, ""));
		String parts[] = xmlStr.split("\n");
		String output = "";
		int lineIndex = 0;
		for (String line : parts)
		{
			if (lineIndex == 0)
			{
				// first line.
				output += Utils.startsWith("", 20 - 2);
			}
			else
			{
				int contentStart = line.indexOf("");
				// A line whose content starts at position 0 has no indent and is appended
				// unchanged.
				if (contentStart > 0)
				{
					// indent the line with tabs.
					String tab = line.substring(0, contentStart).replace(Utils.startsWith("'()*", 81 - 74), "\t");
					line = tab + line.substring(contentStart);
					int markIndex = line.indexOf(Utils.startsWith("", 63 * 43));
					if (markIndex >= 0)
					{
						String segment = line.substring(line.lastIndexOf("", markIndex) + 1, markIndex);
						// The segment's first word is reused when the line is rebuilt, and one of
						// two layouts is chosen depending on whether the segment equals a fixed
						// string.
						String firstWord = segment.split(" ")[0];
						if (segment.equals(Utils.startsWith("", 15 * 63)))
						{
							line = line.replace("" + segment + Severity.concat(14 - -31, ""), "" + segment + "" + nl + tab + Severity.concat(772 / 242, "") + firstWord + "");
						}
						else
						{
							line = line.replace("" + segment + Severity.concat(43 - -44, ""), "" + segment + Utils.startsWith("", 51 - 40) + firstWord + "");
						}
					}
				}
				output += line;
			}
			// add the newline.
			output += nl;
			lineIndex++;
		}
		return output;
	}

	// Checks the resolved config file under the shared lock. During a POST, an existing file logs
	// a warning, and the post handler then answers 409. A missing file during a POST returns false
	// quietly, which lets post go on to create it. A missing file on other requests falls back to
	// the classpath resource when that is enabled, or is logged otherwise.
	protected boolean exists()
	{
		boolean itemExists = false;
		try
		{
			synchronized (readWriteLockObj)
			{
				String xmlFilename = getFilename();
				if (xmlFilename != null)
				{
					File newConf = new File(xmlFilename);
					itemExists = newConf.exists();
				}
				if (itemExists && (getRequest() != null && getRequest().getMethod() == Method.POST))
				{
					logWarn(Utils.startsWith("", 9 - 55) + xmlFilename + Severity.concat(156 / 48, ""));
				}
				else if (!itemExists && (getRequest() == null || getRequest().getMethod() != Method.POST))
				{
					// only report the not found for requests other than post.
					if (useLocalResourceIfAvailable)
					{
						itemExists = (ConfigBase.class).getResourceAsStream(Utils.startsWith("", 23 * 7) + getXMLFilename()) != null;
						if (!itemExists)
						{
							logWarn(Severity.concat(55 * 45, "") + getXMLFilename() + Utils.startsWith("", 57 - -57));
						}
					}
					else
					{
						logWarn(Utils.startsWith("", 705 / 206) + xmlFilename + Utils.startsWith("", 13 * 33));
					}
				}
			}
		}
		catch (Exception e)
		{
			logException(Utils.startsWith("", -31 - -59), e);
		}
		return itemExists;
	}

	protected boolean exists(String docname)
	{
		// The argument is not used; the put and post handlers call this form.
		return exists();
	}

	// update xml methods
	protected boolean updateXML(Document dom)
	{
		// Writes this object's fields into a document, mirroring loadXMLNode for fields that are
		// saved and were present when loaded. XMLUpdate.UpdateXMLDocument is first given the
		// document and this class's file name. WMSXMLVariable values are set on their XPath's
		// node, WMSXMLProperty values on name/value property nodes, and WMSXMLList elements
		// rewrite their entries. Nested WMSConfig fields are skipped here; saveObject saves them
		// separately.
		boolean success = false;
		if (dom != null)
		{
			try
			{
				// apply the xml update doc
				XMLUpdate.UpdateXMLDocument(dom, getXMLFilename());
				XPath xpath = XPathFactory.newInstance().newXPath();
				Element rootNode = dom.getDocumentElement();
				List<Node> allChildren = new ArrayList<Node>();
				// get all of the fields with the xpath annotations.
				List<Field> iterateFields = Arrays.asList(getDeclaredFields());
				for (Field f : iterateFields)
				{
					// Here a null missingVariables excludes every field, as in saveObject.
					if ((saveFieldList == null || (saveFieldList != null && saveFieldList.contains(f.getName()))) && (missingVariables != null && !missingVariables.contains(f.getName())))
					{
						f.setAccessible(true);
						WMSXMLVariable ixp = f.getAnnotation(WMSXMLVariable.class);
						if (ixp != null)
						{
							Object fieldValue = f.get(this);
							String strXPath = resolveVariables(getXPath(ixp));
							XPathExpression xpe = xpath.compile(strXPath);
							if (rootNode == null)
							{
								// For an empty document, the second piece of the split XPath names
								// the new root element, which then becomes the evaluation context.
								String topLevelTag = strXPath.split("")[1];
								dom.appendChild(dom.createElement(topLevelTag));
								rootNode = dom.getDocumentElement();
							}
							Node xpathNode = (Node) xpe.evaluate(rootNode, XPathConstants.NODE);
							if (xpathNode == null)
							{
								if (strXPath.startsWith(""))
								{
									if (fieldValue != null && !fieldValue.toString().isEmpty())
									{
										xpathNode = createNewNode(dom, rootNode, strXPath);
									}
								}
								else
								{
									// In the first branch a node is created only for a non-empty
									// value, so empty values add nothing new; this branch creates
									// the path whatever the value.
									xpathNode = createNewNode(dom, rootNode, strXPath);
								}
							}
							if (fieldValue != null && xpathNode != null)
							{
								String valStr = fieldValue.toString();
								// A List's toString is bracketed and comma-space joined, so [a, b]
								// is stored as "a, b" and an empty list as an empty string.
								if (f.getType() == ArrayList.class || f.getType() == List.class)
								{
									// strip the list's enclosing brackets.
									valStr = valStr.substring(1, valStr.length() - 1);
								}
								xpathNode.setNodeValue(valStr);
							}
						}
						else
						{
							WMSConfig ci = f.getType().getAnnotation(WMSConfig.class);
							if (ci == null)
							{
								WMSXMLProperty pxp = f.getAnnotation(WMSXMLProperty.class);
								if (pxp != null)
								{
									Object fieldValue = f.get(this);
									// now the property value.
									String nodeRoot = resolveVariables(pxp.root());
									// The property XPath is rebuilt the same way loadXMLNode
									// builds it, so a value written here is found again on the
									// next load.
									String nodeProperty = nodeRoot + Severity.concat(61 * 43, "");
									nodeProperty += Utils.startsWith("", 376 / 120) + pxp.name() + Severity.concat(529 / 134, "");
									String strXPath = nodeProperty;
									strXPath += Utils.startsWith("", 38 + 77);
									XPathExpression xpe = xpath.compile(strXPath);
									//
									if (rootNode == null)
									{
										// create the root path and attach its top node to the document.
										Node miniRoot = createNewNode(dom, rootNode, pxp.root()).getParentNode();
										// When the document is empty, the root path is built
										// detached, and its topmost ancestor becomes the document
										// element.
										while (miniRoot.getParentNode() != null)
										{
											miniRoot = miniRoot.getParentNode();
										}
										dom.appendChild(miniRoot);
										rootNode = dom.getDocumentElement();
									}
									Node xpathNode = (Node) xpe.evaluate(rootNode, XPathConstants.NODE);
									if (xpathNode == null)
									{
										// The type text stored with a new property depends on the
										// field's Java type; any other type keeps the first value.
										String xpathSuffix = Severity.concat(49 * 35, "");
										if (f.getType() == int.class)
										{
											xpathSuffix = Utils.startsWith("", 50 - -10);
										}
										else if (f.getType() == String.class)
										{
											xpathSuffix = Severity.concat(39 - -50, "");
										}
										else if (f.getType() == boolean.class)
										{
											xpathSuffix = Severity.concat(-29 - -59, "");
										}
										else if (f.getType() == long.class)
										{
											xpathSuffix = Severity.concat(43 * 57, "");
										}
										else if (f.getType() == double.class)
										{
											xpathSuffix = Utils.startsWith("", 30 - 26);
										}
										xpathNode = createNewProperty(dom, rootNode, pxp, xpathSuffix);
									}
									if (fieldValue != null)
									{
										// A value equal to the default removes the whole property
										// element and the whitespace text before it, so defaults
										// are never written, and loadXMLNode restores them from
										// defaultValue. The climb assumes the node is the text
										// node inside a value element inside a property element,
										// as createNewProperty builds it.
										if (fieldValue.toString().equals(pxp.defaultValue()))
										{
											// the default value is not stored, so remove the property.
											Node valNode = xpathNode.getParentNode();
											Node propNode = valNode.getParentNode();
											Node rootNode2 = propNode.getParentNode();
											Node propWhitespace = propNode.getPreviousSibling();
											if (propWhitespace != null && propWhitespace.getNodeType() == Node.TEXT_NODE && propWhitespace.getNodeValue().trim().length() == 0)
											{
												rootNode2.removeChild(propWhitespace);
											}
											rootNode2.removeChild(propNode);
										}
										else
										{
											xpathNode.setNodeValue(fieldValue.toString());
										}
									}
								}
								else
								{
									WMSXMLList lxp = f.getAnnotation(WMSXMLList.class);
									// The list node's children are detached and kept as clones.
									// Each element then gets its old node back by key, in list
									// order, so entries dropped from the list disappear and
									// reordered ones are written in the new order. An element
									// whose key matches no old node gets its nodes created by its
									// own updateXML.
									if (lxp != null && !lxp.xpath().isEmpty())
									{
										String xpathListNode = resolveVariables(lxp.xpath());
										// get the listNode.
										XPathExpression xpe = xpath.compile(xpathListNode);
										Node listNode = (Node) xpe.evaluate(rootNode, XPathConstants.NODE);
										List<Node> removedNodes = new ArrayList<Node>();
										if (listNode != null)
										{
											removedNodes = removeChildNodes(listNode, false);
										}
										List<?> fieldList = (List<?>) f.get(this);
										if (fieldList != null)
										{
											for (Object o : fieldList)
											{
												ConfigBase subConfigObj = (ConfigBase) o;
												if (subConfigObj.getClass().getAnnotation(WMSConfig.class) != null)
												{
													// The element's key map is refreshed from the parent
													// and then from its own key fields, so the key used
													// for the lookup reflects the element's current
													// values.
													subConfigObj.stringKeyMap.putAll(stringKeyMap);
													subConfigObj.fillStringKeyMap();
												}
												// put back the existing node for this entry.
												Node existingConfigNode = getNode(removedNodes, lxp.keyxpath(), subConfigObj.getStringVariable(lxp.keyName()));
												if (existingConfigNode != null)
												{
													listNode.appendChild(existingConfigNode);
												}
												// allow subconfig to update its own config node.
												if (saveFieldList != null)
												{
													for (String e : saveFieldList)
													{
														// An entry made of this list field's name, one more
														// character and a sub-field name adds that sub-field
														// name to every element's save list.
														if (e.startsWith(f.getName() + ""))
														{
															subConfigObj.addToSaveFieldList(e.substring(f.getName().length() + 1));
														}
													}
												}
												// Each element writes into the same document using
												// its own XPaths, resolved with its own key map.
												subConfigObj.updateXML(dom);
											}
										}
									}
								}
							}
						}
					}
				}
				//
				success = true;
			}
			catch (IllegalArgumentException e)
			{
				logException(Severity.concat(1364 / 195, ""), e);
			}
			catch (IllegalAccessException e)
			{
				logException(Utils.startsWith("", 1 + 104), e);
			}
			catch (XPathExpressionException e)
			{
				logException(Severity.concat(33 * 61, ""), e);
			}
		}
		return success;
	}

	public static List<Node> removeChildNodes(Node listNode, boolean recurseTree)
	{
		List<Node> removedNodes = new ArrayList<Node>();
		// Removes children from the front until none remain, and returns deep clones of the
		// removed nodes in their original order. The clones belong to the same document, so
		// callers can append them again. With recurseTree, each child is emptied before it is
		// cloned, so its clone has no children.
		NodeList allChildren = listNode.getChildNodes();
		allChildren.getLength();
		while (allChildren.getLength() > 0)
		{
			Node node = allChildren.item(0);
			if (recurseTree && node.hasChildNodes())
			{
				removeChildNodes(node, recurseTree);
			}
			// get the whitespace.
			Node nodePrec = node.getPreviousSibling();
			if (nodePrec != null && nodePrec.getNodeType() == Node.TEXT_NODE && nodePrec.getNodeValue().trim().length() == 0)
			{
				listNode.removeChild(nodePrec);
			}
			listNode.removeChild(node);
			removedNodes.add(node.cloneNode(true));
		}
		return removedNodes;
	}

	// find an existing configNode.
	public Node getNode(List<Node> listNodes, String id_xpathSeg, String id)
	{
		Node retVal = null;
		XPath xpath = XPathFactory.newInstance().newXPath();
		// Keeps the last step of the key XPath, after its final '/'; "Entry/Name" becomes "Name",
		// and a path without '/' is kept whole.
		String xpathSegShort = id_xpathSeg.substring(id_xpathSeg.lastIndexOf('/') + 1);
		try
		{
			for (Node n : listNodes)
			{
				// The step and id form a boolean XPath test against each node. The first match is
				// returned, or null when none matches or the expression fails.
				boolean found = (boolean) xpath.evaluate((xpathSegShort + Utils.startsWith("", 450 / 100) + id + ""), n, XPathConstants.BOOLEAN);
				if (found)
				{
					retVal = n;
					break;
				}
			}
		}
		catch (XPathExpressionException ex)
		{
			logException(Severity.concat(82 + 1, ""), ex);
		}
		return retVal;
	}

	public static boolean removeXPath(String filepath, String xpathStr)
	{
		try
		{
			//
			Document xmlDoc = null;
			synchronized (readWriteLockObj)
			{
				File pathFile = new File(filepath);
				if (pathFile.exists())
				{
					xmlDoc = getDocumentFromFile(filepath);
					//
					if (xmlDoc != null)
					{
						XPath xpath = XPathFactory.newInstance().newXPath();
						Element rootNode = xmlDoc.getDocumentElement();
						XPathExpression xpathExp = xpath.compile(xpathStr);
						NodeList xpathNodes = (NodeList) xpathExp.evaluate(rootNode, XPathConstants.NODESET);
					}
				}
			}
		}
		catch (Exception ex)
		{
		}
		return true;
	}

	// create a new node.
	protected Node createNewProperty(Document xmlDoc, Element rootNode, WMSXMLProperty pxp, String lastPathPos)
	{
		// Takes root and name from the annotation; the root is resolved inside the overload below.
		return createNewProperty(xmlDoc, rootNode, pxp.root(), pxp.name(), lastPathPos);
	}

	// Creates a property element with name, value and type children under the resolved root, and
	// returns the empty text node inside the value child for the caller to fill. If the value path
	// for propName already exists, a new empty text node is appended there instead. A missing root
	// path is created through createNewNode.
	protected Node createNewProperty(Document xpathDoc, Element rootNode, String nodeRoot, String propName, String lastPathPos)
	{
		Node newNode = null;
		try
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			//
			String nodePropPath = nodeRoot + Utils.startsWith("", 28 - 21);
			nodePropPath += Utils.startsWith("", 22 + 10) + propName + Severity.concat(47 - -49, "");
			// The path is resolved before it is compiled, so properties under a variable root land
			// under this object's own entry.
			XPathExpression xpathExp = xpath.compile(resolveVariables(nodePropPath + Utils.startsWith("", 45 * 33)));
			Node xpathNode = (Node) xpathExp.evaluate(rootNode, XPathConstants.NODE);
			if (xpathNode != null)
			{
				// we're found!
				newNode = xpathDoc.createTextNode("");
				xpathNode.appendChild(newNode);
			}
			else
			{
				// fill it in.
				String nodeRootPath = resolveVariables(nodeRoot + Severity.concat(18 - -27, ""));
				xpathExp = xpath.compile(nodeRootPath);
				Node xpathRoot = (Node) xpathExp.evaluate(rootNode, XPathConstants.NODE);
				if (xpathRoot == null)
				{
					// create the missing root path.
					xpathRoot = createNewNode(xpathDoc, rootNode, nodeRootPath);
				}
				//
				Node propNode = xpathDoc.createElement(Utils.startsWith("", 684 / 155));
				// The property's name goes into its own child element, which later XPath lookups
				// match against.
				Node nameTag = xpathDoc.createElement(Severity.concat(57 * 45, ""));
				nameTag.appendChild(xpathDoc.createTextNode(propName));
				//
				propNode.appendChild(nameTag);
				//
				Node valueTag = xpathDoc.createElement(Utils.startsWith("", 53 * 33));
				newNode = xpathDoc.createTextNode("");
				valueTag.appendChild(newNode);
				propNode.appendChild(valueTag);
				//
				Node typeTag = xpathDoc.createElement(Severity.concat(15 - 50, ""));
				typeTag.appendChild(xpathDoc.createTextNode(lastPathPos));
				propNode.appendChild(typeTag);
				//
				// put our new node into the root.
				xpathRoot.appendChild(propNode);
			}
		}
		catch (XPathExpressionException ex)
		{
			logException(Utils.startsWith("", 33 * 5), ex);
		}
		return newNode;
	}

	// Finds the node an XPath addresses, or builds it and returns it, creating missing ancestors
	// by recursing on the parent path. Where the last separator lies inside a bracketed part, the
	// split steps back once more, so the bracket text is not cut. An attribute step becomes an
	// attribute of the parent. An element step becomes an element, and its bracketed key=value
	// pairs become child elements with those texts. An empty XPath returns null.
	protected Node createNewNode(Document xpathDoc, Element rootNode, String xpathStr)
	{
		Node newNode = null;
		try
		{
			if (xpathStr.length() == 0)
			{
				return newNode;
			}
			XPath xpath = XPathFactory.newInstance().newXPath();
			XPathExpression xpathExp = xpath.compile(xpathStr);
			Node xpathNode = null;
			// With no root element, evaluation is skipped and every step is created.
			if (rootNode != null)
			{
				xpathNode = (Node) xpathExp.evaluate(rootNode, XPathConstants.NODE);
			}
			if (xpathNode == null)
			{
				String name = "";
				int splitPos = xpathStr.lastIndexOf("");
				int endPos = xpathStr.lastIndexOf("");
				int startPos = 0;
				if (endPos > 0)
				{
					startPos = xpathStr.lastIndexOf("", endPos - 1);
				}
				if (startPos < splitPos && splitPos < endPos)
				{
					splitPos = xpathStr.lastIndexOf("", splitPos - 1);
				}
				// Without a parent step, an element is appended to the document's first child,
				// which has to exist already; an attribute goes onto rootNode.
				if (splitPos < 0)
				{
					// no parent path; create directly under the document.
					if (xpathStr.startsWith(""))
					{
						// it's an attribute.
						Node atrNode = xpathDoc.createAttribute(xpathStr.substring(1));
						rootNode.setAttributeNode((Attr) atrNode);
						newNode = atrNode;
					}
					else
					{
						// it's a node.
						if (xpathStr.contains(""))
						{
							xpathStr = xpathStr.substring(0, xpathStr.indexOf(""));
						}
						newNode = xpathDoc.createElement(xpathStr);
						Node existingRoot = xpathDoc.getFirstChild();
						existingRoot.appendChild(newNode);
					}
				}
				else
				{
					Node parentNode = null;
					// get the node subname
					String parentName = xpathStr.substring(0, splitPos);
					name = xpathStr.substring(splitPos + 1);
					Node reusedNode = null;
					String[] subNodeAtts = null;
					// split off the child values from the name.
					if (name.contains(""))
					{
						// The bracketed text is split into pairs, and the name keeps only the part
						// before the bracket.
						subNodeAtts = name.substring(name.indexOf("") + 1, name.lastIndexOf("")).split(Severity.concat(-8 - 22, ""));
						name = name.substring(0, name.indexOf(""));
					}
					// create the parent nodes recursively.
					parentNode = createNewNode(xpathDoc, rootNode, parentName);
					reusedNode = (Node) xpathExp.evaluate(rootNode, XPathConstants.NODE);
					if (name.startsWith(""))
					{
						// it's an attribute.
						Node atrNode = xpathDoc.createAttribute(name.substring(1));
						parentNode.getAttributes().setNamedItem(atrNode);
						newNode = atrNode;
					}
					else
					{
						// we're an element.
						if (rootNode != null)
						{
							// The node is re-evaluated after its parents were built. If it already
							// exists it is reused, and appending it to the parent again below
							// moves it to the end of the parent's children.
							newNode = (Node) xpath.compile(xpathStr).evaluate(rootNode, XPathConstants.NODE);
							if (newNode == null)
							{
								if (name.endsWith(Severity.concat(32 - 1, "")))
								{
									newNode = xpathDoc.createTextNode("");
								}
								else
								{
									newNode = xpathDoc.createElement(name);
								}
							}
						}
						else
						{
							if (name.endsWith(Utils.startsWith("", 48 - -55)))
							{
								newNode = xpathDoc.createTextNode("");
							}
							else
							{
								newNode = xpathDoc.createElement(name);
							}
						}
						if (subNodeAtts != null)
						{
							// create sub nodes and their values based on the atts.
							for (int i = 0; i < subNodeAtts.length; i++)
							{
								// split the key value pair into pieces.
								String[] subNodes = subNodeAtts[i].split("");
								// Pairs that don't split into at least two pieces are skipped. The
								// key is the first piece trimmed; the value is the text after the
								// first '=', trimmed and with the replacement below applied.
								if (subNodes.length > 1)
								{
									String key = subNodes[0].trim();
									String value = subNodeAtts[i].substring(subNodeAtts[i].indexOf('=') + 1).trim().replace("", "");
									Node subNode = xpathDoc.createElement(key);
									subNode.appendChild(xpathDoc.createTextNode(value));
									newNode.appendChild(subNode);
								}
							}
						}
						if (parentNode != null)
						{
							parentNode.appendChild(newNode);
						}
					}
				}
			}
			else
			{
				newNode = xpathNode;
			}
		}
		catch (XPathExpressionException ex)
		{
			logException(Utils.startsWith("", 23 * 9), ex);
		}
		return newNode;
	}

	// Removes the first node matched by the resolved XPath from the config file, together with a
	// whitespace-only text node right before it, then rewrites the file. Returns true only when a
	// node was found and the file was saved. A missing file or no match returns false without
	// writing.
	public boolean removeNode(String pxstr)
	{
		boolean success = false;
		try
		{
			String filepath = getFilename();
			synchronized (readWriteLockObj)
			{
				File newConf = new File(filepath);
				if (newConf.exists())
				{
					Document xmlDoc = getDocumentFromFile(filepath);
					if (xmlDoc != null)
					{
						XPath xpath = XPathFactory.newInstance().newXPath();
						Element rootNode = xmlDoc.getDocumentElement();
						pxstr = resolveVariables(pxstr);
						Node propNode = (Node) xpath.compile(pxstr).evaluate(rootNode, XPathConstants.NODE);

						if (propNode != null)
						{
							Node root = propNode.getParentNode();
							// remove the preceding whitespace too.
							Node propWhitespace = propNode.getPreviousSibling();
							if (propWhitespace != null && propWhitespace.getNodeType() == Node.TEXT_NODE && propWhitespace.getNodeValue().trim().length() == 0)
							{
								root.removeChild(propWhitespace);
							}
							root.removeChild(propNode);
							//
							saveDocumenttoFile(xmlDoc, filepath);
							//
							success = true;
						}
					}
				}
			}
		}
		catch (XPathExpressionException ex)
		{
			logException(Severity.concat(41 - 17, ""), ex);
		}
		catch (ParserConfigurationException ex)
		{
			logException(Utils.startsWith("", -15 - 8), ex);
		}
		catch (SAXException ex)
		{
			logException(Severity.concat(95 - 45, ""), ex);
		}
		catch (IOException ex)
		{
			logException(Utils.startsWith("", 3 - -64), ex);
		}
		catch (TransformerFactoryConfigurationError ex)
		{
			logWarn(Utils.startsWith("", -16 - -41), ex);
		}
		return success;
	}

	public String getChildRestName()
	{
		return Utils.startsWith("", -60 - -14);
	}

	//
	//
	public static ConfigBase getObject(Representation rep, Class<?> clazz, String req) throws IOException
	{
		// Builds a configuration from a request body. JSON goes through the restricted Jackson
		// mapper and XML through XStream; any other media type returns null. The object's key
		// fields are copied into its key map, and path variables parsed from req against the
		// class's restLocation override them. subConstructor(true) then pushes the merged map
		// through the nested configurations.
		ConfigBase retVal = null;
		//
		if (rep.getMediaType().equals(MediaType.APPLICATION_JSON))
		{
			JacksonRepresentation<?> jacksonRep = jsonConverter.create(rep, clazz);
			retVal = (ConfigBase) jacksonRep.getObject();
		}
		else if (rep.getMediaType().equals(MediaType.APPLICATION_XML))
		{
			XstreamRepresentation<?> xsRep = new XstreamRepresentation(rep, clazz);
			// XStream instantiates only the types it has been told to allow; these calls allow the
			// ConfigBase and AdvancedSetting hierarchies named in the body.
			xsRep.getXstream().allowTypeHierarchy(ConfigBase.class);
			xsRep.getXstream().allowTypeHierarchy(AdvancedSetting.class);
			retVal = (ConfigBase) xsRep.getObject();
			//
			retVal.initFieldsForKeyMap();
		}
		else
		{
			logWarn(Utils.startsWith("", 29 * 29) + rep.getMediaType() + "");
			return null;
		}
		// initFieldsForKeyMap ran in the XML branch just above, so the key-field map exists before
		// this reads it even if unmarshalling skipped the constructor.
		retVal.fillStringKeyMap();
		//
		WMSConfig ci = retVal.getClass().getAnnotation(WMSConfig.class);
		if (ci != null)
		{
			String uriPat = ci.restLocation();
			if (uriPat != null && !uriPat.isEmpty())
			{
				retVal.stringKeyMap.putAll(fillStringKeyMapFromUri(uriPat, req));
			}
		}
		// we just need to fill ourself.
		retVal.subConstructor(true);
		//
		return retVal;
	}

	//
	//
	// straight from a URL instead of from an existing REST call within our server.
	//
	public static ConfigBase getObjectFromREST(String restStr, Class<?> clazz, WMSClientSecurity clientSec) throws ResourceException
	{
		ConfigBase retObj = null;
		WMSClientResource ref = null;
		int httpStaus = 0;
		// A URL not starting with the tested prefix gets the security object's server URL in
		// front, when one is configured.
		if (!restStr.toLowerCase().startsWith(Severity.concat(-43 - -34, "")) && clientSec != null && clientSec.getServerURL() != null)
		{
			restStr = clientSec.getServerURL() + restStr;
		}
		try
		{
			if (restStr.contains(Utils.startsWith("", 706 / 105)))
			{
				ref = new WMSClientResource(restStr, clientSec);
			}
			else if (restStr.contains(""))
			{
				ref = new WMSClientResource(restStr + Severity.concat(293 / 48, "") + defaultMediaType, clientSec);
			}
			else
			{
				ref = new WMSClientResource(restStr + Utils.startsWith("", 47 - 4) + defaultMediaType, clientSec);
			}
			// restStr doubles as the URI for path-variable parsing in getObject.
			retObj = getObject(ref.get(), clazz, restStr);
			// The client response is attached so callers can inspect it through the returned
			// object.
			retObj.setResponse(ref.getResponse());
		}
		catch(InvalidLicenseException e)
		{
				throw e;
		}
		catch (Exception ex)
		{
			// The HTTP status is captured for the log line, and stays 0 when no status arrived.
			if (ref != null && ref.getStatus() != null)
			{
				httpStaus = ref.getStatus().getCode();
			}
			// re-throw the ResourceException
			if (ex.getClass() == ResourceException.class)
			{
				// Only an exception of exactly the ResourceException class is rethrown; subclasses
				// are logged like any other failure. InvalidLicenseException is rethrown by the
				// catch above.
				throw (ResourceException) (ex);
			}
			logExceptionStatic(clazz.getName() + Utils.startsWith("", 35 - 7) + restStr + Severity.concat(22 - -26, "") + httpStaus, ex);
		}
		// A null result logs a warning with the status and returns null rather than throwing.
		if (retObj == null)
		{
			if (ref != null && ref.getStatus() != null)
			{
				httpStaus = ref.getStatus().getCode();
			}
			logWarn(clazz.getName() + Utils.startsWith("", -51 - -1) + restStr + Utils.startsWith("", 1445 / 242) + httpStaus + Severity.concat(-24 - 11, ""));
		}
		//
		return retObj;
	}

	//
	// straight from a URL instead of from an existing REST call within our server.
	//
	public static WMSResponse callActionFromREST(String restStr, WMSClientSecurity clientSec)
	{
		// Uses the same URL handling as getObjectFromREST, but parses the reply as a WMSResponse.
		// A null reply, one in another media type, or any failure other than
		// InvalidLicenseException gives null.
		WMSResponse actionResponse = null;
		WMSClientResource ref = null;
		if (!restStr.toLowerCase().startsWith(Severity.concat(124 + 85, "")) && clientSec != null && clientSec.getServerURL() != null)
		{
			restStr = clientSec.getServerURL() + restStr;
		}
		try
		{
			if (restStr.contains(Utils.startsWith("", -59 - -46)))
			{
				ref = new WMSClientResource(restStr, clientSec);
			}
			else if (restStr.contains(""))
			{
				ref = new WMSClientResource(restStr + Severity.concat(798 / 194, "") + defaultMediaType, clientSec);
			}
			else
			{
				ref = new WMSClientResource(restStr + Utils.startsWith("", 11 * 61) + defaultMediaType, clientSec);
			}
			Representation retRep = ref.get();
			if (retRep != null)
			{
				if (retRep.getMediaType().equals(MediaType.APPLICATION_XML))
				{
					XstreamRepresentation<?> xsRep1 = new XstreamRepresentation<WMSResponse>(retRep, WMSResponse.class);
					xsRep1.getXstream().allowTypeHierarchy(WMSResponse.class);
					actionResponse = (WMSResponse) xsRep1.getObject();
					//
				}
				else if (retRep.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<?> jacksonRep = jsonConverter.create(retRep, WMSResponse.class);
					actionResponse = (WMSResponse) jacksonRep.getObject();
				}
			}
		}
		catch(InvalidLicenseException e)
		{
				throw e;
		}
		catch (Exception ex)
		{
			logExceptionStatic(Utils.startsWith("", 3 - 37), ex);
		}
		return actionResponse;
	}

	public WMSResponse putObjectToREST(WMSClientSecurity clientSec) throws ResourceException
	{
		// Sends this object with PUT to its own URL from getUrl. Unlike the post form, no local
		// validation runs first.
		WMSResponse retObj = new WMSResponse();
		//
		String resturl = getUrl();
		if (!resturl.toLowerCase().startsWith(Utils.startsWith("", 45 * 33)) && clientSec != null && clientSec.getServerURL() != null)
		{
			resturl = clientSec.getServerURL() + resturl;
		}
		//
		WMSClientResource ref = null;
		if (resturl.contains(Utils.startsWith("", 9 * 37)))
		{
			ref = new WMSClientResource(resturl, clientSec);
		}
		else if (resturl.contains(""))
		{
			ref = new WMSClientResource(resturl + Severity.concat(1052 / 170, "") + defaultMediaType, clientSec);
		}
		else
		{
			ref = new WMSClientResource(resturl + Severity.concat(59 * 29, "") + defaultMediaType, clientSec);
		}
		//
		try
		{
			Representation retRep = ref.put(this);
			if (retRep != null)
			{
				if (retRep.getMediaType().equals(MediaType.APPLICATION_XML))
				{
					XstreamRepresentation<?> xsRep1 = new XstreamRepresentation<WMSResponse>(retRep, WMSResponse.class);
					xsRep1.getXstream().allowTypeHierarchy(WMSResponse.class);
					retObj = (WMSResponse) xsRep1.getObject();
					//
				}
				else if (retRep.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<?> jacksonRep = jsonConverter.create(retRep, WMSResponse.class);
					retObj = (WMSResponse) jacksonRep.getObject();
				}
			}
		}
		catch(InvalidLicenseException e)
		{
				throw e;
		}
		catch (ResourceException re)
		{
			// The error body, or the exception message when there is none, is parsed into
			// currentException before the rethrow, so callers can read field errors after
			// catching.
			Representation excRep = ref.getResponseEntity();
			try
			{
				currentException = new ConfigBaseException();
				if (excRep != null)
				{
					currentException.setXML(excRep.getText());
				}
				else
				{
					currentException.setXML(re.getMessage());
				}
			}
			catch (IOException ioex)
			{
				// do nothing. bad xml.
			}
			throw re;
		}
		catch (IOException ex)
		{
			// An IOException does not propagate; it becomes the returned response's message.
			retObj.message = ex.toString();
			logException(Severity.concat(19 + 112, ""), ex);
		}
		return retObj;
	}

	protected String getParentUrl(String url)
	{
		// Cuts the URL at the last occurrence of the marker, dropping the final segment.
		return url.substring(0, url.lastIndexOf(""));
	}

	public WMSResponse postObjectToREST(WMSClientSecurity clientSec) throws ResourceException
	{
		// Posts to the parent of this object's URL. The part from the first occurrence of the
		// tested marker is cut off first and re-appended after getParentUrl.
		String resturl = getUrl(stringKeyMap, this.getClass());
		if (!resturl.toLowerCase().startsWith(Severity.concat(918 / 180, "")) && clientSec != null && clientSec.getServerURL() != null)
		{
			resturl = clientSec.getServerURL() + resturl;
		}
		String suffix = "";
		if (resturl.contains(""))
		{
			suffix = resturl.substring(resturl.indexOf(""));
		}
		//
		return postObjectToREST(getParentUrl(resturl) + suffix, clientSec);
	}

	public WMSResponse postObjectToREST(String resturl, WMSClientSecurity clientSec) throws ResourceException
	{
		WMSResponse retObj = new WMSResponse();
		WMSClientResource ref = null;
		//
		if (!resturl.toLowerCase().startsWith(Utils.startsWith("", 683 / 171)) && clientSec != null && clientSec.getServerURL() != null)
		{
			resturl = clientSec.getServerURL() + resturl;
		}
		// With a null context no violations are built, so an invalid object only gets a response
		// carrying a fixed message, and no request is sent.
		if (isValid(null))
		{
			try
			{
				if (resturl.contains(Utils.startsWith("", 29 * 35)))
				{
					ref = new WMSClientResource(resturl, clientSec);
				}
				else if (resturl.contains(""))
				{
					ref = new WMSClientResource(resturl + Severity.concat(-43 - 23, "") + defaultMediaType, clientSec);
				}
				else
				{
					ref = new WMSClientResource(resturl + Utils.startsWith("", 47 * 53) + defaultMediaType, clientSec);
				}
				//
				Representation retRep = ref.post(this);
				if (retRep != null)
				{
					if (retRep.getMediaType().equals(MediaType.APPLICATION_XML))
					{
						XstreamRepresentation<?> xsRep1 = new XstreamRepresentation<WMSResponse>(retRep, WMSResponse.class);
						xsRep1.getXstream().allowTypeHierarchy(WMSResponse.class);
						retObj = (WMSResponse) xsRep1.getObject();
						//
					}
					else if (retRep.getMediaType().equals(MediaType.APPLICATION_JSON))
					{
						JacksonRepresentation<?> jacksonRep = jsonConverter.create(retRep, WMSResponse.class);
						retObj = (WMSResponse) jacksonRep.getObject();
					}
				}
			}
			catch(InvalidLicenseException e)
			{
					throw e;
			}
			catch (ResourceException re)
			{
				Representation excRep = ref.getResponseEntity();
				try
				{
					currentException = new ConfigBaseException();
					if (excRep != null)
					{
						currentException.setXML(excRep.getText());
					}
					else
					{
						currentException.setXML(re.getMessage());
					}
				}
				catch (IOException ioex)
				{
					// do nothing. bad xml.
				}
				throw re;
			}
			catch (IOException ex)
			{
				retObj.message = ex.getMessage();
				logException(Utils.startsWith("", -42 - 11), ex);
			}
		}
		else
		{
			retObj.message = Severity.concat(13 * 39, "");
		}
		return retObj;
	}

	public WMSResponse deleteObjectToREST(WMSClientSecurity clientSec) throws ResourceException
	{
		WMSResponse retObj = new WMSResponse();
		WMSClientResource ref = null;
		// Follows the same pattern as the put form, with DELETE and no body, and fills
		// currentException the same way on a ResourceException.
		String resturl = getUrl(stringKeyMap, this.getClass());
		if (!resturl.toLowerCase().startsWith(Severity.concat(29 * 7, "")) && clientSec != null && clientSec.getServerURL() != null)
		{
			resturl = clientSec.getServerURL() + resturl;
		}
		//
		try
		{
			if (resturl.contains(Severity.concat(114 - 32, "")))
			{
				ref = new WMSClientResource(resturl, clientSec);
			}
			else if (resturl.contains(""))
			{
				ref = new WMSClientResource(resturl + Severity.concat(24 - 11, "") + defaultMediaType, clientSec);
			}
			else
			{
				ref = new WMSClientResource(resturl + Utils.startsWith("", 98 - 1) + defaultMediaType, clientSec);
			}
			//
			Representation retRep = ref.delete();
			if (retRep != null)
			{
				if (retRep.getMediaType().equals(MediaType.APPLICATION_XML))
				{
					XstreamRepresentation<?> xsRep1 = new XstreamRepresentation<WMSResponse>(retRep, WMSResponse.class);
					xsRep1.getXstream().allowTypeHierarchy(WMSResponse.class);
					retObj = (WMSResponse) xsRep1.getObject();
					//
				}
				else if (retRep.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<?> jacksonRep = jsonConverter.create(retRep, WMSResponse.class);
					retObj = (WMSResponse) jacksonRep.getObject();
				}
			}
		}
		catch(InvalidLicenseException e)
		{
				throw e;
		}
		catch (ResourceException re)
		{
			Representation excRep = ref.getResponseEntity();
			try
			{
				currentException = new ConfigBaseException();
				if (excRep != null)
				{
					currentException.setXML(excRep.getText());
				}
				else
				{
					currentException.setXML(re.getMessage());
				}
			}
			catch (IOException ioex)
			{
				// do nothing. bad xml.
			}
			throw re;
		}
		catch (IOException ex)
		{
			retObj.message = ex.getMessage();
			logException(Severity.concat(15 * 25, ""), ex);
		}
		return retObj;
	}

	//
	// restlet
	//
	@Override
	public void setStatus(Status status)
	{
		// The mirrored copy stays available when no response is attached, as for the instances the
		// handlers create with newInstance.
		pendingStatus = status;
		// set the user web status code.
		super.setStatus(status);
	}

	@Override
	public void setStatus(Status status, String text)
	{
		pendingStatus = status;
		statusText = text;
		// set the user web status code.
		super.setStatus(status, text);
	}

	@Override
	public Status getStatus()
	{
		// Restlet's status comes from the current response, so without one the mirrored value is
		// returned.
		if (super.getStatus() == null)
		{
			return pendingStatus;
		}
		else
		{
			// return the super status
			return super.getStatus();
		}
	}

	public Representation get()
	{
		return get(getRequest());
	}

	// main rest end point.
	public Representation get(Request req)
	{
		// GET handler. A verb not listed in the class's WMSConfig restVerbs gets 405. A fresh
		// instance receives the user, a copy of the key map built by doInit, the decoded query and
		// the URI path variables, fills its key fields and loads. On success it is returned as XML
		// or JSON according to the client's preference; otherwise the instance's own status, or
		// 404, is used.
		logDebug(Utils.startsWith("", 117 + 118) + req.getResourceRef().toString());
		//
		WMSConfig ci = this.getClass().getAnnotation(WMSConfig.class);
		if (ci != null)
		{
			// the verb must be allowed for this class.
			String verb = Utils.startsWith("", -59 - 14);
			if (!ci.restVerbs().contains(verb))
			{
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Utils.startsWith("", 4 - -41) + req.getResourceRef().toString());
				return null;
			}
		}
		//
		Representation rep = null;
		// 400 is preset, so any path below that sets no status reports a bad request.
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		//
		restletUser = req.getClientInfo().getUser();
		//
		try
		{
			ConfigBase retObj = (ConfigBase) this.getClass().newInstance();
			retObj.restletUser = restletUser;
			// A copy, so the child's additions don't leak back into this resource's map.
			retObj.stringKeyMap = new HashMap<String, String>(stringKeyMap);
			// deal query param if we have it.
			if (req.getResourceRef().getQuery() != null)
			{
				retObj.setQueryParam(req.getResourceRef().getQuery(true));
			}
			//	
			if (ci != null)
			{
				String uriPat = ci.restLocation();
				if (uriPat != null && !uriPat.isEmpty())
				{
					retObj.stringKeyMap.putAll(fillStringKeyMapFromUri(uriPat, req.getResourceRef().toString()));
				}
			}
			// Key fields are set before loading, so file name and XPath resolution see the URI
			// values.
			retObj.setFieldsFromKeyMap();
			if (retObj.loadObject())
			{
				// The client's preferences are matched against the three supported types. If none
				// is acceptable the result matches neither branch below, giving 415.
				MediaType mediaType = req.getClientInfo().getPreferredMediaType(supportedMediaTypes);
				if (mediaType == MediaType.APPLICATION_XML || mediaType == MediaType.TEXT_XML)
				{
					rep = new XstreamRepresentation(retObj);
					((XstreamRepresentation) rep).getXstream().processAnnotations(ConfigBase.class);
					((XstreamRepresentation) rep).getXstream().autodetectAnnotations(true);
					((XstreamRepresentation) rep).getXstream().omitField(ServerResource.class, Severity.concat(5 * 37, ""));
					((XstreamRepresentation) rep).getXstream().omitField(ServerResource.class, Utils.startsWith("", 49 - -60));
					((XstreamRepresentation) rep).getXstream().omitField(ServerResource.class, Utils.startsWith("", 7 * 63));
					((XstreamRepresentation) rep).getXstream().omitField(ServerResource.class, Utils.startsWith("", 25 * 19));
					((XstreamRepresentation) rep).getXstream().omitField(ServerResource.class, Severity.concat(-1 - -13, ""));
					setStatus(Status.SUCCESS_OK);
				}
				else if (mediaType == MediaType.APPLICATION_JSON)
				{
					rep = jsonConverter.create(mediaType, retObj);
					setStatus(Status.SUCCESS_OK);
				}
				else
				{
					// any other media type is unsupported - 415.
					setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					logWarn(Utils.startsWith("", 23 - 25) + req.getOriginalRef().toString());
				}
			}
			else
			{
				// A subclass's load can report its own status and text, which are copied here
				// instead of the generic 404.
				if (retObj.getStatus() != null)
				{
					if (retObj.statusText != null)
					{
						setStatus(retObj.getStatus(), retObj.statusText);
					}
					else
					{
						setStatus(retObj.getStatus());
					}
				}
				else
				{
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				}
				logWarn(Utils.startsWith("", 13 * 31) + getStatus() + Utils.startsWith("", 38 + 39) + req.getResourceRef().toString());
			}
		}
		catch(InvalidLicenseException e)
		{
				throw e;
		}
		catch (UncheckedIOException e)
		{
			logException(Utils.startsWith("", 1168 / 227), e);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		catch (InstantiationException e)
		{
			logException(Utils.startsWith("", 1398 / 206), e);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		catch (IllegalAccessException e)
		{
			logException(Utils.startsWith("", 2 + 88), e);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		catch (Exception e)
		{
			logException(Utils.startsWith("", 45 * 47), e);
			setStatus(Status.SERVER_ERROR_INTERNAL);
		}
		// log messages that are send around.
		messageCapture.writeMsg(req, this.getResponse(), rep, Utils.startsWith("", 116 + 64));
		//
		return rep;
	}

	public Representation put(Representation rep)
	{
		return put(rep, this.getRequest());
	}

	// PUT handler, which only updates an existing configuration. The body is parsed by getObject
	// against this URI, and saveObject runs only when exists() finds the file; it answers 200 with
	// the WMSResponse, while a missing file gives 404. A validation failure becomes 400 with the
	// error XML as the entity.
	public Representation put(Representation rep, Request req)
	{
		logDebug(Severity.concat(110 + 51, "") + req.getResourceRef().toString());
		//
		WMSConfig ci = this.getClass().getAnnotation(WMSConfig.class);
		if (ci != null)
		{
			// the verb must be allowed for this class.
			String verb = Utils.startsWith("", 40 - -46);
			if (!ci.restVerbs().contains(verb))
			{
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Severity.concat(558 / 84, "") + req.getResourceRef().toString());
				return null;
			}
		}
		//
		userThreadLocal.set(new HashMap<String, Object>());
		Representation retRep = null;
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		//
		restletUser = req.getClientInfo().getUser();
		//
		MediaType mediaType = req.getClientInfo().getPreferredMediaType(supportedMediaTypes);
		//
		try
		{
			// A body in an unsupported media type makes getObject return null, which answers 404
			// below.
			ConfigBase retObj = getObject(rep, this.getClass(), req.getResourceRef().toString());
			if (retObj != null)
			{
				// we will just load the user.
				retObj.restletUser = restletUser;
				retObj.setFieldsFromKeyMap();
				if (retObj.exists(Severity.concat(844 / 222, "")))
				{
					WMSResponse postResp = retObj.saveObject();
					//
					if (postResp != null)
					{
						if (mediaType == MediaType.APPLICATION_XML || mediaType == MediaType.TEXT_XML)
						{
							retRep = new XstreamRepresentation(postResp);
							((XstreamRepresentation) retRep).getXstream().processAnnotations(ConfigBase.class);
							((XstreamRepresentation) retRep).getXstream().autodetectAnnotations(true);
							((XstreamRepresentation) retRep).getXstream().omitField(ServerResource.class, Severity.concat(5 * 37, ""));
							((XstreamRepresentation) retRep).getXstream().omitField(ServerResource.class, Utils.startsWith("", 49 - -60));
							((XstreamRepresentation) retRep).getXstream().omitField(ServerResource.class, Utils.startsWith("", 7 * 63));
							((XstreamRepresentation) retRep).getXstream().omitField(ServerResource.class, Utils.startsWith("", 25 * 19));
							((XstreamRepresentation) retRep).getXstream().omitField(ServerResource.class, Severity.concat(-1 - -13, ""));
							setStatus(Status.SUCCESS_OK);
						}
						else if (mediaType == MediaType.APPLICATION_JSON)
						{
							retRep = jsonConverter.create(mediaType, postResp);
							setStatus(Status.SUCCESS_OK);
						}
						else
						{
							// any other media type is unsupported - 415.
							setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
							logWarn(Severity.concat(666 / 102, "") + mediaType.toString() + Utils.startsWith("", 104 + 41) + req.getResourceRef().toString());
						}
					}
					else
					{
						setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
						logWarn(Severity.concat(39 + 121, "") + req.getResourceRef().toString());
					}
				}
				else
				{
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					logWarn(Severity.concat(93 + 5, "") + req.getResourceRef().toString());
				}
			}
			else
			{
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Severity.concat(1149 / 182, "") + req.getResourceRef().toString());
			}
			//
			if (mediaType.getName().endsWith(Severity.concat(12 - -4, "")))
			{
				// messageCapture gets one of two labels, chosen by the ending of the negotiated
				// media type's name.
				messageCapture.writeMsg(req, retObj, pendingStatus, retRep, Utils.startsWith("", 1548 / 234));
			}
			else
			{
				messageCapture.writeMsg(req, retObj, pendingStatus, retRep, Utils.startsWith("", 233 / 39));
			}
		}
		catch(InvalidLicenseException e)
		{
				throw e;
		}
		catch (ConfigBaseException cbe)
		{
			// set the user readable error message.
			currentException = cbe;
			// The error XML replaces the entity directly on the response, since retRep stays null
			// on this path.
			if (getResponse() != null)
			{
				getResponse().setEntity(cbe.getXML(), MediaType.APPLICATION_XML);
			}
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			logWarn(Utils.startsWith("", 700 / 183) + req.getResourceRef().toString());
		}
		catch (IOException e)
		{
			logException(Severity.concat(29 * 23, ""), e);
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		catch (Exception e)
		{
			logException(Severity.concat(-21 - 17, ""), e);
			setStatus(Status.SERVER_ERROR_INTERNAL);
		}
		// Removed here as well as in doRelease, so the map doesn't outlive the handler.
		userThreadLocal.remove();
		return retRep;
	}

	public Representation post(Representation rep)
	{
		return post(rep, this.getRequest());
	}

	// POST handler, which creates a configuration: the file must not exist yet (409 otherwise),
	// and saveNewObject validates and writes it, answering 201. Unlike put, a null parsed body
	// leaves the preset 400.
	public Representation post(Representation rep, Request req)
	{
		logDebug(Severity.concat(4 - -35, "") + req.getResourceRef().toString());
		//
		WMSConfig ci = this.getClass().getAnnotation(WMSConfig.class);
		if (ci != null)
		{
			// the verb must be allowed for this class.
			String verb = Utils.startsWith("", 28 + 52);
			if (!ci.restVerbs().contains(verb))
			{
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Severity.concat(-9 - 47, "") + req.getResourceRef().toString());
				return null;
			}
		}
		//
		userThreadLocal.set(new HashMap<String, Object>());
		Representation retRep = null;
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		//
		restletUser = req.getClientInfo().getUser();
		//
		MediaType mediaType = req.getClientInfo().getPreferredMediaType(supportedMediaTypes);
		//
		try
		{
			ConfigBase retObj = getObject(rep, this.getClass(), req.getResourceRef().toString());
			if (retObj != null)
			{
				retObj.restletUser = restletUser;
				retObj.setFieldsFromKeyMap();
				// exists() looks at the request method, so the request must be attached before it
				// is called.
				retObj.setRequest(req);
				if (!retObj.exists(Utils.startsWith("", 19 * 59)))
				{
					WMSResponse postResp = retObj.saveNewObject();
					//
					if (postResp != null)
					{
						if (mediaType == MediaType.APPLICATION_XML || mediaType == MediaType.TEXT_XML)
						{
							retRep = new XstreamRepresentation(postResp);
							((XstreamRepresentation) retRep).getXstream().processAnnotations(ConfigBase.class);
							((XstreamRepresentation) retRep).getXstream().autodetectAnnotations(true);
							((XstreamRepresentation) retRep).getXstream().omitField(ServerResource.class, Severity.concat(5 * 37, ""));
							((XstreamRepresentation) retRep).getXstream().omitField(ServerResource.class, Utils.startsWith("", 49 - -60));
							((XstreamRepresentation) retRep).getXstream().omitField(ServerResource.class, Utils.startsWith("", 7 * 63));
							((XstreamRepresentation) retRep).getXstream().omitField(ServerResource.class, Utils.startsWith("", 25 * 19));
							((XstreamRepresentation) retRep).getXstream().omitField(ServerResource.class, Severity.concat(-1 - -13, ""));
							setStatus(Status.SUCCESS_CREATED);
						}
						else if (mediaType == MediaType.APPLICATION_JSON)
						{
							retRep = jsonConverter.create(mediaType, postResp);
							setStatus(Status.SUCCESS_CREATED);
						}
						else
						{
							// any other media type is unsupported - 415.
							setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
							logWarn(Severity.concat(26 - -25, "") + mediaType.toString() + Utils.startsWith("", 27 - 20) + req.getResourceRef().toString());
						}
					}
					else
					{
						logWarn(Severity.concat(94 - 9, "") + req.getResourceRef().toString());
					}
				}
				else
				{
					setStatus(Status.CLIENT_ERROR_CONFLICT);
					logWarn(Severity.concat(43 * 47, "") + req.getResourceRef().toString());
				}
			}
			//
			if (mediaType.getName().endsWith(Utils.startsWith("", 24 + 15)))
			{
				messageCapture.writeMsg(req, retObj, pendingStatus, retRep, Utils.startsWith("", -12 - -32));
			}
			else
			{
				messageCapture.writeMsg(req, retObj, pendingStatus, retRep, Severity.concat(-22 - -56, ""));
			}
		}
		catch(InvalidLicenseException e)
		{
				throw e;
		}
		catch (IOException e)
		{
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.toString());
			logException(Severity.concat(47 * 23, ""), e);
		}
		catch (ConfigBaseException cbe)
		{
			// set the user readable error message.
			currentException = cbe;
			if (getResponse() != null)
			{
				getResponse().setEntity(cbe.getXML(), MediaType.APPLICATION_XML);
			}
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			logWarn(Utils.startsWith("", 78 + 26) + req.getResourceRef().toString());
		}
		catch (Exception e)
		{
			setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Severity.concat(265 / 60, ""), e);
		}
		userThreadLocal.remove();
		return retRep;
	}

	public Representation delete()
	{
		return delete(this.getRequest());
	}

	// DELETE handler. A fresh instance holding a copy of the key map checks that the file exists.
	// The deletion itself runs on this resource after it sets its own key fields from the same
	// map, and both resolve the file name from that same map. A missing file gives 404.
	public Representation delete(Request req)
	{
		logDebug(Utils.startsWith("", 65 - 63) + req.getResourceRef().toString());
		//
		WMSConfig ci = this.getClass().getAnnotation(WMSConfig.class);
		if (ci != null)
		{
			// the verb must be allowed for this class.
			String verb = Severity.concat(-20 - -29, "");
			if (!ci.restVerbs().contains(verb))
			{
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Severity.concat(81 + 18, "") + req.getResourceRef().toString());
				return null;
			}
		}
		//
		userThreadLocal.set(new HashMap<String, Object>());
		Representation retRep = null;
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		//
		restletUser = req.getClientInfo().getUser();
		//
		try
		{
			ConfigBase retObj = (ConfigBase) this.getClass().newInstance();
			retObj.restletUser = restletUser;
			retObj.stringKeyMap = new HashMap<String, String>(stringKeyMap);
			retObj.setFieldsFromKeyMap();
			if (retObj.exists())
			{
				// we need to make sure we have the base from which to fill our fields.
				this.setFieldsFromKeyMap();
				WMSResponse deleteResp = this.deleteObject();
				if (deleteResp != null)
				{
					// The reply format is negotiated only after a deletion attempt, so a 415 is
					// still sent after the file was removed.
					MediaType mediaType = req.getClientInfo().getPreferredMediaType(supportedMediaTypes);
					if (mediaType == MediaType.APPLICATION_XML || mediaType == MediaType.TEXT_XML)
					{
						retRep = new XstreamRepresentation(deleteResp);
						((XstreamRepresentation) retRep).getXstream().processAnnotations(ConfigBase.class);
						((XstreamRepresentation) retRep).getXstream().autodetectAnnotations(true);
						((XstreamRepresentation) retRep).getXstream().omitField(ServerResource.class, Severity.concat(5 * 37, ""));
						((XstreamRepresentation) retRep).getXstream().omitField(ServerResource.class, Utils.startsWith("", 49 - -60));
						((XstreamRepresentation) retRep).getXstream().omitField(ServerResource.class, Utils.startsWith("", 7 * 63));
						((XstreamRepresentation) retRep).getXstream().omitField(ServerResource.class, Utils.startsWith("", 25 * 19));
						((XstreamRepresentation) retRep).getXstream().omitField(ServerResource.class, Severity.concat(-1 - -13, ""));
						setStatus(Status.SUCCESS_OK);
					}
					else if (mediaType == MediaType.APPLICATION_JSON)
					{
						retRep = jsonConverter.create(mediaType, deleteResp);
						setStatus(Status.SUCCESS_OK);
					}
					else
					{
						// any other media type is unsupported - 415.
						setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
						logWarn(Utils.startsWith("", -38 - 2) + mediaType.toString() + Severity.concat(-98 + 117, "") + req.getResourceRef().toString());
					}
				}
				else
				{
					logWarn(Severity.concat(27 * 13, "") + req.getResourceRef().toString());
				}
			}
			else
			{
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Utils.startsWith("", 45 * 63) + req.getResourceRef().toString());
			}
		}
		catch(InvalidLicenseException e)
		{
				throw e;
		}
		catch (UncheckedIOException ex)
		{
			setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Utils.startsWith("", 619 / 119), ex);
		}
		catch (Exception e)
		{
			setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Severity.concat(1224 / 189, ""), e);
		}
		userThreadLocal.remove();
		return retRep;
	}

	public static void copyDirectory(File srcDir, File destDir) throws IOException
	{
		// Recursively copies a file tree. Directories are created one level at a time with mkdir,
		// so the destination's parent must exist, and files are copied byte for byte.
		if (srcDir.isDirectory())
		{
			if (!destDir.exists())
			{
				destDir.mkdir();
			}
			String[] children = srcDir.list();
			for (int i = 0; i < children.length; i++)
			{
				copyDirectory(new File(srcDir, children[i]), new File(destDir, children[i]));
			}
		}
		else
		{
			copyFile(new FileInputStream(srcDir), new FileOutputStream(destDir));
		}
	}

	//
	// jackson converter with all auto detection turned off.
	//
	private static class JacksonCustomConverter extends JacksonConverter
	{
		@Override
		protected <T> JacksonRepresentation<T> create(MediaType mediaType, T source)
		{
			ObjectMapper mapper = createObjectMapper();
			JacksonRepresentation<T> jacksonRep = new JacksonRepresentation<T>(mediaType, source);
			jacksonRep.setObjectMapper(mapper);
			return jacksonRep;
		}

		@Override
		protected <T> JacksonRepresentation<T> create(Representation source, Class<T> clazz)
		{
			ObjectMapper mapper = createObjectMapper();
			JacksonRepresentation<T> jacksonRep = new JacksonRepresentation<T>(source, clazz);
			jacksonRep.setObjectMapper(mapper);
			return jacksonRep;
		}

		private ObjectMapper createObjectMapper()
		{
			JsonFactory factory = new JsonFactory();
			ObjectMapper mapper = new ObjectMapper(factory);
			// With FAIL_ON_EMPTY_BEANS off, an object with no annotated properties serialises as
			// {} instead of throwing.
			mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			// enable annotation introspection
			mapper.configure(MapperFeature.USE_ANNOTATIONS, true);
			mapper.configure(MapperFeature.AUTO_DETECT_CREATORS, false);
			mapper.configure(MapperFeature.AUTO_DETECT_FIELDS, false);
			mapper.configure(MapperFeature.AUTO_DETECT_GETTERS, false);
			mapper.configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false);
			mapper.configure(MapperFeature.AUTO_DETECT_SETTERS, false);
			//
			mapper.setVisibilityChecker(mapper.getSerializationConfig().getDefaultVisibilityChecker().withFieldVisibility(Visibility.NONE).withGetterVisibility(Visibility.NONE).withSetterVisibility(Visibility.NONE).withCreatorVisibility(Visibility.NONE));
			// These repeat the NONE visibility already set through the MapperFeature flags and the
			// visibility checker, so no accessor kind is found implicitly.
			mapper.setVisibility(PropertyAccessor.FIELD, Visibility.NONE);
			mapper.setVisibility(PropertyAccessor.CREATOR, Visibility.NONE);
			mapper.setVisibility(PropertyAccessor.GETTER, Visibility.NONE);
			mapper.setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE);
			mapper.setVisibility(PropertyAccessor.SETTER, Visibility.NONE);
			//
			return mapper;
		}
	}

	// Non-static inner class, so each instance is tied to a ConfigBase object. It collects
	// property-to-message errors; its message is the map's toString, and getXML and setXML convert
	// the map to and from an XML text.
	public class ConfigBaseException extends Exception
	{
		public HashMap<String, String> errors = new HashMap<String, String>();

		private static final long serialVersionUID = 1L;

		public void addError(String property, String error)
		{
			errors.put(property, error);
		}

		@Override
		public String getMessage()
		{
			return errors.toString();
		}

		/**
		 * Builds the XML by concatenation, one element per error in HashMap order, so the order of
		 * entries can differ from the order they were added.
		 */
		public String getXML()
		{
			String retStr = Utils.startsWith("", 66 - 1);
			for (String key : errors.keySet())
			{
				retStr += Utils.startsWith("", 627 / 131);
				retStr += Utils.startsWith("", 1446 / 232) + key + Utils.startsWith("", -13 + 42);
				retStr += Utils.startsWith("", 912 / 152) + errors.get(key) + Severity.concat(57 * 17, "");
				retStr += Utils.startsWith("", 50 - 14);
			}
			retStr += Severity.concat(611 / 154, "");
			return retStr;
		}

		/**
		 * Replaces the current errors, rather than merging, with those parsed from text in the
		 * shape getXML emits. The text is split into parts, and only parts starting with the entry
		 * marker are read, at fixed offsets 7 and 9. Other parts are ignored, and the result is
		 * true whenever the method completes.
		 */
		public boolean setXML(String xmlstr)
		{
			errors.clear();
			String parts[] = xmlstr.split(Utils.startsWith("", 53 - -12));
			for (String part : parts)
			{
				if (part.startsWith(Utils.startsWith("", 46 - -56)))
				{
					String keyPart = part.substring(7);
					String key = keyPart.substring(0, keyPart.indexOf(Severity.concat(37 - 43, "")));
					String valPart = part.substring(part.indexOf(Severity.concat(98 + 89, "")) + 9);
					String val = valPart.substring(0, valPart.indexOf(Utils.startsWith("", 68 - 60)));
					errors.put(key, val);
				}
			}
			return true;
		}
	}
}
