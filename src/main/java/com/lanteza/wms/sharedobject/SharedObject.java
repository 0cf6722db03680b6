/*
 * Keeps a named set of slots that clients share, records a version number for each change, and
 * sends each client the changes it has not yet seen as binary messages queued on that client.
 * Setting or deleting a slot increments the object version, stamps that number on the slot and
 * notifies slot listeners. getClientUpdates compares each slot's stamp with the version the client
 * last received. Client membership and the reference count sit under activeLock, which is the
 * parent collection's lock once setParent has run. Slot data sits under the object's own rwLock.
 * When the count drops to zero the object is flushed if persistent and removed from its parent.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lock callbacks to the client and to the parent collection run only after the lock that guarded
 * the change has been released, so those callbacks can take other locks.
 */
public class SharedObject implements ISharedObject
{
	/**
	 * Index of the read flag in the array returned by getAccess.
	 */
	public final static int READACCESS = 0;
	/**
	 * Index of the write flag in the array returned by getAccess.
	 */
	public final static int WRITEACCESS = 1;
	
	/**
	 * Maps slot name to slot, including deleted slots, which stay in the map with last operation
	 * 10 until purge removes them.
	 */
	private Map slots = new HashMap();
	/**
	 * Object-wide change counter, guarded by rwLock; each set or delete raises it by one and
	 * stamps the new value on the slot it changed.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;	
	private List slotListeners = new ArrayList();
	/**
	 * Object versions at which clear ran, in increasing order; getClientUpdates reads only the
	 * last entry to spot clients that missed a clear.
	 */
	private List versionHistory = new ArrayList();
	private String storageDir = null;
	private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();
	private ISharedObjects parent = null;
	/**
	 * Maps the Integer client id to the client's SharedObjectClient record, which holds the
	 * version that client last received; guarded by activeLock.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts both registered clients and acquire calls, so an object held by acquire survives its
	 * last client leaving until release.
	 */
	private int refCount = 0;
	
	/**
	 * Lock that guards clients and refCount; it starts as rwLock and setParent swaps it for the
	 * parent's lock.
	 */
	private WMSReadWriteLock activeLock = null;
	
	/**
	 * Non-persistent object with no storage directory, so init skips load.
	 */
	public SharedObject(String name)
	{
		init(name, false, null);
		activeLock = rwLock;
	}
	
	/**
	 * If persistent is true, init loads any saved state from the storage directory before the
	 * constructor returns.
	 */
	public SharedObject(String name, boolean persistent, String storageDir)
	{
		init(name,persistent,storageDir);
		activeLock = rwLock;
	}
	
