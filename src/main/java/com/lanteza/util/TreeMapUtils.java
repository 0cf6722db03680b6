package com.lanteza.util;

import java.util.TreeMap;

public class TreeMapUtils
{
	/**
	 * A new TreeMap holding the entries from fromKey to toKey (the source map stays as it is and
	 * can be changed while the copy is used).
	 */
	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		// subMap is a view, so copying it keeps later changes to map out of the result. A fromKey
		// above toKey throws IllegalArgumentException.
		return new TreeMap<K, V>(map.subMap(fromKey, fromInclusive, toKey, toInclusive));
	}

	/**
	 * The least key greater than or equal to key, or null.
	 */
	public static <K, V> K ceilingKey(TreeMap<K, V> map, K key)
	{
		// A null map gives null instead of throwing.
		return map == null ? null : map.ceilingKey(key);
	}
}
