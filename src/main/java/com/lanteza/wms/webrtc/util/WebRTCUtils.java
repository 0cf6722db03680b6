/*
 * Builds WebRTC helper objects and values from application configuration. Five factory methods
 * each take a fully qualified class name, load it by reflection and create it with its no-argument
 * constructor. Each then hands the new notifier the application instance and, for some kinds, the
 * RTP or WebRTC session, and calls init last. Any failure is logged as a warning instead of
 * thrown. The remaining methods map an RTCP-mux setting to a label string, resolve the FIR message
 * scheme index from properties, and append field-by-field copies of ICE candidates to a list.
 * Every method is static and works only on its arguments and constants.
 */
package com.lanteza.wms.webrtc.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.webrtc.model.IWebRTCIceCandidateNotifier;
import com.lanteza.wms.webrtc.model.IWebRTCLossNotifier;
import com.lanteza.wms.webrtc.model.IWebRTCRembNotifier;
import com.lanteza.wms.webrtc.model.IWebRTCSDPNotifier;
import com.lanteza.wms.webrtc.model.IWebRTCStunNotifier;
import com.lanteza.wms.webrtc.model.WebRTCCommandIceCandidate;
import com.lanteza.wms.webrtc.model.WebRTCMessageHandler$1;
import com.lanteza.wms.webrtc.model.WebRTCSession;
import com.lanteza.wms.webrtc.sdp.WebRTCSDPParser$1;

import java.util.List;

/**
 * All members are static, so callers use these helpers without creating an instance.
 */
public class WebRTCUtils
{
	
	private static final Class<WebRTCUtils> CLASS = WebRTCUtils.class;
	/**
	 * Starting value for the connection-type result; every branch of the switch below replaces it
	 * before the method returns.
	 */
	private static final String			EMPTY_STRING			= "";
	
	/**
	 * Maps the rtcpMuxa setting to a label string: the values 1 and 2 each select their own entry,
	 * and any other value, including 0 or a negative, takes the default entry. The text comes from
	 * WebRTCMessageHandler$1.getChars with a fixed index per case. The second argument is the
	 * empty string or another lookup, chosen by a test on a key fetched just before.
	 */
	public static String returnWebRTCConnectionType(int rtcpMuxa)
	{
		String returnValue = EMPTY_STRING;
		
		// Worked example: rtcpMuxa 2 takes the second case and looks up index 33 * 47 = 1551,
		// while rtcpMuxa 7 falls to the default and uses index -1 - -10 = 9.
		switch (rtcpMuxa)
		{
			case 1:
			{
				int key = WebRTCMessageHandler$1.getChars();
				returnValue = WebRTCMessageHandler$1.getChars(5 * 51, key * 3 % key == 0 ? "" : WebRTCSDPParser$1.startsWith("", 83));
				break;
			}
			case 2:
			{
				int key = WebRTCMessageHandler$1.getChars();
				returnValue = WebRTCMessageHandler$1.getChars(33 * 47, key * 5 % key == 0 ? "" : WebRTCSDPParser$1.startsWith("", 108));
				break;
			}
			default:
			{
				int key = WebRTCMessageHandler$1.getChars();
				returnValue = WebRTCMessageHandler$1.getChars(-1 - -10, key * 3 % key != 0 ? WebRTCSDPParser$1.startsWith("", 32) : "");
				break;
			}
		}
		return returnValue;
	}
	