	/**
	 * Runs load under the write lock when persistent; any failure, including a rejected file path,
	 * is logged and the object stays empty instead of the constructor throwing.
	 */
	private final void init(String name, boolean persistent, String storageDir)
	{
		rwLock.writeLock().lock();
		try
		{
			this.name=name;
			this.persistent = persistent;
			this.storageDir = storageDir;
			if (this.persistent)
				load();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 722 / 206),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Counts only slots whose last operation is a set, so deleted slots still in the map are left
	 * out.
	 */
	@Override
	public int size()
	{
		int reply = 0;
		rwLock.readLock().lock();
		try
		{
			List slotNames = new ArrayList(slots.keySet());
			for (Iterator it=slotNames.iterator(); it.hasNext();)
			{
				String slotName = (String)it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
				// 3: the slot holds a value
				if (slot.getLastOperation() == 3)
				{
					reply++;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 17 - -12),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return reply;
	}
	
	/**
	 * Removes deleted slots stamped before the given version and returns how many went; live slots
	 * are never removed. With purge(6), a deleted slot stamped 5 goes and one stamped 6 stays.
	 */
	@Override
	public int purge(int version)
	{
		int reply = 0;
		rwLock.writeLock().lock();
		try
		{
			List removeList = new ArrayList();
			List slotNames = new ArrayList(slots.keySet());
			for (Iterator it=slotNames.iterator(); it.hasNext();)
			{
				String slotName = (String)it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
				
				// 10: the slot was deleted
				if (slot.getSoVersion() < version && slot.getLastOperation() == 10)
				{
					// Names are gathered first and removed afterward, so the map is not changed
					// while the loop is still reading it.
					removeList.add(slotName);
				}
			}
			if (removeList.size() > 0)
			{
				for (Iterator it=removeList.iterator(); it.hasNext();)
				{
					String slotName = (String)it.next();
					slots.remove(slotName);
					reply++;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(15 * 19, ""),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
		return reply;
	}
	
	/**
	 * Turns every live slot into a deleted slot, giving each one its own new version and notifying
	 * listeners, then raises the version once more and records it in versionHistory.
	 */
	@Override
	public void clear()
	{
		rwLock.writeLock().lock();
		try
		{
			List slotNames = new ArrayList(slots.keySet());
			for (Iterator it=slotNames.iterator(); it.hasNext();)
			{
				String slotName = (String)it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
				if (slot.getLastOperation() == 3)
				{
					// For example, with version 4 and live slots A and B, A is stamped 5 and B 6,
					// and the recorded clear version becomes 7.
					version++;
					slot.setLastOperation(10);
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[])null);
					notifySlotDelete(slot);
				}
			}			
			// This extra version is the marker getClientUpdates compares against; a client below
			// it gets one reset record instead of the single deletions stamped before it.
			version++;
			versionHistory.add(new Integer(version));			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 54 - 17),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns live slots only, in a new list, so callers can iterate it after the read lock is
	 * released.
	 */
	@Override
	public List<ISharedObjectSlot> getSlots()
	{
		List reply = new ArrayList();
		rwLock.readLock().lock();
		try
		{
			for (Iterator it=slots.keySet().iterator();it.hasNext();)
			{
				String slotName = (String)it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
				if (slot.getLastOperation() == 3)
				{
					reply.add(slot);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(36 + 50, ""),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return reply;
	}
	
	/**
	 * Same filter as getSlots, so deleted slot names are left out.
	 */
	@Override
	public List<String> getSlotNames()
	{
		List reply = new ArrayList();
		rwLock.readLock().lock();
		try
		{
			for (Iterator it=slots.keySet().iterator();it.hasNext();)
			{
				String slotName = (String)it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
				if (slot.getLastOperation() == 3)
				{
					reply.add(slotName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(640 / 123, ""),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return reply;
	}
	
	/**
	 * Unlike containsSlot, this returns a deleted slot too if it is still in the map; callers that
	 * need only live slots must check the last operation.
	 */
	@Override
	public ISharedObjectSlot getSlot(String name)
	{
		ISharedObjectSlot reply = null;
		rwLock.readLock().lock();
		try
		{
			reply = (ISharedObjectSlot)slots.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(49 * 61, ""),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return reply;
	}
	
	/**
	 * Replaces any slot already stored under the name, without changing the version or notifying
	 * listeners.
	 */
	@Override
	public void putSlot(String name, ISharedObjectSlot slot)
	{		
		rwLock.writeLock().lock();
		try
		{
			slots.put(name,slot);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 23 + 28),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Copies the client records into a new list under activeLock, so the result does not change
	 * when clients join or leave later.
	 */
	@Override
	public List<SharedObjectClient> getClients()
	{
		List reply = new ArrayList();
		// The lock is copied to a local variable so the same lock is unlocked in finally even if
		// setParent changes activeLock in the meantime.
		WMSReadWriteLock lock = activeLock;
		lock.readLock().lock();
		try
		{
			reply.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(15 * 7, ""),e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return reply;
	}
	
	/**
	 * Matches by client id only, the same key addClient uses.
	 */
	@Override
	public boolean isClient(IClient client)
	{
		boolean reply = false;
		WMSReadWriteLock lock = activeLock;
		lock.readLock().lock();
		try
		{
			reply = clients.containsKey(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 1274 / 215),e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return reply;
	}
	
	/**
	 * Adding a client that is already present does nothing: the count stays the same and no
	 * register or connect callbacks run.
	 */
	@Override
	public void addClient(IClient client)
	{
		boolean needsRegister = false;
		WMSReadWriteLock lock = activeLock;
		lock.writeLock().lock();
		try
		{
			Integer key = new Integer(client.getClientId());
			if (!clients.containsKey(key) )
			{
				clients.put(key,new SharedObjectClient(client));
				refCount++;
				needsRegister = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(-25 - 15, ""),e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		// Registration and the connect notice run outside the lock, and only for a client that was
		// really added.
		if (needsRegister)
			((Client)client).registerSharedObject(this);
		if (needsRegister && parent !=null)
			((SharedObjects)parent).notifySharedObjectConnect(this,client);
	}
	
	/**
	 * Removing the last reference flushes a persistent object and detaches it from the parent
	 * while the lock is held; the unregister, disconnect and destroy callbacks run afterwards, in
	 * that order.
	 */
	@Override
	public void removeClient(IClient client)
	{
		boolean needsUnregister = false;
		boolean needsRemove = false;
		WMSReadWriteLock lock = activeLock;
		lock.writeLock().lock();
		try
		{
			Integer key = new Integer(client.getClientId());
			if (clients.containsKey(key))
			{
				// refCount is lowered here but clients are counted together with acquire calls, so
				// zero is reached only when both kinds of reference are gone.
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				needsUnregister = true;
				if (refCount == 0 && persistent)
					flush();
				if (refCount == 0)
				{
					needsRemove = true;
					if (parent != null)
						((SharedObjects)parent).removeInternal(getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 1100 / 253),e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		if (needsUnregister)
			((Client)client).unregisterSharedObject(this);
		if (needsUnregister && parent != null)
			((SharedObjects)parent).notifySharedObjectDisconnect(this, client);
		if (needsRemove && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}
	
	/**
	 * Adds one reference that no client owns; each acquire must be matched by a release, or the
	 * object is never removed from its parent.
	 */
	@Override
	public void acquire()
	{		
		WMSReadWriteLock lock = activeLock;
		lock.writeLock().lock();
		try
		{
			refCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 37 + 41),e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * For example, a client is added (count 1) and acquire is called (count 2); removeClient
	 * brings the count to 1 and this release brings it to 0, which flushes, removes and destroys
	 * the object.
	 */
	@Override
	public void release()
	{
		boolean needsRemove = false;
		WMSReadWriteLock lock = activeLock;
		lock.writeLock().lock();
		try
		{			
			// The count is not clamped at zero: a release without a matching acquire makes it
			// negative, and zero will not be reached again.
			refCount--;
			if (refCount == 0 && persistent)
				flush();
			if (refCount == 0)
			{
				needsRemove = true;
				if (parent != null)
					((SharedObjects)parent).removeInternal(getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 53 * 53),e);
		}
		finally
		{
			lock.writeLock().unlock();
		}		
		// The destroy notice is sent after the lock is released, matching removeClient.
		if (needsRemove && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}
	
	/**
	 * Read under activeLock, the same lock that addClient, removeClient, acquire and release use
	 * to change the count.
	 */
	@Override
	public int getRefCount()
	{
		int reply = 0;
		WMSReadWriteLock lock = activeLock;		
		lock.readLock().lock();
		try
		{
			reply = refCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(-20 - -58, ""),e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return reply;
	}
	
	@Override
	public boolean isPersistent()
	{
		boolean reply = false;
		rwLock.readLock().lock();
		try
		{
			reply = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(82 - 25, ""),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return reply;
	}
	
	/**
	 * Only changes the flag: nothing is loaded or written here, and flush then decides whether to
	 * save based on it.
	 */
	@Override
	public void setPersistent(boolean persistent)
	{
		rwLock.writeLock().lock();
		try
		{
			this.persistent = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 45 * 37),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	@Override
	public int getVersion()
	{
		int reply = 0;
		rwLock.readLock().lock();
		try
		{
			reply = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", -57 - 55),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return reply;
	}
	
	/**
	 * Overwrites the counter directly; load uses it to restore the saved version, and later
	 * changes keep counting from that value.
	 */
	@Override
	public void setVersion(int version)
	{		
		rwLock.writeLock().lock();
		try
		{
			this.version = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 1115 / 209),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Server-side delete; the slot's last client id is recorded as 0.
	 */
	@Override
	public void deleteSlot(String soSlot)
	{
		deleteSlot(null, soSlot);
	}
	
	/**
	 * Same check as containsSlot, so a deleted slot counts as absent.
	 */
	@Override
	public boolean containsProperty(String soSlot)
	{
		return containsSlot(soSlot);
	}
	
	/**
	 * True only if the slot exists and its last operation was a set.
	 */
	@Override
	public boolean containsSlot(String soSlot)
	{
		boolean reply = false;
		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(soSlot);
			if (slot != null && slot.getLastOperation() == 3)
				reply = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 63 - -10),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return reply;
	}
	
	/**
	 * A missing slot is a no-op and leaves the version unchanged; otherwise the slot is kept as a
	 * deleted slot with a fresh version, so clients learn of the delete.
	 */
	@Override
	public void deleteSlot(IClient client, String soSlot)
	{		
		rwLock.writeLock().lock();
		try
		{
			// getSlot takes the read lock while this thread holds the write lock on the same
			// rwLock.
			ISharedObjectSlot slot = getSlot(soSlot);
			if (slot != null)
			{
				// The version rises before it is stamped, so the slot's stamp equals the new
				// object version, which is always above any version a client had already received.
				this.version++;
				slot.setLastOperation(10);
				// A null client marks a server-side change; the id then recorded is 0, so no
				// connected client gets this change as its own acknowledgement.
				slot.setLastClientId(client==null ? 0 : client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(this.version);
				slot.setData((byte[])null);						
				notifySlotDelete(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 68 - 9),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns the slot's data with no check of its last operation, so a deleted slot still in the
	 * map is read as well.
	 */
	@Override
	public AMFData getProperty(String soSlot)
	{
		AMFData reply = null;
		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(soSlot);
			if (slot != null)
				reply = slot.getData();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(39 - 49, ""),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return reply;
	}
	
	/**
	 * Each typed overload wraps the value in an AMFDataItem and goes through the same server-side
	 * set path as the AMFData overload.
	 */
	@Override
	public void setProperty(String soSlot, boolean data)
	{
		setProperty(soSlot,new AMFDataItem(data));
	}
	
	@Override
	public void setProperty(String soSlot, Date data)
	{
		setProperty(soSlot,new AMFDataItem(data));
	}
	
	@Override
	public void setProperty(String soSlot, double data)
	{
		setProperty(soSlot,new AMFDataItem(data));
	}
	
	@Override
	public void setProperty(String soSlot, long data)
	{
		setProperty(soSlot,new AMFDataItem(data));
	}
	
	@Override
	public void setProperty(String soSlot, int data)
	{
		setProperty(soSlot,new AMFDataItem(data));
	}
	
	@Override
	public void setProperty(String soSlot, String data)
	{
		setProperty(soSlot,new AMFDataItem(data));
	}
	
	/**
	 * Server-side set: no client id is recorded, so every client later gets this slot as a
	 * value-carrying record.
	 */
	@Override
	public void setProperty(String soSlot, AMFData data)
	{
		setSlotValue(null, soSlot, data);
	}
	
	/**
	 * The overloads below differ only in which of raw bytes, decoded data and deserialize context
	 * they pass on.
	 */
	public void setSlotValue(IClient client, String soSlot, AMFData data)
	{
		setSlotValue(client, soSlot, null, data, null);
	}
	
	public void setSlotValue(IClient client, String soSlot, byte[] data)
	{
		setSlotValue(client, soSlot, data, null, null);
	}
	
	public void setSlotValue(IClient client, String soSlot, byte[] data, AMFDataContextDeserialize serializeContext)
	{
		setSlotValue(client, soSlot, data, null, serializeContext);
	}
		
	public void setSlotValue(IClient client, String soSlot, byte[] data, AMFData amfData)
	{
		setSlotValue(client, soSlot, data, amfData, null);
	}
	
	/**
	 * Creates the slot if missing, stamps it with a new version, stores the value and notifies
	 * listeners, all while holding the write lock, so listener callbacks run inside that lock.
	 */
	public void setSlotValue(IClient client, String soSlot, byte[] data, AMFData amfData ,AMFDataContextDeserialize serializeContext)
	{		 
		ISharedObjectSlot slot = null;
		rwLock.writeLock().lock();
		try
		{
			// Lookup and insert happen under one write lock, so two callers cannot both create the
			// same slot.
			slot = getSlot(soSlot);
			if (slot == null)
			{
				slot = new SharedObjectSlot(soSlot);
				putSlot(soSlot,slot);
			}
			if (slot != null)
			{
				this.version++;
				slot.setLastOperation(3);
				slot.setLastClientId(client!=null ? client.getClientId() : 0);
				slot.incSlotVersion();
				slot.setSoVersion(this.version);				
				// Raw bytes win over amfData when both are given; amfData is used only when data
				// is null.
				if (data!=null)
					slot.setData(data,serializeContext);
				else
					slot.setData(amfData);
				// Listeners see the slot after its version, client id and data are all updated.
				notifySlotSetValue(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(61 * 57, ""),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Queues a single error message for one client, outside any shared object state: the version
	 * field is written as 0 and options come only from the reset and purge flags.
	 */
	public static void writeError(IClient client, String soName, boolean purge, String errMsg, boolean reset)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		
		String errType = Base64.indexOf(223 / 43, "");
		
		int objectEncoding = client.getObjectEncoding();
		
		try
		{
			// Header layout used by every message here: a zero byte only when the client's object
			// encoding is above 0, then the object name, version, an options int and a zero int.
			if (objectEncoding > 0)
				out.write(0);
			out.writeUTF(soName);
			out.writeInt(0); // version				
			// With reset and purge both set the options value is 22; with neither it is 0.
			int options = 0;
			if (reset)
				options+=20;
			if (purge)
				options+=2;
			out.writeInt(options);
			out.writeInt(0);
			
			int dataSize = 0;
			// Each string is counted as its two-byte writeUTF length prefix plus its characters,
			// so a 3-character message adds 5 to the size.
			dataSize+=2+errMsg.length();
			dataSize+=2+errType.length();
			
			out.writeByte(7); // type
			out.writeInt(dataSize); // size
			
			out.writeUTF(errMsg);
			out.writeUTF(errType);
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.concat("", 784 / 122)+errMsg);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 2 + 67),e);
		}
		
		byte[] soData = baos.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(soData, objectEncoding);
		((Client)client).getRespFunctions().add(respFunc);
	}
	
	/**
	 * Reports a rejected set to one client: the header carries the current version and a 2 in the
	 * options for persistent objects, followed by a type 9 record holding errType and a type 7
	 * record holding the two messages.
	 */
	@Override
	public void writeSetValueError(IClient client, String soName, boolean purge, String errType, String errMsg)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		
		String errUpdateMsg = JSON.concat("", 47 + 113);
		
		int objectEncoding = client.getObjectEncoding();
		
		rwLock.readLock().lock();
		try
		{
			if (objectEncoding > 0)
				out.write(0);
			out.writeUTF(soName);
			// Read under the read lock so the version and persistent flag belong to the same
			// state.
			out.writeInt(version); // version				
			if (persistent)
				out.writeInt(2);
			else
				out.writeInt(0);
			out.writeInt(0);
			
			// The size field written for the type 9 record is computed from the object name's
			// length plus two.
			int dataSize = soName.length()+2;
			out.writeByte(9); // type
			out.writeInt(dataSize); // size
			out.writeUTF(errType);
			
			int errTotalSize = 0;
			errTotalSize+=2+errMsg.length();
			errTotalSize+=2+errUpdateMsg.length();
			
			out.writeByte(7); // type
			out.writeInt(errTotalSize); // size
			
			out.writeUTF(errMsg);
			out.writeUTF(errUpdateMsg);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.concat("", 51 * 29)+errMsg);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(97 - 77, ""),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		byte[] soData = baos.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(soData, objectEncoding);
		((Client)client).getRespFunctions().add(respFunc);
	}
	
	/**
	 * Reports a rejected delete to one client: if the slot still exists its current value is
	 * resent first as a type 4 record, the same record type getClientUpdates uses for value
	 * updates, followed by a type 7 error record.
	 */
	@Override
	public void writeDeleteError(IClient client, String soName, boolean purge, String errName, String errMsg)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		
		String errUpdateMsg = JSON.concat("", 1248 / 221);
		
		int objectEncoding = client.getObjectEncoding();
		
		rwLock.readLock().lock();
		try
		{
			if (objectEncoding > 0)
				out.write(0);
			out.writeUTF(soName);
			out.writeInt(version); // version				
			if (persistent)
				out.writeInt(2);
			else
				out.writeInt(0);
			out.writeInt(0);
			
			int dataSize = 0;
			
			// resend the slot's current value
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(errName);
			// If no slot has that name, only the error record is written.
			if (slot != null)
			{
				AMFData slotData = null;
				byte[] data = null;
				slotData = slot.getData();
				if (slotData != null)
					data = serializeData(slotData, objectEncoding);

				// A slot whose data serializes to nothing is sent as a name with no value bytes.
				dataSize+=soName.length()+2 + (data!=null ? data.length : 0);
				
				out.writeByte(4); // type
				out.writeInt(dataSize); // size
				out.writeUTF(errName);
				if (data != null)
					out.write(data);
			}
			
			int errTotalSize = 0;
			errTotalSize+=2+errMsg.length();
			errTotalSize+=2+errUpdateMsg.length();
			
			out.writeByte(7); // type
			out.writeInt(errTotalSize); // size
			
			out.writeUTF(errMsg);
			out.writeUTF(errUpdateMsg);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.indexOf(-6 - 25, "")+errMsg);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", -1 - 20),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		byte[] soData = baos.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(soData, objectEncoding);
		((Client)client).getRespFunctions().add(respFunc);
	}
	
	/**
	 * Builds one message with every slot change newer than the version this client last received,
	 * queues it on the client and then moves the client's version up to the current object
	 * version.
	 */
	public void getClientUpdates(IClient client)
	{
		boolean updatesPending = false;
		
		SharedObjectClient soClient = null;
		
		ByteArrayOutputStream baos = null;
		
		int objectEncoding = client.getObjectEncoding();
		
		// One serialize context is shared by every slot in the message and targets the client's
		// own object encoding.
		AMFDataContextSerialize serializeContext = AMFData.createContextSerialize(0);
		serializeContext.setTargetEncoding(objectEncoding);

		// The client record is looked up under activeLock, and the slots are then read under
		// rwLock, since the two are guarded by different locks.
		WMSReadWriteLock lock = activeLock;
		lock.readLock().lock();
		try
		{
			soClient = (SharedObjectClient)clients.get(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 43 - 13),e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		// Nothing is sent if the client has no read access or already holds the current version.
		rwLock.readLock().lock();
		try
		{
			// Access is checked against this object's name on every call, not only when the client
			// joins.
			boolean[] access = getAccess(client,name);
			if (access[READACCESS]!=true || updatesPending || version == soClient.getVersion())
			{
				// no read access or nothing new for this client
			}
			else
			{
				// A record version of -1 marks a client that has never received this object.
				int clientVersion = soClient.getVersion();
				int clientId = client.getClientId();
				
				// Only the latest clear matters, because clear stamps every slot it deletes below
				// the version it records.
				int lastVersion = -1;
				int historySize = versionHistory.size();
				if (historySize>0)
					lastVersion = ((Integer)versionHistory.get(historySize-1)).intValue();
				
				// Worked example: after clear records 7 and a later set stamps slot C with 8, a
				// client at version 4 gets a reset record and then C alone, since clientVersion is
				// raised to 7 and the deletions stamped 5 and 6 are skipped.
				boolean isNewClient = clientVersion == -1 ? true : false;
				boolean resendCleared = false;
				
				if (!isNewClient && lastVersion > clientVersion)
				{
					// client missed a clear: send a clear and the changes since it
					resendCleared = true;
					clientVersion = lastVersion;
				}
				
				// find updates for all slots
				baos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(baos);
								
				// The header is written once, with options 32, plus 2 when persistent, for a new
				// client, and options 2 or 0 for a client that is catching up.
				if (updatesPending == false)
				{
					if (objectEncoding > 0)
						out.write(0);
					out.writeUTF(name);
					out.writeInt(version);
					if (isNewClient)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.concat("", 44 + 7));
						// A new client also gets a type 11 record, plus a type 8 record when the
						// object is not persistent, both with zero size.
						int options = 32;
						if (persistent)
							options+=2;
						out.writeInt(options); 
						out.writeInt(0);
						out.writeByte(11); // type
						out.writeInt(0); // size
						// non persistent so reset
						if (!persistent)
						{
							out.writeByte(8); // type
							out.writeInt(0); // size
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.indexOf(26 + 50, ""));
						if (persistent)
							out.writeInt(2);
						else
							out.writeInt(0); // options
						out.writeInt(0);
					}
					updatesPending =true;
				}
				
				if (resendCleared)
				{
					out.writeByte(8); // type
					out.writeInt(0); // size
				}
				
				// The slot map is walked directly here, which is allowed because every writer
				// needs the write lock that this read lock excludes.
				Set dataSlotNames = slots.keySet();
				for (Iterator it = dataSlotNames.iterator(); it.hasNext();)
				{
					String soSlot = (String)it.next();
					ISharedObjectSlot dataSlot = (ISharedObjectSlot)slots.get(soSlot);
					// Strictly greater: a slot stamped at exactly the client's version was already
					// sent.
					if (dataSlot.getSoVersion() > clientVersion)
					{
						// get the operation type
						int opType = 4;
						// A set by this same client becomes type 5, carrying no value; a set by
						// anyone else stays type 4 and carries the value; a deleted slot becomes
						// type 9.
						switch (dataSlot.getLastOperation())
						{
							case 3:
							{
								if (dataSlot.getLastClientId() == clientId) // an update from this client is sent as an ack
									opType = 5;
								break;
							}
							case 10:
							{
								opType = 9;
								break;
							}
						}
						
						// The size counts the two-byte name prefix plus the name and, for type 4
						// only, the serialized value bytes.
						int dataSize = 0;
						dataSize+=2+soSlot.length();
						AMFData slotData = null;
						byte[]	 data = null;
						// Only type 4 records carry slot data; types 5 and 9 send the name alone.
						if (opType == 4)
						{
							slotData = dataSlot.getData();
							if (slotData!=null)
								data = serializeData(slotData,objectEncoding,serializeContext);
							if (data!=null)
								dataSize+= data.length;
						}
						
						// A new client never had deleted slots, so type 9 records are left out for
						// it.
						if (!isNewClient || opType != 9)
						{
							out.writeByte(opType); // type
							out.writeInt(dataSize); // size
							out.writeUTF(soSlot);
							if (data != null)
								out.write(data);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(13 + 103, ""),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		// The client's version is raised only after the message has been fully built, and under
		// the write lock, so a concurrent call sees either the old version or the new one.
		if (baos != null && updatesPending)
		{
			if (soClient != null)
			{
				rwLock.writeLock().lock();
				try
				{
					// The stored version is the one read at the time of the update, so a change
					// made after the read lock was released gets a higher stamp and goes out on
					// the next call.
					soClient.setVersion(version);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(-33 - 35, ""),e);
				}
				finally
				{
					rwLock.writeLock().unlock();
				}
			}
			byte[] soData = baos.toByteArray();
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createSOMessage(soData, objectEncoding);
			((Client)client).getRespFunctions().add(respFunc);
		}
	}


	
	/**
	 * Leaving works the same as removeClient, including flushing and removal when the last
	 * reference goes.
	 */
	@Override
	public void disconnect(IClient client)
	{
		removeClient(client);
	}
	
	@Override
	public String getName()
	{
		String reply = null;
		rwLock.readLock().lock();
		try
		{
			reply = this.name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 117 - 113),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return reply;
	}
	
	@Override
	public void setName(String name)
	{		
		rwLock.writeLock().lock();
		try
		{
			this.name=name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(35 + 18, ""),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Arguments are converted to AMF values, then serialized once at the lowest object encoding
	 * among connected clients.
	 */
	@Override
	public void send(String handlerName, Object ...args)
	{
		sendInternal(handlerName, AMFUtils.convertParams(args));
	}

	/**
	 * A handler call with no parameters is sent at object encoding 0.
	 */
	@Override
	public void send(String handlerName)
	{
		broadcast(handlerName,null,0);
	}
	/**
	 * Overload with no deserialize context.
	 */
	private final void broadcast(String handlerName, byte[] params, int objectEncoding)
	{
		broadcast(handlerName,params,objectEncoding,null);
	}
	/**
	 * Builds one handler-call message and queues a copy on every client connected when the list
	 * was taken; clients joining later do not get it.
	 */
	private final void broadcast(String handlerName, byte[] params, int objectEncoding, AMFDataContextDeserialize serializeContext)
	{
		// The buffer is sized up front as name length plus 64 bytes of header space plus the
		// parameter bytes.
		int baoLen = handlerName.length();
		baoLen+=64;
		int paramsLen = 0;
		if (params != null)
			paramsLen = params.length;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(baoLen+paramsLen);
		DataOutputStream out = new DataOutputStream(baos);
		// Clients are copied under activeLock so queuing, which calls into each client, happens
		// with no lock held.
		List clients = new ArrayList();
		WMSReadWriteLock lock = activeLock;
		lock.readLock().lock();
		try
		{
			clients.addAll(this.clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 45 * 45),e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		try
		{
			try
			{
				// Name, version and persistent flag are read here without rwLock, unlike
				// getClientUpdates.
				if (objectEncoding > 0)
					out.write(0);
				out.writeUTF(name);
				out.writeInt(version);				
				if (persistent)
					out.writeInt(2);
				else
					out.writeInt(0);
				out.writeInt(0);
				
				// The record holds a type byte 2 before the name and writeUTF adds a two-byte
				// length, hence the extra 3; a handler named go with 10 parameter bytes has size
				// 15.
				out.writeByte(6);
				out.writeInt(handlerName.length()+3 + (params == null ? 0 : params.length));
				out.writeByte(2);
				out.writeUTF(handlerName);
				if (params != null)
					out.write(params);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(41 * 9, ""),e);
			}
		}
		finally
		{
		}
		// Every client gets the same bytes with the same object encoding, whatever encoding it
		// uses itself.
		if (clients != null)
		{
			byte[] soData = baos.toByteArray();
			Iterator it = clients.iterator(); 
			while (it.hasNext())
			{
				SharedObjectClient soClient = (SharedObjectClient)it.next();
				ResponseFunction respFunc = new ResponseFunction(soClient.getClient());
				respFunc.createSOMessage(soData, objectEncoding);
				soClient.getClient().getRespFunctions().add(respFunc);
			}
		}
	}
	
	/**
	 * Returns the smallest object encoding among current clients, or 0 when there are none;
	 * clients using 3 and 0 give 0.
	 */
	private final int getMinObjectEncoding()
	{
		int reply = -1;
		List clients = getClients();
		for (Iterator it = clients.iterator(); it.hasNext();)
		{
			SharedObjectClient soClient = (SharedObjectClient)it.next();
			int objectEncoding = soClient.getClient().getObjectEncoding();
			if (reply == -1)
				reply = objectEncoding;
			else if (objectEncoding < reply)
				reply = objectEncoding;
		}
		if (reply == -1)
			reply = 0;
		return reply;
	}
	
	/**
	 * Overload that builds a fresh serialize context for the given encoding.
	 */
	private final byte[] serializeData(AMFData obj,int objectEncoding)
	{
		return serializeData(obj,objectEncoding,null);
	}
	
	/**
	 * Serializes one value to bytes and returns null if serializing fails, so callers treat a
	 * failure as a value with no data.
	 */
	private final byte[] serializeData(AMFData obj,int objectEncoding, AMFDataContextSerialize serializeContext)
	{
		byte[] reply = null;
		try
		{
			// A null context is replaced by a new one that targets the given encoding, so callers
			// may pass null.
			if (serializeContext == null)
			{
				serializeContext = AMFData.createContextSerialize(0);
				serializeContext.setTargetEncoding(objectEncoding);
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(data);
			
			// Only when the target encoding is above 0 and the value triggers it, a byte 17 is
			// written first and the value is serialized with encoding 3.
			if (serializeContext.getTargetEncoding() > 0)
			{
				if (AMFData.triggerAMF3Switch(obj))
				{
					dos.write(17);	// For a full AMF3 switch
					serializeContext.setObjectEncoding(3);
				}
			}
			
			obj.serialize(dos,serializeContext);
			// The context is reset to encoding 0 after each value, because getClientUpdates passes
			// the same context for every slot.
			serializeContext.setObjectEncoding(0);
			reply = data.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(-17 - -7, ""),e);
		}
		return reply;
	}
	
	/**
	 * A null parameter array becomes an empty list, so the message still carries an empty
	 * parameter list.
	 */
	public void sendInternal(String handlerName, AMFData[] params)
	{
		AMFDataList paramsList = new AMFDataList();
		if (params != null)
		{
			for (int i=0; i<params.length; i++)
			{
				paramsList.add(params[i]);
			}
		}
		// The lowest encoding among clients is used so every client can read the parameters.
		int objectEncoding = getMinObjectEncoding();
		
		AMFDataContextSerialize serializeContext = AMFData.createContextSerialize(0);
		serializeContext.setTargetEncoding(objectEncoding);
		byte[] data = serializeData(paramsList,objectEncoding,serializeContext);
		broadcast(handlerName, data, objectEncoding);
	}
	
	/**
	 * Sends raw parameter bytes that one client supplied to all clients, at that client's object
	 * encoding.
	 */
	public void sendInternal(IClient client, String handlerName, byte[] params)
	{
		sendInternal(client, handlerName, params, null);
	}
	
	/**
	 * The bytes are passed through unchanged, so they must already be in the sending client's
	 * object encoding.
	 */
	public void sendInternal(IClient client, String handlerName, byte[] params, AMFDataContextDeserialize serializeContext)
	{
		broadcast(handlerName, params, client.getObjectEncoding(), serializeContext);
	}
	
	/**
	 * Listener list changes synchronize on the list itself, separate from rwLock.
	 */
	@Override
	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized(slotListeners)
		{
			slotListeners.add(listener);
		}
	}
	
	@Override
	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized(slotListeners)
		{
			slotListeners.remove(listener);
		}
	}
	
	/**
	 * Listeners are called on a copy of the list, so a listener may add or remove listeners during
	 * its callback without changing this loop.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList notifySlotListeners = null;
		synchronized(slotListeners)
		{
			// The copy is taken under the list's monitor, but callbacks run outside it; when
			// called from a set they still run inside rwLock's write lock.
			notifySlotListeners = new ArrayList(slotListeners);				
		}
		Iterator it = notifySlotListeners.iterator();
		while (it.hasNext())
		{
			ISharedObjectSlotNotify listener = (ISharedObjectSlotNotify)it.next();
			listener.onSlotSetValue(this, slot);
		}
	}
	
	/**
	 * Same snapshot pattern as notifySlotSetValue; clear and deleteSlot call it while holding the
	 * write lock.
	 */
	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList notifySlotListeners = null;
		synchronized(slotListeners)
		{
			notifySlotListeners = new ArrayList(slotListeners);				
		}
		Iterator it = notifySlotListeners.iterator();
		while (it.hasNext())
		{
			ISharedObjectSlotNotify listener = (ISharedObjectSlotNotify)it.next();
			listener.onSlotDelete(this, slot);
		}
	}

	/**
	 * A null storage directory makes getFilePath resolve the file against the process working
	 * directory.
	 */
	@Override
	public String getStorageDir()
	{
		String reply = null;
		rwLock.readLock().lock();
		try
		{
			reply = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", 43 - 8),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return reply;
	}

	@Override
	public void setStorageDir(String storageDir)
	{		
		rwLock.writeLock().lock();
		try
		{
			this.storageDir = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.concat("", -82 + 89),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Builds the file path for this object, rejects any name whose path would leave the storage
	 * base, and creates the intermediate directories for a name with several segments.
	 */
	private final String getFilePath()
	{
		// All but the last segment become directories; the full name is still used in the file
		// path itself.
		String[] name = getName().replace("", "").split(Base64.indexOf(-57 - -18, ""));
		String filePath = storageDir == null ? getName()+""+JSON.concat("", 79 + 111) : storageDir+File.separatorChar+getName()+""+Base64.indexOf(49 * 49, "");
		File fileBase = storageDir == null ? new File("") : new File(storageDir+File.separatorChar);
		// Checked on canonical paths, so relative segments in the name cannot lead outside the
		// base.
		if (!isInside(fileBase, new File(filePath)))
			throw new IllegalArgumentException("Invalid shared object name: "+getName());
		// For a name that splits into segments a, b and c, the directories a and a/b are created
		// under the base, each checked before it is made.
		if (name.length>1)
		{
			String dirPath = storageDir == null ? "" : storageDir;  
			File dirBase = new File(dirPath+File.separatorChar);
			// Directories are created one level at a time with mkdir, so each parent exists before
			// its child; a failed mkdir is ignored here.
			for (int i=0; i < name.length-1; i++)
			{
				dirPath+=File.separatorChar+name[i];
				File dir = new File(dirPath);
				if (!isInside(dirBase, dir))
					throw new IllegalArgumentException("Invalid shared object name: "+getName());
				if (!dir.exists())
					try {dir.mkdir();} catch (Exception e) {}
			}
		}
		
		return filePath;
	}
	
	/**
	 * True only if the file's canonical path lies under the base; any IOException counts as
	 * outside.
	 */
	private static boolean isInside(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			// The trailing separator keeps a sibling with a shared prefix out: base /data/so does
			// not match /data/so2/x.
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Writes the object as text, with each slot writing its own part, only when persistent; the
	 * read lock stops changes while the file is written, and failures are logged, not thrown.
	 */
	@Override
	public void flush()
	{
		rwLock.readLock().lock();
		try
		{
			// A non-persistent object writes nothing, so setPersistent(false) stops saving.
			if (this.persistent)
			{
				// PrintWriter creates the file or truncates an existing one, and getFilePath may
				// throw first if the name is rejected.
				PrintWriter out = new PrintWriter(getFilePath());
				
				out.println(Base64.indexOf(61 * 61, ""));
				out.println(Base64.indexOf(57 - 36, ""));
				out.println(JSON.concat("", 26 - -47));
				out.println(JSON.concat("", 44 + 35)+getName()+Base64.indexOf(762 / 198, ""));
				out.println(JSON.concat("", 33 + 73)+version+Base64.indexOf(10 + 19, ""));
				out.println(JSON.concat("", 13 * 43));
				
				// Deleted slots still in the map are written as well, each by its own flush.
				Iterator it = slots.keySet().iterator();
				while (it.hasNext())
				{
					out.println(JSON.concat("", 925 / 186));
					String slotName = (String)it.next();
					((SharedObjectSlot)slots.get(slotName)).flush(out, Base64.indexOf(57 * 25, ""));
					out.println(Base64.indexOf(61 * 17, ""));
					
				}
				out.println(JSON.concat("", 827 / 184));
				out.println(JSON.concat("", -35 - -26));
				out.println(Base64.indexOf(65 + 110, ""));
				out.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(-20 + 77, ""),e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
	}
	
	/**
	 * Reads saved state back in; a missing file leaves the object unchanged, and a bad file or a
	 * failing parse is logged while keeping whatever was loaded up to that point.
	 */
	public void load()
	{
		rwLock.writeLock().lock();
		try
		{
			File soFile = new File(getFilePath());
			// A missing file is not an error: a new persistent object starts empty.
			if (soFile.exists())
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities or DTDs
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setExpandEntityReferences(false);
				// The parser runs with external entities, parameter entities and external DTD
				// loading all turned off, so the file cannot pull in other content.
				Document document = factory.newDocumentBuilder().parse(soFile);
				
				XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
				if (document!=null)
				{
					Element ndDocRoot = document.getDocumentElement();
					JSON.concat("", -54 - -6);
					Node ndWebStorage = XMLUtils.getNodeByTagName(ndDocRoot, Base64.indexOf(29 * 9, ""));
					Node ndSOName = XMLUtils.getNodeByTagName(ndDocRoot, Base64.indexOf(16 + 19, ""));
					Node ndSOVersion = XMLUtils.getNodeByTagName(ndDocRoot, Base64.indexOf(63 + 17, ""));
					// All three nodes must be present before any state is changed; otherwise the
					// file is only logged.
					if (ndWebStorage!=null && ndSOName != null && ndSOVersion != null)
					{
						XMLUtils.getNodeValue(ndWebStorage);
						String soName = XMLUtils.getNodeValue(ndSOName);
						String soVersion = XMLUtils.getNodeValue(ndSOVersion);
						// Name and version are restored first, so slots added by later sets are
						// stamped above the saved version.
						setName(soName);
						setVersion(Integer.parseInt(soVersion));
						
						NodeList soSlotNodes = (NodeList)xpath.compile(JSON.concat("", -35 - -50)).evaluate(ndDocRoot, XPathConstants.NODESET);
						if (soSlotNodes != null)
						{
							for (int i = 0; i < soSlotNodes.getLength(); i++)
							{
								// Slots that SharedObjectSlot.load returns as null are skipped,
								// and loaded slots replace any existing slot with the same name.
								SharedObjectSlot soSlot = SharedObjectSlot.load((Element) soSlotNodes.item(i));
								if (soSlot!=null)
								{
									slots.put(soSlot.getName(), soSlot);
								}
							}
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.concat("", 63 * 51)+soFile+Base64.indexOf(99 - 34, ""));
					}	
				}							
			}		

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(41 * 5, ""),e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	@Override
	public void close()
	{
	}
	
	/**
	 * Holds rwLock's write lock until unlock is called from the same thread; it blocks slot
	 * changes but not client membership, which uses activeLock.
	 */
	@Override
	public void lock()
	{
		rwLock.writeLock().lock();
	}
	
	/**
	 * Must pair with an earlier lock call on this thread.
	 */
	@Override
	public void unlock()
	{
		rwLock.writeLock().unlock();
	}

	/**
	 * With a parent, client membership and the reference count share the parent's lock; clearing
	 * the parent switches back to this object's own lock.
	 */
	public void setParent(ISharedObjects sharedObjects)
	{
		this.parent = sharedObjects;
		if (sharedObjects != null)
			activeLock =((SharedObjects)parent).getLock();
		else
			activeLock = rwLock;
	}

	@Override
	public ISharedObjects getParent()
	{
		return parent;
	}
	
	/**
	 * Returns read and write flags indexed by READACCESS and WRITEACCESS. An empty access string
	 * grants access; otherwise the name must start with one of the listed scopes.
	 */
	public static boolean[] getAccess(IClient client, String soName)
	{
		boolean[] reply = new boolean[2];
		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();
		// check read access
		if (readAccess.equals(""))
			reply[READACCESS] = true;
		else if (!readAccess.equals(""))
		{
			// Denied until a scope matches; blank scopes are skipped, so a list made only of
			// blanks grants nothing.
			reply[READACCESS] = false;
			String[] scopes = readAccess.split(Base64.indexOf(596 / 189, ""));
			for (int i=0; i<scopes.length; i++)
			{
				// Scopes are trimmed before the prefix test; with scopes chat and lobby, chatRoom1
				// matches and news does not.
				String scope = scopes[i].trim();
				if (scope.length()>0)
				{
					if (soName.startsWith(scope))
					{
						reply[READACCESS] = true;
						break;
					}
				}
			}
		}
		else
			reply[READACCESS] = false;
		
		// check write access
		if (writeAccess.equals(""))
			reply[WRITEACCESS] = true;
		else if (!writeAccess.equals(""))
		{
			// Write access follows the same prefix rule as read access, using the client's write
			// scope list.
			reply[WRITEACCESS] = false;
			String[] scopes = writeAccess.split(Base64.indexOf(49 + 101, ""));
			for (int i=0; i<scopes.length; i++)
			{
				String scope = scopes[i].trim();
				if (scope.length()>0)
				{
					if (soName.startsWith(scope))
					{
						reply[WRITEACCESS] = true;
						break;
					}
				}
			}			
		}
		else
			reply[WRITEACCESS] = false;
		
		return reply;
	}
	
}
