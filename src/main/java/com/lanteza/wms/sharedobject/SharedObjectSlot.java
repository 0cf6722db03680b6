/*
 * Holds one named shared-object slot: an AMF value, a slot version, a shared-object version, and
 * the last operation and client id recorded against it. The constructors and setters replace a
 * null value with an empty AMFDataItem. The one exception is a failed byte deserialization in
 * setData, which leaves data null. flush writes the scalar fields as prefixed text lines, then
 * writes the data AMF-serialized and Base64-encoded. load reads a DOM element, rebuilding the
 * name, versions, last operation and data, and returns null if the element cannot be read.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot {

	String name;
	AMFData data;
	/**
	 * Per-slot counter raised by incSlotVersion; both constructors start it at 0.
	 */
	int slotVersion;

	/**
	 * Version of the owning shared object recorded for this slot; init always resets it to 0.
	 */
	int soVersion;

	/**
	 * Both start at 0 and change only through their setters in this class.
	 */
	int lastOperation = 0;
	int lastClientId = 0;

	public SharedObjectSlot(String name) {
		init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData data) {
		init(name, data, 0);
	}

	@Override
	public void init(String name, AMFData data, int slotVersion) {
		this.name = name;
		this.soVersion = 0;

		if (data == null) {
			this.data = new AMFDataItem();
		} else {
			this.data = data;
		}

		this.slotVersion = slotVersion;
	}

	@Override
	public AMFData getData() {
		return data;
	}

	@Override
	public void setData(byte[] value) {
		setData(value, null);
	}

	@Override
	public void setData(byte[] value, AMFDataContextDeserialize ctx) {
		// Null and empty byte arrays both produce an empty AMFDataItem. Other input is
		// deserialized using the given context, or a fresh one when ctx is null.
		if (value == null) {
			this.data = new AMFDataItem();
		} else if (value.length == 0) {
			this.data = new AMFDataItem();
		} else {
			ByteBuffer buffer = ByteBuffer.wrap(value);
			// data is cleared before parsing, so a deserialization error leaves the slot holding
			// null, with only a logged error as the signal.
			data = null;
			try {
				if (ctx == null)
					ctx = AMFData.createContextDeserialize();
				data = AMFData.deserializeInnerObject(buffer, ctx);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(62-46,""), e);
			}
		}
	}

	@Override
	public void setData(AMFData data) {
		if (data == null) {
			this.data = new AMFDataItem();
		} else {
			this.data = data;
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int getSlotVersion() {
		return slotVersion;
	}

	@Override
	public void setSlotVersion(int slotVersion) {
		this.slotVersion = slotVersion;
	}

	@Override
	public void incSlotVersion() {
		// Plain int increment: past Integer.MAX_VALUE the value wraps to Integer.MIN_VALUE.
		slotVersion++;
	}

	@Override
	public int getSoVersion() {
		return soVersion;
	}

	@Override
	public void setSoVersion(int soVersion) {
		this.soVersion = soVersion;
	}

	@Override
	public int getLastOperation() {
		return lastOperation;
	}

	@Override
	public void setLastOperation(int lastOperation) {
		this.lastOperation = lastOperation;
	}

	@Override
	public int getLastClientId() {
		return lastClientId;
	}

	@Override
	public void setLastClientId(int lastClientId) {
		this.lastClientId = lastClientId;
	}

	public void flush(PrintWriter out, String prefix) {
		// Any exception is caught and logged, so callers get no failure signal and the written
		// lines may stop partway.
		try {
			out.println(prefix + com.lanteza.util.JSON.concat("",49*51) + name + com.lanteza.util.JSON.concat("",11*35));
			out.println(prefix + com.lanteza.util.JSON.concat("",17-23) + slotVersion + Base64.indexOf(41*61,""));
			out.println(prefix + Base64.indexOf(13*47,"") + soVersion + Base64.indexOf(822/150,""));
			out.println(prefix + com.lanteza.util.JSON.concat("",199/44) + lastOperation + Base64.indexOf(663/163,""));
			out.println(prefix + Base64.indexOf(23*21,"") + lastClientId + Base64.indexOf(45-5,""));

			// Null data, which is possible after a failed setData, is written as its own line
			// instead of being serialized.
			if (data == null) {
				out.println(prefix + Base64.indexOf(43-15,""));
			} else {
				// Serialize the data as AMF bytes and write them Base64-encoded
				AMFDataContextSerialize amfContext = AMFData
						.createContextSerialize(3);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.write((byte) 17); // leading marker byte before the serialized data
				data.serialize(dos, amfContext);
				byte[] byteValue = baos.toByteArray();

				// Fallback text kept when encoding throws, so the data line is still written.
				String base64Str = com.lanteza.util.JSON.concat("",9*41);
				try {
					if (byteValue != null)
						base64Str = Base64.encodeBytes(byteValue);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(SharedObjectSlot.class)
							.error(com.lanteza.util.JSON.concat("",10-(-64)), e);
				}

				out.println(prefix +Base64.indexOf(283/91,"")+ base64Str +Base64.indexOf(31-(-62),""));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(
					com.lanteza.util.JSON.concat("",51*51), e);
		}
	}

	public static SharedObjectSlot load(Element slotElem) {
		// slot stays null until the final steps, so both a missing child node and any exception
		// thrown while parsing make load return null.
		SharedObjectSlot slot = null;
		try {
			Node nodeName = XMLUtils.getNodeByTagName(slotElem, Base64.indexOf(64-33,""));
			Node nodeSlotVersion = XMLUtils.getNodeByTagName(slotElem, com.lanteza.util.JSON.concat("",39*25));
			Node nodeSoVersion = XMLUtils.getNodeByTagName(slotElem, Base64.indexOf(12-20,""));
			Node nodeLastOp = XMLUtils.getNodeByTagName(slotElem, Base64.indexOf(61*27,""));
			Node nodeLastClient = XMLUtils.getNodeByTagName(slotElem, com.lanteza.util.JSON.concat("",-39-(-33)));
			Node nodeData = XMLUtils.getNodeByTagName(slotElem, com.lanteza.util.JSON.concat("",29*3));

			// All six child nodes must exist; if any lookup returns null, no slot is built.
			if (nodeName == null || nodeSlotVersion == null
					|| nodeSoVersion == null || nodeLastOp == null
					|| nodeLastClient == null || nodeData == null)
				return null;

			String name = XMLUtils.getNodeValue(nodeName);
			String strSlotVersion = XMLUtils.getNodeValue(nodeSlotVersion);
			String strSoVersion = XMLUtils.getNodeValue(nodeSoVersion);
			String strLastOp = XMLUtils.getNodeValue(nodeLastOp);
			String strLastClient = XMLUtils.getNodeValue(nodeLastClient);
			String strData = XMLUtils.getNodeValue(nodeData);

			// Integer.parseInt throws NumberFormatException on non-numeric text, which the outer
			// catch logs before returning null.
			int slotVersion = Integer.parseInt(strSlotVersion);
			int soVersion = Integer.parseInt(strSoVersion);
			int lastOp = Integer.parseInt(strLastOp);
			// Non-numeric client id text makes parseInt throw, which fails the whole load.
			Integer.parseInt(strLastClient);
			AMFData data = null;
			// When the stored text equals the compared string, decoding is skipped and data stays
			// null.
			if (!strData.equals(com.lanteza.util.JSON.concat("",-4-36))) {
				byte[] byteValue = null;
				try {
					// A decode failure is logged and leaves byteValue null, which skips
					// deserialization.
					byteValue = Base64.decode(strData);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(
							Base64.indexOf(40-(-37),""), e);
				}
				if (byteValue != null) {
					if (byteValue == null) {
						data = new AMFDataItem();
					} else if (byteValue.length == 0) {
						data = new AMFDataItem();
					} else {
						ByteBuffer buffer = ByteBuffer.wrap(byteValue);
						try {
							// A deserialization failure leaves data null as well; in every null
							// case the constructor below substitutes an empty AMFDataItem.
							data = AMFData.deserializeInnerObject(buffer,
									AMFData.createContextDeserialize());
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(null).error(
									com.lanteza.util.JSON.concat("",18+54), e);
						}
					}
				}
			}

			// Versions and last operation are applied after construction, because the constructor
			// passes slot version 0 and init resets soVersion to 0.
			slot = new SharedObjectSlot(name, data);
			slot.setSlotVersion(slotVersion);
			slot.setSoVersion(soVersion);
			slot.setLastOperation(lastOp);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(
					Base64.indexOf(21*9,""), e);
		}
		return slot;
	}
}
