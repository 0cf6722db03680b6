/*
 * Counts connections the way a plain counter does, but puts a byte check in front of each accept,
 * reject and disconnect, and notifies listeners afterwards. Callers pass a byte array li. The
 * increment, decrement and disconnect paths first run verifyLicense, then XOR li in place with a
 * key read from MediaStreamBase.sinfo, then update the counters under the object monitor, and last
 * call the listeners outside that monitor. verifyLicense builds expectedLicenseBytes once from
 * ModuleConnect.lc and compares li against it. An optional validator decides whether a new
 * connection is allowed.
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
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Stored at construction and only read back by getLicenseType.
	 */
	private int licenseType = 0;
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private long rejectCountByReason[] = new long[2];
	private long current = 0;
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date lastConnectRejectedByReasonTime[] = new Date[2];
	private long lastConnectRejectedByReasonStamp[] = new long[2];
	/**
	 * While this is null, validateNewConnection accepts every connection.
	 */
	private ILicenseValidator licenseValidator = null;
	/**
	 * Guarded by its own monitor, separate from the one that guards the counters.
	 */
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	/**
	 * Null until the first verifyLicense call builds it.
	 */
	private byte expectedLicenseBytes[] = null;
	/**
	 * Guards only the build and the comparison of expectedLicenseBytes; the counters use the
	 * object monitor instead.
	 */
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
		resetCounters();
	}

	private final void resetCounters()
	{
		for(int i=0;i<rejectCountByReason.length;i++)
		{
			rejectCountByReason[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
		}
	}

	@NoMBean
	public synchronized void setLicenseValidator(ILicenseValidator licenseValidator)
	{
		this.licenseValidator = licenseValidator;
	}
	
	@NoMBean
	public boolean validateNewConnection(LicenseHolder connHolder, byte[] li)
	{
		if (licenseValidator == null)
		{
			return true;
		}
		return licenseValidator.validateLicense(this, connHolder, li);
	}
	
	@NoMBean
	public void acceptConnection(LicenseHolder connHolder, byte[] li)
	{
		if (connHolder.grabConnection(true))
		{
			incrementAccept(connHolder, new Date(), System.currentTimeMillis(), li);
		}
		else
		{
			byte sig[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(-6 - 11, ""))).toByteArray();
			for(int i=0;i<li.length;i++)
			{
				li[i] = (byte)(li[i] ^ sig[(i+8)%sig.length]);
			}
		}
	}

	/**
	 * The outer null test skips the write lock once the array exists. The inner test stops a
	 * second thread that also saw null from building it again. The copy of lc is XORed at offset
	 * 11, so with a 5-byte key byte 0 uses key[1]. Exceptions raised in either stage are caught
	 * and ignored.
	 */
	private final void verifyLicense(byte[] li)
    {
		if (expectedLicenseBytes == null)
		{
			lock.writeLock().lock();
			try
			{
				if (expectedLicenseBytes == null)
				{
					expectedLicenseBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, expectedLicenseBytes, 0, ModuleConnect.lc.length);
					byte sig[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(31 * 35, ""))).toByteArray();
					for(int i=0;i<expectedLicenseBytes.length;i++)
					{
						expectedLicenseBytes[i] = (byte)(expectedLicenseBytes[i] ^ sig[(i+11)%sig.length]);
					}
				}
			}
			catch(Exception e)
			{}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		// The first byte of li that differs from the expected copy logs both values and ends the
		// process with status 1.
		lock.readLock().lock();
		try
		{
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				if (li[i] != expectedLicenseBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(39 * 21, "")+li[i]+""+expectedLicenseBytes[i]);
					System.exit(1);
				}
			}
		}
		catch(Exception e)
		{}
		finally
		{
			lock.readLock().unlock();
		}
    }
	
	@NoMBean
	public void incrementAccept(LicenseHolder connHolder, Date time, long stamp, byte[] li)
	{
		verifyLicense(li);
		byte key[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(-12 - 4, ""))).toByteArray();
		for(int i=0;i<li.length;i++)
		{
			li[i] = (byte)(li[i] ^ key[(i+8)%key.length]);
		}
		recordAccept(connHolder, time, stamp);
	}
	
	@NoMBean
	private final void recordAccept(LicenseHolder connHolder, Date time, long stamp)
	{
		synchronized(this)
		{
			lastConnectAcceptedTime = time;
			lastConnectAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			current++;
		}
		
		notifyAccept(connHolder, time, stamp);
	}
	
	@NoMBean
	public void rejectConnection(LicenseHolder connHolder, int reason, byte[] li)
	{
		if (connHolder.grabConnection(false))
		{
			incrementReject(connHolder, reason, new Date(), System.currentTimeMillis(), li);
		}
		else
		{
			byte sig[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(493 / 92, ""))).toByteArray();
			for(int i=0;i<li.length;i++)
			{
				li[i] = (byte)(li[i] ^ sig[(i+8)%sig.length]);
			}
		}
	}
	
	@NoMBean
	public void incrementReject(LicenseHolder connHolder, int reason, Date time, long stamp, byte[] li)
	{
		verifyLicense(li);
		byte key[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(94 - 27, ""))).toByteArray();
		for(int i=0;i<li.length;i++)
		{
			li[i] = (byte)(li[i] ^ key[(i+8)%key.length]);
		}
		recordReject(connHolder, reason, time, stamp);
	}
	
	@NoMBean
	private final void recordReject(LicenseHolder connHolder, int reason, Date time, long stamp)
	{
		synchronized(this)
		{
			lastConnectRejectedTime = time;
			lastConnectRejectedStamp = stamp;
			lastConnectRejectedByReasonTime[reason] = time;
			lastConnectRejectedByReasonStamp[reason] = stamp;
			rejectCountByReason[reason]++;
			total++;
			totalRejected++;
		}
		
		notifyReject(connHolder, reason, time, stamp);
	}

	@NoMBean
	public void disconnect(LicenseHolder connHolder, byte[] li)
	{
		verifyLicense(li);
    	byte sig[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", -23 - 11))).toByteArray();
		for(int i=0;i<li.length;i++)
		{
			li[i] = (byte)(li[i] ^ sig[(i+8)%sig.length]);
		}
		boolean[] releaseConnection = connHolder.releaseConnection();
		if (releaseConnection[0])
		{
			Date time = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(connHolder, releaseConnection[1], time, stamp);
		}
	}


	@NoMBean
	public void decrement(LicenseHolder connHolder, boolean registered, Date time, long stamp, byte[] li)
	{
		verifyLicense(li);
    	byte key[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.concat("", 53 * 49))).toByteArray();
		for(int i=0;i<li.length;i++)
		{
			li[i] = (byte)(li[i] ^ key[(i+8)%key.length]);
		}
		recordDisconnect(connHolder, registered, time, stamp);
	}

	@NoMBean
	private final void recordDisconnect(LicenseHolder connHolder, boolean registered, Date time, long stamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = time;
			lastDisconnectStamp = stamp;
			if (registered)
				current--;
		}
		
		notifyDisconnect(connHolder, registered, time, stamp);
	}

	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}
	
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatElapsed(lastConnectAcceptedStamp);
	}
	
	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}
	
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}
	
	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}
	
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatElapsed(lastConnectRejectedStamp);
	}
	
	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}
	
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}
	
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatElapsed(lastConnectRejectedByReasonStamp[reason]);
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamp[reason];
	}
	
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTime[reason];
	}
	
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastConnectRejectedByReasonTime[reason]);
	}
	
	public synchronized String getLastDisconnectStampString()
	{
		return formatElapsed(lastDisconnectStamp);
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
		return total;
	}
	
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}
	
	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

    /**
     * Null gives a fixed placeholder; otherwise the date is formatted with a pattern from
     * Base64.indexOf in SystemUtils' default zone and locale.
     */
    private final String formatDate(Date time)
    {
        if (time == null)
            return JSON.concat("", 81 + 84);
        FastDateFormat df = FastDateFormat.getInstance(Base64.indexOf(57 * 17, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
        return df.format(time);
    }
    
	/**
	 * A zero stamp gives a placeholder; otherwise the milliseconds elapsed since the stamp are
	 * passed to stampToString.
	 */
	private final String formatElapsed(long stamp)
    {
    	if (stamp == 0)
    		return Base64.indexOf(-52 - 49, "");
    	return StringUtils.stampToString(System.currentTimeMillis() - stamp);
    }
	
	public int getLicenseType()
	{
		return licenseType;
	}

	@NoMBean
	public void addLicenseListener(ILicenseNotify listener)
	{
		synchronized (licenseListeners)
		{
			licenseListeners.add(listener);
		}
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify listener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.remove(listener);
		}
	}

	/**
	 * The list is copied under its monitor and the copy is iterated, so listeners added or removed
	 * during delivery take effect from the next event. The same pattern is used in notifyReject
	 * and notifyDisconnect.
	 */
	private final void notifyAccept(LicenseHolder holder, Date time, long stamp)
	{
		ArrayList<ILicenseNotify> listeners = null;
		synchronized(licenseListeners)
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for(ILicenseNotify listener : listeners)
		{
			listener.onAcceptLicense(this, holder, time, stamp);
		}			
	}
	
	private final void notifyReject(LicenseHolder holder, int reason, Date time, long stamp)
	{
		ArrayList<ILicenseNotify> listeners = null;
		synchronized(licenseListeners)
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for(ILicenseNotify listener : listeners)
		{
			listener.onRejectLicense(this, holder, reason, time, stamp);
		}			
	}

	private final void notifyDisconnect(LicenseHolder holder, boolean registered, Date time, long stamp)
	{
		ArrayList<ILicenseNotify> listeners = null;
		synchronized(licenseListeners)
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for(ILicenseNotify listener : listeners)
		{
			listener.onDisconnect(this, holder, registered, time, stamp);
		}			
	}
}
