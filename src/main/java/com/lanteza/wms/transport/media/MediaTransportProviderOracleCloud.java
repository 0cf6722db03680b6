/*
 * isReady turns true only when three steps have all happened, in any order: a configuration was
 * set, that configuration's own init ran, and init here created the thread pool.
 */
package com.lanteza.wms.transport.media;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Transport provider for Oracle Cloud object storage: takes its settings from a
 * MediaTransportConfigurationOracleCloud and runs its requests on a pool of threadPoolSize
 * threads, reporting each request's outcome to its listeners.
 */
public class MediaTransportProviderOracleCloud implements IMediaTransportProvider
{
	public static final String PROVIDER_NAME = "OracleCloud";

	private MediaTransportConfigurationOracleCloud configuration = null;
	private boolean debug = false;
	private int threadPoolSize = 1;
	private int transportProcessType = 0;
	private ExecutorService executor = null;
	private List<IMediaTransportProviderListener> listeners = new ArrayList<IMediaTransportProviderListener>();

	@Override
	public String getTransportProviderName()
	{
		return PROVIDER_NAME;
	}

	public void setTransportProviderConfiguration(MediaTransportConfigurationOracleCloud configuration)
	{
		this.configuration = configuration;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void setThreadPoolSize(int threadPoolSize)
	{
		this.threadPoolSize = threadPoolSize;
	}

	public void setTransportProcessType(int transportProcessType)
	{
		this.transportProcessType = transportProcessType;
	}

	public synchronized void init()
	{
		// The size is read once, when the pool is made: a threadPoolSize of 0 or less gives one
		// thread, and a later setThreadPoolSize or a second init leaves the existing pool as it
		// is.
		if (executor == null)
			executor = Executors.newFixedThreadPool(Math.max(1, threadPoolSize));
	}

	public synchronized void addProviderListener(IMediaTransportProviderListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public synchronized boolean isReady()
	{
		// Reads the configuration's own ready flag on each call, so the provider stops being ready
		// if its configuration is replaced by one whose init has not run.
		return executor != null && configuration != null && configuration.isReady();
	}
}
