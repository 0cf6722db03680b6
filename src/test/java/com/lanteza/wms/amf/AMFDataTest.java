/*
 * Round-trips AMF data through serialize and the AMFDataList byte constructor, in AMF0 and with
 * AMF3 as the target encoding. It also checks the byte layout of numbers and integers, and that an
 * unknown type marker is rejected. nestedObject builds the shared fixture, and assertNested checks
 * it after it is read back.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;

public class AMFDataTest
{
	/**
	 * Fixture with a string, a double, a boolean, an array of a string and an int, and a nested
	 * object.
	 */
	private static AMFDataObj nestedObject()
	{
		AMFDataArray list = new AMFDataArray();
		list.add(new AMFDataItem("a"));
		list.add(new AMFDataItem(2));

		AMFDataObj sub = new AMFDataObj();
		sub.put("name", "sub");

		AMFDataObj obj = new AMFDataObj();
		obj.put("code", "NetConnection.Connect.Success");
		obj.put("level", new AMFDataItem(3.5));
		obj.put("flag", true);
		obj.put("list", list);
		obj.put("sub", sub);
		return obj;
	}

	private static void assertNested(AMFDataObj obj)
	{
		assertEquals("NetConnection.Connect.Success", obj.getString("code"));
		assertEquals(3.5, ((AMFDataItem)obj.get("level")).doubleValue(), 0);
		assertTrue(((AMFDataItem)obj.get("flag")).booleanValue());
		AMFDataArray list = (AMFDataArray)obj.get("list");
		assertEquals(2, list.size());
		assertEquals("a", list.get(0).getValue());
		// The int 2 comes back as the double 2.0, since it was written as an AMF0 number.
		assertEquals(2.0, list.get(1).getValue());
		assertEquals("sub", obj.getObject("sub").getString("name"));
	}

	@Test
	public void amf0RoundTripOfNestedObject()
	{
		AMFDataList params = new AMFDataList();
		params.add("_result");
		params.add(nestedObject());

		AMFDataList read = new AMFDataList(params.serialize());

		assertEquals(2, read.size());
		assertEquals("_result", read.getString(0));
		assertNested(read.getObject(1));
		// The keys come back in the order they were put.
		assertEquals("[code, level, flag, list, sub]", read.getObject(1).getKeys().toString());
	}

	@Test
	public void amf3RoundTripSwitchesForObjectsAndUsesReferences()
	{
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		// Numeric-looking keys and a named key in one mixed array; "second" appears twice, and
		// "again" below repeats the code string.
		mixed.put("0", "first");
		mixed.put("1", "second");
		mixed.put("name", "second");

		AMFDataObj obj = nestedObject();
		obj.put("mixed", mixed);
		obj.put("again", "NetConnection.Connect.Success");

		AMFDataList params = new AMFDataList();
		params.add("onStatus");
		params.add(obj);
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		byte[] bytes = params.serialize(context);

		// the string stays AMF0, the object follows an avmplus marker as an AMF3 object
		int objectStart = 3 + "onStatus".length();
		// An AMF0 string has a marker byte and a two-byte length before its text, so the object
		// starts at 3 + 8 = 11. There 17 (0x11) is the avmplus marker and 10 (0x0A) the AMF3
		// object marker.
		assertEquals(17, bytes[objectStart]);
		assertEquals(10, bytes[objectStart + 1]);

		AMFDataList read = new AMFDataList(bytes);
		assertEquals("onStatus", read.getString(0));
		AMFDataObj readObj = read.getObject(1);
		assertNested(readObj);
		assertEquals("NetConnection.Connect.Success", readObj.getString("again"));
		AMFDataMixedArray readMixed = (AMFDataMixedArray)readObj.get("mixed");
		assertEquals("first", readMixed.getString("0"));
		assertEquals("second", readMixed.getString("1"));
		assertEquals("second", readMixed.getString("name"));
	}

	@Test
	public void amf0NumberByteLayout()
	{
		// Marker 0x00 for a number, then 1.0 as a big-endian IEEE 754 double, 0x3FF0000000000000.
		byte[] expected = { 0x00, 0x3F, (byte)0xF0, 0, 0, 0, 0, 0, 0 };
		assertArrayEquals(expected, new AMFDataItem(1.0).serialize());
	}

	@Test
	public void amf3IntegersUseVariableLengthFormInTheir29BitRange() throws IOException
	{
		// After marker 4, bytes carry 7 bits each with the high bit meaning "more": 128 is 0x81
		// 0x00. In the four-byte form the last byte carries 8 bits, so 2^21 is 0x80 0xC0 0x80
		// 0x00. -1 as a 29-bit two's complement is all ones.
		assertArrayEquals(new byte[] { 4, (byte)0x81, 0x00 }, new AMFDataItem(128).serialize(3));
		assertArrayEquals(new byte[] { 4, (byte)0x80, (byte)0xC0, (byte)0x80, 0x00 }, new AMFDataItem(0x200000).serialize(3));
		assertArrayEquals(new byte[] { 4, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF }, new AMFDataItem(-1).serialize(3));
		// beyond 29 bits a number goes out as a double
		assertEquals(5, new AMFDataItem(0x10000000).serialize(3)[0]);

		AMFDataContextDeserialize context = AMFData.createContextDeserialize();
		context.setObjectEncoding(3);
		// Reading the AMF3 integer -1 back yields the double -1.0 as its value.
		AMFData read = AMFData.deserializeInnerObject(ByteBuffer.wrap(new AMFDataItem(-1).serialize(3)), context);
		assertEquals(-1.0, read.getValue());
	}

	@Test(expected = IOException.class)
	public void unknownTypeMarkerIsRejected() throws IOException
	{
		// A lone 0x0D byte read with a default deserialize context must throw IOException.
		AMFData.deserializeInnerObject(ByteBuffer.wrap(new byte[] { 0x0D }), AMFData.createContextDeserialize());
	}
}
