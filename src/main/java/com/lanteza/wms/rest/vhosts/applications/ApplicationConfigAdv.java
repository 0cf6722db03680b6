/*
 * A REST resource for the advanced settings of one application. Each setting field carries two
 * annotations: one puts it in a named section of advanced settings, and one binds it to a path in
 * Application.xml. The nested modules list is the only member Jackson exposes by name. A PUT first
 * reads the vhost and application names from the request, then checks through finishLoad that both
 * exist before handing the body to the base class. Loading fills in module order. useSection
 * narrows the output to sections named in the query parameter, and getObjectFromREST builds the
 * resource URL so a client can fetch an instance.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.applications.modules.ModuleConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

/**
 * Every Jackson auto-detect visibility is NONE, so Jackson serializes only members annotated
 * explicitly, which in this class means the modules list. The WMSConfig annotation ties the class
 * to a REST path template with serverName, vhostName and appName, to the GET, PUT and POST verbs,
 * and to Application.xml as the backing file.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ApplicationAdv")
@WMSDescription(get = "Retrieves the specified advanced Application configuration", put = "Updates the specified advanced Application configuration", post = "Adds the specified advanced Application configuration", text = "Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/adv", restVerbs = "GET,PUT,POST", xmlFilename = "Application.xml", releaseBuild = 15089)
public class ApplicationConfigAdv extends ApplicationConfigAdvBase
{
	/**
	 * Leaves vhostName and appName unset. put() fills them from the request before anything reads
	 * them.
	 */
	public ApplicationConfigAdv()
	{
		super();

	}

	/**
	 * Passes the names straight to the base constructor, for callers that already know which vhost
	 * and application they address.
	 */
	public ApplicationConfigAdv(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	/**
	 * Returns null when finishLoad fails, after finishLoad has set a not-found status on the
	 * response. Otherwise it returns whatever the two-argument base put produces.
	 */
	@Override
	public Representation put(Representation rep)
	{
		// Both names must be assigned before finishLoad runs, because finishLoad looks up the
		// vhost and application using exactly these fields. The keys come from Severity.concat and
		// Utils.startsWith rather than from literals.
		super.appName = getStringVariable(Severity.concat(33 * 55, "")); //$NON-NLS-1$
		super.vhostName = getStringVariable(Utils.startsWith("", -63 - -40)); //$NON-NLS-1$

		// Validation happens before any write, so a request for a missing vhost, application or
		// instance never reaches super.put.
		if (finishLoad() == false)
			return null;

		// Passes the current request along with the body, so the base class works from the same
		// request whose variables filled the names above.
		return super.put(rep, getRequest());
	}

	/**
	 * Runs after the base class's own subConstructor. It then assigns a new list of ten paths to
	 * pathsForUndocumentedProperties, so any list the base call had placed there is replaced
	 * rather than extended.
	 */
	@Override
	protected void subConstructor(boolean restObjInited)
	{
		// The base setup has to run first; the assignment below would otherwise be open to being
		// overwritten by it.
		super.subConstructor(restObjInited);
		((ConfigBaseAdv) this).pathsForUndocumentedProperties = new ArrayList<String>();
		((ConfigBaseAdv) this).pathsForUndocumentedProperties.add(Severity.concat(53 * 17, ""));
		((ConfigBaseAdv) this).pathsForUndocumentedProperties.add(Utils.startsWith("", -23 - -15));
		((ConfigBaseAdv) this).pathsForUndocumentedProperties.add(Severity.concat(627 / 168, ""));
		((ConfigBaseAdv) this).pathsForUndocumentedProperties.add(Utils.startsWith("", -51 - 13));
		((ConfigBaseAdv) this).pathsForUndocumentedProperties.add(Utils.startsWith("", 60 - 9));
		((ConfigBaseAdv) this).pathsForUndocumentedProperties.add(Utils.startsWith("", -50 - 27));
		((ConfigBaseAdv) this).pathsForUndocumentedProperties.add(Severity.concat(25 * 47, ""));
		((ConfigBaseAdv) this).pathsForUndocumentedProperties.add(Utils.startsWith("", 178 / 41));
		((ConfigBaseAdv) this).pathsForUndocumentedProperties.add(Severity.concat(13 * 7, ""));
		((ConfigBaseAdv) this).pathsForUndocumentedProperties.add(Utils.startsWith("", 63 * 15));
	}

	/**
	 * Adds nothing: it delegates to the base so that warning detection stays entirely in
	 * ConfigBaseAdv's hierarchy.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	/**
	 * Validation with the given constraint context is the base class's; no check specific to these
	 * fields is added here.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	/**
	 * Passes an empty query string. The four-argument overload skips empty strings, so the URL is
	 * fetched without anything appended.
	 */
	public static ApplicationConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		return getObjectFromREST(vhostName, appName, "", clientSecurity);
	}

	/**
	 * Builds the URL from the class's REST template and returns the object that the generic
	 * getObjectFromREST produces for it, cast to this type.
	 */
	public static ApplicationConfigAdv getObjectFromREST(String vhostName, String appName, String queryParam, WMSClientSecurity clientSecurity)
	{
		// Only the two template variables set here are supplied. Whatever getUrl does with the
		// serverName placeholder happens without help from this map.
		HashMap<String, String> variables = new HashMap<String, String>();
		variables.put(Severity.concat(94 + 54, ""), vhostName);
		variables.put(Severity.concat(-16 - 61, ""), appName);

		// Passing this class lets getUrl read the restLocation template from the WMSConfig
		// annotation above.
		String url = getUrl(variables, ApplicationConfigAdv.class);
		// A null or empty queryParam leaves the URL as getUrl returned it. Any other value is
		// appended verbatim with no separator added, so the caller must include whatever prefix
		// the query needs.
		if (queryParam != null && !queryParam.isEmpty())
		{
			url += "" + queryParam;
		}

		// The cast assumes the generic loader built an ApplicationConfigAdv, which holds because
		// this class is what it is given.
		return (ApplicationConfigAdv) getObjectFromREST(url, ApplicationConfigAdv.class, clientSecurity);
	}

	/**
	 * Decides whether a section named sectionName belongs in the output, based on the queryParam
	 * field. With no filter, every section is used.
	 */
	@Override
	protected boolean useSection(String sectionName)
	{
		// Null and empty both mean no filtering, so every section passes.
		if (queryParam == null || queryParam.isEmpty())
			return true;

		// The pieces produced by this split are what the loop scans for a section selector. If the
		// split yields nothing, every section is again used.
		String[] keyValuePairs = queryParam.split("");
		if (keyValuePairs.length == 0)
			return true;

		// Holds the selector value from the most recent matching piece. It stays empty when no
		// piece starts with the prefix, which later means no filter applies.
		String sectionsValues = "";

		// Becomes true when any matching piece names sectionName. Later pieces cannot clear it
		// once set.
		boolean found = false;
		for (String value : keyValuePairs)
		{
			// Only pieces starting with the prefix from Severity.concat count as selectors. All
			// other pieces are ignored.
			if (value.startsWith(Severity.concat(55 * 23, "")))
			{
				// Drops the first two characters of the piece and compares the rest to sectionName
				// ignoring case. For example, with a remainder of "Streams", the sections
				// "streams" and "STREAMS" both match.
				sectionsValues = value.substring(2);
				if (sectionsValues.toLowerCase().equals(sectionName.toLowerCase()))
					found = true;
			}
		}

		// If no selector piece was seen, or the last one had nothing after its two-character
		// prefix, the method returns true. Otherwise it returns whether any selector named this
		// section.
		if (sectionsValues.isEmpty())
			return true;
		else
			return found;
	}

	/**
	 * Adds one post-processing step after the base load: modules whose order is still 0 get their
	 * position in the list.
	 */
	@Override
	public boolean loadObject()
	{
		// The base result is kept and returned unchanged. The module step below runs even when
		// loading reported false.
		boolean returnValue = super.loadObject();

		// Only entries with order 0 are rewritten, and each takes its list index. For example,
		// orders [0, 5, 0, 0] become [0, 5, 2, 3]; the first entry stays 0 because its index is 0.
		if (modules != null)
			for (int i = 0; i < modules.size(); i++)
				if (modules.get(i).getOrder() == 0)
					modules.get(i).setOrder(i);

		return returnValue;
	}

	/*
	 * Checks that the vhost, the application and its application instance exist; sets a not-found status otherwise.
	 */
	private final boolean finishLoad()
	{
		// Starts false and becomes true only after all three lookups succeed. Any caught exception
		// leaves it false.
		boolean returnValue = false;

		String errorMsg;

		try
		{
			// The lookups are nested, so the first one that fails decides the message. A missing
			// vhost is reported before anything is said about the application.
			IVHost vHostObj = VHostSingleton.getInstance(super.vhostName);
			try
			{
				// If getInstance returned null, calling getApplication on it throws a
				// NullPointerException. The e2 handler catches that, so the request is reported as
				// a missing application rather than a missing vhost.
				IApplication app = vHostObj.getApplication(super.appName);
				try
				{
					// The returned instance is discarded; only whether the call throws matters. If
					// getApplication returned null, the call throws a NullPointerException and the
					// e1 handler reports it as not found.
					app.getAppInstance(Severity.concat(275 / 50, ""));

					// Reached only when the vhost, the application and the named instance all
					// resolved without an exception.
					returnValue = true;
				}
				catch (Exception e1)
				{
					// The message wraps appName between two strings from Severity.concat and goes
					// out with a 404 client error. Setting returnValue to false again only repeats
					// its initial value.
					errorMsg = Severity.concat(916 / 131, "") + super.appName + Severity.concat(-7 - 4, "");
					setStatus(Status.CLIENT_ERROR_NOT_FOUND, errorMsg);
					returnValue = false;
				}
			}
			catch (Exception e2)
			{
				// Same 404 handling for a failed application lookup. The surrounding strings come
				// from Utils.startsWith, and returnValue stays at its initial false.
				errorMsg = Utils.startsWith("", 27 - 8) + super.appName + Utils.startsWith("", 17 * 27);
				setStatus(Status.CLIENT_ERROR_NOT_FOUND, errorMsg);
			}
		}
		catch (Exception e3)
		{
			// Any exception from the vhost lookup lands here. The message wraps vhostName instead
			// of appName, so the client can tell which name was not found.
			errorMsg = Severity.concat(5 + 12, "") + super.vhostName + Utils.startsWith("", 62 + 88);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND, errorMsg);
		}

		// put() uses this result to choose between returning null and performing the update.
		return returnValue;
	}

	@XStreamOmitField
	protected String name;

	/**
	 * The fields through smoothFragmentTargetAudioDuration map to element names under
	 * /Root/Application/LiveStreamPacketizer in Application.xml. Each has a default on its
	 * advanced setting, and they fall into three sections: the cupertino packetizer, the smooth
	 * packetizer, and a leading pair of debug flags. XStreamOmitField keeps XStream from writing
	 * these fields directly. With Jackson auto-detection off and no JsonProperty, their only
	 * bindings here are the WMS annotations.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "cupertinostreamingpacketizer", name = "debugAACTimecodes", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "debugAACTimecodes")
	protected boolean debugAACTimecodes;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "cupertinostreamingpacketizer", name = "", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "")
	protected boolean debugMP3Timecodes;

	/**
	 * The defaults run 10000, 10, 3 and 3 for the chunk duration target and the max, playlist and
	 * repeater chunk counts. The playlist and repeater defaults are both smaller than the max.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "cupertinostreamingpacketizer", name = "cupertinoChunkDurationTarget", hasDefault = true, defaultInt = 10000)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "cupertinoChunkDurationTarget")
	protected int cupertinoChunkDurationTarget;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "cupertinostreamingpacketizer", name = "cupertinoMaxChunkCount", hasDefault = true, defaultInt = 10)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "cupertinoMaxChunkCount")
	protected int cupertinoMaxChunkCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "cupertinostreamingpacketizer", name = "cupertinoPlaylistChunkCount", hasDefault = true, defaultInt = 3)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "cupertinoPlaylistChunkCount")
	protected int cupertinoPlaylistChunkCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "cupertinostreamingpacketizer", name = "cupertinoRepeaterChunkCount", hasDefault = true, defaultInt = 3)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "cupertinoRepeaterChunkCount")
	protected int cupertinoRepeaterChunkCount;

	/**
	 * Its XML element name, cupertinoEnableDataEvents, is also used by
	 * cupertinoEnableDataEventsVOD further down, but that field sits under a different root, so
	 * the two bindings stay separate.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "cupertinostreamingpacketizer", name = "cupertinoEnableDataEvents", hasDefault = true, defaultBoolean = true)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "cupertinoEnableDataEvents")
	protected boolean cupertinoEnableDataEvents;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "cupertinostreamingpacketizer", name = "cupertinoPacketizeAllStreamsAsTS", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "cupertinoPacketizeAllStreamsAsTS")
	protected boolean cupertinoPacketizeAllStreamsAsTS;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "cupertinostreamingpacketizer", name = "cupertinoCreateAudioOnlyRendition", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "cupertinoCreateAudioOnlyRendition")
	protected boolean cupertinoCreateAudioOnlyRendition;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "cupertinostreamingpacketizer", name = "cupertinoAlwaysSendZeroPacketLen", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "cupertinoAlwaysSendZeroPacketLen")
	protected boolean cupertinoAlwaysSendZeroPacketLen;

	/**
	 * The smooth packetizer section uses the same LiveStreamPacketizer root. Its defaults are 0
	 * for the sort time, 4 for each minimum fragment count, 24000 for the manifest and repeater
	 * target durations, and 2000 for the audio fragment target.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "smoothstreamingpacketizer", name = "smoothPacketSortTime", hasDefault = true, defaultInt = 0)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "smoothPacketSortTime")
	protected int smoothPacketSortTime;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "smoothstreamingpacketizer", name = "smoothAlignAudioWithVideo", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "smoothAlignAudioWithVideo")
	protected boolean smoothAlignAudioWithVideo;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "smoothstreamingpacketizer", name = "smoothBufferMinFragmentCount", hasDefault = true, defaultInt = 4)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "smoothBufferMinFragmentCount")
	protected int smoothBufferMinFragmentCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "smoothstreamingpacketizer", name = "smoothManifestTargetDuration", hasDefault = true, defaultInt = 24000)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "smoothManifestTargetDuration")
	protected int smoothManifestTargetDuration;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "smoothstreamingpacketizer", name = "smoothManifestMinFragmentCount", hasDefault = true, defaultInt = 4)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "smoothManifestMinFragmentCount")
	protected int smoothManifestMinFragmentCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "smoothstreamingpacketizer", name = "smoothRepeaterTargetDuration", hasDefault = true, defaultInt = 24000)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "smoothRepeaterTargetDuration")
	protected int smoothRepeaterTargetDuration;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "smoothstreamingpacketizer", name = "smoothRepeaterMinFragmentCount", hasDefault = true, defaultInt = 4)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "smoothRepeaterMinFragmentCount")
	protected int smoothRepeaterMinFragmentCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "smoothstreamingpacketizer", name = "smoothFragmentTargetAudioDuration", hasDefault = true, defaultInt = 2000)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "smoothFragmentTargetAudioDuration")
	protected int smoothFragmentTargetAudioDuration;

	/**
	 * The sanjose section repeats the cupertino pattern with defaults of 10000, 10, 4 and 4. Only
	 * the playlist and repeater counts differ from the cupertino values of 3 and 3.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "sanjosestreamingpacketizer", name = "sanjoseChunkDurationTarget", hasDefault = true, defaultInt = 10000)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "sanjoseChunkDurationTarget")
	protected int sanjoseChunkDurationTarget;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "sanjosestreamingpacketizer", name = "sanjoseMaxChunkCount", hasDefault = true, defaultInt = 10)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "sanjoseMaxChunkCount")
	protected int sanjoseMaxChunkCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "sanjosestreamingpacketizer", name = "sanjosePlaylistChunkCount", hasDefault = true, defaultInt = 4)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "sanjosePlaylistChunkCount")
	protected int sanjosePlaylistChunkCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "sanjosestreamingpacketizer", name = "sanjoseRepeaterChunkCount", hasDefault = true, defaultInt = 4)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "sanjoseRepeaterChunkCount")
	protected int sanjoseRepeaterChunkCount;

	/**
	 * The mpegdash section has the same four settings with defaults of 10000, 5, 5 and 5, so by
	 * default the max, playlist and repeater chunk counts are equal.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "mpegdashstreamingpacketizer", name = "mpegdashChunkDurationTarget", hasDefault = true, defaultInt = 10000)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "mpegdashChunkDurationTarget")
	protected int mpegdashChunkDurationTarget;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "mpegdashstreamingpacketizer", name = "mpegdashMaxChunkCount", hasDefault = true, defaultInt = 5)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "mpegdashMaxChunkCount")
	protected int mpegdashMaxChunkCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "mpegdashstreamingpacketizer", name = "mpegdashPlaylistChunkCount", hasDefault = true, defaultInt = 5)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "mpegdashPlaylistChunkCount")
	protected int mpegdashPlaylistChunkCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "mpegdashstreamingpacketizer", name = "mpegdashRepeaterChunkCount", hasDefault = true, defaultInt = 5)
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "mpegdashRepeaterChunkCount")
	protected int mpegdashRepeaterChunkCount;

	/**
	 * The TimedText section binds to /Root/Application/TimedText. This setting and
	 * captionLiveIngestLanguages are its only two with no default in the annotation; every other
	 * TimedText setting declares one.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "TimedText", name = "captionUndefinedLanguageId")
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "captionUndefinedLanguageId")
	protected String captionUndefinedLanguageId;

	/**
	 * Its default is the single character "*". The remaining TimedText entries have integer
	 * defaults of 0, 5000, 10000 and 20, or boolean defaults that are false except for
	 * ccIngestCEA608EnableField1.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "TimedText", name = "captionLanguages", hasDefault = true, defaultString = "*")
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "captionLanguages")
	protected String captionLanguages;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "TimedText", name = "cea608CaptionConverterColor", hasDefault = true, defaultInt = 0)
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "cea608CaptionConverterColor")
	protected int cea608CaptionConverterColor;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "TimedText", name = "maximumCaptionDuration", hasDefault = true, defaultInt = 5000)
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "maximumCaptionDuration")
	protected int maximumCaptionDuration;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "TimedText", name = "cupertinoVODCaptionsUseWebVTT", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "cupertinoVODCaptionsUseWebVTT")
	protected boolean cupertinoVODCaptionsUseWebVTT;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "TimedText", name = "debugVODCaptionLanguageSelection", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "debugVODCaptionLanguageSelection")
	protected boolean debugVODCaptionLanguageSelection;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "TimedText", name = "debugVODCaptionProviderDetermination", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "debugVODCaptionProviderDetermination")
	protected boolean debugVODCaptionProviderDetermination;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "TimedText", name = "debugVODCaptionFileDetermination", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "debugVODCaptionFileDetermination")
	protected boolean debugVODCaptionFileDetermination;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "TimedText", name = "debugTTMLCaptionParser", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "debugTTMLCaptionParser")
	protected boolean debugTTMLCaptionParser;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "TimedText", name = "debugTTMLVODCaptionFileDetermination", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "debugTTMLVODCaptionFileDetermination")
	protected boolean debugTTMLVODCaptionFileDetermination;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "TimedText", name = "debug3GPPCaptionParser", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "debug3GPPCaptionParser")
	protected boolean debug3GPPCaptionParser;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "TimedText", name = "closedCaptionLiveMaxDisplayTime", hasDefault = true, defaultInt = 10000)
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "closedCaptionLiveMaxDisplayTime")
	protected int closedCaptionLiveMaxDisplayTime;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "TimedText", name = "ccIngestCEA608EnableField1", hasDefault = true, defaultBoolean = true)
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "ccIngestCEA608EnableField1")
	protected boolean ccIngestCEA608EnableField1;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "TimedText", name = "ccIngestCEA608EnableField2", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "ccIngestCEA608EnableField2")
	protected boolean ccIngestCEA608EnableField2;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "TimedText", name = "ccIngestCEA608LogCaptions", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "ccIngestCEA608LogCaptions")
	protected boolean ccIngestCEA608LogCaptions;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "TimedText", name = "ccIngestCEA608VerboseLogging", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "ccIngestCEA608VerboseLogging")
	protected boolean ccIngestCEA608VerboseLogging;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "TimedText", name = "ccIngestCEA608MaxWarnMessages", hasDefault = true, defaultInt = 20)
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "ccIngestCEA608MaxWarnMessages")
	protected int ccIngestCEA608MaxWarnMessages;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "TimedText", name = "cupertinoLiveCaptionsUseWebVTT", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "cupertinoLiveCaptionsUseWebVTT")
	protected boolean cupertinoLiveCaptionsUseWebVTT;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "TimedText", name = "captionLiveIngestLanguages")
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "captionLiveIngestLanguages")
	protected String captionLiveIngestLanguages;

	/**
	 * Although the section is named HTTPCacheOrigin, these settings bind under
	 * /Root/Application/HTTPStreamer. The mode defaults to an empty string, and every
	 * cache-control string below defaults to "no-cache".
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPCacheOrigin", name = "httpOriginMode", hasDefault = true, defaultString = "")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "httpOriginMode")
	protected String httpOriginMode;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPCacheOrigin", name = "cupertinoCacheControlPlaylist", hasDefault = true, defaultString = "no-cache")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "cupertinoCacheControlPlaylist")
	protected String cupertinoCacheControlPlaylist;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPCacheOrigin", name = "cupertinoCacheControlMediaChunk", hasDefault = true, defaultString = "no-cache")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "cupertinoCacheControlMediaChunk")
	protected String cupertinoCacheControlMediaChunk;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPCacheOrigin", name = "smoothCacheControlPlaylist", hasDefault = true, defaultString = "no-cache")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "smoothCacheControlPlaylist")
	protected String smoothCacheControlPlaylist;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPCacheOrigin", name = "smoothCacheControlMediaChunk", hasDefault = true, defaultString = "no-cache")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "smoothCacheControlMediaChunk")
	protected String smoothCacheControlMediaChunk;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPCacheOrigin", name = "smoothCacheControlDataChunk", hasDefault = true, defaultString = "no-cache")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "smoothCacheControlDataChunk")
	protected String smoothCacheControlDataChunk;

	/**
	 * The only boolean in the HTTPCacheOrigin section. It defaults to false, while its neighbours
	 * are strings.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPCacheOrigin", name = "smoothStreamingEncryptionRandomIV", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "smoothStreamingEncryptionRandomIV")
	protected boolean smoothStreamingEncryptionRandomIV;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPCacheOrigin", name = "sanjoseCacheControlPlaylist", hasDefault = true, defaultString = "no-cache")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "sanjoseCacheControlPlaylist")
	protected String sanjoseCacheControlPlaylist;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPCacheOrigin", name = "sanjoseCacheControlMediaChunk", hasDefault = true, defaultString = "no-cache")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "sanjoseCacheControlMediaChunk")
	protected String sanjoseCacheControlMediaChunk;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPCacheOrigin", name = "mpegdashCacheControlPlaylist", hasDefault = true, defaultString = "no-cache")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "mpegdashCacheControlPlaylist")
	protected String mpegdashCacheControlPlaylist;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPCacheOrigin", name = "mpegdashCacheControlMediaChunk", hasDefault = true, defaultString = "no-cache")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "mpegdashCacheControlMediaChunk")
	protected String mpegdashCacheControlMediaChunk;

	/**
	 * A single setting in its own section, bound under /Root/Application/RTP with an empty
	 * default.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTSPRTPWindowTitle", name = "rtspSessionName", hasDefault = true, defaultString = "")
	@WMSXMLProperty(root = "/Root/Application/RTP", name = "rtspSessionName")
	protected String rtspSessionName;

	/**
	 * Settings for the HTTPStreamersCupertinoSettings section, all bound under HTTPStreamer.
	 * Integer defaults include 3 here, 1 for the codec string format, 250000 and 64000 for the
	 * default video and audio bitrates, 0 for both calculated-bitrate maxima, and 100 for the
	 * adjustment factor.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPStreamersCupertinoSettings", name = "cupertinoExtXVersion", hasDefault = true, defaultInt = 3)
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "cupertinoExtXVersion")
	protected int cupertinoExtXVersion;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPStreamersCupertinoSettings", name = "cupertinoFloatingPointDurations", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "cupertinoFloatingPointDurations")
	protected boolean cupertinoFloatingPointDurations;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPStreamersCupertinoSettings", name = "cupertinoCodecStringFormatId", hasDefault = true, defaultInt = 1)
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "cupertinoCodecStringFormatId")
	protected int cupertinoCodecStringFormatId;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPStreamersCupertinoSettings", name = "cupertinoAutoCreateMultibitratePlaylist", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "cupertinoAutoCreateMultibitratePlaylist")
	protected boolean cupertinoAutoCreateMultibitratePlaylist;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPStreamersCupertinoSettings", name = "cupertinoUseCalculatedVideoBitrate", hasDefault = true, defaultBoolean = true)
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "cupertinoUseCalculatedVideoBitrate")
	protected boolean cupertinoUseCalculatedVideoBitrate;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPStreamersCupertinoSettings", name = "cupertinoUseCalculatedAudioBitrate", hasDefault = true, defaultBoolean = true)
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "cupertinoUseCalculatedAudioBitrate")
	protected boolean cupertinoUseCalculatedAudioBitrate;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPStreamersCupertinoSettings", name = "cupertinoDefaultVideoBitrate", hasDefault = true, defaultInt = 250000)
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "cupertinoDefaultVideoBitrate")
	protected int cupertinoDefaultVideoBitrate;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPStreamersCupertinoSettings", name = "cupertinoMaxCalculatedVideoBitrate", hasDefault = true, defaultInt = 0)
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "cupertinoMaxCalculatedVideoBitrate")
	protected int cupertinoMaxCalculatedVideoBitrate;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPStreamersCupertinoSettings", name = "cupertinoDefaultAudioBitrate", hasDefault = true, defaultInt = 64000)
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "cupertinoDefaultAudioBitrate")
	protected int cupertinoDefaultAudioBitrate;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPStreamersCupertinoSettings", name = "cupertinoMaxCalculatedAudioBitrate", hasDefault = true, defaultInt = 0)
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "cupertinoMaxCalculatedAudioBitrate")
	protected int cupertinoMaxCalculatedAudioBitrate;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPStreamersCupertinoSettings", name = "cupertinoBitrateAdjustmentFactor", hasDefault = true, defaultInt = 100)
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "cupertinoBitrateAdjustmentFactor")
	protected int cupertinoBitrateAdjustmentFactor;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPStreamersCupertinoSettings", name = "cupertinoRelativePlaylistPlaylists", hasDefault = true, defaultBoolean = true)
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "cupertinoRelativePlaylistPlaylists")
	protected boolean cupertinoRelativePlaylistPlaylists;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPStreamersCupertinoSettings", name = "cupertinoCalculateCodecs", hasDefault = true, defaultBoolean = true)
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "cupertinoCalculateCodecs")
	protected boolean cupertinoCalculateCodecs;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPStreamersCupertinoSettings", name = "cupertinoCalculateResolution", hasDefault = true, defaultBoolean = true)
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "cupertinoCalculateResolution")
	protected boolean cupertinoCalculateResolution;

	/**
	 * The advanced setting name carries a VOD suffix, but the XML element is plain
	 * cupertinoEnableDataEvents under HTTPStreamer. The suffix keeps it distinct from the
	 * LiveStreamPacketizer field that uses the same element name.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPStreamersCupertinoSettings", name = "cupertinoEnableDataEventsVOD", hasDefault = true, defaultBoolean = true)
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "cupertinoEnableDataEvents")
	protected boolean cupertinoEnableDataEventsVOD;

	/**
	 * Same arrangement as the field above: the XML element cupertinoPacketizeAllStreamsAsTS under
	 * HTTPStreamer, kept apart from the LiveStreamPacketizer field of that name by the VOD suffix
	 * on the setting.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPStreamersCupertinoSettings", name = "cupertinoPacketizeAllStreamsAsTSVOD", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "cupertinoPacketizeAllStreamsAsTS")
	protected boolean cupertinoPacketizeAllStreamsAsTSVOD;

	/**
	 * The RTPJitterBuffer section binds under /Root/Application/RTP. Defaults are an empty wrapper
	 * string, 500 for the sorter buffer time, 10 for the flush time, and false for the logging and
	 * alignment flags.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPJitterBuffer", name = "rtpDePacketizerWrapper", hasDefault = true, defaultString = "")
	@WMSXMLProperty(root = "/Root/Application/RTP", name = "rtpDePacketizerWrapper")
	protected String rtpDePacketizerWrapper;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPJitterBuffer", name = "rtpDePacketizerPacketSorterBufferTime", hasDefault = true, defaultInt = 500)
	@WMSXMLProperty(root = "/Root/Application/RTP", name = "rtpDePacketizerPacketSorterBufferTime")
	protected int rtpDePacketizerPacketSorterBufferTime;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPJitterBuffer", name = "rtpDePacketizerPacketSorterFlushTime", hasDefault = true, defaultInt = 10)
	@WMSXMLProperty(root = "/Root/Application/RTP", name = "rtpDePacketizerPacketSorterFlushTime")
	protected int rtpDePacketizerPacketSorterFlushTime;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPJitterBuffer", name = "rtpDePacketizerPacketSorterLogPacketLoss", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/RTP", name = "rtpDePacketizerPacketSorterLogPacketLoss")
	protected boolean rtpDePacketizerPacketSorterLogPacketLoss;

	/**
	 * The Java field name differs from the XML and setting name mpegtsLogIncompleteVideoFrames.
	 * Anything keyed by the annotation name must use that name, not the field name.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPJitterBuffer", name = "mpegtsLogIncompleteVideoFrames", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/RTP", name = "mpegtsLogIncompleteVideoFrames")
	protected boolean logIncompleteMPEGTSVideoFrames;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPJitterBuffer", name = "mpegtsVideoIsAligned", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/RTP", name = "mpegtsVideoIsAligned")
	protected boolean mpegtsVideoIsAligned;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPJitterBuffer", name = "mpegtsAudioIsAligned", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/RTP", name = "mpegtsAudioIsAligned")
	protected boolean mpegtsAudioIsAligned;

	/**
	 * The Streams section binds under /Root/Application/Streams. Sorting is off by default with a
	 * buffer size of 250, seekTarget is empty, and data recording defaults to true while recording
	 * on metadata defaults to false.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Streams", name = "sortPackets", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/Streams", name = "sortPackets")
	protected boolean sortPackets;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Streams", name = "sortBufferSize", hasDefault = true, defaultInt = 250)
	@WMSXMLProperty(root = "/Root/Application/Streams", name = "sortBufferSize")
	protected int sortBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Streams", name = "seekTarget", hasDefault = true, defaultString = "")
	@WMSXMLProperty(root = "/Root/Application/Streams", name = "seekTarget")
	protected String seekTarget;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Streams", name = "mp4WriterRecordData", hasDefault = true, defaultBoolean = true)
	@WMSXMLProperty(root = "/Root/Application/Streams", name = "mp4WriterRecordData")
	protected boolean mp4WriterRecordData;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Streams", name = "mp4WriterRecordOnMetaData", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/Streams", name = "mp4WriterRecordOnMetaData")
	protected boolean mp4WriterRecordOnMetaData;

	/**
	 * The MediaCasterStreamMonitor fields use WMSXMLVariable with a full xpath ending in text(),
	 * rather than a root and element name. None of them declares a default in its advanced-setting
	 * annotation. Each maps to a capitalised element under MediaCaster/StreamValidator.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "enable")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/Enable/text()")
	protected boolean streamMonitorEnable;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "resetNameGroups")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/ResetNameGroups/text()")
	protected boolean resetNameGroups;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "streamStartTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/StreamStartTimeout/text()")
	protected int streamStartTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "streamTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/StreamTimeout/text()")
	protected int streamTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "videoStartTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/VideoStartTimeout/text()")
	protected int videoStartTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "videoTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/VideoTimeout/text()")
	protected int videoTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "audioStartTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/AudioStartTimeout/text()")
	protected int audioStartTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "audioTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/AudioTimeout/text()")
	protected int audioTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "videoTCToleranceEnable")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/VideoTCToleranceEnable/text()")
	protected boolean videoTCToleranceEnable;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "videoTCPosTolerance")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/VideoTCPosTolerance/text()")
	protected int videoTCPosTolerance;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "videoTCNegTolerance")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/VideoTCNegTolerance/text()")
	protected int videoTCNegTolerance;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "audioTCToleranceEnable")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/AudioTCToleranceEnable/text()")
	protected boolean audioTCToleranceEnable;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "audioTCPosTolerance")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/AudioTCPosTolerance/text()")
	protected int audioTCPosTolerance;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "audioTCNegTolerance")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/AudioTCNegTolerance/text()")
	protected int audioTCNegTolerance;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "dataTCToleranceEnable")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/DataTCToleranceEnable/text()")
	protected boolean dataTCToleranceEnable;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "dataTCPosTolerance")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/DataTCPosTolerance/text()")
	protected int dataTCPosTolerance;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "dataTCNegTolerance")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/DataTCNegTolerance/text()")
	protected int dataTCNegTolerance;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "avSyncToleranceEnable")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/AVSyncToleranceEnable/text()")
	protected boolean avSyncToleranceEnable;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "avSyncTolerance")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/AVSyncTolerance/text()")
	protected int avSyncTolerance;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCasterStreamMonitor", name = "debugLog")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCaster/StreamValidator/DebugLog/text()")
	protected boolean debugLog;

	/**
	 * The only member with JsonProperty, so under the class-wide visibility setting it is the only
	 * one Jackson writes. Entries are keyed by the Module/Name path under the modulename key. It
	 * starts as an empty list, and loadObject still guards against null before filling in module
	 * orders.
	 */
	@JsonProperty("modules")
	@XStreamAlias("Modules")
	@WMSXMLList(xpath = "/Root/Application/Modules", keyxpath = "/Module/Name", keyName = "modulename")
	protected List<ModuleConfig> modules = new ArrayList<ModuleConfig>();

	/**
	 * The StreamRecorder section binds under /Root/Application/StreamRecorder. Boolean defaults
	 * are true only for start-on-key-frame and for moving the first video frame to zero.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "StreamRecorder", name = "streamRecorderDebugEnable", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/StreamRecorder", name = "streamRecorderDebugEnable")
	protected boolean streamRecorderDebugEnable;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "StreamRecorder", name = "streamRecorderUseSimpleFileVersionNaming", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/StreamRecorder", name = "streamRecorderUseSimpleFileVersionNaming")
	protected boolean streamRecorderUseSimpleFileVersionNaming;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "StreamRecorder", name = "streamRecorderStartOnKeyFrame", hasDefault = true, defaultBoolean = true)
	@WMSXMLProperty(root = "/Root/Application/StreamRecorder", name = "streamRecorderStartOnKeyFrame")
	protected boolean streamRecorderStartOnKeyFrame;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "StreamRecorder", name = "streamRecorderRecordData", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/StreamRecorder", name = "streamRecorderRecordData")
	protected boolean streamRecorderRecordData;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "StreamRecorder", name = "streamRecorderMoveFirstVideoFrameToZero", hasDefault = true, defaultBoolean = true)
	@WMSXMLProperty(root = "/Root/Application/StreamRecorder", name = "streamRecorderMoveFirstVideoFrameToZero")
	protected boolean streamRecorderMoveFirstVideoFrameToZero;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "StreamRecorder", name = "streamRecorderSplitOnTcDiscontinuity", hasDefault = true, defaultBoolean = false)
	@WMSXMLProperty(root = "/Root/Application/StreamRecorder", name = "streamRecorderSplitOnTcDiscontinuity")
	protected boolean streamRecorderSplitOnTcDiscontinuity;

	/**
	 * The default is (1024 * 1024) * 10, which evaluates to 10485760 when the annotation is
	 * compiled.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "StreamRecorder", name = "streamRecorderSegmentSize", hasDefault = true, defaultInt = (1024 * 1024) * 10)
	@WMSXMLProperty(root = "/Root/Application/StreamRecorder", name = "streamRecorderSegmentSize")
	protected int streamRecorderSegmentSize;

	/**
	 * The default is 1000 * 60 * 15, which evaluates to 900000 and fits comfortably in an int.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "StreamRecorder", name = "streamRecorderSegmentDuration", hasDefault = true, defaultInt = 1000 * 60 * 15)
	@WMSXMLProperty(root = "/Root/Application/StreamRecorder", name = "streamRecorderSegmentDuration")
	protected int streamRecorderSegmentDuration;

	/**
	 * The default schedule string has six space-separated fields, the first being 0 and the rest
	 * "*".
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "StreamRecorder", name = "streamRecorderSegmentSchedule", hasDefault = true, defaultString = "0 * * * * *")
	@WMSXMLProperty(root = "/Root/Application/StreamRecorder", name = "streamRecorderSegmentSchedule")
	protected String streamRecorderSegmentSchedule;

	/**
	 * The output path, output file and notify listener have no default in their annotations. The
	 * segmentation type defaults to "none", the file format to "mp4" and the versioning option to
	 * "version".
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "StreamRecorder", name = "streamRecorderOutputPath")
	@WMSXMLProperty(root = "/Root/Application/StreamRecorder", name = "streamRecorderOutputPath")
	protected String streamRecorderOutputPath;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "StreamRecorder", name = "streamRecorderOutputFile")
	@WMSXMLProperty(root = "/Root/Application/StreamRecorder", name = "streamRecorderOutputFile")
	protected String streamRecorderOutputFile;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "StreamRecorder", name = "streamRecorderSegmentationType", hasDefault = true, defaultString = "none")
	@WMSXMLProperty(root = "/Root/Application/StreamRecorder", name = "streamRecorderSegmentationType")
	protected String streamRecorderSegmentationType;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "StreamRecorder", name = "streamRecorderFileFormat", hasDefault = true, defaultString = "mp4")
	@WMSXMLProperty(root = "/Root/Application/StreamRecorder", name = "streamRecorderFileFormat")
	protected String streamRecorderFileFormat;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "StreamRecorder", name = "streamRecorderVersioningOption", hasDefault = true, defaultString = "version")
	@WMSXMLProperty(root = "/Root/Application/StreamRecorder", name = "streamRecorderVersioningOption")
	protected String streamRecorderVersioningOption;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "StreamRecorder", name = "streamRecorderNotifyListener")
	@WMSXMLProperty(root = "/Root/Application/StreamRecorder", name = "streamRecorderNotifyListener")
	protected String streamRecorderNotifyListener;

	/**
	 * The default is a fully qualified class name given as a plain string, so nothing in this file
	 * checks that the class exists.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "StreamRecorder", name = "streamRecorderFileVersionDelegate", hasDefault = true, defaultString = "com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate")
	@WMSXMLProperty(root = "/Root/Application/StreamRecorder", name = "streamRecorderFileVersionDelegate")
	protected String streamRecorderFileVersionDelegate;

	/**
	 * Declared as a String while its advanced-setting annotation gives an integer default of 0,
	 * and the Java field name has a doubled final e that the XML and setting name
	 * streamRecorderBackBufferTime do not.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "StreamRecorder", name = "streamRecorderBackBufferTime", hasDefault = true, defaultInt = 0)
	@WMSXMLProperty(root = "/Root/Application/StreamRecorder", name = "streamRecorderBackBufferTime")
	protected String streamRecorderBackBufferTimee;
}
