package com.lanteza.wms.transcoder.capture;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.model.ITranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderSession;

/**
 * The server's capture card manager (one per server). The native transcoder start up hands it
 * the native session (startInit), has it inspect the capture hardware and then init; from then on
 * it answers for the capture devices. Native results: 0 is success.
 */
public class TranscoderCaptureManager
{
	private static final Class<TranscoderCaptureManager> logClass = TranscoderCaptureManager.class;

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static final TranscoderCaptureManager instance = new TranscoderCaptureManager();

	private Object lock = new Object();
	private ITranscoderSessionNative nativeSession = null;
	private boolean initialized = false;

	public static TranscoderCaptureManager getInstance()
	{
		return instance;
	}

	public ITranscoderSessionNative getTranscoderSessionNative()
	{
		synchronized(lock)
		{
			return nativeSession;
		}
	}

	/**
	 * The session is stored before the native init so that doLog, which reads it back, can write
	 * out the log of this call. A non-zero status is only logged, and the session stays stored.
	 */
	public void startInit(ITranscoderSessionNative nativeSession)
	{
		synchronized(lock)
		{
			this.nativeSession = nativeSession;
		}
		long status = nativeSession.captureManagerInit();
		doLog();
		if (status != 0)
			WMSLoggerFactory.getLogger(logClass).warn("TranscoderCaptureManager.startInit: captureManagerInit: " + status);
	}

	/**
	 * Does nothing until startInit has stored a session.
	 */
	public void inspectHardware()
	{
		ITranscoderSessionNative session = getTranscoderSessionNative();
		if (session == null)
			return;
		long status = session.captureManagerInspectHardware();
		doLog();
		if (status != 0)
			WMSLoggerFactory.getLogger(logClass).warn("TranscoderCaptureManager.inspectHardware: captureManagerInspectHardware: " + status);
	}

	/**
	 * Marks the manager running only if startInit stored a session. Until then
	 * getDeviceSessionInfo returns null.
	 */
	public void init()
	{
		synchronized(lock)
		{
			initialized = nativeSession != null;
		}
	}

	/**
	 * The current session state of a capture device, or null when the manager is not running or
	 * the native call fails.
	 */
	public TranscoderCaptureSessionInfo getDeviceSessionInfo(long deviceId)
	{
		// The session is read under the lock, but the native call is made outside it, so a slow
		// device query does not hold up other callers.
		ITranscoderSessionNative session = null;
		synchronized(lock)
		{
			if (initialized)
				session = nativeSession;
		}
		if (session == null)
			return null;

		TranscoderCaptureSessionInfo sessionInfo = new TranscoderCaptureSessionInfo();
		long status = session.captureDeviceGetSessionInfo(deviceId, sessionInfo);
		// The native log is written out on failure as well as on success.
		doLog();
		return status == 0 ? sessionInfo : null;
	}

	/**
	 * Writes out the log statements the native transcoder has collected.
	 */
	public void doLog()
	{
		ITranscoderSessionNative session = getTranscoderSessionNative();
		if (session != null)
			TranscoderSession.doNativeLogging(session);
	}
}
