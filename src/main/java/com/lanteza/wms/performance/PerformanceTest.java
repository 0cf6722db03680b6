package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One entry of the performance test configuration: a name, the class that carries the test and
 * the properties configured for it. Running it calls the class's static run(WMSProperties) with
 * those properties, the same static run form Bootstrap runTestCL uses with a List.
 */
public class PerformanceTest
{
	private String name = null;
	private String className = null;
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	/**
	 * The live properties; changes made through this reference are what run() passes to the test.
	 */
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public void run() throws Exception
	{
		// The class needs a public static run(WMSProperties). A missing class or method throws
		// here, before any test code runs.
		Class<?> testClass = Class.forName(this.className);
		Method run = testClass.getMethod("run", new Class[] { WMSProperties.class });
		try
		{
			run.invoke(null, new Object[] { this.properties });
		}
		catch (InvocationTargetException e)
		{
			// hand on what the test itself threw, not the reflection wrapper
			if (e.getCause() instanceof Exception)
				throw (Exception)e.getCause();
			// A cause that is not an Exception, such as an Error, stays wrapped in the
			// InvocationTargetException.
			throw e;
		}
	}

	@Override
	public String toString()
	{
		return this.name + " (" + this.className + ")";
	}
}
