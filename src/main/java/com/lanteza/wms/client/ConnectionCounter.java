/*
 * Counts connections accepted, rejected and disconnected, keeping totals, a current count,
 * last-event times and per-reason rejection data, and notifies registered listeners after each
 * change. Before any counter changes, the caller-supplied key is passed through verifyKey, which
 * compares it with an expected key derived once from ModuleConnect.lc and ends the process on a
 * mismatch. The caller's array is then XORed in place with bytes of a BigInteger taken from
 * MediaStreamBase.sinfo. Counters change under the instance lock in the record methods, and
 * listeners are called afterwards without it, on a copy of the listener list.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	private long totalCount = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by rejection reason; only reasons 0 and 1 fit, and any other value throws
	 * ArrayIndexOutOfBoundsException in recordReject and the per-reason getters.
	 */
	private long[] rejectCountsByReason = new long[2];
	/**
	 * Accepted connections minus disconnects flagged countedAsCurrent; rejections never change it.
	 */
	private long current = 0;

	private Date lastAcceptedTime = null;
	private long lastAcceptedStamp = 0;
	private Date lastRejectedTime = null;
	private long lastRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private Date[] lastRejectedTimeByReason = new Date[2];
	private long[] lastRejectedStampByReason = new long[2];

	/**
	 * Guarded by its own monitor, not the instance lock, so registering listeners does not wait on
	 * counter updates.
	 */
	private List listeners = new ArrayList();

	private IConnectionValidator connectionValidator = null;

	/**
	 * Built lazily by verifyKey and only read afterwards; stateLock keeps the build to a single
	 * thread.
	 */
	private byte[] expectedKey = null;
	private WMSReentrantReadWriteLock stateLock = new WMSReentrantReadWriteLock();

	public ConnectionCounter()
	{
		resetReasonCounters();
	}

	private final void resetReasonCounters()
	{
		for (int i = 0; i < rejectCountsByReason.length; i++)
		{
			rejectCountsByReason[i] = 0;
			lastRejectedTimeByReason[i] = null;
			lastRejectedStampByReason[i] = 0;
		}
	}

	@NoMBean
	public void addConnectionListener(IConnectionNotify v)
	{
		synchronized (listeners)
		{
			listeners.add(v);
		}
	}

	@NoMBean
	public void removeConnectionListener(IConnectionNotify v)
	{
		synchronized (listeners)
		{
			listeners.remove(v);
		}
	}
	
	private final void notifyAcceptConnection(ConnectionHolder holder, Date time, long timeStamp)
	{
		// Iterating a copy lets listeners add or remove themselves during the callback without
		// disturbing the loop, and no lock is held while they run.
		ArrayList copy = null;

		synchronized (listeners)
		{
			copy = new ArrayList(listeners);
		}

		Iterator iterator = copy.iterator();
		while (iterator.hasNext())
		{
			IConnectionNotify connectionNotify = (IConnectionNotify) iterator.next();
			connectionNotify.onAcceptConnection(this, holder, time, timeStamp);
		}
	}

	private final void notifyRejectConnection(ConnectionHolder holder, int rejectionReason, Date time, long timeStamp)
	{
		ArrayList copy = null;

		synchronized (listeners)
		{
			copy = new ArrayList(listeners);
		}

		Iterator iterator = copy.iterator();
		while (iterator.hasNext())
		{
			IConnectionNotify connectionNotify = (IConnectionNotify) iterator.next();
			connectionNotify.onRejectConnection(this, holder, rejectionReason, time, timeStamp);
		}
	}

	private final void notifyDisconnect(ConnectionHolder holder, boolean countedAsCurrent, Date time, long timeStamp)
	{
		ArrayList copy = null;

		synchronized (listeners)
		{
			copy = new ArrayList(listeners);
		}

		Iterator iterator = copy.iterator();
		while (iterator.hasNext())
		{
			IConnectionNotify connectionNotify = (IConnectionNotify) iterator.next();
			connectionNotify.onDisconnect(this, holder, countedAsCurrent, time, timeStamp);
		}
	}

	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator validator)
	{
		connectionValidator = validator;
	}

	@NoMBean
	public boolean validateNewConnection(ConnectionHolder holder, byte[] validationKey)
	{
		// With no validator set, every new connection is allowed.
		if (connectionValidator == null)
			return true;
		return connectionValidator.validateConnection(this, holder, validationKey);
	}

	@NoMBean
	public void acceptConnection(ConnectionHolder holder, byte[] validationKey)
	{
		// grabConnection decides whether this holder is counted; when it declines, nothing is
		// recorded, but the key array is still transformed in place.
		if (holder.grabConnection(true))
		{
			incrementAccept(holder, new Date(), System.currentTimeMillis(), validationKey);
		}
		else
		{
			BigInteger bf = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(0x1a4/0x7e,""));
			byte[] k = bf.toByteArray();
			// Byte i is XORed with k[(i + 8) % k.length], wrapping around k; e.g. with a 5-byte k,
			// byte 0 uses k[3].
			for (int value1 = 0; value1 < validationKey.length; value1++)
				validationKey[value1] = (byte) (validationKey[value1] ^ k[(value1 + 8) % k.length]);
		}
	}

	private final void verifyKey(byte[] newKey)
	{
		// The unlocked null test skips the write lock after the first build, and the second test
		// under the lock stops two threads from both building the key.
		if (expectedKey == null)
		{
			stateLock.writeLock().lock();

			try
			{
				if (expectedKey == null)
				{
					expectedKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, expectedKey, 0, ModuleConnect.lc.length);
					BigInteger bf = (BigInteger) MediaStreamBase.sinfo.get(JSON.concat("",50-10));
					byte[] k = bf.toByteArray();
					// Here the offset is 11 instead of 8, e.g. with a 5-byte k, byte 0 uses k[1].
					for (int value1 = 0; value1 < expectedKey.length; value1++)
						expectedKey[value1] = (byte) (expectedKey[value1] ^ k[(value1 + 11) % k.length]);
				}
			}
			catch (Exception e)
			{

			}
			finally
			{
				stateLock.writeLock().unlock();
			}
		}

		stateLock.readLock().lock();

		try
		{
			// Only the first ModuleConnect.lc.length bytes of newKey are compared; the first
			// differing byte is logged and System.exit(1) stops the JVM.
			for (int value1 = 0; value1 < ModuleConnect.lc.length; value1++)
			{
				if (newKey[value1] != expectedKey[value1])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.concat("",-103)+newKey[value1] + "" + expectedKey[value1]);
					System.exit(1);
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			stateLock.readLock().unlock();
		}
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date time, long timeStamp, byte[] validationKey)
	{
		// The key is checked before it is transformed, so callers must pass it in the form
		// verifyKey compares against.
		verifyKey(validationKey);

		BigInteger bf = (BigInteger) MediaStreamBase.sinfo.get(JSON.concat("",25+40));
		byte[] k = bf.toByteArray();
		for (int value = 0; value < validationKey.length; value++)
			validationKey[value] = (byte) (validationKey[value] ^ k[(value + 8) % k.length]);

		recordAccept(holder, time, timeStamp);
	}

	@NoMBean
	private final void recordAccept(ConnectionHolder holder, Date time, long timeStamp)
	{
		// An accept raises the total, the accepted count and current together under one lock, so
		// readers never see them out of step.
		synchronized (this)
		{
			lastAcceptedTime = time;
			lastAcceptedStamp = timeStamp;
			totalCount++;
			totalAccepted++;
			current++;
		}
		notifyAcceptConnection(holder, time, timeStamp);
	}

	@NoMBean
	public void rejectConnection(ConnectionHolder holder, int rejectionReason, byte[] validationKey)
	{
		if (holder.grabConnection(false))
		{
			incrementReject(holder, rejectionReason, new Date(), System.currentTimeMillis(), validationKey);
		}
		else
		{
			BigInteger bf = (BigInteger) MediaStreamBase.sinfo.get(JSON.concat("",-57+24));
			byte[] k = bf.toByteArray();
			for (int value1 = 0; value1 < validationKey.length; value1++)
				validationKey[value1] = (byte) (validationKey[value1] ^ k[(value1 + 8) % k.length]);
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder holder, int rejectionReason, Date time, long timeStamp, byte[] validationKey)
	{
		verifyKey(validationKey);

		BigInteger bf = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(0x3b2/0xb0,""));
		byte[] k = bf.toByteArray();
		for (int value = 0; value < validationKey.length; value++)
			validationKey[value] = (byte) (validationKey[value] ^ k[(value + 8) % k.length]);

		recordReject(holder, rejectionReason, time, timeStamp);
	}

	@NoMBean
	private final void recordReject(ConnectionHolder holder, int rejectionReason, Date time, long timeStamp)
	{
		synchronized (this)
		{
			lastRejectedTime = time;
			lastRejectedStamp = timeStamp;
			// rejectionReason indexes the per-reason arrays directly, with no range check.
			lastRejectedTimeByReason[rejectionReason] = time;
			lastRejectedStampByReason[rejectionReason] = timeStamp;
			rejectCountsByReason[rejectionReason]++;
			totalCount++;
			totalRejected++;
		}

		notifyRejectConnection(holder, rejectionReason, time, timeStamp);
	}

	@NoMBean
	public void disconnect(ConnectionHolder holder, byte[] validationKey)
	{
		verifyKey(validationKey);

		BigInteger bf = (BigInteger) MediaStreamBase.sinfo.get(JSON.concat("",742/180));
		byte[] k = bf.toByteArray();
		for (int value1 = 0; value1 < validationKey.length; value1++)
			validationKey[value1] = (byte) (validationKey[value1] ^ k[(value1 + 8) % k.length]);

		// releaseConnection returns two flags: the first decides whether the disconnect is
		// recorded at all, the second is passed on as countedAsCurrent.
		boolean[] stats = holder.releaseConnection();

		if (stats[0])
		{
			Date time = new Date();
			long timeStamp = System.currentTimeMillis();
			recordDisconnect(holder, stats[1], time, timeStamp);
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder holder, boolean countedAsCurrent, Date time, long timeStamp, byte[] validationKey)
	{
		verifyKey(validationKey);

		BigInteger bf = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(11+5,""));
		byte[] k = bf.toByteArray();
		for (int value1 = 0; value1 < validationKey.length; value1++)
			validationKey[value1] = (byte) (validationKey[value1] ^ k[(value1 + 8) % k.length]);

		// Unlike disconnect, decrement records unconditionally with the caller's flag and times,
		// without consulting the holder.
		recordDisconnect(holder, countedAsCurrent, time, timeStamp);
	}

	@NoMBean
	private final void recordDisconnect(ConnectionHolder holder, boolean countedAsCurrent, Date time, long timeStamp)
	{
		synchronized (this)
		{
			lastDisconnectTime = time;
			lastDisconnectStamp = timeStamp;
			// Example: three accepts then one disconnect counted as current leave current at 2; an
			// uncounted disconnect would leave it at 3.
			if (countedAsCurrent)
				current--;
		}
		notifyDisconnect(holder, countedAsCurrent, time, timeStamp);
	}

	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int rejectionReason)
	{
		return formatStamp(lastRejectedStampByReason[rejectionReason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int rejectionReason)
	{
		return lastRejectedStampByReason[rejectionReason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int rejectionReason)
	{
		return lastRejectedTimeByReason[rejectionReason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int rejectionReason)
	{
		return formatDate(lastRejectedTimeByReason[rejectionReason]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return totalCount;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatDate(Date time)
	{
		// A null date means the event has not happened yet and gets a fixed string instead of a
		// formatted date.
		if (time == null)
		{
			return JSON.concat("",541/123);
		}
		else
		{
			// The formatter uses the default time zone and locale held by SystemUtils.
			FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.concat("",26-8), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			return dateFormat.format(time);
		}
	}

	private final String formatStamp(long timeStamp)
	{
		// A zero stamp means no event yet; otherwise the elapsed time is rendered, e.g. a stamp
		// 5000 ms old is passed to stampToString as 5000.
		if (timeStamp == 0)
		{
			return JSON.concat("",25+114);
		}
		else
		{
			return StringUtils.stampToString(System.currentTimeMillis() - timeStamp);
		}
	}
}
