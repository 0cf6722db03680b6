/*
 * Interface for converting an application instance's archived DVR stores to files, either one
 * store at a time or as a group. A store can be named or passed as an IDvrConverterStore, and a
 * run's settings come either from explicit start and end times or from a DvrConverterControlBase.
 * Single-store calls return the IDvrConverter involved; group starts return a
 * DvrConverterGroupStatus. The listing methods return conversions keyed by string and groups keyed
 * by integer.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.converter.DvrConverterControlBase;
import com.lanteza.wms.dvr.converter.DvrConverterGroupStatus;
import com.lanteza.wms.dvr.converter.DvrConverterStatus;
import com.lanteza.wms.dvr.converter.IDvrConverter;
import com.lanteza.wms.dvr.converter.IDvrConverterGroup;
import com.lanteza.wms.dvr.converter.IDvrConverterStore;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * Converts the DVR stores of an application instance to files.
 */
public interface IDvrApplicationConverterContext
{
	public SortedMap<String, SortedSet<Integer>> getDvrStoresAvailable();

	public IDvrConverterStore getDvrConverterStore(String storeName);

	public Map<String, IDvrConverter> getDvrConversions(boolean includeExpired);

	public Map<Integer, IDvrConverterGroup> getDvrGroups(boolean includeExpired);

	public IDvrConverter startConversion(String storeName, long startTime, long endTime);

	public IDvrConverter startConversion(IDvrConverterStore store, DvrConverterControlBase converterControl);

	public DvrConverterGroupStatus startGroupConversion(List<String> storeList, long startTime, long endTime);

	public DvrConverterGroupStatus startGroupConversion(DvrConverterControlBase converterControl);

	/**
	 * This stop overload takes a conversion group ID string, while the one below takes the store
	 * object itself.
	 */
	public IDvrConverter stopConversion(String conversionGroupID);

	public IDvrConverter stopConversion(IDvrConverterStore store);

	public List<DvrConverterStatus> stopGroupConversion(List<String> storeList);

	public DvrConverterGroupStatus stopGroupConversion(DvrConverterControlBase converterControl);

	public void shutDownAllConverstions();
}
