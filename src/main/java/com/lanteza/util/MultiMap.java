/*
 * Maps each key to a list of values, keeping insertion order and duplicates. A key's list is
 * created on its first put, and get returns that same list, so changes a caller makes to it change
 * the map.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MultiMap<K,V>
{
	HashMap<K,ArrayList<V>> map = new HashMap<K, ArrayList<V>>();

	public ArrayList<V> get(K key)
	{
		return map.get(key);
	}

	public boolean isEmpty()
	{
		return (map.isEmpty());
	}

	/**
	 * Returns the key's value count after adding, so the first put for a key returns 1.
	 */
	public int put(K key,V value)
	{
		if (map.containsKey(key))
		{
			ArrayList<V> valueSet = map.get(key);
			valueSet.add(value);
			return valueSet.size();
		}
		else
		{
			ArrayList<V> valueSet = new ArrayList<V>();
			valueSet.add(value);
			map.put(key, valueSet);
			return valueSet.size();
		}
	}

	/**
	 * Appends through put, so values already held for a key are kept, not replaced.
	 */
	public void putAll(Map<K, ArrayList<V>> m)
	{
		for(K key : m.keySet())
		{
			for(V value : m.get(key))
			{
				put(key,value);
			}
		}
	}

	public ArrayList<V> remove(K key)
	{
		return map.remove(key);
	}

	/**
	 * Counts keys, not values; keySize gives one key's value count.
	 */
	public int size()
	{
		return map.size();
	}

	public int keySize(K key)
	{
		if (map.containsKey(key))
		{
			ArrayList<V> valueSet = map.get(key);
			if (valueSet != null)
				return valueSet.size();
		}

		return 0;
	}

	public boolean containsKey(K key)
	{
		return (map.containsKey(key));
	}

	public void clear()
	{
		map.clear();
	}

	public Set<K> keySet()
	{
		return map.keySet();
	}

	public Collection<ArrayList<V>> valueSet()
	{
		return map.values();
	}

	/**
	 * Removes only the first equal value, and the key stays mapped even when its list becomes
	 * empty.
	 */
	public boolean remove(K key,V value)
	{
		ArrayList<V> valueSet = map.get(key);
		if (valueSet != null)
			return valueSet.remove(value);

		return false;
	}

}