	/**
	 * Returns a position in the IWebRTCConstants.FIR_MESSAGE_SCHEME list, not the scheme name
	 * itself. The result is always a valid index because unknown values fall back to 1.
	 */
	public static int getFIRMessageScheme(WMSProperties props)
	{
		// the second property overrides the first when set
		int key = WebRTCSDPParser$1.startsWith();
		// The first property name comes from lookup index 241 / 55 = 4. When that property is
		// unset, the default is the list entry at index 1. The value is lowercased, so matching
		// below ignores case as long as the list entries are lowercase.
		String fmsStr = props.getPropertyStr(WebRTCSDPParser$1.startsWith(key * 2 % key == 0 ? "" : WebRTCSDPParser$1.startsWith("", 73), 241 / 55), IWebRTCConstants.FIR_MESSAGE_SCHEME.get(1)).toLowerCase();
		int key1 = WebRTCSDPParser$1.startsWith();
		// The second lookup, at index 118 - 48 = 70, takes the first result as its default. So
		// when the second property is absent, the first property's value, or the index-1 default,
		// is what gets matched.
		fmsStr = props.getPropertyStr(WebRTCSDPParser$1.startsWith(key1 * 4 % key1 == 0 ? "" : WebRTCMessageHandler$1.getChars(112, ""), 118 - 48), fmsStr).toLowerCase();

		// indexOf compares with equals. For example, a configured value missing from the list
		// gives -1 and is turned into 1, the same scheme the first lookup uses as its default.
		int fmsType = IWebRTCConstants.FIR_MESSAGE_SCHEME.indexOf(fmsStr);
		if (fmsType == -1)
			fmsType = 1;
		
		return fmsType;
	}
	
	/**
	 * Loads the named class, builds it with its no-argument constructor, attaches appInstance and
	 * calls init. It returns null when the class name is null or when loading or construction
	 * fails before the assignment. Errors are logged as warnings and never rethrown to the caller.
	 */
	public static IWebRTCRembNotifier createWebRTCREMBNotifier(String	webRTCRembNotifierClass, IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IWebRTCRembNotifier webRTCRembNotifier = null;
		// A null class name means no REMB notifier is configured; nothing is logged and null is
		// returned.
		if(webRTCRembNotifierClass !=null)
		{
    		try
    		{
    			Class webRTCRembNotifierObj =	Class.forName(webRTCRembNotifierClass);
    			if(webRTCRembNotifierObj!=null)
    			{
    				
    				// The cast throws ClassCastException when the loaded class does not implement
    				// IWebRTCRembNotifier; the general handler below catches it and logs it.
    				webRTCRembNotifier = (IWebRTCRembNotifier) webRTCRembNotifierObj.getDeclaredConstructor().newInstance();
    				// The application instance is set before init so that init runs with it
    				// available. Because the result variable is already assigned at this point, an
    				// exception from this call or from init is logged and the partly set-up object
    				// is still returned.
    				webRTCRembNotifier.setApplicationInstance(appInstance);
    				webRTCRembNotifier.init();
    			
    			}
    			else
    			{
    				WMSLogger logger = WMSLoggerFactory.getLogger(null);
    				int key = WebRTCMessageHandler$1.getChars();
    				String prefix = WebRTCMessageHandler$1.getChars(52 - 29, key * 2 % key != 0 ? WebRTCMessageHandler$1.getChars(108, "") : "");
    				String appName = appInstance.getApplication().getName();
    				String instanceName = appInstance.getName();
    				int key1 = WebRTCMessageHandler$1.getChars();
    				logger.warn(prefix + appName + "" + instanceName + WebRTCMessageHandler$1.getChars(5 * 45, key1 * 3 % key1 == 0 ? "" : WebRTCMessageHandler$1.getChars(72, "")) + webRTCRembNotifierClass);
    			}

    		}
    		catch (NoSuchMethodException e)
    		{
    			// Reached when the class has no no-argument constructor. The warning joins a
    			// prefix, the application name, the instance name and the class name, and carries
    			// the exception.
    			WMSLogger logger = WMSLoggerFactory.getLogger(null);
    			int key = WebRTCMessageHandler$1.getChars();
    			String prefix = WebRTCMessageHandler$1.getChars(21 * 7, key * 2 % key != 0 ? WebRTCMessageHandler$1.getChars(39, "") : "");
    			String appName = appInstance.getApplication().getName();
    			String instanceName = appInstance.getName();
    			int key1 = WebRTCMessageHandler$1.getChars();
    			String detail = WebRTCMessageHandler$1.getChars(20 + 76, key1 * 4 % key1 == 0 ? "" : WebRTCSDPParser$1.startsWith("", 113));
    			int key2 = WebRTCMessageHandler$1.getChars();
    			logger.warn(prefix + appName + "" + instanceName + detail + webRTCRembNotifierClass + WebRTCMessageHandler$1.getChars(3 - -28, key2 * 3 % key2 == 0 ? "" : WebRTCSDPParser$1.startsWith("", 15)), e);
    			
    		} 
    		catch (Exception e)
    		{
    			// Catches every other failure: ClassNotFoundException for an unknown name, the
    			// ClassCastException above, reflective instantiation errors, and anything thrown
    			// by setApplicationInstance or init.
    			WMSLogger logger = WMSLoggerFactory.getLogger(null);
    			int key = WebRTCMessageHandler$1.getChars();
    			String prefix = WebRTCMessageHandler$1.getChars(21 - -12, key * 5 % key == 0 ? "" : WebRTCMessageHandler$1.getChars(26, ""));
    			String appName = appInstance.getApplication().getName();
    			String instanceName = appInstance.getName();
    			int key1 = WebRTCMessageHandler$1.getChars();
    			logger.warn(prefix + appName + "" + instanceName + WebRTCMessageHandler$1.getChars(43 * 37, key1 * 2 % key1 != 0 ? WebRTCSDPParser$1.startsWith("", 63) : "") + webRTCRembNotifierClass + "", e);
    			
    		}
			}
		return webRTCRembNotifier;
		}
	
