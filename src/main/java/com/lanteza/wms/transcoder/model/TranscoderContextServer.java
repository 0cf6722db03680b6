/*
 * Holds the transcoder's server-wide settings: the QuickSync and VAAPI plugin paths, a
 * hardware-info JSON string, and an optional video load balancer. The constructor fills the VAAPI
 * path and hardware JSON from the string helper. init() fills a missing QuickSync path on native
 * Linux. It then reads a server property naming a class, creates that class by reflection and
 * hands it the server and this context. The notify methods forward transcoder lifecycle events to
 * that balancer only when one is set, and log any exception instead of throwing it. Without init()
 * or setVideoLoadBalancer(), every notification is a no-op.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

public class TranscoderContextServer {
	private static final Class<TranscoderContextServer> logClass = TranscoderContextServer.class;
	private static final String emptyValue = "";

	public static final String RELEASE_QUICKSYNC_2014R1 = "";
	public static final String RELEASE_QUICKSYNC_2015R3= "";
	public static final String RELEASE_QUICKSYNC_2015R5 = "";
	public static final String RELEASE_QUICKSYNC_2015R6 = "";

	public static final String RELEASE_VAAPI_2015Q2 = "";
	public static final String RELEASE_VAAPI_2016Q3 = "";

	/**
	 * Starts null so init() can tell whether a path was already supplied; a value set through the
	 * setter before init() is kept.
	 */
	private String quickSyncPluginPath = null;
	private String vaapiPluginPath;
	private String hardwareInfoJSON;
	private ITranscoderVideoLoadBalancer videoLoadBalancer;

	public TranscoderContextServer() {
		super();
		int key = LiveStreamTranscoderActionNotifyBase$1.concat();
		vaapiPluginPath = LiveStreamTranscoderActionNotifyBase$1.concat(31 * 45,
				key * 5 % key != 0
				? TranscoderEncodeFrameHolder$1.valueOf("", 108) : "");
		int jsonKey = LiveStreamTranscoderActionNotifyBase$1.concat();
		hardwareInfoJSON = LiveStreamTranscoderActionNotifyBase$1.concat(-16 - 61,
				jsonKey * 3 % jsonKey == 0 ? ""
				: LiveStreamTranscoderActionNotifyBase$1.concat(40, ""));
		// Stays null unless init() finds the balancer property or setVideoLoadBalancer() is
		// called.
		videoLoadBalancer = null;
	}

	public void init()
	{
		// The default QuickSync path is applied only on native Linux, and only when none was set
		// earlier.
		if (Bootstrap.isNativeLinux())
		{
			// default QuickSync plugin path on Linux
			if (quickSyncPluginPath == null )
			{
				int key = LiveStreamTranscoderActionNotifyBase$1.concat();
				quickSyncPluginPath = LiveStreamTranscoderActionNotifyBase$1.concat(13 + 97,
						key * 3 % key == 0 ? ""
						: LiveStreamTranscoderActionNotifyBase$1.concat(80, ""));
			}
		}
		
		// Settings come from the server singleton's properties.
		Server server = Server.getInstance();
		{
			WMSProperties props = server.getProperties();
			int key = LiveStreamTranscoderActionNotifyBase$1.concat();
			// The default is null, so when the property is absent the whole balancer setup is
			// skipped.
			String ha = props.getPropertyStr(LiveStreamTranscoderActionNotifyBase$1.concat(35 * 51,
					key * 4 % key != 0
					? TranscoderEncodeFrameHolder$1.valueOf("", 56)
					: ""), null);
			if (ha != null)
			{
				try
				{
					// The named class needs an accessible no-argument constructor and must
					// implement ITranscoderVideoLoadBalancer. A missing class, a failed
					// construction or a ClassCastException all land in the catch below.
					videoLoadBalancer = (ITranscoderVideoLoadBalancer) Class.forName(ha).newInstance();
					if (videoLoadBalancer != null)
					{
						// Passes this context so the balancer can read paths and hardware info and
						// call back. If init throws, the field keeps the new instance, so later
						// notifications still reach it.
						videoLoadBalancer.init(server, this);
						int infoKey = LiveStreamTranscoderActionNotifyBase$1.concat();
						WMSLoggerFactory.getLogger(logClass).info(LiveStreamTranscoderActionNotifyBase$1.concat(454 / 103,
								infoKey * 4 % infoKey != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 12)
								: "") + ha);
					}
				}
				catch(Exception e)
				{
					// Logs the configured class name followed by the exception text; the failure
					// is not rethrown, so server start continues.
					int errorKey = LiveStreamTranscoderActionNotifyBase$1.concat();
					String prefix = LiveStreamTranscoderActionNotifyBase$1.concat(1076 / 222,
							errorKey * 3 % errorKey == 0
							? ""
							: LiveStreamTranscoderActionNotifyBase$1.concat(21, ""));
					int suffixKey = LiveStreamTranscoderActionNotifyBase$1.concat();
					WMSLoggerFactory.getLogger(logClass).error(prefix + ha + LiveStreamTranscoderActionNotifyBase$1.concat(13 * 55,
							suffixKey * 5 % suffixKey != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(22, "")
							: "") + e.toString());
				}
			}
		}
		
	}
	
	/**
	 * Does nothing; the balancer and paths are left as they are.
	 */
	public void shutdown()
	{
	}

	/**
	 * Gives the balancer this context after hardware inspection; any exception it throws is logged
	 * with its stack trace and swallowed.
	 */
	public void notifyTranscoderHardwareInspection()
	{
		try
		{
			if (videoLoadBalancer != null)
				videoLoadBalancer.onHardwareInspection(this);
		}
		catch(Exception e)
		{
			int key = LiveStreamTranscoderActionNotifyBase$1.concat();
			WMSLoggerFactory.getLogger(logClass).error(LiveStreamTranscoderActionNotifyBase$1.concat(1 + 2,
					key * 5 % key != 0
					? TranscoderEncodeFrameHolder$1.valueOf("", 112)
					: ""), e);
		}
	}

	/**
	 * Each notify method follows the same pattern: forward to the balancer if set, then log and
	 * swallow any exception so the transcoder session is not disturbed.
	 */
	public void notifyTranscoderSessionCreate(LiveStreamTranscoder transcoder)
	{
		try
		{
			if (videoLoadBalancer != null)
				videoLoadBalancer.onTranscoderSessionCreate(transcoder);
		}
		catch(Exception e)
		{
			// The key is from 1 to 75, so key * 2 % key is always zero and the first branch of the
			// ternary is always taken.
			int key = TranscoderEncodeFrameHolder$1.valueOf();
			WMSLoggerFactory.getLogger(logClass).error(TranscoderEncodeFrameHolder$1.valueOf(key * 2 % key == 0
					? ""
					: LiveStreamTranscoderActionNotifyBase$1.concat(30, ""),
					765 / 204), e);
		}
	}

	public void notifyTranscoderSessionInit(LiveStreamTranscoder transcoder)
	{
		try
		{
			if (videoLoadBalancer != null)
				videoLoadBalancer.onTranscoderSessionInit(transcoder);
		}
		catch(Exception e)
		{
			int key = LiveStreamTranscoderActionNotifyBase$1.concat();
			WMSLoggerFactory.getLogger(logClass).error(LiveStreamTranscoderActionNotifyBase$1.concat(47 * 27,
					key * 5 % key == 0 ? ""
					: LiveStreamTranscoderActionNotifyBase$1.concat(61, "")), e);
		}
	}

	public void notifyTranscoderSessionDestroy(LiveStreamTranscoder transcoder)
	{
		try
		{
			if (videoLoadBalancer != null)
				videoLoadBalancer.onTranscoderSessionDestroy(transcoder);
		}
		catch(Exception e)
		{
			int key = TranscoderEncodeFrameHolder$1.valueOf();
			WMSLoggerFactory.getLogger(logClass).error(TranscoderEncodeFrameHolder$1.valueOf(key * 2 % key == 0
					? ""
					: TranscoderEncodeFrameHolder$1.valueOf("", 32), 23 - 3), e);
		}
	}

	public void notifyTranscoderSessionLoadBalance(LiveStreamTranscoder transcoder)
	{
		try
		{
			if (videoLoadBalancer != null)
				videoLoadBalancer.onTranscoderSessionLoadBalance(transcoder);
		}
		catch(Exception e)
		{
			int key = LiveStreamTranscoderActionNotifyBase$1.concat();
			WMSLoggerFactory.getLogger(logClass).error(LiveStreamTranscoderActionNotifyBase$1.concat(48 - 4,
					key * 4 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(113, "")
					: ""), e);
		}
	}

	/**
	 * The only notification carrying extra data: the VOD transcoder settings go to the balancer
	 * along with the session.
	 */
	public void notifyTranscoderSessionVODEncodeStart(LiveStreamTranscoder transcoder,TranscoderNativeVODTranscoderSettings settings)
	{
		try
		{
			if (videoLoadBalancer != null)
				videoLoadBalancer.onTranscoderSessionVODEncodeStart(transcoder,settings);
		}
		catch(Exception e)
		{
			int key = LiveStreamTranscoderActionNotifyBase$1.concat();
			WMSLoggerFactory.getLogger(logClass).error(LiveStreamTranscoderActionNotifyBase$1.concat(47 - 36,
					key * 4 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 49)
					: ""), e);
		}
	}

	public void notifyTranscoderSessionVODEncodeStop(LiveStreamTranscoder transcoder)
	{
		try
		{
			if (videoLoadBalancer != null)
				videoLoadBalancer.onTranscoderSessionVODEncodeStop(transcoder);
		}
		catch(Exception e)
		{
			int key = LiveStreamTranscoderActionNotifyBase$1.concat();
			WMSLoggerFactory.getLogger(logClass).error(LiveStreamTranscoderActionNotifyBase$1.concat(94 - 22,
					key * 3 % key == 0
					? ""
					: TranscoderEncodeFrameHolder$1.valueOf("", 72)), e);
		}
	}

	public String getQuickSyncPluginPath()
	{
		return quickSyncPluginPath;
	}

	public void setQuickSyncPluginPath(String quickSyncPluginPath)
	{
		this.quickSyncPluginPath = quickSyncPluginPath;
	}

	/**
	 * Returns path unchanged when no QuickSync path is configured. Otherwise, depending on the
	 * prefix test on q, it either replaces path with q or appends to it; in the append case a null
	 * path becomes the text "null" followed by the suffix.
	 */
	public String resolveQuickSyncPluginPath(String path)
	{
		if (quickSyncPluginPath != null)
		{
			String q = quickSyncPluginPath;
			if (q.startsWith(""))
				path = q;
			else
				path += ("" + q);
		}
		return path;
	}

	public String getVAAPIPluginPath()
	{
		return vaapiPluginPath;
	}

	public void setVAAPIPluginPath(String vaapiPluginPath)
	{
		this.vaapiPluginPath = vaapiPluginPath;
	}

	/**
	 * Same resolution as the QuickSync variant, except that any exception thrown during resolution
	 * makes the method return null.
	 */
	public String resolveVAAPIPluginPath(String path)
	{
		try
		{
			if (vaapiPluginPath != null)
			{
				String q = vaapiPluginPath;
				if (q.startsWith(""))
					path = q;
				else
					path += ("" + q);
			}
			return path;
		}
		catch(Exception e)
		{}
		return null;
	}	

	public String getHardwareInfoJSON()
	{
		return hardwareInfoJSON;
	}

	public void setHardwareInfoJSON(String hardwareInfoJSON)
	{
		this.hardwareInfoJSON = hardwareInfoJSON;
	}

	public ITranscoderVideoLoadBalancer getVideoLoadBalancer()
	{
		return videoLoadBalancer;
	}

	public void setVideoLoadBalancer(ITranscoderVideoLoadBalancer videoLoadBalancer)
	{
		this.videoLoadBalancer = videoLoadBalancer;
	}
}
