/*
 * Map-like access to named AMFData values, where a plain string can also be put.
 */
package com.lanteza.wms.amf;

public interface IAMFDataObj
{
	public AMFData get(String name);

	public void put(String name, AMFData value);

	public void put(String name, String value);

	public AMFData remove(String name);
}
