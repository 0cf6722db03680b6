/*
 * Holds the instances of one named application on a virtual host, creating them on demand in
 * getAppInstance and removing them through shutdown, shutdownAppInstance, removeAppInstance or the
 * idle test in doWatchdog. Every access to the instances map in this class happens under the
 * vhost's application read-write lock: copies and lookups take the read lock, while creation and
 * removal take the write lock. Each new instance gets one ConnectionNotifier and one
 * LicenseNotifier per license type. These mirror its events into this application's aggregate
 * counters and check a masked byte array after each update, ending the process on a mismatch. IO
 * totals are pulled from instances into application-wide and per-type counters, and
 * addIOPerformance passes callers the current and previous snapshots.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{

	/**
	 * Application name; setName can replace it later, and paths and log text read it afresh each
	 * time.
	 */
	private String name = ""; 
	/**
	 * Keyed by the name after ApplicationInstance.fixName when filled by getAppInstance; guarded
	 * by the vhost application lock rather than by its own monitor.
	 */
	private Map<String,IApplicationInstance> instances = new HashMap<String,IApplicationInstance>();
	private IVHost vhost = null;
	protected WMSProperties properties = new WMSProperties();
	private Set<IApplicationInstanceNotify> listeners = new HashSet<IApplicationInstanceNotify>();
	/**
	 * Application-wide IO totals, fed by updateIOPerformance and by each instance as it is
	 * unregistered.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Nine per-type IO counters filled in the constructor; an index outside 0 to 8 throws
	 * ArrayIndexOutOfBoundsException in the indexed methods.
	 */
	private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[9];
	/**
	 * Snapshot taken by the previous addIOPerformance call; null until the first call, and passed
	 * to addDifference as is.
	 */
	private IOPerformanceCounter lastIoPerformance = null;
	/**
	 * One snapshot per type, each slot null until addIOPerformance is first called with that
	 * index.
	 */
	private IOPerformanceCounter [] lastIoPerformanceByType = new IOPerformanceCounter[9];
	/**
	 * Aggregate connection counter for all instances, updated by every ConnectionNotifier.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters, one per license type index; LicenseNotifier picks the slot by
	 * license.getLicenseType().
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator;
	/**
	 * Filled in the same loop as ioPerformanceByType, which is bounded by that array's length, so
	 * both arrays must keep the same size.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[9];
	private ConnectionValidator connectionValidator;
	/**
	 * Starts at construction; the date and running-time getters read it.
	 */
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Only ever set to false here; once false, getAppInstance stops creating instances and
	 * getApplicationPath stops creating the directory.
	 */
	private boolean running = true;
	public static final String APPLICATION_RELATIVEPATH = "";
	
	/**
	 * Builds the validators first, since the second loop passes licenseValidator to every license
	 * counter.
	 */
	public Application(String applicationName, IVHost vhost)
	{
		licenseValidator = new LicenseValidator(this);
		connectionValidator = new ConnectionValidator(this);
		this.name = applicationName;
		this.vhost = vhost;
		for (int i = 0; i < ioPerformanceByType.length; i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}

	/**
	 * Mirrors license events from one instance's counter into the application counter of the same
	 * type. expectedBytes is ModuleConnect.lc XORed with a key from MediaStreamBase.sinfo at
	 * offset 11. For each event, a copy is passed through the counter call. It must come back so
	 * that XOR with a second key at offset 8 reproduces expectedBytes.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application application = null;
		private byte[] expectedBytes = null;
		public LicenseNotifier(Application app)
		{
			application = app;
			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
			// The BigInteger's toByteArray gives its big-endian bytes, repeated cyclically; with a
			// 5-byte key, byte 0 uses key[1] and byte 4 uses key[0], since (4+11)%5 is 0.
			byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 63 * 61))).toByteArray();
			for (int i = 0; i < expectedBytes.length; i++)
			{
				expectedBytes[i] = (byte)(expectedBytes[i] ^ key[(i + 11 ) % key.length]);
			}
		}

		// unmasks the counter's bytes and exits the process on a mismatch
		private final void verifyBytes(byte[] compBytes)
		{
			// The key is fetched again on every call; byte i uses key[(i+8)%len], so with a 5-byte
			// key byte 0 uses key[3].
			byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(182 / 40, ""))).toByteArray();
			// Unmasking is in place, so the caller's copy is altered; the first differing byte
			// stops the process.
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				compBytes[i] = (byte)(compBytes[i] ^ key[(i + 8 ) % key.length]);
				if (compBytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.concat("", 28 + 33) + compBytes[i] + "" + expectedBytes[i]);
					// Exit code 1 ends the whole JVM, not just this instance; the log line before
					// it holds both byte values.
					System.exit(1);
				}
			}
		}
		@Override
		public void onAcceptLicense(LicenseCounter license, LicenseHolder holder, Date date, long time)
		{
			// A fresh copy per event lets the counter call change it without touching
			// expectedBytes; it is copied before the counter call and checked after it.
			byte[] compBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, compBytes, 0, ModuleConnect.lc.length);
			// The license type must be below 20, or this throws ArrayIndexOutOfBoundsException
			// before any check runs.
			application.licenseCounters[license.getLicenseType()].incrementAccept(holder, date, time, compBytes);
			verifyBytes(compBytes);
		}
		@Override
		public void onRejectLicense(LicenseCounter license, LicenseHolder holder, int code, Date date, long time)
		{
			byte[] compBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, compBytes, 0, ModuleConnect.lc.length);
			// Same copy, update and verify order as onAcceptLicense, for a rejection carrying its
			// code.
			application.licenseCounters[license.getLicenseType()].incrementReject(holder, code, date, time, compBytes);
			verifyBytes(compBytes);
		}
		@Override
		public void onDisconnect(LicenseCounter license, LicenseHolder holder, boolean rejected, Date date, long time)
		{
			byte[] compBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, compBytes, 0, ModuleConnect.lc.length);
			// Same order again for a disconnect, passing whether the holder had been rejected.
			application.licenseCounters[license.getLicenseType()].decrement(holder, rejected, date, time, compBytes);
			verifyBytes(compBytes);
		}
	}
	
	/**
	 * Same masking scheme as LicenseNotifier, but for connection events and with its own sinfo key
	 * lookups; each event updates both the aggregate connectionCounter and the per-type simple
	 * counter.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application application = null;
		private byte[] expectedBytes = null;

		public ConnectionNotifier(Application app)
		{
			application = app;
			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
			byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 125 - 90))).toByteArray();
			for (int i = 0; i < expectedBytes.length; i++)
			{
				expectedBytes[i] = (byte)(expectedBytes[i] ^ key[(i + 11 ) % key.length]);
			}
		}

		// unmasks the counter's bytes and exits the process on a mismatch
		private final void verifyBytes(byte[] compBytes)
		{
			byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 282 / 83))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				compBytes[i] = (byte)(compBytes[i] ^ key[(i + 8 ) % key.length]);
				if (compBytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(27 - 1, "") + compBytes[i] + "" + expectedBytes[i]);
					System.exit(1);
				}
			}
		}

		@Override
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long time)
		{
			byte[] compBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, compBytes, 0, ModuleConnect.lc.length);
			// Only the aggregate counter receives compBytes; the per-type ConnectionCounterSimple
			// call takes no bytes, so the later check covers this call alone.
			application.connectionCounter.incrementAccept(holder, date, time, compBytes);
			// Reads the outer connectionCounters field directly; the connection type must be 0 to
			// 8.
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, date, time);
			verifyBytes(compBytes);
		}
		@Override
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int code, Date date, long time)
		{
			byte[] compBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, compBytes, 0, ModuleConnect.lc.length);
			application.connectionCounter.incrementReject(holder, code, date, time, compBytes);
			// Same order as onAcceptConnection, with the reject code.
			connectionCounters[holder.getConnectionType()].incrementReject(holder, code, date, time);
			verifyBytes(compBytes);
		}
		@Override
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean rejected, Date date, long time)
		{
			byte[] compBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, compBytes, 0, ModuleConnect.lc.length);
			application.connectionCounter.decrement(holder, rejected, date, time, compBytes);
			// Same order for a disconnect.
			connectionCounters[holder.getConnectionType()].decrement(holder, rejected, date, time);
			verifyBytes(compBytes);
		}
	}
	
	@Override
	public void shutdown(boolean waitForHandlers)
	{
		List<String> tempNames = new ArrayList<String>();
		running = false;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			// Names are copied first because unregisterInstance removes entries, and removing
			// while iterating keySet would throw ConcurrentModificationException.
			for (String name : instances.keySet())
				tempNames.add(new String(name));
			
			for (String name : tempNames)
			{
				// With running now false, getAppInstance only looks the name up and never creates.
				IApplicationInstance appInstance = getAppInstance(name);
				// Logging context is cleared before and after each instance so one instance's
				// context is not carried into the next.
				VHostUtils.clearLoggingContext();
				if (appInstance != null)
				{
					unregisterInstance(appInstance, waitForHandlers);
				}
				VHostUtils.clearLoggingContext();
			}
			tempNames.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(126 - 23, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	@Override
	public void shutdownAppInstance(String name)
	{
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			String instanceName = ApplicationInstance.fixName(name);
			// The cast holds for instances made by getAppInstance, which always builds
			// ApplicationInstance.
			ApplicationInstance appInstance = (ApplicationInstance)instances.get(instanceName);
			if (appInstance != null)
			{
				appInstance.shutdownLiveStreamPacketizers();
				appInstance.disconnectAllClients();
				unregisterInstance(appInstance, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(3 + 37, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
		
	public int getInstanceCount()
	{
		// Stays 0 if reading the size throws.
		int n = 0;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			n = instances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.concat("", 609 / 148), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return n;
	}
	
	@Override
	public List<String> getAppInstanceNames()
	{
		// A new list copied under the read lock, so callers can iterate it while instances change.
		List<String> names = new ArrayList<String>(); 
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			names.addAll(instances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(-29 - -32, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return names;
	}

	@Override
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		// Always unregisters without waiting for handlers.
		unregisterInstance(appInstance, false);
	}

	/**
	 * Order matters: the instance's IO is added to the application totals before it shuts down,
	 * listeners hear of the destroy after shutdown, and the map entry is removed last, so the name
	 * stays in instances while listeners run.
	 */
	private final void unregisterInstance(IApplicationInstance appInstance, boolean waitForHandlers)
	{
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			String name = appInstance.getName();

			((ApplicationInstance)appInstance).addIOPerformance(ioPerformance);
			WMSLoggerFactory.getLoggerObj(appInstance).info(this.getName() + "" + name, null, Base64.indexOf(522 / 79, ""), "", 200, name);
			appInstance.shutdown(waitForHandlers, true);
			notifyApplicationInstanceDestroy(appInstance);
			instances.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.concat("", -19 - -32), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Copies the names under the read lock, then handles each name under its own write lock, so
	 * other threads can use the map between instances. An instance that is not removed has its own
	 * doWatchdog run after both locks are released.
	 */
	public void doWatchdog()
	{
		List<String> tempNames = new ArrayList<String>();
		
		long t = System.currentTimeMillis();

		WMSReadWriteLock lock = vhost.getApplicationLock();
		
		lock.readLock().lock();
		try
		{
			tempNames.addAll(instances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(51 - 10, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		for (String name : tempNames)
		{
			boolean destroyApp = false;
			IApplicationInstance appInstance = null;
			
			VHostUtils.clearLoggingContext();
			
			lock.writeLock().lock();
			try
			{
				// Looked up again because the name may have been removed since the copy; a missing
				// one is skipped.
				appInstance = instances.get(name);
				if (appInstance != null)
				{
					WMSReadWriteLock clientslock = appInstance.getClientsLockObj();
					int count = 0;
					int countTotal = 0;
					long u = 0;
					long mc = 0;
					long rtp = 0;
					long http = 0;
					long publishing = 0;
					long lastTouched = 0;
					int touchTimeout = 0;
					
					// Holds the instance's clients write lock while reading counts and deciding,
					// so the counts cannot change between the test and unregistering.
					clientslock.writeLock().lock();
					try
					{
						count = appInstance.getClientCount();
						countTotal = appInstance.getClientCountTotal();
						u = ((ApplicationInstance)appInstance).getClientRemoveTime();					
						mc = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtp = appInstance.getRTPSessionCount();
						http = appInstance.getHTTPStreamerSessionCount();
						publishing = appInstance.getPublisherCount();
						lastTouched = appInstance.getLastTouchTime();
						touchTimeout = appInstance.getApplicationInstanceTouchTimeout();
						// ux is the number of milliseconds from u to the time t taken at the start
						// of this pass.
						long ux = t - u;
						
						long applicationTimeout = appInstance.getApplicationTimeout();
						if(appInstance.isDebugAppTimeout())
							WMSLoggerFactory.getLogger(Application.class).info(Base64.indexOf(-77 + 79, "") + appInstance.getContextStr() + Base64.indexOf(35 * 31, "") +
									Base64.indexOf(19 * 61, "") + count +
									JSON.concat("", 71 + 126) + mc +
									Base64.indexOf(20 + 68, "") + rtp +
									Base64.indexOf(50 - 14, "") + http +
									JSON.concat("", 1 + 19) + publishing +
									JSON.concat("", 83 + 87) + countTotal +
									JSON.concat("", 92 - 50) + applicationTimeout +
									Base64.indexOf(1060 / 210, "") + u +
									Base64.indexOf(126 - 38, "") + ux +
									JSON.concat("", 23 * 19) + applicationTimeout +
									Base64.indexOf(700 / 131, "") + lastTouched +
									Base64.indexOf(72 - 19, "") + (t-lastTouched) +
									JSON.concat("", -1 - 30) + touchTimeout +
									JSON.concat("", 112 + 106)
									);
						
						// All conditions must hold: no clients, media casters, RTP or HTTP
						// sessions, or publishers; countTotal above 0; a positive timeout and a
						// positive u; ux strictly above the timeout; and either a negative
						// lastTouched or a touch older than touchTimeout. Example: t=100000,
						// u=40000 and timeout 60000 give ux=60000, which is not greater, so the
						// instance stays; at t=100001 it is removed if the touch test also passes.
						if (count == 0 && mc == 0 && rtp == 0 && http == 0 && publishing == 0 && countTotal > 0 && (applicationTimeout > 0 && u > 0) && (ux > applicationTimeout) && (lastTouched < 0 || (t-lastTouched)>touchTimeout))
						{
							unregisterInstance(appInstance, false);
							// Marks removal so the step after the locks does not run doWatchdog on
							// a removed instance.
							destroyApp = true;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(JSON.concat("", 1560 / 250), e);
					}
					finally
					{
						clientslock.writeLock().unlock();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(254 / 38, ""), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
			// Runs the instance's own watchdog outside the vhost lock and the clients lock.
			if (appInstance != null && destroyApp == false)
				((ApplicationInstance)appInstance).doWatchdog();
			VHostUtils.clearLoggingContext();
		}
	}
	
	public static String getApplicationPath(IVHost vhost, String name)
	{
		// Joins the vhost home, a fixed string and the name; nothing is checked or created here.
		return vhost.getHomePath() + Base64.indexOf(23 * 59, "") + name;
	}
	
	@Override
	public String getApplicationPath()
	{
		// Creates the directory only while running. mkdir makes only the last path element, and
		// its result is not checked; an exception is logged and the path is still returned.
		String appPath = getApplicationPath(vhost, name);
		try
		{
			File f = new File(appPath);
			if (isRunning() && !f.exists())
			{
				f.mkdir();
			}
		}
		catch (Exception e) { WMSLoggerFactory.getLogger(Application.class).error(JSON.concat("", 751 / 150), e); }
		return appPath;
	}

	@Override
	public String getConfigPath()
	{
		// Tries a per-application config path under the vhost home first; if that file is absent,
		// it falls back to a shared path under the same home, which is not checked for existence.
		String configPath = vhost.getHomePath() + JSON.concat("", -66 - -53) + name + JSON.concat("", -3 - -4);
		File f = new File(configPath);
		if (!f.exists())
			configPath = vhost.getHomePath() + Base64.indexOf(784 / 170, "");

		return configPath;
	}

	@Override
	public boolean isAppInstanceLoaded(String name)
	{
		boolean b = false;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			// Tests the key exactly as given; getAppInstance, unlike this method, passes the name
			// through fixName first.
			b = instances.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(59 * 37, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return b;
	}
	
	@Override
	public IApplicationInstance getAppInstance(String name)
	{
		// Get-or-create under the write lock. An existing instance is returned as is. A missing
		// one is created only while running; otherwise the result is null.
		name = ApplicationInstance.fixName(name);
		IApplicationInstance appInstance = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock(); 
		try
		{
			appInstance = instances.get(name);
			if (appInstance == null && isRunning())
			{
				appInstance = new ApplicationInstance(name, this);
				// Stored before setup, so the name is already in the map while init and the module
				// callbacks run.
				instances.put(name, appInstance);
				WMSLoggerFactory.initContextLogging(appInstance);
				// One ConnectionNotifier per instance.
				IConnectionNotify clisteners = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(clisteners);
				// Twenty LicenseNotifiers, one per license counter, each computing its own
				// expectedBytes.
				for (int i = 0; i < licenseCounters.length; i++)
				{
					ILicenseNotify lnotify = new LicenseNotifier(this);
					((ApplicationInstance)appInstance).getLicenseCounter(i).addLicenseListener(lnotify);
				}
				((ApplicationInstance)appInstance).init();
				// Module callbacks run onAppCreate before onAppStart, then application listeners
				// are told, then modules get their load-all notification.
				ModuleFunctions mf = appInstance.getModFunctions();
				mf.onAppCreate(appInstance);
				mf.onAppStart(appInstance);
				notifyApplicationInstanceCreate(appInstance);
				((ApplicationInstance)appInstance).notifyModuleLoadAll();
				
				WMSLoggerFactory.getLoggerObj(appInstance).info(this.getName() + "" + name, null, JSON.concat("", 417 / 108), "", 200, name);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(556 / 111, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return appInstance;
	}
	
	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public void setName(String appName)
	{
		name = appName;
	}
	
	@Override
	public IVHost getVHost()
	{
		return vhost;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		// A HashSet, so adding the same listener twice keeps one entry.
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	@Override
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	public void notifyApplicationInstanceCreate(IApplicationInstance instance)
	{
		// The listener set is copied under its monitor and called outside it, so a listener may
		// add or remove listeners without ConcurrentModificationException; the call order follows
		// the HashSet and is not fixed.
		ArrayList<IApplicationInstanceNotify> l = null;
		synchronized(listeners)
		{
			l = new ArrayList<IApplicationInstanceNotify>(listeners);
		}
		for (IApplicationInstanceNotify n: l)
		{
			n.onApplicationInstanceCreate(instance);
		}
	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance instance)
	{
		// Same copy-then-call pattern as notifyApplicationInstanceCreate.
		ArrayList<IApplicationInstanceNotify> l = null;
		synchronized(listeners)
		{
			l = new ArrayList<IApplicationInstanceNotify>(listeners);
		}

		for (IApplicationInstanceNotify n: l)
		{
			n.onApplicationInstanceDestroy(instance);
		}
	}
		
	public IOPerformanceCounter updateIOPerformance()
	{
		List<ApplicationInstance> instancesTmp = null;
		// Fixed at false, so the log lines below do not run.
		boolean debug = false;
		
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			instancesTmp = new ArrayList(instances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.concat("", 12 - -10), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		// Null only when copying the values threw; the same ioPerformance object is returned
		// either way.
		if (instancesTmp != null)
		{
			if (debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.indexOf(318 / 67, "")+instancesTmp.size());

			// Each instance's addIOPerformance is called outside the vhost lock, with the shared
			// application counter.
			for (ApplicationInstance instance : instancesTmp)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.concat("", 94 + 22)+instance.getName());
				
				instance.addIOPerformance(ioPerformance);
			}
		}
		return ioPerformance;
	}
	
	public IOPerformanceCounter updateIOPerformance(int index)
	{
		// Same as updateIOPerformance but for one type slot; the index must be 0 to 8.
		List<ApplicationInstance> instancesTmp = null;
		
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			instancesTmp = new ArrayList(instances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(-37 + 99, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		if (instancesTmp != null)
		{
			for (ApplicationInstance instance : instancesTmp)
				instance.addIOPerformance(index, ioPerformanceByType[index]);
		}
		return ioPerformanceByType[index];
	}
	
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceB)
	{
		// Refreshes the totals, clones them and passes the clone and the previous snapshot to
		// ioPerformanceB.addDifference, then keeps the clone for the next call.
		updateIOPerformance();
		IOPerformanceCounter ioPerformanceByTypeT = ioPerformance.clone();
		ioPerformanceB.addDifference(ioPerformanceByTypeT, lastIoPerformance);
		lastIoPerformance = ioPerformanceByTypeT;
		return ioPerformance;
	}

	public IOPerformanceCounter addIOPerformance(int index, IOPerformanceCounter ioPerformanceB)
	{
		// Same as the overload above, for one type slot; each slot keeps its own previous
		// snapshot.
		updateIOPerformance(index);
		IOPerformanceCounter ioPerformanceByTypeT = ioPerformanceByType[index].clone();
		ioPerformanceB.addDifference(ioPerformanceByTypeT, lastIoPerformanceByType[index]);
		lastIoPerformanceByType[index] = ioPerformanceByTypeT;
		return ioPerformanceByType[index];
	}
	
	public long getMessagesInCount()
	{
		// These getters read ioPerformance directly without refreshing, so they show totals as of
		// the last update.
		return ioPerformance.getMessagesInCount();
	}
	
	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}
	
	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}
	
	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}
	
	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}
	
	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}
	
	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}
	
	@Override
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
	@Override
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		// connectionType must be 0 to 8.
		return connectionCounters[connectionType];
	}
	
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	@Override
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	@Override
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}
	
	@Override
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	public void updateLoggingDuration()
	{
		// Milliseconds divided by 1000, so 90500 ms is stored as 90.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(16 + 100, ""), new Double(((double)elapsedTimer.getTime()/1000)));
	}
	
	@Override
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}
	
	@Override
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType)
	{
		return ioPerformanceByType[connectionType];
	}
	
	@Override
	public String readAppConfig(String appName)
	{
		// appName is not used; the path always comes from getConfigPath.
		return Server.readXMLConfig(getConfigPath());
	}
	
	@Override
	public boolean writeAppConfig(String appName, String configStr)
	{
		// appName is not used here either; the result is whatever writeXMLConfig returns.
		return Server.writeXMLConfig(getConfigPath(), configStr);
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Returns null for 20 or more; a negative type throws ArrayIndexOutOfBoundsException.
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}
	
	@Override
	public void getProtocolUsage(boolean[] inUseProtocols)
	{
		// Instances are copied under the read lock; the caller's array is then passed to each
		// instance in turn, outside the lock.
		List<IApplicationInstance> apps = new ArrayList<IApplicationInstance>();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			apps.addAll(instances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(17 + 126, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		for (IApplicationInstance appl : apps)
		{
			if (appl == null)
				continue;
			appl.getProtocolUsage(inUseProtocols);
		}
	}

	/**
	 * Counterpart of the masking in the notifiers: XORs the counter's bytes with a key at offset
	 * 8, then forwards them to the vhost's license validator.
	 */
	class LicenseValidator implements ILicenseValidator {

		private Application application = null;
		public LicenseValidator(Application app)
		{
			application = app;
		}

		// unmasks the bytes in place before handing them to the vhost's validator
		@Override
		public boolean validateLicense(LicenseCounter license, LicenseHolder holder, byte[] lc)
		{
			// With a 4-byte key, byte 0 uses key[0] because (0+8)%4 is 0, and byte 1 uses key[1].
			byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 981 / 182))).toByteArray();
			for (int i = 0; i < lc.length; i++)
			{
				lc[i] = (byte)(lc[i] ^ key[(i + 8 ) % key.length]);
			}
			// The cast throws ClassCastException if vhost is an IVHost other than VHost.
			VHost vh = (VHost) application.vhost;
			return vh.getLicenseValidator().validateLicense(license, holder, lc);
		}
	}

	/**
	 * Same unmask-and-forward step as LicenseValidator, for connections, with its own sinfo key
	 * lookup.
	 */
	class ConnectionValidator implements IConnectionValidator {

		private Application application = null;
		public ConnectionValidator(Application app)
		{
			application = app;
		}
		
		// unmasks the bytes in place before handing them to the vhost's validator
		@Override
		public boolean validateConnection(ConnectionCounter connectionCount, ConnectionHolder holder, byte[] lc)
		{
			byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(57 * 43, ""))).toByteArray();

			for (int i = 0; i < lc.length; i++)
			{
				lc[i] = (byte)(lc[i] ^ key[(i + 8 ) % key.length]);
			}
			VHost vh = (VHost) application.vhost;
			return vh.getConnectionValidator().validateConnection(connectionCount, holder, lc);
		}
	}

	/**
	 * Static holder for a byte array shared across the whole class.
	 */
	static class KeyHolder
	{
		static byte[] key = {};
	}

	/**
	 * Returns the array itself, not a copy, so any change a caller makes is seen by every other
	 * caller.
	 */
	public static byte[] getX(){ return (KeyHolder.key);}

	@Override
	public boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Has the same effect as the first step of shutdown, but unregisters no instances.
	 */
	public void setRunningToFalse()
	{
		this.running = false;
	}

}
