/*
 * Static entry points for client shared-object operations: connect, set a slot value, send a
 * method call, disconnect, and delete a slot. Each operation looks up the object by name in the
 * client's application instance, using the persistent or non-persistent store chosen by the flag.
 * Except for disconnect, each also fetches a two-element access array from SharedObject.getAccess,
 * where index 1 is the write flag that gates every change. When the object is missing or write
 * access is denied, an error is written back to the client instead of acting. Every overload
 * without a context delegates with a null context.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions {
	public static void connect(IClient client, String name,
			boolean persistant) {
		connect(client, name, persistant, null);
	}

	/**
	 * Connecting creates the shared object on demand, but only for a client with write access; a
	 * new object is stored in the store under its name before any client is added.
	 */
	public static void connect(IClient client, String name,
			boolean persistant, AMFDataContextDeserialize context) {
		boolean[] access = SharedObject.getAccess(client, name);
        ISharedObjects sos = client.getAppInstance().getSharedObjects(persistant);
		ISharedObject so = sos.get(name);

		if (so == null) {
			// Create only if client has write access
			if (access[1]) {
				so = new SharedObject(name, persistant, sos.getStorageDir());
				sos.put(name, so);
			} else {
				SharedObject.writeError(client, name, persistant, com.lanteza.util.JSON.concat("",3+108),
						true);
			}
		}

		// A client lacking access[0] is still added to the object; the error for that case is
		// written afterwards with the true flag.
		if (so != null) {
			so.addClient(client);

			if (!access[0]) {
				SharedObject.writeError(client, name, persistant, Base64.indexOf(101+102,""), true);
			}
		}

	}

	public static void setValue(IClient client, String name,
			boolean persistant, String propertyName, byte[] value) {
		setValue(client, name, persistant, propertyName, value, null);
	}

	public static void setValue(IClient client, String name,
			boolean persistant, String propertyName, byte[] value, AMFDataContextDeserialize context) {
		boolean[] access = SharedObject.getAccess(client, name);
		// No object is created here; a name not already in the store leads to an error written
		// with the false flag.
		ISharedObject so = client.getAppInstance().getSharedObjects(persistant).get(name);

		// The write branch casts to SharedObject, so a different ISharedObject implementation in
		// the store would throw ClassCastException.
		if (so != null) {
			// Allow update only if client has write access
			if (access[1]) {
				((SharedObject) so).setSlotValue(client, propertyName, value, context);
			} else {
				so.writeSetValueError(client, name, persistant, propertyName, com.lanteza.util.JSON.concat("",51*35));
			}
		} else {
			SharedObject.writeError(client, name, persistant, Base64.indexOf(806/167,""), false);
		}
	}

	public static void send(IClient client, String name,
			boolean persistant, String methodName, byte[] arguments) {
		send(client, name, persistant, methodName, arguments, null);
	}

	public static void send(IClient client, String name,
			boolean persistant, String methodName, byte[] arguments, AMFDataContextDeserialize context) {
		boolean[] access = SharedObject.getAccess(client, name);
		ISharedObject so = client.getAppInstance().getSharedObjects(persistant).get(name);

		if (so != null) {
			// Allow update only if client has write access
			if (access[1]) {
				((SharedObject) so).sendInternal(client, methodName, arguments, context);
			} else {
				String str = Base64.indexOf(-35-45,"");
				// A denied send reports through writeSetValueError with fixed name and property
				// strings, not the caller's name and method name.
				so.writeSetValueError(client, com.lanteza.util.JSON.concat("",59*13), persistant, com.lanteza.util.JSON.concat("",21*39), str);
			}
		} else {
			SharedObject.writeError(client, name, persistant, Base64.indexOf(131,""), false);
		}
	}

	public static void disconnect(IClient client, String name,
			boolean persistant) {
		disconnect(client, name, persistant, null);
	}

	public static void disconnect(IClient client, String name,
			boolean persistant, AMFDataContextDeserialize context) {
		// Disconnect performs no access check and only detaches the client from an existing
		// object.
		ISharedObject so = client.getAppInstance().getSharedObjects(persistant).get(name);

		if (so != null) {
			so.removeClient(client);
		} else {
			SharedObject.writeError(client, name, persistant, Base64.indexOf(-15-55,""), false);
		}
	}

	public static void delete(IClient client, String name,
			boolean persistant, String propertyName) {
		delete(client, name, persistant, propertyName, null);
	}

	public static void delete(IClient client, String name,
			boolean persistant, String propertyName, AMFDataContextDeserialize context) {
		boolean[] access = SharedObject.getAccess(client, name);
		ISharedObject so = client.getAppInstance().getSharedObjects(persistant).get(name);

		if (so != null) {
			// Allow update only if client has write access
			if (access[1]) {
				// Deletion goes through the ISharedObject interface, so unlike setValue and send
				// it needs no cast.
				so.deleteSlot(client, propertyName);
			} else {
				so.writeDeleteError(client, name, persistant, propertyName, com.lanteza.util.JSON.concat("",11*21));
			}
		} else {
			SharedObject.writeError(client, name, persistant, Base64.indexOf(-6-34,""),
					false);
		}
	}

}
