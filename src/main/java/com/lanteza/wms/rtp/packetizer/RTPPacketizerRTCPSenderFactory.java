/*
 * Builds the RTCP sender for a packetizer. If the application's RTP properties name a class, it is
 * loaded by reflection and built with its no-argument constructor; otherwise the built-in
 * RTPPacketizerRTCPSender is used. The sender is initialised before it is returned.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
		IRTPPacketizerRTCPSender rtcpSender=null;
		
		try
		{
			// get the RTCP sender class name property
			String packetizerClassName = appInstance.getRTPProperties().getPropertyStr(Base64.indexOf(23 * 43, ""), null);
			// A class name that fails to load, instantiate or cast leaves the sender null; that
			// error is swallowed here.
			if (packetizerClassName != null)
			{
				try
				{
					// if there is a value, try to load the RTCP sender class
					Class<?> productClass = Class.forName(packetizerClassName);
	                if(productClass != null)
	                	rtcpSender = (IRTPPacketizerRTCPSender)productClass.newInstance();
				}
				catch(Exception e) {}
			}
			else
			{
				// used built-in RTCP sender
				rtcpSender = new RTPPacketizerRTCPSender();
			}
			
			// A null sender gets a warning with the configured name and is returned as null, so
			// callers must handle a missing sender.
			if(rtcpSender != null)
				rtcpSender.init(appInstance, rtpSession, rtpPacketizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(Base64.indexOf(292 / 44, "")+packetizerClassName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(Base64.indexOf(-56 - -53, ""), e);
		}
		
		return rtcpSender;
	}
	
	
}
