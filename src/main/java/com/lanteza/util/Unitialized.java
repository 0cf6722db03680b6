package com.lanteza.util;

/**
 * A setting that may not have been given: get(defaultValue) returns the set value, or the
 * default while none was set.
 */
public class Unitialized<T>
{
	private T value = null;
	private boolean valueSet = false;

	/**
	 * Setting null still counts as set: get then returns null, not the default.
	 */
	public void set(T value)
	{
		this.value = value;
		this.valueSet = true;
	}

	public T get(T defaultValue)
	{
		return valueSet ? value : defaultValue;
	}

	public boolean isSet()
	{
		return valueSet;
	}
}
