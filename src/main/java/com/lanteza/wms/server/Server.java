/*
 * Runs as one process-wide instance: start() fetches it through getInstance and walks a fixed
 * start order. In that order the licence must be accepted before Server.xml is applied, and the
 * thread pools must exist before the command interface and the vhosts bind their ports. Each vhost
 * created later is wired in through onNewVHost. Its notifiers copy the vhost's connection and
 * licence counts into server-wide counters, and the inner validators compare those counters with
 * the licence limits. A ServerWatchdog thread calls doWatchdog to sum per-vhost I/O, poll protocol
 * usage and run the periodic licence task. stopServer undoes the start in roughly reverse order
 * and then exits the JVM.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.LogNotifyCalculateIncremental;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggerIDs;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.restserver.DocumentationRESTServer;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.RESTServer;
import com.lanteza.wms.rest.restserver.RESTUsageTracker;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureManager;
import com.lanteza.wms.transcoder.model.TranscoderContextServer;
import com.lanteza.wms.transcoder.vod.TranscoderVODUsageTracker;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortList;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * The media server. Bootstrap ("start") calls the static start() through the class loader it
 * builds over the server home's lib folder. start() reads the licence key (conf/Server.license),
 * Server.xml and VHosts.xml of the server home (system properties com.lanteza.wms.AppHome and
 * com.lanteza.wms.ConfigHome), then starts the command interface (the port "Bootstrap stop"
 * sends its signed serverstop command to), the thread pools, the admin agent, each vhost with
 * its host ports and the server listeners. Without a valid licence key the server does not
 * start: it says why and exits, the way ApplicationUtils.acquireLicenseKey and SubCL do.
 */
public class Server implements IServer
{
	/**
	 * Keys that decodeStorageDir fills with the vhost's name and home path, so that bindHostPort
	 * can expand ${...} references to them in key store paths.
	 */
	public static final String PROPERTY_VHOSTCONTEXT_NAME = "com.lanteza.wms.context.VHost";
	public static final String PROPERTY_VHOSTCONTEXT_CONFIGHOME = "com.lanteza.wms.context.VHostConfigHome";

	/**
	 * Indexes into licenseCounters and licenseTrackers. Publisher and transcoder are the only
	 * types LicenseValidator puts a limit on, and the DVR slot is the one isDVRInUse reads.
	 */
	public static final int LICENSETYPE_PUBLISHER = 0;
	public static final int LICENSETYPE_TRANSCODER = 1;
	public static final int LICENSETYPE_DVR = 3;
	// the licence slots the DRM modules take (ModuleDRMEZDRM 4 and 5, ModuleDRMBuyDRM 9 and 10)
	private static final int[] LICENSETYPES_DRM = {4, 5, 9, 10};

	/**
	 * Array sizes: 20 licence slots (0..19) and 9 protocol types for the per-type I/O and
	 * connection counters. A connection type outside 0..8 throws ArrayIndexOutOfBoundsException in
	 * ConnectionNotifier.
	 */
	public static final int LICENSECOUNTER_COUNT = 20;
	public static final int PROTOCOLTYPE_COUNT = 9;
	/**
	 * Number of protocol usage flags; ProtocolUsageSessionTracker pads or cuts any input to this
	 * length.
	 */
	public static final int PROTOCOLUSAGE_COUNT = 48;

	/**
	 * Milliseconds between protocol usage polls in doWatchdog. With the watchdog built with 500
	 * ms, that is one poll in about twenty ticks.
	 */
	private static final long PROTOCOLUSAGE_INTERVAL = 10000;
	/**
	 * Radix 36 (digits plus letters), handed by decodeSS to both the descrambling step and the
	 * serial decoding step.
	 */
	private static final int KEY_RADIX = 36;

	// told of every enabled log message (WMSLogger)
	public static ILogNotify logNotifier = null;

	/**
	 * Created lazily under instanceLock. The constructor is public, so getInstance only guarantees
	 * a single instance among its own callers.
	 */
	private static Server instance = null;
	private static Object instanceLock = new Object();

	/**
	 * Read from the server property debugWOWZProtocol in startServer, keeping its current value as
	 * the default when the property is absent.
	 */
	public boolean debugWOWZProtocol = false;

	/**
	 * Session counts of one licence type, for the licence check's usage report: sessions now,
	 * the most at once and the sessions started since the last report.
	 */
	public static class LicenseSessionTracker implements ILicenseNotify
	{
		private int licenseType = 0;
		/**
		 * Sessions open now. It cannot go below zero, because onDisconnect only subtracts from a
		 * positive count.
		 */
		private long current = 0;
		/**
		 * Highest value current reached in the present reporting period.
		 */
		private long peak = 0;
		/**
		 * Sessions accepted in the present reporting period.
		 */
		private long accepted = 0;

		public LicenseSessionTracker(int licenseType)
		{
			this.licenseType = licenseType;
		}

		public int getLicenseType()
		{
			return licenseType;
		}

		/**
		 * Synchronized with getAndClear, so a report never sees current raised while peak is still
		 * behind. Example: current 4, peak 4, one accept gives current 5, peak 5 and accepted one
		 * higher.
		 */
		public synchronized void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date date, long time)
		{
			current++;
			accepted++;
			if (current > peak)
				peak = current;
		}