	/**
	 * Uses the same load, construct, attach and init sequence as the REMB factory, but for
	 * IWebRTCLossNotifier. The notifier receives only the application instance.
	 */
	public static IWebRTCLossNotifier createWebRTCLossNotifier(String webRTCLossNotifierClass, IApplicationInstance appInstance)
	{
		IWebRTCLossNotifier webRTCLossNotifier = null;
		if(webRTCLossNotifierClass !=null)
		{
    		try
    		{
    			Class webRTCLossNotifierObj =	Class.forName(webRTCLossNotifierClass);
    			if(webRTCLossNotifierObj!=null)
    			{
    				
    				// A class that does not implement IWebRTCLossNotifier fails this cast and is
    				// handled by the general catch block.
    				webRTCLossNotifier = (IWebRTCLossNotifier) webRTCLossNotifierObj.getDeclaredConstructor().newInstance();
    				webRTCLossNotifier.setApplicationInstance(appInstance);
    				// init runs after the application instance is set. An exception here still
    				// leaves webRTCLossNotifier non-null, so it is returned after the warning.
    				webRTCLossNotifier.init();
    			}
    			else
    			{
    				WMSLogger logger = WMSLoggerFactory.getLogger(null);
    				int key = WebRTCMessageHandler$1.getChars();
    				String prefix = WebRTCMessageHandler$1.getChars(954 / 168, key * 4 % key == 0 ? "" : WebRTCSDPParser$1.startsWith("", 46));
    				String appName = appInstance.getApplication().getName();
    				String instanceName = appInstance.getName();
    				int key1 = WebRTCMessageHandler$1.getChars();
    				logger.warn(prefix + appName + "" + instanceName + WebRTCMessageHandler$1.getChars(1250 / 209, key1 * 4 % key1 != 0 ? WebRTCMessageHandler$1.getChars(112, "") : "") + webRTCLossNotifierClass);
    			}

    		}
    		catch (NoSuchMethodException e)
    		{
    			// Logged when the named class lacks a no-argument constructor; the exception goes
    			// with the warning.
    			WMSLogger logger = WMSLoggerFactory.getLogger(null);
    			int key = WebRTCMessageHandler$1.getChars();
    			String prefix = WebRTCMessageHandler$1.getChars(327 / 94, key * 4 % key == 0 ? "" : WebRTCMessageHandler$1.getChars(102, ""));
    			String appName = appInstance.getApplication().getName();
    			String instanceName = appInstance.getName();
    			int key1 = WebRTCMessageHandler$1.getChars();
    			String detail = WebRTCMessageHandler$1.getChars(600 / 110, key1 * 5 % key1 == 0 ? "" : WebRTCSDPParser$1.startsWith("", 47));
    			int key2 = WebRTCMessageHandler$1.getChars();
    			logger.warn(prefix + appName + "" + instanceName + detail + webRTCLossNotifierClass + WebRTCMessageHandler$1.getChars(10 + 50, key2 * 5 % key2 == 0 ? "" : WebRTCSDPParser$1.startsWith("", 126)), e);
    			
    		} 
    		catch (Exception e)
    		{
    			// Covers unknown class names, failed casts, constructor errors and errors from the
    			// setter or init. Each is logged with the class name and the exception.
    			WMSLogger logger = WMSLoggerFactory.getLogger(null);
    			int key = WebRTCMessageHandler$1.getChars();
    			String prefix = WebRTCMessageHandler$1.getChars(908 / 214, key * 5 % key == 0 ? "" : WebRTCMessageHandler$1.getChars(121, ""));
    			String appName = appInstance.getApplication().getName();
    			String instanceName = appInstance.getName();
    			int key1 = WebRTCMessageHandler$1.getChars();
    			logger.warn(prefix + appName + "" + instanceName + WebRTCMessageHandler$1.getChars(286 / 90, key1 * 5 % key1 == 0 ? "" : WebRTCSDPParser$1.startsWith("", 12)) + webRTCLossNotifierClass + "", e);
    			
    		}
			}
		// Null when no class was named or when failure came before the assignment on the
		// construction line.
		return webRTCLossNotifier;
	
	}
	
