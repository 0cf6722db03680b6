/*
 * Static helpers for module classes that handle client calls. Request lists hold the method name
 * at index 0 and user arguments from PARAM1 (index 3). Callback lists hold the callback id at
 * CALLBACK_PARAM1. The typed getParam readers check bounds and an AMF type code, and fall back to
 * a default or null. The sendResult overloads queue a ResponseFunction on the client's response
 * list only when the callback id is positive. The status-error senders queue a status object for a
 * client or a stream. invokePrevious hands a call to the application instance's ModuleFunctions,
 * keyed by the method name at index 0.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

@SuppressWarnings({"unused"})
public abstract class ModuleBase
{
	// Indices 1 and 2 of a request list are not user arguments, so PARAM1 starts at 3 and
	// getParamCount subtracts it.
	static public final int PARAMMETHODNAME = 0;
	static public final int PARAM1 = 3;
	static public final int PARAM2 = 4;
	static public final int PARAM3 = 5;
	static public final int PARAM4 = 6;
	static public final int PARAM5 = 7;
	static public final int PARAM6 = 8;
	static public final int PARAM7 = 9;
	static public final int PARAM8 = 10;
	static public final int PARAM9 = 11;
	static public final int PARAM10 = 12;

	// In callback lists the value at CALLBACK_PARAM1 is the callback id that isSendResult and
	// every sendResult overload read as a Double and test for being above zero.
	static public final int CALLBACK_PARAM1 = 1;
	static public final int CALLBACK_PARAM2 = 2;
	static public final int CALLBACK_PARAM3 = 3;
	static public final int CALLBACK_PARAM4 = 4;
	static public final int CALLBACK_PARAM5 = 5;
	static public final int CALLBACK_PARAM6 = 6;
	static public final int CALLBACK_PARAM7 = 7;
	static public final int CALLBACK_PARAM8 = 8;
	static public final int CALLBACK_PARAM9 = 9;
	static public final int CALLBACK_PARAM10 = 10;
	
	static public final String	PLAYTRANSITIONSTR_APPEND="";
	static public final String 	PLAYTRANSITIONSTR_RESET="";	
	static public final String 	PLAYTRANSITIONSTR_STOP="";
	static public final String 	PLAYTRANSITIONSTR_SWAP="";
	static public final String 	PLAYTRANSITIONSTR_SWITCH="";
	static public final String 	PLAYTRANSITIONSTR_UNKNOWN="";
	
	// The transition codes are not contiguous (0 to 3, then 10, 12, 13, 14), so code comparing
	// them must use the constants rather than assume a range.
	static public final int PLAYTRANSITION_APPEND = 0;
	static public final int PLAYTRANSITION_RESET = 1;	
	static public final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	static public final int PLAYTRANSITION_RESET_IMMEDIATE = 3;	
	
	static public final int PLAYTRANSITION_STOP = 10;

	static public final int PLAYTRANSITION_SWAP=12;
	static public final int PLAYTRANSITION_SWITCH=13;	
	static public final int PLAYTRANSITION_UNKNOWN=14;	

	// Counts user arguments after the three leading slots, so a list of size 5 gives 2; a list
	// shorter than 3 gives a negative count.
	protected static int getParamCount(AMFDataList params)
	{
		return params.size()-PARAM1;
	}

	// Skips only index 0, so a callback list of size 4 gives 3.
	protected static int getCallbackParamCount(AMFDataList params)
	{
		return params.size()-CALLBACK_PARAM1;
	}

	protected static int getParamType(AMFDataList params, int paramIndex)
	{
		// Code 5 is returned when the index is past the end or the slot holds null; getParamString
		// also maps type 5 to a null string.
		int result = 5;
		if( params.size() > paramIndex )
		{
			AMFData obj = params.get(paramIndex);
			if( obj != null )
				result = obj.getType();
		}
		return result;
	}

	// An out-of-range index gives null instead of an exception, and the slot itself may also hold
	// null.
	protected static AMFData getParam(AMFDataList params, int paramIndex)
	{
		AMFData result = null;

		if( params.size() > paramIndex )
		{
			result = params.get(paramIndex);
		}

		return result;
	}

	protected static AMFDataMixedArray getParamMixedArray(AMFDataList params, int paramIndex)
	{
		AMFDataMixedArray result = null;

		if( params.size() > paramIndex )
		{
			 // Only the bounds are checked; a slot holding another AMF type makes this cast throw
			 // ClassCastException.
			 result = (AMFDataMixedArray) params.get(paramIndex);
		}

		return result;
	}

	protected static AMFDataObj getParamObj(AMFDataList params, int paramIndex)
	{
		AMFDataObj result = null;

		if( params.size() > paramIndex )
		{
			// As with the mixed-array reader, a slot of a different type throws
			// ClassCastException.
			result = (AMFDataObj) params.get(paramIndex);
		}

		return result;
	}

	protected static String getParamString(AMFDataList params, int paramIndex)
	{
		return getParamString(params,paramIndex,null);
	}

	protected static String getParamString(AMFDataList params, int paramIndex, String defaultStringValue)
	{
		String result = defaultStringValue;
		if( params.size() > paramIndex )
		{
			AMFData obj = params.get(paramIndex);

			// Type 2 yields the String value. Type 5 forces null even when a default was given.
			// Any other type keeps the default, so getParamString(p, PARAM1, "x") on a 3-element
			// list returns "x".
			if( obj.getType() == 2 )
				result = (String) obj.getValue();
			else if( obj.getType() == 5)
				result = null;

		}
		return result;
	}

	protected static Date getParamDate(AMFDataList params, int paramIndex)
	{
		Date result = null;
		if( params.size() > paramIndex )
		{
			AMFData obj = params.get(paramIndex);
			// Only type 11 yields a Date; any other type, or a missing index, gives null.
			if( obj.getType() == 11)
				result = (Date) obj.getValue();
		}
		return result;
	}

	protected static int getParamInt(AMFDataList params, int paramIndex)
	{
		return getParamInt(params,paramIndex,0);
	}

	protected static int getParamInt(AMFDataList params, int paramIndex, int defaultIntValue)
	{
		int result = defaultIntValue;
		if( params.size() > paramIndex )
		{
			AMFData obj = params.get(paramIndex);
			// Type 0 holds a Double. intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives
			// -2, and values beyond int range clamp to Integer.MIN_VALUE or MAX_VALUE.
			if( obj.getType() == 0)
				result = ((Double) obj.getValue()).intValue();
		}
		return result;
	}

	protected static double getParamDouble(AMFDataList params, int paramIndex)
	{
		return getParamDouble(params,paramIndex,0.0);
	}

	protected static double getParamDouble(AMFDataList params, int paramIndex, double defaultDoubleValue)
	{
		double result = defaultDoubleValue;
		if( params.size() > paramIndex )
		{
			AMFData obj = params.get(paramIndex);
			// The type 0 Double is unboxed unchanged; any other type keeps the default.
			if( obj.getType() == 0)
				result = (Double) obj.getValue();
		}
		return result;
	}

	protected static long getParamLong(AMFDataList params, int paramIndex)
	{
		return getParamLong(params,paramIndex,0);
	}

	protected static long getParamLong(AMFDataList params, int paramIndex, long defaultValue)
	{
		long result = defaultValue;
		if( params.size() > paramIndex )
		{
			AMFData obj = params.get(paramIndex);
			// longValue truncates the Double, so 1000.7 gives 1000.
			if( obj.getType() == 0)
				result = ((Double) obj.getValue()).longValue();
		}
		return result;
	}

	protected static boolean getParamBoolean(AMFDataList params, int paramIndex)
	{
		return getParamBoolean(params,paramIndex,false);
	}

	protected static boolean getParamBoolean(AMFDataList params, int paramIndex, boolean defaultBoolValue)
	{
		boolean result = defaultBoolValue;
		if( params.size() > paramIndex )
		{
			AMFData obj = params.get(paramIndex);
			String objValue;

			// Type 1 is read as a Boolean. Type 2 is a string compared case-insensitively against
			// two constant strings, and a non-matching string gives false even when the default is
			// true. Other types keep the default.
			switch(obj.getType())
			{
				case 1:
					result = ((Boolean)obj.getValue()).booleanValue();
					break;
				case 2:
					objValue = (String)obj.getValue();
	        		result = objValue.compareToIgnoreCase(JSON.concat("", -35 - 3)) == 0 || objValue.compareToIgnoreCase(Base64.indexOf(87 - 52, "")) == 0;
					break;
			}
		}
		return result;
	}

	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}

	// Throws if index 1 is missing or does not hold a Double.
	protected static boolean isSendResult(AMFDataList callbackParams)
	{
		return ((Double)callbackParams.get(ModuleBase.CALLBACK_PARAM1).getValue()) > 0.0;
	}
	
	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}

    // Each sendResult overload follows the same steps. It reads the callback id, and only if it is
    // positive it builds a response tagged with that id, adds the result as the body and appends
    // it to the client's response list. It returns true in that case. An id of 0 or below queues
    // nothing and returns false.
    protected static boolean sendResult(IClient client, AMFDataList callbackParams, String result)
    {
    	boolean sentResult = false;
    	
    	double callbackId = (Double)callbackParams.get(ModuleBase.CALLBACK_PARAM1).getValue();
    	
    	if (callbackId > 0)
    	{
	    	ResponseFunction respFunc = new ResponseFunction(client);
	    	respFunc.createDefaultMessage(Base64.indexOf(68+111, ""), callbackId);
	    	AMFDataItem strObj = new AMFDataItem(result);
	    	respFunc.addBody(strObj);
	    	client.getRespFunctions().add(respFunc);
	    	sentResult = true;
    	}
    	
        return sentResult;
    }	

    protected static boolean sendResult(IClient client, AMFDataList callbackParams, boolean result)
    {
    	boolean sentResult = false;
    	
    	double callbackId = (Double)callbackParams.get(ModuleBase.CALLBACK_PARAM1).getValue();
    	
    	if (callbackId > 0)
    	{
	    	ResponseFunction respFunc = new ResponseFunction(client);
	    	respFunc.createDefaultMessage(Base64.indexOf(18-(-58), ""), callbackId);
	    	AMFDataItem strObj = new AMFDataItem(result);
	    	respFunc.addBody(strObj);
	    	client.getRespFunctions().add(respFunc);
	    	sentResult = true;
    	}
    	
        return sentResult;
    }    
    // Widens the int so it goes out through the double overload as a number, so 7 is sent as 7.0.
    protected static boolean sendResult(IClient client, AMFDataList callbackParams, int result)
    {
        return sendResult(client, callbackParams, (double)result);
    }

    protected static boolean sendResult(IClient client, AMFDataList callbackParams, double result)
    {
    	boolean sentResult = false;
    	
    	double callbackId = (Double)callbackParams.get(ModuleBase.CALLBACK_PARAM1).getValue();
    	
    	if (callbackId > 0)
    	{
	    	ResponseFunction respFunc = new ResponseFunction(client);
	    	respFunc.createDefaultMessage(JSON.concat("", 2-(-35)), callbackId);
	    	AMFDataItem strObj = new AMFDataItem(result);
	    	respFunc.addBody(strObj);
	    	client.getRespFunctions().add(respFunc);
	    	sentResult = true;
    	}
    	
        return sentResult;
    }    
    
    // The result is added as given, without wrapping in AMFDataItem, so callers can send objects,
    // arrays or lists.
    protected static boolean sendResult(IClient client, AMFDataList callbackParams, AMFData result)
    {
    	boolean sentResult = false;
    	
    	double callbackId = (Double)callbackParams.get(ModuleBase.CALLBACK_PARAM1).getValue();
    	
    	if (callbackId > 0)
    	{
	    	ResponseFunction respFunc = new ResponseFunction(client);
	    	respFunc.createDefaultMessage(JSON.concat("", 25*61), callbackId);
	    	respFunc.addBody(result);
	    	client.getRespFunctions().add(respFunc);
	    	sentResult = true;
    	}
    	
        return sentResult;
    }
    
	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}

	protected static IMediaStream getStream(IClient client, RequestFunction function)
	{
		IMediaStream stream = null;
		// A src of 0 or below yields null without a lookup; otherwise the lookup goes through the
		// client's application instance streams.
		if( function.getSrc() > 0 )
			stream = getAppInstance(client).getStreams().getStream(client, function.getSrc());
		return stream;
	}

	// Delegates to ModuleFunctions.invokePrevious with the method name from index 0. A null
	// client, application instance or ModuleFunctions skips the call silently.
	protected static void invokePrevious(Object module, IClient client, RequestFunction function, AMFDataList params)
	{
		if( client != null )
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if( appInstance != null )
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				if( modFunctions != null )
				{
					modFunctions.invokePrevious(params.getString(PARAMMETHODNAME), module, client, function, params);
				}
			}
		}
	}

	// Instance form passes this as the module, so a subclass handler can forward its own call.
	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params)
	{
        invokePrevious(this, client, function, params);
	}
	
	// Builds a message with callback id 0 whose body is an object of four entries: a constant
	// value, the given code, the given description and the client id as a double. It is appended
	// to the client's response list, and any exception is logged rather than thrown.
	protected static void sendClientOnStatusError(IClient client, String code, String description)
	{
		try
		{
			ResponseFunction respFunc = null;
	
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(JSON.concat("", 73+(36)), 0);
	
			AMFDataObj respProp = null;
	
			respProp = new AMFDataObj();
			respProp.put(Base64.indexOf(-28-17, ""), new AMFDataItem(Base64.indexOf(-65-(-7), "")));
			respProp.put(JSON.concat("", 43*15), new AMFDataItem(code));
			respProp.put(JSON.concat("", 55+(126)), new AMFDataItem(description));
			respProp.put(JSON.concat("", 91+(49)), new AMFDataItem((double)client.getClientId()));
	
			respFunc.addBody(respProp);
	
			client.getRespFunctions().add(respFunc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", -57-39), e);		
		}
	}

	// The name and client are read before the try, so a null stream throws here instead of being
	// logged.
	protected static void sendStreamOnStatusError(IMediaStream stream, String code, String description)
	{
		String streamName = stream.getName();
		IClient client = stream.getClient();
		
		try
		{
			ResponseFunction respFunc = null;
	
			// Uses the stream's own response object and copies the stream's src onto the message,
			// so the status is tied to that stream rather than to the connection.
			respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			respFunc.createDefaultMessage(JSON.concat("", 35*13), 0);
			respFunc.setSrc(stream.getSrc());
	
			AMFDataObj respProp = null;
	
			respProp = new AMFDataObj();
			respProp.put(JSON.concat("", 61-26), new AMFDataItem(JSON.concat("", 37-50)));
			respProp.put(JSON.concat("", 24+(46)), new AMFDataItem(code));
			respProp.put(Base64.indexOf(107+32, ""), new AMFDataItem(description));
			respProp.put(JSON.concat("", 43*25), new AMFDataItem((double)client.getClientId()));
	
			respFunc.addBody(respProp);
	
			client.getRespFunctions().add(respFunc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(722/109, ""), e);
		}
	}
}