		/**
		 * Rejected sessions change none of the counts.
		 */
		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reason, Date date, long time)
		{
		}

		/**
		 * Subtracts only when the boolean flag is true and the count is positive, so a stray
		 * disconnect cannot make current negative.
		 */
		public synchronized void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean registered, Date date, long time)
		{
			if (registered && current > 0)
				current--;
		}

		/**
		 * Returns {sessions now, most at once, started} since the last call and starts a new
		 * period. The request bytes are signed for the caller's check.
		 */
		public long[] getAndClear(byte[] requestLC)
		{
			// The bytes are changed in place before the lock is taken, so the caller's array is
			// altered even though the counts are read afterwards.
			signUsageRequest(requestLC);
			synchronized(this)
			{
				// Example: current 3, peak 7, accepted 12 returns {3, 7, 12}. The next period
				// starts with peak 3 rather than 0, because three sessions are still open, and
				// with accepted 0.
				long[] ret = new long[] {current, peak, accepted};
				peak = current;
				accepted = 0;
				return ret;
			}
		}
	}

	/**
	 * Which protocols (the 48 usage flags of IApplicationInstance.getProtocolUsage) the vhosts
	 * use: the flags of the last poll and the flags seen since the last report.
	 */
	public static class ProtocolUsageSessionTracker
	{
		/**
		 * Flags of the latest update only.
		 */
		private boolean[] current = new boolean[PROTOCOLUSAGE_COUNT];
		/**
		 * Sticky flags: once set, a flag stays true until getAndClear replaces the array.
		 */
		private boolean[] used = new boolean[PROTOCOLUSAGE_COUNT];

		public synchronized void update(boolean[] usage)
		{
			for(int i = 0; i < PROTOCOLUSAGE_COUNT; i++)
			{
				// Positions past usage.length read as false, so a 10-element input can set at most
				// flags 0..9, and anything beyond index 47 is ignored.
				current[i] = i < usage.length && usage[i];
				used[i] |= current[i];
			}
		}

		/**
		 * Returns {flags of the last poll, flags since the last report} and starts a new period.
		 * The request bytes are signed for the caller's check.
		 */
		public boolean[][] getAndClear(byte[] requestLC)
		{
			signUsageRequest(requestLC);
			synchronized(this)
			{
				// Clones are returned so the caller cannot alias the tracker's arrays. current is
				// kept as is, while used restarts all false.
				boolean[][] ret = new boolean[][] {current.clone(), used.clone()};
				used = new boolean[PROTOCOLUSAGE_COUNT];
				return ret;
			}
		}
	}

	/**
	 * Installed on each of the 20 server licence counters by the constructor. It changes the
	 * caller's licence bytes in place, then refuses when the server-wide count for that type has
	 * reached its licence limit.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] license)
		{
			// The key is the two's-complement byte form of a BigInteger held in
			// MediaStreamBase.sinfo, cycled from index 1. With a 3-byte key, byte 0 uses key[1],
			// byte 1 uses key[2] and byte 2 uses key[0].
			byte[] luck = ((BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 11 * 7))).toByteArray();
			for (int i = 0; i < license.length; i++)
				license[i] ^= luck[(i + 1) % luck.length];

			int licenseType = licenseCounter.getLicenseType();
			long limit = 0;
			// Only publisher and transcoder have a limit; any other type keeps limit 0 and is
			// accepted here.
			switch(licenseType)
			{
				case LICENSETYPE_PUBLISHER:
					limit = getPublishersMaximum();
					break;
				case LICENSETYPE_TRANSCODER:
					limit = getTranscoderLicenseTotal();
					break;
			}
			// Limit 0 means the licence gives no number, so there is no cap. Example: with limit
			// 10, a request is refused at 10 current and accepted at 9.
			if (limit > 0 && getLicenseCounter(licenseType).getCurrent() >= limit)
				return false;
			return true;
		}
	}

	/**
	 * Same in-place byte change as LicenseValidator (with another key), then a check of the
	 * server-wide connection total, which ConnectionNotifier feeds from all vhosts.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] connectionFlag)
		{
			byte[] luck = ((BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", -11 - 59))).toByteArray();
			for (int i = 0; i < connectionFlag.length; i++)
				connectionFlag[i] ^= luck[(i + 1) % luck.length];

			long limit = getConnectionsMaximum();
			// Example: with a maximum of 500 and 500 connections open across all vhosts, the next
			// one is refused; a maximum of 0 never refuses.
			if (limit > 0 && Server.this.connectionCounter.getCurrent() >= limit)
				return false;
			return true;
		}
	}

	/**
	 * Counts a vhost's licences in the server's counters, the way VHost counts its
	 * applications'.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		/**
		 * Expected code: a private copy of ModuleConnect.lc XORed with a key at offset i+11, so
		 * the shared array itself is left unchanged.
		 */
		private byte[] licenseCode = null;

		public LicenseNotifier()
		{
			this.licenseCode = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, this.licenseCode, 0, ModuleConnect.lc.length);
			byte[] luck = ((BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 18 + 12))).toByteArray();
			for (int i = 0; i < this.licenseCode.length; i++)
				this.licenseCode[i] ^= luck[(i + 11) % luck.length];
		}

		/**
		 * XORs the bytes returned through the counter with a second key at offset i+8 and compares
		 * them one by one with licenseCode. The first mismatch logs both byte values and ends the
		 * process with status 1.
		 */
		private final void verifyLicenseCode(byte[] invokeLicenseCode)
		{
			byte[] luck = ((BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", -53 - 55))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				invokeLicenseCode[i] ^= luck[(i + 8) % luck.length];
				if (invokeLicenseCode[i] != this.licenseCode[i])
				{
					WMSLoggerFactory.getLogger(null).error("Server.verifyLicenseCode: licence code mismatch: " + invokeLicenseCode[i] + "/" + this.licenseCode[i]);
					System.exit(1);
				}
			}
		}

		/**
		 * Each callback gets a fresh copy, so whatever the counter does to it cannot touch
		 * licenseCode.
		 */
		private final byte[] newCode()
		{
			byte[] lc = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.licenseCode, 0, lc, 0, ModuleConnect.lc.length);
			return lc;
		}

		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date oldestDate, long oldestDuration)
		{
			// Order matters: the copy goes through the server counter first and is checked
			// afterwards. The counter must leave bytes that match after the second XOR, or the
			// process exits.
			byte[] lc = newCode();
			// Forwards to the server counter of the same licence type, so each server count is the
			// sum over the vhosts that carry this notifier.
			getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(licenseHolder, oldestDate, oldestDuration, lc);
			verifyLicenseCode(lc);
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reason, Date oldestDate, long oldestDuration)
		{
			byte[] lc = newCode();
			getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(licenseHolder, reason, oldestDate, oldestDuration, lc);
			verifyLicenseCode(lc);
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean rejected, Date oldestDate, long oldestDuration)
		{
			byte[] lc = newCode();
			// The boolean is passed through to the server counter's decrement unchanged.
			getLicenseCounter(licenseCounter.getLicenseType()).decrement(licenseHolder, rejected, oldestDate, oldestDuration, lc);
			verifyLicenseCode(lc);
		}
	}

	/**
	 * Counts a vhost's connections in the server's counters, the way VHost counts its
	 * applications'.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		/**
		 * Expected code, built like LicenseNotifier's but with its own key; ModuleConnect.lc is
		 * copied, not changed.
		 */
		private byte[] connectionCode = null;

		public ConnectionNotifier()
		{
			this.connectionCode = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, this.connectionCode, 0, ModuleConnect.lc.length);
			byte[] luck = ((BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 35 * 57))).toByteArray();
			for (int i = 0; i < this.connectionCode.length; i++)
				this.connectionCode[i] ^= luck[(i + 11) % luck.length];
		}

		/**
		 * Same check as verifyLicenseCode, using its own key at offset i+8. A mismatch logs the
		 * byte values and exits with status 1.
		 */
		private final void verifyConnectionCode(byte[] invokeConnectionCode)
		{
			byte[] luck = ((BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(-53 - -37, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				invokeConnectionCode[i] ^= luck[(i + 8) % luck.length];
				if (invokeConnectionCode[i] != this.connectionCode[i])
				{
					WMSLoggerFactory.getLogger(null).error("Server.verifyConnectionCode: connection code mismatch: " + invokeConnectionCode[i] + "/" + this.connectionCode[i]);
					System.exit(1);
				}
			}
		}

		private final byte[] newCode()
		{
			byte[] lc = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.connectionCode, 0, lc, 0, ModuleConnect.lc.length);
			return lc;
		}

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date oldestDate, long oldestDuration)
		{
			// As in LicenseNotifier, the copy passes through the total counter before it is
			// verified.
			byte[] lc = newCode();
			Server.this.connectionCounter.incrementAccept(connectionHolder, oldestDate, oldestDuration, lc);
			// Alongside the total, the simple counter for the connection's protocol type is
			// updated. It takes no code bytes and is not verified.
			Server.this.connectionCounterSimples[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, oldestDate, oldestDuration);
			verifyConnectionCode(lc);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int reason, Date oldestDate, long oldestDuration)
		{
			byte[] lc = newCode();
			Server.this.connectionCounter.incrementReject(connectionHolder, reason, oldestDate, oldestDuration, lc);
			Server.this.connectionCounterSimples[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, oldestDate, oldestDuration);
			verifyConnectionCode(lc);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean rejected, Date oldestDate, long oldestDuration)
		{
			byte[] lc = newCode();
			Server.this.connectionCounter.decrement(connectionHolder, rejected, oldestDate, oldestDuration, lc);
			Server.this.connectionCounterSimples[connectionHolder.getConnectionType()].decrement(connectionHolder, rejected, oldestDate, oldestDuration);
			verifyConnectionCode(lc);
		}
	}

	/**
	 * Server-level properties; the client id generator and debugWOWZProtocol read them after
	 * ServerUtils.loadConfigFile has run.
	 */
	private WMSProperties properties = new WMSProperties();
	private WMSProperties managerProperties = new WMSProperties();
	/**
	 * Started with the instance. getDateStarted, the running-time getters and
	 * updateLoggingDuration all read it.
	 */
	private ElapsedTimer startTimer = new ElapsedTimer();
	private ServerTuningHandler tuningHandler = new ServerTuningHandler();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private VHostList vHostList = new VHostList();
	/**
	 * Guarded by its own monitor. Notifications walk a copy, so a listener may add or remove
	 * listeners while being notified.
	 */
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;
	private ServerWatchdog watchdog = null;

	/**
	 * 0 (or less) means initThreadPools takes the tuning handler's suggestion; a setter called
	 * before that step overrides it.
	 */
	private int coreTransportPoolSize = 0;
	private int coreHandlerPoolSize = 0;
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	/**
	 * Must be set before startCommandInterface; otherwise no port is bound and only an error is
	 * logged.
	 */
	private HostPort commandInterfaceHostPort = null;
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private SocketAcceptor commandInterfaceAcceptor = null;

	/**
	 * Server-wide I/O totals. ioPerformanceLast holds the previous per-vhost snapshots, keyed by
	 * vhost name for the totals and by "vhostName/type" for the per-type counters.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[PROTOCOLTYPE_COUNT];
	private Map<String, IOPerformanceCounter> ioPerformanceLast = new HashMap<String, IOPerformanceCounter>();
	/**
	 * Server-wide connection total, fed by each vhost's ConnectionNotifier and read by
	 * ConnectionValidator.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounterSimples = new ConnectionCounterSimple[PROTOCOLTYPE_COUNT];
	private LicenseCounter[] licenseCounters = new LicenseCounter[LICENSECOUNTER_COUNT];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[LICENSECOUNTER_COUNT];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	/**
	 * -1 means never polled, so the first watchdog tick polls at once.
	 */
	private long lastProtocolUsageCheck = -1;
	private LicenseValidator licenseValidator = new LicenseValidator();
	private ConnectionValidator connectionValidator = new ConnectionValidator();
	private TranscoderUsageTracker transcoderUsageTracker = new TranscoderUsageTracker();
	private TranscoderVODUsageTracker transcoderVODUsageTracker = new TranscoderVODUsageTracker();
	private RESTUsageTracker restUsageTracker = new RESTUsageTracker();
	/**
	 * Created in checkLicense; doWatchdog runs its periodic task only once it is non-null.
	 */
	private SubCL licenseChecker = null;

	/**
	 * Licence limits set in loadLicense. 0, meaning the value is missing or unparseable, means no
	 * limit in the validators.
	 */
	private long connectionsMaximum = 0;
	private long publishersMaximum = 0;
	private long transcoderLicenseTotal = 0;

	private String[] userAgents = null;
	private String defaultStreamPrefix = "";
	private String rtmptHeaderServer = null;
	private String httpHeaderServer = null;
	private boolean loggingRemoveStdoutIfRunningAsService = false;
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();

	private boolean acceptWOWZConnections = true;
	private boolean initiateWOWZConnections = true;
	private boolean restServerEnabled = false;
	private RESTServer restServer = null;
	private DocumentationRESTServer documentationServer = null;
	/**
	 * Set by suspendServer; nothing in this class clears it.
	 */
	private boolean suspended = false;

	private UDPPortManager udpPortManager = new UDPPortManager();
	/**
	 * Shares the single UDPPortManager above.
	 */
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager(udpPortManager);
	private TranscoderContextServer transcoderContextServer = new TranscoderContextServer();

	/**
	 * Server and admin GUIDs persist in conf/Server.guid and conf/Admin.guid and are read lazily.
	 * sessionGUID is new for each Server instance and is not stored.
	 */
	private String serverGUID = null;
	private String adminGUID = null;
	private String sessionGUID = null;

	public Server()
	{
		for (int i = 0; i < PROTOCOLTYPE_COUNT; i++)
		{
			// One I/O counter and one simple connection counter per protocol type, so index
			// lookups by type never meet null.
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounterSimples[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < LICENSECOUNTER_COUNT; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			// Each licence counter consults the shared LicenseValidator and reports to the tracker
			// with the same index.
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker(i);
			licenseCounters[i].addLicenseListener(licenseTrackers[i]);
		}
		// The server-wide total gets the ConnectionValidator, so every vhost's connections are
		// capped by the one licence maximum.
		connectionCounter.setConnectionValidator(connectionValidator);
		sessionGUID = newGUID();
	}

	public static Server getInstance()
	{
		// The lock makes concurrent first calls create just one instance.
		synchronized(instanceLock)
		{
			if (instance == null)
				instance = new Server();
			return instance;
		}
	}

	/**
	 * Entry point called by Bootstrap. Returns once the server runs; the acceptor and pool
	 * threads keep the process alive until stopServer.
	 */
	public static void start()
	{
		Server server = getInstance();
		server.startServer();
	}

	private final void startServer()
	{
		// Logging is set up first, so the licence and config steps below go through the log4j
		// settings.
		String log4jURL = Bootstrap.getServerLog4jPropertiesURL();
		if (log4jURL != null)
			WMSLoggerFactory.initializeLogging(log4jURL);

		WMSLoggerFactory.getLogger(Server.class).info("Server.start: " + getVersion() + " (app home: " + Bootstrap.getServerHome(Bootstrap.APPHOME) + ", config home: " + Bootstrap.getServerHome(Bootstrap.CONFIGHOME) + ")");

		// the licence key: without a valid one the server goes no further
		loadLicense();

		// A missing Server.xml ends the process with status 1; licence failures use status 10.
		String serverXMLURL = Bootstrap.getServerXMLURL();
		if (serverXMLURL == null)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.start: Server.xml not found: exiting.");
			System.exit(1);
		}
		ServerUtils.loadConfigFile(this, serverXMLURL);
		// Tuning and client id generation are initialised from the loaded settings before anything
		// uses them.
		tuningHandler.init(this);
		clientIdGenerator.init(properties);
		debugWOWZProtocol = properties.getPropertyBoolean("debugWOWZProtocol", debugWOWZProtocol);

		// the licence check against the licence service
		checkLicense();

		// Listeners hear create and config-loaded before any pool, port or vhost exists. Pool
		// sizes they set with the setters are therefore still picked up by initThreadPools.
		notifyServerCreate();
		notifyServerConfigLoaded();

		// Pools must exist before the command interface, which takes its executor from the
		// transport pool.
		initThreadPools();
		transcoderContextServer.init();
		// VHostSingleton needs the server before any vhost is created, because it calls back
		// onNewVHost then.
		VHostSingleton.setServer(this);

		// Reading both GUIDs here creates their files if missing, before the command interface
		// accepts commands signed with the admin GUID.
		getServerGUID();
		getAdminGUID();
		// Commands are loaded before the port opens, so the first request can find its command.
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		startCommandInterface();

		adminAgent = new AdminAgent(this, vHostList);
		adminAgent.start(jmxRemoteConfig);

		// Daemon thread, so the watchdog alone does not keep the JVM running.
		watchdog = new ServerWatchdog(this, 500);
		watchdog.setDaemon(true);
		watchdog.start();

		// The vhost list must be loaded before startVHosts walks its names.
		vHostList.loadConfig();
		startVHosts();

		// startRESTServer also requires a good licence and otherwise only warns.
		if (restServerEnabled)
			startRESTServer();

		startMonitoring();

		// onServerInit comes last, after the vhosts are up. The REST server starts on its own
		// thread and may still be starting at this point.
		notifyServerInit();

		WMSLoggerFactory.getLogger(Server.class).info("Server.start: server started: " + getVersion());
	}

	/**
	 * The log notifier (WMSLogger hands it each message; it adds the incremental byte and duration
	 * values) and the statistics manager, which reads MonitoringConfig and decides whether to collect.
	 */
	final void startMonitoring()
	{
		logNotifier = new LogNotifyCalculateIncremental();
		StatsManager.getInstance().startManager(this);
	}

	private final void initThreadPools()
	{
		// Example: a size of 0 or -1 from Server.xml is replaced by the tuning handler's suggested
		// count.
		if (coreHandlerPoolSize <= 0)
			coreHandlerPoolSize = tuningHandler.getSuggestedServerHandlerThreadCount();
		if (coreTransportPoolSize <= 0)
			coreTransportPoolSize = tuningHandler.getSuggestedServerTransportThreadCount();

		// The handler pool is built first, but no work is queued on either pool until the command
		// interface and vhosts bind.
		handlerThreadPool = new ThreadPool(null, "ServerHandlerThread");
		handlerThreadPool.init(coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(null, "ServerTransportThread");
		transportThreadPool.init(coreTransportPoolSize);
	}

	/**
	 * Reads the key file conf/Server.license of the config home (Bootstrap.getServerLicenseURL):
	 * every key in it goes through decodeSS. With no key file or no valid key the operator is
	 * asked for a key on the console (ApplicationUtils.acquireLicenseKey, which exits when the
	 * server runs as a service); if the licence is still not good the server exits.
	 */
	private final void loadLicense()
	{
		try
		{
			String licenseURL = Bootstrap.getServerLicenseURL();
			// With no key file the operator is prompted with an empty default key.
			if (licenseURL == null)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.loadLicense: licence key file not found: " + Bootstrap.getServerHome(Bootstrap.CONFIGHOME) + File.separatorChar + "conf" + File.separatorChar + "Server.license");
				ApplicationUtils.acquireLicenseKey("");
			}
			else
			{
				// Every key is tried, with no early break, so each one that decodes gets recorded
				// by decodeSS. Only the first failing key is kept, as the prompt's default.
				// Example: keys A (bad) and B (good) give valid, and no prompt.
				List<String> keys = readLicenseKeys(licenseURL);
				boolean valid = false;
				String invalidKey = null;
				for(String key : keys)
				{
					if (decodeSS(key))
						valid = true;
					else if (invalidKey == null)
						invalidKey = key;
				}
				if (!valid)
				{
					WMSLoggerFactory.getLogger(Server.class).error("Server.loadLicense: no valid licence key in " + licenseURL);
					ApplicationUtils.acquireLicenseKey(invalidKey == null ? "" : invalidKey);
				}
			}
		}
		catch(Exception e)
		{
			// An exception is only logged; the isGood check below still makes the decision.
			WMSLoggerFactory.getLogger(Server.class).error("Server.loadLicense: the licence key could not be read or checked: " + e.toString(), e);
		}

		// isGood is the single verdict after the file and any prompt; without it the process exits
		// with status 10.
		if (!ApplicationUtils.isGood())
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.loadLicense: no valid licence: the server does not start.");
			System.exit(10);
		}

		// Limits are read only after the licence is good. A missing name yields 0, which the
		// validators treat as unlimited.
		connectionsMaximum = getLicenseValue(JSON.concat("", 7 * 19));
		publishersMaximum = getLicenseValue(Base64.indexOf(43 - 8, ""));
		transcoderLicenseTotal = getLicenseValue(JSON.concat("", 9 * 17));
	}

	/**
	 * The keys of the licence file, read the way ServerLicensesConfig reads it: blank lines and
	 * lines starting with '#' or '-' separate keys; a line whose first six characters are upper
	 * case starts a key, the lines after it that are not are joined to it.
	 */
	private static List<String> readLicenseKeys(String licenseURL) throws Exception
	{
		// Worked example: the lines "ABCDEF12", "xyz", "", "# note", "QWERTY9" give the keys
		// "ABCDEF12xyz" and "QWERTY9".
		List<String> keys = new ArrayList<String>();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new URL(licenseURL).openStream(), "UTF-8"));
			String line = null;
			String block = null;
			while((line = reader.readLine()) != null)
			{
				// Trimming means joined continuation lines carry no spaces or indentation into the
				// key.
				line = line.trim();
				if (line.length() == 0 || line.charAt(0) == '#' || line.charAt(0) == '-')
				{
					if (block != null)
						keys.add(block);
					block = null;
					continue;
				}
				// Digits and symbols have no case, so "123456..." also starts a key. A line under
				// six characters never does, and a non-tag line before any tag is dropped.
				boolean isTag = line.length() >= 6 && line.substring(0, 6).toUpperCase(Locale.US).equals(line.substring(0, 6));
				if (isTag)
				{
					if (block != null)
						keys.add(block);
					block = line;
				}
				else if (block != null)
					block += line;
			}
			// Flushes the last key, which is not followed by a separator line.
			if (block != null)
				keys.add(block);
		}
		finally
		{
			// The reader is closed even when reading throws; the exception still reaches
			// loadLicense.
			if (reader != null)
				reader.close();
		}
		return keys;
	}

	/**
	 * Runs the licence check (SubCL) once at start; the watchdog repeats it at the interval the
	 * licence gives. A failed check stops the server.
	 */
	private final void checkLicense()
	{
		// Starts at 1 and is reset to 1 on any exception, so only an explicit 0 from the check
		// lets startup continue.
		int result = 1;
		try
		{
			licenseChecker = new SubCL();
			// Works on a copy of ModuleConnect.lc XORed at offset i+11, leaving the shared array
			// as it is.
			byte[] lcc = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, lcc, 0, ModuleConnect.lc.length);
			byte[] sk1q = ((BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 981 / 184))).toByteArray();
			for(int i = 0; i < lcc.length; i++)
				lcc[i] ^= sk1q[(i + 11) % sk1q.length];
			result = licenseChecker.cs(lcc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.checkLicense: " + e.toString(), e);
			result = 1;
		}

		if (result != 0)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.checkLicense: the licence check failed (" + result + "): the server does not start.");
			System.exit(10);
		}
	}

	/**
	 * A number the licence text gives as a "name=value" line, 0 when it gives none.
	 */
	private static long getLicenseValue(String valueName)
	{
		// The licence text is decrypted again with fS on each call, and each line is split into
		// name and value. A line that does not split into exactly two parts is skipped.
		long value = 0;
		try
		{
			String info = (String)MediaStreamBase.sinfo.get("");
			String mod = fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), info);
			String lines[] = mod.split(Base64.indexOf(-51 - -32, ""));
			for(int lineIndx = 0; lineIndx < lines.length; lineIndx++)
			{
				String lineParts[] = lines[lineIndx].split(JSON.concat("", 53 - 60));
				// No break, so a later matching line overrides an earlier one. A value
				// Long.parseLong rejects jumps to the catch and keeps whatever was found before
				// it.
				if (lineParts.length == 2 && lineParts[0].equals(valueName))
					value = Long.parseLong(lineParts[1].trim());
			}
		}
		catch(Exception e)
		{
		}
		return value;
	}

	/**
	 * Whether the licence text names a feature (fN(getN(featureIndex)), after the licence's
	 * prefix), as the feature code checks it.
	 */
	private static boolean hasLicenseFeature(int featureIndex)
	{
		// A plain substring search in the decrypted text. Any exception, including a missing table
		// entry, yields false.
		boolean rc = false;
		try
		{
			String info = (String)MediaStreamBase.sinfo.get("");
			String mod = fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), info);
			String feature = RTMPRequestAdapter.fN(ModuleConnect.getN(featureIndex));
			rc = mod.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.concat("", 5 * 57)) + "" + feature) >= 0;
		}
		catch(Exception e)
		{
		}
		return rc;
	}

	/**
	 * Signs the request bytes of the licence check's usage report (SubCL.collectLicenseInfo
	 * checks them).
	 */
	static void signUsageRequest(byte[] requestLC)
	{
		// XORs in place with a key cycled from offset i+6. Both trackers' getAndClear call this
		// before taking their lock.
		byte[] sk2q = ((BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(57 * 19, ""))).toByteArray();
		for(int i = 0; i < requestLC.length; i++)
			requestLC[i] ^= sk2q[(i + 6) % sk2q.length];
	}

	/**
	 * Decodes a licence key: its first five groups hold the scrambled serial
	 * (RTMPRequestAdapter.sUnpretty, sDescramble2, ServerHandler.sDecode2), an optional sixth
	 * group the licence data, which the serial decrypts (fS). A key that decodes is recorded in
	 * MediaStreamBase.sinfo; true then. Makes no key: a key that does not decode is refused.
	 */
	public static boolean decodeSS(String keyStr)
	{
		boolean rc = false;
		try
		{
			// Surrounding whitespace is dropped before any decoding; the trimmed key is also what
			// gets listed.
			String key = keyStr.trim();
			String unpretty = RTMPRequestAdapter.sUnpretty(key);
			String baggage = RTMPRequestAdapter.sBaggage(key);
			String descrambled = RTMPRequestAdapter.sDescramble2(unpretty, KEY_RADIX);
			BigInteger serial = ServerHandler.sDecode2(descrambled, KEY_RADIX);
			// A null, zero or negative serial refuses the key before anything is stored.
			if (serial == null || serial.signum() <= 0)
				return false;

			String licenseText = null;
			// The extra group is optional: a key without it is accepted on its serial alone. With
			// it, the text fS produces must be non-empty.
			if (baggage != null)
			{
				licenseText = fS(serial.toByteArray(), baggage);
				if (licenseText == null || licenseText.length() == 0)
					return false;
			}

			// Writes to the shared table happen under its monitor, so concurrent decodes cannot
			// interleave their entries.
			synchronized(MediaStreamBase.sinfo)
			{
				// Each accepted key overwrites the stored unpretty form; the data and serial
				// entries are replaced only when this key carries the extra group.
				MediaStreamBase.sinfo.put(JSON.concat("", -51 - 36), unpretty);
				if (baggage != null)
				{
					MediaStreamBase.sinfo.put(JSON.concat("", 47 * 11), baggage);
					MediaStreamBase.sinfo.put(Base64.indexOf(13 * 23, ""), serial);
				}

				// The list of accepted keys is created on first use and then appended to, so
				// decoding the same key twice lists it twice.
				Object modsObj = MediaStreamBase.sinfo.get(JSON.concat("", -57 - -46));
				List<String> mods = null;
				if (modsObj instanceof List)
					mods = (List<String>)modsObj;
				else
				{
					mods = new ArrayList<String>();
					MediaStreamBase.sinfo.put(JSON.concat("", -57 - -46), mods);
				}
				mods.add(key);

				// The map entry is created only when absent, never replaced.
				Object modList = MediaStreamBase.sinfo.get(JSON.concat("", 124 - 114));
				if (!(modList instanceof Map))
					MediaStreamBase.sinfo.put(JSON.concat("", 124 - 114), new HashMap<String, List<Object>>());
			}
			rc = true;
		}
		catch(Exception e)
		{
			// Any exception while decoding, such as a malformed key, refuses the key.
			rc = false;
		}
		return rc;
	}

	/**
	 * Decrypts licence data: key is the data in hex, data the key bytes (RC4).
	 */
	public static String fS(byte[] data, String key)
	{
		// Example: the hex string "0a1b" becomes the two bytes 0x0a and 0x1b. RC4 is symmetric, so
		// encrypt here undoes the encryption.
		byte[] bytes = BufferUtils.decodeHexString(key);
		RC4 rc4 = new RC4();
		rc4.setKey(data, 0, data.length);
		rc4.encrypt(bytes, 0, bytes.length);
		// The bytes become text in the platform default charset.
		return new String(bytes);
	}

	/**
	 * Expands ${...} in a vhost setting: com.lanteza.wms.context.VHost and
	 * com.lanteza.wms.context.VHostConfigHome, then system properties.
	 */
	public static String decodeStorageDir(IVHost vhost, String content)
	{
		// With a null vhost the map stays empty, and only system properties are expanded.
		Map<String, String> props = new HashMap<String, String>();
		if (vhost != null)
		{
			props.put(PROPERTY_VHOSTCONTEXT_NAME, vhost.getName());
			props.put(PROPERTY_VHOSTCONTEXT_CONFIGHOME, vhost.getHomePath());
		}
		return SystemUtils.expandEnvironmentVariables(content, props);
	}

	/**
	 * The text of a config file (a path or a URL); null when it cannot be read.
	 */
	public static String readXMLConfig(String path)
	{
		String rc = null;
		InputStream is = null;
		try
		{
			if (path.indexOf("://") > 0)
				is = new URL(path).openStream();
			else
				is = new FileInputStream(new File(path));
			byte[] buffer = new byte[8192];
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			int len;
			// All chunks are collected first and decoded once, so a UTF-8 character split across
			// two buffers stays intact.
			while((len = is.read(buffer)) > 0)
				out.write(buffer, 0, len);
			rc = new String(out.toByteArray(), "UTF-8");
		}
		catch(Exception e)
		{
			// Any failure, including a null path, is logged and yields null.
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig[" + path + "]: " + e.toString());
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
			}
			catch(Exception e)
			{
			}
		}
		return rc;
	}

	/**
	 * Writes a config file; false when it cannot be written.
	 */
	public static boolean writeXMLConfig(String path, String content)
	{
		boolean rc = false;
		OutputStream os = null;
		try
		{
			// Replaces any existing file's content, written as UTF-8.
			os = new FileOutputStream(new File(path));
			os.write(content.getBytes("UTF-8"));
			os.flush();
			rc = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig[" + path + "]: " + e.toString());
		}
		finally
		{
			try
			{
				if (os != null)
					os.close();
			}
			catch(Exception e)
			{
			}
		}
		return rc;
	}

	private static String newGUID()
	{
		// 16 random bytes give a 32-character hex string.
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		return BufferUtils.encodeHexString(bytes);
	}

	/**
	 * The last line of conf/<fileName> of the config home that is not blank or a '#' comment
	 * (as Bootstrap reads it); when there is none, a new GUID is written there.
	 */
	private static String readGUID(String fileName)
	{
		String guid = null;
		String guidFile = Bootstrap.getServerHome(Bootstrap.CONFIGHOME) + File.separatorChar + "conf" + File.separatorChar + fileName;
		BufferedReader reader = null;
		try
		{
			File file = new File(guidFile);
			if (file.exists())
			{
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				String line;
				while((line = reader.readLine()) != null)
				{
					line = line.trim();
					if (line.startsWith("#") || line.length() == 0)
						continue;
					// No break, so the last non-comment line wins.
					guid = line;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readGUID: File error[" + guidFile + "]: " + e.toString());
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch(Exception e)
			{
			}
		}

		// A missing file, a file holding only comments, or a read error leads to a new GUID. If
		// writing it fails, the new value is still returned but not kept, so the next start makes
		// another one.
		if (guid == null)
		{
			guid = newGUID();
			PrintWriter out = null;
			try
			{
				out = new PrintWriter(new File(guidFile), "UTF-8");
				out.println(guid);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.readGUID: File error[" + guidFile + "]: " + e.toString());
			}
			finally
			{
				if (out != null)
					out.close();
			}
		}
		return guid;
	}

	public synchronized String getServerGUID()
	{
		// Lazy and synchronized, so concurrent first calls read or create the file only once.
		if (serverGUID == null)
			serverGUID = readGUID("Server.guid");
		return serverGUID;
	}

	/**
	 * The shared secret of the command interface (conf/Admin.guid); Bootstrap signs its
	 * commands with it.
	 */
	public synchronized String getAdminGUID()
	{
		if (adminGUID == null)
			adminGUID = readGUID("Admin.guid");
		return adminGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public void startCommandInterface()
	{
		HostPort hostPort = commandInterfaceHostPort;
		if (hostPort == null)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startCommandInterface: no command interface host port (Server.xml /Root/Server/CommandInterface/HostPort)");
			return;
		}

		try
		{
			// Needs the transport pool, so it must run after initThreadPools; a null pool throws
			// here, and the exception is caught and logged below.
			SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), getTransportThreadPool().getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			// MANUAL means MINA adds no executor of its own, so CommandInterface runs on the
			// acceptor's I/O processor threads.
			config.setThreadModel(ThreadModel.MANUAL);
			hostPort.configureSocketAcceptor(config);

			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			codecFactory.register(CommandInterfaceRequestDecoder.class);
			codecFactory.register(CommandInterfaceRequestEncoder.class);
			config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(codecFactory));

			// On a bind failure commandInterfaceAcceptor stays null, and stopCommandInterface then
			// does nothing.
			acceptor.bind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()), new CommandInterface(this), config);
			commandInterfaceAcceptor = acceptor;
			WMSLoggerFactory.getLogger(Server.class).info("Server.startCommandInterface: command interface bound to " + hostPort.toString(true));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startCommandInterface: bind failed " + hostPort.toString(true) + ": " + e.toString(), e);
		}
	}

	public void stopCommandInterface()
	{
		if (commandInterfaceAcceptor != null)
		{
			try
			{
				commandInterfaceAcceptor.unbindAll();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.stopCommandInterface: " + e.toString(), e);
			}
			// Cleared after unbinding, so a second call is a no-op.
			commandInterfaceAcceptor = null;
		}
	}

	public String getVersion()
	{
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + " build" + ReleaseInfo.getBuildNumber();
	}

	public void reloadVHostConfig()
	{
		vHostList.reloadConfig();
	}

	public boolean isVHostRunning(String vhostName)
	{
		return VHostSingleton.getInstance(vhostName) != null;
	}

	/**
	 * Called by VHostSingleton when it creates a vhost: the vhost's connections and licences
	 * are counted in the server's counters too.
	 */
	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
		// Each vhost gets its own notifier objects, each holding its own expected code.
		vhost.getConnectionCounter().addConnectionListener(new ConnectionNotifier());
		for (int i = 0; i < LICENSECOUNTER_COUNT; i++)
		{
			LicenseCounter vhostLicenseCounter = vhost.getLicenseCounter(i);
			// Licence slots the vhost does not provide are skipped.
			if (vhostLicenseCounter != null)
				vhostLicenseCounter.addLicenseListener(new LicenseNotifier());
		}
	}

	/**
	 * Starts a vhost of VHosts.xml: creates it, loads its config folder (VHost.init reads
	 * conf/VHost.xml there), binds its host ports and starts its startup streams.
	 */
	public void startVHost(String vhostName)
	{
		VHostItem vhostItem = vHostList.getVHostMap().get(vhostName);
		if (vhostItem == null)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Server.startVHost: vhost not in VHosts.xml: " + vhostName);
			return;
		}
		// Already running is a no-op, so repeated calls do not bind the same ports twice.
		if (isVHostRunning(vhostName))
			return;

		try
		{
			// Environment variables in the configured folder are expanded before it is logged and
			// used.
			String configDir = SystemUtils.expandEnvironmentVariables(vhostItem.getConfigDir());
			WMSLoggerFactory.getLogger(Server.class).info("Server.startVHost: " + vhostName + " (" + configDir + ")");

			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
			// The limit and properties from VHosts.xml are applied before VHostSingleton.init
			// loads the vhost's own config.
			vhost.setConnectionLimit(vhostItem.getConnectionLimit());
			vhost.getProperties().putAll(vhostItem.getProperties());

			VHostSingleton.init(vhostName, configDir);

			HostPort adminHostPort = vhost.getAdminInterfaceHostPort();
			// The admin interface port, when configured, is bound before the streaming ports.
			if (adminHostPort != null)
				bindHostPort(vhost, adminHostPort);

			HostPortList hostPorts = vhost.getHostPortsList();
			for (int i = 0; i < hostPorts.size(); i++)
			{
				HostPort hostPort = hostPorts.get(i);
				// Null entries are skipped. bindHostPort logs its own failures, so the remaining
				// ports still bind.
				if (hostPort != null)
					bindHostPort(vhost, hostPort);
			}

			vhost.startWinMedia();

			if (vhost.isStartStarupStreams())
				vhost.startStartupStreams();
		}
		catch(Exception e)
		{
			// A failing vhost is only logged, so startVHosts goes on with the others.
			WMSLoggerFactory.getLogger(Server.class).error("Server.startVHost[" + vhostName + "]: " + e.toString(), e);
		}
	}

	/**
	 * Binds a host port of a vhost: SSL (when the host port has an SSL config), the streaming
	 * codec and a ServerHandler, run on the vhost's handler pool.
	 */
	private final void bindHostPort(VHost vhost, HostPort hostPort)
	{
		try
		{
			boolean useSecure = false;
			SSLFilter sslFilter = null;
			HostPortSSLConfig sslConfig = hostPort.getSSLConfig();
			if (sslConfig != null)
			{
				String keyStorePath = sslConfig.getKeyStorePath();
				if (keyStorePath != null)
					keyStorePath = decodeStorageDir(vhost, keyStorePath);
				SSLContext sslContext = WowzaSSLContextFactory.createServerContext(keyStorePath, sslConfig.getKeyStorePass(), sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm());
				sslFilter = new SSLFilter(sslContext);
				// A null list leaves the SSLFilter's defaults in place.
				if (sslConfig.getCipherSuites() != null)
					sslFilter.setEnabledCipherSuites(sslConfig.getCipherSuites());
				if (sslConfig.getProtocols() != null)
					sslFilter.setEnabledProtocols(sslConfig.getProtocols());
				useSecure = true;
			}

			SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), vhost.getTransportThreadPool().getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setThreadModel(ThreadModel.MANUAL);
			hostPort.configureSocketAcceptor(config);
			// SSL goes first in the chain, so the codec sees decrypted bytes and encoded responses
			// are encrypted on the way out.
			if (sslFilter != null)
				config.getFilterChain().addLast("sslFilter", sslFilter);
			config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			config.getFilterChain().addLast(WriteListenerFilter.NAME, new WriteListenerFilter());
			// Unbinding (suspend or stop) leaves sessions already open on the port connected.
			config.setDisconnectOnUnbind(false);

			ServerHandler serverHandler = new ServerHandler(vhost.getName(), useSecure, hostPort, this);
			IoHandlerAdapter handler = serverHandler;
			ThreadPool handlerPool = vhost.getHandlerThreadPool();
			// With a handler pool, ServerHandlerThreaded hands events to that pool; without one,
			// ServerHandler runs on the I/O threads.
			if (handlerPool != null)
				handler = new ServerHandlerThreaded(serverHandler, handlerPool);

			acceptor.bind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()), handler, config);
			// The suspended flag is cleared only after a successful bind.
			hostPort.setSuspended(false);
			vhost.addAcceptor(hostPort, acceptor, handler);

			List<IHTTPProvider> httpProviders = hostPort.getHttpProviders();
			if (httpProviders != null)
			{
				for (IHTTPProvider httpProvider : httpProviders)
				{
					// HTTP providers are told only once the port is bound.
					if (httpProvider != null)
						httpProvider.onBind(vhost, hostPort);
				}
			}
			WMSLoggerFactory.getLogger(Server.class).info("Server.bindHostPort[" + vhost.getName() + "]: bound " + hostPort.toString(true) + (useSecure ? " (SSL)" : ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.bindHostPort[" + vhost.getName() + "]: bind failed " + hostPort.toString(true) + ": " + e.toString(), e);
		}
	}

	private final void unbindHostPorts(VHost vhost)
	{
		Map acceptors = vhost.getAcceptors();
		for (Object hostPortObj : acceptors.keySet())
		{
			HostPort hostPort = (HostPort)hostPortObj;
			Map acceptorData = (Map)acceptors.get(hostPort);
			if (acceptorData != null)
			{
				for (Object value : acceptorData.values())
				{
					// Only IoAcceptor values in the host port's data are unbound, each in its own
					// try so one failure does not skip the rest.
					if (value instanceof IoAcceptor)
					{
						try
						{
							((IoAcceptor)value).unbindAll();
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(Server.class).error("Server.unbindHostPorts[" + vhost.getName() + "]: " + hostPort.toString(true) + ": " + e.toString(), e);
						}
					}
				}
			}

			// Providers are told after the acceptors are unbound, and then the acceptor entry is
			// dropped from the vhost.
			List<IHTTPProvider> httpProviders = hostPort.getHttpProviders();
			if (httpProviders != null)
			{
				for (IHTTPProvider httpProvider : httpProviders)
				{
					if (httpProvider != null)
						httpProvider.onUnbind(vhost, hostPort);
				}
			}
			vhost.removeAcceptor(hostPort);
		}
	}

	public void startVHosts()
	{
		// Walks the names from VHosts.xml; a name that fails is logged and the loop continues.
		for (String vhostName : vHostList.getVHostNames())
			startVHost(vhostName);
	}

	public void stopVHost(String vhostName)
	{
		// An unknown or stopped vhost is ignored.
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		if (vhost == null)
			return;

		WMSLoggerFactory.getLogger(Server.class).info("Server.stopVHost: " + vhostName);
		try
		{
			// Streams stop before the ports are unbound.
			vhost.stopStartupStreams();
			vhost.stopWinMedia();
			unbindHostPorts(vhost);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.stopVHost[" + vhostName + "]: " + e.toString(), e);
		}
		// Runs even when the steps above threw, so the vhost is released either way.
		VHostSingleton.shutdown(vhostName);
	}

	public void stopVHosts()
	{
		// Walks the running vhosts known to VHostSingleton, not the VHosts.xml list.
		for (Object vhostName : VHostSingleton.getVHostNames())
			stopVHost((String)vhostName);
	}

	public void suspendAllVHosts()
	{
		for (Object vhostName : VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance((String)vhostName);
			if (vhost != null)
				vhost.suspendAllHostPorts();
		}
	}

	public void unbindAllVHosts()
	{
		for (Object vhostName : VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance((String)vhostName);
			if (vhost != null)
				vhost.unbindAllHostPorts();
		}
	}

	public void suspendServer()
	{
		suspendAllVHosts();
		// The flag is set only after every vhost's ports have been suspended.
		suspended = true;
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	/**
	 * Stops the server (the command interface's serverstop): listeners, vhosts, REST server,
	 * command interface, admin agent, watchdog and pools, then ends the process.
	 */
	public void stopServer()
	{
		WMSLoggerFactory.getLogger(Server.class).info("Server.stopServer: shutting down");
		// Listeners hear shutdown start while everything is still running.
		notifyServerShutdownStart();

		// Vhosts stop before statistics, so the final statistics can still see them.
		stopVHosts();
		StatsManager.getInstance().stopManager();

		if (restServer != null)
		{
			try
			{
				if (documentationServer != null)
					documentationServer.stop();
				// The documentation server goes down before the REST server it documents.
				restServer.stop();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.stopServer: REST server: " + e.toString(), e);
			}
			restServer = null;
			documentationServer = null;
		}

		stopCommandInterface();
		stopAdminAgent();

		if (watchdog != null)
			watchdog.halt();
		watchdog = null;

		try
		{
			transcoderContextServer.shutdown();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.stopServer: " + e.toString(), e);
		}

		notifyServerShutdownComplete();

		// Pools are terminated last, because earlier steps may still run work on them.
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();

		WMSLoggerFactory.getLogger(Server.class).info("Server.stopServer: stopped");
		// Exits with status 0 even when some steps above failed and were only logged.
		System.exit(0);
	}

	public void stopAdminAgent()
	{
		if (adminAgent != null)
		{
			try
			{
				adminAgent.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.stopAdminAgent: " + e.toString(), e);
			}
			adminAgent = null;
		}
	}

	/**
	 * Run every half second by ServerWatchdog: adds up the vhosts' I/O, polls protocol usage,
	 * keeps the media index cache and repeats the licence check when it is due.
	 */
	public void doWatchdog()
	{
		// Each part has its own try, so a failure in one does not skip the others on this tick.
		try
		{
			updateIOPerformance();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.doWatchdog[io]: " + e.toString(), e);
		}

		long now = System.currentTimeMillis();
		// Example: last poll at 1000 ms; a tick at 10999 ms skips, and one at 11000 ms polls.
		if (lastProtocolUsageCheck < 0 || (now - lastProtocolUsageCheck) >= PROTOCOLUSAGE_INTERVAL)
		{
			lastProtocolUsageCheck = now;
			try
			{
				// A fresh array per poll, handed to each vhost in turn.
				boolean[] usage = new boolean[PROTOCOLUSAGE_COUNT];
				for (Object vhostName : VHostSingleton.getVHostNames())
				{
					IVHost vhost = VHostSingleton.getInstance((String)vhostName);
					if (vhost != null)
						vhost.getProtocolUsage(usage);
				}
				protocolUsageTracker.update(usage);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.doWatchdog[usage]: " + e.toString(), e);
			}
		}

		try
		{
			MediaIndexCacheSingleton.getInstance().doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.doWatchdog[index]: " + e.toString(), e);
		}

		// Runs only once checkLicense has created the checker.
		if (licenseChecker != null)
			licenseChecker.pg();
	}

	private final void updateIOPerformance()
	{
		for (Object vhostNameObj : VHostSingleton.getVHostNames())
		{
			String vhostName = (String)vhostNameObj;
			IVHost ivhost = VHostSingleton.getInstance(vhostName);
			// Vhosts that are not VHost instances are left out of the I/O totals.
			if (!(ivhost instanceof VHost))
				continue;
			VHost vhost = (VHost)ivhost;
			// Cloned so that later updates to the vhost's counter cannot change the saved
			// snapshot. On the first tick for a vhost the previous snapshot is null.
			IOPerformanceCounter current = vhost.updateIOPerformance().clone();
			ioPerformanceCounter.addDifference(current, ioPerformanceLast.get(vhostName));
			ioPerformanceLast.put(vhostName, current);
			for (int i = 0; i < PROTOCOLTYPE_COUNT; i++)
			{
				IOPerformanceCounter currentType = vhost.updateIOPerformance(i).clone();
				// Example key: vhost "vh1", type 2 gives "vh1/2".
				String key = vhostName + "/" + i;
				ioPerformanceCounters[i].addDifference(currentType, ioPerformanceLast.get(key));
				ioPerformanceLast.put(key, currentType);
			}
		}
	}

	private final void startRESTServer()
	{
		// Without a good licence only a warning is logged, and restServer stays null.
		if (!isRESTAPIAvailable())
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Server.startRESTServer: the licence does not include the REST API");
			return;
		}
		try
		{
			String basePath = Bootstrap.getServerHome(Bootstrap.CONFIGHOME) + "/";
			restServer = new RESTServer(basePath);
			// Started on its own daemon thread so startServer does not wait. The documentation
			// server starts only after the REST server has started.
			Thread restThread = new Thread("RESTServerStart")
			{
				@Override
				public void run()
				{
					try
					{
						restServer.start();
						documentationServer = startDocumentationServer(restServer);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(Server.class).error("Server.startRESTServer: " + e.toString(), e);
					}
				}
			};
			restThread.setDaemon(true);
			restThread.start();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startRESTServer: " + e.toString(), e);
		}
	}

	/**
	 * The REST documentation server beside the started REST server, whose API routes it documents,
	 * when RESTConfig's DocumentationServerEnable says so; null otherwise.
	 */
	static DocumentationRESTServer startDocumentationServer(RESTServer restServer) throws Exception
	{
		RESTConfig restConfig = restServer.getRESTConfig();
		// Both the REST API and its documentation server must be enabled; otherwise null is
		// returned and nothing is started.
		if (!restConfig.isEnable() || !restConfig.isDocumentationServerEnable())
			return null;
		DocumentationRESTServer documentationServer = new DocumentationRESTServer(ConfigBase.wowzaBasePath, restConfig);
		documentationServer.init(restServer.getRestletApplication().getApiAuthorizedRouter());
		documentationServer.start();
		return documentationServer;
	}

	public void updateLoggingDuration()
	{
		// Milliseconds become seconds: 2500 ms is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(WMSLoggerIDs.FD_x_duration, new Double((double)startTimer.getTime() / 1000));
	}

	private final List<IServerNotify> getServerListenersCopy()
	{
		synchronized(serverListeners)
		{
			// The copy is taken under the lock so the notify methods can loop without holding it.
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	private final void notifyServerCreate()
	{
		for (IServerNotify listener : getServerListenersCopy())
		{
			// A listener that throws is logged, and the remaining listeners are still called.
			try
			{
				listener.onServerCreate(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerCreate: " + e.toString(), e);
			}
		}
	}

	private final void notifyServerConfigLoaded()
	{
		for (IServerNotify listener : getServerListenersCopy())
		{
			// Only listeners that implement IServerNotify2 hear this event.
			if (!(listener instanceof IServerNotify2))
				continue;
			try
			{
				((IServerNotify2)listener).onServerConfigLoaded(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerConfigLoaded: " + e.toString(), e);
			}
		}
	}

	private final void notifyServerInit()
	{
		for (IServerNotify listener : getServerListenersCopy())
		{
			try
			{
				listener.onServerInit(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerInit: " + e.toString(), e);
			}
		}
	}

	private final void notifyServerShutdownStart()
	{
		for (IServerNotify listener : getServerListenersCopy())
		{
			try
			{
				listener.onServerShutdownStart(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerShutdownStart: " + e.toString(), e);
			}
		}
	}

	private final void notifyServerShutdownComplete()
	{
		for (IServerNotify listener : getServerListenersCopy())
		{
			try
			{
				listener.onServerShutdownComplete(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerShutdownComplete: " + e.toString(), e);
			}
		}
	}

	public void addServerListener(IServerNotify serverNotify)
	{
		synchronized(serverListeners)
		{
			serverListeners.add(serverNotify);
		}
	}

	public void removeServerListener(IServerNotify serverNotify)
	{
		synchronized(serverListeners)
		{
			serverListeners.remove(serverNotify);
		}
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int protocolTypeID)
	{
		// No range check; a type outside 0..8 throws ArrayIndexOutOfBoundsException.
		return ioPerformanceCounters[protocolTypeID];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int protocolTypeID)
	{
		return connectionCounterSimples[protocolTypeID];
	}

	@NoMBean
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// An out-of-range type returns null instead of throwing.
		if (licenseType >= 0 && licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	@NoMBean
	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		if (licenseType >= 0 && licenseType < licenseTrackers.length)
			return licenseTrackers[licenseType];
		return null;
	}

	@NoMBean
	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	@NoMBean
	public TranscoderUsageTracker getTranscoderUsageTracker()
	{
		return transcoderUsageTracker;
	}

	@NoMBean
	public TranscoderVODUsageTracker getTranscoderVODUsageTracker()
	{
		return transcoderVODUsageTracker;
	}

	@NoMBean
	public RESTUsageTracker getRESTUsageTracker()
	{
		return restUsageTracker;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	/**
	 * Hands a new live stream transcoder to the transcoder context and signs the caller's bytes
	 * (LiveReceiver checks them).
	 */
	@NoMBean
	public void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] lc)
	{
		// XORs the caller's bytes in place with a key cycled from offset i+13.
		byte[] luck = ((BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 29 * 29))).toByteArray();
		for (int i = 0; i < lc.length; i++)
			lc[i] ^= luck[(i + 13) % luck.length];

		// Only LiveStreamTranscoder instances reach the transcoder context; other implementations
		// get only the byte change.
		if (liveStreamTranscoder instanceof LiveStreamTranscoder)
			transcoderContextServer.notifyTranscoderSessionCreate((LiveStreamTranscoder)liveStreamTranscoder);
	}

	@NoMBean
	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public long getConnectionsMaximum()
	{
		// 0 means the licence gives no maximum, and ConnectionValidator then accepts any count.
		return connectionsMaximum;
	}

	@NoMBean
	public long getPublishersMaximum()
	{
		return publishersMaximum;
	}

	public String getDateStarted()
	{
		return startTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return startTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return startTimer.getTimeSeconds();
	}

	@NoMBean
	public HostPort getCommandInterfaceHostPort()
	{
		return commandInterfaceHostPort;
	}

	@NoMBean
	public void setCommandInterfaceHostPort(HostPort hostPort)
	{
		this.commandInterfaceHostPort = hostPort;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String userAgents[])
	{
		this.userAgents = userAgents;
	}

	public List getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int poolSize)
	{
		this.coreTransportPoolSize = poolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int poolSize)
	{
		this.coreHandlerPoolSize = poolSize;
	}

	@NoMBean
	public ThreadPool getThreadPool()
	{
		// Same pool as getHandlerThreadPool.
		return getHandlerThreadPool();
	}

	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	/**
	 * True when the dynamic logging of a context was set up before; the first call for a
	 * context marks it and returns false.
	 */
	public boolean isDynamicLogContextLoaded(String context)
	{
		synchronized(dynamicLogContexts)
		{
			// Set.add returns false when the context is already present, which makes this return
			// true.
			return !dynamicLogContexts.add(context);
		}
	}

	public VHostList getVHostList()
	{
		return vHostList;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	/**
	 * A file of the config home's conf folder.
	 */
	public String readConfig(String configName)
	{
		// Resolved under the config home's conf folder on each call, for example conf/Server.xml.
		String path = Bootstrap.getServerHome(Bootstrap.CONFIGHOME) + File.separatorChar + "conf" + File.separatorChar + configName;
		return readXMLConfig(path);
	}

	public boolean writeConfig(String configName, String configFile)
	{
		String path = Bootstrap.getServerHome(Bootstrap.CONFIGHOME) + File.separatorChar + "conf" + File.separatorChar + configName;
		return writeXMLConfig(path, configFile);
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public boolean isAcceptWOWZConnections()
	{
		return acceptWOWZConnections;
	}

	public void setAcceptWOWZConnections(boolean acceptWOWZConnections)
	{
		this.acceptWOWZConnections = acceptWOWZConnections;
	}

	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	public void setInitiateWOWZConnections(boolean initiateWOWZConnections)
	{
		this.initiateWOWZConnections = initiateWOWZConnections;
	}

	public long getLiveStreamTranscoderSessionCount()
	{
		long count = 0;
		// Sums only VHost instances among the running vhosts.
		for (Object vhostName : VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance((String)vhostName);
			if (vhost instanceof VHost)
				count += ((VHost)vhost).getLiveStreamTranscoderSessionCount();
		}
		return count;
	}

	public ServerTuningHandler getTuningHandler()
	{
		return tuningHandler;
	}

	public long getTranscoderLicenseInUse()
	{
		// Indexes the array directly; this slot always exists because the constructor fills all
		// 20.
		return licenseCounters[LICENSETYPE_TRANSCODER].getCurrent();
	}

	public long getTranscoderLicenseTotal()
	{
		return transcoderLicenseTotal;
	}

	public boolean isTranscoderWatermark()
	{
		// The inverse of the feature check, so a failed lookup also turns the watermark on.
		return !hasLicenseFeature(147);
	}

	public boolean isDVRAvailable()
	{
		// Both features must be present.
		return hasLicenseFeature(135) && hasLicenseFeature(141);
	}

	public boolean isDVRInUse()
	{
		return licenseCounters[LICENSETYPE_DVR].getCurrent() > 0;
	}

	public boolean isDRMAvailable()
	{
		return hasLicenseFeature(133) && hasLicenseFeature(139);
	}

	public boolean isDRMInUse()
	{
		// True as soon as any of the four DRM slots has a current count above zero.
		for (int licenseType : LICENSETYPES_DRM)
		{
			if (licenseCounters[licenseType].getCurrent() > 0)
				return true;
		}
		return false;
	}

	public boolean isHTTPOriginAvailable()
	{
		return hasLicenseFeature(172);
	}

	/**
	 * The REST API comes with a valid server licence.
	 */
	public boolean isRESTAPIAvailable()
	{
		return ApplicationUtils.isGood();
	}

	public boolean isPushPublishAvailable()
	{
		return hasLicenseFeature(131);
	}

	public void setRestServerEnabled(boolean restEnabled)
	{
		this.restServerEnabled = restEnabled;
	}

	public boolean isRestServerEnabled()
	{
		return restServerEnabled;
	}

	public boolean addAuthorizedRESTAPI(Class restAPIClass)
	{
		// Returns false until the REST server and its application exist. Because the REST server
		// starts on its own thread, early calls may get false.
		if (restServer == null || restServer.getRestletApplication() == null)
			return false;
		return restServer.getRestletApplication().addAuthorizedRESTAPI(restAPIClass);
	}

	public boolean addAuthorizedRESTAPI(Class restAPIClass, String key)
	{
		if (restServer == null || restServer.getRestletApplication() == null)
			return false;
		return restServer.getRestletApplication().addAuthorizedRESTAPI(restAPIClass, key);
	}

	public boolean addUnAuthorizedRESTAPI(Class restAPIClass)
	{
		if (restServer == null || restServer.getRestletApplication() == null)
			return false;
		return restServer.getRestletApplication().addUnAuthorizedRESTAPI(restAPIClass);
	}

	public boolean addUnAuthorizedRESTAPI(Class restAPIClass, String key)
	{
		if (restServer == null || restServer.getRestletApplication() == null)
			return false;
		return restServer.getRestletApplication().addUnAuthorizedRESTAPI(restAPIClass, key);
	}

	public String getDefaultStreamPrefix()
	{
		return defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String streamPrefix)
	{
		this.defaultStreamPrefix = streamPrefix;
	}

	public String getRTMPTHeaderServer()
	{
		return rtmptHeaderServer;
	}

	public void setRTMPTHeaderServer(String rtmptServer)
	{
		this.rtmptHeaderServer = rtmptServer;
	}

	public String getHTTPHeaderServer()
	{
		return httpHeaderServer;
	}

	public void setHTTPHeaderServer(String httpServer)
	{
		this.httpHeaderServer = httpServer;
	}

	public boolean isLoggingRemoveStdoutIfRunningAsService()
	{
		return loggingRemoveStdoutIfRunningAsService;
	}

	public void setLoggingRemoveStdoutIfRunningAsService(boolean enable)
	{
		this.loggingRemoveStdoutIfRunningAsService = enable;
	}

	public TranscoderCaptureManager getTranscoderCaptureManager()
	{
		// Returns the process-wide capture manager, not a per-server one.
		return TranscoderCaptureManager.getInstance();
	}

	public TranscoderContextServer getTranscoderContextServer()
	{
		return transcoderContextServer;
	}
}
