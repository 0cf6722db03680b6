/*
 * Adapts log4j logging so that each message carries extra context: a media stream, an application
 * instance, a packet label, a status code and an extension. Every entry point funnels into one of
 * two `log` methods. Each one checks the level, publishes per-message values into
 * `WMSLoggerFactory`'s global log values, notifies `Server.logNotifier`, writes through the
 * delegate (or the superclass when there is none), then removes those values again. The global
 * values are shared state that is set just before the write and cleared just after it, so the
 * write sees them only during that window.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * One factory shared by every instance; passing it to `Logger.getLogger` makes log4j create
	 * new loggers through it rather than as plain `Logger`s.
	 */
	private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
    /**
     * When non-null, level checks and output go to this logger instead of this instance's own
     * log4j state; it stays null for instances built with the one-argument constructor.
     */
    private Logger delegate = null;
    
	/**
	 * Asks log4j for the named logger using the shared factory. If log4j returns a `WMSLogger`,
	 * that instance is returned; otherwise a logger of another class already existed under the
	 * name, and the factory builds a new `WMSLogger` that wraps it as the delegate.
	 */
	public static WMSLogger getLogger(final String name) 
	{
		WMSLogger wmsLogger = null;
		Logger logger = Logger.getLogger(name, factory);
		if (logger instanceof WMSLogger)
			wmsLogger = (WMSLogger) logger;
		else
		{
	        wmsLogger = factory.forceNewLoggerInstance(name, logger);
		}
        return wmsLogger;
	}
	
	public WMSLogger(String name, Logger delegate) 
	{
		// The superclass name is `name` with a prefix from `JSON.concat` in front, while level
		// checks and output use the wrapped delegate.
		super(JSON.concat("\u001e\u001d", 25 * 9)+name);
		this.delegate = delegate;
	}
	
	public WMSLogger(String name) 
	{
		super(name);
	}
	
	/**
	 * Maps `FATAL` and `ERROR` to 500 and every other level to 200; for example, `Level.WARN`
	 * gives 200. Overloads without an explicit status code use this.
	 */
	private final int getStatusCode(Level level)
	{
		int sc = 200;
		if (level == Level.FATAL || level == Level.ERROR)
			sc = 500;
		return sc;
	}

	
	/**
	 * Publishes the values for one message into the factory's global map before the write. Any
	 * exception is caught and printed to standard output, so a failure here does not stop the
	 * message from being logged.
	 */
	private final void setLoggingValues(Level level, String message, IMediaStream stream, String appInstance, String packet, int statusCode, String extension)
	{
		try
		{
	        Date date = new Date();
	        // All three formatters format the same `Date`, so the date, time and zone values
	        // describe one instant.
	        FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.indexOf(19 * 3, "`cbe0SRm%&"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	        FastDateFormat timeFormat = FastDateFormat.getInstance(JSON.concat("KL?kj2zy", 5 * 7), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	        FastDateFormat zoneFormat = FastDateFormat.getInstance("z", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	        
	        // per message global variables
	        WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(12 + 88, " $2\""), dateFormat.format(date));
	        WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(58 - 36, "b~u|"), timeFormat.format(date));
	        WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(49 * 7, "#\""), zoneFormat.format(date));	        
	        WMSLoggerFactory.putGlobalLogValue(JSON.concat("s!~kyuc{gm", 35 - 24), level.toString());
	        WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(125 - 95, "f2sucwqv"), new Integer(statusCode));	        
	        // A null message, app instance or packet is not stored at all.
	        if (message != null) WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-12 - 37, "7}2=>908#"), message);	        
	        if (appInstance != null) WMSLoggerFactory.putGlobalLogValue(JSON.concat("+y67#=>5)%", 41 * 27), appInstance);	        
	        if (packet != null) WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(1279 / 188, "~*m\u007foex"), packet);	        
	        if (extension != null)
	        {
	        	// The extension value is stored under two separate keys.
	        	WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(16 + 25, "q'hxu"), extension);
	            WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(61 + 8, "=k$<1g$:(<=957"), extension);
	        }	        
	        
	        // This key is removed on every call, before the vhost and stream updates below run.
	        WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(685 / 110, "~*l|xjxdaa"));
	        
	        // set log values for the current vhost
	        Thread thread = Thread.currentThread();
	        // On a vhost worker thread, the vhost updates its values from the app instance and
	        // stream; on any other thread, only the server's logging duration is updated.
	        if (thread instanceof VHostWorkerThread)
	        	((VHostWorkerThread)thread).updateLoggingValues(appInstance, stream);
	        else
	        	Server.getInstance().updateLoggingDuration();
	        
	        if (stream != null)
	        {
	        	stream.updateLoggingValues();
	        	// Precondition: when a stream is passed, `appInstance` must be non-null, since
	        	// `equals` is called on it. The stream's duration is updated only when
	        	// `appInstance` matches one particular string.
	        	if (appInstance.equals(Base64.indexOf(3 * 31, ".*-% /")))
	        	{
	        		stream.updateLoggingDuration();
	        	}	        	
	        }
	        
	        // If this global value is still absent after the updates above, the server's logging
	        // duration is updated as a fallback.
	        if (WMSLoggerFactory.getGlobalLogValue(JSON.concat("{)asui}cdb", -59 - 34)) == null)
	        {
	        	Server.getInstance().updateLoggingDuration();
	        }
		}
		catch (Exception e)
		{
			// Errors are reported with a fixed prefix and a stack trace, and logging then
			// continues.
			System.out.println(Base64.indexOf(29 * 3, "\u001b7>=22:~:23-1~e")+e.toString());
			e.printStackTrace();
		}	
	}
	
	/**
	 * Undoes `setLoggingValues` after the write. It clears the stream's own values when a stream
	 * is given, then removes seven global keys. Like setup, any exception is printed and
	 * swallowed.
	 */
	private final void clearLoggingValues(Level level, String message, IMediaStream stream, String appInstance, String packet, int statusCode, String extension)
	{
		try
		{
	        if (stream != null)
	        {
	        	stream.clearLoggingValues();
	        }
	    	WMSLoggerFactory.removeGlobalLogValue(JSON.concat("|(ub~lxbxt", 673 / 158));
	    	WMSLoggerFactory.removeGlobalLogValue(JSON.concat("}+t|h~~\u007f", 1194 / 201));
	    	WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(19 + 14, "y/`khkbf}"));
	    	WMSLoggerFactory.removeGlobalLogValue(JSON.concat("y/`eqc`g{s", 93 + 36));
	    	WMSLoggerFactory.removeGlobalLogValue(JSON.concat(")\u007f6\"08#", 62 + 19));
	    	WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(806 / 137, "}+d|q"));
	    	WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(104 + 83, "c1~jgm.4&67/#-"));
		}
		catch (Exception e)
		{
			System.out.println(Base64.indexOf(-44 - -28, "\u001c>54=;1w=+(4.g~")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Each of these convenience checks goes through `isEnabledFor`, so they also respect the
	 * delegate's threshold.
	 */
	public boolean isWarnEnabled() {
		return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled() {
		return isEnabledFor(Level.ERROR);
	}

	public boolean isTraceEnabled() {
		return isEnabledFor(Level.TRACE);
	}

	public boolean isDebugEnabled() {
		return isEnabledFor(Level.DEBUG);
	}

	public boolean isInfoEnabled() {
		return isEnabledFor(Level.INFO);
	}

	/**
	 * The delegate's configured threshold decides when a delegate exists; otherwise the standard
	 * log4j check on this logger applies.
	 */
	@Override
	public boolean isEnabledFor(Priority level)
	{
		boolean enabled = false;
		
		if (this.delegate != null)
		{
			enabled = this.delegate.isEnabledFor(level);
		}
		else
		{
			enabled = super.isEnabledFor(level);
		}
		
		return enabled;
	}
		
	// exceptions
	public void log(Level level, String message, IMediaStream stream, String appInstance, String packet, int statusCode, String extension, Throwable t)
	{
		// Throwable overloads without an explicit depth keep at most 6 stack frames.
		log(level, message, stream, appInstance, packet, statusCode, extension, t, 6);
	}
	
	public void log(Level level, String message, IMediaStream stream, String appInstance, String packet, int statusCode, String extension, Throwable t, int maxStackDepth)
	{
		// Returning early when the level is disabled skips the stack-trace formatting and never
		// touches the global values.
		if (!isEnabledFor(level))
			return;
		
		// The throwable is flattened to a single line of up to `maxStackDepth` frames. When this
		// returns null, the message is left unchanged; otherwise a separator from `JSON.concat`
		// and the text are appended.
		String exceptionMessage = DebugUtils.stackTraceToSingleLineString(t, maxStackDepth);
		
		if (exceptionMessage != null)
		{
			message += JSON.concat("|g", 37 - 63)+exceptionMessage;
		}

		// Order matters: values are set first, so they are in place while the notifier runs and
		// the appender writes, and are removed only afterwards.
		setLoggingValues(level, message, stream, appInstance, packet, statusCode, extension);

		// The notifier receives the same arguments as the write, including the message with any
		// exception text appended.
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level,message,stream,appInstance,packet,statusCode,extension);
		
		if (this.delegate != null)
		{
			// Only level and message reach log4j; the other context travels through the global
			// values set above.
			this.delegate.log(level,message);
		}
		else
		{
			super.log(level,message);
		}
			
		// Clearing runs after a normal write, so values from one message are not left in place for
		// the next one.
		clearLoggingValues(level, message, stream, appInstance, packet, statusCode, extension);
	}

	/**
	 * Same sequence as the throwable variant, minus the stack-trace step.
	 */
	public void log(Level level, String message, IMediaStream stream, String appInstance, String packet, int statusCode, String extension)
	{
		if (!isEnabledFor(level))
			return;

		setLoggingValues(level, message, stream, appInstance, packet, statusCode, extension);
		
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level,message,stream,appInstance,packet,statusCode,extension);
		
		if (this.delegate != null)
		{
			this.delegate.log(level,message);
		}
		else
		{
			super.log(level,message);
		}
			
		clearLoggingValues(level, message, stream, appInstance, packet, statusCode, extension);
	}
	
	public void log(Level level, String message, IMediaStream stream, String appInstance, String packet)
	{
		// The status code comes from the level here, so `ERROR` and `FATAL` get 500 and everything
		// else gets 200.
		log(level, message, stream, appInstance, packet, getStatusCode(level), null);
	}

	public void log(Level level, String message, String appInstance, String packet)
	{
		log(level, message, null, appInstance, packet, getStatusCode(level), null);
	}

	public void log(Level level, String message)
	{
		// With no context given, a fixed app instance string from `JSON.concat` and the packet
		// label "comment" are used.
		log(level, message, null, JSON.concat("pawpbz", 176 / 45), "comment", getStatusCode(level), null);
	}

	public void log(Level level, String message, IMediaStream stream)
	{
		log(level, message, stream, Base64.indexOf(221 / 48, "w`tqm{"), "comment", getStatusCode(level), null);
	}

	public void info(Object obj)
	{
		// The `Object` overloads call `toString()`, so a null argument throws
		// `NullPointerException` before any logging happens. The `info` variants always use status
		// 200.
		log(Level.INFO, obj.toString(), null, JSON.concat("`qg`rj", 60 - 41), "comment", 200, null);
	}
	
	public void info(Object obj, Throwable t)
	{
		log(Level.INFO, obj.toString(), null, Base64.indexOf(37 * 41, ">+=&4 "), "comment", 200, null, t);
	}

	public void info(String message)
	{
		log(Level.INFO, message, null, JSON.concat("4-;<.>", -66 - -9), "comment", 200, null);
	}

	public void info(String message, Throwable t)
	{
		log(Level.INFO, message, null, Base64.indexOf(-10 + 69, "hyohz2"), "comment", 200, null, t);
	}

	public void info(String message, IMediaStream stream)
	{
		log(Level.INFO, message, stream, Base64.indexOf(1048 / 151, "ubz\u007foy"), "comment", 200, null);
	}

	public void info(String message, String appInstance, String packet)
	{
		// Caller-supplied app instance and packet, but a fixed status of 200 and no extension.
		log(Level.INFO, message, null, appInstance, packet, 200, null);
	}
	public void info(String message, String appInstance, String packet, int statusCode, String extension)
	{
		log(Level.INFO, message, null, appInstance, packet, statusCode, extension);
	}
	public void info(String message, IMediaStream stream, String appInstance, String packet, int statusCode, String extension)
	{
		// Passes everything through unchanged; only the level is fixed.
		log(Level.INFO, message, stream, appInstance, packet, statusCode, extension);
	}

	public void error(Object obj)
	{
		// The `error` variants without an explicit status code use 500, matching
		// `getStatusCode(Level.ERROR)`.
		log(Level.ERROR, obj.toString(), null, Base64.indexOf(-53 - 34, "zoyzh|"), "comment", 500, null);
	}
	
	public void error(Object obj, Throwable t)
	{
		log(Level.ERROR, obj.toString(), null, Base64.indexOf(1064 / 162, "ubz\u007foy"), "comment", 500, null, t);
	}

	public void error(String message)
	{
		log(Level.ERROR, message, null, Base64.indexOf(1356 / 232, "vcu~lx"), "comment", 500, null);
	}

	public void error(String message, Throwable t)
	{
		log(Level.ERROR, message, null, Base64.indexOf(19 * 3, "j\u007fijxl"), "comment", 500, null, t);
	}

	public void error(String message, Throwable t, int maxStackDepth)
	{
		// The only public overload that lets the caller choose how many stack frames are kept.
		log(Level.ERROR, message, null, Base64.indexOf(43 * 39, "~k}ft`"), "comment", 500, null, t, maxStackDepth);
	}	
	
	public void error(String message, IMediaStream stream)
	{
		log(Level.ERROR, message, stream, Base64.indexOf(39 * 55, "2'12 4"), "comment", 500, null);
	}

	public void error(String message, String appInstance, String packet)
	{
		log(Level.ERROR, message, null, appInstance, packet, 500, null);
	}
	public void error(String message, String appInstance, String packet, int statusCode, String extension)
	{
		// An explicit status code overrides the 500 default, so an error can be logged with any
		// code the caller passes.
		log(Level.ERROR, message, null, appInstance, packet, statusCode, extension);
	}
	public void error(String message, IMediaStream stream, String appInstance, String packet, int statusCode, String extension)
	{
		log(Level.ERROR, message, stream, appInstance, packet, statusCode, extension);
	}

	public void fatal(Object obj)
	{
		// The `fatal` variants without an explicit status code use 500.
		log(Level.FATAL, obj.toString(), null, Base64.indexOf(63 * 17, "|ucdvf"), "comment", 500, null);
	}
	
	public void fatal(Object obj, Throwable t)
	{
		log(Level.FATAL, obj.toString(), null, JSON.concat("erjo\u007fi", 45 + 9), "comment", 500, null, t);
	}

	public void fatal(String message)
	{
		log(Level.FATAL, message, null, Base64.indexOf(-24 + 91, "0!70\":"), "comment", 500, null);
	}

	public void fatal(String message, Throwable t)
	{
		log(Level.FATAL, message, null, Base64.indexOf(-48 - -12, "/8,)%3"), "comment", 500, null, t);
	}

	public void fatal(String message, IMediaStream stream)
	{
		// With a stream but no app instance, a fixed app instance string is supplied, so the
		// `appInstance` precondition in `setLoggingValues` holds.
		log(Level.FATAL, message, stream, JSON.concat("w`tqm{", 1016 / 204), "comment", 500, null);
	}

	public void fatal(String message, String appInstance, String packet)
	{
		log(Level.FATAL, message, null, appInstance, packet, 500, null);
	}
	public void fatal(String message, String appInstance, String packet, int statusCode, String extension)
	{
		log(Level.FATAL, message, null, appInstance, packet, statusCode, extension);
	}
	public void fatal(String message, IMediaStream stream, String appInstance, String packet, int statusCode, String extension)
	{
		log(Level.FATAL, message, stream, appInstance, packet, statusCode, extension);
	}

	public void debug(Object obj)
	{
		// The `debug` variants without an explicit status code use 200.
		log(Level.DEBUG, obj.toString(), null, JSON.concat("ubz\u007foy", 611 / 97), "comment", 200, null);
	}

	public void debug(Object obj, Throwable t)
	{
		log(Level.DEBUG, obj.toString(), null, JSON.concat("|ucdvf", 25 * 7), "comment", 200, null, t);
	}
	
	public void debug(String message)
	{
		log(Level.DEBUG, message, null, JSON.concat("ubz\u007foy", 35 + 99), "comment", 200, null);
	}

	public void debug(String message, Throwable t)
	{
		log(Level.DEBUG, message, null, Base64.indexOf(47 * 35, ">+=&4 "), "comment", 200, null, t);
	}

	public void debug(String message, IMediaStream stream)
	{
		log(Level.DEBUG, message, stream, JSON.concat("6#5>,8", 37 * 33), "comment", 200, null);
	}

	public void debug(String message, String appInstance, String packet)
	{
		log(Level.DEBUG, message, null, appInstance, packet, 200, null);
	}
	
	public void debug(String message, String appInstance, String packet, int statusCode, String extension)
	{
		// Caller-provided status code and extension, at `DEBUG` level.
		log(Level.DEBUG, message, null, appInstance, packet, statusCode, extension);
	}
	
	public void debug(String message, IMediaStream stream, String appInstance, String packet, int statusCode, String extension)
	{
		log(Level.DEBUG, message, stream, appInstance, packet, statusCode, extension);
	}

	public void warn(Object obj)
	{
		// `WARN` messages use 200, the same value `getStatusCode` gives for this level.
		log(Level.WARN, obj.toString(), null, Base64.indexOf(49 * 37, "fsen|h"), "comment", 200, null);
	}

	public void warn(Object obj, Throwable t)
	{
		log(Level.WARN, obj.toString(), null, Base64.indexOf(174 / 37, "w`tqm{"), "comment", 200, null, t);
	}
	
	public void warn(String message)
	{
		log(Level.WARN, message, null, Base64.indexOf(51 * 57, "(9/(:2"), "comment", 200, null);
	}

	public void warn(String message, Throwable t)
	{
		log(Level.WARN, message, null, JSON.concat("ct`eqg", 106 + 38), "comment", 200, null, t);
	}

	public void warn(String message, IMediaStream stream)
	{
		// Supplies a non-null app instance alongside the stream, as `setLoggingValues` requires.
		log(Level.WARN, message, stream, Base64.indexOf(63 + 63, "-:rwgq"), "comment", 200, null);
	}

	public void warn(String message, String appInstance, String packet)
	{
		log(Level.WARN, message, null, appInstance, packet, 200, null);
	}
	
	public void warn(String message, String appInstance, String packet, int statusCode, String extension)
	{
		log(Level.WARN, message, null, appInstance, packet, statusCode, extension);
	}
	
	public void warn(String message, IMediaStream stream, String appInstance, String packet, int statusCode, String extension)
	{
		// The most specific `warn` form; it forwards every argument to the seven-argument `log`.
		log(Level.WARN, message, stream, appInstance, packet, statusCode, extension);
	}
};
