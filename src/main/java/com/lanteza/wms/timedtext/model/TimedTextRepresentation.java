/*
 * Groups one set of captions: language renditions keyed by language code, styles keyed by style
 * id, regions keyed by region id, plus properties, a type fixed at construction and data track
 * indices keyed by data format. Access to the maps goes through lock, which callers can also hold
 * via getLock, while the data track methods synchronize on the object itself. Adding under an
 * existing key replaces the earlier entry, and an empty key or a null value is ignored.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TimedTextRepresentation
{
	private static final Class<TimedTextRepresentation> logClass = TimedTextRepresentation.class;

	protected String name = null;

	protected String sourceType = null;

	protected String timedTextType = null;

	protected Map<String, TimedTextStyle> styles = new HashMap<String, TimedTextStyle>();

	protected Map<String, TimedTextRegion> regions = new HashMap<String, TimedTextRegion>();

	/**
	 * Insertion-ordered, so getLanguageKeys lists languages in the order they were first added;
	 * styles and regions use HashMap and have no fixed order.
	 */
	protected Map<String, TimedTextLanguageRendition> renditions = new LinkedHashMap<String, TimedTextLanguageRendition>();

	protected WMSProperties properties = new WMSProperties();

	/**
	 * Guarded by this object's monitor through synchronized methods, not by lock.
	 */
	private HashMap<String, Integer> dataTrackIndices = new HashMap<String, Integer>();

	protected Object lock = new Object();

	public TimedTextRepresentation(String timedTextType)
	{
		this.timedTextType = timedTextType;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return properties;
		}
	}

	// the name of the caption representation (optional)
	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	// getter and setter to access the caption rendition objects
	public TimedTextLanguageRendition getLanguageRendition(String langCode)
	{
		synchronized (lock)
		{
			// An unknown code yields null, as does an empty map.
			if (renditions == null || renditions.isEmpty())
				return null;

			return renditions.get(langCode);
		}
	}

	// there can be only one caption element per language code

	public void addLanguageRendition(String langCode, TimedTextLanguageRendition rendition)
	{
		synchronized (lock)
		{
			if (org.apache.commons.lang.StringUtils.isEmpty(langCode))
				return;
			if (rendition == null)
				return;

			renditions.put(langCode, rendition);
		}
	}

	public void removeLanguageRendition(String langCode)
	{
		synchronized (lock)
		{
			if (org.apache.commons.lang.StringUtils.isEmpty(langCode))
				return;

			renditions.remove(langCode);
		}
	}

	/**
	 * Copies the keys while holding lock and returns the copy, so the caller can iterate it
	 * without the lock and later map changes do not show in it.
	 */
	public List<String> getLanguageKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized (lock)
		{
			keys.addAll(renditions.keySet());
		}
		return keys;
	}

	public void clearLanguageRenditions()
	{
		synchronized (lock)
		{
			renditions.clear();
		}
	}

	// getter and setter to access the caption formatting style objects
	public TimedTextStyle getStyle(String styleId)
	{
		synchronized (lock)
		{
			if (styles == null || styles.isEmpty())
				return null;

			return styles.get(styleId);
		}
	}

	// there can be only one formatting style per ID

	public void addStyle(String styleId, TimedTextStyle style)
	{
		synchronized (lock)
		{
			if (org.apache.commons.lang.StringUtils.isEmpty(styleId))
				return;
			if (style == null)
				return;

			styles.put(styleId, style);
		}
	}

	public void removeStyle(String styleId)
	{
		synchronized (lock)
		{
			if (org.apache.commons.lang.StringUtils.isEmpty(styleId))
				return;

			styles.remove(styleId);
		}
	}

	public List<String> getStyleKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized (lock)
		{
			keys.addAll(styles.keySet());
		}
		return keys;
	}

	public void clearStyles()
	{
		synchronized (lock)
		{
			styles.clear();
		}
	}

	// getter and setter to access the caption positioning regions objects
	public TimedTextRegion getRegion(String regionId)
	{
		synchronized (lock)
		{
			if (regions == null || regions.isEmpty())
				return null;

			return regions.get(regionId);
		}
	}

	// there can be only one caption positioning region per ID

	public void addRegion(String regionId, TimedTextRegion region)
	{
		synchronized (lock)
		{
			if (org.apache.commons.lang.StringUtils.isEmpty(regionId))
				return;
			if (region == null)
				return;

			regions.put(regionId, region);
		}
	}

	public void removeRegion(String regionId)
	{
		synchronized (lock)
		{
			if (org.apache.commons.lang.StringUtils.isEmpty(regionId))
				return;
			regions.remove(regionId);
		}
	}

	public List<String> getRegionKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized (lock)
		{
			keys.addAll(regions.keySet());
		}
		return keys;
	}

	public void clearRegions()
	{
		synchronized (lock)
		{
			regions.clear();
		}
	}

	public String getTimedTextType()
	{
		return timedTextType;
	}

	public void setSourceType(String sourceType)
	{
		this.sourceType = sourceType;
	}

	public String getSourceType()
	{
		return sourceType;
	}

	/**
	 * Returns the live map, so later calls to addDataTrackIndex show up in it.
	 */
	public synchronized Map<String, Integer> getSourceDataTracksInfo()
	{
		return dataTrackIndices;
	}

	/**
	 * A repeated format replaces its earlier index.
	 */
	public synchronized void addDataTrackIndex(String dataformat, int dataTrackIndex)
	{
		dataTrackIndices.put(dataformat, dataTrackIndex);
	}

	/**
	 * The format must have been added first: for an unknown format get returns null and intValue
	 * throws NullPointerException.
	 */
	public synchronized int getDataTrackIndex(String dataformat)
	{

		return dataTrackIndices.get(dataformat).intValue();

	}

	@Override
	public String toString()
	{
		return String.format(Base64.indexOf(5 - -58, ""), Base64.indexOf(4 - -21, ""), name, com.lanteza.util.StringUtils.toStringList(properties));
	}

}
