/*
 * Describes one application of a virtual host: it holds named application instances that can be
 * looked up, checked for being loaded, removed or shut down by name. It tells listeners registered
 * on it when an instance is created or destroyed. It reports connection counts, I/O counters and
 * running time, either overall or for a single connection type.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public interface IApplication
{
	public void shutdown(boolean waitForHandlers);
	public void shutdownAppInstance(String name);
	public List<String> getAppInstanceNames();
	public void removeAppInstance(IApplicationInstance appInstance);
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String name);
	public IApplicationInstance getAppInstance(String name);
	public String getName();
	public void setName(String appName);
	public IVHost getVHost();
	public WMSProperties getProperties();
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int connectionType);
	public String getDateStarted();
	public String getTimeRunning();
	public double getTimeRunningSeconds();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType);
	public String readAppConfig(String appName);
	public boolean writeAppConfig(String appName, String configStr);
	/**
	 * The caller passes in the array and the implementation fills it.
	 */
	public void getProtocolUsage(boolean[] inUseProtocols);
	public boolean isRunning();
}
