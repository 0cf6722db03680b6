package com.lanteza.util;

/**
 * Reads the current value of the process a PIDController regulates.
 */
public interface IProcessValueFetcher
{
	/**
	 * Called on the controller's own thread, outside its lock, once per sample window.
	 */
	public float fetch();
}
