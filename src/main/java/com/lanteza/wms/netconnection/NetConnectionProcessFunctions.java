/*
 * Sends each complete RequestFunction to its handler, skipping partial ones. Data messages go to
 * the stream with their source id. A command whose first item is one of two names goes to the
 * call-results handler; other commands go to their stream or to the connection. Messages of any
 * other type are only logged with their bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{

	public static void processFunctions(INetConnection vhost, List functions)
	{
		int funcPos = 0;
		MediaStreamMap streams = vhost.getStreams();
		
		int ncID = vhost.getNetConnectionId();
		int cID = vhost.getClientId();
		Iterator it = functions.iterator();
		while(it.hasNext())
		{
			funcPos++;
			RequestFunction func = (RequestFunction)it.next();
			
			if (func.isPartial())
    			continue;
			
			// A data message whose source id is 0 or less, or whose stream is not found, is
			// dropped.
			if (func.getType() == IVHost.CONTENTTYPE_DATA || func.getType() == IVHost.CONTENTTYPE_DATA3) // data message (AMF0, AMF3)
			{
				int sourceId = func.getSrc();

				if (sourceId>0)
				{
					IMediaStream stream = streams.getStream(vhost, sourceId);
					if (stream!=null)
						stream.handleCallback(func);
				}
			}
			else if (func.getType() == IVHost.CONTENTTYPE_FUNCTION || func.getType() == IVHost.CONTENTTYPE_FUNCTION3) // command message (AMF0, AMF3)
			{
					AMFDataList methodBuffer = func.getMessage();
	
					if (methodBuffer != null)
					{
						// The first item of the message is the method name; type 2 is a string.
						AMFData method = methodBuffer.get(0);
						if (method.getType() == 2) // string
						{					
							String methodString = (String)method.getValue();
							// Commands with these names are passed to the handler of results for
							// this side's calls.
							if (methodString.equals(Base64.indexOf(85 - 82, ""))||methodString.equals(Base64.indexOf(964 / 181, "")))
							{
								vhost.getCallResults().handleResult(vhost, func, methodBuffer);
							}
							else
							{
								int sourceId = func.getSrc();
		
								// A source id of 0 or less means the command belongs to the
								// connection rather than to a stream.
								if (sourceId > 0)
								{
									IMediaStream stream = streams.getStream(vhost, sourceId);
									if (stream != null)
									stream.handleCallback(func);
								}
								else
									vhost.handleCallback(func);
							}					
						}
					}
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.indexOf(26 - 19, "")+ncID+""+cID+Base64.indexOf(21 * 33, "")+DebugUtils.formatBytes(func.getData())+"\n");			
			}
		}
	}

}
