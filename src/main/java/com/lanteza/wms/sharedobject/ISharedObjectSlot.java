/*
 * Declares one named slot of a shared object: its AMF value, set directly or from serialized bytes
 * with an optional deserialize context. It also holds the slot's own version, the object's
 * version, the last operation and the last client id.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

public interface ISharedObjectSlot
{
	public void init(String name, AMFData data, int slotVersion);
	public AMFData getData();
	public void setData(byte[] value);
	public void setData(byte[] value, AMFDataContextDeserialize ctx);
	public void setData(AMFData data);
	public String getName();
	public void setName(String name);
	public int getSlotVersion();
	public void setSlotVersion(int slotVersion);
	public void incSlotVersion();
	public int getSoVersion();
	public void setSoVersion(int soVersion);
	public int getLastOperation();
	public void setLastOperation(int lastOperation);
	public int getLastClientId();
	public void setLastClientId(int lastClientId);
}
