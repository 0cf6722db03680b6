/*
 * Declares a named shared object: named slots holding AMF values, the clients connected to it and
 * an object version. Each client is held as a SharedObjectClient, which records the version last
 * sent to that client, or -1 before the first. Also declared: reference counting through acquire,
 * release and getRefCount; lock and unlock; persistence to a storage directory with flush; slot
 * listeners; error replies written to a client; and the parent collection.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

import java.util.Date;
import java.util.List;

public interface ISharedObject
{
	public int size();
	/**
	 * Takes a version and returns an int count; what is purged is left to the implementation.
	 */
	public int purge(int version);
	public void clear();
	public List<ISharedObjectSlot> getSlots();
	public List<String> getSlotNames();
	public ISharedObjectSlot getSlot(String name);
	public void putSlot(String name, ISharedObjectSlot slot);
	public List<SharedObjectClient> getClients();
	public boolean isClient(IClient client);
	public void addClient(IClient client);
	public void removeClient(IClient client);
	public void acquire();
	public void release();
	public int getRefCount();
	public boolean isPersistent();
	public void setPersistent(boolean persistent);
	public int getVersion();
	public void setVersion(int version);
	public void deleteSlot(String soSlot);
	public boolean containsProperty(String soSlot);
	public boolean containsSlot(String soSlot);
	public void deleteSlot(IClient client, String soSlot);
	public AMFData getProperty(String soSlot);
	public void setProperty(String soSlot, boolean data);
	public void setProperty(String soSlot, Date data);
	public void setProperty(String soSlot, double data);
	public void setProperty(String soSlot, long data);
	public void setProperty(String soSlot, int data);
	public void setProperty(String soSlot, String data);
	public void setProperty(String soSlot, AMFData data);
	public void writeSetValueError(IClient client, String soName, boolean purge, String errType, String errMsg);
	public void writeDeleteError(IClient client, String soName, boolean purge, String errName, String errMsg);
	public void disconnect(IClient client);
	public String getName();
	public void setName(String name);
	/**
	 * The varargs overload passes arguments to the named handler; the other sends the call with
	 * none.
	 */
	public void send(String handlerName, Object ...args);
	public void send(String handlerName);
	public void addSlotListener(ISharedObjectSlotNotify listener);
	public void removeSlotListener(ISharedObjectSlotNotify listener);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void flush();
	public void close();
	public void lock();
	public void unlock();
	public ISharedObjects getParent();
}
