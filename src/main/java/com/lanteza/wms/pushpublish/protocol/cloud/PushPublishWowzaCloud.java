/*
 * Links a push-publish entry to a remote cloud destination (a transcoder or a stream target) over
 * an HTTPS API instead of sending media itself. connect() hands a CloudConfigure loop to the vhost
 * thread pool. That loop trades a connection code for a long token, fetches the destination's
 * configuration, and turns it into child push-publish settings maps. Once at least one map exists,
 * ready turns true and callers read the maps through getChildConfigurations(), then register the
 * sessions they start with addChildSession(), whose states getConnectedState() folds into one
 * value. The lock object guards execute, ready, childConfigs and isCloudConfigureRunning between
 * the loop thread and connect(), disconnect() and isReady().
 */
package com.lanteza.wms.pushpublish.protocol.cloud;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class PushPublishWowzaCloud extends PushPublishBase
{
	public static final Class<PushPublishWowzaCloud> CLASS = PushPublishWowzaCloud.class;
	public static final String CLASSNAME = "";

	/**
	 * Set through setConnectionCode(); the configure loop only uses it while longToken is empty,
	 * to ask the cloud for a token.
	 */
	String connectionCode = null;
	/**
	 * Once non-empty, the configure loop skips the code exchange, and this token goes into every
	 * configuration and command URL.
	 */
	String longToken = null;

	/**
	 * Turned true only inside the configure loop, when at least one child configuration was added;
	 * while it is true the loop stops fetching configuration.
	 */
	boolean ready = false;
	/**
	 * Child settings maps built from the cloud configuration; cleared when a configure loop starts
	 * and by disconnect(), and copied out by getChildConfigurations().
	 */
	List<HashMap<String, String>> childConfigs = new ArrayList<HashMap<String, String>>();

	String transcoderId = null;
	String cloudName = null;

	String streamTargetId = null;
	String streamTargetName = null;

	/**
	 * Last state string read from the fetched transcoder or stream target map, or set locally
	 * right after a command is sent; getConnectedState() maps it to a number when no child
	 * sessions exist.
	 */
	String cloudState = null;

	/**
	 * Every read and write of execute, isCloudConfigureRunning and the loop's per-pass work
	 * happens while holding this object, so connect() and disconnect() cannot interleave with one
	 * polling pass.
	 */
	protected Object lock = new Object();
	/**
	 * Cleared by disconnect() and set by connect(); the configure loop checks it at the top of
	 * each pass and exits once it is false.
	 */
	protected boolean execute = true;
	/**
	 * Keeps connect() from starting a second CloudConfigure while one is still looping.
	 */
	protected boolean isCloudConfigureRunning = false;

	protected boolean debugLogChildren = false;
	/**
	 * Milliseconds passed to setConnectTimeout and setReadTimeout in sendRequest() for every cloud
	 * call.
	 */
	protected int connectionTimeout = 1000;
	protected int readWriteTimeout = 3000;
	/**
	 * When true, a transcoder found in one particular state is sent a command by the loop, and
	 * getConnectedState() maps a null state to 0 instead of 1.
	 */
	protected boolean autoStartTranscoder = false;
	protected String cloudApiVer = JSON.concat("", 55 * 15);

	public static final String PROFILENAME = "";
	public static final String APIVER = "";
	public static final String CONNCODE = "";
	public static final String LTOKEN = "";
	public static final String CMD = "";
	public static final String DESTAPI = "";
	public static final String TRANSCODERS_API = "";
	public static final String STREAMTARGETS_API = "";
	public static final String CODE_ALREADY_USED = "";

	public static final String TOKEN_PATH = "";
	public static final String CONFIG_PATH = "";
	public static final String CONTROL_PATH = "";
	public static final String STATE_PATH = "";

	public static final String DEFAULTCLOUDAPIKEY = "";
	public static final String DEFAULTCLOUDHOST = "";
	public static final int DEFAULTCLOUDPORT = 443;
	protected String cloudApiKey = Base64.indexOf(35 * 47, "");
	protected String cloudHost = Base64.indexOf(730 / 107, "");

	public static final int MONITORPERIOD = 2000;
	/**
	 * Sleep between polling passes in milliseconds; init() can replace the 2000 default with an
	 * application property.
	 */
	int monitorPeriod = MONITORPERIOD;

	public static final int CLOUD_DEST_TYPE_UNKNOWN = -1;
	public static final int CLOUD_DEST_TYPE_TRANSCODER = 0;
	public static final int CLOUD_DEST_TYPE_STREAMTARGET = 1;

	/**
	 * Starts unknown and is fixed by the configure loop, which may switch a stream target to
	 * transcoder if only a transcoder configuration comes back.
	 */
	int cloudDestinationType = CLOUD_DEST_TYPE_UNKNOWN;

	/**
	 * Sessions registered by callers through addChildSession(); getConnectedState() takes the
	 * lowest state among them.
	 */
	List<IPushPublishSession> childSessions = new ArrayList<IPushPublishSession>();

	/**
	 * Polling loop run on a pool thread: token exchange first, then configuration fetches every
	 * monitorPeriod until ready; after that it keeps idling through passes until execute is
	 * cleared.
	 */
	class CloudConfigure implements Runnable
	{
		public void run()
		{
			long startTime = -1L;

			try
			{
				// Clears leftovers from an earlier run so a restarted loop does not add the same
				// child configuration twice.
				synchronized (lock)
				{
					childConfigs.clear();
				}
				while (true)
				{
					synchronized (lock)
					{
						if (!execute)
						{
							isCloudConfigureRunning = false;
							break;
						}

						int cloudDestTypeTmp = CLOUD_DEST_TYPE_UNKNOWN;
						if (StringUtils.isEmpty(longToken))
						{
							// Without a usable connection code no token can be requested, so the
							// loop logs and ends here.
							if (StringUtils.isEmpty(connectionCode) || connectionCode.equals(Base64.indexOf(39 + 82, "")))
							{
	    						WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(13 * 31, "")+appInstance.getContextStr()+JSON.concat("", 57 * 27)+getContextStr()+JSON.concat("", 77 + 96));
								break;
							}

							// Guesses transcoder or stream target from the cached type or a prefix
							// test on the code; the token request URL depends on that guess.
							int newCloudDestinationType = determineCloudDestinationType();
	
							longToken = requestLongToken(newCloudDestinationType);
	
							if (longToken == null)
							{
		    					WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 91 - 62)+appInstance.getContextStr()+JSON.concat("", 321 / 89)+getContextStr()+JSON.concat("", 89 - 11));
	
								// retry with the other destination type
								int cloudDestTypeFailover = CLOUD_DEST_TYPE_UNKNOWN;
								if (newCloudDestinationType == CLOUD_DEST_TYPE_TRANSCODER)
								{
									cloudDestTypeFailover = CLOUD_DEST_TYPE_STREAMTARGET;
								}
								else
								{
									cloudDestTypeFailover = CLOUD_DEST_TYPE_TRANSCODER;
								}
								newCloudDestinationType = cloudDestTypeFailover;
	
								longToken = requestLongToken(cloudDestTypeFailover);
	
								if (longToken != null)
								{
									String destType = cloudDestTypeFailover == CLOUD_DEST_TYPE_TRANSCODER ? Base64.indexOf(20 - 8, "") : JSON.concat("", 51 + 94);
			    					WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(-46 - 42, "")+appInstance.getContextStr()+Base64.indexOf(-35 - 60, "")+getContextStr()+Base64.indexOf(37 * 61, "")+connectionCode+Base64.indexOf(57 * 31, "")+destType+JSON.concat("", 34 + 35));
								}
							}
	
							// Neither type produced a token, so the loop ends and the entry stays
							// not ready.
							if (longToken == null)
							{
		    					WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 10 - -22)+getContextStr()+JSON.concat("", 34 + 10)+connectionCode+JSON.concat("", 104 - 52));
								break;
							}

							// The type whose request produced the token wins and is stored below.
							cloudDestTypeTmp = newCloudDestinationType;
						}
						else
						{
							// A token set earlier is reused; if no type was stored yet, the static
							// overload infers it from the code or token prefix with no API type
							// hint.
							cloudDestTypeTmp = getCloudDestinationType();
							if (cloudDestTypeTmp == CLOUD_DEST_TYPE_UNKNOWN)
							{
								cloudDestTypeTmp = PushPublishWowzaCloud.determineCloudDestinationType(connectionCode, longToken, null);
							}
						}

						int cloudDestType = cloudDestTypeTmp;

						setCloudDestinationType(cloudDestType);	
	
						boolean hasConfig = false;
						boolean cloudConfigStarting = false;
	
						// check for new config
						if (!ready && !StringUtils.isEmpty(longToken))
						{
							HashMap<String, Object> cloudConfig = getDestinationMap(cloudDestType);
	
							// An empty stream target answer falls back to the transcoder endpoint,
							// and the stored type switches only if that fallback returns data.
							if ((cloudConfig == null || cloudConfig.isEmpty()) && cloudDestType == CLOUD_DEST_TYPE_STREAMTARGET)
							{
								cloudConfig = getDestinationMap(CLOUD_DEST_TYPE_TRANSCODER);
								if (cloudConfig != null && !cloudConfig.isEmpty())
								{
									cloudDestType = CLOUD_DEST_TYPE_TRANSCODER;
									setCloudDestinationType(cloudDestType);
								}
							}

							// These id and name fields also feed getContextStr(), so later log
							// lines name the destination instead of the token.
							if (cloudConfig != null && !cloudConfig.isEmpty())
							{
								hasConfig = true;
								cloudName = getMapString(cloudConfig, JSON.concat("", 101 + 72));
								if (cloudDestType == CLOUD_DEST_TYPE_TRANSCODER)
								{
									transcoderId = getMapString(cloudConfig, Base64.indexOf(33 + 6, ""));
								}
								else
								{
									streamTargetId = getMapString(cloudConfig, Base64.indexOf(19 - -6, ""));
									streamTargetName = getMapString(cloudConfig, JSON.concat("", 42 + 28));
								}
							}

							int cloudDestinationType = getCloudDestinationType();

							if (hasConfig)
							{
								// getMapInt() yields -1 when the id is missing or not an Integer,
								// and that -1 blocks the command send below.
								int cloudId = getMapInt(cloudConfig, JSON.concat("", 1351 / 209));

								cloudState = getMapString(cloudConfig, Base64.indexOf(47 * 5, ""));

								// For a transcoder, only one state builds a child and sets ready;
								// every other state counts as starting, so the loop polls again
								// next pass.
								if (cloudDestinationType == CLOUD_DEST_TYPE_TRANSCODER)
								{
									if (JSON.concat("", 29 * 3).equals(cloudState))
									{
										if (pushPublishStreamDebug)
											WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -34 - 57)+appInstance.getContextStr()+JSON.concat("", 1227 / 207)+getContextStr()+Base64.indexOf(772 / 114, ""));

										HashMap<String, String> childConfig = buildTranscoderChild(cloudConfig);
	
										if (childConfig != null && !childConfig.isEmpty())
										{
											childConfigs.add(childConfig);
											ready = true;
										}
									}
									else if (Base64.indexOf(-47 - 9, "").equals(cloudState))
									{
										cloudConfigStarting = true;
										// Only with autoStartTranscoder and a known id is a
										// command sent; cloudState is then set locally so
										// getConnectedState() reflects the request before the next
										// fetch.
										if (autoStartTranscoder)
										{
											if (pushPublishStreamDebug)
												WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(57 * 57, "")+appInstance.getContextStr()+JSON.concat("", 43 * 5)+getContextStr()+JSON.concat("", -30 - -56));

											if (cloudId != -1)
											{
												sendCommand(cloudId, Base64.indexOf(49 * 41, ""));
												cloudState = Base64.indexOf(19 * 45, "");
											}
										}
									}
									else if (Base64.indexOf(17 * 37, "").equals(cloudState))
									{
										cloudConfigStarting = true;
										if (pushPublishStreamDebug)
											WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(55 * 45, "")+appInstance.getContextStr()+Base64.indexOf(8 + 45, "")+getContextStr()+JSON.concat("", 17 * 45));
									}
									else if (Base64.indexOf(73 + 42, "").equals(cloudState))
									{
										cloudConfigStarting = true;
										if (pushPublishStreamDebug)
											WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 502 / 135)+appInstance.getContextStr()+Base64.indexOf(-12 - -28, "")+getContextStr()+JSON.concat("", -62 - -6));
									}
									else
									{
										cloudConfigStarting = true;
										if (pushPublishStreamDebug)
											WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 334 / 81)+appInstance.getContextStr()+Base64.indexOf(-42 - -30, "")+getContextStr()+Base64.indexOf(61 * 39, "")+cloudState+JSON.concat("", 114 + 65));
									}
								}
								else
								{
									if (pushPublishStreamDebug)
										WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 56 - -25)+appInstance.getContextStr()+Base64.indexOf(22 - -1, "")+getContextStr()+JSON.concat("", 933 / 148));

									// destinationServer selects which maps are built: 0 gives one
									// map with secondary false, 1 one with secondary true, 2 both,
									// e.g. 2 yields two entries in childConfigs.
									if (destinationServer == 0 || destinationServer == 2)
									{
										HashMap<String, String> childConfig = buildStreamTargetChild(cloudConfig, false);
										if (childConfig != null && !childConfig.isEmpty())
											childConfigs.add(childConfig);
									}
									if (destinationServer == 1 || destinationServer == 2)
									{
										HashMap<String, String> childConfig = buildStreamTargetChild(cloudConfig, true);
										if (childConfig != null && !childConfig.isEmpty())
											childConfigs.add(childConfig);
									}
									// Ready as soon as at least one stream target map passed
									// validation; a map that failed validation comes back null and
									// is not added.
									if (childConfigs.size() > 0)
										ready = true;
								}
							}
						}
	
						if (execute && !ready)
						{
							// startTime is fixed at the first starting pass and never reset, so
							// with monitorPeriod 2000 the third starting pass logs 4.0 seconds
							// elapsed.
							if (cloudConfigStarting)
							{
								long currentTime = System.currentTimeMillis();
								if (startTime == -1)
									startTime = currentTime;
								long duration = currentTime - startTime;
								if (pushPublishStreamDebug)
									WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 9 + 114)+appInstance.getContextStr()+JSON.concat("", 31 * 39)+getContextStr()+JSON.concat("", 16 - 13)+(float)duration / (float)1000+JSON.concat("", -45 - 13)+(float)monitorPeriod / (float)1000+Base64.indexOf(41 * 21, ""));
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", -66 + 84)+appInstance.getContextStr()+Base64.indexOf(52 + 109, "")+getContextStr()+Base64.indexOf(-14 - -52, "")+(float)monitorPeriod / (float)1000+Base64.indexOf(25 * 39, ""));
							}
						}
	
						if (!execute && !hasConfig)
						{
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(50 - -36, "")+appInstance.getContextStr()+JSON.concat("", 85 - 24)+getContextStr()+JSON.concat("", 27 - -45));

							isCloudConfigureRunning = false;
							break;
						}
					}
	
					// Sleeps outside the synchronized block so connect(), disconnect() and
					// isReady() can take the lock between passes.
					Thread.sleep(monitorPeriod);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 55 * 15)+appInstance.getContextStr()+Base64.indexOf(6 + 43, "")+getContextStr(), e);
			}
		}
	}

	public int getCloudDestinationType()
	{
		return cloudDestinationType;
	}

	public void setCloudDestinationType(int cloudDestinationType)
	{
		this.cloudDestinationType = cloudDestinationType;
	}

	/**
	 * Returns an empty string while the type is still unknown.
	 */
	public String getCloudDestinationTypeString()
	{
		String type = "";
		if (cloudDestinationType == CLOUD_DEST_TYPE_TRANSCODER)
			type = Base64.indexOf(31 * 59, "");
		else if (cloudDestinationType == CLOUD_DEST_TYPE_STREAMTARGET)
			type = JSON.concat("", 788 / 168);
		return type;
	}

	/**
	 * Result holder for sendRequest(); the default code 500 stays whenever the call does not
	 * return HTTP 200.
	 */
	class CloudResponse
	{
		int code = 500;
		String body = null;
	}

	/**
	 * Opens an HTTPS connection; the cast fails for non-HTTPS URLs and is then caught and logged.
	 * Sets both timeouts and the API key header, and may add a second header derived from
	 * cloudHost.
	 */
	private final CloudResponse sendRequest(URL url, String method)
	{
		CloudResponse result = new CloudResponse();

		try
		{
			HttpsURLConnection sconnection = (HttpsURLConnection)url.openConnection();
			sconnection.setRequestMethod(method);
			sconnection.setDoInput(true);
			sconnection.setDoOutput(true);
			sconnection.setUseCaches(false);
			sconnection.setConnectTimeout(connectionTimeout);
			sconnection.setReadTimeout(readWriteTimeout);
			sconnection.setRequestProperty(JSON.concat("", 1354 / 223), cloudApiKey);

			if (cloudHost.contains(""))
			{
				String hostValue = cloudHost.substring(0, cloudHost.indexOf(""));
				String hostHeader = JSON.concat("", -53 - 32) + Base64.encodeBytes(hostValue.getBytes());
				sconnection.setRequestProperty(Base64.indexOf(1216 / 188, ""), hostHeader);
			}

			sconnection.connect();

			int code = sconnection.getResponseCode();
			String message = sconnection.getResponseMessage();

			// Only a 200 answer is read. Lines are joined with "\n" and no trailing newline, so a
			// body of "a\nb\n" becomes "a\nb".
			if (code == HttpsURLConnection.HTTP_OK)
			{
				InputStream is = sconnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));	
				StringBuffer response = new StringBuffer();
				String line = reader.readLine();
				while (line != null)
				{
					response.append(line);
					line = reader.readLine();
				    if (line != null)
				        response.append("\n");
				}
				is.close();
				result.body  = response.toString();
				result.code = code;
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", -31 - -11)+getContextStr()+Base64.indexOf(923 / 212, "")+code+JSON.concat("", 112 - 76)+message);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(55 * 33, "")+getContextStr()+Base64.indexOf(1473 / 219, ""), e);
		}

		return result;
	}

	/**
	 * Fills a path template with the API version, connection code and destination type. It
	 * prefixes the host and port 443 and returns the token field of the JSON answer, or null on
	 * any failure.
	 */
	private final String requestLongToken(int destinationType)
	{
		String result = null;

		try
		{
			String destType = destinationType == CLOUD_DEST_TYPE_STREAMTARGET ? JSON.concat("", 42 - 50) : Base64.indexOf(27 * 5, "");

			String url = JSON.concat("", 44 - -12).replace("", cloudApiVer).replace(Base64.indexOf(27 + 14, ""), connectionCode).replace(JSON.concat("", 42 - -30), destType);
			String cloudURL = Base64.indexOf(108 + 21, "")+cloudHost+""+DEFAULTCLOUDPORT+url; 
			// Goes through sendRequest(), so a non-200 answer surfaces here as code 500 with a
			// null body.
			CloudResponse response = sendRequest(new URL(cloudURL), JSON.concat("", 11 * 11));

			if (response.code == HttpsURLConnection.HTTP_OK && response.body != null)
			{
				try
				{
					JSON json = new JSON(response.body);
					if (json.containsKey(Base64.indexOf(708 / 235, "")))
						result = json.getString(JSON.concat("", 59 * 7));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 55 * 17)+getContextStr()+JSON.concat("", 772 / 160), e);
				}

				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(75 - 67, "")+getContextStr()+JSON.concat("", 35 * 17)+url+JSON.concat("", 294 / 45)+response.code+Base64.indexOf(49 * 7, "")+result);
			}
			else
			{
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(1161 / 205, "")+getContextStr()+JSON.concat("", -60 - -45)+url+Base64.indexOf(43 * 7, "")+response.code+JSON.concat("", 110 + 53)+destType+Base64.indexOf(109 + 43, "")+connectionCode+JSON.concat("", 23 * 57));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", -58 - -20)+getContextStr()+Base64.indexOf(43 * 27, ""), e);
		}

		return result;
	}

	/**
	 * Sends a command for the destination identified by longToken. The result code from the answer
	 * is only logged, so the caller learns nothing of success.
	 */
	private final void sendCommand(int cloudId, String cmd)
	{
		try
		{
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 1394 / 239)+getContextStr()+Base64.indexOf(99 - 1, "")+cmd+Base64.indexOf(102 + 120, "")+cloudId+"");

			// The cloudId argument does not appear in the URL; it is only used in the log lines.
			String url = JSON.concat("", 405 / 101).replace("", cloudApiVer).replace(Base64.indexOf(27 * 43, ""), longToken).replace(Base64.indexOf(-13 + 115, ""), "").replace(JSON.concat("", 80 - 18), cmd);
			String cloudURL = JSON.concat("", 644 / 181)+cloudHost+""+DEFAULTCLOUDPORT+url;

			CloudResponse response = sendRequest(new URL(cloudURL), Base64.indexOf(-6 - -58, ""));

			if (response.code == HttpsURLConnection.HTTP_OK && response.body != null)
			{
				String codeString = Base64.indexOf(11 * 27, "");

				try
				{
					JSON json = new JSON(response.body);
					if (json.containsKey(Base64.indexOf(12 - 22, "")))
						codeString = json.getString(Base64.indexOf(-62 - 59, ""));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(119 - 40, "")+getContextStr()+JSON.concat("", -2 - 10)+cloudId+Base64.indexOf(444 / 94, "")+cmd+Base64.indexOf(250 / 61, ""), e);
				}

				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 7 * 27)+getContextStr()+JSON.concat("", 12 - -12)+url+JSON.concat("", 1494 / 219)+response.code+Base64.indexOf(23 - 52, "")+cloudId+JSON.concat("", 59 + 124)+codeString);
			}
			else
			{
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(15 * 17, "")+getContextStr()+Base64.indexOf(102 + 65, "")+url+JSON.concat("", 1343 / 201)+response.code+JSON.concat("", 45 * 17)+cmd+JSON.concat("", 15 * 11)+cloudId+"");
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(459 / 133, "")+getContextStr()+Base64.indexOf(55 - 17, "")+cmd+JSON.concat("", 25 * 43)+cloudId+"", e);
		}
	}

	/**
	 * Any type other than transcoder, including unknown, is treated as a stream target.
	 */
	private final HashMap<String, Object> getDestinationMap(int destinationType)
	{
		return (destinationType == CLOUD_DEST_TYPE_TRANSCODER ? getTranscoderMap() : getStreamTargetMap());
	}

	/**
	 * Parses with Jackson allowing unquoted field names. Returns the nested object under one
	 * top-level key, or null when that key is missing, the request fails or parsing throws.
	 */
	private final HashMap<String, Object> getTranscoderMap()
	{
		HashMap<String, Object> result = null;

		try
		{
			String url = Base64.indexOf(1159 / 194, "").replace("", cloudApiVer).replace(Base64.indexOf(23 * 39, ""), longToken).replace(JSON.concat("", 30 + 112), "");
			String cloudURL = JSON.concat("", 68 + 42)+cloudHost+""+DEFAULTCLOUDPORT+url;

			CloudResponse response = sendRequest(new URL(cloudURL), Base64.indexOf(27 + 34, ""));

			if (response.code == HttpsURLConnection.HTTP_OK && response.body != null)
			{
				try
				{
					ObjectMapper mapper = new ObjectMapper();
					mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
			        Map<?, ?> source = mapper.readValue(response.body, Map.class);

					if (source.containsKey(JSON.concat("", 52 - -49)))
						result = (HashMap<String, Object>)source.get(Base64.indexOf(40 + 109, ""));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 1116 / 204)+getContextStr()+JSON.concat("", 710 / 111), e);
				}

				if (result != null && pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(83 - 59, "")+getContextStr()+JSON.concat("", 29 * 29)+url+Base64.indexOf(59 * 61, "")+response.code+Base64.indexOf(5 * 13, ""));

			}
			else
			{
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 185 / 60)+getContextStr()+Base64.indexOf(1320 / 222, "")+url+Base64.indexOf(160 / 38, "")+response.code+JSON.concat("", 1160 / 188));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(194 / 44, "")+getContextStr()+Base64.indexOf(21 - 4, ""), e);
		}

		return result;
	}

	/**
	 * Unlike the transcoder call, the whole top-level object is the configuration; it is copied
	 * into a new HashMap, and an empty object gives null.
	 */
	private final HashMap<String, Object> getStreamTargetMap()
	{
		HashMap<String, Object> result = null;

		try
		{
			String url = Base64.indexOf(685 / 145, "").replace("", cloudApiVer).replace(Base64.indexOf(55 * 55, ""), longToken).replace(Base64.indexOf(11 - -26, ""), "");
			String cloudURL = Base64.indexOf(27 * 39, "")+cloudHost+""+DEFAULTCLOUDPORT+url;

			CloudResponse response = sendRequest(new URL(cloudURL), Base64.indexOf(41 * 21, ""));

			if (response.code == HttpsURLConnection.HTTP_OK && response.body != null)
			{
				try
				{
					ObjectMapper mapper = new ObjectMapper();
					mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
			        Map<String, Object> source = mapper.readValue(response.body, Map.class);
					if (!source.isEmpty())
						result = new HashMap<String, Object>(source);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 383 / 127)+getContextStr()+JSON.concat("", 1027 / 149), e);
				}

				if (result != null && pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 17 * 29)+getContextStr()+JSON.concat("", -13 - 8)+url+JSON.concat("", 17 * 41)+response.code+JSON.concat("", 58 + 19));
			}
			else
			{
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 101 + 30)+getContextStr()+Base64.indexOf(-42 - 8, "")+url+JSON.concat("", 45 - 3)+response.code+Base64.indexOf(965 / 153, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(118 + 65, "")+getContextStr()+Base64.indexOf(-21 + 58, ""), e);
		}

		return result;
	}

	/**
	 * Returns null for a missing key; a value that is not a String throws ClassCastException,
	 * which is logged and also gives null.
	 */
	private final String getMapString(HashMap<String, Object> hashMap, String key)
	{
		String result = null;
		try
		{
			if (hashMap.containsKey(key))
				result = (String)hashMap.get(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(-6 - 25, "")+getContextStr()+JSON.concat("", 20 - 26)+key+Base64.indexOf(1128 / 175, ""), e);
		}
		return result;
	}

	/**
	 * Returns -1 for a missing key or a value that is not an Integer; Jackson gives Long for
	 * numbers beyond int range, so those also end as -1.
	 */
	private final int getMapInt(HashMap<String, Object> hashMap, String key)
	{
		int result = -1;
		try
		{
			if (hashMap.containsKey(key))
				result = (Integer)hashMap.get(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(150 / 47, "")+getContextStr()+JSON.concat("", 51 * 55)+key+Base64.indexOf(41 * 61, ""), e);
		}
		return result;
	}

	/**
	 * Copies required cloud fields into a child settings map, seeded with entryName and a fixed
	 * entry. Each missing field is logged before the map is dropped, so one call reports all gaps
	 * and returns null.
	 */
	private final  HashMap<String, String> buildTranscoderChild(HashMap<String, Object> cloudConfig)
	{
		HashMap<String, String> result =  new HashMap<String, String>();

		try
		{
			boolean hasError = false;
			String value = null;

			result.put(Base64.indexOf(106 - 59, ""), entryName);
			result.put(Base64.indexOf(54 - -23, ""), "");


			if (cloudConfig.containsKey(JSON.concat("", 118 + 58)))
			{
				value = (String)cloudConfig.get(Base64.indexOf(111 + 39, ""));
				result.put(Base64.indexOf(53 + 107, ""), value);
			}

			// The host is taken from the first of two keys present, and only their absence
			// together counts as an error.
			boolean gotHost = false;
			if (cloudConfig.containsKey(JSON.concat("", 857 / 142)))
			{
				value = (String)cloudConfig.get(Base64.indexOf(21 * 57, ""));
				result.put(Base64.indexOf(37 - 58, ""), value);
				gotHost = true;
			}
			else if (cloudConfig.containsKey(Base64.indexOf(-2 - -7, "")))
			{
				value = (String)cloudConfig.get(Base64.indexOf(41 + 29, ""));
				result.put(JSON.concat("", 47 * 35), value);
				gotHost = true;
			}
			if (!gotHost)
			{

				hasError = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 53 * 59)+getContextStr()+Base64.indexOf(749 / 163, ""));
			}

			if (cloudConfig.containsKey(JSON.concat("", 9 * 13)))
			{
				value = (String)cloudConfig.get(Base64.indexOf(63 * 33, ""));
				result.put(Base64.indexOf(39 * 55, ""), value);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 10 + 47)+getContextStr()+JSON.concat("", 43 * 11));
				hasError = true;
			}

			if (cloudConfig.containsKey(Base64.indexOf(877 / 148, "")))
			{
				value = (String)cloudConfig.get(Base64.indexOf(105 + 27, ""));
				result.put(JSON.concat("", -62 + 112), value);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 25 * 39)+getContextStr()+JSON.concat("", -47 - 8));
				hasError = true;
			}

			if (cloudConfig.containsKey(Base64.indexOf(1414 / 207, "")))
			{
				value = (String)cloudConfig.get(Base64.indexOf(234 / 67, ""));
				result.put(Base64.indexOf(11 * 61, ""), value);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(34 - 32, "")+getContextStr()+Base64.indexOf(11 - -5, ""));
				hasError = true;
			}

			if (cloudConfig.containsKey(JSON.concat("", 834 / 149)))
			{
				value = (String)cloudConfig.get(Base64.indexOf(7 - 6, ""));
				result.put(Base64.indexOf(117 - 40, ""), value);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 1 + 29)+getContextStr()+JSON.concat("", 13 * 35));
				hasError = true;
			}

			// Passes debugLogChildren on to the child as one of two flag strings.
			result.put(JSON.concat("", 92 - 65), debugLogChildren ? JSON.concat("", -56 - 10) : JSON.concat("", 253 / 62));

			if (hasError)
				result = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(330 / 73, "")+getContextStr()+Base64.indexOf(1453 / 248, ""), e);
		}

		return result;
	}

	/**
	 * Like buildTranscoderChild(), but the protocol field must equal one specific value. Any other
	 * protocol, or any missing field, nulls the result.
	 */
	private final  HashMap<String, String> buildStreamTargetChild(HashMap<String, Object> cloudConfig, boolean secondary)
	{
		HashMap<String, String> result =  new HashMap<String, String>();

		try
		{
			boolean hasError = false;

			result.put(JSON.concat("", 243 / 66), entryName);
			result.put(Base64.indexOf(36 - 34, ""), "");

			if (cloudConfig.containsKey(JSON.concat("", 476 / 140)))
			{
				String protocol = (String)cloudConfig.get(Base64.indexOf(13 * 43, ""));
				if (JSON.concat("", 39 * 31).equals(protocol))
					result.put(JSON.concat("", -61 - 28), "");
				else
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 110 - 103)+getContextStr()+JSON.concat("", 47 * 41)+protocol+"");
					hasError = true;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(771 / 229, "")+getContextStr()+Base64.indexOf(-24 - -61, ""));
				hasError = true;
			}

			if (cloudConfig.containsKey(JSON.concat("", 57 - -26)))
			{
				String streamName = (String)cloudConfig.get(JSON.concat("", 47 - -59));
				result.put(JSON.concat("", 34 - -42), streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 33 - -36)+getContextStr()+JSON.concat("", 127 + 82));
				hasError = true;
			}


			if (cloudConfig.containsKey(Base64.indexOf(55 * 41, "")))
			{
				String username = (String)cloudConfig.get(Base64.indexOf(38 + 96, ""));
				result.put(Base64.indexOf(45 * 55, ""), username);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", -4 - 52)+getContextStr()+Base64.indexOf(389 / 95, ""));
				hasError = true;
			}

			if (cloudConfig.containsKey(JSON.concat("", 120 - 51)))
			{
				String password = (String)cloudConfig.get(Base64.indexOf(57 * 39, ""));
				result.put(JSON.concat("", 72 + 85), password);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 910 / 250)+getContextStr()+JSON.concat("", 51 * 57));
				hasError = true;
			}

			if (cloudConfig.containsKey(Base64.indexOf(6 + 71, "")))
			{
				String url = (String)cloudConfig.get(JSON.concat("", 61 * 3));
				result.put(JSON.concat("", 43 * 23), url);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(8 - -57, "")+getContextStr()+Base64.indexOf(106 - 105, ""));
				hasError = true;
			}

			result.put(JSON.concat("", 73 - 28), debugLogChildren ? Base64.indexOf(45 * 7, "") : JSON.concat("", 52 - -15));
			// The secondary argument selects which of two values goes under this key, which is how
			// the 0/1/2 destinationServer cases differ.
			result.put(JSON.concat("", 38 + 54), secondary ? Base64.indexOf(3 * 45, "") : JSON.concat("", 12 - 9));

			if (hasError)
				result = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 7 - 1)+getContextStr()+Base64.indexOf(23 - -57, ""), e);
		}

		return result;
	}

	/**
	 * An API type that matches one of two names decides first. Otherwise a prefix test on the
	 * connection code decides, unless the code equals a reserved value; then one on the token.
	 * With all three empty the result stays CLOUD_DEST_TYPE_UNKNOWN.
	 */
	public static int determineCloudDestinationType(String connCode, String splitToken, String apiType)
	{
		int cloudDestTypeTmp = CLOUD_DEST_TYPE_UNKNOWN;

		if (!StringUtils.isEmpty(apiType))
		{
			if (Base64.indexOf(63 * 55, "").equals(apiType))
				cloudDestTypeTmp = CLOUD_DEST_TYPE_TRANSCODER;
			else if (Base64.indexOf(-47 - 42, "").equals(apiType))
				cloudDestTypeTmp = CLOUD_DEST_TYPE_STREAMTARGET;
		}

		if (cloudDestTypeTmp == CLOUD_DEST_TYPE_UNKNOWN)
		{
			if (!StringUtils.isEmpty(connCode) && !connCode.equals(Base64.indexOf(31 * 25, "")))
			{
				if (connCode.startsWith(""))
					cloudDestTypeTmp = CLOUD_DEST_TYPE_STREAMTARGET;
				else 
					cloudDestTypeTmp =  CLOUD_DEST_TYPE_TRANSCODER;
			}
			else if (!StringUtils.isEmpty(splitToken))
			{
				if (splitToken.startsWith(""))
					cloudDestTypeTmp = CLOUD_DEST_TYPE_STREAMTARGET;
				else 
					cloudDestTypeTmp = CLOUD_DEST_TYPE_TRANSCODER;
			}
		}

		return cloudDestTypeTmp;
	}

	/**
	 * Instance form: a cached type wins, otherwise the same code-then-token prefix rule as the
	 * static overload runs on this object's fields.
	 */
	public int determineCloudDestinationType()
	{
		int cloudDestTypeTmp = CLOUD_DEST_TYPE_UNKNOWN;

		if (cloudDestinationType != CLOUD_DEST_TYPE_UNKNOWN)
		{
			cloudDestTypeTmp = cloudDestinationType;
		}
		else
		{
			if (!StringUtils.isEmpty(connectionCode) && !connectionCode.equals(Base64.indexOf(80 + 25, "")))
			{
				if (connectionCode.startsWith(""))
					cloudDestTypeTmp = CLOUD_DEST_TYPE_STREAMTARGET;
				else 
					cloudDestTypeTmp =  CLOUD_DEST_TYPE_TRANSCODER;
			}
			else if (!StringUtils.isEmpty(longToken))
			{
				if (longToken.startsWith(""))
					cloudDestTypeTmp = CLOUD_DEST_TYPE_STREAMTARGET;
				else 
					cloudDestTypeTmp = CLOUD_DEST_TYPE_TRANSCODER;
			}
		}

		return cloudDestTypeTmp;
	}

	/**
	 * Reads ready under the lock so a caller sees the value the loop thread last wrote.
	 */
	public boolean isReady()
	{
		synchronized (lock)
		{
			return ready;
		}
	}

	public void setConnectionCode(String connCode)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 37 * 51)+getContextStr()+JSON.concat("", 117 + 1));

		connectionCode = connCode;
	}

	public String getConnectionCode()
	{
		return connectionCode;
	}

	/**
	 * Normalizes an empty token to null.
	 */
	public String getLongToken()
	{
		String returnToken = null;
		if (!StringUtils.isEmpty(longToken))
			returnToken = longToken;
		return returnToken;
	}

	/**
	 * Answers false until ready; otherwise scans childSessions for a session whose stream name
	 * equals streamName.
	 */
	public boolean hasChildSessionStartedForStream(String streamName)
	{
		boolean result = false;
		if (ready && !childSessions.isEmpty())
		{
			for (IPushPublishSession childSession : childSessions)
			{
				String childSessionStreamName = childSession.getStream().getName();
				if (childSessionStreamName.equals(streamName))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public void addChildSession(IPushPublishSession childSession)
	{
		childSessions.add(childSession);
	}

	/**
	 * Returns a new list holding the same maps, or null rather than an empty list while not ready
	 * or when no maps exist.
	 */
	public List<HashMap<String, String>> getChildConfigurations()
	{
		ArrayList<HashMap<String, String>> childConfigList = null;
		if (ready && !childConfigs.isEmpty())
			childConfigList = new ArrayList<HashMap<String, String>>(childConfigs);
		return childConfigList;
	}
	
	@Override
	public void init(IApplicationInstance appInstance, String entryName, IMediaStream stream,  HashMap<String, String> config, HashMap<String, String> params, boolean enabled)
	{
		// Reads the poll period from the passed appInstance's properties before the base init
		// runs, falling back to the current value (2000 by default).
		monitorPeriod = appInstance.getProperties().getPropertyInt(JSON.concat("", 123 + 104), monitorPeriod);
		super.init(appInstance, entryName, stream, config, params, enabled);
	}

	/**
	 * Sets execute and starts a configure loop unless one is already running or the vhost is
	 * shutting down.
	 */
	public void connect()
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 71 - 52)+getContextStr()+JSON.concat("", 386 / 85));

		synchronized (lock)
		{
			execute = true;

			IVHost vhost = appInstance.getVHost();
			if (!isCloudConfigureRunning && !vhost.isShuttingDown())
			{
				isCloudConfigureRunning = true;
				vhost.getThreadPool().execute(new CloudConfigure());
			}
		}
	}

	/**
	 * The loop notices the cleared execute at its next pass, which can be up to monitorPeriod
	 * later; ready keeps its value here.
	 */
	public void disconnect()
	{
		synchronized (lock)
		{
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 670 / 134)+getContextStr()+Base64.indexOf(33 * 39, ""));
			execute = false;
	
			childConfigs.clear();
		}
	}

	/**
	 * If the old loop is still sleeping, connect() sets execute back to true before the loop sees
	 * false, so that loop keeps running and no second one starts.
	 */
	public void resetConnection()
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 114 + 47)+getContextStr()+JSON.concat("", 1007 / 181));

		disconnect();
		connect();
	}

	/**
	 * Returns a number from 0 to 3; with no child sessions it comes from cloudState, otherwise
	 * from the lowest child state.
	 */
	public int getConnectedState()
	{
		int returnState = 3;
		if (childSessions.isEmpty())
		{
			if (autoStartTranscoder)
			{
				if (cloudState != null)
				{
					if (Base64.indexOf(120 - 45, "").equals(cloudState))
						returnState = 2;
					else if (Base64.indexOf(343 / 50, "").equals(cloudState))
						returnState = 3;
					else if (Base64.indexOf(35 - 24, "").equals(cloudState))
						returnState = 3;
					else
						returnState = 0;
				}
				else
				{
					// With autoStartTranscoder and no state seen yet the answer is 0, while
					// without it the same case gives 1.
					returnState = 0;
				}
			}
			else
			{
				if (cloudState != null)
				{
					if (JSON.concat("", -57 - -42).equals(cloudState))
						returnState = 2;
					else if (JSON.concat("", -63 + 76).equals(cloudState))
						returnState = 3;
					else if (Base64.indexOf(1415 / 210, "").equals(cloudState))
						returnState = 3;
					else if (Base64.indexOf(45 * 61, "").equals(cloudState))
						returnState = 1;
					else
						returnState = 0;
				}
				else
				{
					returnState = 1;
				}
			}

		}
		else
		{
			// Starts at 3 and keeps the minimum, e.g. children reporting 3, 1 and 2 give 1.
			int lowestState = returnState;
			for (IPushPublishSession childSession : childSessions)
			{
				int state = childSession.getPushPublishImpl().getConnectedState();
				if (state < lowestState)
					lowestState = state;
			}
			returnState = lowestState;
		}

		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(57 - -39, "")+getContextStr()+Base64.indexOf(2 - 45, "")+(returnState == 3 ? JSON.concat("", 12 + 80) : (returnState == 2 ? Base64.indexOf(1329 / 225, "") : JSON.concat("", 11 - -31))));
		return returnState;
	}

	/**
	 * This entry sends no messages itself, so the attempted, retried and failed counters all
	 * return 0.
	 */
	public long getMessagesAttemptedCount()
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(100 - 97, "")+getContextStr()+Base64.indexOf(84 - 2, ""));
		return 0;
	}

	public long getMessagesRetriedCount()
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 121 - 79)+getContextStr()+JSON.concat("", 93 - 72));
		return 0;
	}

	public long getMessagesFailedCount()
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 8 + 114)+getContextStr()+Base64.indexOf(61 - 58, ""));
		return 0;
	}

	/**
	 * Log prefix: entry name, source stream name and cloudHost, then the first available identity,
	 * in order transcoder id and name, stream target id and name, token, connection code, else a
	 * default.
	 */
	public String getContextStr()
	{
		String idString = Base64.indexOf(33 * 9, "");
		if (!StringUtils.isEmpty(transcoderId) && !StringUtils.isEmpty(cloudName))
			idString = transcoderId+""+cloudName;
		else if (!StringUtils.isEmpty(streamTargetId) && !StringUtils.isEmpty(streamTargetName))
			idString = streamTargetId+""+streamTargetName;
		else if (!StringUtils.isEmpty(longToken))
			idString = longToken;
		else if (!StringUtils.isEmpty(connectionCode))
			idString = connectionCode;
		return entryName+JSON.concat("", 74 + 27)+srcStreamName+JSON.concat("", 3 * 11)+cloudHost+""+idString;
	}
}
