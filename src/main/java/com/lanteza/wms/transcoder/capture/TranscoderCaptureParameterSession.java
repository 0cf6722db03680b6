/*
 * Wraps one native parameter session on a capture device, identified by the device id and session
 * id that every native call receives. Each operation first checks the open flag, then calls
 * through the capture manager's native session object. Only when that call returns without
 * throwing does it ask the manager to log. Any exception is logged and turned into a status of -1.
 * close ends the native session once and leaves the object closed, after which the get, set, save
 * and log operations do nothing and return -1 where they return a status.
 */
package com.lanteza.wms.transcoder.capture;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;
import com.lanteza.wms.transcoder.model.TranscoderNativeParameterHolder;
import com.lanteza.wms.transcoder.model.TranscoderNativeParameterInfo;
import com.lanteza.wms.transcoder.model.TranscoderNativeParameterValue;

import java.util.List;

public class TranscoderCaptureParameterSession
{
	private final static Class<TranscoderCaptureParameterSession> thisClass = TranscoderCaptureParameterSession.class;
	
	/**
	 * These -1 defaults are overwritten by the only constructor, so a constructed instance never
	 * shows them.
	 */
	public long deviceId = -1L;
	public long implementation = -1L;
	public long sessionId = -1L;

	public TranscoderCaptureManager captureManger = null;
	/**
	 * Starts true. close is the only method here that sets it to false, and no method sets it back
	 * to true.
	 */
	public boolean open = true;
	
	public TranscoderCaptureParameterSession(TranscoderCaptureManager captureManger, long deviceId, long implementation, long sessionId)
	{
		this.captureManger = captureManger;
		this.deviceId = deviceId;
		this.implementation = implementation;
		this.sessionId = sessionId;
	}

	public long getDeviceId()
	{
		return deviceId;
	}

	public long getImplementation()
	{
		return implementation;
	}

	public long getSessionId()
	{
		return sessionId;
	}

	public TranscoderCaptureManager getCaptureManger()
	{
		return captureManger;
	}

	public boolean isOpen()
	{
		return open;
	}
	
