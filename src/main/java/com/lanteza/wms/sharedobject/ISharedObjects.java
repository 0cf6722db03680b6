/*
 * Declares a name-keyed collection of ISharedObject, with lookup by get or getOrCreate. It also
 * declares persistence, a storage directory with load and flush, per-client removal and
 * disconnect, and ISharedObjectNotify listeners.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

import java.util.List;

public interface ISharedObjects
{
	public int size();
	public ISharedObject get(String str);
	public ISharedObject getOrCreate(String name);
	public List<String> getObjectNames();
	public void put(String key, ISharedObject value);
	public void remove(String name);
	public boolean exists(String key);
	public boolean exists(ISharedObject value);
	public boolean isPersistent();
	public void setPersistent(boolean flag);
	public void removeClient(IClient client);
	public void flush();
	public void disconnect(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void load();
}