	/**
	 * Builds an IWebRTCStunNotifier the same way as the other factories, but it also hands the
	 * notifier the WebRTC session before init.
	 */
	public static IWebRTCStunNotifier createWebRTCStunNotifier(String webRTCStunNotifierClass, IApplicationInstance appInstance,WebRTCSession webRTCSession)
	{
		IWebRTCStunNotifier webRTCStunNotifier = null;
		if(webRTCStunNotifierClass !=null)
		{
    		try
    		{
    			Class webRTCStunNotifierObj =	Class.forName(webRTCStunNotifierClass);
    			if(webRTCStunNotifierObj!=null)
    			{
    				
    				webRTCStunNotifier = (IWebRTCStunNotifier) webRTCStunNotifierObj.getDeclaredConstructor().newInstance();
    				webRTCStunNotifier.setApplicationInstance(appInstance);
    				// Both references are in place before init. If either setter or init throws,
    				// the catch logs the error and the already created object is returned.
    				webRTCStunNotifier.setWebRTCSession(webRTCSession);
    				webRTCStunNotifier.init();
    			}
    			else
    			{
    				WMSLogger logger = WMSLoggerFactory.getLogger(null);
    				int key = WebRTCSDPParser$1.startsWith();
    				String prefix = WebRTCSDPParser$1.startsWith(key * 5 % key == 0 ? "" : WebRTCMessageHandler$1.getChars(121, ""), 730 / 132);
    				String appName = appInstance.getApplication().getName();
    				String instanceName = appInstance.getName();
    				int key1 = WebRTCSDPParser$1.startsWith();
    				logger.warn(prefix + appName + "" + instanceName + WebRTCSDPParser$1.startsWith(key1 * 2 % key1 != 0 ? WebRTCMessageHandler$1.getChars(21, "") : "", 703 / 127) + webRTCStunNotifierClass);
    			}

    		}
    		catch (NoSuchMethodException e)
    		{
    			// Logged when the class has no no-argument constructor, with the application,
    			// instance and class names and the exception.
    			WMSLogger logger = WMSLoggerFactory.getLogger(null);
    			int key = WebRTCSDPParser$1.startsWith();
    			String prefix = WebRTCSDPParser$1.startsWith(key * 4 % key == 0 ? "" : WebRTCSDPParser$1.startsWith("", 108), 686 / 106);
    			String appName = appInstance.getApplication().getName();
    			String instanceName = appInstance.getName();
    			int key1 = WebRTCSDPParser$1.startsWith();
    			String detail = WebRTCSDPParser$1.startsWith(key1 * 5 % key1 == 0 ? "" : WebRTCMessageHandler$1.getChars(19, ""), 1080 / 159);
    			int key2 = WebRTCSDPParser$1.startsWith();
    			logger.warn(prefix + appName + "" + instanceName + detail + webRTCStunNotifierClass + WebRTCSDPParser$1.startsWith(key2 * 2 % key2 == 0 ? "" : WebRTCMessageHandler$1.getChars(98, ""), 338 / 94), e);
    			
    		} 
    		catch (Exception e)
    		{
    			// Any other reflective, cast or init failure ends up here and is logged with the
    			// exception.
    			WMSLogger logger = WMSLoggerFactory.getLogger(null);
    			int key = WebRTCSDPParser$1.startsWith();
    			String prefix = WebRTCSDPParser$1.startsWith(key * 3 % key != 0 ? WebRTCMessageHandler$1.getChars(43, "") : "", 32 + 103);
    			String appName = appInstance.getApplication().getName();
    			String instanceName = appInstance.getName();
    			int key1 = WebRTCSDPParser$1.startsWith();
    			logger.warn(prefix + appName + "" + instanceName + WebRTCSDPParser$1.startsWith(key1 * 4 % key1 != 0 ? WebRTCSDPParser$1.startsWith("", 25) : "", 971 / 197) + webRTCStunNotifierClass + "", e);
    			
    		}
			}
		return webRTCStunNotifier;
	
	}
	