	/**
	 * Ends the native session at most once, because a second call finds open false and skips the
	 * native call.
	 */
	public void close()
	{
		if(open)
		{
			try
			{
				this.captureManger.getTranscoderSessionNative().captureDeviceEndSessionParameterValues(this.deviceId, this.sessionId);
				
				this.captureManger.doLog();
			}
			catch(Exception e)
			{
				int key = TranscoderEncodeFrameHolder$1.valueOf();
				WMSLoggerFactory.getLogger(thisClass).error(TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 106), 3), e);
			}
		}
		// This sits outside the if and after the catch, so the session counts as closed even when
		// the native end call threw.
		open = false;
	}

	/**
	 * Sends the given values to the device in one native call and returns its status unchanged. It
	 * returns -1 when closed, or when the conversion or the native call throws, and a null list
	 * counts as a throw.
	 */
	public long setParamValues(List<TranscoderNativeParameterValue> paramValueList)
	{
		long status = -1L;
		if(open)
		{
			try
			{
				// toArray with a presized array gives an array holding the list's element objects
				// in list order.
				TranscoderNativeParameterValue paramValues[] = paramValueList.toArray(new TranscoderNativeParameterValue[paramValueList.size()]);
				status = this.captureManger.getTranscoderSessionNative().captureDeviceSetParameterValues(this.deviceId, this.sessionId, paramValues);
				
				// Reached only if the native call returned normally; a throwing call skips logging
				// and goes to the catch.
				this.captureManger.doLog();
			}
			catch(Exception e)
			{
				int key = LiveStreamTranscoderActionNotifyBase$1.concat();
				WMSLoggerFactory.getLogger(thisClass).error(LiveStreamTranscoderActionNotifyBase$1.concat(69, key * 2 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 66) : ""), e);
			}
		}

		return status;
	}
	
	/**
	 * List form of the read: it converts the list to an array and passes it to the native get
	 * call, returning -1 when closed or on any exception.
	 */
	public long getParamValues(List<TranscoderNativeParameterValue> paramValueList)
	{
		long status = -1L;
		if(this.open)
		{
			try
			{
				TranscoderNativeParameterValue paramValues[] = paramValueList.toArray(new TranscoderNativeParameterValue[paramValueList.size()]);
				status = this.captureManger.getTranscoderSessionNative().captureDeviceGetParameterValues(this.deviceId, this.sessionId, paramValues);
				
				this.captureManger.doLog();
			}
			catch(Exception e)
			{
				int key = LiveStreamTranscoderActionNotifyBase$1.concat();
				WMSLoggerFactory.getLogger(thisClass).error(LiveStreamTranscoderActionNotifyBase$1.concat(-72, key * 3 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 75) : ""), e);
			}
		}
		
		return status;
	}

	/**
	 * Array form used by logAllParameters. Unlike the other operations, its catch also prints the
	 * stack trace to standard error.
	 */
	public long getParamValues(TranscoderNativeParameterValue paramValues[])
	{
		long status = -1L;
		if(this.open)
		{
			try
			{
				status = this.captureManger.getTranscoderSessionNative().captureDeviceGetParameterValues(this.deviceId, this.sessionId, paramValues);
				
				this.captureManger.doLog();
			}
			catch(Exception e)
			{
				int key = LiveStreamTranscoderActionNotifyBase$1.concat();
				WMSLoggerFactory.getLogger(thisClass).error(LiveStreamTranscoderActionNotifyBase$1.concat(77, key * 3 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 112)), e);
				e.printStackTrace();
			}
		}

		return status;
	}
	
	/**
	 * Reads every capture parameter listed for this implementation and logs each one. It returns
	 * nothing, and failures only produce log output.
	 */
	public void logAllParameters()
	{
		if(this.open)
		{
			try
			{
				// implementation is narrowed from long to int, so only its low 32 bits reach the
				// lookup.
				List paramValueList = TranscoderNativeParameterInfo.getCaptureParameterListByImplementation((int)this.implementation, true);
				// A null or empty list leaves nothing to read, and the method ends without
				// logging.
				if (paramValueList != null && paramValueList.size() > 0)
				{
					TranscoderNativeParameterValue paramValues[] = (TranscoderNativeParameterValue[])paramValueList.toArray(new TranscoderNativeParameterValue[paramValueList.size()]);
					
					long status = getParamValues(paramValues);
					// Any status other than 0, including -1 from a caught exception, goes to the
					// warning with the status appended.
					if (status != 0L)
					{
						int key = TranscoderEncodeFrameHolder$1.valueOf();
						WMSLoggerFactory.getLogger(thisClass).warn(TranscoderEncodeFrameHolder$1.valueOf(key * 5 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(54, "") : "", 6)+status);
					}
					else
					{
						int key = TranscoderEncodeFrameHolder$1.valueOf();
						WMSLoggerFactory.getLogger(thisClass).info(TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key != 0 ? LiveStreamTranscoderActionNotifyBase$1.concat(58, "") : "", 114));
						
						int numParams = paramValues.length;
						for (int i=0; i < numParams; i++)
						{
							// An element of another type throws ClassCastException here, which the
							// outer catch logs, ending the loop at that element.
							TranscoderNativeParameterHolder paramValue = (TranscoderNativeParameterHolder)paramValues[i];

							int prefixKey = TranscoderEncodeFrameHolder$1.valueOf();
							String prefix = TranscoderEncodeFrameHolder$1.valueOf(prefixKey * 4 % prefixKey == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 35), 182);
							String dataType = paramValue.dataTypeToString();
							int descKey = TranscoderEncodeFrameHolder$1.valueOf();
							// First of two info lines per parameter, made of its data type and its
							// description.
							WMSLoggerFactory.getLogger(thisClass).info(prefix+dataType+TranscoderEncodeFrameHolder$1.valueOf(descKey * 3 % descKey == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 120), 78)+paramValue.getDescription());

							String groupName = paramValue.getGroupName();
							String variableName = paramValue.getVariableName();
							int valueKey = TranscoderEncodeFrameHolder$1.valueOf();
							// Second line: the group name and variable name joined with nothing
							// between them, then the value text.
							WMSLoggerFactory.getLogger(thisClass).info(groupName+variableName+TranscoderEncodeFrameHolder$1.valueOf(valueKey * 5 % valueKey == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 78), 175)+paramValue.valueToString());
						}
					}
				}
			}
			catch(Exception e)
			{
				int key = TranscoderEncodeFrameHolder$1.valueOf();
				WMSLoggerFactory.getLogger(thisClass).error(TranscoderEncodeFrameHolder$1.valueOf(key * 4 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 106) : "", 175), e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks the device to save the session's current values and returns the native status, or -1
	 * when closed or on exception.
	 */
	public long saveParameterValues()
	{
		long status = -1L;
		if(this.open)
		{
			try 
			{
				status = this.captureManger.getTranscoderSessionNative().captureDeviceSaveParameterValues(this.deviceId, this.sessionId);
				
				this.captureManger.doLog();
			}
			catch(Exception e)
			{
				int key = LiveStreamTranscoderActionNotifyBase$1.concat();
				WMSLoggerFactory.getLogger(thisClass).error(LiveStreamTranscoderActionNotifyBase$1.concat(-49, key * 4 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 11) : ""), e);
			}
		}

		return status;
	}

	/**
	 * Runs only when the garbage collector reclaims the object. It warns if close was never called
	 * but does not end the native session, so callers must still call close.
	 */
	@Override
	protected void finalize() throws Throwable 
	{
		try
		{
			if(this.open)
			{
				int key = TranscoderEncodeFrameHolder$1.valueOf();
				WMSLoggerFactory.getLogger(thisClass).warn(TranscoderEncodeFrameHolder$1.valueOf(key * 2 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 98) : "", 41));
			}
			super.finalize();
		}
		catch(TranscoderCaptureParameterSessionException e)
		{
			
		}
	}
}
