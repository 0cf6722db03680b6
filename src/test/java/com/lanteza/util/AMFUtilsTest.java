/*
 * Checks that AMFUtils.convertParams turns an int array parameter into an AMFDataArray of the same
 * length whose items keep their values, e.g. element 1 reads back as 5.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;

import org.junit.Test;

public class AMFUtilsTest
{
	@Test
	public void primitiveArrayBecomesAMFArray()
	{
		AMFData[] converted = AMFUtils.convertParams(new Object[] {new int[] {4, 5}});
		assertTrue(converted[0] instanceof AMFDataArray);
		AMFDataArray array = (AMFDataArray)converted[0];
		assertEquals(2, array.size());
		assertEquals(5, ((AMFDataItem)array.get(1)).intValue());
	}
}