	/**
	 * Of the five factories this one wires the most references: the application instance, the RTP
	 * session and the WebRTC session. All three are set, in that order, before init.
	 */
	public static IWebRTCIceCandidateNotifier createWebRTCIceCandidateNotifier(String webRTCIceCandidateNotifierClass, IApplicationInstance appInstance,RTPSession rtpSession, WebRTCSession webRTCSession)
	{
		IWebRTCIceCandidateNotifier webRTCIceCandidateNotifier = null;
		if(webRTCIceCandidateNotifierClass !=null)
		{
    		try
    		{
    			Class webRTCIceCandidateNotifierObj =	Class.forName(webRTCIceCandidateNotifierClass);
    			if(webRTCIceCandidateNotifierObj!=null)
    			{
    				
    				webRTCIceCandidateNotifier = (IWebRTCIceCandidateNotifier) webRTCIceCandidateNotifierObj.getDeclaredConstructor().newInstance();
    				webRTCIceCandidateNotifier.setApplicationInstance(appInstance);
    				// The RTP and WebRTC sessions are passed as given; null values reach the
    				// notifier unchanged.
    				webRTCIceCandidateNotifier.setRTPSession(rtpSession);
    				webRTCIceCandidateNotifier.setWebRTCSession(webRTCSession);
    				// init comes last so it runs with all three references set. If it throws, the
    				// warning is logged and the instance is still returned.
    				webRTCIceCandidateNotifier.init();
    			}
    			else
    			{
    				WMSLogger logger = WMSLoggerFactory.getLogger(null);
    				int key = WebRTCSDPParser$1.startsWith();
    				String prefix = WebRTCSDPParser$1.startsWith(key * 3 % key != 0 ? WebRTCSDPParser$1.startsWith("", 47) : "", -11 - -8);
    				String appName = appInstance.getApplication().getName();
    				String instanceName = appInstance.getName();
    				int key1 = WebRTCSDPParser$1.startsWith();
    				logger.warn(prefix + appName + "" + instanceName + WebRTCSDPParser$1.startsWith(key1 * 4 % key1 != 0 ? WebRTCMessageHandler$1.getChars(8, "") : "", 118 - 109) + webRTCIceCandidateNotifierClass);
    			}

    		}
    		catch (NoSuchMethodException e)
    		{
    			// Logged when the class has no no-argument constructor; the exception is attached.
    			WMSLogger logger = WMSLoggerFactory.getLogger(null);
    			int key = WebRTCSDPParser$1.startsWith();
    			String prefix = WebRTCSDPParser$1.startsWith(key * 2 % key == 0 ? "" : WebRTCSDPParser$1.startsWith("", 111), -54 - -27);
    			String appName = appInstance.getApplication().getName();
    			String instanceName = appInstance.getName();
    			int key1 = WebRTCSDPParser$1.startsWith();
    			String detail = WebRTCSDPParser$1.startsWith(key1 * 4 % key1 != 0 ? WebRTCMessageHandler$1.getChars(102, "") : "", 39 * 51);
    			int key2 = WebRTCSDPParser$1.startsWith();
    			logger.warn(prefix + appName + "" + instanceName + detail + webRTCIceCandidateNotifierClass + WebRTCSDPParser$1.startsWith(key2 * 3 % key2 != 0 ? WebRTCSDPParser$1.startsWith("", 124) : "", 1480 / 221), e);
    			
    		} 
    		catch (Exception e)
    		{
    			// Handles unknown class names, failed casts, constructor errors and exceptions
    			// from the setters or init.
    			WMSLogger logger = WMSLoggerFactory.getLogger(null);
    			int key = WebRTCSDPParser$1.startsWith();
    			String prefix = WebRTCSDPParser$1.startsWith(key * 5 % key != 0 ? WebRTCSDPParser$1.startsWith("", 122) : "", 113 - 19);
    			String appName = appInstance.getApplication().getName();
    			String instanceName = appInstance.getName();
    			int key1 = WebRTCSDPParser$1.startsWith();
    			logger.warn(prefix + appName + "" + instanceName + WebRTCSDPParser$1.startsWith(key1 * 4 % key1 == 0 ? "" : WebRTCMessageHandler$1.getChars(52, ""), 29 - -2) + webRTCIceCandidateNotifierClass + "", e);
    			
    		}
			}
		return webRTCIceCandidateNotifier;
	
	}
	
