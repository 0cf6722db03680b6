/*
 * Implements the shared part of a driver: holding the SourceControlContext, building sessions,
 * installing HTTP credentials and ending a session after inactivity. createSourceControlSession
 * records the new session as current and starts a single-thread scheduler that runs this object's
 * run() after context.sessionTimeout milliseconds. resetSessionTimeout, which issueCGI in
 * SourceControlDriverCGIBase calls before each request, cancels that task and re-arms it. When
 * run() fires, it stops the scheduler and asks the session's application instance to remove that
 * stream's session and announce its end. setContext must come before session creation, because
 * startSessionTimeout reads context.sessionTimeout.
 */
package com.lanteza.wms.sourcecontrol.drivers;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.sourcecontrol.ISourceControl;
import com.lanteza.wms.sourcecontrol.ISourceControlSession;
import com.lanteza.wms.sourcecontrol.SourceControlLogging;
import com.lanteza.wms.sourcecontrol.SourceControlSession;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class SourceControlDriverBase extends SourceControlLogging implements ISourceControl, java.lang.Runnable
{
	protected SourceControlContext context = null;
	/**
	 * cmdLock serialises requests in SourceControlDriverCGIBase. timerLock guards timerRunning,
	 * exec and sessionTimeoutSchedule together.
	 */
	protected Object cmdLock = new Object();
	protected ScheduledExecutorService exec = null;
	protected ScheduledFuture sessionTimeoutSchedule = null;
	protected Boolean timerRunning = new Boolean(false); 
	protected Object timerLock = new Object();
	/**
	 * Only the latest session is kept, and run() acts on whichever session this holds when it
	 * fires.
	 */
	private ISourceControlSession currentControlSession = null;

	public SourceControlDriverBase()
	{
	}
	
	@Override
	public SourceControlContext createContext()
	{
		return new SourceControlContext();
	}

	public void readSettings(JSON jsonObj, SourceControlContext ctx)
	{
		ctx.loadSettings(jsonObj);
	}

	/**
	 * Applies server properties to the given context; per loadSettings(WMSProperties), only the
	 * integer timings are affected.
	 */
	public void SourceControlContext(WMSProperties props, SourceControlContext ctx)
	{
		ctx.loadSettings(props);
	}
	
	@Override
	public void setContext(SourceControlContext controlContext)
	{
		context = controlContext;
	}

	@Override
	public SourceControlContext getContext()
	{
		return context;
	}

	@Override
	public ISourceControlSession createSourceControlSession(String streamName, IApplicationInstance appInst)
	{
		ISourceControlSession sourceControlSession = null;
		
		// appInst must not be null, because its application name is read for this log message.
		logInfo(Base64.indexOf(1060 / 174, "") + streamName + JSON.concat("", 39 * 35) + appInst.getApplication().getName() + JSON.concat("", 33 * 13));

		sourceControlSession = new SourceControlSession();
		sourceControlSession.setSrouceControlImpl(this);
		sourceControlSession.setStreamName(streamName);
		sourceControlSession.setApplicationInstance(appInst);
		currentControlSession = sourceControlSession;
		
		startSessionTimeout();

		return sourceControlSession;
	}

	/**
	 * Handle the session timing out and removing the session from
	 * the application instace
	 */
	@Override
	public void run()
	{
		// Clearing timerRunning first makes any resetSessionTimeout that takes the lock afterwards
		// skip rescheduling.
		synchronized (timerLock)
		{
			timerRunning = false;
		}

		// shutdown lets this already-running task finish while refusing new tasks.
		exec.shutdown();
		

		String streamName = currentControlSession.getStreamName();
		IApplicationInstance appInstance = null;
		logInfo(Base64.indexOf(15 * 19, "") + streamName + Base64.indexOf(-1 + 88, "") + currentControlSession.getApplicationInstance().getApplication().getName() + JSON.concat("", 37 * 19));

		appInstance = currentControlSession.getApplicationInstance();
		
		// Removal happens before the destroy notification, so the instance has already dropped the
		// stream when it is notified.
		appInstance.removeSourceControlSession(streamName);
		appInstance.notifySourceControlSessionDestroy(streamName, currentControlSession);
	}
	
	protected void authenticate()
	{
	    // Credentials are installed only when the user name and password are both non-null and
	    // non-empty; otherwise any earlier default Authenticator stays in place.
	    if(context.userName.get(null) != null && !context.userName.get(null).isEmpty() && context.password.get(null) != null && !context.password.get(null).isEmpty())
	    {
		    // Authenticator.setDefault applies JVM-wide, and the callback reads context each time
		    // it is asked rather than when it is installed.
		    Authenticator.setDefault (new Authenticator()
		    {
		        protected PasswordAuthentication getPasswordAuthentication() 
		        {
		        	logDebug(JSON.concat("", 56 - 22) + getRequestingHost() + Base64.indexOf(738 / 122, "") + getRequestingScheme());
		            return new PasswordAuthentication(context.userName.get(null), context.password.get(null).toCharArray());
		        }
		    });	    	
	    }
	}

	protected void startSessionTimeout()
	{
		logInfo(Base64.indexOf(25 * 31, "") + currentControlSession.getStreamName() + Base64.indexOf(84 + 116, "") + currentControlSession.getApplicationInstance().getApplication().getName() + Base64.indexOf(851 / 133, "") + context.sessionTimeout);

		synchronized (timerLock)
		{
			timerRunning = true;
			exec = Executors.newSingleThreadScheduledExecutor();
			scheduleSessionTimeout();
		}
	}
	
	/**
	 * Does nothing before startSessionTimeout or once run() has cleared timerRunning.
	 * cancel(false) does not interrupt a timeout that is already executing.
	 */
	protected void resetSessionTimeout()
	{
		synchronized (timerLock)
		{
			if(timerRunning)
			{
				if(sessionTimeoutSchedule != null)
					sessionTimeoutSchedule.cancel(false);
				scheduleSessionTimeout();
			}
		}
	}

	/**
	 * Reschedule the session timeout rather than starting a whole new timer.
	 * Already have the timerLock by this pointe
	 */
	private final void scheduleSessionTimeout()
	{
		// Schedules this object itself, so run() is the task. With the default value of 10000, the
		// session ends 10 seconds after the last start or reset.
		sessionTimeoutSchedule = exec.schedule(this, context.sessionTimeout, TimeUnit.MILLISECONDS);		
	}
}
