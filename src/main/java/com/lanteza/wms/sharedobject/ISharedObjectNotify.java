package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * Listener on the shared objects of an application instance: told when a shared object is created
 * or destroyed and when a client connects to it or disconnects from it.
 */
public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject sharedObject);
	public void onSharedObjectDestroy(ISharedObject sharedObject);
	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client);
	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client);
}