	/**
	 * Builds an IWebRTCSDPNotifier from its class name. Like the loss notifier, it receives only
	 * the application instance before init.
	 */
	public static IWebRTCSDPNotifier createWebRTCSDPNotifier(String webRTCSDPNotifierClass, IApplicationInstance appInstance)
	{
		IWebRTCSDPNotifier webRTCSDPNotifier = null;
		if(webRTCSDPNotifierClass !=null)
		{
    		try
    		{
    			Class webRTCSDPNotifierObj =	Class.forName(webRTCSDPNotifierClass);
    			if(webRTCSDPNotifierObj!=null)
    			{
    				
    				// A class that does not implement IWebRTCSDPNotifier fails this cast and is
    				// logged by the general handler.
    				webRTCSDPNotifier = (IWebRTCSDPNotifier) webRTCSDPNotifierObj.getDeclaredConstructor().newInstance();
    				webRTCSDPNotifier.setApplicationInstance(appInstance);
    				// An exception from init is logged, but webRTCSDPNotifier is already assigned
    				// and is returned anyway.
    				webRTCSDPNotifier.init();
    			}
    			else
    			{
    				WMSLogger logger = WMSLoggerFactory.getLogger(null);
    				int key = WebRTCSDPParser$1.startsWith();
    				String prefix = WebRTCSDPParser$1.startsWith(key * 3 % key == 0 ? "" : WebRTCSDPParser$1.startsWith("", 28), 44 + 56);
    				String appName = appInstance.getApplication().getName();
    				String instanceName = appInstance.getName();
    				int key1 = WebRTCSDPParser$1.startsWith();
    				logger.warn(prefix + appName + "" + instanceName + WebRTCSDPParser$1.startsWith(key1 * 2 % key1 == 0 ? "" : WebRTCSDPParser$1.startsWith("", 18), 47 * 41) + webRTCSDPNotifierClass);
    			}

    		}
    		catch (NoSuchMethodException e)
    		{
    			// Logged when no no-argument constructor exists, with the exception attached.
    			WMSLogger logger = WMSLoggerFactory.getLogger(null);
    			int key = WebRTCSDPParser$1.startsWith();
    			String prefix = WebRTCSDPParser$1.startsWith(key * 2 % key == 0 ? "" : WebRTCMessageHandler$1.getChars(10, ""), 810 / 135);
    			String appName = appInstance.getApplication().getName();
    			String instanceName = appInstance.getName();
    			int key1 = WebRTCSDPParser$1.startsWith();
    			String detail = WebRTCSDPParser$1.startsWith(key1 * 3 % key1 != 0 ? WebRTCSDPParser$1.startsWith("", 43) : "", 5 * 21);
    			int key2 = WebRTCSDPParser$1.startsWith();
    			logger.warn(prefix + appName + "" + instanceName + detail + webRTCSDPNotifierClass + WebRTCSDPParser$1.startsWith(key2 * 4 % key2 == 0 ? "" : WebRTCMessageHandler$1.getChars(79, ""), -63 - -8), e);
    			
    		} 
    		catch (Exception e)
    		{
    			// Any remaining failure, such as an unknown class, a cast error or an init error,
    			// is logged with the exception.
    			WMSLogger logger = WMSLoggerFactory.getLogger(null);
    			int key = WebRTCSDPParser$1.startsWith();
    			String prefix = WebRTCSDPParser$1.startsWith(key * 4 % key != 0 ? WebRTCSDPParser$1.startsWith("", 100) : "", 53 * 33);
    			String appName = appInstance.getApplication().getName();
    			String instanceName = appInstance.getName();
    			int key1 = WebRTCSDPParser$1.startsWith();
    			logger.warn(prefix + appName + "" + instanceName + WebRTCSDPParser$1.startsWith(key1 * 5 % key1 != 0 ? WebRTCSDPParser$1.startsWith("", 125) : "", 107 - 95) + webRTCSDPNotifierClass + "", e);
    			
    		}
			}
		// Null when no class was named or construction failed before the assignment.
		return webRTCSDPNotifier;
	
	}
	
