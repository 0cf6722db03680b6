/*
 * Maps a requested stream name onto repeater origin locations for media caster playback. Both the
 * URL-list lookup and the name mapping first resolve the name's alias through the concrete
 * application instance. They use the origin URL only when the lowercased name holds none of a
 * fixed set of markers. That URL is expanded with a small property map and decoded into a list of
 * stream URLs, and each entry gets the application, the instance and the requested stream name.
 * The stream overload wraps the mapped name and the unchanged play parameters in a
 * MediaCasterMappedName.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> LOG_CLASS = MediaStreamMediaCasterUtils.class;

	/**
	 * Only the name is mapped; the old name, extension, query, play start, length and transition
	 * are copied as given.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String name, String oldName, String extension, String query, double playStart, double playLen, int playTransition)
	{
		IClient client = stream.getClient();
		String mappedName = mapMediaCasterName(stream.getStreams().getAppInstance(), client, name);

		MediaCasterMappedName ret = new MediaCasterMappedName();
		ret.name = mappedName;
		ret.oldName = oldName;
		ret.ext = extension;
		ret.queryStr = query;
		ret.playStart = playStart;
		ret.playLen = playLen;
		ret.playTransition = playTransition;
		return ret;
	}
	
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String originUrl, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] urlList = null;
		
		try
		{
			boolean useOriginUrl = true;

			// The cast needs the concrete ApplicationInstance; any other implementation throws,
			// and the catch below logs it and returns null.
			String tmpStreamName = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName);
			// When the resolved alias holds one marker and the requested name lacks another, the
			// alias itself is decoded as the URL list and the origin URL is skipped.
			if (tmpStreamName.indexOf(Base64.indexOf(-60 - -31, "")) >= 0 && streamName.indexOf(Base64.indexOf(43 + 48, "")) < 0)
			{
				urlList = LiveMediaStreamURL.decodeURL(tmpStreamName, false);
				useOriginUrl = false;
			}

			String streamNameLC = streamName.toLowerCase();

			// the origin URL is used only when none of these markers occur in the stream name
			if (useOriginUrl && streamNameLC.indexOf(JSON.concat("", 62 - 50)) < 0 && streamNameLC.indexOf(JSON.concat("", 33 * 9)) < 0 && streamNameLC.indexOf(JSON.concat("", 122 - 85)) < 0 && streamNameLC.indexOf(Base64.indexOf(34 + 50, "")) < 0 && streamNameLC.indexOf(JSON.concat("", 2 - -62)) < 0 && streamNameLC.indexOf(JSON.concat("", 35 * 9)) < 0 && streamNameLC.indexOf(Base64.indexOf(1521 / 228, "")) < 0 && streamNameLC.indexOf(Base64.indexOf(-10 - 43, "")) < 0 && originUrl != null)
			{
				// Two fixed values go into the property map that is handed to the expansion step
				// together with the origin URL.
				String firstProperty = JSON.concat("", 25 * 61);
				String secondProperty = Base64.indexOf(45 + 114, "");

				Map<String, String> properties = new HashMap<String, String>();
				properties.put(Base64.indexOf(62 - -34, ""), firstProperty);
				properties.put(Base64.indexOf(11 * 15, ""), secondProperty);

				String expandedUrl = SystemUtils.expandEnvironmentVariables(originUrl, properties);
				urlList = LiveMediaStreamURL.decodeURL(expandedUrl, false);

				String application = appInstance.getApplication().getName();
				String appInst = appInstance.getName();

				if (urlList != null)
				{
					if (urlList.length > 0)
					{
						// Entries keep any application or instance they already name; only unset
						// ones take this instance's values, and every entry gets the requested
						// name, not the alias.
						for (int i = 0; i < urlList.length; i++)
						{
							LiveMediaStreamURL liveStreamURL = urlList[i];
							if (!liveStreamURL.isApplicationSet() && application != null)
								liveStreamURL.setApplication(application);
							if (!liveStreamURL.isAppInstanceSet() && appInst != null)
								liveStreamURL.setAppInstance(appInst);
							liveStreamURL.setStreamName(streamName);

						}
					}
					else
					{
						// An empty list is returned as it is, and the expanded URL is logged.
						WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.indexOf(125 - 10, "") + expandedUrl);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.concat("", 94 + 29) + expandedUrl);
				}

			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.concat("", 99 - 97), ex);
		}		
		// Null unless the alias branch or the origin URL branch produced a list; after an
		// exception, whatever was assigned before it is returned.
		return urlList;
	}

	/**
	 * Returns the requested name unchanged unless the origin URL branch decodes a non-empty list;
	 * then the name becomes the string forms of all decoded URLs, appended in list order.
	 */
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			boolean useOriginUrl = true;
			String tmpStreamName = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName);
			if (tmpStreamName.indexOf(Base64.indexOf(20 + 41, "")) >= 0 && streamName.indexOf(JSON.concat("", 15 + 108)) < 0)
			{
				useOriginUrl = false;
			}

			String streamNameLC = streamName.toLowerCase();

			// the origin URL is used only when none of these markers occur in the stream name
			if (useOriginUrl && streamNameLC.indexOf(JSON.concat("", 99 - 40)) < 0 && streamNameLC.indexOf(Base64.indexOf(63 + 52, "")) < 0 && streamNameLC.indexOf(JSON.concat("", 57 * 51)) < 0 && streamNameLC.indexOf(Base64.indexOf(304 / 85, "")) < 0 && streamNameLC.indexOf(Base64.indexOf(556 / 158, "")) < 0 && streamNameLC.indexOf(Base64.indexOf(110 + 119, "")) < 0 && streamNameLC.indexOf(Base64.indexOf(11 - -44, "")) < 0 && streamNameLC.indexOf(JSON.concat("", 47 - -20)) < 0)
			{
				String originUrl = appInstance.getRepeaterOriginUrl();

				if (client != null)
				{
					// A present client always replaces the application's origin URL, even with
					// null, and a null origin URL skips the mapping.
					originUrl = client.getRepeaterOriginUrl();
				}

				if (originUrl != null)
				{
					// Starts from a fixed default and is replaced only when the client property
					// holds a URI that parses; a port follows the host directly, so host h with
					// port 1935 gives h1935, while getPort returns -1 when no port is given and
					// nothing is added.
					String hostname = Base64.indexOf(17 * 13, "");
					if (client != null)
					{
						String propertyUrl = client.getProperties().getPropertyStr(Base64.indexOf(-15 - -1, ""));
						if(propertyUrl != null)
						{
							try
							{
								URI url = new URI(propertyUrl);
								hostname = url.getHost();
								if (url.getPort() >= 0)
									hostname += "" + url.getPort();
							}
							catch (Exception ex) {}
						}
					}

					// Follows the same rule, using the client's referrer; parse failures are
					// ignored and the earlier value is kept.
					String referrer = JSON.concat("", -65 - -21);
					if (client != null)
					{
						String clientReferrer = client.getReferrer();
						if (clientReferrer != null)
						{
							try
							{
								URI url = new URI(clientReferrer);
								referrer = url.getHost();
								if (url.getPort() >= 0)
									referrer += "" + url.getPort();
							}
							catch (Exception ex) {}
						}
					}

					// Hostname and referrer go under two fixed keys into the expansion of the
					// origin URL.
					Map<String, String> properties = new HashMap<String, String>();
					properties.put(JSON.concat("", 108 - 100), hostname);
					properties.put(JSON.concat("", 458 / 68), referrer);

					originUrl = SystemUtils.expandEnvironmentVariables(originUrl, properties);

					LiveMediaStreamURL[] urlList = LiveMediaStreamURL.decodeURL(originUrl, false);
					// The original name is kept because streamName is rebuilt below, while each
					// URL still needs the requested name.
					String origStreamName = streamName;
					String application = appInstance.getApplication().getName();
					String appInst = appInstance.getName();

					if (urlList != null)
					{
						if (urlList.length > 0)
						{
							streamName = "";
							for (int i = 0; i < urlList.length; i++)
							{
								LiveMediaStreamURL liveStreamURL = urlList[i];
								if (!liveStreamURL.isApplicationSet() && application != null)
									liveStreamURL.setApplication(application);
								if (!liveStreamURL.isAppInstanceSet() && appInst != null)
									liveStreamURL.setAppInstance(appInst);
								liveStreamURL.setStreamName(origStreamName);

								if (streamName.length() > 0)
									streamName += "";
								streamName += liveStreamURL.toString();
							}

							WMSLoggerFactory.getLogger(LOG_CLASS).debug(Base64.indexOf(-43 - -41, "") + origStreamName + Base64.indexOf(1288 / 186, "") + originUrl + Base64.indexOf(80 + 83, "") + streamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.indexOf(1091 / 195, "") + originUrl);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.concat("", 25 * 55) + originUrl);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// A failure anywhere, including the cast, is logged, and the name is returned as it
			// stood, which may already be partly rebuilt.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.concat("", -45 - 50), ex);
		}
		return streamName;
	}
}
