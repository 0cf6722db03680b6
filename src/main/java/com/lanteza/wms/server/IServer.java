/*
 * Declares the control surface of a server: starting and stopping the command interface and
 * virtual hosts, suspension and unbinding, counters, thread pools, properties, configuration reads
 * and writes, listener registration, REST API registration, feature availability checks and
 * transcoder access. Every member is abstract, so behaviour, threading and call order belong to
 * implementations. Several getters are marked @NoMBean.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transcoder.capture.TranscoderCaptureManager;
import com.lanteza.wms.transcoder.model.TranscoderContextServer;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostList;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	/**
	 * Name constant for the default server.
	 */
	public static final String SERVER_DEFAULT = "_defaultServer_";

	/**
	 * The command interface is started and stopped as a pair; its address is set through
	 * setCommandInterfaceHostPort.
	 */
	public void startCommandInterface();
	public void stopCommandInterface();	
	
	public String getVersion();
	
	public void reloadVHostConfig();
	
	/**
	 * Stopping and starting are offered both for one virtual host by name and for all of them.
	 */
	public void stopVHost(String name);
	public void stopVHosts();

	public void startVHost(String name);
	public void startVHosts();
	
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter();
	/**
	 * The overload taking a protocol type ID returns the counter for that ID rather than the one
	 * from the no-argument form.
	 */
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int protocolTypeID);
	@NoMBean
	public ConnectionCounter getConnectionCounter();
	
	@NoMBean
	public long getPublishersMaximum();
	
	/**
	 * Keyed by protocol type ID, this overload returns a ConnectionCounterSimple, not the
	 * ConnectionCounter of the no-argument form.
	 */
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int protocolTypeID);
	
	/**
	 * Run time is offered both as a string and as a double count of seconds.
	 */
	public String getDateStarted();
	public String getTimeRunning();
	public double getTimeRunningSeconds();
	
	@NoMBean
	public HostPort getCommandInterfaceHostPort();
	@NoMBean
	public void setCommandInterfaceHostPort(HostPort hostPort);
	
	public String[] getUserAgents();
	public void setUserAgents(String userAgents[]);
	
	public void addServerListener(IServerNotify serverNotify);
	public void removeServerListener(IServerNotify serverNotify);
	
	public List getAdminInterfaceObjectList();

	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int poolSize);

	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int poolSize);
	
	@NoMBean
	public ThreadPool getThreadPool();
	@NoMBean
	public ThreadPool getTransportThreadPool();
	@NoMBean
	public ThreadPool getHandlerThreadPool();
	
	public WMSProperties getProperties();
	public WMSProperties getManagerProperties();

	public RandomIdGenerator getClientIdGenerator();

	/**
	 * Log properties can be replaced at run time; isDynamicLogContextLoaded takes a context name.
	 */
	public Properties getDynamicLogProperties();
	public void setDynamicLogProperties(Properties dynamicLogProperties);

	public boolean isDynamicLogContextLoaded(String context);


	public VHostList getVHostList();

	public void suspendAllVHosts();
	public void unbindAllVHosts();
	
	public void suspendServer();
	public boolean isSuspended();
	
	public void stopAdminAgent();
	
	public UDPPortManager getUDPPortManager();	
	public UDPPortSharingManager getUDPPortSharingManager();	
	public String readConfig(String configName);
	/**
	 * writeConfig takes a configuration name and a string and returns a boolean, while readConfig
	 * returns a string for a name.
	 */
	public boolean writeConfig(String configName, String configFile);
	
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

	/**
	 * Accepting and initiating these connections are separate flags, each with its own getter and
	 * setter.
	 */
	public boolean isAcceptWOWZConnections();
	public void setAcceptWOWZConnections(boolean acceptWOWZConnections);
	public boolean isInitiateWOWZConnections();
	public void setInitiateWOWZConnections(boolean initiateWOWZConnections);
	
	public long getLiveStreamTranscoderSessionCount();
	
	public ServerTuningHandler getTuningHandler();
	
	public long getTranscoderLicenseInUse();
	public long getTranscoderLicenseTotal();
	public boolean isTranscoderWatermark();
	/**
	 * These feature checks lack the public modifier but are still public, as are all interface
	 * methods.
	 */
	boolean isDVRAvailable();
	boolean isDVRInUse();
	boolean isDRMAvailable();
	boolean isDRMInUse();
	boolean isHTTPOriginAvailable();
	boolean isRESTAPIAvailable();
	boolean isPushPublishAvailable();

	public void setRestServerEnabled(boolean restEnabled);
	public boolean isRestServerEnabled();

	/**
	 * REST API classes can be added as authorized or unauthorized, each with or without a string
	 * key, and every form returns a boolean.
	 */
	public boolean addAuthorizedRESTAPI(Class restAPIClass);
	public boolean addUnAuthorizedRESTAPI(Class restAPIClass, String key);
	public boolean addUnAuthorizedRESTAPI(Class restAPIClass);
	public boolean addAuthorizedRESTAPI(Class restAPIClass, String key);

	public long getConnectionsMaximum();	
	
	public String getDefaultStreamPrefix();
	public void setDefaultStreamPrefix(String streamPrefix);
	
	/**
	 * Server header values are kept separately for RTMPT and for HTTP, each with a getter and a
	 * setter.
	 */
	public String getRTMPTHeaderServer();
	public void setRTMPTHeaderServer(String rtmptServer);
	
	public String getHTTPHeaderServer();
	public void setHTTPHeaderServer(String rtmptServer);
	
	public boolean isLoggingRemoveStdoutIfRunningAsService();
	public void setLoggingRemoveStdoutIfRunningAsService(boolean enable);
	
	public TranscoderContextServer getTranscoderContextServer();
	
	public TranscoderCaptureManager getTranscoderCaptureManager();
}