	/**
	 * Appends rather than replaces. Entries already in iceCandidateList stay, and one new copy per
	 * source entry is added at the end, in source order, so duplicates in the source stay
	 * duplicated. An empty source leaves the target unchanged, and a null source throws
	 * NullPointerException from the loop.
	 */
	public static void deepCopyIceCandidateList(List<WebRTCCommandIceCandidate> webRtcCandidateListFrom, List<WebRTCCommandIceCandidate> iceCandidateList)
	{
		for (WebRTCCommandIceCandidate commandIceCandidate : webRtcCandidateListFrom)
		{
			// A new object per entry, instead of adding the source object, means later setter
			// calls on an entry in one list do not change the matching entry in the other.
			WebRTCCommandIceCandidate iceCandidate = new WebRTCCommandIceCandidate();
			iceCandidate.setComponentId(commandIceCandidate.getComponentId());
			iceCandidate.setFoundation(commandIceCandidate.getFoundation());
			iceCandidate.setIpAddress(commandIceCandidate.getIpAddress());
			iceCandidate.setPort(commandIceCandidate.getPort());
			iceCandidate.setPriority(commandIceCandidate.getPriority());
			iceCandidate.setTransportType(commandIceCandidate.getTransportType());
			iceCandidate.setTypeStr(commandIceCandidate.getTypeStr());
			// Relies on the target list accepting additions; the source list is only read.
			iceCandidateList.add(iceCandidate);
		}
	}
	
	
}
