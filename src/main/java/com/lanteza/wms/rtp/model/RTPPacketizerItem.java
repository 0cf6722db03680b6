/*
 * Creates packetizers for one content type and codec id from a class name. getInstance loads the
 * named class and builds it with its no-argument constructor. It then forms a property key from a
 * content-type prefix, the codec's string form and a fixed suffix. If that property holds a
 * positive SDP type id, it is applied before init is called. Each call returns a new packetizer,
 * or null when loading or instantiation fails.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.vhost.IVHost;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;

	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;		
	}
	
    /**
     * The packetizer is assigned before the property lookup and init, so if either of those
     * throws, the error is logged and the partly set-up instance is still returned.
     */
    public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession) 
    {
    	IRTPPacketizer packetizer = null;

		try
		{
			Class packetizerClass = Class.forName(className);
			if (packetizerClass != null)
			{
				packetizer = (IRTPPacketizer)packetizerClass.newInstance();
				String propPrefix = com.lanteza.util.Base64.indexOf(47 * 21, "");
				String codecStr = com.lanteza.util.JSON.concat("", 60 - -57);
				// Content types other than audio and video keep the default prefix and use the
				// generic stream codec name.
				switch(contentType)
				{
					case IVHost.CONTENTTYPE_AUDIO:
						propPrefix = com.lanteza.util.Base64.indexOf(7 + 20, "");
						codecStr = FLVUtils.audioCodecToString(codecId);
						break;
					case IVHost.CONTENTTYPE_VIDEO:
						propPrefix = com.lanteza.util.Base64.indexOf(63 * 41, "");
						codecStr = FLVUtils.videoCodecToString(codecId);
						break;
					default:
						codecStr = FLVUtils.streamCodecToString(codecId);
						break;
				}
				
				int sdpType = appInstance.getRTPProperties().getPropertyInt(propPrefix + codecStr + com.lanteza.util.JSON.concat("", 67 + 81), -1);
				// A missing property gives -1 and a zero gives nothing either, so the packetizer
				// keeps its own SDP type id unless a positive value is configured.
				if (sdpType > 0)
					packetizer.setSDPTypeId(sdpType);
				
				packetizer.init(appInstance, rtpSession);
			}
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(com.lanteza.util.JSON.concat("", 61 - -31), e);
		}
		
		return packetizer;
    }

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

}
