/*
 * Holds the shared state and plumbing of a push publisher: settings from string maps, destination
 * host and port, logging helpers, version properties and an I/O performance counter. init copies
 * the settings and properties maps and runs load on each copy, so recognized keys go through
 * setters that ignore null. In debug mode it logs the keys left over, then sets the source stream
 * and registers the counter as a JMX component. Running totals are fed by add and
 * addIOPerformance2, each against its own baseline snapshot.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.w3c.dom.Element;

public abstract class PushPublishBase implements IPushPublish
{
	/**
	 * Class used to pick the logger in init and resolveHostName; the log helpers below use
	 * getClass() instead, so their messages name the concrete subclass.
	 */
	public static final Class<PushPublishBase> CLASS = PushPublishBase.class;
	public static final String CLASSNAME = "";

	/**
	 * Starts as PUSHPUBLISH_TYPE_UNKNOWN (0); getPushPublishType returns whatever this field
	 * holds.
	 */
	protected int pushPublishType = PushPublishBase.PUSHPUBLISH_TYPE_UNKNOWN;
	/**
	 * Gates logDebug, the leftover-key logging in init, the host-resolution warning and the
	 * printing of stack traces.
	 */
	protected boolean pushPublishStreamDebug = false;
	protected int reconnectWaitTime = 0;
	protected int mapFileIndex = 0;

	/**
	 * Registered under a JMX name in init; getBandwidth, incrementMessagesOut and
	 * getMessagesOutCount all read or update this one counter.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Snapshots kept by add and addIOPerformance2 respectively; each starts null and is replaced
	 * on every call of its method.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = null;
	protected IOPerformanceCounter totalIOPerformance2Last = null;

	/**
	 * Starts with the two version entries the constructor fills in.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String entryName = null;

	private boolean adaptiveStreaming = false;

	protected String userName = null;
	protected String password = null;

	protected IApplicationInstance appInstance = null;
	protected String srcStreamName = null;
	protected IMediaStream srcStream = null;
	protected String dstStreamName = null;
	protected String hostname = null;
	/**
	 * Set by resolveHostName on a successful lookup; a failed lookup leaves the earlier address in
	 * place.
	 */
	protected InetAddress inetAddr = null;
	/**
	 * Default 1935; setPort(String) overwrites it, with 0 for text that does not parse.
	 */
	protected int port = 1935;

	protected String mImplementation = null;
	protected String mType;

	protected boolean sendOriginalTimecodes = true;
	/**
	 * The default of 1048576 equals the 1024 * 1024 that loadAdaptiveStreaming sets, so enabling
	 * adaptive streaming only changes these two fields if something changed them before.
	 */
	protected long originalTimecodeThreshold = 1048576;
	
	public static final int DESTINATION_PRI = 0;
	public static final int DESTINATION_BAK = 1;
	public static final int DESTINATION_RED = 2;
	/**
	 * Holds whatever int setDestinationServer(int) was given, with no range check; the String
	 * overload only ever yields one of the three constants above.
	 */
	protected int destinationServer = DESTINATION_PRI;

	/** the push publisher (module) whose map file holds this entry */
	protected IPushPublisher pushPublisher = null;

	/** settings of the entry a publisher keeps for itself (for example for the sessions it starts) */
	protected Map<String, String> myMap = new HashMap<String, String>();
	
	/**
	 * Both property values are the same text, because getPushPublishVersionStr returns the other
	 * version method's result unchanged.
	 */
	public PushPublishBase()
	{
		properties.put(Base64.indexOf(-35 - -57, CLASSNAME), getPushPublishVersionStr());
		properties.put(Base64.indexOf(362 / 65, CLASSNAME), getWowzaStreamingEngineVersionStr());
	}
	
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> settings, HashMap<String, String> properties, boolean pushPublishStreamDebug)
	{
		setAppInstance(appInstance);

		// Settings are copied so that load and the key handling below work on the copy, not the
		// caller's map. Settings are applied before properties, so a key load recognizes in both
		// maps ends with the value from properties.
		HashMap<String, String> pushStream = new HashMap<String, String>(settings);
		this.load(pushStream);

		// A true argument turns debugging on whatever load read from settings; a debug key in the
		// properties map is loaded afterwards and can still switch it off.
		if (pushPublishStreamDebug)
			this.pushPublishStreamDebug = true;

		// Two further settings keys go through removeMapString; each returned value is only stored
		// in key and then overwritten, so nothing is applied from them.
		String key = Base64.indexOf(33 * 47, CLASSNAME);
		key = PushPublishUtils.removeMapString(pushStream, key);

		key = Base64.indexOf(66 - 63, CLASSNAME);
		key = PushPublishUtils.removeMapString(pushStream, key);

		// In debug mode every key remaining in the copy is logged, one info line per key.
		if (this.pushPublishStreamDebug)
		{
			for (String s : pushStream.keySet())
			{
				String msg = JSON.concat(CLASSNAME, 80 + 94) + s;
				WMSLoggerFactory.getLogger(CLASS).info(msg);
			}
		}


		// The properties map gets the same treatment; this reassignment drops the settings copy.
		pushStream = new HashMap<String, String>(properties);
		this.load(pushStream);
		
		key = JSON.concat(CLASSNAME, 31 * 29);
		key = PushPublishUtils.removeMapString(pushStream, key);

		key = Base64.indexOf(1154 / 240, CLASSNAME);
		key = PushPublishUtils.removeMapString(pushStream, key);
		
		key = JSON.concat(CLASSNAME, 26 - 27);
		key = PushPublishUtils.removeMapString(pushStream, key);

		// this entry's value becomes the source stream name below
		key = Base64.indexOf(122 + 4, CLASSNAME);
		String mapSrcStreamName = PushPublishUtils.removeMapString(pushStream, key);

		key = JSON.concat(CLASSNAME, 56 - -34);
		key = PushPublishUtils.removeMapString(pushStream, key);
		if (this.pushPublishStreamDebug)
		{
			for (String s : pushStream.keySet())
			{
				String msg = JSON.concat(CLASSNAME, 13 * 11) + s;
				WMSLoggerFactory.getLogger(CLASS).info(msg);
			}
		}
		// If properties has no source-stream key the value is null and setSrcStreamName keeps the
		// earlier name; the srcStreamName argument is not assigned here, only used in the JMX
		// name.
		this.setSrcStreamName(mapSrcStreamName);
		this.srcStream = srcStream;

		try
		{
			// The JMX name joins fixed pieces with the application name, the instance name and the
			// srcStreamName argument; a null appInstance throws here and also ends in the catch
			// below.
			String mbeanName = Base64.indexOf(-4-53, CLASSNAME) + appInstance.getApplication().getName() + Base64.indexOf(177/42, CLASSNAME) + appInstance.getName() + Base64.indexOf(107+124, CLASSNAME) + srcStreamName + JSON.concat(CLASSNAME, 37 * 3);
			Registry.getRegistry(null, null).registerComponent(ioPerformanceCounter, mbeanName, ioPerformanceCounter.getClass().getName());
		}
		catch (Exception e)
		{
			// Registration failure is logged at info level and init still returns normally; the
			// stack trace is printed only in debug mode.
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(1612/238, CLASSNAME) + e.getMessage());
			if (this.pushPublishStreamDebug)
				e.printStackTrace();
		}

	}

	/**
	 * Initializes the publisher of a map file entry: keeps the push publisher the entry belongs to and hands on to
	 * {@link #init(IApplicationInstance, String, IMediaStream, HashMap, HashMap, boolean)}.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String entryName, IMediaStream srcStream, Map<String, String> settings, Map<String, String> properties, IPushPublisher pushPublisher, boolean pushPublishStreamDebug)
	{
		// Kept before delegating, since the other init never sets pushPublisher; entryName goes in
		// the srcStreamName position, and both Maps are copied into HashMaps to fit that overload.
		this.pushPublisher = pushPublisher;
		init(appInstance, entryName, srcStream, new HashMap<String, String>(settings), new HashMap<String, String>(properties), pushPublishStreamDebug);
	}

	/**
	 * Stops publishing; a publisher overrides this or {@link #disconnect(boolean)}, the other one hands on to it.
	 */
	@Override
	public void disconnect()
	{
		disconnect(true);
	}

	/**
	 * Stops publishing, for good or (permanent false) until the next connect.
	 */
	@Override
	public void disconnect(boolean permanent)
	{
		disconnect();
	}

	public IPushPublisher getPushPublisher()
	{
		return pushPublisher;
	}

	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	/**
	 * Resolves the destination host name.
	 *
	 * @return the host name when it resolves, else null
	 */
	protected String resolveHostName()
	{
		// Besides the return value, a successful lookup leaves its result in inetAddr; a null
		// hostname skips the lookup, and a failed one is warned about only in debug mode.
		String addr = null;
		try
		{
			if (hostname != null)
			{
				inetAddr = InetAddress.getByName(hostname);
				if (inetAddr != null)
					addr = hostname;
			}
		}
		catch (Exception e)
		{
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).warn(getContextStr() + ": host not resolved: " + hostname, e);
		}
		return addr;
	}

	protected String getLogPrefix(String method)
	{
		// Example: a subclass Foo calling logInfo("connect", "ok") logs the text Foo.connect[ then
		// getContextStr() then ]: ok.
		return getClass().getSimpleName() + "." + method + "[" + getContextStr() + "]: ";
	}

	public void logDebug(String method, String message)
	{
		// Only debug messages depend on the flag; the info, warn and error helpers below always
		// log.
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(getClass()).info(getLogPrefix(method) + message);
	}

	public void logInfo(String method, String message)
	{
		WMSLoggerFactory.getLogger(getClass()).info(getLogPrefix(method) + message);
	}

	public void logWarn(String method, String message)
	{
		WMSLoggerFactory.getLogger(getClass()).warn(getLogPrefix(method) + message);
	}

	public void logError(String method, String message)
	{
		WMSLoggerFactory.getLogger(getClass()).error(getLogPrefix(method) + message);
	}

	public void logError(String method, String message, Exception e)
	{
		WMSLoggerFactory.getLogger(getClass()).error(getLogPrefix(method) + message, e);
	}

	public void logError(String method, Exception e)
	{
		// The message is the exception's toString, and the exception itself is passed on so its
		// stack trace is logged.
		WMSLoggerFactory.getLogger(getClass()).error(getLogPrefix(method) + e, e);
	}

	public String getImplementation()
	{
		return mImplementation;
	}

	/**
	 * Set the implementation; null is ignored.
	 *
	 * @param newImplementation
	 *            The implementation
	 */
	public void setImplementation(String newImplementation)
	{
		if(newImplementation == null)
			return;
		this.mImplementation = newImplementation;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	protected String getConfigDataOrDefault(Element propNode, String propName, String defval)
	{
		// Returns the tag's text as found, empty text included; only a null result falls back to
		// defval.
		String value = XMLUtils.getNodeValueByTagName(propNode, propName);
		if (value == null)
			return defval;
		return value;
	}

	protected int getConfigDataOrDefault(Element propNode, String propName, int defval)
	{
		// Integer.parseInt throws NumberFormatException for null as well as for non-numeric text,
		// so both return defval; "12" gives 12, "12s" gives defval.
		String value = XMLUtils.getNodeValueByTagName(propNode, propName);
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			if(pushPublishStreamDebug)
				e.printStackTrace();
		}
		return defval;
	}

	protected boolean getConfigDataOrDefault(Element propNode, String propName, boolean defval)
	{
		// Boolean.parseBoolean is true only for "true" in any letter case; any other text that is
		// present, such as "yes", gives false rather than defval.
		String value = XMLUtils.getNodeValueByTagName(propNode, propName);
		if (value != null)
			return Boolean.parseBoolean(value);
		return defval;
	}

	@Override
	public String getEntryName()
	{
		return entryName;
	}

	@Override
	public void setEntryName(String entryName)
	{
		// Like the other String setters here, null leaves the current value unchanged, which lets
		// load call it for keys the map lacks.
		if(entryName == null)
			return;
		this.entryName = entryName;
	}

	public boolean isAdaptiveStreaming()
	{
		return adaptiveStreaming;
	}

	public void setAdaptiveStreaming(boolean b)
	{
		adaptiveStreaming = b;
	}

	/**
	 * Only a present value has an effect, and "true" also forces sending original timecodes with a
	 * threshold of 1048576. In load this key is read before the timecode keys, so explicit
	 * timecode values in the same map override what it sets.
	 */
	private final void loadAdaptiveStreaming(String s)
	{
		if (s == null)
			return;
		adaptiveStreaming = Boolean.parseBoolean(s);
		if (adaptiveStreaming)
		{
			setSendOriginalTimecodes(true);
			setOriginalTimecodeThreshold(1024 * 1024);
		}
	}

	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean b)
	{
		sendOriginalTimecodes = b;
	}

	private void loadSendOriginalTimecodes(String s)
	{
		if (s == null)
			return;
		sendOriginalTimecodes = Boolean.parseBoolean(s);
	}

	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	public void setOriginalTimecodeThreshold(long t)
	{
		originalTimecodeThreshold = t;
	}

	/**
	 * Here unparsable text is not ignored: getNumberFromString turns it into 0. The int result is
	 * widened to long, so thresholds above Integer.MAX_VALUE can only come through the long
	 * overload.
	 */
	public void setOriginalTimecodeThreshold(String s)
	{
		if (s == null)
			return;
		originalTimecodeThreshold = getNumberFromString(s);
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		if(userName == null)
			return;
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		if(password == null)
			return;
		this.password = password;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	@Override
	public String getSrcStreamName()
	{
		return srcStreamName;
	}

	@Override
	public void setSrcStreamName(String srcStreamName)
	{
		if(srcStreamName == null)
			return;
		this.srcStreamName = srcStreamName;
	}

	@Override
	public String getDstStreamName()
	{
		return dstStreamName;
	}
	
	@Override
	public void setDstStreamName(String dstStreamName)
	{
		if(dstStreamName == null)
			return;
		this.dstStreamName = dstStreamName;
	}
	

	/**
	 * Same effect as setSrcStreamName.
	 */
	@Override
	public void setStreamName(String srcStreamName)
	{
		if(srcStreamName == null)
			return;
		this.srcStreamName = srcStreamName;
	}

	@Override
	public String getHostname()
	{
		return hostname;
	}

	@Override
	public void setHost(String hostname)
	{
		if(hostname == null)
			return;
		this.hostname = hostname;
	}

	/**
	 * Same effect as setHost.
	 */
	@Override
	public void setHostname(String hostname)
	{
		if(hostname == null)
			return;
		this.hostname = hostname;
	}

	@Override
	public void setDebugLog(boolean pushPublishStreamDebug)
	{
		this.pushPublishStreamDebug = pushPublishStreamDebug;
	}

	/**
	 * Unlike setDebugLog, an absent value (null) leaves the flag as it is, while any present value
	 * other than "true" turns debugging off.
	 */
	private void loadDebugLog(String s)
	{
		if(s != null)
			this.pushPublishStreamDebug = Boolean.parseBoolean(s.toLowerCase(Locale.ENGLISH));
	}

	@Override
	public int getPort()
	{
		return port;
	}

	@Override
	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * Parsed with getNumberFromString, so "0x50" gives 80 and unparsable text gives 0; the result
	 * is not range-checked.
	 */
	@Override
	public void setPort(String port)
	{
		if(port == null)
			return;
		this.port = getNumberFromString(port);
	}
	
	/**
	 * Null or empty text changes nothing. Text equal to one of two fixed strings selects
	 * DESTINATION_RED or DESTINATION_BAK, and every other value selects DESTINATION_PRI.
	 */
	public void setDestinationServer(String s)
	{
		if (StringUtils.isEmpty(s))
			return;
		
		if ((JSON.concat(CLASSNAME, 16+31)).equals(s))
			this.setDestinationServer(DESTINATION_RED);
		else if ((Base64.indexOf(697/117, CLASSNAME)).equals(s))
			this.setDestinationServer(DESTINATION_BAK);
		else
			this.setDestinationServer(DESTINATION_PRI);
		
	}
	
	public int getDestinationServer()
	{
		return this.destinationServer;
	}
	
	public void setDestinationServer(int n)
	{
		this.destinationServer = n;
	}

	public static String getPushPublishVersionStr()
	{
		return getWowzaStreamingEngineVersionStr();
	}

	/**
	 * Builds a prefix, the release version, a separator and the build number, followed by a
	 * revision part made from several JVM system properties; a property that is not set adds the
	 * text "null". The revision part gets its surrounding fixed text only when it is not empty.
	 */
	public static String getWowzaStreamingEngineVersionStr()
	{
		String revisionStr = CLASSNAME;
		if (revisionStr.length() > 0)
			revisionStr = revisionStr + Base64.indexOf(-33 - 14, CLASSNAME);
		revisionStr = revisionStr + System.getProperty(Base64.indexOf(907 / 168, CLASSNAME)) + JSON.concat(CLASSNAME, 466 / 70) + System.getProperty(JSON.concat(CLASSNAME, 63 * 33)) + Base64.indexOf(-16 - 60, CLASSNAME) + System.getProperty(JSON.concat(CLASSNAME, 55 + 65));
		if (revisionStr.length() > 0)
			revisionStr = revisionStr + JSON.concat(CLASSNAME, 63 * 7);
		revisionStr = revisionStr + System.getProperty(JSON.concat(CLASSNAME, 13 * 25)) + JSON.concat(CLASSNAME, 59 - 37) + System.getProperty(JSON.concat(CLASSNAME, 86 - 81)) + Base64.indexOf(37 - 33, CLASSNAME) + System.getProperty(JSON.concat(CLASSNAME, 7 - 31)) + JSON.concat(CLASSNAME, -14 - -59) + System.getProperty(Base64.indexOf(111 - 13, CLASSNAME)) + JSON.concat(CLASSNAME, 798 / 120) + System.getProperty(Base64.indexOf(51 - -21, CLASSNAME));
		if ((System.getProperty(Base64.indexOf(52 - -39, CLASSNAME)) != null) && (System.getProperty(Base64.indexOf(558 / 137, CLASSNAME)) != null))
		{
			if (revisionStr.length() > 0)
				revisionStr = revisionStr + JSON.concat(CLASSNAME, 4 - 21);
			revisionStr = revisionStr + System.getProperty(Base64.indexOf(12 - -13, CLASSNAME)).toLowerCase() + CLASSNAME + System.getProperty(Base64.indexOf(323 / 81, CLASSNAME)).toLowerCase();
		}
		if (revisionStr.length() > 0)
			revisionStr = Base64.indexOf(-64 - 59, CLASSNAME) + revisionStr + CLASSNAME;
		return JSON.concat(CLASSNAME, 47 * 9) + ReleaseInfo.getVersion() + Base64.indexOf(49 * 31, CLASSNAME) + ReleaseInfo.getBuildNumber() + revisionStr;
	}

	/**
	 * Applies each key it knows through its setter, looking it up with removeMapString. Because
	 * every setter ignores null, a missing key keeps the current value, so load can run more than
	 * once, as init does for settings and then properties.
	 */
	public void load(HashMap<String, String> settings)
	{
		String key = Base64.indexOf(292/89, CLASSNAME);
		String value = PushPublishUtils.removeMapString(settings, key);
		this.setEntryName(value);
		
		key = Base64.indexOf(43 * 35, CLASSNAME);
		value = PushPublishUtils.removeMapString(settings, key);
		this.loadDebugLog(value);
		
		key = JSON.concat(CLASSNAME, 22 + 32);
		value = PushPublishUtils.removeMapString(settings, key);
		this.setHost(value);

		key = JSON.concat(CLASSNAME, 19 * 53);
		value = PushPublishUtils.removeMapString(settings, key);
		this.loadAdaptiveStreaming(value);

		key = JSON.concat(CLASSNAME, 1 + 97);
		value = PushPublishUtils.removeMapString(settings, key);
		this.setImplementation(value);

		key = JSON.concat(CLASSNAME, 48 - 34);
		value = PushPublishUtils.removeMapString(settings, key);
		this.setOriginalTimecodeThreshold(value);

		key = JSON.concat(CLASSNAME, 1027 / 163);
		value = PushPublishUtils.removeMapString(settings, key);
		this.setPassword(value);

		key = JSON.concat(CLASSNAME, 22 + 27);
		value = PushPublishUtils.removeMapString(settings, key);
		this.setPort(value);

		key = JSON.concat(CLASSNAME, 370 / 62);
		value = PushPublishUtils.removeMapString(settings, key);
		this.loadSendOriginalTimecodes(value);
		
		key = Base64.indexOf(59+111, CLASSNAME);
		value = PushPublishUtils.removeMapString(settings, key);
		this.setDstStreamName(value);
		
		key = JSON.concat(CLASSNAME, 50 - 59);
		value = PushPublishUtils.removeMapString(settings, key);
		this.setMType(value);
		
		key = Base64.indexOf(1174/228, CLASSNAME);
		value = PushPublishUtils.removeMapString(settings, key);
		this.setUserName(value);		

		key = JSON.concat(CLASSNAME, 31 - 14);
		value = PushPublishUtils.removeMapString(settings, key);
		this.setMapFileIndex(value);
		
		key = JSON.concat(CLASSNAME, 25*39);
		value = PushPublishUtils.removeMapString(settings, key);
		this.setDestinationServer(value);		
	}

	private final void setMType(String s)
	{
		if (s == null)
			return;
		mType = s;
	}
	
	/**
	 * Integer.decode accepts a sign and hex or octal prefixes: "0x10" and "#10" give 16, "010"
	 * gives 8, "10" gives 10. Null, empty or unparsable text, including values beyond int range,
	 * yields 0.
	 */
	protected static int getNumberFromString(String str)
	{
		int val = 0;
		if ((str == null) || (str.length() < 1))
			return val;
		try
		{
			val = Integer.decode(str).intValue();
		}
		catch (NumberFormatException numberFormatException)
		{
		}
		return val;
	}

	@Override
	public int getMapFileIndex()
	{
		return mapFileIndex;
	}

	/**
	 * Unlike setPort(String), this parses with Integer.parseInt: "3" gives 3, while text such as
	 * "0x3" or "abc" throws NumberFormatException to the caller.
	 */
	@Override
	public void setMapFileIndex(String mapFileIndex)
	{
		if(mapFileIndex == null)
			return;
		this.mapFileIndex = Integer.parseInt(mapFileIndex);
	}

	@Override
	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	@Override
	public void setReconnectWaitTime(int value)
	{
		this.reconnectWaitTime = value;
	}

	/**
	 * Reports the counter's file-out byte rate, the same counter that is registered under the JMX
	 * name.
	 */
	public double getBandwidth()
	{
		return this.ioPerformanceCounter.getFileOutBytesRate();
	}

	@Override
	public int getPushPublishType()
	{
		return pushPublishType;
	}

	@Override
	public IPushPublishSession createPushPublishSession()
	{
		// Each call returns a new PushPublishSessionBase wired back to this publisher.
		IPushPublishSession pushPublishSession = new PushPublishSessionBase();
		pushPublishSession.setPushPublishImpl(this);
		return pushPublishSession;
	}
	
	@Override
	public IMediaStream getSrcStream()
	{
		return srcStream;
	}

	@Override
	public void setSrcStream(IMediaStream srcStream)
	{
		this.srcStream = srcStream;
	}

	/**
	 * Returns the class-wide CLASSNAME constant; this text goes into every prefix from
	 * getLogPrefix and into the warning in resolveHostName.
	 */
	@Override
	public String getContextStr()
	{
		return CLASSNAME;
	}

	public void incrementMessagesOut(long n)
	{
		// Adds n to the same counter that getMessagesOutCount and the JMX component report.
		this.ioPerformanceCounter.incrementMessagesOut(n);
	}
	
	public long getMessagesOutCount()
	{
		return this.ioPerformanceCounter.getMessagesOutCount();
	}

	public void add(IOPerformanceCounter totals)
	{
		// Takes a snapshot of the counter and passes it with the previous snapshot to
		// totals.addDifference, then keeps it as the new baseline; the first call passes null as
		// the previous snapshot.
		IOPerformanceCounter tmp = this.ioPerformanceCounter.clone();
		totals.addDifference(tmp, this.totalIOPerformanceLast);
		this.totalIOPerformanceLast = tmp;
	}


	public void addIOPerformance2(IOPerformanceCounter totals1)
	{
		// Works like add but keeps its own baseline, so calls to add never move the snapshot this
		// method compares against, and the other way round.
		IOPerformanceCounter tmp = this.ioPerformanceCounter.clone();
		totals1.addDifference(tmp, this.totalIOPerformance2Last);
		this.totalIOPerformance2Last = tmp;
	}

}
