/*
 * Thread base that carries per-thread context, namely a virtual host, client, application instance
 * and a cached log-context string, so work run on it can be attributed. vHostInferred is set when
 * no host is passed in; the host is then taken from the client in setClient and dropped again by
 * reset or clear, while a host given at construction is kept. setClient and setAppInstance clear
 * the cached context so getLogContext rebuilds it on its next call. updateLoggingValues picks
 * which object's logging values and duration to update from the mode string and whichever of
 * client or app instance is set.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vHost = null;
	boolean vHostInferred = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable runnable, IVHost vHost)
	{
		super(runnable);
		this.vHost = vHost;
		// True only when constructed with a null host; it governs whether later calls may replace
		// or clear vHost.
		vHostInferred = this.vHost==null;
	}
	
	public VHostWorkerThread(IVHost vHost)
	{
		super();
		this.vHost = vHost;
		vHostInferred = this.vHost==null;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}

	/**
	 * Unlike clear, this keeps appInstance; the client is cleared through setClient, which also
	 * drops the cached log context.
	 */
	public void reset()
	{
		setClient(null);
		
		if (vHostInferred)
		{
			vHost = null;
		}
       
        WMSLoggerFactory.resetMDC();
	}

	public void clear()
	{
		logContext = null;		
		client = null;
		appInstance = null;
		
		if (vHostInferred)
			vHost = null;
		
        WMSLoggerFactory.resetMDC();
	}
	
	public void clearContext()
	{
		logContext = null;
	}

	public void updateLoggingValues(String modeString, IMediaStream stream)
	{
		if (modeString.equals(JSON.concat("oxli%3", 121+67)))
			Server.getInstance().updateLoggingDuration();
					
		if (client != null)
		{
			IClient clientContext = null;
			// Only this mode sets clientContext, preferring the stream's own client and falling
			// back to the thread's client.
			if (modeString.equals(JSON.concat("ecj|{v", 60-38)))
			{
				if (stream != null)
					clientContext = stream.getClient();
					
				if (clientContext == null)
					clientContext = client;
			}
				
			if (modeString.equals(JSON.concat("t|{oja", 21*43)))
				((Client)clientContext).updateLoggingValues();
			else if (modeString.equals(Base64.indexOf(17-(-53), "5\";:#$\"")))
				client.updateLoggingValues();
			else
				client.clearLoggingValues();
			
			if (modeString.equals(JSON.concat("w`tqm{", 792/183)))
				Server.getInstance().updateLoggingDuration();
			else if (modeString.equals(Base64.indexOf(61*35, "!06)/")))
				client.getVHost().updateLoggingDuration();
			else if (modeString.equals(Base64.indexOf(19*19, "(:; $-.$8==")) || modeString.equals(Base64.indexOf(30-41, "!$66*9488,")))
			{
				if (client.getAppInstance() != null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if (modeString.equals(JSON.concat("~z}up\u007f", 52-39)))
				((Client)clientContext).updateLoggingDuration();
			else if (modeString.equals(JSON.concat("(9.-6oo", -58-(-53))))
				client.updateLoggingDuration();
		}
		else if (appInstance != null)
		{
			((ApplicationInstance)appInstance).updateLoggingDuration();
		}
		else
			Server.getInstance().updateLoggingDuration();
	}

	public void setClient(Client client)
	{
		this.client = client;
		
		if (this.client != null)
		{
			if (vHostInferred)
				vHost = client.getVHost();
		}
		clearContext();
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		if (this.appInstance != null)
		{
			// Overwrites vHost whether or not it was inferred, so an app instance replaces a host
			// given at construction.
			vHost = appInstance.getVHost();
		}
		clearContext();
	}

	public String getLogContext()
	{
		// The result is cached, including the fallback, until a setter or clear resets it.
		if (logContext == null)
		{
			IApplicationInstance appInstanceObj = null;
			// A client's app instance takes precedence over the one set directly on the thread.
			if (client != null)
				appInstanceObj = client.getAppInstance();
			else
				appInstanceObj = appInstance;
			
			if (appInstanceObj != null)
			{
				IVHost vhostObj = appInstanceObj.getVHost();
				// Uses the app instance's host, not the thread's vHost; for host "h", application
				// "live" and instance "i" the context is "h.live.i".
				logContext = vhostObj.getName() + "." + appInstanceObj.getApplication().getName() + "." + appInstanceObj.getName();
				return logContext;
			}
			else if (vHost != null)
			{
				logContext = vHost.getName();
				return logContext;
			}
			else
				logContext = JSON.concat("WZoyzh|P", 124+12);
		}
		return logContext;
	}
}
